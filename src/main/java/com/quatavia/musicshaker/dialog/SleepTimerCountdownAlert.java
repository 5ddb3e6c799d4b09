/*
 * Shows the sleep timer's remaining time in a dialog whose message is refreshed every second until
 * the stop time saved in preferences. Stop turns sleep mode off, asks for the timer button to
 * refresh, cancels the pending stop-by-timer alarm and opens SleepTimerAlert, while OK and any
 * dismissal only cancel the countdown. The countdown timer is shared by the button listeners and
 * onDismiss, and it is assigned in onCreateDialog before the dialog is shown.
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
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.widget.TimePicker;

import com.quatavia.musicshaker.R;
import com.quatavia.musicshaker.SensorMusicPlayer;
import com.quatavia.musicshaker.helper.PrefsHelper;
import com.quatavia.musicshaker.intent.MyIntentAction;

import java.util.Calendar;

public class SleepTimerCountdownAlert extends MyDialogFragment {
    private AlarmManager am;
    private Calendar defaultTime;
    private int hourSet;
    private int minSet;
    String msg;
    private CountDownTimer myCountDownTimer;
    private SharedPreferences.Editor prefEditor;
    private Calendar setTime;
    private SensorMusicPlayer smp;
    TimePicker tp;

    public static SleepTimerCountdownAlert newInstance() {
        SleepTimerCountdownAlert stca = new SleepTimerCountdownAlert();
        Bundle args = new Bundle();
        args.putInt("title", R.string.sleep_timer);
        stca.setArguments(args);
        return stca;
    }

    public void setShowsDialog(boolean showsDialog) {
        super.setShowsDialog(showsDialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String stopIn;
        final AlertDialog.Builder sleepTimerCountdownDialog = new AlertDialog.Builder(getActivity());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplication());
        this.prefEditor = prefs.edit();

        // The cast requires the application object to be a SensorMusicPlayer; any other
        // Application class throws ClassCastException here.
        this.smp = (SensorMusicPlayer) getActivity().getApplication();

        stopIn = getString(R.string.stop_in);
        final String stopAtTheEndOfTheTrack = getString(R.string.stop_at_the_end_the_track);

        sleepTimerCountdownDialog.setTitle(R.string.sleep_timer);
        sleepTimerCountdownDialog.setMessage(stopIn);

        sleepTimerCountdownDialog.setNegativeButton("Stop", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                PrefsHelper.setSleepMode(prefEditor, false);
                prefEditor.apply();

                smp.sendBroadcast(new Intent(MyIntentAction.DO_REFRESH_TIMER_BUTTON));
                Context context = getActivity().getApplicationContext();
                AlarmManager am = (AlarmManager) context.getSystemService(SensorMusicPlayer.ALARM_SERVICE);
                Intent stopByTimerIntent = new Intent(MyIntentAction.DO_STOP_BY_TIMER);
                // AlarmManager.cancel only removes alarms whose PendingIntent matches this one, so
                // the action and request code 0 must equal those used when the stop alarm was
                // scheduled.
                PendingIntent pendingStopByTimerIntent = PendingIntent.getBroadcast(context, 0, stopByTimerIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                am.cancel(pendingStopByTimerIntent);
                // The timer is assigned further down in onCreateDialog before the dialog is shown,
                // so it is set by the time a button can be clicked.
                myCountDownTimer.cancel();
                SleepTimerAlert sta = SleepTimerAlert.newInstance();
                sta.show(getFragmentManager(), "tag");
            }
        });

        sleepTimerCountdownDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                myCountDownTimer.cancel();
            }
        });

        // The message has to be updated on the created dialog, not on the builder
        final AlertDialog countdownDialog = sleepTimerCountdownDialog.create();

        // CountDownTimer
        Calendar setTime = PrefsHelper.getTimerSetTime(getActivity());
        // Remaining time is the saved stop time minus the current wall-clock time, in
        // milliseconds.
        long timeLeft = setTime.getTimeInMillis() - System.currentTimeMillis();

        myCountDownTimer = new CountDownTimer(timeLeft, 1000) {
            public void onTick(long millisUntilFinished) {
                String message = stopIn;
                // Integer division already truncates, so floor does not change the value. Example:
                // 125,000 ms gives hourLeft 0, minLeft 2 and secLeft 125 - 120 = 5.
                int hourLeft = (int) Math.floor(millisUntilFinished / (1000 * 60 * 60));
                int minLeft = (int) Math.floor(millisUntilFinished / (1000 * 60))
                        - (hourLeft * 60);
                int secLeft = (int) Math.floor(millisUntilFinished / 1000)
                        - (hourLeft * 60) - (minLeft * 60);

                // Under a minute only seconds are shown, under an hour minutes and seconds, and
                // from one hour up hours and minutes with seconds dropped. The example above
                // (125,000 ms) yields "2m 5s".
                if (hourLeft == 0) {
                    if (minLeft == 0) {
                        message += " " + String.valueOf(secLeft + "s");
                    } else {
                        message += " " + String.valueOf(minLeft + "m "
                                + String.valueOf(secLeft) + "s");
                    }
                } else {
                    message += " " + String.valueOf(hourLeft + "h "
                            + String.valueOf(minLeft) + "m");
                }

                // The message is set on the created AlertDialog because changing the builder after
                // create() would not reach the dialog on screen.
                countdownDialog.setMessage(message);
            }

            public void onFinish() {
                // When the wait-for-end-of-track preference is off, the message from the last tick
                // is left unchanged.
                boolean waitEndOfTrackToStopByTimer = PrefsHelper.getWaitEndOfTrackPref(getActivity());
                if (waitEndOfTrackToStopByTimer) {
                    countdownDialog.setMessage(stopAtTheEndOfTheTrack);
                }
            }
        }.start();

        countdownDialog.show();
        return countdownDialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // the countdown ends with its dialog, however the dialog is closed
        myCountDownTimer.cancel();
        super.onDismiss(dialog);
    }
}
