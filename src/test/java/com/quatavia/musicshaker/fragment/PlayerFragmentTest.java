/*
 * Drives the player screen of a started app through AppRun and checks what it shows and how
 * playback reacts. Each test builds its own AppRun, acts on views or calls the player fragment
 * directly, then lets AppHost.run pass a number of milliseconds before it asserts on the player
 * state, the playing title, the text views or the icons. The tests cover the buttons and seek bar,
 * random and repeat modes, the sleep timer and its alarm, album art and a picked default image,
 * the art's long-press options, the display switch and the power button. The timings rest on the
 * durations the assertions show: Opening lasts five seconds and Second Song six.
 */
package com.quatavia.musicshaker.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.quatavia.musicshaker.AppRun;
import com.quatavia.musicshaker.R;
import com.quatavia.musicshaker.helper.PrefsHelper;
import com.quatavia.musicshaker.host.AppHost;
import com.quatavia.musicshaker.service.MusicPlayerService.PlayerState;
import com.quatavia.musicshaker.service.TracklistService;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

/** The player's jobs, from the main screen as the start opens it. */
@RunWith(RobolectricTestRunner.class)
public class PlayerFragmentTest {

    /**
     * Reads a text view's current text as a plain string, so it can be compared with the expected
     * title, artist or time.
     */
    private static String text(AppRun app, int id) {
        return ((TextView) app.activity.findViewById(id)).getText().toString();
    }

    /**
     * Returns the resource id that the view's drawable was created from, as Robolectric's shadow
     * records it. Icons are therefore compared by id and not by their pixels.
     */
    private static int image(AppRun app, int id) {
        return shadowOf(((ImageView) app.activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void buttonsSeekAndFlingDrivePlayback() throws Exception {
        // After 2000 ms the progress reads 00:02 against the five-second total of Opening.
        AppRun app = AppRun.startPlaying();
        AppHost.run(2000);
        assertEquals(PlayerState.Playing, app.state());
        assertEquals("Opening", text(app, R.id.currentTitleTv));
        assertEquals("Alpha Band", text(app, R.id.currentArtistTv));
        assertEquals("00:05", text(app, R.id.totalTrackDurationTV));
        assertEquals("00:02", text(app, R.id.currentTrackProgressTV));
        assertEquals(R.drawable.pausebtn, image(app, R.id.playPauseBtn));

        SeekBar seekBar = (SeekBar) app.activity.findViewById(R.id.trackProgressSeekbar);
        SeekBar.OnSeekBarChangeListener seekListener = shadowOf(seekBar).getOnSeekBarChangeListener();
        // The progress is set between the start and the stop of tracking, as a user's drag would
        // do. The check is ">= 4000" and not an exact match because playback keeps running during
        // the 100 ms that follow.
        seekListener.onStartTrackingTouch(seekBar);
        seekBar.setProgress(4000);
        seekListener.onStopTrackingTouch(seekBar);
        AppHost.run(100);
        assertTrue(app.player().getFullState().playingPosition >= 4000);

        // Each press flips between pause and play. The icon shows the action the button offers
        // next: the play icon while paused and the pause icon while playing.
        app.click(R.id.playPauseBtn);
        assertEquals(PlayerState.PausedByUser, app.state());
        assertEquals(R.drawable.playbtn, image(app, R.id.playPauseBtn));
        app.click(R.id.playPauseBtn);
        assertEquals(PlayerState.Playing, app.state());

        app.click(R.id.nextBtn);
        AppHost.run(500);
        assertEquals("Second Song", app.playing());
        // The total time follows the new track: Second Song lasts six seconds.
        assertEquals("00:06", text(app, R.id.totalTrackDurationTV));
        app.click(R.id.prevBtn);
        AppHost.run(500);
        assertEquals("Opening", app.playing());

        // a fling from right to left on the art plays the next track, left to right the previous
        long now = SystemClock.uptimeMillis();
        // The finger moves from x 300 to x 50, which is right to left, with a negative x velocity.
        // onFling is called directly with the two events and is not dispatched through the view.
        MotionEvent from = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 300, 100, 0);
        MotionEvent to = MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 50, 110, 0);
        app.playerFragment().onFling(from, to, -1000, 0);
        AppHost.run(500);
        assertEquals("Second Song", app.playing());
        // The same two events are passed in reverse order with a positive velocity, which gives
        // the left-to-right fling.
        app.playerFragment().onFling(to, from, 1000, 0);
        AppHost.run(500);
        assertEquals("Opening", app.playing());

        // a paused track is stopped too
        app.click(R.id.playPauseBtn);
        // The play/pause press just above leaves the track paused, so Stop is tested from the
        // paused state and not from playing.
        app.click(R.id.stopBtn);
        assertEquals(PlayerState.Stopped, app.state());
    }

    @Test
    public void randomAndRepeatChangeWhatPlaysNext() throws Exception {
        // The app starts without playback here. The mode buttons are checked from their unpressed
        // icons.
        AppRun app = new AppRun();
        app.addAllTracks();
        assertEquals(R.drawable.toggle_rdm_unpressed, image(app, R.id.toggleRdmBtn));
        app.click(R.id.toggleRdmBtn);
        assertTrue(PrefsHelper.isRdmPlayMode(app.activity));
        assertEquals(R.drawable.toggle_rdm_pressed, image(app, R.id.toggleRdmBtn));
        app.click(R.id.toggleRdmBtn);
        assertFalse(PrefsHelper.isRdmPlayMode(app.activity));

        assertEquals(R.drawable.toggle_rpt_unpressed, image(app, R.id.toggleRptBtn));
        // Each press of the repeat button moves to the next mode: tracklist, then one track, then
        // nothing. Each mode has its own icon.
        app.click(R.id.toggleRptBtn);
        assertEquals(TracklistService.REPEAT_TRACKLIST, TracklistService.getRepeatPlayMode(app.activity));
        assertEquals(R.drawable.toggle_rpt_tracklist, image(app, R.id.toggleRptBtn));

        // the last track wraps round to the first
        app.tracklist().setCurrentPos(3);
        // From position 3 the Next button reaches position 4, Late Hour, the last row. The 9500 ms
        // that follow are enough for it to end, and repeat-tracklist then starts Opening again.
        app.click(R.id.nextBtn);
        AppHost.run(500);
        assertEquals("Late Hour", app.playing());
        AppHost.run(9500);
        assertEquals("Opening", app.playing());

        app.click(R.id.toggleRptBtn);
        assertEquals(TracklistService.REPEAT_TRACK, TracklistService.getRepeatPlayMode(app.activity));
        assertEquals(R.drawable.toggle_rpt_1, image(app, R.id.toggleRptBtn));
        // the track plays again when it ends
        AppHost.run(5500);
        // Opening lasts 5 s, so after 5500 ms it has ended once. The same title still plays
        // instead of the next one.
        assertEquals("Opening", app.playing());
        assertEquals(PlayerState.Playing, app.state());
        app.click(R.id.toggleRptBtn);
        assertEquals(TracklistService.REPEAT_NOTHING, TracklistService.getRepeatPlayMode(app.activity));
    }

    @Test
    public void sleepTimerStopsPlaybackAndItsStopCancelsIt() throws Exception {
        AppRun app = AppRun.startPlaying();
        AlarmManager alarms = (AlarmManager) app.activity.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager shadowAlarms = shadowOf(alarms);

        // The first press opens the dialog that sets the timer. Its checkbox is cleared before the
        // positive button is pressed.
        app.click(R.id.toggleTimerBtn);
        AlertDialog set = ShadowAlertDialog.getLatestAlertDialog();
        ((android.widget.CheckBox) set.findViewById(R.id.checkbox)).setChecked(false);
        set.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.run(100);
        assertTrue(PrefsHelper.isSleeprMode(app.activity));
        assertEquals(R.drawable.toggle_timer_pressed, image(app, R.id.toggleTimerBtn));
        ShadowAlarmManager.ScheduledAlarm alarm = shadowAlarms.getNextScheduledAlarm();
        assertNotNull(alarm);
        // The alarm's PendingIntent carries the same action that
        // sleepTimerCanWaitForTheEndOfTheTrack broadcasts directly.
        assertEquals("do stop player by sleep timer", shadowOf(alarm.operation).getSavedIntent().getAction());

        // the countdown shows, and its Stop cancels the alarm
        app.click(R.id.toggleTimerBtn);
        AlertDialog countdown = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(countdown.isShowing());
        countdown.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.run(100);
        assertNull(shadowAlarms.getNextScheduledAlarm());
        assertFalse(PrefsHelper.isSleeprMode(app.activity));
        assertEquals(R.drawable.toggle_timer_unpressed, image(app, R.id.toggleTimerBtn));

        // a timer that goes off stops the playback
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.run(100);
        // The scheduled PendingIntent is sent by hand, so the alarm goes off without waiting for
        // its time.
        shadowAlarms.getNextScheduledAlarm().operation.send();
        AppHost.run(100);
        assertEquals(PlayerState.Stopped, app.state());
        assertFalse(PrefsHelper.isSleeprMode(app.activity));
    }

    @Test
    public void sleepTimerCanWaitForTheEndOfTheTrack() throws Exception {
        AppRun app = AppRun.startPlaying();
        // With this preference set, the stop request only takes effect once the track ends.
        PrefsHelper.getAPrefEditor(app.activity).putBoolean("wait end of track to stop by timer", true).apply();
        app.send("do stop player by sleep timer");
        assertEquals(PlayerState.Playing, app.state());
        // Opening lasts 5 s, so it has ended after 5500 ms. The player is then stopped on the same
        // track and has not moved on.
        AppHost.run(5500);
        assertEquals(PlayerState.Stopped, app.state());
        assertEquals("Opening", app.playing());
    }

    /**
     * Native graphics mode makes bitmaps decode and hold real pixels, which artColor needs to read
     * a colour.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void albumArtComesFromTheLibraryElseTheDefaultImage() throws Exception {
        File music = com.quatavia.musicshaker.TestMusic.folder();
        // One solid red cover is placed in the album folder of Alpha Band's first album. A solid
        // blue image serves as the default.
        writeImage(new File(music, "Rock/Alpha Band/First Album/cover.png"), 0xFFFF0000);
        File defaultImage = new File(music, "default.png");
        writeImage(defaultImage, 0xFF0000FF);
        AppRun app = new AppRun(music);
        app.addAllTracks();
        app.click(R.id.nextBtn);
        AppHost.run(500);
        assertEquals(0xFFFF0000, artColor(app));

        // the default image is picked from the long press's options
        app.playerFragment().onLongClick(app.activity.findViewById(R.id.trackInfoBackground));
        AppHost.run(100);
        AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
        ListView items = options.getListView();
        assertEquals(3, items.getCount());
        shadowOf(items).performItemClick(2);
        Intent pick = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        app.playerFragment().onActivityResult(346, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(defaultImage)));

        // the Beta Trio album has no art: the default image shows
        app.tracklist().setCurrentPos(2);
        app.click(R.id.nextBtn);
        AppHost.run(500);
        assertEquals("Night Walk", app.playing());
        assertEquals(0xFF0000FF, artColor(app));
    }

    /**
     * Both test images are one solid colour, so the centre pixel equals the fill colour however
     * the view scales the bitmap.
     */
    private static int artColor(AppRun app) {
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) app.activity.findViewById(R.id.trackInfoBackground)).getDrawable()).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    /**
     * Writes an 8x8 PNG filled with one ARGB colour, for example 0xFFFF0000 for opaque red.
     */
    private static void writeImage(File file, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void longPressOnTheArtClearsTheTracklistAndPlaysTheArtist() throws Exception {
        AppRun app = new AppRun();
        // Position 3 then Next plays Late Hour, the last row, so the long press acts on that
        // track's artist.
        app.addAllTracks();
        app.tracklist().setCurrentPos(3);
        app.click(R.id.nextBtn);
        AppHost.run(500);
        assertEquals("Late Hour", app.playing());
        app.playerFragment().onLongClick(app.activity.findViewById(R.id.trackInfoBackground));
        AppHost.run(100);
        // The first option replaces the five-track list with the artist's two tracks, Night Walk
        // and Late Hour. Late Hour keeps playing at position 1.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(0);
        AppHost.run(100);
        assertEquals(2, app.tracklist().getCount());
        assertEquals("Night Walk", app.tracklist().getTrackAt(0).title);
        assertEquals("Late Hour", app.tracklist().getTrackAt(1).title);
        // the playing track goes on; the artist's tracks follow from the first
        AppHost.run(9000);
        assertEquals("Night Walk", app.playing());

        app.playerFragment().onLongClick(app.activity.findViewById(R.id.trackInfoBackground));
        AppHost.run(100);
        // The second option, chosen for the same playing artist, also leaves a two-track list.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(1);
        AppHost.run(100);
        assertEquals(2, app.tracklist().getCount());
    }

    @Test
    public void displaySwitchIsKeptAndPowerButtonClosesTheApp() throws Exception {
        AppRun app = AppRun.startPlaying();
        // The broadcast stands in for a tap on the art background. It hides the toggle buttons and
        // stores display mode 3.
        app.activity.sendBroadcast(new Intent("trackinfo bg clicked"));
        AppHost.run(1000);
        assertEquals(android.view.View.GONE, app.activity.findViewById(R.id.toggle_button_ctnr).getVisibility());
        assertEquals(3, PrefsHelper.getPlayerDisplayMode(app.activity));

        // The power button both stops playback and finishes the activity.
        app.click(R.id.pwrBtn);
        assertEquals(PlayerState.Stopped, app.state());
        assertTrue(app.activity.isFinishing());
    }
}
