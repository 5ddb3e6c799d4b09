/*
 * Drives the music player through controls outside the main screen and checks the playing title
 * and player state after each one. The notification's remote views are applied into a plain
 * FrameLayout so their buttons can be clicked, and widgets are bound in the shadow
 * AppWidgetManager. The lock screen is built from the intent started on screen off, and media keys
 * go straight into a new MediaButtonsBroadcastReceiver. Headset plug broadcasts, the shadow
 * phone's call state and the last audio focus listener provide the outside events. Each step is
 * followed by a host run before its check.
 */
package com.quatavia.musicshaker.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.Notification;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.quatavia.musicshaker.AppRun;
import com.quatavia.musicshaker.LockscreenActivity;
import com.quatavia.musicshaker.MainActivity;
import com.quatavia.musicshaker.R;
import com.quatavia.musicshaker.helper.PrefsHelper;
import com.quatavia.musicshaker.helper.SensorModeHelper;
import com.quatavia.musicshaker.host.AppHost;
import com.quatavia.musicshaker.provider.MyAppWidgetProvider;
import com.quatavia.musicshaker.service.MusicPlayerService;
import com.quatavia.musicshaker.service.MusicPlayerService.PlayerState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Controls outside the main screen: notification, widget, lock screen, media buttons, calls. */
@RunWith(RobolectricTestRunner.class)
public class OutsideControlsTest {

    /**
     * Reads the text of a TextView found by id under the given view.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The play/pause icon of the notification the player shows now. */
    private static int playPauseIcon(AppRun app) {
        // Fetches the latest foreground notification on each call, so after a pause the icon comes
        // from the notification posted then, not from the one read at the start.
        Notification notification = shadowOf(AppHost.service(MusicPlayerService.class)).getLastForegroundNotification();
        View shown = notification.contentView.apply(app.activity, new FrameLayout(app.activity));
        // Compares by the resource id the drawable was created from, since the ImageView does not
        // report which icon it shows.
        return shadowOf(((ImageView) shown.findViewById(R.id.widgetPlayPauseBtn)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void notificationShowsTheTrackAndItsButtonsAct() throws Exception {
        AppRun app = AppRun.startPlaying();
        Notification notification = shadowOf(AppHost.service(MusicPlayerService.class)).getLastForegroundNotification();
        // Applying the content RemoteViews builds real views, so the asserts read the shown text
        // and clicks go to the buttons' pending intents.
        View shown = notification.contentView.apply(app.activity, new FrameLayout(app.activity));
        assertEquals("Opening", text(shown, R.id.appWidgetTitleTV));
        assertEquals("Alpha Band", text(shown, R.id.appWidgetArtistTV));
        assertNotNull(((ImageView) shown.findViewById(R.id.notif_album_IV)).getDrawable());
        // While the track plays, the button shows the pause icon.
        assertEquals(R.drawable.pausebtn, playPauseIcon(app));

        shown.findViewById(R.id.widgetNextBtn).performClick();
        AppHost.run(500);
        assertEquals("Second Song", app.playing());
        shown.findViewById(R.id.widgetPrevBtn).performClick();
        AppHost.run(500);
        assertEquals("Opening", app.playing());
        shown.findViewById(R.id.widgetPlayPauseBtn).performClick();
        AppHost.run(300);
        assertEquals(PlayerState.PausedByUser, app.state());
        // After the pause, the newest notification shows the play icon.
        assertEquals(R.drawable.playbtn, playPauseIcon(app));

        // Reads the intent saved inside the notification's content PendingIntent, which must open
        // MainActivity.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        // Delivers that intent to the running activity as a new intent; the app answers with a
        // broadcast whose action is checked next.
        app.controller.newIntent(open);
        AppHost.run(300);
        assertTrue(shadowOf(app.activity.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> "activity launched from notif".equals(i.getAction())));

        // Stop leaves the player in the Stopped state.
        shown.findViewById(R.id.widgetStopBtn).performClick();
        AppHost.run(300);
        assertEquals(PlayerState.Stopped, app.state());
    }

    @Test
    public void widgetShowsModeAndTrackAndItsButtonsAct() throws Exception {
        AppRun app = new AppRun();
        AppWidgetManager widgets = AppWidgetManager.getInstance(app.activity);
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(app.activity, MyAppWidgetProvider.class);
        info.initialLayout = R.layout.appwidget;
        int id = 7;
        // Binds widget 7 to the provider with the widget layout.
        shadowOf(widgets).addBoundWidget(id, info);
        // a second widget, updated with the first
        shadowOf(widgets).addBoundWidget(8, info);
        app.addAllTracks();
        // Both widgets are bound before play is pressed, so the checks see the update from this
        // playback.
        app.click(R.id.playPauseBtn);
        AppHost.run(500);
        View widget = shadowOf(widgets).getViewFor(id);
        assertEquals("Opening", text(widget, R.id.appWidgetTitleTV));
        assertEquals("Alpha Band", text(widget, R.id.appWidgetArtistTV));
        // The mode image must show the enabled drawable of the saved sensor mode.
        assertEquals(SensorModeHelper.getInstance(app.activity).getPresetByID(PrefsHelper.getSavedSensorModeId(app.activity)).getDrawableEnabledID(),
                shadowOf(((ImageView) widget.findViewById(R.id.modeImg)).getDrawable()).getCreatedFromResId());

        widget.findViewById(R.id.widgetNextBtn).performClick();
        AppHost.run(500);
        assertEquals("Second Song", app.playing());
        // The view for id 7 is fetched again so the check reads the widget after the track change;
        // the earlier view is still used for the clicks that follow.
        assertEquals("Second Song", text(shadowOf(widgets).getViewFor(id), R.id.appWidgetTitleTV));
        widget.findViewById(R.id.widgetPlayPauseBtn).performClick();
        AppHost.run(300);
        assertEquals(PlayerState.PausedByUser, app.state());

        // Tapping the widget body starts MainActivity with its own action, which is read from the
        // shadow application's started intents.
        widget.findViewById(R.id.appWidgetMainLayout).performClick();
        Intent open = shadowOf(app.activity.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("launch activity from widget", open.getAction());
    }

    @Test
    public void lockScreenShowsWhenTheScreenGoesOffDuringPlayback() throws Exception {
        AppRun app = AppRun.startPlaying();
        // Turning the screen off during playback must start the lock screen activity.
        app.send(Intent.ACTION_SCREEN_OFF);
        Intent started = shadowOf(app.activity.getApplication()).getNextStartedActivity();
        assertEquals(LockscreenActivity.class.getName(), started.getComponent().getClassName());

        KeyguardManager keyguard = (KeyguardManager) app.activity.getSystemService(Context.KEYGUARD_SERVICE);
        // The keyguard is set as locked before the activity is built; with it unlocked, the
        // activity finishes at once, as shown further down.
        shadowOf(keyguard).setinRestrictedInputMode(true);
        // Built from the intent that was started, so it gets the same extras the app sent.
        ActivityController<LockscreenActivity> controller = Robolectric.buildActivity(LockscreenActivity.class, started).setup();
        LockscreenActivity lock = controller.get();
        AppHost.run(500);
        assertEquals("Opening", text(lock.getWindow().getDecorView(), R.id.currentTitleTv));
        assertEquals("Alpha Band", text(lock.getWindow().getDecorView(), R.id.currentArtistTv));

        lock.findViewById(R.id.nextBtn).performClick();
        AppHost.run(500);
        assertEquals("Second Song", app.playing());
        assertEquals("Second Song", text(lock.getWindow().getDecorView(), R.id.currentTitleTv));
        lock.findViewById(R.id.playPauseBtn).performClick();
        AppHost.run(300);
        assertEquals(PlayerState.PausedByUser, app.state());
        // The lock screen's own play button icon follows the pause.
        assertEquals(R.drawable.playbtn, shadowOf(((ImageView) lock.findViewById(R.id.playPauseBtn)).getDrawable()).getCreatedFromResId());

        // the screen shows again: the lock screen follows the player still
        controller.pause().resume();
        // After pause and resume, the button still controls the player and its icon returns to
        // pause.
        lock.findViewById(R.id.playPauseBtn).performClick();
        AppHost.run(300);
        assertEquals(R.drawable.pausebtn, shadowOf(((ImageView) lock.findViewById(R.id.playPauseBtn)).getDrawable()).getCreatedFromResId());
        lock.findViewById(R.id.stopBtn).performClick();
        AppHost.run(300);
        assertEquals(PlayerState.Stopped, app.state());
        // Stopping playback closes the lock screen.
        assertTrue(lock.isFinishing());

        // not locked: no lock screen
        shadowOf(keyguard).setinRestrictedInputMode(false);
        // Created with no intent and no lock, the activity is already finishing after create.
        assertTrue(Robolectric.buildActivity(LockscreenActivity.class).create().get().isFinishing());
        // with the preference off, none starts
        PrefsHelper.getAPrefEditor(app.activity).putBoolean("use_lockscreen", false).apply();
        // Play restarts the stopped player, so the screen-off below happens during playback and
        // only the preference can keep the lock screen away.
        app.click(R.id.playPauseBtn);
        app.send(Intent.ACTION_SCREEN_OFF);
        // A null here means no activity was started.
        assertEquals(null, shadowOf(app.activity.getApplication()).getNextStartedActivity());
    }

    /**
     * Sends one key press as the receiver sees it: a down event and an up event that share the
     * same down time, with the up event stamped heldMs later. The hold length is the gap between
     * the two, 100 ms for a click and 1500 ms for a long click in the test below.
     */
    private static void press(Context context, int keyCode, long heldMs) {
        long down = android.os.SystemClock.uptimeMillis();
        // A new receiver is made for each press, and both events of that press go through the same
        // instance.
        MediaButtonsBroadcastReceiver buttons = new MediaButtonsBroadcastReceiver();
        buttons.onReceive(context, new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(down, down, KeyEvent.ACTION_DOWN, keyCode, 0)));
        buttons.onReceive(context, new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(down, down + heldMs, KeyEvent.ACTION_UP, keyCode, 0)));
        AppHost.run(500);
    }

    @Test
    public void mediaButtonsAndTheHeadsetButtonFollowThePreferences() throws Exception {
        AppRun app = AppRun.startPlaying();
        // The next, previous and play/pause keys act directly on the player.
        press(app.activity, KeyEvent.KEYCODE_MEDIA_NEXT, 50);
        assertEquals("Second Song", app.playing());
        press(app.activity, KeyEvent.KEYCODE_MEDIA_PREVIOUS, 50);
        assertEquals("Opening", app.playing());
        press(app.activity, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 50);
        assertEquals(PlayerState.PausedByUser, app.state());

        // headset click: play / pause; long click: next track (the preferences' defaults)
        press(app.activity, KeyEvent.KEYCODE_HEADSETHOOK, 100);
        // The 100 ms hook press resumes the paused track.
        assertEquals(PlayerState.Playing, app.state());
        press(app.activity, KeyEvent.KEYCODE_HEADSETHOOK, 1500);
        // The 1500 ms hold counts as a long click and moves from Opening to Second Song.
        assertEquals("Second Song", app.playing());
        // With the click action stored as "1", the next short press goes from Second Song back to
        // Opening.
        PrefsHelper.getAPrefEditor(app.activity).putString("pref_headset_btn_click", "1").apply();
        press(app.activity, KeyEvent.KEYCODE_HEADSETHOOK, 100);
        assertEquals("Opening", app.playing());

        // the buttons do nothing when the headset button is not used
        PrefsHelper.getAPrefEditor(app.activity).putBoolean("use_headset_btn", false).apply();
        // Even a plain next key is ignored once the preference is off, so the title stays Opening.
        press(app.activity, KeyEvent.KEYCODE_MEDIA_NEXT, 50);
        assertEquals("Opening", app.playing());
    }

    @Test
    public void headsetCallsAndFocusPauseThenResume() throws Exception {
        AppRun app = AppRun.startPlaying();
        // Plugging in (state 1) and then unplugging (state 0) pauses the track, and the pause
        // counts as PausedByUser; plugging in again resumes it.
        app.activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        AppHost.run(100);
        app.activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        AppHost.run(100);
        assertEquals(PlayerState.PausedByUser, app.state());
        app.activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        AppHost.run(100);
        assertEquals(PlayerState.Playing, app.state());

        TelephonyManager phone = (TelephonyManager) app.activity.getSystemService(Context.TELEPHONY_SERVICE);
        // A ringing call pauses the track with its own state, and going idle resumes it.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        AppHost.run(100);
        assertEquals(PlayerState.PausedByIncomingCall, app.state());
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        AppHost.run(100);
        assertEquals(PlayerState.Playing, app.state());

        AudioManager audio = (AudioManager) app.activity.getSystemService(Context.AUDIO_SERVICE);
        // The listener from the last focus request is called directly: a transient loss pauses the
        // track and a gain resumes it.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        AppHost.run(100);
        assertEquals(PlayerState.PausedByFocusLoss, app.state());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        AppHost.run(100);
        assertEquals(PlayerState.Playing, app.state());

        // play, pressed while a call pauses the track, goes on where it was
        AppHost.run(1000);
        // The position is read after a second of playback, and the check after the click requires
        // playback not to start again before it.
        int at = app.player().getFullState().playingPosition;
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        AppHost.run(100);
        // The user's press resumes playback even while the call is still ringing.
        app.click(R.id.playPauseBtn);
        assertEquals(PlayerState.Playing, app.state());
        assertTrue(app.player().getFullState().playingPosition >= at);

        // once the app is closed, a call no longer reaches its player
        app.controller.pause().stop().destroy();
        // After the activity is destroyed the host is shut down, and earlier broadcasts are
        // cleared so the loop below sees only what the off-hook call causes.
        AppHost.shutDown();
        shadowOf(app.activity.getApplication()).clearBroadcastIntents();
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        AppHost.run(100);
        // Any broadcast may appear here except the call action.
        for (Intent sent : shadowOf(app.activity.getApplication()).getBroadcastIntents()) {
            assertNotEquals("in_out_coming_call", sent.getAction());
        }
    }
}
