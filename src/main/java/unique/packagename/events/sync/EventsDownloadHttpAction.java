package unique.packagename.events.sync;

import android.content.Context;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.events.data.EventData;
import unique.packagename.http.AuthorizedHttpAction;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.version.VParameters;

/**
 * GET events/list?start=&end=&firstTime=: the events changed since the If-Modified-Since date
 * (all of them without one), those from start to end of them in the reply, as
 * {"count":total,"events":[...]}; 304 when nothing changed. A first sync gets no deleted events.
 * results[0] is the count, obj the page's EventDataMap; a reply that cannot be read has no count.
 */
public class EventsDownloadHttpAction extends AuthorizedHttpAction {

	private final boolean mFirstTime;
	private int mStart;
	private int mEnd;
	private String mLastModDate;

	public EventsDownloadHttpAction(Context context, boolean firstTime) {
		mFirstTime = firstTime;
	}

	public void setRange(int start, int end) {
		mStart = start;
		mEnd = end;
	}

	public void setLastModDate(String lastModDate) {
		mLastModDate = lastModDate;
	}

	@Override
	public String getUrl() {
		return VParameters.VIPPIE_WEB_SERVER + "events/list?start=" + mStart + "&end=" + mEnd + "&firstTime=" + mFirstTime;
	}

	@Override
	public HttpMethod getHttpMethod() {
		return HttpMethod.GET;
	}

	@Override
	public HttpActionResponse getActionResponse(String body, Map<String, String> headers) {
		EventDataMap page = new EventDataMap();
		try {
			JSONObject root = new JSONObject(body);
			JSONArray events = root.getJSONArray("events");
			for (int i = 0; i < events.length(); i++) {
				page.put(new EventData(events.getJSONObject(i)));
			}
			return new HttpActionResponse(HttpActionResponse.Status.OK, new String[] { root.getString("count") }, page);
		} catch (JSONException e) {
			return new HttpActionResponse(HttpActionResponse.Status.OK, null, page);
		}
	}

	@Override
	public Map<String, String> getHeaders(Context context) {
		Map<String, String> headers = super.getHeaders(context);
		if (mLastModDate != null) {
			headers.put("If-Modified-Since", mLastModDate);
		}
		return headers;
	}
}
