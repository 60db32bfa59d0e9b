package unique.packagename.http;

import android.content.Context;

import java.util.Map;

import org.apache.http.entity.StringEntity;

/**
 * A request made as the signed-in user (ResellerHttpAuthorizationHelper's authorization). By
 * default it has no body and its reply body is handed on as results[0].
 */
public abstract class AuthorizedHttpAction implements IHttpAction {

	@Override
	public StringEntity getRequestBody() {
		return null;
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
