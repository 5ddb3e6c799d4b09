/*
 * A Dialog that by default dismisses itself on any touch event it receives, unless
 * setTouchInsideDismiss(false) turns this off. enableDnda reveals a checkbox in the current
 * content view and saves its checked state as a boolean, under a key given by the caller, in the
 * default shared preferences.
 */
package com.quatavia.musicshaker.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.quatavia.musicshaker.R;

public class MyDialog extends Dialog {

    /**
     * Defaults to true, so any touch that reaches onTouchEvent closes the dialog.
     */
    private boolean touchInsideDismiss = true;
    
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefEditor;
    private Context context;
    
    public MyDialog(Context c) {
        super(c);
        context = c;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The dialog is dismissed first, and the event is still handed to Dialog's own handling
        // afterwards.
        if( touchInsideDismiss)
            this.dismiss();
        return super.onTouchEvent(event);
    }
    
    public boolean isTouchInsideDismiss() {
        return touchInsideDismiss;
    }

    public void setTouchInsideDismiss(boolean touchInsideDismiss) {
        this.touchInsideDismiss = touchInsideDismiss;
    }
    
    /**
     * Ajout de la case a cocher
     * @param id Preference key
     */
    public void enableDnda(final String id) {

        // setContentView must already have been called with a layout containing dnda_checkbox,
        // because the view is looked up right away.
        CheckBox dndaCheckBox = (CheckBox)    MyDialog.this.findViewById(R.id.dnda_checkbox);
        dndaCheckBox.setVisibility(View.VISIBLE);
        dndaCheckBox.setText(R.string.dnda);
        dndaCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
        { @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each change writes the new state under id with apply, which saves in the
                // background; for example, ticking the box stores true and unticking it stores
                // false.
                prefs = PreferenceManager.getDefaultSharedPreferences( context);
                prefEditor = prefs.edit();
                prefEditor.putBoolean(id, isChecked);
                prefEditor.apply();
            }
        });
    }

}
