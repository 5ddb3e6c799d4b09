/*
 * Starts MainActivity as the launcher does, then checks its tabs, panes, bound services,
 * empty-library prompt and exit broadcast. The private start installs the app through AppHost,
 * with or without the test music folder, builds the activity with Robolectric, and runs the app's
 * clock for a second so that bindings and dialogs can appear. The tooltip test uses AppRun
 * instead, which starts past the new-user splash and clears the app's static singletons first.
 */
package com.quatavia.musicshaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.quatavia.musicshaker.components.MyPager;
import com.quatavia.musicshaker.helper.PrefsHelper;
import com.quatavia.musicshaker.host.AppHost;
import com.quatavia.musicshaker.service.MusicPlayerService;
import com.quatavia.musicshaker.service.TracklistService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The start: MainActivity with its delegator, fragments and services, as the README starts it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * With withMusic false, the app is installed with no music folder, which leaves the library
     * empty. Unlike AppRun, this does not clear static singletons left over from an earlier test.
     */
    private ActivityController<MainActivity> start(boolean withMusic) throws Exception {
        AppHost.install(withMusic ? TestMusic.folder() : null);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN)).setup();
        AppHost.run(1000);
        return controller;
    }

    @Test
    public void portraitShowsThePlayerTabWithBothServicesBound() throws Exception {
        MainActivity activity = start(true).get();
        ActionBar bar = activity.getActionBar();
        assertEquals(ActionBar.NAVIGATION_MODE_TABS, bar.getNavigationMode());
        assertEquals(3, bar.getTabCount());
        assertEquals("Library", bar.getTabAt(0).getText());
        assertEquals("Player", bar.getTabAt(1).getText());
        assertEquals("Tracklist", bar.getTabAt(2).getText());
        assertEquals(1, ((MyPager) activity.findViewById(R.id.pager)).getCurrentItem());
        assertNotNull(activity.getTracklistService());
        assertNotNull(activity.getMusicPlayerService());
        // These are identity checks: the activity holds the very service instances that AppHost
        // reports as running.
        assertTrue(AppHost.service(MusicPlayerService.class) == activity.getMusicPlayerService());
        assertTrue(AppHost.service(TracklistService.class) == activity.getTracklistService());
    }

    /**
     * With the two portrait tooltips marked as shown, the album-art short tap tooltip is the one
     * left. Showing the player tab again in portrait must not mark it as shown.
     */
    @Test
    public void aLandscapeTooltipIsKeptForLandscape() throws Exception {
        // the player's portrait tooltips before it were shown already
        PrefsHelper.getAPrefEditor(RuntimeEnvironment.getApplication()).putBoolean("tooltip1_sensor_selector", true)
                .putBoolean("tooltip1_album art long touch", true).apply();
        AppRun app = new AppRun();
        app.showTab(0);
        app.showTab(1);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getBoolean("tooltip1_album art short tap", false));
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeShowsThePlayerPaneOnly() throws Exception {
        MainActivity activity = start(true).get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tr_center).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.tr_left).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.tr_right).getVisibility());
        assertNotNull(activity.findViewById(R.id.trackProgressSeekbar));
        assertNotNull(activity.getMusicPlayerService());
    }

    @Test
    public void emptyLibraryPromptLeadsToTheLibrary() throws Exception {
        // not a new user, so no welcome splash stands in the way
        PrefsHelper.isNewUser(RuntimeEnvironment.getApplication());
        // With no music, the app shows the no-song prompt. Its positive button moves the pager to
        // the library, page 0.
        MainActivity activity = start(false).get();
        AlertDialog prompt = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        assertEquals(activity.getString(R.string.no_song_msg),
                ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.run(500);
        assertEquals(0, ((MyPager) activity.findViewById(R.id.pager)).getCurrentItem());
    }

    @Test
    public void doExitClosesTheApp() throws Exception {
        MainActivity activity = start(true).get();
        assertFalse(activity.isFinishing());
        // The broadcast is sent through the application context, and AppHost.pump runs the app's
        // pending work so its receiver can act before the check.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("do exit"));
        AppHost.pump();
        assertTrue(activity.isFinishing());
    }
}
