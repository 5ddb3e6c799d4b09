/*
 * Builds an alert from a title and a message given as string resource ids, kept in the fragment's
 * arguments so the dialog can be rebuilt when the fragment is re-created.
 */
package com.quatavia.musicshaker.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

/**
 * A message with a title and an OK button.
 */
public class SimpleAlert extends DialogFragment {

	private static final String TITLE_KEY = "title";
	private static final String MESSAGE_KEY = "message";

	public static SimpleAlert newInstance(int title, int message) {
		SimpleAlert alert = new SimpleAlert();
		Bundle args = new Bundle();
		args.putInt(TITLE_KEY, title);
		args.putInt(MESSAGE_KEY, message);
		alert.setArguments(args);
		return alert;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The OK button needs no listener, since an AlertDialog button closes the dialog by
		// itself.
		return new AlertDialog.Builder(getActivity())
				.setTitle(getArguments().getInt(TITLE_KEY))
				.setMessage(getArguments().getInt(MESSAGE_KEY))
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}
}
