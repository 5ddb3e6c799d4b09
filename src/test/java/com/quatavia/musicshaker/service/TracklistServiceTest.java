/*
 * Tests TracklistService with the five tracks AppRun.addAllTracks adds, where index 0 is Opening,
 * index 1 Second Song and index 2 Live Song. The tests check that the current position follows the
 * playing track through removes, inserts and moves. They also check that next and previous obey
 * the repeat and random preferences and the three-second rule for the played history, and that
 * shuffle ordering varies the order of added tracks. AppHost.run lets the player's posted work and
 * timers advance, and MusicPlayerService.getLastPlayedTrack shows what actually played.
 */
package com.quatavia.musicshaker.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quatavia.musicshaker.AppRun;
import com.quatavia.musicshaker.helper.MediastoreHelper;
import com.quatavia.musicshaker.helper.PrefsHelper;
import com.quatavia.musicshaker.helper.Track;
import com.quatavia.musicshaker.host.AppHost;
import com.quatavia.musicshaker.vo.TrackSorting;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The tracklist's rules: where the playing track stands, and what plays next or before. */
@RunWith(RobolectricTestRunner.class)
public class TracklistServiceTest {

    /**
     * Titles are collected in list order so whole orders can be compared as strings.
     */
    private static List<String> titles(TracklistService tl) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tl.getCount(); i++) {
            titles.add(tl.getTrackAt(i).title);
        }
        return titles;
    }

    @Test
    public void currentPositionFollowsInsertRemoveAndMove() throws Exception {
        AppRun app = new AppRun();
        app.addAllTracks();
        TracklistService tl = app.tracklist();
        Track live = tl.getTrackAt(2);
        // Position 2 is Live Song, and every step below checks that the position still points at
        // it.
        tl.setCurrentPos(2);

        // Removing a track before the current one moves the position from 2 to 1. Putting it back
        // at 0 moves it to 2 again.
        Track opening = tl.removeTrackAt(0);
        assertEquals(1, tl.getCurrentPos());
        tl.addToTrackListAt(opening, 0);
        assertEquals(2, tl.getCurrentPos());
        // An album inserted at 1, before the current track, shifts the position by however many
        // tracks it holds. The check compares tracks rather than numbers.
        tl.addToTrackListAt(MediastoreHelper.getInstance(app.activity).getTracksWithSelection("album", "Blue Night"), 1, null);
        AppHost.run(100);
        assertEquals(live, tl.getTrackAt(tl.getCurrentPos()));

        // moves across the playing track, both ways
        tl.moveTrackTo(0, tl.getCount() - 1);
        // The first track moved to the end crossed the playing track from before it. The next move
        // crosses it from after.
        assertEquals(live, tl.getTrackAt(tl.getCurrentPos()));
        tl.moveTrackTo(tl.getCount() - 1, 0);
        assertEquals(live, tl.getTrackAt(tl.getCurrentPos()));
        // the playing track itself moves
        tl.moveTrackTo(tl.getCurrentPos(), 0);
        // Moving the playing track itself carries the position to its new index, 0.
        assertEquals(0, tl.getCurrentPos());

        // next plays the track after the playing one, not the playing one again
        assertEquals(tl.getTrackAt(tl.getCurrentPos() + 1), tl.getNextTrackToPlay());
    }

    @Test
    public void nextAndPreviousFollowRepeatAndRandom() throws Exception {
        AppRun app = new AppRun();
        app.addAllTracks();
        TracklistService tl = app.tracklist();

        tl.setCurrentPos(4);
        // Position 4 is the last of five, so without repeat there is no next track.
        assertNull(tl.getNextTrackToPlay());
        TracklistService.setRepeatPlayMode(app.activity, TracklistService.REPEAT_TRACKLIST);
        tl.setCurrentPos(4);
        // With repeat tracklist, next wraps from index 4 to index 0, Opening.
        assertEquals("Opening", tl.getNextTrackToPlay().title);
        tl.setCurrentPos(3);
        // From position 3, previous is index 2, Live Song.
        assertEquals("Live Song", tl.getPreviousTrackToPlay().title);

        // random play goes through every track once before one comes again
        PrefsHelper.getAPrefEditor(app.activity).putBoolean("rdm play mode", true).apply();
        Set<Track> played = new HashSet<>();
        for (int i = 0; i < 5; i++) {
            tl.playNextTrack();
            AppHost.run(100);
            played.add(MusicPlayerService.getLastPlayedTrack(app.activity));
            // a track joins the history of played tracks after 3 seconds
            AppHost.run(3000);
        }
        // A set of size 5 after five plays means no track came twice.
        assertEquals(5, played.size());
        // previous goes back through what random play played
        tl.playNextTrack();
        AppHost.run(100);
        Track last = MusicPlayerService.getLastPlayedTrack(app.activity);
        tl.playNextTrack();
        AppHost.run(100);
        tl.playPreviousTrack();
        AppHost.run(500);
        // Previous returns to the track played before the last next, taken from the random history
        // rather than from list order.
        assertEquals(last, MusicPlayerService.getLastPlayedTrack(app.activity));

        // previous pressed twice goes back two tracks
        TracklistService.clearPlayedTrackHistory();
        List<Track> tracks = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            tl.playNextTrack();
            // The first two tracks play 3100 ms, past three seconds, so they join the history. The
            // third plays only 100 ms.
            AppHost.run(i < 2 ? 3100 : 100);
            tracks.add(MusicPlayerService.getLastPlayedTrack(app.activity));
        }
        // The third track played under three seconds, so previous goes back to the second track
        // instead of restarting the third.
        tl.playPreviousTrack();
        AppHost.run(100);
        assertEquals(tracks.get(1), MusicPlayerService.getLastPlayedTrack(app.activity));
        tl.playPreviousTrack();
        AppHost.run(100);
        assertEquals(tracks.get(0), MusicPlayerService.getLastPlayedTrack(app.activity));
    }

    @Test
    public void previousRestartsATrackPlayedForMoreThanThreeSeconds() throws Exception {
        AppRun app = new AppRun();
        app.addAllTracks();
        TracklistService tl = app.tracklist();
        tl.setCurrentPos(0);
        tl.playNextTrack();
        AppHost.run(1000);
        // After 1 s on Second Song, previous is Opening. After 4 s it is Second Song itself,
        // restarted.
        assertEquals("Opening", tl.getPreviousTrackToPlay().title);
        AppHost.run(3000);
        assertEquals("Second Song", tl.getPreviousTrackToPlay().title);
    }

    @Test
    public void shuffleOrderingShufflesAddedTracks() throws Exception {
        AppRun app = new AppRun();
        // Shuffle is chosen before the tracklist is taken, so every add below uses it.
        PrefsHelper.setOrderingSpinnerPos(PrefsHelper.getAPrefEditor(app.activity), TrackSorting.SHUFFLE_ORDER_INDEX).apply();
        TracklistService tl = app.tracklist();
        Set<String> orders = new HashSet<>();
        // Five tracks have 120 orders, so four refills all giving the same order is unlikely.
        for (int i = 0; i < 4; i++) {
            tl.clearAll(false, false);
            app.addAllTracks();
            assertEquals(5, tl.getCount());
            orders.add(titles(tl).toString());
        }
        assertTrue(orders.size() > 1);
    }
}
