package com.quatavia.musicshaker.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.quatavia.musicshaker.R;

/**
 * Explications sur le mode senseur 
 *
 */
public class HelpAlert extends MyDialogFragment
{
    /**
     * Static: a second newInstance call replaces the values that later onCreateDialog calls read.
     */
    private static int titleRes;
    private static int msgRes;
    private static int iconRes;
    private static String mIdDnda;

    public static HelpAlert newInstance(int title, int msg, int icon, String idDnda)
    {
        titleRes = title;
        msgRes = msg;
        iconRes = icon;
        mIdDnda = idDnda;
        HelpAlert fd = new HelpAlert();
        return fd;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) 
    {
        MyDialog helpDialog = new MyDialog(getActivity());
        helpDialog.setContentView(R.layout.sensor_mode_help);
        // Must come after setContentView, because enableDnda looks up the checkbox inside that
        // layout.
        helpDialog.enableDnda(mIdDnda);
        helpDialog.setTitle(titleRes);
        TextView text = (TextView) helpDialog.findViewById(R.id.text);
        text.setText(msgRes);
        ImageView image = (ImageView) helpDialog.findViewById(R.id.image);
        image.setImageResource(iconRes);
        return helpDialog;
    }
}
