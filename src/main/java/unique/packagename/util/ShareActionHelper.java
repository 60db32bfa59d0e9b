package unique.packagename.util;

import android.content.Context;
import android.content.Intent;

/**
 * Passes what another app shared with Main (ACTION_SEND or ACTION_SEND_MULTIPLE) on to the main
 * screen's intent.
 */
public class ShareActionHelper {

	public static boolean isActionShareForIntent(Intent intent) {
		String action = intent.getAction();
		return Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action);
	}

	/**
	 * Copies the share action, its type and extras from the start intent to the given one; any
	 * other start intent leaves it as it is.
	 */
	public static void extractDataFromStartIntent(Intent from, Intent to, Context context) {
		if (isActionShareForIntent(from)) {
			to.setAction(from.getAction());
			to.setType(from.getType());
			if (from.getExtras() != null) {
				to.putExtras(from.getExtras());
			}
		}
	}
}
