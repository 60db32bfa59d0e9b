/*
 * Looks up a calling rate for a number over HTTP GET and hands the result to every registered
 * listener. check runs a CheckRateAction through HttpRequestAsyncTask. The action builds the
 * request URL from the stored account settings and the number, then parses the plain-text reply
 * into a destination and a rate. Only an OK response reaches onCheckRate, which wraps both values
 * in a RateInfo and notifies the listeners.
 */
package unique.packagename.features.checkrate;

import android.content.Context;

import com.jalvatra.util.Log;

import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.http.entity.StringEntity;

import unique.packagename.VippieApplication;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.HttpRequestAsyncTask;
import unique.packagename.http.IHttpAction;
import unique.packagename.settings.AndroidSettings;

public class HttpCheckRate implements ICheckRateHandler {

	/**
	 * Copy-on-write set: adding a listener twice keeps one entry, and the notify loop iterates a
	 * snapshot, so a listener may unregister itself during its own callback.
	 */
	private CopyOnWriteArraySet<ICheckRateListener> mListeners = new CopyOnWriteArraySet<ICheckRateListener>();

	public HttpCheckRate() {
	}

	@Override
	public void registerListener(ICheckRateListener l) {
		if (l != null) {
			mListeners.add(l);
		}
	}

	@Override
	public void unregisterListener(ICheckRateListener l) {
		if (l != null) {
			mListeners.remove(l);
		}
	}

	@Override
	public void check(Context context, String language, String to, final String number) {
		Log.d("HttpCheckRate: check for number=" + number);
		new HttpRequestAsyncTask(context) {
			@Override
			public void onResponseResult(HttpActionResponse response) {
				final HttpActionResponse.Status status = response.getStatus();
				// Any other status ends the request quietly, and no listener hears about it.
				if (HttpActionResponse.Status.OK.equals(status)) {
					HttpCheckRate.this.onCheckRate(response.getResults());
				}
			}
		}.execute(new CheckRateAction(number));
	}

	private void onCheckRate(String[] result) {
		// Index 0 and 1 follow the order set in getActionResponse; either may be null when its key
		// was missing from the body.
		String destination = result[0];
		String rate = result[1];
		final RateInfo info = new RateInfo(destination, rate, null, null);
		for (ICheckRateListener l : mListeners) {
			l.onCheckRate(info, "");
		}
	}

	class CheckRateAction implements IHttpAction {
		private String mNumber;

		public CheckRateAction(String number) {
			mNumber = number;
		}

		@Override
		public StringEntity getRequestBody() {
			return null;
		}

		@Override
		public String getUrl() {
			final AndroidSettings settings = VippieApplication.getSettings();
			final String url = "https://portal.rates.example/emcd/rate?user=@user@&password=@password@&prefix=@prefix@";
			// Placeholders are swapped by plain string replacement, so the user name, password and
			// number appear in the URL exactly as stored or given.
			final String urlResult = url.replace("@user@", settings.getUserName()).
					replace("@password@", settings.getPassword()).
					replace("@prefix@", mNumber);
			return urlResult;
		}

		@Override
		public HttpMethod getHttpMethod() {
			return HttpMethod.GET;
		}
		@Override
		public HttpActionResponse getActionResponse(String body, Map<String, String> headers) {
			// The status is always OK here, whatever the body holds; a missing key only yields a
			// null entry in the results.
			final String destination = getValue(body, "destination=", ";");
			final String rate = getValue(body, "rate=", ";");
			return new HttpActionResponse(HttpActionResponse.Status.OK,
					new String[] {destination, rate});
		}

		private String getValue(String body, String start, String end) {
			// Returns the text between the first start marker and the next end marker after it, or
			// null. With body "destination=Poland;rate=0.02;" and start "rate=", startIndex is 19,
			// the search for ";" from 19 finds 28, and substring(24, 28) gives "0.02".
			final int startIndex = body.indexOf(start);
			String result = null;
			if (startIndex >= 0) {
				final int endIndex = body.indexOf(end, startIndex);
				// Because startIndex is at least 0, this test also rejects endIndex -1 when there
				// is no end marker; an end marker directly after the key gives an empty string.
				if (endIndex >= startIndex + start.length()) {
					result = body.substring(startIndex + start.length(), endIndex);
				}
			}
			return result;
		}

		@Override
		public Map<String, String> getHeaders(Context context) {
			return null;
		}
	}
}
