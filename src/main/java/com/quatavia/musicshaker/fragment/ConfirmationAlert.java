package com.quatavia.musicshaker.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

public class ConfirmationAlert extends DialogFragment {

	/**
	 * The texts are kept in the arguments, so a dialog restored after process recreation shows
	 * them again. The action can't be kept: it is static, and a dialog holds the one it was built
	 * with; after process recreation there is none.
	 */
	private static Runnable _action;
	
	public static ConfirmationAlert newInstance(int title, int msg, int msgYes, int msgNo, Runnable action) {
		_action = action;
		ConfirmationAlert ca = new ConfirmationAlert();
		Bundle args = new Bundle();
		args.putInt("title", title);
		args.putInt("msg", msg);
		args.putInt("yes", msgYes);
		args.putInt("no", msgNo);
		ca.setArguments(args);
		return ca;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Runnable action = _action;
		int _title = getArguments().getInt("title");

		// Not cancelable, so the dialog closes only through one of its two buttons.
		AlertDialog dialog = new AlertDialog.Builder(getActivity())
				.setMessage(getArguments().getInt("msg"))
				.setCancelable(false)
				.setPositiveButton(getArguments().getInt("yes"),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								if (action != null)
									action.run();
							}
						})
				.setNegativeButton(getArguments().getInt("no"),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						}).create();
		// A title of 0 or below means no title; resource ids are positive.
		if (_title > 0) {
			dialog.setTitle(_title);
		}
		return dialog;
	}

	@Override
	public void show(FragmentManager fm, String tag) {
		// Showing may throw, for example after the host state has been saved; the failure is only
		// logged and nothing is shown.
		try {
			super.show(fm, tag);	
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
}
