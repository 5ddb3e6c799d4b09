/*
 * Shows a help dialog built on the sensor_mode_help layout. newInstance stores a title, a message
 * and an image resource id. onCreateDialog reads them back to fill the dialog title, the text view
 * and the image view.
 */
package com.quatavia.musicshaker.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.quatavia.musicshaker.R;
import com.quatavia.musicshaker.dialog.MyDialog;

public class HelpAlert extends DialogFragment {

	/**
	 * Title, text and icon are kept in the arguments, so each instance has its own, restored after
	 * process recreation too.
	 */
	public static HelpAlert newInstance(int title, int msg, int icon) {
		HelpAlert ha = new HelpAlert();
		Bundle args = new Bundle();
		args.putInt("title", title);
		args.putInt("msg", msg);
		args.putInt("icon", icon);
		ha.setArguments(args);
		return ha;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final MyDialog dialog = new MyDialog(getActivity());
		dialog.setContentView(R.layout.sensor_mode_help);
		dialog.setTitle(getArguments().getInt("title"));
		TextView text = (TextView) dialog.findViewById(R.id.text);
		text.setText(getArguments().getInt("msg"));
		ImageView image = (ImageView) dialog.findViewById(R.id.image);

		image.setImageResource(getArguments().getInt("icon"));

		return dialog;
	}

	/**
	 * Any exception from dismissing is printed and swallowed, so the caller goes on as though the
	 * call had no effect; show below does the same for showing.
	 */
	@Override
	public void dismiss() {
		try {
			super.dismiss();	
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void show(FragmentManager fm, String tag) {
		try {
			super.show(fm, tag);	
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
}
