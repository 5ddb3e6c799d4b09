/*
 * Drives the tracklist page of a started app and checks the rows, the current position and what is
 * stored. Taps, long-press actions and drags are sent to the TouchListView. Each long-press action
 * is picked by its index in the dialog's list, and the ordering spinner and the save or clear
 * items are reached through the options menu. After addAllTracks the list holds Opening, Second
 * Song, Live Song, Night Walk and Late Hour, in that order. The tests follow how the current
 * position shifts as rows above it move or go away, and how a tracklist is saved as a playlist and
 * comes back after a restart.
 */
package com.quatavia.musicshaker.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.quatavia.musicshaker.AppRun;
import com.quatavia.musicshaker.R;
import com.quatavia.musicshaker.components.MySpinner;
import com.quatavia.musicshaker.components.MyPager;
import com.quatavia.musicshaker.components.TouchListView;
import com.quatavia.musicshaker.helper.MediastoreHelper;
import com.quatavia.musicshaker.helper.PrefsHelper;
import com.quatavia.musicshaker.host.AppHost;
import com.quatavia.musicshaker.service.MusicPlayerService;
import com.quatavia.musicshaker.service.TracklistService;
import com.quatavia.musicshaker.vo.TrackSorting;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The tracklist's jobs, from the main screen as the start opens it. */
@RunWith(RobolectricTestRunner.class)
public class TracklistFragmentTest {

    /**
     * Collects the titles in list order, so a whole order can be checked as one string.
     */
    private static List<String> titles(AppRun app) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < app.tracklist().getCount(); i++) {
            titles.add(app.tracklist().getTrackAt(i).title);
        }
        return titles;
    }

    private static TouchListView list(AppRun app) {
        return app.tracklistFragment().getTrackListView();
    }

    /** Shows the tracklist page, whose options menu is then built. */
    private static Menu showTracklist(AppRun app) {
        // Tab 2 holds the tracklist page. The options menu is rebuilt after the switch, so that
        // the returned menu holds that page's items.
        app.activity.getActionBar().selectTab(app.activity.getActionBar().getTabAt(2));
        AppHost.run(500);
        app.activity.invalidateOptionsMenu();
        AppHost.run(500);
        return shadowOf(app.activity).getOptionsMenu();
    }

    private static void chooseAction(int item) {
        // Each long press opens a dialog of actions. The item at the given index is clicked once
        // the dialog is up, and the action is given time to take effect.
        AppHost.run(100);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(item);
        AppHost.run(100);
    }

    @Test
    public void tapOnARowPlaysItAndMarksIt() throws Exception {
        AppRun app = new AppRun();
        app.addAllTracks();
        TouchListView list = list(app);
        // Row 2 holds Live Song. Only the tapped row shows the selection frame, while the others
        // are invisible.
        list.performItemClick(list.getChildAt(2), 2, 2);
        AppHost.run(500);
        assertEquals("Live Song", app.playing());
        assertEquals(2, app.tracklist().getCurrentPos());
        assertEquals(View.VISIBLE, list.getChildAt(2).findViewById(R.id.tracklist_item_selected_frame).getVisibility());
        assertEquals(View.INVISIBLE, list.getChildAt(0).findViewById(R.id.tracklist_item_selected_frame).getVisibility());

        // a file the player can't read leaves it stopped
        ShadowMediaPlayer.addException(DataSource.toDataSource(app.tracklist().getTrackAt(3).path), new IOException("unreadable"));
        list.performItemClick(list.getChildAt(3), 3, 3);
        AppHost.run(500);
        assertEquals(MusicPlayerService.PlayerState.Stopped, app.state());
    }

    /** A press on a row, moved sideways to pick it up, then to (x, y) and let go. */
    private static void drag(TouchListView list, int fromRow, float x, float y) {
        View row = list.getChildAt(fromRow);
        // Starts at the vertical middle of the row, 20 px from the left edge. The first move to x
        // 120 at the same height is what picks the row up before it goes to the target.
        float startY = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, startY, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 120, startY, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x, y, 0));
        AppHost.run(100);
    }

    @Test
    public void rowsAreDraggedToReorderOrToTheDeleteZone() throws Exception {
        AppRun app = AppRun.startPlaying();
        TouchListView list = list(app);
        View last = list.getChildAt(3);
        // Row 0, Opening, is dropped on the middle of row 3, so it lands at index 3. The current
        // position follows it from 0 to 3.
        drag(list, 0, 120, last.getTop() + last.getHeight() / 2f);
        assertEquals("[Second Song, Live Song, Night Walk, Opening, Late Hour]", titles(app).toString());
        // the playing track moved with its row
        assertEquals(3, app.tracklist().getCurrentPos());

        // Row 1, Live Song, is dropped 5 px from the right edge near its own top, which is the
        // delete zone. The playing row was below it, so the position drops from 3 to 2.
        drag(list, 1, list.getWidth() - 5, list.getChildAt(1).getTop() + 5);
        assertEquals("[Second Song, Night Walk, Opening, Late Hour]", titles(app).toString());
        assertEquals(2, app.tracklist().getCurrentPos());
    }

    @Test
    public void longPressOffersPlayNextRemoveAndDelete() throws Exception {
        AppRun app = AppRun.startPlaying();
        TouchListView list = list(app);

        // Action 0 on Late Hour, play next, moves it right after the playing Opening, to index 1.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(4), 4, 4);
        chooseAction(0);
        assertEquals("[Opening, Late Hour, Second Song, Live Song, Night Walk]", titles(app).toString());
        app.click(R.id.nextBtn);
        AppHost.run(500);
        assertEquals("Late Hour", app.playing());

        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        // Action 1 removes Opening. Late Hour now plays at the head of the list, so the position
        // is 0.
        chooseAction(1);
        assertEquals("[Late Hour, Second Song, Live Song, Night Walk]", titles(app).toString());
        assertEquals(0, app.tracklist().getCurrentPos());

        File file = new File(app.tracklist().getTrackAt(3).path);
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(3), 3, 3);
        // Action 3 asks for confirmation, then deletes Night Walk's file, removes its row and
        // drops it from the media store, whose lookup then gives a negative id.
        chooseAction(3);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.run(100);
        assertFalse(file.exists());
        assertEquals("[Late Hour, Second Song, Live Song]", titles(app).toString());
        assertTrue(MediastoreHelper.getInstance(app.activity).idForTrack(file.getPath()) < 0);

        // a file deleted before the playing track: the playing row stays marked
        list.performItemClick(list.getChildAt(2), 2, 2);
        AppHost.run(500);
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        chooseAction(3);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.run(100);
        assertEquals("[Second Song, Live Song]", titles(app).toString());
        assertEquals(1, app.tracklist().getCurrentPos());

        // the playing row offers no "play next": "remove others" is its second action
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 1);
        // Only Live Song, the playing track, is left.
        chooseAction(1);
        assertEquals("[Live Song]", titles(app).toString());
    }

    @Test
    public void orderingSpinnerSortsAndIsKept() throws Exception {
        AppRun app = new AppRun();
        app.addAllTracks();
        Menu menu = showTracklist(app);
        MySpinner spinner = (MySpinner) menu.findItem(R.id.option_ordering_spinner).getActionView();
        // Title order sorts the rows alphabetically. The spinner position is saved in the
        // preferences.
        spinner.setSelection(TrackSorting.TITLE_ORDER_INDEX);
        AppHost.run(500);
        assertEquals("[Late Hour, Live Song, Night Walk, Opening, Second Song]", titles(app).toString());
        assertEquals(TrackSorting.TITLE_ORDER_INDEX, PrefsHelper.getOrderingSpinnerPos(app.activity));
        // later additions follow the kept ordering
        app.tracklist().clearAll(false, false);
        app.addAllTracks();
        assertEquals("[Late Hour, Live Song, Night Walk, Opening, Second Song]", titles(app).toString());
    }

    private static void saveAs(AppRun app, Menu menu, String name) throws InterruptedException {
        // Opens the save dialog, types the name and presses the positive button.
        shadowOf(app.activity).clickMenuItem(R.id.option_save_tracklist);
        AppHost.run(100);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((AutoCompleteTextView) dialog.findViewById(R.id.save_playlist_input)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.run(100);
        // the tracklist is also saved on a thread of its own, which shares the library's cursor
        for (Thread saving : Thread.getAllStackTraces().keySet()) {
            // Threads that are given no name are called "Thread-" followed by a number. Each one
            // is joined for at most 2000 ms so that the playlist is written before the test reads
            // it.
            if (saving.getName().startsWith("Thread-")) saving.join(2000);
        }
    }

    @Test
    public void tracklistIsSavedAsAPlaylistAndCleared() throws Exception {
        AppRun app = new AppRun();
        app.addAllTracks();
        Menu menu = showTracklist(app);
        MediastoreHelper library = MediastoreHelper.getInstance(app.activity);

        // A name made only of blanks is refused with a toast, and no playlist is created.
        saveAs(app, menu, "  ");
        assertEquals(app.activity.getString(R.string.plz_insert_non_null), ShadowToast.getTextOfLatestToast());

        saveAs(app, menu, "Party");
        int id = library.idForPlayList("Party");
        assertTrue(id >= 0);
        assertEquals(5, library.getTracksFromPlaylist(id).getCount());
        assertEquals(app.activity.getString(R.string.playlist_saved), ShadowToast.getTextOfLatestToast());
        assertEquals("Party", ((TextView) app.activity.findViewById(R.id.playlist_edit_textView)).getText().toString());

        // the same name asks before the playlist is replaced
        app.tracklist().removeTrackAt(0);
        saveAs(app, menu, "Party");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.run(100);
        assertEquals(4, library.getTracksFromPlaylist(id).getCount());

        // Stopping the edit clears the stored playlist id to -1 and hides the bar that showed the
        // name.
        app.click(R.id.stop_edit_playlist_btn);
        assertEquals(-1, PrefsHelper.getTracklistPlaylistId(app.activity));
        assertEquals(View.GONE, app.activity.findViewById(R.id.playlist_edit_textBar_ctnr).getVisibility());

        // Clearing asks for confirmation. It then empties the list and moves the pager back to
        // page 0.
        shadowOf(app.activity).clickMenuItem(R.id.option_clear_tracklist);
        AppHost.run(100);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.run(500);
        assertEquals(0, app.tracklist().getCount());
        assertEquals(0, ((MyPager) app.activity.findViewById(R.id.pager)).getCurrentItem());
    }

    @Test
    public void tracklistIsSavedOnStopAndComesBackAtTheNextStart() throws Exception {
        AppRun app = new AppRun();
        app.addAllTracks();
        // Second Song is removed, which leaves four tracks before the stop request.
        app.tracklist().removeTrackAt(1);
        app.send("do_stop_track");
        MediastoreHelper library = MediastoreHelper.getInstance(app.activity);
        String name = TracklistService.getSMPPlaylistName(app.activity);
        // The playlist is written in the background, so the test polls up to 50 times 20 ms, about
        // one second, until it exists with 4 tracks.
        for (int i = 0; i < 50 && (library.idForPlayList(name) < 0
                || library.getTracksFromPlaylist(library.idForPlayList(name)).getCount() < 4); i++) {
            Thread.sleep(20);
        }

        // The restarted app reloads the saved list, with the four remaining tracks in their order.
        AppRun next = app.restart();
        assertEquals("[Opening, Live Song, Night Walk, Late Hour]", titles(next).toString());
    }
}
