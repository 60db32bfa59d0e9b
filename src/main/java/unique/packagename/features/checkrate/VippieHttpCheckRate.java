/*
 * Fetches call and SMS rates for a number from the reseller check-rate service and passes them to
 * registered listeners. check starts an HttpRequestAsyncTask for HttpAction.ResellerCheckRate and
 * overrides buildHttpRequest. The override sends a POST with a basic Authorization header, a user
 * agent and a form body carrying the number and the account login and password. The first result
 * of the reply is read as JSON, and its fields fill a RateInfo that onCheckRate sends to each
 * listener along with the number.
 */
package unique.packagename.features.checkrate;

import android.content.Context;
import android.util.Base64;

import com.jalvatra.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.VippieApplication;
import unique.packagename.http.HttpAction;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.HttpRequestAsyncTask;
import unique.packagename.http.IHttpAction;
import unique.packagename.http.ResellerHttpAuthorizationHelper;
import unique.packagename.util.StringUtils;

public class VippieHttpCheckRate implements ICheckRateHandler {

	/**
	 * Keys of the JSON reply: "cr" and "sr" are nested objects, each read for "r"; only "cr" is
	 * also read for "d".
	 */
	private static final String JSON_CALL_RATE_TAG = "cr";
	private static final String JSON_DESTINATION = "d";
	private static final String JSON_RATE_TAG = "r";
	private static final String JSON_SMS_RATE_TAG = "sr";

	/**
	 * Copy-on-write set, so duplicate registrations collapse and notification iterates a snapshot.
	 */
	private CopyOnWriteArraySet<ICheckRateListener> mListeners = new CopyOnWriteArraySet<ICheckRateListener>();

	public VippieHttpCheckRate() {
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
		Log.d("VippieHttpCheckRate: check for number=" + number);
		new HttpRequestAsyncTask(context) {
			@Override
			public void onResponseResult(HttpActionResponse response) {
				// These stay empty strings for any field the reply lacks, so listeners get ""
				// rather than null.
				String callRate = "";
				String smsRate = "";
				String destination = "";
				final HttpActionResponse.Status status = response.getStatus();
				if (HttpActionResponse.Status.OK.equals(status) && response != null) {
					try {
						String[] rspResults = response.getResults();
						Log.d("VippieHttpCheckRate: ws response: "+  rspResults[0]);
						// Throws JSONException when the text is not a JSON object; that is logged
						// below and no listener is notified.
						JSONObject jsonResponse = new JSONObject(rspResults[0]);

						if(jsonResponse.has(JSON_CALL_RATE_TAG)) {
							JSONObject cr = jsonResponse.getJSONObject(JSON_CALL_RATE_TAG);
							if(cr.has(JSON_RATE_TAG)) {
								callRate = cr.getString(JSON_RATE_TAG);
							}

							if (cr.has(JSON_DESTINATION)) {
								destination = cr.getString(JSON_DESTINATION);
							}
						}

						if(jsonResponse.has(JSON_SMS_RATE_TAG)) {
							JSONObject sr = jsonResponse.getJSONObject(JSON_SMS_RATE_TAG);
							if(sr.has(JSON_RATE_TAG)) {
								smsRate = sr.getString(JSON_RATE_TAG);
							}
						}

						// Reached even when neither object is present, in which case all three
						// values are empty strings.
						VippieHttpCheckRate.this.onCheckRate(callRate, smsRate, number, destination);
					} catch (JSONException e) {
						Log.e("VippieHttpCheckRate: error parsing json from response", e);
					} catch (Exception e) {
						Log.e("VippieHttpCheckRate: error parsing response", e);
					}
				}
			}

			@Override
			public HttpRequestBase buildHttpRequest(IHttpAction action) {
				// Only the URL comes from the action; the request is a POST here whatever method
				// the action declares.
				String urlWithoutModifiedCredentials = action.getUrl();
				HttpPost request = new HttpPost(StringUtils.urlEscapingIllegalCharacters(urlWithoutModifiedCredentials));
				String userAgent = ResellerHttpAuthorizationHelper.getDialerUserAgent();
				// basic authorization for the check rate service
				request.setHeader("Authorization", "Basic " + Base64.encodeToString("CHECKRATE_LOGIN:CHECKRATE_PASSWORD".getBytes(), Base64.NO_WRAP));
				request.setHeader("User-Agent", userAgent);

				// Pairs are sent in the POST body, form-encoded as UTF-8.
				List<NameValuePair> pairs = new ArrayList<NameValuePair>(1);
				pairs.add(new BasicNameValuePair("n" /* destination number */, number));
				pairs.add(new BasicNameValuePair("l" /* login */, VippieApplication.getSettings().getUserName()));
				pairs.add(new BasicNameValuePair("p" /* password */, VippieApplication.getSettings().getPassword()));

				try {
					request.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

				return request;
			}
		}.execute(HttpAction.ResellerCheckRate);
	}

	private void onCheckRate(String callRate, String smsRate, String number, String destination) {
		// The number is stored in the RateInfo and is also passed as the second argument of the
		// callback.
		final RateInfo info = new RateInfo(destination, callRate, smsRate, null, number);
		for (ICheckRateListener l : mListeners) {
			l.onCheckRate(info, number);
		}
	}
}
