package unique.packagename;

import android.content.Context;

/**
 * Records in the settings that the app has reached its main screen.
 */
public class FirstRunStrategy {

	private static final String KEY_FIRST_RUN_DONE = "settings_key_first_run_done";

	public static void initialize(Context context) {
		VippieApplication.getSettings().getEditor().setSetting(KEY_FIRST_RUN_DONE, true).commit();
	}
}
