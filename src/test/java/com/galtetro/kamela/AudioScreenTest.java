/*
 * Tests the audio screen and its playlist manager under Robolectric. Each test starts a fresh Host
 * and launches the screen. It then drives the manager through the refresh menu item or a CANCEL
 * intent, and waits on two things: the broadcasts that the receiver records in heard, and the
 * recycler's row count. Two tests route the app's HTTP through a local gateway socket set as the
 * default ProxySelector. tearDown restores the saved selector and closes the gateway, and that
 * close also ends the gateway's accept thread.
 */
package com.galtetro.kamela;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The screen opens idle with the stored modes, and its playlist comes from the playlist
 * manager: loaded, expanded from the stand-in radio server, saved, refreshed, failed, cancelled.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioScreenTest {
    /**
     * Action prefix that the manager's broadcasts and its CANCEL intent share. The receiver strips
     * it, plus "broadcast.", so heard holds only the last part of each action.
     */
    private static final String PREFIX = "com.galtetro.kamela.Audio408566.PlaylistManager.";
    /**
     * The manager's broadcasts, as "ACTION STATUS".
     */
    private final List<String> heard = Collections.synchronizedList(new ArrayList<String>());
    /**
     * The JVM's selector, captured before any test replaces it, so tearDown can put it back and
     * later tests reach the server directly again.
     */
    private final ProxySelector proxySelector = ProxySelector.getDefault();
    /**
     * Listening socket of routeThroughGateway; it stays null in tests that never route, which
     * tearDown checks before closing.
     */
    private ServerSocket gateway;
    /**
     * Connections the silent gateway accepted and keeps open without answering. A test reads a
     * non-empty list as proof that a request is in flight. It is synchronized because the gateway
     * thread adds to it while the test thread reads it.
     */
    private final List<Socket> held = Collections.synchronizedList(new ArrayList<Socket>());

    @Before
    public void setUp() throws Exception {
        // The fresh host comes first because it drops the LocalBroadcastManager instance; a
        // receiver registered before it would sit on the discarded instance and hear nothing.
        Host.start();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + action);
        }
        // A LocalBroadcastManager filter rejects any intent that lists a category the filter
        // lacks, so the default category is added to let such intents match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(Host.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // For example, PREFIX + "broadcast.PLAYLIST_NOT_LOADED" with STATUS NOT_FOUND
                // becomes "PLAYLIST_NOT_LOADED NOT_FOUND". A missing STATUS extra reads as "null",
                // as in "PLAYLIST_SAVED null".
                heard.add(intent.getAction().substring(PREFIX.length() + "broadcast.".length()) + " "
                        + intent.getStringExtra("com.galtetro.kamela.PlaylistManager.extra.STATUS"));
            }
        }, filter);
    }

    @After
    public void tearDown() throws IOException {
        ProxySelector.setDefault(proxySelector);
        if (gateway != null) gateway.close();
    }

    private static int rows(Audio408566 activity) {
        return ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount();
    }

    private static String text(Audio408566 activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The refresh item's action view becomes a ProgressBar while an expansion runs and returns to
     * null when it ends. The tests use it as the progress signal.
     */
    private static MenuItem refresh(Audio408566 activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    }

    /**
     * Sends the app's HTTP through a gateway on this machine that answers 503, as when the radio
     * server is down, or that never answers, as when it hangs.
     */
    private void routeThroughGateway(final boolean answer) throws IOException {
        // Port 0 lets the OS pick a free port, which is read back below for the proxy address.
        gateway = new ServerSocket(0);
        // The accept loop runs on its own thread so the test thread stays free to run the host.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Loops until tearDown closes the socket, which makes accept throw and ends
                    // the thread.
                    while (true) {
                        Socket socket = gateway.accept();
                        if (answer) {
                            // A bare HTTP/1.0 status line with no headers or body, followed by a
                            // close, so the client gets a complete 503 response at once.
                            socket.getOutputStream().write("HTTP/1.0 503 Service Unavailable\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                            socket.close();
                        } else {
                            // Keeps the socket referenced and open, so the client waits for a
                            // reply that never comes.
                            held.add(socket);
                        }
                    }
                } catch (IOException e) {
                    // The gateway was closed.
                }
            }
        }).start();
        final Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("localhost", gateway.getLocalPort()));
        // select ignores the URI, so every request goes through the gateway, including those for
        // localhost.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(proxy);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
    }

    @Test
    public void opensIdleWithTheStoredModes() throws Exception {
        // The modes are written before launch so the screen reads them while it is created.
        Host.app().getSharedPreferences("com.galtetro.kamela.AudioActivity", 0).edit()
                .putString("PLAYLIST_MODE", "SHUFFLE").putString("REPEAT_MODE", "ONE_TRACK").commit();
        Audio408566 activity = Host.launch(null);

        assertEquals("Audio", activity.getSupportActionBar().getTitle());
        assertEquals("No track", text(activity, R.id.track_title));
        assertEquals("0:00", text(activity, R.id.time_current));
        assertEquals("0:00", text(activity, R.id.time_total));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
        ImageView repeat = (ImageView) activity.findViewById(R.id.indicator_repeat);
        // ONE_TRACK is expected to show the repeat-one icon, checked by the resource the drawable
        // was created from.
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        // Shuffle on takes the active colour of the play button; off it would take the inactive one.
        ImageView play = (ImageView) activity.findViewById(R.id.play);
        assertEquals(play.getColorFilter(), ((ImageView) activity.findViewById(R.id.indicator_shuffle)).getColorFilter());
    }

    @Test
    public void expandsSavesLoadsAndRefreshesThePlaylist() throws Exception {
        // At first launch no saved playlist file exists.
        final Audio408566 first = Host.launch(null);
        // The expanded sample has four tracks. Waiting for both the save broadcast and the row
        // count ties the saved file to a list that is already on screen.
        Host.until("the saved expansion", () -> heard.contains("PLAYLIST_SAVED null") && rows(first) == 4);
        // The expected order: a missing file reports NOT_FOUND, then the expansion follows.
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", heard.get(0));
        assertEquals("PLAYLIST_EXPANDED null", heard.get(1));
        assertTrue(Host.app().getFileStreamPath("Audio408566_playlist.json").exists());
        // Ending the first screen and settling lets the work it set off finish. That way
        // heard.clear() drops only the first run's broadcasts.
        Host.controller.pause().stop().destroy();
        Host.settle();

        heard.clear();
        final Audio408566 second = Host.launch(null);
        Host.until("the loaded playlist", () -> rows(second) == 4);
        assertEquals("PLAYLIST_LOADED null", heard.get(0));
        // The second launch takes the saved file, so no expansion is expected.
        assertFalse(heard.contains("PLAYLIST_EXPANDED null"));

        final MenuItem refresh = refresh(second);
        second.onOptionsItemSelected(refresh);
        // The progress view appears as soon as the item is selected, before the host runs
        // anything.
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        // Waits for both signals, because the progress view is only taken down after the expansion
        // reports.
        Host.until("the refreshed playlist", () -> heard.contains("PLAYLIST_EXPANDED null") && refresh.getActionView() == null);
        assertEquals(4, rows(second));
    }

    @Test
    public void aStalePlaylistIsExpandedAgain() throws Exception {
        // Mode 0 is Context.MODE_PRIVATE; the file is written before launch so the manager finds
        // it.
        try (FileOutputStream out = Host.app().openFileOutput("Audio408566_playlist.json", 0)) {
            // A saved playlist with no items and a timestamp of 1. The manager is expected to
            // judge it STALE and expand it again, rather than show an empty list.
            out.write("{\"id\":\"Audio408566/playlist_848478_631726_408566\",\"items\":[],\"timestamp\":1}".getBytes(StandardCharsets.UTF_8));
        }
        final Audio408566 activity = Host.launch(null);
        Host.until("the expansion", () -> rows(activity) == 4);
        assertEquals("PLAYLIST_NOT_LOADED STALE", heard.get(0));
    }

    @Test
    public void anExpansionWithTheServerDownReportsItsErrorAndStopsTheProgress() throws Exception {
        final Audio408566 activity = Host.launch(null);
        Host.until("the expansion", () -> rows(activity) == 4);
        // The gateway is set up only after the first expansion has filled the list, so only the
        // refresh meets the 503.
        routeThroughGateway(true);
        final MenuItem refresh = refresh(activity);
        activity.onOptionsItemSelected(refresh);
        Host.until("the expansion error", () -> heard.contains("ERROR ERROR_EXPANDING") && refresh.getActionView() == null);
        // The failed refresh leaves the four loaded rows in place.
        assertEquals(4, rows(activity));
    }

    @Test
    public void aCancelStopsARunningExpansion() throws Exception {
        final Audio408566 activity = Host.launch(null);
        Host.until("the expansion", () -> rows(activity) == 4);
        routeThroughGateway(false);
        activity.onOptionsItemSelected(refresh(activity));
        // Waits until the request has reached the gateway, so the cancel meets a running expansion
        // rather than one not yet begun.
        Host.until("a running expansion", () -> !held.isEmpty());
        // The CANCEL intent is started directly on the manager service; Host.until delivers it
        // while it polls.
        Host.app().startService(new Intent(PREFIX + "action.CANCEL", null, Host.app(), Audio408566_PlaylistManager.class));
        Host.until("the cancelled expansion", () -> heard.contains("ERROR CANCELLED_EXPANDING"));
        assertEquals(4, rows(activity));
    }
}
