/*
 * Sets each preference through PrefsActivity's own preference objects, then reads it back through
 * the PrefsHelper getter the app uses, so a key or type that doesn't match shows up. Five checkbox
 * keys are flipped from their defaults and three list preferences are set. Two library preferences
 * are checked by their effect on MediastoreHelper queries over a folder in which one track is
 * three days old.
 */
package com.quatavia.musicshaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;

import com.quatavia.musicshaker.helper.MediastoreHelper;
import com.quatavia.musicshaker.helper.PrefsHelper;
import com.quatavia.musicshaker.helper.Track;
import com.quatavia.musicshaker.host.AppHost;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The settings screen: each preference stored under the key and type its reader uses. */
@RunWith(RobolectricTestRunner.class)
public class PrefsActivityTest {

    @SuppressWarnings("deprecation")
    @Test
    public void preferencesAreStoredAsTheirReadersReadThem() throws Exception {
        File music = TestMusic.folder();
        // one track was added three days ago
        new File(music, TestMusic.TRACKS[4]).setLastModified(System.currentTimeMillis() - 72 * 3600 * 1000L);
        AppRun app = new AppRun(music);
        PrefsActivity prefs = Robolectric.buildActivity(PrefsActivity.class).setup().get();
        PreferenceManager screen = prefs.getPreferenceManager();

        for (String key : new String[] { "use_headset_btn", "use_lockscreen", "use_default_artwork", "tts_for_auto_sensor", "pocket_mode_compat" }) {
            CheckBoxPreference box = (CheckBoxPreference) screen.findPreference(key);
            // Each box is flipped from its current state. The asserts below therefore pin the
            // defaults: true for the first four, false for pocket mode.
            box.setChecked(!box.isChecked());
        }
        assertFalse(PrefsHelper.isUseHeadsetButton(prefs));
        assertFalse(PrefsHelper.isUseLockscreen(prefs));
        assertFalse(PrefsHelper.isUseDefaultArtwork(prefs));
        assertFalse(PrefsHelper.isTTS4AutoSensor(prefs));
        assertTrue(PrefsHelper.isPocketModeCompat(prefs));

        ((ListPreference) screen.findPreference("pref_headset_btn_click")).setValue("1");
        ((ListPreference) screen.findPreference("pref_headset_btn_longclick")).setValue("4");
        ((ListPreference) screen.findPreference("pref_default_trackitem_action")).setValue("0");
        assertEquals(1, PrefsHelper.getHeadsetBtnClickAction(prefs));
        assertEquals(4, PrefsHelper.getHeadsetBtnLongClickAction(prefs));
        assertEquals(0, PrefsHelper.getDefaultTrackItemClickAction(prefs));

        // the recently added playlist covers the period chosen, read as an int
        MediastoreHelper library = MediastoreHelper.getInstance(prefs);
        // Playlist -3 counts four tracks at the default period, since the fifth is three days old.
        assertEquals(4, library.getTracksFromPlaylist(-3).getCount());
        ((ListPreference) screen.findPreference("pref_library_recently_added_period")).setValue("168");
        // The list stores the string "168", yet the reader returns it as the int 168. At that
        // period the old track counts too, making five.
        assertEquals(168, PrefsHelper.getRecentlyAddedPeriod(prefs));
        assertEquals(5, library.getTracksFromPlaylist(-3).getCount());

        // all tracks by title, or by artist, album and number
        List<Track> tracks = library.getTrackListFromCursor(library.getAllTracks());
        // Ordering by title puts Late Hour first.
        assertEquals("Late Hour", tracks.get(0).title);
        ((ListPreference) screen.findPreference("pref_library_all_tracks_ordering_mode")).setValue("1");
        tracks = library.getTrackListFromCursor(library.getAllTracks());
        // Mode 1 sorts by artist, album and number: Alpha Band's First Album gives 01 Opening,
        // then 02 Second Song.
        assertEquals("Opening", tracks.get(0).title);
        assertEquals("Second Song", tracks.get(1).title);
        AppHost.pump();
    }
}
