package com.quatavia.musicshaker.helper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

import com.quatavia.musicshaker.R;

/**
 * Helper and holder for the Toast class.<br>
 * Use it to create some nice Toast.
 */
public class ToastHelper {

	private final Context context;
	private Toast toast;

	/**
	 * Constructor that prepares the reusable Toast.
	 * Unsafe if parametered without NON-NULL context.
	 * @param c The context, unsafe to be NULL.
	 */
	@SuppressLint("ShowToast")
	public ToastHelper(Context c) {
		context = c;
		// With a null context no Toast is built and every toastIt call will throw a
		// NullPointerException.
		if(c != null)
			toast = Toast.makeText(context, "", Toast.LENGTH_SHORT);
	}

	/**
	 * Will toast the text with duration {@link Toast#LENGTH_SHORT}.
	 * @param textID The id of the String ressource that need to be Toasted. 
	 * @see {@link #toastIt(int, int)}
	 */
	public void toastIt(int textID) {
		toastIt(textID, Toast.LENGTH_SHORT);
	}

	/**
	 * Will toast the text with specified duration.
	 * @param textID The id of the String ressource that need to be Toasted.
	 * @param duration {@link Toast#LENGTH_SHORT} or {@link Toast#LENGTH_LONG}
	 */
	public void toastIt(int textID, int duration) {
		// The single Toast is reused, so a new message replaces the text of one still on screen.
		toast.setText(textID);
		toast.setDuration(duration);
		toast.setGravity(Gravity.CENTER, 0, 0);
		// A failure to show is only printed, so callers never see it.
		try {
			toast.show();
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Will toast the text with specified duration.<br>
	 * It's possible to put any string but if it's meant to 
	 * to be a message for the user, make sure it doesn't contain a 
	 * variable, otherwise localization won't be respected 
	 * properly. In this case, prefer using the alternative 
	 * with a textID parameter
	 * @param text A CharSequence (String or StringBuilder)
	 * @param duration {@link Toast#LENGTH_SHORT} or {@link Toast#LENGTH_LONG}
	 */
	public void toastIt(String text, int duration) {
		// The duration stays on the shared Toast and carries over to later toastIt(String) calls.
		toast.setDuration(duration);
		this.toastIt(text);
	}

	/**
	 * Will toast the text with the current duration of the Toast.<br>
	 * Using a string here can cause unexpected
	 * behaviour with localization. In this case, prefer using the alternative 
	 * @param text A CharSequence (String or StringBuilder)
	 */
	public void toastIt(String text) {
		toast.setText(text);
		toast.setGravity(Gravity.CENTER, 0, 0);
		try {
			toast.show();
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Will toast a message informing how much track 
	 * are being added to the playlist
	 * @param len How much track are being added
	 */
	public void toastAddedTrack(int len) {
		String msg;
		// Zero and one both take the singular message.
		if(len > 1)
			msg = len + " " + context.getString(R.string.tracks_added_msg);
		else
			msg = len + " " + context.getString(R.string.track_added_msg);
		this.toastIt(msg);
	}

	public void toastCantAddTrack() {
		String s = context.getString(R.string.cant_add_track);
		this.toastIt(s);
	}

	public void toastCantDisplayPlaylist() {
		String s = context.getString(R.string.cant_get_playlists);
		this.toastIt(s);
	}

}
