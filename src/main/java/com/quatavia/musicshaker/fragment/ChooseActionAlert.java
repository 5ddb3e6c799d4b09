package com.quatavia.musicshaker.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.quatavia.musicshaker.R;

import java.util.ArrayList;

/**
 * Should be called with newInstance(frag, options, actions)
 *
 */

public class ChooseActionAlert extends DialogFragment {

	/**
	 * Inputs are held in static fields; a dialog keeps the ones it was built with. After process
	 * recreation there are none, and the restored dialog is an empty one.
	 */
	private static ActionProviderFragment _frag;  
	private static ArrayList<CharSequence> _options;
	private static ArrayList<Runnable> _actions;
	
	public static ChooseActionAlert newInstance(ActionProviderFragment frag, ArrayList<CharSequence> options, ArrayList<Runnable> actions) {
		_frag = frag;
		_options = options;
		_actions = actions;
		
		ChooseActionAlert f = new ChooseActionAlert();

		// Supply input as an argument.
		Bundle args = new Bundle();
		args.putInt("title", R.string.choose_an_action);
		f.setArguments(args);

		return f;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		int title = getArguments().getInt("title");
		final ActionProviderFragment frag = _frag;
		final ArrayList<Runnable> actions = _actions;
		if (_options == null)
			return new Dialog(getActivity());

		return new AlertDialog.Builder(getActivity())
				.setTitle(title)
				.setItems(_options.toArray(new CharSequence[_options.size()]), new DialogInterface.OnClickListener() {
	                   // The clicked index selects the action, so options and actions must have
	                   // the same size and order.
	                   public void onClick(DialogInterface dialog, int item) {
	                	   // execute corresponding action
	                	   actions.get(item).run();
	                	   // The fragment is told after the action has run, so it sees the
	                	   // action's effects.
	                	   frag.onActionChosen();
	                   }
	            }).create();
	}
	
	@Override
	public void dismiss() {
		// Exceptions from dismissing, for example after the host state has been saved, are only
		// logged.
		try {
			super.dismiss();	
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

}
