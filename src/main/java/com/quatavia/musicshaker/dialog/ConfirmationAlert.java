/*
 * Builds a yes/no AlertDialog from resource ids, an optional custom view and optional Runnables
 * for each answer. Both newInstance overloads end in the seven-argument one, which stores
 * everything in static fields that onCreateDialog reads later, so the latest newInstance call
 * decides what any instance shows. An id below 1 means unset: the message and title are then left
 * out, while button labels fall back to the platform yes/no strings.
 */
package com.quatavia.musicshaker.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

/**
 * Dialog de confirmation oui/non
 * 
 *  
 */
public class ConfirmationAlert extends MyDialogFragment
{
    private static int _title;
    private static View _view;
    private static int _msg;
    private static int _msgYes;
    private static int _msgNo;
    private static Runnable _yesAction;
    private static Runnable _noAction;

    public static ConfirmationAlert newInstance(int title, int msg, 
            int msgYes, int msgNo, View view, Runnable yesAction)
    {
        // A null no action leaves the negative button only closing the dialog.
        return newInstance(title, msg, msgYes, msgNo, view, yesAction, null);
    }
    
    public static ConfirmationAlert newInstance(int title, int msg, 
            int msgYes, int msgNo, View view,
            Runnable yesAction, Runnable noAction)
    {
        _msg         = msg;
        _msgNo       = msgNo;
        _msgYes      = msgYes;
        _yesAction   = yesAction;
        _noAction    = noAction;
        _title       = title;
        _view        = view;
        
        // Callers may pass 0 for either label to get the default yes or no string.
        if( _msgYes < 1) {
            _msgYes       = android.R.string.yes;
        }
        if( _msgNo < 1) {
            _msgNo        = android.R.string.no;
        }
        
        ConfirmationAlert ma = new ConfirmationAlert();
        // This setting, together with the builder's own setCancelable(false), means back presses
        // and outside taps do not close the dialog, so only the two buttons can.
        ma.setCancelable(false);
        return ma;
    }

    public ConfirmationAlert() {
        super();
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) 
    {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        
        if(_msg > 0) {
            dialog.setMessage(_msg);
        }
        
        if( _view != null) {
            dialog.setView(_view);
        }
        
        dialog.setCancelable(false);
        
        // The fallback is repeated here, and since platform string ids are positive, the check
        // below then passes and the positive button is added in every case.
        if( _msgYes < 1) 
            _msgYes       = android.R.string.yes;
        if( _msgYes > 0) {
            dialog.setPositiveButton(_msgYes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    if( _yesAction != null)
                        _yesAction.run();
                }
            });
        }
        
        if( _msgNo < 1) 
            _msgNo        = android.R.string.no;
        if( _msgNo > 0) {
            dialog.setNegativeButton(_msgNo, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // The dialog is cancelled before the no action runs, so that action sees it
                    // already closing.
                    dialog.cancel();
                    if( _noAction != null)
                        _noAction.run();
                }
            });
        }
        
        if(_title > 0) {
            dialog.setTitle(_title);
        }
        return dialog.create();
    }
}
