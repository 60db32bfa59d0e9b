package unique.packagename.events.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * Events service of the app; Main stops it when it is destroyed.
 */
public class EventsService extends Service {

	public static void stopService(Context context) {
		context.stopService(new Intent(context, EventsService.class));
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
