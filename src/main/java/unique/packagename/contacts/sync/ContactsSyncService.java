package unique.packagename.contacts.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands the contacts sync adapter to the system, which runs it for the app's account.
 */
public class ContactsSyncService extends Service {

	private ContactsSyncAdapter mSyncAdapter;

	@Override
	public void onCreate() {
		mSyncAdapter = new ContactsSyncAdapter(getApplicationContext(), true);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mSyncAdapter.getSyncAdapterBinder();
	}
}
