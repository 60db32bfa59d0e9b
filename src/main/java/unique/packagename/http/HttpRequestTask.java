/*
 * Turns an IHttpAction into an HttpClient request and runs it synchronously. buildHttpRequest
 * picks HttpPost, HttpDelete or HttpGet from the action's method and attaches a body only for
 * POST. It also sets the user agent and the action's headers. execute points the URL at the
 * configured server through resolveUrl, then sends the request with a new client whose https
 * sockets come from the TLS factory. The reply, or an IOException, becomes an HttpActionResponse.
 * HttpRequestAsyncTask calls it from a worker thread.
 */
package unique.packagename.http;

import android.content.Context;
import android.text.TextUtils;

import com.jalvatra.util.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

import unique.packagename.VippieApplication;

/**
 * Runs a request on the calling thread. On HTTP 200 the body and headers go to the action's
 * getActionResponse; any other status is an ERROR that keeps the status code.
 */
public class HttpRequestTask {

	/**
	 * TLS through the platform's SSL socket factory and host name verifier: HttpClient's own
	 * SSLConnectionSocketFactory cannot load beside the platform's legacy org.apache.http.conn.ssl
	 * classes.
	 */
	private static final LayeredConnectionSocketFactory TLS = new LayeredConnectionSocketFactory() {
		@Override
		public Socket createSocket(HttpContext context) {
			return new Socket();
		}

		@Override
		public Socket connectSocket(int timeout, Socket socket, HttpHost host, InetSocketAddress remote,
				InetSocketAddress local, HttpContext context) throws IOException {
			// HttpClient may pass a socket made by createSocket, or null; in the null case one is
			// created here, so bind and connect always have a socket.
			Socket plain = socket != null ? socket : createSocket(context);
			if (local != null) {
				plain.bind(local);
			}
			plain.connect(remote, timeout);
			// The TLS socket is layered over the connected plain socket and given the host name,
			// not the resolved address, so the verifier checks the name from the URL.
			return createLayeredSocket(plain, host.getHostName(), remote.getPort(), context);
		}

		@Override
		public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context) throws IOException {
			// autoClose is true, so closing the SSL socket also closes the plain socket beneath
			// it.
			SSLSocket ssl = (SSLSocket) ((javax.net.ssl.SSLSocketFactory) javax.net.ssl.SSLSocketFactory.getDefault())
					.createSocket(socket, target, port, true);
			ssl.startHandshake();
			// The handshake has to finish first so that the session holds the peer certificate. On
			// a name mismatch the socket is closed before the exception is thrown, so no open
			// connection is left behind.
			if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(target, ssl.getSession())) {
				ssl.close();
				throw new SSLPeerUnverifiedException(target);
			}
			return ssl;
		}
	};

	/**
	 * Plain sockets serve http and the TLS factory above serves https; no other scheme has a
	 * factory.
	 */
	private static final Registry<ConnectionSocketFactory> SOCKET_FACTORIES = RegistryBuilder.<ConnectionSocketFactory>create()
			.register("http", PlainConnectionSocketFactory.getSocketFactory()).register("https", TLS).build();

	public static HttpActionResponse execute(Context context, IHttpAction action) {
		return execute(action, buildHttpRequest(context, action));
	}

	public static HttpRequestBase buildHttpRequest(Context context, IHttpAction action) {
		HttpRequestBase request;
		switch (action.getHttpMethod()) {
		case POST:
			HttpPost post = new HttpPost(action.getUrl());
			post.setEntity(action.getRequestBody());
			request = post;
			break;
		case DELETE:
			request = new HttpDelete(action.getUrl());
			break;
		// GET, and any method not listed, lands here; neither GET nor DELETE carries a body.
		default:
			request = new HttpGet(action.getUrl());
		}
		// Set before the action's headers, so an action that returns its own User-Agent replaces
		// this one.
		request.setHeader("User-Agent", ResellerHttpAuthorizationHelper.getDialerUserAgent());
		Map<String, String> headers = action.getHeaders(context);
		if (headers != null) {
			for (Map.Entry<String, String> header : headers.entrySet()) {
				request.setHeader(header.getKey(), header.getValue());
			}
		}
		return request;
	}

	public static HttpActionResponse execute(IHttpAction action, HttpRequestBase request) {
		// resolveUrl is applied to the built request, so the server setting also covers requests
		// built earlier on another thread.
		request.setURI(URI.create(resolveUrl(request.getURI().toString())));
		// A new client and connection manager are made for each request. try-with-resources closes
		// the reply and then the client on every path.
		try (CloseableHttpClient client = HttpClients.custom()
				.setConnectionManager(new BasicHttpClientConnectionManager(SOCKET_FACTORIES)).build();
				CloseableHttpResponse reply = client.execute(request)) {
			int code = reply.getStatusLine().getStatusCode();
			// Header names are case-insensitive: get("Last-Modified") finds "Last-modified".
			Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
			for (Header header : reply.getAllHeaders()) {
				headers.put(header.getName(), header.getValue());
			}
			HttpActionResponse response;
			if (code == 200) {
				// A 200 with no entity reaches the action as an empty body.
				String body = reply.getEntity() == null ? "" : EntityUtils.toString(reply.getEntity(), "UTF-8");
				response = action.getActionResponse(body, headers);
			} else {
				// For any other status the body is not read and the results are null; callers tell
				// these cases apart by the status code.
				response = new HttpActionResponse(HttpActionResponse.Status.ERROR, null);
			}
			// Headers that the action set in getActionResponse are kept; otherwise the reply's
			// headers are attached.
			if (response.getHeaders() == null) {
				response.setHeaders(headers);
			}
			response.setStatusCode(code);
			return response;
		} catch (IOException e) {
			// The status code stays at its default of -1. Failed handshakes and a rejected host
			// name also end here, because they throw subclasses of IOException.
			Log.e("HttpRequestTask: request failed " + request.getURI(), e);
			return new HttpActionResponse(HttpActionResponse.Status.CONNECTION_ERROR, null);
		}
	}

	/**
	 * Points the URL at the server of the server-URL setting, keeping its path and query. With the
	 * setting unset the URL stays as it is.
	 */
	public static String resolveUrl(String url) {
		String server = VippieApplication.getSettings().getServerUrl();
		if (TextUtils.isEmpty(server)) {
			return url;
		}
		return server.replaceAll("/+$", "") + url.replaceFirst("^[A-Za-z]+://[^/]*", "");
	}
}
