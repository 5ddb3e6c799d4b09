/*
 * Checks PrefsHelper against the default shared preferences of the Robolectric application. It
 * covers the one-shot flags for new users and updates and the locked-playlist list. It also checks
 * values written through the helper's editor methods or as raw strings, then read back as numbers.
 * Each test starts from the fresh preferences Robolectric gives the new application.
 */
package com.quatavia.musicshaker.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrefsHelperTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void newUserAndUpdaterAreToldOnce() {
        // The first call reports a new user and the second does not, so the first call must leave
        // a mark in the preferences.
        assertTrue(PrefsHelper.isNewUser(app));
        assertFalse(PrefsHelper.isNewUser(app));
        // the first call stored the manifest's versionCode (1), so nothing has changed
        assertEquals(0, PrefsHelper.isUpdater(app));

        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("last version used", 0).apply();
        // A stored 0 is reported as no update.
        assertEquals(0, PrefsHelper.isUpdater(app));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("last version used", 7).apply();
        // A stored 7 differs from the current version and is returned once; the next call gives 0,
        // so the call must replace the stored value.
        assertEquals(7, PrefsHelper.isUpdater(app));
        assertEquals(0, PrefsHelper.isUpdater(app));
    }

    @Test
    public void lockedPlaylistsAreKeptAsAList() {
        assertFalse(PrefsHelper.isPlaylistLocked(app, 3));
        PrefsHelper.addLockedPlaylist(app, 3);
        // 3 and 13 are stored together, and 13 contains the digit of 3. The checks below show
        // entries are matched whole: removing 3 leaves 13 locked, and 1 was never locked.
        PrefsHelper.addLockedPlaylist(app, 13);
        assertTrue(PrefsHelper.isPlaylistLocked(app, 13));
        assertFalse(PrefsHelper.isPlaylistLocked(app, 1));

        PrefsHelper.removeLockedPlaylist(app, 3);
        assertFalse(PrefsHelper.isPlaylistLocked(app, 3));
        assertTrue(PrefsHelper.isPlaylistLocked(app, 13));
        PrefsHelper.removeLockedPlaylist(app, 13);
        assertFalse(PrefsHelper.isPlaylistLocked(app, 13));
    }

    @Test
    public void storedValuesReadBackInTheirTypes() {
        // With nothing stored, five bands at level 0 come back.
        assertEquals(Arrays.asList((short) 0, (short) 0, (short) 0, (short) 0, (short) 0), PrefsHelper.getEqualizerBandsLevel(app));
        SharedPreferences.Editor editor = PrefsHelper.getAPrefEditor(app);
        PrefsHelper.setEqualizerBandsLevel(editor, new int[] {5, -3, 120});
        PrefsHelper.setModeProxUncoveredValue(editor, 0.374f);
        editor.putString("pref_headset_btn_click", "4").putString("pref_default_trackitem_action", "0").apply();

        // Three bands written give three back, so the stored count sets the length, not a fixed
        // five.
        assertEquals(Arrays.asList((short) 5, (short) -3, (short) 120), PrefsHelper.getEqualizerBandsLevel(app));
        // 0.374 comes back as 0.37 within 0.0001, so the value is read at two decimal places.
        assertEquals(0.37f, PrefsHelper.getModeProxUncoveredValue(app), 0.0001f);
        // The action preferences are stored as strings and read as ints; the long-click action is
        // never set and reads 0.
        assertEquals(4, PrefsHelper.getHeadsetBtnClickAction(app));
        assertEquals(0, PrefsHelper.getHeadsetBtnLongClickAction(app));
        assertEquals(0, PrefsHelper.getDefaultTrackItemClickAction(app));
    }
}
