/*
 * Shows a titled list of options and, when one is tapped, runs the Runnable at the same index and
 * then calls onActionChosen on the providing fragment. newInstance keeps the fragment, labels and
 * actions in static fields shared by all instances, so onCreateDialog uses whatever the latest
 * newInstance call stored. Only the title resource goes through the arguments, and an empty or
 * null option list yields a bare Dialog instead.
 */
package com.quatavia.musicshaker.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.quatavia.musicshaker.R;
import com.quatavia.musicshaker.fragment.ActionProviderFragment;

import java.util.ArrayList;

/**
 * Choisir l'action 
 *
 */
public class ChooseActionAlert extends MyDialogFragment
{

    private static ActionProviderFragment _frag;
    private static ArrayList<CharSequence> _options;
    private static ArrayList<Runnable> _actions;
    
    public static ChooseActionAlert newInstance(ActionProviderFragment frag, 
            ArrayList<CharSequence> options, ArrayList<Runnable> actions)
    {
        _frag        = frag;
        _options     = options;
        _actions     = actions;
        ChooseActionAlert caa = new ChooseActionAlert();
        
        Bundle args = new Bundle();
        args.putInt("title", R.string.choose_an_action);
        caa.setArguments(args);
        
        return caa;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) 
    {
        Dialog dialog = null;
        if(_options == null || _options.size()<1) {
            dialog = new Dialog(getActivity());
        } else {
            int title = getArguments().getInt("title");
            dialog = new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setItems(_options.toArray(new CharSequence[_options.size()]), 
                    new DialogInterface.OnClickListener() 
                    { @Override
                        public void onClick(DialogInterface dialog, int item) 
                        {
                            // The tapped index follows the order of the options list, so the
                            // actions list needs a matching entry in the same order; for example,
                            // tapping the second label runs the action at index 1.
                            _actions.get(item).run();
                            _frag.onActionChosen();
                        }})
                .create();
        }
        return dialog;
    }

}
