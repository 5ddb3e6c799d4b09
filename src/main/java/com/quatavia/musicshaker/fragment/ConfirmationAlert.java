package com.quatavia.musicshaker.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

public class ConfirmationAlert extends DialogFragment {

	/**
	 * Static fields: the newest newInstance call decides the content of every instance, and values
	 * are not restored after process recreation.
	 */
	private static int _msg, _msgYes, _msgNo, _title;
	private static Runnable _action;
	
	public static ConfirmationAlert newInstance(int title, int msg, int msgYes, int msgNo, Runnable action) {
		_msg = msg;
		_msgNo = msgNo;
		_msgYes = msgYes;
		_action = action;
		_title = title;
		return new ConfirmationAlert();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// Not cancelable, so the dialog closes only through one of its two buttons.
		AlertDialog dialog = new AlertDialog.Builder(getActivity())
				.setMessage(_msg)
				.setCancelable(false)
				.setPositiveButton(_msgYes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								_action.run();
							}
						})
				.setNegativeButton(_msgNo,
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
