package unique.packagename;

import android.app.Activity;
import android.os.Bundle;

/**
 * Base of the app's screens with an action bar. The screen's name is its title.
 */
public abstract class VippieActionBarActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getName());
	}

	/**
	 * The screen's title.
	 */
	public abstract String getName();

	/**
	 * Rebuilds the options menu, so onPrepareOptionsMenu runs again.
	 */
	public void supportInvalidateOptionsMenu() {
		invalidateOptionsMenu();
	}
}
