/*
 * Builds the settings screen from the preferences XML resource; nothing else is added to the stock
 * preference activity.
 */
package unique.packagename.settings;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import unique.packagename.R;

/**
 * The settings screen, holding the voicemail greeting.
 */
public class SettingsActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
