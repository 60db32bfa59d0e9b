/*
 * Posts the given object as a JSON body to events/ followed by the method name, using the
 * authorized request of its parent.
 */
package unique.packagename.events.sync;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

import unique.packagename.http.AuthorizedHttpAction;
import unique.packagename.version.VParameters;

/**
 * POST events/<method> with the data as JSON, e.g. "setRead" with {"id":[source ids]}.
 */
public class EventsHttpAction extends AuthorizedHttpAction {

	private final String mMethod;
	private final JSONObject mData;

	public EventsHttpAction(String method, JSONObject data) {
		mMethod = method;
		mData = data;
	}

	@Override
	public StringEntity getRequestBody() {
		// The body is built from the object's toString when the request is made, so changes made
		// to the object before then are sent.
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
}
