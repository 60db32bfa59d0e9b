package unique.packagename.tabs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import unique.packagename.R;
import unique.packagename.features.did.DidActivity;
import unique.packagename.settings.SettingsActivity;

/**
 * Main screen, opened by Main once the user is signed in: it leads to the numbers screen and to
 * the settings.
 */
public class TabsFragmentActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tabs_activity);
		findViewById(R.id.tabs_did).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(TabsFragmentActivity.this, DidActivity.class));
			}
		});
		findViewById(R.id.tabs_settings).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(TabsFragmentActivity.this, SettingsActivity.class));
			}
		});
	}
}
