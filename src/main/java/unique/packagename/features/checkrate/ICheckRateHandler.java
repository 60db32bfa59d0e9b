package unique.packagename.features.checkrate;

import android.content.Context;

/**
 * Asks the server the rate for a number and tells every registered listener the answer.
 */
public interface ICheckRateHandler {

	void registerListener(ICheckRateListener l);

	void unregisterListener(ICheckRateListener l);

	void check(Context context, String language, String to, String number);
}
