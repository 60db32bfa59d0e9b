package unique.packagename.features.balance;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * Amounts of the billing platform, which keeps them in US dollars.
 */
public class Money {

	/**
	 * The amount with its currency, e.g. "$4.50".
	 */
	public static String getFormatedValueCurrency(double value) {
		return NumberFormat.getCurrencyInstance(Locale.US).format(value);
	}
}
