package unique.packagename.util;

import android.app.Activity;
import android.app.ProgressDialog;

/**
 * One progress dialog for the requests an activity has under way: shown by the first request,
 * dismissed when the last one has ended.
 */
public class ProgressDialogHelper {

	private final Activity mActivity;
	private ProgressDialog mDialog;
	private int mRequests;

	public ProgressDialogHelper(Activity activity) {
		mActivity = activity;
	}

	public void showProgressDialog() {
		mRequests++;
		if (mDialog == null && !mActivity.isFinishing()) {
			mDialog = new ProgressDialog(mActivity);
			mDialog.setIndeterminate(true);
			mDialog.setCancelable(false);
			mDialog.show();
		}
	}

	/**
	 * Ends one request; the dialog goes when none is left.
	 */
	public void dismissProgressDialog() {
		if (mRequests > 0) {
			mRequests--;
		}
		if (mRequests == 0) {
			forceDismissProgressDialog();
		}
	}

	/**
	 * Dismisses the dialog whatever requests are under way.
	 */
	public void forceDismissProgressDialog() {
		mRequests = 0;
		if (mDialog != null) {
			mDialog.dismiss();
			mDialog = null;
		}
	}
}
