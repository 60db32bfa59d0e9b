package unique.packagename.events.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * Service for text-message events; Main stops it when it is destroyed.
 */
public class EventsServiceForTextMessage extends Service {

	public static void stopService(Context context) {
		context.stopService(new Intent(context, EventsServiceForTextMessage.class));
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
