package com.quatavia.musicshaker.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.quatavia.musicshaker.R;
import com.quatavia.musicshaker.SensorMusicPlayer;
import com.quatavia.musicshaker.dialog.MyDialog;

public class HelpAlert extends DialogFragment {

	/**
	 * Static fields: the newest newInstance call sets title, text and icon for every instance, and
	 * they are not restored after process recreation.
	 */
	private static int titleRes, msgRes, iconRes;
	
	public static HelpAlert newInstance(int title, int msg, int icon) {
		titleRes = title;
		msgRes = msg;
		iconRes = icon;
		return new HelpAlert();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final MyDialog dialog = new MyDialog(getActivity());
		final SensorMusicPlayer smp = (SensorMusicPlayer) getActivity().getApplication();
		dialog.setContentView(R.layout.sensor_mode_help);
		dialog.setTitle(titleRes);
		TextView text = (TextView) dialog.findViewById(R.id.text);
		text.setText(msgRes);
		ImageView image = (ImageView) dialog.findViewById(R.id.image);
		// Looked up, but left in the layout's default state here.
		Button optionalBtn = (Button) dialog.findViewById(R.id.optionalBtn);

		image.setImageResource(iconRes);

		return dialog;
	}

	@Override
	public void dismiss() {
		// Exceptions from dismissing or showing are only logged, so callers never see them.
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
