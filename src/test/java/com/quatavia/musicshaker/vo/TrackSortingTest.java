/*
 * Checks each comparator in TrackSorting.trackSortingList against four made-up tracks whose
 * artist, album, title, folder, number and date keys are chosen so that each ordering gives a
 * different result. The track helper fills Track.getTrack with the artist passed twice and fixed
 * values for the other arguments. The sorted helper copies tracks into a mutable list and sorts it
 * with the chosen ordering's comparator.
 */
package com.quatavia.musicshaker.vo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.quatavia.musicshaker.helper.Track;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrackSortingTest {

    private static Track track(String path, String artist, String album, String title, int number, int dateAdded) {
        return Track.getTrack(path, artist, title, 0, artist, 1, album, number, dateAdded, true);
    }

    private static List<Track> sorted(int index, Track... tracks) {
        List<Track> list = new ArrayList<>(Arrays.asList(tracks));
        Collections.sort(list, TrackSorting.trackSortingList[index].getComparator());
        return list;
    }

    @Test
    public void orderingsSortByTheirKeys() {
        // beta and Beta differ only in case, and the titles mix case too: Alpha, Bravo, charlie,
        // delta.
        Track b2 = track("/m/z/b2.wav", "beta", "one", "Alpha", 2, 30);
        Track b1 = track("/m/z/b1.wav", "Beta", "one", "delta", 1, 10);
        Track a = track("/m/y/a.wav", "alpha", "two", "charlie", 1, 20);
        Track c = track("/m/x/c.wav", "Beta", "Another", "Bravo", 5, 40);

        // artist (case ignored), then album, then track number
        assertEquals(Arrays.asList(a, c, b1, b2), sorted(TrackSorting.ARTIST_ORDER_INDEX, b2, b1, a, c));
        // Title order ignores case: Alpha, Bravo, charlie, delta.
        assertEquals(Arrays.asList(b2, c, a, b1), sorted(TrackSorting.TITLE_ORDER_INDEX, b1, a, b2, c));
        // Folders x, y, then z, with b1 before b2 inside /m/z.
        assertEquals(Arrays.asList(c, a, b1, b2), sorted(TrackSorting.FOLDER_ORDER_INDEX, b2, b1, a, c));
        // Date order ascends by dateAdded: 10, 20, 30, 40.
        assertEquals(Arrays.asList(b1, a, b2, c), sorted(TrackSorting.DATE_ORDER_INDEX, c, b2, a, b1));
        // tracks without a date come first, and are equal among themselves
        Track undated1 = track("/m/u/1.wav", "x", "a", "u1", 1, 0);
        Track undated2 = track("/m/u/2.wav", "x", "a", "u2", 2, 0);
        java.util.Comparator<Track> byDate = TrackSorting.trackSortingList[TrackSorting.DATE_ORDER_INDEX].getComparator();
        // Undated tracks compare as 0 in both directions and come before a dated one with exactly
        // -1 and 1.
        assertEquals(0, byDate.compare(undated1, undated2));
        assertEquals(0, byDate.compare(undated2, undated1));
        assertEquals(-1, byDate.compare(undated1, a));
        assertEquals(1, byDate.compare(a, undated1));
        // shuffling has no ordering of its own
        assertNull(TrackSorting.trackSortingList[TrackSorting.SHUFFLE_ORDER_INDEX].getComparator());
        // Each entry's index must equal its place in the array, because the *_ORDER_INDEX
        // constants are used as array positions.
        for (int i = 0; i < TrackSorting.trackSortingList.length; i++) {
            assertEquals(i, TrackSorting.trackSortingList[i].index);
        }
    }
}
