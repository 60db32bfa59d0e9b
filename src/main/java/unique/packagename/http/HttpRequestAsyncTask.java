/*
 * Runs one request off the main thread. execute builds the HTTP request on the calling thread. A
 * new thread then sends it through HttpRequestTask and posts the response to a main-looper
 * Handler, so onResponseResult always runs on the main thread.
 */
package unique.packagename.http;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.apache.http.client.methods.HttpRequestBase;

/**
 * Runs a request on a worker thread and hands the response to onResponseResult on the main thread.
 */
public abstract class HttpRequestAsyncTask {

	private final Context mContext;
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());

	public HttpRequestAsyncTask(Context context) {
		mContext = context;
	}

	public abstract void onResponseResult(HttpActionResponse response);

	public HttpRequestBase buildHttpRequest(IHttpAction action) {
		return HttpRequestTask.buildHttpRequest(mContext, action);
	}

	public void execute(final IHttpAction action) {
		// Built before the thread starts, so the action's URL, body and headers are read on the
		// caller's thread.
		final HttpRequestBase request = buildHttpRequest(action);
		new Thread(new Runnable() {
			@Override
			public void run() {
				final HttpActionResponse response = HttpRequestTask.execute(action, request);
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						onResponseResult(response);
					}
				});
			}
		}).start();
	}
}
