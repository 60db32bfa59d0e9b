/*
 * Fetches the threads changed since an optional date and parses them into ThreadData keyed by
 * number, each allowed INSERT_OR_UPDATE, so it may overwrite all of a stored thread. Any JSON
 * error turns the whole reply into an ERROR response carrying no data.
 */
package unique.packagename.events.sync;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.events.data.thread.ThreadData;
import unique.packagename.http.AuthorizedHttpAction;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.version.VParameters;

/**
 * GET events/threads?since=date: the threads changed since the date (all without one) as
 * {"threads":[{"number","type","archived"}]}. obj is a Map from number to ThreadData.
 */
public class ThreadsDownloadHttpAction extends AuthorizedHttpAction {

	private final String mDate;

	public ThreadsDownloadHttpAction(String date) {
		mDate = date;
	}

	@Override
	public String getUrl() {
		// A null date leaves out the query, so every thread comes back; otherwise the date is
		// URI-encoded to survive the query string.
		return VParameters.VIPPIE_WEB_SERVER + "events/threads" + (mDate == null ? "" : "?since=" + Uri.encode(mDate));
	}

	@Override
	public HttpMethod getHttpMethod() {
		return HttpMethod.GET;
	}

	@Override
	public HttpActionResponse getActionResponse(String body, Map<String, String> headers) {
		try {
			// Keyed by number alone, so two threads of one number but different types collapse to
			// the last one in the list.
			Map<String, ThreadData> threads = new HashMap<String, ThreadData>();
			JSONArray list = new JSONObject(body).getJSONArray("threads");
			for (int i = 0; i < list.length(); i++) {
				JSONObject item = list.getJSONObject(i);
				// The name is null, so values() leaves th_name out and an update never overwrites
				// a stored name.
				threads.put(item.getString("number"), new ThreadData(item.getString("number"), item.getInt("type"), null,
						item.getInt("archived") > 0, ThreadData.Operation.INSERT_OR_UPDATE));
			}
			return new HttpActionResponse(HttpActionResponse.Status.OK, null, threads);
		} catch (JSONException e) {
			return new HttpActionResponse(HttpActionResponse.Status.ERROR, null);
		}
	}
}
