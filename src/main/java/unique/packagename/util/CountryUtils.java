package unique.packagename.util;

import android.content.Context;

import java.util.Locale;

/**
 * Names of countries in the language of the app's configuration.
 */
public class CountryUtils {

	private final Context mContext;

	public CountryUtils(Context context) {
		mContext = context;
	}

	/**
	 * The name of the country with the given ISO 3166 code, e.g. "Germany" for "DE".
	 */
	public String getCountryName(String iso) {
		return new Locale("", iso).getDisplayCountry(mContext.getResources().getConfiguration().locale);
	}
}
