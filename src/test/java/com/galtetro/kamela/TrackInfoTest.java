/*
 * Tests the track info dialog opened from the list's context menu. select fakes the menu choice,
 * info waits for the background fetch to show the dialog, reads its three text views, then cancels
 * and removes it so the next show builds it anew. The tests cover tagged assets, the remote file,
 * the live stream with a refused connection, cancelling a fetch that is still pending, and the
 * dialog surviving recreation.
 */
package com.galtetro.kamela;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import java.net.ServerSocket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/**
 * Track info from the list's context menu: rows 0 and 1 are assets, 2 the remote interview, 3 the live stream.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private Audio408566 activity;

    @Before
    public void setUp() throws Exception {
        Host.start();
        activity = Host.launch(null);
    }

    /**
     * The item id carries the row index and the group is fixed at 6; onContextItemSelected is
     * called directly, without any menu being shown.
     */
    private void select(int row) {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(6);
        activity.onContextItemSelected(item);
    }

    /** The row's info dialog as "title|SHOUTcast section|description", hidden sections empty; then closes it. */
    private String info(int row) throws Exception {
        select(row);
        // The info arrives from a background task, so the dialog is read only once the activity
        // reports that it is showing.
        Host.until("track info", () -> activity.showingTrackInfo);
        String texts = texts();
        ShadowDialog.getLatestDialog().cancel();
        // Android prepares a managed dialog on every show, Robolectric only when creating it.
        activity.removeDialog(2);
        Host.settle();
        return texts;
    }

    private String texts() {
        String texts = "";
        for (int id : new int[]{R.id.title_text, R.id.shoutcast_text, R.id.description_text}) {
            TextView view = (TextView) ShadowDialog.getLatestDialog().findViewById(id);
            // Hidden sections still add a separator, so an asset row yields "title||description".
            texts += "|" + (view.getVisibility() == View.VISIBLE ? view.getText() : "");
        }
        // Drops the leading bar: "|A||C" becomes "A||C".
        return texts.substring(1);
    }

    @Test
    public void assetTracksShowTheirTags() throws Exception {
        assertEquals("Morning Tune||A short tune for the morning", info(0));
        assertEquals("Track has no title||A short tune for the evening, with no title tag", info(1));
    }

    @Test
    public void remoteFileShowsItsTags() throws Exception {
        assertEquals("Interview||An interview from the radio server", info(2));
    }

    @Test
    public void liveStreamShowsServerStatus() throws Exception {
        String live = info(3);
        // Listener counts vary on a live server, so they match any digits; \s+ absorbs the line
        // breaks between fields.
        assertTrue(live, live.matches("Radio Live\\s+Interview\\|Stream is online\\s+Listeners: \\d+ \\(\\d+ unique\\)\\s+"
                + "Peak listeners: \\d+\\s+Maximum listeners: 32\\s+Bitrate: 128 kbps\\|Live from the radio server"));
        // Binding to port 0 picks a free port, and closing it leaves a port that refuses
        // connections, which yields the untitled fallback with empty sections.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        Audio408566_PlaylistManager.getCurrentPlaylist().getItem(3).location = "http://localhost:" + closed.getLocalPort();
        assertEquals("Track has no title||", info(3));
    }

    @Test
    public void cancelStopsTheFetchAndTheDialogSurvivesRecreation() throws Exception {
        // The socket stays open but never answers, so the fetch stays pending until it is closed.
        ServerSocket silent = new ServerSocket(0);
        Audio408566_PlaylistManager.getCurrentPlaylist().getItem(3).location = "http://localhost:" + silent.getLocalPort();
        select(3);
        // The task is captured before cancelling so that its end can still be awaited afterwards.
        TrackInfoTask task = activity.trackInfoTask;
        ShadowDialog.getLatestDialog().cancel();
        Host.settle();
        // Unanswered until now; had the task not been cancelled, it would show the dialog next.
        silent.close();
        Host.until("task end", () -> task.getStatus() == AsyncTask.Status.FINISHED);
        Host.settle();
        // Both checks must hold; a dialog showing now would mean the result of the cancelled fetch
        // was delivered anyway.
        assertTrue(!activity.showingTrackInfo && !ShadowDialog.getLatestDialog().isShowing());

        select(0);
        Host.until("track info", () -> activity.showingTrackInfo);
        Host.controller.recreate();
        activity = Host.controller.get();
        Host.settle();
        // Android shows the managed dialog again from the saved state; Robolectric keeps no managed dialogs.
        activity.showDialog(2);
        // No row was selected on the new activity, so row 0's texts can only come from what the
        // old one saved.
        assertEquals("Morning Tune||A short tune for the morning", texts());
    }
}
