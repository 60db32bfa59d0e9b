package unique.packagename;

import android.content.Context;

import unique.packagename.settings.AndroidSettings;

/**
 * Records in the settings, once, that the app has reached its main screen.
 */
public class FirstRunStrategy {

	private static final String KEY_FIRST_RUN_DONE = "settings_key_first_run_done";

	public static void initialize(Context context) {
		AndroidSettings.Editor editor = VippieApplication.getSettings().getEditor();
		if (!editor.get(KEY_FIRST_RUN_DONE).getValueBoolean()) {
			editor.setSetting(KEY_FIRST_RUN_DONE, true).commit();
		}
	}
}
