package unique.packagename.http;

import android.content.Context;

import java.util.Map;

import org.apache.http.entity.StringEntity;

import unique.packagename.version.VParameters;

/**
 * Requests to the billing web server that need no state of their own.
 */
public enum HttpAction implements IHttpAction {

	/**
	 * The rate for a number. The caller builds the request with its form; the reply body is handed
	 * on as results[0].
	 */
	ResellerCheckRate("checkrate", HttpMethod.POST);

	private final String mPath;
	private final HttpMethod mMethod;

	HttpAction(String path, HttpMethod method) {
		mPath = path;
		mMethod = method;
	}

	@Override
	public StringEntity getRequestBody() {
		return null;
	}

	@Override
	public String getUrl() {
		return VParameters.VIPPIE_WEB_SERVER + mPath;
	}

	@Override
	public HttpMethod getHttpMethod() {
		return mMethod;
	}

	@Override
	public HttpActionResponse getActionResponse(String body, Map<String, String> headers) {
		return new HttpActionResponse(HttpActionResponse.Status.OK, new String[] { body });
	}

	@Override
	public Map<String, String> getHeaders(Context context) {
		return null;
	}
}
