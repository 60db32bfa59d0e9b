package unique.packagename.events.sync;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.IBinder;

import unique.packagename.VippieApplication;
import unique.packagename.contacts.auth.Authenticator;
import unique.packagename.events.EventsContract;

/**
 * Hands the events sync adapter to the system's sync manager, and runs a sync at once for the app.
 */
public class EventsSyncService extends Service {

	private EventsSyncAdapter mSyncAdapter;

	/**
	 * Runs one events sync of the app's account on a thread of its own.
	 */
	public static void startService(Context context) {
		final Context appContext = context.getApplicationContext();
		VippieApplication.initFactories(appContext);
		new Thread(new Runnable() {
			@Override
			public void run() {
				new EventsSyncAdapter(appContext, true).onPerformSync(Authenticator.getAccount(appContext), new Bundle(),
						EventsContract.AUTHORITY, null, new SyncResult());
			}
		}).start();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		VippieApplication.initFactories(getApplicationContext());
		mSyncAdapter = new EventsSyncAdapter(getApplicationContext(), true);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mSyncAdapter.getSyncAdapterBinder();
	}
}
