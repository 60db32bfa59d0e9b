package unique.packagename;

import android.app.Fragment;
import android.content.Context;

/**
 * Base of the app's fragments. Each one has a name, e.g. for the title of the screen that hosts it.
 */
public abstract class VippieFragment extends Fragment {

	public abstract String getName(Context context);
}
