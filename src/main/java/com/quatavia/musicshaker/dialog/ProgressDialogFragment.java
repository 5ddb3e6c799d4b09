package com.quatavia.musicshaker.dialog;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The app's one progress dialog (adding or sorting tracks), shared by whoever reports progress.
 * Showing it needs a window: from a context without one, show() throws
 * WindowManager.BadTokenException and the work goes on without it.
 */
public class ProgressDialogFragment {

	/**
	 * At most one dialog, tied to the context it was built with.
	 */
	private static ProgressDialogFragment instance;

	private final Context context;
	private final ProgressDialog progressDialog;

	private ProgressDialogFragment(Context context) {
		this.context = context;
		progressDialog = new ProgressDialog(context);
		// The back key cannot close it; only dismiss() does.
		progressDialog.setCancelable(false);
	}

	/**
	 * @return the shared dialog, built anew when the context changes
	 */
	public static synchronized ProgressDialogFragment getInstance(Context context) {
		// Contexts are compared by identity. A different one dismisses the old dialog before
		// building the new one.
		if (instance == null || instance.context != context) {
			dismissInstance();
			instance = new ProgressDialogFragment(context);
		}
		return instance;
	}

	public static synchronized void dismissInstance() {
		// Does nothing when no dialog exists.
		if (instance != null) {
			instance.dismiss();
			instance = null;
		}
	}

	public ProgressDialog getProgressDialog() {
		return progressDialog;
	}

	public void updateMessage(CharSequence message) {
		progressDialog.setMessage(message);
	}

	public void setProgress(int value) {
		progressDialog.setProgress(value);
	}

	public boolean isVisible() {
		return progressDialog.isShowing();
	}

	public void show() {
		progressDialog.show();
	}

	public void dismiss() {
		// Dismissing only a shown dialog, so a second call does nothing.
		if (progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}
}
