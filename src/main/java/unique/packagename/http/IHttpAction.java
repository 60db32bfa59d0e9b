package unique.packagename.http;

import android.content.Context;

import java.util.Map;

import org.apache.http.entity.StringEntity;

/**
 * One request to the server: where it goes, how, with what body and headers, and how its reply
 * body is read.
 */
public interface IHttpAction {

	enum HttpMethod {
		GET, POST, DELETE
	}

	StringEntity getRequestBody();

	String getUrl();

	HttpMethod getHttpMethod();

	/**
	 * Reads the body of an HTTP 200 reply.
	 */
	HttpActionResponse getActionResponse(String body, Map<String, String> headers);

	Map<String, String> getHeaders(Context context);
}
