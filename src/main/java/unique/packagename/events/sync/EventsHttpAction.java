package unique.packagename.events.sync;

import android.content.Context;

import java.util.Map;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.IHttpAction;
import unique.packagename.http.ResellerHttpAuthorizationHelper;
import unique.packagename.version.VParameters;

/**
 * POST events/<method> with the data as JSON, e.g. "setRead" with {"id":[source ids]}.
 */
public class EventsHttpAction implements IHttpAction {

	private final String mMethod;
	private final JSONObject mData;

	public EventsHttpAction(String method, JSONObject data) {
		mMethod = method;
		mData = data;
	}

	@Override
	public StringEntity getRequestBody() {
		return new StringEntity(mData.toString(), ContentType.APPLICATION_JSON);
	}

	@Override
	public String getUrl() {
		return VParameters.VIPPIE_WEB_SERVER + "events/" + mMethod;
	}

	@Override
	public HttpMethod getHttpMethod() {
		return HttpMethod.POST;
	}

	@Override
	public HttpActionResponse getActionResponse(String body, Map<String, String> headers) {
		return new HttpActionResponse(HttpActionResponse.Status.OK, new String[] { body });
	}

	@Override
	public Map<String, String> getHeaders(Context context) {
		return ResellerHttpAuthorizationHelper.getUserAuthorizationHeaders();
	}
}
