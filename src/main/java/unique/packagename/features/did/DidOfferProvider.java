package unique.packagename.features.did;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.Consts;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.http.AuthorizedHttpAction;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.HttpRequestAsyncTask;
import unique.packagename.http.IHttpAction.HttpMethod;
import unique.packagename.util.CountryUtils;
import unique.packagename.version.VParameters;

/**
 * Asks the server, as the signed-in user, for the user's DID numbers and the offers, and buys and
 * removes numbers. Every result goes to the callback on the main thread. The server answers 200
 * with JSON, 402 when the balance does not cover a purchase and another 4xx for any other refusal.
 */
public class DidOfferProvider {

	private final Context mContext;
	private final IDidOfferProvider mCallback;

	public DidOfferProvider(Context context, IDidOfferProvider callback) {
		mContext = context;
		mCallback = callback;
	}

	/**
	 * The user's numbers: [{"number": ...}, ...].
	 */
	public void getNumbers() {
		new DidRequest("numbers", HttpMethod.GET) {
			@Override
			void onResult(String body) throws JSONException {
				JSONArray array = new JSONArray(body);
				ArrayList<DidNumber> numbers = new ArrayList<DidNumber>();
				for (int i = 0; i < array.length(); i++) {
					numbers.add(new DidNumber(array.getJSONObject(i).getString("number")));
				}
				mCallback.onNumbersList(numbers);
			}
		}.send();
	}

	/**
	 * The offers, one per country and period: [{"id", "countryIso", "periodNumber", "periodCost",
	 * "startupCost"}, ...], grouped by country name in the server's order.
	 */
	public void getOffers() {
		new DidRequest("offers", HttpMethod.GET) {
			@Override
			void onResult(String body) throws JSONException {
				JSONArray array = new JSONArray(body);
				CountryUtils countryUtils = new CountryUtils(mContext);
				Map<String, List<CountryOffer>> byCountry = new LinkedHashMap<String, List<CountryOffer>>();
				for (int i = 0; i < array.length(); i++) {
					JSONObject o = array.getJSONObject(i);
					CountryOffer offer = new CountryOffer(o.getString("id"), o.getString("countryIso"),
							o.getInt("periodNumber"), o.getDouble("periodCost"), o.getDouble("startupCost"));
					String name = countryUtils.getCountryName(offer.countryIso);
					if (!byCountry.containsKey(name)) {
						byCountry.put(name, new ArrayList<CountryOffer>());
					}
					byCountry.get(name).add(offer);
				}
				TreeMap<String, CountryOffer[]> countries = new TreeMap<String, CountryOffer[]>();
				for (Map.Entry<String, List<CountryOffer>> entry : byCountry.entrySet()) {
					countries.put(entry.getKey(), entry.getValue().toArray(new CountryOffer[0]));
				}
				mCallback.onCountryList(countries);
			}
		}.send();
	}

	/**
	 * The areas of the offer's country: [{"id", "areaName"}, ...].
	 */
	public void getAreas(CountryOffer offer) {
		new DidRequest("areas", HttpMethod.GET, "offer", offer.id) {
			@Override
			void onResult(String body) throws JSONException {
				JSONArray array = new JSONArray(body);
				ArrayList<AreaOffer> areas = new ArrayList<AreaOffer>();
				for (int i = 0; i < array.length(); i++) {
					JSONObject o = array.getJSONObject(i);
					areas.add(new AreaOffer(o.getString("id"), o.getString("areaName")));
				}
				mCallback.onAreaList(areas);
			}
		}.send();
	}

	/**
	 * Buys a number of the area on the offer's terms; the server answers {"number": ...}.
	 */
	public void buyNumber(CountryOffer offer, AreaOffer area) {
		new DidRequest("buy", HttpMethod.POST, "offer", offer.id, "area", area.id) {
			@Override
			void onResult(String body) throws JSONException {
				mCallback.onBuyResponse(new DidNumber(new JSONObject(body).getString("number")));
			}

			@Override
			void onRefused(int statusCode) {
				if (statusCode == 402) {
					mCallback.onBuyErrorNoFounds();
				} else {
					mCallback.onBuyErrorUnknown();
				}
			}
		}.send();
	}

	/**
	 * Takes the number from the user. With remove true the server releases it, so it can be sold
	 * again; with false (Keep) it stays reserved and is not sold again. The server answers what it
	 * did ("released" or "reserved").
	 */
	public void removeNumber(String number, boolean remove) {
		new DidRequest("remove", HttpMethod.POST, "number", number, "remove", String.valueOf(remove)) {
			@Override
			void onResult(String body) {
				mCallback.onRemoveResponse(body);
			}
		}.send();
	}

	/**
	 * One request to VIPPIE_WEB_SERVER/did/<path> with the user's authorization. Its parameters go
	 * in the query of a GET and in the form of a POST.
	 */
	private abstract class DidRequest extends AuthorizedHttpAction {

		private final String mPath;
		private final HttpMethod mMethod;
		private final List<NameValuePair> mParams = new ArrayList<NameValuePair>();

		DidRequest(String path, HttpMethod method, String... namesAndValues) {
			mPath = path;
			mMethod = method;
			for (int i = 0; i < namesAndValues.length; i += 2) {
				mParams.add(new BasicNameValuePair(namesAndValues[i], namesAndValues[i + 1]));
			}
		}

		abstract void onResult(String body) throws JSONException;

		/**
		 * A 4xx answer; only a purchase tells a refusal apart from a failure.
		 */
		void onRefused(int statusCode) {
			mCallback.onCommunicationError();
		}

		void send() {
			mCallback.onRequestStart();
			new HttpRequestAsyncTask(mContext) {
				@Override
				public void onResponseResult(HttpActionResponse response) {
					onResponse(response);
				}
			}.execute(this);
		}

		private void onResponse(HttpActionResponse response) {
			mCallback.onRequestEnd();
			int code = response.getStatusCode();
			if (response.getStatus() == HttpActionResponse.Status.OK) {
				try {
					onResult(response.getResults()[0]);
				} catch (JSONException e) {
					mCallback.onCommunicationError();
				}
			} else if (response.getStatus() == HttpActionResponse.Status.ERROR && code >= 400 && code < 500) {
				onRefused(code);
			} else {
				mCallback.onCommunicationError();
			}
		}

		@Override
		public StringEntity getRequestBody() {
			return new UrlEncodedFormEntity(mParams, Consts.UTF_8);
		}

		@Override
		public String getUrl() {
			String url = VParameters.VIPPIE_WEB_SERVER + "did/" + mPath;
			if (mMethod == HttpMethod.GET && !mParams.isEmpty()) {
				url += "?" + URLEncodedUtils.format(mParams, Consts.UTF_8);
			}
			return url;
		}

		@Override
		public HttpMethod getHttpMethod() {
			return mMethod;
		}
	}
}
