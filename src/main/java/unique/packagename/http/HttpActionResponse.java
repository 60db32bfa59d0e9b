package unique.packagename.http;

import java.util.Map;

/**
 * The outcome of a request. A reply other than HTTP 200 is ERROR with its status code; no reply at
 * all is CONNECTION_ERROR with status code -1.
 */
public class HttpActionResponse {

	public enum Status {
		OK, ERROR, CONNECTION_ERROR
	}

	private final Status mStatus;
	private final String[] mResults;
	private final Object mObj;
	private Map<String, String> mHeaders;
	private int mStatusCode = -1;

	public HttpActionResponse(Status status, String[] results) {
		this(status, results, null);
	}

	public HttpActionResponse(Status status, String[] results, Object obj) {
		mStatus = status;
		mResults = results;
		mObj = obj;
	}

	public Status getStatus() {
		return mStatus;
	}

	public String[] getResults() {
		return mResults;
	}

	public Object getObj() {
		return mObj;
	}

	public Map<String, String> getHeaders() {
		return mHeaders;
	}

	void setHeaders(Map<String, String> headers) {
		mHeaders = headers;
	}

	public int getStatusCode() {
		return mStatusCode;
	}

	void setStatusCode(int statusCode) {
		mStatusCode = statusCode;
	}
}
