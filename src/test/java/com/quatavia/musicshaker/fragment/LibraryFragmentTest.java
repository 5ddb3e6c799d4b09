/*
 * Exercises the main screen's library page the way a user does: through taps, long presses, back
 * presses, drags and search suggestions. The private helpers find the library fragment by its
 * pager tag and read the list the flipper currently shows. They open or long-press a row by its
 * label, pick an action from the dialog, and read the titles in the tracklist service. Each test
 * starts a fresh app on a new TestMusic folder, so the same five tracks, two artists and two
 * genres lie behind every expected list.
 */
package com.quatavia.musicshaker.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.quatavia.musicshaker.AppRun;
import com.quatavia.musicshaker.R;
import com.quatavia.musicshaker.TestMusic;
import com.quatavia.musicshaker.components.MyPager;
import com.quatavia.musicshaker.helper.MediastoreHelper;
import com.quatavia.musicshaker.helper.PrefsHelper;
import com.quatavia.musicshaker.host.AppHost;
import com.quatavia.musicshaker.intent.MyIntents;
import com.quatavia.musicshaker.service.MusicPlayerService.PlayerState;
import com.quatavia.musicshaker.service.TracklistService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The library's jobs, from the main screen as the start opens it. */
@RunWith(RobolectricTestRunner.class)
public class LibraryFragmentTest {

    /**
     * Starts the app and shows tab 0, the library, which lets the pager finish scrolling to it.
     */
    private static AppRun startOnLibrary(File music) throws Exception {
        AppRun app = new AppRun(music);
        app.showTab(0);
        return app;
    }

    private static LibraryFragment library(AppRun app) {
        // The tag is the pager adapter's own: "android:switcher:", then the pager's ID, then the
        // page index, which is 0 for the library.
        return (LibraryFragment) app.activity.getFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0");
    }

    private static ListView shownList(AppRun app) {
        // The flipper holds one list per level, and the shown child is the current level's list.
        return (ListView) ((ViewFlipper) library(app).getView().findViewById(R.id.flipper)).getCurrentView();
    }

    private static String title(AppRun app) {
        return ((TextView) library(app).getView().findViewById(R.id.add_music_textBar)).getText().toString();
    }

    private static List<String> rows(AppRun app) {
        List<String> rows = new ArrayList<>();
        ListView list = shownList(app);
        for (int i = 0; i < list.getCount(); i++) {
            // The adapter builds a view for every position, so rows scrolled off the screen are
            // read too.
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.library_item_title)).getText().toString());
        }
        return rows;
    }

    private static View row(AppRun app, String label) {
        ListView list = shownList(app);
        // Only the laid-out children are searched, because the row must be a real view to click or
        // drag. A missing label fails with the full list of rows.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.library_item_title)).getText().toString().equals(label)) {
                return row;
            }
        }
        throw new AssertionError(label + " not in " + rows(app));
    }

    private static void open(AppRun app, String label) {
        View row = row(app, label);
        ListView list = shownList(app);
        int position = list.getPositionForView(row);
        // The position is passed both as the position and as the item id.
        list.performItemClick(row, position, position);
        AppHost.run(300);
    }

    private static void longPress(AppRun app, String label, int action) {
        View row = row(app, label);
        ListView list = shownList(app);
        int position = list.getPositionForView(row);
        // The long-press listener is called directly, and then the dialog's list item at index
        // action is picked.
        list.getOnItemLongClickListener().onItemLongClick(list, row, position, position);
        AppHost.run(100);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(action);
        AppHost.run(300);
    }

    private static boolean back(AppRun app) {
        // This is true while the library moved up a level, and false at its top, where the
        // activity handles back itself.
        boolean handled = library(app).onBackPressed();
        AppHost.run(300);
        return handled;
    }

    private static List<String> tracklist(AppRun app) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < app.tracklist().getCount(); i++) {
            titles.add(app.tracklist().getTrackAt(i).title);
        }
        return titles;
    }

    private static int page(AppRun app) {
        return ((MyPager) app.activity.findViewById(R.id.pager)).getCurrentItem();
    }

    @Test
    public void browsesByArtistGenrePlaylistFolderAndAllTracks() throws Exception {
        File music = TestMusic.folder();
        // A non-audio file lies beside the tracks, which lets the folder view show that it leaves
        // such files out.
        new File(music, "Rock/Alpha Band/First Album/notes.txt").createNewFile();
        AppRun app = startOnLibrary(music);
        assertEquals("Categories", title(app));
        assertEquals("[Artists, Genres, Folders, All playlists, All tracks]", rows(app).toString());

        open(app, "Artists");
        assertEquals("[Alpha Band, Beta Trio]", rows(app).toString());
        open(app, "Alpha Band");
        assertEquals("Alpha Band", title(app));
        // An artist page starts with an All tracks row before its albums.
        assertEquals("[All tracks, First Album, Live Album]", rows(app).toString());
        open(app, "First Album");
        assertEquals("[Opening, Second Song]", rows(app).toString());
        assertTrue(back(app));
        open(app, "All tracks");
        // The artist's own All tracks goes album by album: First Album's two tracks, then Live
        // Song.
        assertEquals("[Opening, Second Song, Live Song]", rows(app).toString());
        assertTrue(back(app));
        // The two backs lead from the artist's tracks to the artist, then to the artist list.
        assertTrue(back(app));
        assertEquals("[Alpha Band, Beta Trio]", rows(app).toString());
        assertTrue(back(app));
        assertEquals("Categories", title(app));

        open(app, "Genres");
        assertEquals("[Jazz, Rock]", rows(app).toString());
        open(app, "Jazz");
        assertEquals("[All tracks, Beta Trio]", rows(app).toString());
        open(app, "Beta Trio");
        open(app, "Blue Night");
        assertEquals("[Night Walk, Late Hour]", rows(app).toString());
        // Going back from the album leads to the artist, then to the genre, and two more backs
        // reach the categories.
        back(app);
        back(app);
        assertEquals("Jazz", title(app));
        back(app);
        back(app);

        open(app, "All playlists");
        assertEquals("[Recently added]", rows(app).toString());
        open(app, "Recently added");
        // All five files are new, so every track counts as recently added at the default period.
        assertEquals(5, rows(app).size());
        back(app);
        back(app);

        // The folder view opens at the saved last folder, here Rock, with a ".." row first for
        // going up.
        PrefsHelper.getAPrefEditor(app.activity).putString("last_folder", new File(music, "Rock").getPath()).apply();
        open(app, "Folders");
        assertEquals("[.., Alpha Band]", rows(app).toString());
        open(app, "Alpha Band");
        open(app, "First Album");
        // only the audio files of the supported formats
        assertEquals("[.., 01 Opening.wav, 02 Second Song.wav]", rows(app).toString());
        open(app, "..");
        assertEquals("[.., First Album, Live Album]", rows(app).toString());
        // a folder page goes back to the categories
        back(app);
        assertEquals("Categories", title(app));

        open(app, "All tracks");
        // The top level's All tracks sorts by title, unlike an artist's list.
        assertEquals("[Late Hour, Live Song, Night Walk, Opening, Second Song]", rows(app).toString());
        back(app);
        // at the top, back leaves the library for the player
        assertFalse(library(app).onBackPressed());
        // With the library at its top, the activity's back moves the pager to the player, page 1.
        app.activity.onBackPressed();
        AppHost.run(300);
        assertEquals(1, page(app));
    }

    @Test
    public void libraryGoesBackToItsTopOnResumeUnlessAsked() throws Exception {
        AppRun app = startOnLibrary(TestMusic.folder());
        open(app, "Artists");
        // A plain pause and resume brings the library back to its categories.
        app.controller.pause().resume();
        AppHost.run(300);
        assertEquals("Categories", title(app));

        String alphaKey = MediastoreHelper.getInstance(app.activity).getAllArtists().moveToFirst() ? "alpha band" : null;
        app.showTab(1);
        // When an artist is asked for from the player tab, the pager moves to the library on that
        // artist, and later resumes keep it there.
        MyIntents.displayLibraryArtist(app.activity, alphaKey);
        AppHost.run(500);
        assertEquals(0, page(app));
        assertEquals("Alpha Band", title(app));
        app.controller.pause().resume();
        AppHost.run(300);
        assertEquals("Alpha Band", title(app));
    }

    @Test
    public void tapAndLongPressAddTracksToTheTracklist() throws Exception {
        AppRun app = startOnLibrary(TestMusic.folder());
        open(app, "All tracks");
        open(app, "Night Walk");
        // A tap adds the track with the default action, and the toast counts the tracks added.
        assertEquals("[Night Walk]", tracklist(app).toString());
        assertEquals("1 track added", ShadowToast.getTextOfLatestToast());

        // with "play after the current track" as the default action
        PrefsHelper.getAPrefEditor(app.activity).putString("pref_default_trackitem_action", "0").apply();
        // With default action 0 and track 0 current, the tapped Opening and then the long-pressed
        // Late Hour both end up after Night Walk, with Late Hour first.
        app.tracklist().setCurrentPos(0);
        open(app, "Opening");
        longPress(app, "Late Hour", 0);
        assertEquals("[Night Walk, Late Hour, Opening]", tracklist(app).toString());
        back(app);

        open(app, "Artists");
        // Action 0 on an artist adds all three of its tracks, which land at the end of the list.
        longPress(app, "Alpha Band", 0);
        assertEquals("3 tracks added", ShadowToast.getTextOfLatestToast());
        assertEquals("[Night Walk, Late Hour, Opening, Opening, Second Song, Live Song]", tracklist(app).toString());
        // Action 1 on Beta Trio leaves the tracklist holding just that artist's two tracks.
        longPress(app, "Beta Trio", 1);
        assertEquals("[Night Walk, Late Hour]", tracklist(app).toString());
        back(app);

        // a playlist can be deleted from its actions
        int id = app.tracklist().saveTracklistToPlaylist("Evening");
        open(app, "All playlists");
        assertEquals("[Recently added, Evening]", rows(app).toString());
        // Action 2 deletes the playlist from the list and from the media store, whose lookup then
        // gives a negative id.
        longPress(app, "Evening", 2);
        assertEquals("[Recently added]", rows(app).toString());
        assertTrue(MediastoreHelper.getInstance(app.activity).idForPlayList("Evening") < 0);
    }

    @Test
    public void playPlaysTheFirstAddedTrack() throws Exception {
        AppRun app = startOnLibrary(TestMusic.folder());
        app.showTab(1);
        app.click(R.id.playPauseBtn);
        // With an empty tracklist, play only shows a toast.
        assertEquals("no track to play", ShadowToast.getTextOfLatestToast());

        app.showTab(0);
        open(app, "Artists");
        longPress(app, "Beta Trio", 0);
        app.showTab(1);
        // Adding to the empty tracklist makes its first track the current one on the player page
        // before play is pressed.
        assertEquals("Night Walk", ((TextView) app.activity.findViewById(R.id.currentTitleTv)).getText().toString());
        app.click(R.id.playPauseBtn);
        assertEquals(PlayerState.Playing, app.state());
        assertEquals("Night Walk", app.playing());
    }

    @Test
    public void draggedItemIsDroppedAtTheTracklistRow() throws Exception {
        AppRun app = startOnLibrary(TestMusic.folder());
        // Beta Trio's two tracks go into the tracklist first, so there are rows to drop between.
        app.tracklist().addToTrackList(MediastoreHelper.getInstance(app.activity).getTracksWithSelection("artist", "Beta Trio"), false, null);
        AppHost.run(300);
        open(app, "Artists");
        open(app, "Alpha Band");

        View album = row(app, "Live Album");
        int[] at = new int[2];
        album.getLocationOnScreen(at);
        float x = at[0] + 20;
        // The touch starts inside the Live Album row, 20 px from its left edge and at half its
        // height.
        float y = at[1] + album.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        app.activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // A move 100 px to the right within 20 ms starts the drag. settle lets the pager scroll to
        // the tracklist, page 2.
        app.activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x + 100, y, 0));
        app.settle();
        assertEquals(2, page(app));

        View second = app.tracklistFragment().getTrackListView().getChildAt(1);
        second.getLocationOnScreen(at);
        // The drop lands on the middle of the tracklist's second row, index 1. Live Song goes in
        // there and pushes Late Hour down.
        float dropY = at[1] + second.getHeight() / 2f;
        app.activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 900, MotionEvent.ACTION_MOVE, x + 100, dropY, 0));
        app.activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 920, MotionEvent.ACTION_UP, x + 100, dropY, 0));
        AppHost.run(1500);
        assertEquals("[Night Walk, Live Song, Late Hour]", tracklist(app).toString());
        // Once the drop ends, the pager returns to the library.
        assertEquals(0, page(app));
    }

    @Test
    public void searchSuggestionsOpenArtistsAlbumsAndTracks() throws Exception {
        AppRun app = startOnLibrary(TestMusic.folder());
        // The suggestion provider is queried with the same text in the path and as the selection
        // argument.
        Cursor suggestions = app.activity.getContentResolver().query(
                Uri.parse("content://com.quatavia.musicshaker.provider.MyCustomSuggestionProvider/search_suggest_query/night"),
                null, " ?", new String[] { "night" }, null);
        List<String> found = new ArrayList<>();
        String albumKey = null;
        while (suggestions.moveToNext()) {
            String action = suggestions.getString(suggestions.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_ACTION));
            // Each suggestion is recorded as its text plus the last dot-separated part of its
            // intent action.
            found.add(suggestions.getString(suggestions.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)) + " " + action.substring(action.lastIndexOf('.') + 1));
            if (action.endsWith("display_album")) {
                // The album suggestion's intent data is used below as the Uri that opens the
                // album.
                albumKey = suggestions.getString(suggestions.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA));
            }
            assertTrue(suggestions.getInt(suggestions.getColumnIndex(SearchManager.SUGGEST_COLUMN_ICON_1)) != 0);
        }
        // tracks match their title or their path
        assertEquals("[Blue Night display_album, Night Walk add_track, Late Hour add_track]", found.toString());

        app.showTab(1);
        // newIntent, then a pause and resume, hands the suggestion's intent to the running
        // activity.
        app.controller.newIntent(new Intent("com.quatavia.musicshaker.display_album").setData(Uri.parse(albumKey)));
        app.controller.pause().resume();
        AppHost.run(500);
        assertEquals(0, page(app));
        assertEquals("[Night Walk, Late Hour]", rows(app).toString());

        app.controller.newIntent(new Intent("com.quatavia.musicshaker.display_artist").setData(Uri.parse("alpha band")));
        AppHost.run(500);
        assertEquals("[All tracks, First Album, Live Album]", rows(app).toString());

        String path = MediastoreHelper.getInstance(app.activity).getTrackListFromCursor(
                MediastoreHelper.getInstance(app.activity).getTracksWithSelection("title", "Night Walk")).get(0).path;
        app.controller.newIntent(new Intent("com.quatavia.musicshaker.add_track").setData(Uri.parse(path)));
        AppHost.run(100);
        // An add_track intent asks how to add the track. Item 1 leaves Night Walk as the only
        // track.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(1);
        AppHost.run(100);
        assertEquals("[Night Walk]", tracklist(app).toString());

        app.controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "night"));
        // A typed search is not run; instead a toast points the user to the suggestions.
        assertEquals(app.activity.getString(R.string.please_use_search_suggestions), ShadowToast.getTextOfLatestToast());

        // the app, not running yet, started from an artist suggestion: the screen with the artist
        app.controller.pause().stop().destroy();
        AppHost.shutDown();
        // The new AppRun clears static singletons again and installs a fresh folder before
        // launching with the artist intent.
        app = new AppRun(TestMusic.folder(), new Intent("com.quatavia.musicshaker.display_artist").setData(Uri.parse("alpha band")));
        assertEquals(3, app.activity.getActionBar().getTabCount());
        assertEquals(0, page(app));
        assertEquals("[All tracks, First Album, Live Album]", rows(app).toString());
    }

    @Test
    public void supportedFormatsAndTheAllTracksRow() throws Exception {
        assertTrue(java.util.Arrays.asList(LibraryFragment.getSupportedFormats()).containsAll(
                java.util.Arrays.asList("mp3", "ogg", "m4a", "flac", "wav")));
        // The check goes by extension and ignores case: .MP3 passes, while a .jpg is refused.
        assertTrue(TracklistService.dirsAndMusic.accept(new File("/x/Song.MP3")));
        assertFalse(TracklistService.dirsAndMusic.accept(new File("/x/cover.jpg")));
    }
}
