package unique.packagename.http;

import android.util.Base64;

import java.util.HashMap;
import java.util.Map;

import unique.packagename.BuildConfig;
import unique.packagename.VippieApplication;
import unique.packagename.settings.AndroidSettings;

/**
 * The user agent and the user's credentials that requests to the provider's server carry.
 */
public class ResellerHttpAuthorizationHelper {

	public static String getDialerUserAgent() {
		return BuildConfig.APP_USER_AGENT + "/" + BuildConfig.VERSION_NAME;
	}

	/**
	 * Basic authorization with the user name and password of the settings.
	 */
	public static Map<String, String> getUserAuthorizationHeaders() {
		AndroidSettings settings = VippieApplication.getSettings();
		String credentials = settings.getUserName() + ":" + settings.getPassword();
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Authorization", "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP));
		return headers;
	}
}
