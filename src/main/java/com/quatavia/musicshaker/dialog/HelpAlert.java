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
     * Title, text, icon and preference key are kept in the arguments, so each instance has its
     * own, restored after process recreation too.
     */
    public static HelpAlert newInstance(int title, int msg, int icon, String idDnda)
    {
        HelpAlert fd = new HelpAlert();
        Bundle args = new Bundle();
        args.putInt("title", title);
        args.putInt("msg", msg);
        args.putInt("icon", icon);
        args.putString("idDnda", idDnda);
        fd.setArguments(args);
        return fd;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) 
    {
        MyDialog helpDialog = new MyDialog(getActivity());
        helpDialog.setContentView(R.layout.sensor_mode_help);
        // Must come after setContentView, because enableDnda looks up the checkbox inside that
        // layout.
        helpDialog.enableDnda(getArguments().getString("idDnda"));
        helpDialog.setTitle(getArguments().getInt("title"));
        TextView text = (TextView) helpDialog.findViewById(R.id.text);
        text.setText(getArguments().getInt("msg"));
        ImageView image = (ImageView) helpDialog.findViewById(R.id.image);
        image.setImageResource(getArguments().getInt("icon"));
        return helpDialog;
    }
}
