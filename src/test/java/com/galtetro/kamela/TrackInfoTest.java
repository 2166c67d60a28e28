package com.galtetro.kamela;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.net.ServerSocket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.reflector.ForType;

/**
 * Track info from the list's context menu: rows 0 and 1 are assets, 2 the remote interview, 3 the live stream.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrackInfoTest.ManagedDialogs.class)
public class TrackInfoTest {
    /**
     * Android's managed dialogs: prepared on every show, kept across recreation. Robolectric's
     * own prepare a dialog only when creating it and keep none.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        @RealObject
        private Activity real;

        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            return reflector(Direct.class, real).showDialog(id, args);
        }

        @Implementation
        protected void dismissDialog(int id) {
            reflector(Direct.class, real).dismissDialog(id);
        }

        @Implementation
        protected void removeDialog(int id) {
            reflector(Direct.class, real).removeDialog(id);
        }

        @ForType(value = Activity.class, direct = true)
        interface Direct {
            boolean showDialog(int id, Bundle args);

            void dismissDialog(int id);

            void removeDialog(int id);
        }
    }

    private Audio408566 activity;

    @Before
    public void setUp() throws Exception {
        Host.start();
        activity = Host.launch(null);
    }

    private void select(int row) {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(6);
        activity.onContextItemSelected(item);
    }

    /** The info dialog's texts of the row: title, SHOUTcast section, description ("" when hidden). */
    private String[] info(int row) throws Exception {
        select(row);
        Host.until("track info", () -> activity.showingTrackInfo);
        String[] texts = {text(R.id.title_text), text(R.id.shoutcast_text), text(R.id.description_text)};
        ShadowDialog.getLatestDialog().cancel();
        Host.settle();
        return texts;
    }

    private String text(int id) {
        TextView view = (TextView) ShadowDialog.getLatestDialog().findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    private AudioItem row(int row) {
        return ((AudioListAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).playlist.getItem(row);
    }

    @Test
    public void assetTracksShowTheirTags() throws Exception {
        String[] morning = info(0);
        assertEquals("Morning Tune", morning[0]);
        assertEquals("", morning[1]);
        assertEquals("A short tune for the morning", morning[2]);
        String[] evening = info(1);
        assertEquals("Track has no title", evening[0]);
        assertEquals("A short tune for the evening, with no title tag", evening[2]);
    }

    @Test
    public void remoteFileShowsItsTags() throws Exception {
        String[] interview = info(2);
        assertEquals("Interview", interview[0]);
        assertEquals("An interview from the radio server", interview[2]);
    }

    @Test
    public void liveStreamShowsServerStatus() throws Exception {
        String[] live = info(3);
        String nl = System.getProperty("line.separator");
        assertEquals("Radio Live" + nl + nl + "Interview", live[0]);
        assertTrue(live[1], live[1].matches("Stream is online\\s+Listeners: \\d+ \\(\\d+ unique\\)\\s+Peak listeners: \\d+\\s+"
                + "Maximum listeners: 32\\s+Bitrate: 128 kbps"));
        assertEquals("Live from the radio server", live[2]);

        ServerSocket closed = new ServerSocket(0);
        closed.close();
        row(3).location = "http://localhost:" + closed.getLocalPort() + "/live";
        String[] none = info(3);
        assertEquals("Track has no title", none[0]);
        assertEquals("", none[1] + none[2]);
    }

    @Test
    public void cancelStopsTheFetchAndTheDialogSurvivesRecreation() throws Exception {
        ServerSocket silent = new ServerSocket(0);
        row(3).location = "http://localhost:" + silent.getLocalPort() + "/live";
        select(3);
        TrackInfoTask task = activity.trackInfoTask;
        ShadowDialog.getLatestDialog().cancel();
        Host.settle();
        silent.close();
        Host.until("task end", () -> task.getStatus() == AsyncTask.Status.FINISHED);
        Host.settle();
        assertFalse(activity.showingTrackInfo);

        select(0);
        Host.until("track info", () -> activity.showingTrackInfo);
        Host.controller.recreate();
        activity = Host.controller.get();
        Host.settle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Morning Tune", text(R.id.title_text));
        assertEquals("A short tune for the morning", text(R.id.description_text));
    }
}
