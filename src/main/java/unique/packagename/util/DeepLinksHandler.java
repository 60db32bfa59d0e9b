package unique.packagename.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import unique.packagename.BuildConfig;
import unique.packagename.tabs.TabsFragmentActivity;

/**
 * Hands a link with the app's scheme (BuildConfig.APP_SCHEMA) to the main screen.
 */
public class DeepLinksHandler {

	/**
	 * @return true when the intent was a deep link and the main screen was started with it
	 */
	public static boolean handleIntent(Activity activity, Intent intent) {
		Uri data = intent.getData();
		if (data == null || !BuildConfig.APP_SCHEMA.equals(data.getScheme())) {
			return false;
		}
		Intent main = new Intent(Intent.ACTION_VIEW, data, activity, TabsFragmentActivity.class);
		main.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(main);
		return true;
	}
}
