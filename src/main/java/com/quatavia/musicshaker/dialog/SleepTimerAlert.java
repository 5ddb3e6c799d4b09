/*
 * Lets the user choose a duration on a 24-hour TimePicker and arms an RTC_WAKEUP alarm that
 * broadcasts DO_STOP_BY_TIMER once that many hours and minutes have passed. The picker starts from
 * the previously saved duration, and picker changes update hourSet, minSet and a "stop in" label.
 * The wait-for-end-of-track checkbox is saved on every toggle. OK stores the target time, the
 * chosen duration and sleep mode, sets the alarm and broadcasts a timer-button refresh. If the
 * layout fails to inflate, a warning dialog is returned instead.
 */
package com.quatavia.musicshaker.dialog;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.TimePicker;

import com.quatavia.musicshaker.R;
import com.quatavia.musicshaker.SensorMusicPlayer;
import com.quatavia.musicshaker.helper.PrefsHelper;
import com.quatavia.musicshaker.intent.MyIntentAction;

import java.util.Calendar;

/**
 * Lets the user pick a duration after which the player is stopped by an alarm
 */
public class SleepTimerAlert extends MyDialogFragment {

    private AlarmManager am;
    /**
     * defaultTime carries the previous duration in its hour and minute fields; setTime is the
     * absolute time at which the alarm fires.
     */
    private Calendar setTime, defaultTime;
    /**
     * These hold the picked duration and are read by the OK handler.
     */
    private int hourSet, minSet;
    TimePicker tp;


    public static SleepTimerAlert newInstance() {
        SleepTimerAlert sta = new SleepTimerAlert();

        Bundle args = new Bundle();
        args.putInt("title", R.string.sleep_timer);
        sta.setArguments(args);

        return sta;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder sleepTimerDialog = new AlertDialog.Builder(getActivity());
        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
        // Only HOUR_OF_DAY and MINUTE of this Calendar are used, as a duration rather than a clock
        // time.
        defaultTime = PrefsHelper.getPreviousTimerDuration(getActivity());

        int hour = defaultTime.get(Calendar.HOUR_OF_DAY);
        hourSet = hour;
        int minute = defaultTime.get(Calendar.MINUTE);
        minSet = minute;

        View sleepTimerView;
        // Any exception during inflation returns an OK-only warning dialog showing
        // not_for_your_device.
        try {
            sleepTimerView = View.inflate(getActivity(), R.layout.sleep_timer_alert, null);
        } catch (Exception e) {
            AlertDialog ad = new AlertDialog.Builder(getActivity())
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).setMessage(R.string.not_for_your_device)
                    .create();
            ad.setTitle(R.string.title_warning);
            return ad;
        }

        sleepTimerDialog.setView(sleepTimerView);

        final TextView sleepTimerText = (TextView) sleepTimerView.findViewById(R.id.sleepTimerText);

        String stopIn = getString(R.string.stop_in);

        // The hours are left out when they are zero. For example, 0 and 45 give "… 45m", while 1
        // and 5 give "… 1h 5m".
        if (hourSet != 0)
            stopIn = stopIn + " " + hourSet + "h " + minSet + "m";
        else
            stopIn = stopIn + " " + minSet + "m";

        sleepTimerText.setText(stopIn);

        TimePicker tp = ((TimePicker) sleepTimerView.findViewById(R.id.timePicker1));
        // The 24-hour view makes the picked hour equal the duration hours, from 0 to 23.
        tp.setIs24HourView(true);
        tp.setCurrentHour(hour);
        tp.setCurrentMinute(minute);
        tp.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {

            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                hourSet = hourOfDay;
                minSet = minute;

                String stopIn = getString(R.string.stop_in);

                if (hourSet != 0)
                    stopIn = stopIn + " " + hourSet + "h " + minSet + "m";
                else
                    stopIn = stopIn + " " + minSet + "m";

                sleepTimerText.setText(stopIn);
            }
        });

        CheckBox checkBox = (CheckBox) sleepTimerView.findViewById(R.id.checkbox);
        checkBox.setChecked(PrefsHelper.getWaitEndOfTrackPref(getActivity()));

        // The preference is written on each toggle, whether the dialog is later confirmed or
        // cancelled.
        checkBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor prefEditor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
                PrefsHelper.setWaitEndOfTrackPref(prefEditor, isChecked);
                prefEditor.apply();
            }
        });

        checkBox.setText(getString(R.string.wait_end_of_track));

        sleepTimerDialog.setTitle(R.string.sleep_timer);

        sleepTimerDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                SensorMusicPlayer smp = ((SensorMusicPlayer) getActivity().getApplication());

                // The chosen duration is written back so the next opening starts from it.
                defaultTime.set(Calendar.HOUR_OF_DAY, hourSet);
                defaultTime.set(Calendar.MINUTE, minSet);

                // The target is now plus the duration, and Calendar.add rolls over days. For
                // example, 22:30 plus 1h 45m gives 00:15 the next day; a 0h 0m pick targets now.
                setTime = Calendar.getInstance();
                setTime.setTimeInMillis(System.currentTimeMillis());

                setTime.add(Calendar.HOUR_OF_DAY, hourSet);
                setTime.add(Calendar.MINUTE, minSet);

                SharedPreferences.Editor prefEditor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();

                PrefsHelper.setTimerDuration(prefEditor, setTime);
                PrefsHelper.setPreviousTimerDuration(prefEditor, defaultTime);
                prefEditor.apply();

                Context context = getActivity().getApplicationContext();
                am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

                Intent stopByTimerIntent = new Intent(MyIntentAction.DO_STOP_BY_TIMER);
                // The same action with request code 0 matches any earlier PendingIntent, so
                // AlarmManager.set replaces a timer that was already armed.
                PendingIntent pendingStopByTimerIntent = PendingIntent.getBroadcast(context, 0, stopByTimerIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                am.set(AlarmManager.RTC_WAKEUP, setTime.getTimeInMillis(), pendingStopByTimerIntent);

                // The editor is still usable after the first apply, so sleep mode is written by a
                // second apply.
                PrefsHelper.setSleepMode(prefEditor, true);
                prefEditor.apply();
                // The refresh broadcast is sent through the application object rather than the
                // activity.
                smp.sendBroadcast(new Intent(MyIntentAction.DO_REFRESH_TIMER_BUTTON));
            }
        });

        sleepTimerDialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });


        // Builds and shows the dialog, then returns that same instance.
        AlertDialog d = sleepTimerDialog.show();

        return d;
    }
}
