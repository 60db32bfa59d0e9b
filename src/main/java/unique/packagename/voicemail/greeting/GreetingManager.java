package unique.packagename.voicemail.greeting;

import android.app.ProgressDialog;
import android.net.Uri;

import java.io.File;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.FileEntity;

import unique.packagename.http.AuthorizedHttpAction;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.HttpRequestTask;
import unique.packagename.http.IHttpAction;
import unique.packagename.version.VParameters;

/**
 * The user's voicemail greeting on the server: upload, delete and the address to stream it from.
 * Requests run on a worker thread, and the listener hears the outcome there.
 */
public class GreetingManager {

	private static final String GREETING_URL = VParameters.VIPPIE_WEB_SERVER + "greeting";

	public enum Status {
		UPLOAD_OK, DELETE_OK, ERROR
	}

	public interface GreetingManagerListener {
		void onResponseStatus(Status status);
	}

	private GreetingManagerListener mListener;

	public void setGreetingManagerListener(GreetingManagerListener listener) {
		mListener = listener;
	}

	public Uri getUriToStreaming() {
		return Uri.parse(HttpRequestTask.resolveUrl(GREETING_URL));
	}

	/**
	 * Uploads the file as the greeting. The caller shows the dialog meanwhile and closes it when
	 * the listener hears.
	 */
	public void sendFile(File file, ProgressDialog dialog) {
		GreetingAction action = new GreetingAction(IHttpAction.HttpMethod.POST);
		HttpPost request = (HttpPost) HttpRequestTask.buildHttpRequest(null, action);
		request.setEntity(new FileEntity(file, ContentType.create("audio/mpeg")));
		send(action, request, Status.UPLOAD_OK);
	}

	public void sendDeleteFile() {
		GreetingAction action = new GreetingAction(IHttpAction.HttpMethod.DELETE);
		send(action, HttpRequestTask.buildHttpRequest(null, action), Status.DELETE_OK);
	}

	private void send(final IHttpAction action, final HttpRequestBase request, final Status success) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpActionResponse response = HttpRequestTask.execute(action, request);
				if (mListener != null) {
					mListener.onResponseStatus(HttpActionResponse.Status.OK.equals(response.getStatus())
							? success : Status.ERROR);
				}
			}
		}).start();
	}

	private static class GreetingAction extends AuthorizedHttpAction {
		private final HttpMethod mMethod;

		GreetingAction(HttpMethod method) {
			mMethod = method;
		}

		@Override
		public String getUrl() {
			return GREETING_URL;
		}

		@Override
		public HttpMethod getHttpMethod() {
			return mMethod;
		}
	}
}
