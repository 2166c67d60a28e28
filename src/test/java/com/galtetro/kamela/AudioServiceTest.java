/*
 * Tests the playback service as the screen drives it. Each test launches the screen through Host,
 * takes the host's single AudioService instance and waits for the four-track expansion. It then
 * taps rows, picks context menu entries, clicks controls, or lets files end by advancing the main
 * looper's clock. The receiver records each service broadcast in events as its name plus the
 * extras it carries, so a test can assert an exact sequence. ShadowMediaPlayer exceptions and
 * listeners make a chosen source fail, either when it is set or while it plays.
 */
package com.galtetro.kamela;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The playback service as the screen drives it, on the host. The expanded sample playlist is
 * Morning, Evening (assets), Interview (a remote file) and Radio Live (a live stream).
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Location of the row 2 track. Tests use it to seed the cache, to make the player reject it,
     * and to check the shared text.
     */
    private static final String INTERVIEW = "http://localhost:8408/interview.mp3";
    /**
     * The service's broadcasts: the name and its main extra.
     */
    private final List<String> events = new ArrayList<>();
    private Audio408566 screen;
    private AudioService service;

    @Before
    public void setUp() throws Exception {
        Host.start();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[]{"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction("com.galtetro.kamela.broadcast." + name);
        }
        LocalBroadcastManager.getInstance(Host.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // 30 is the length of "com.galtetro.kamela.broadcast.", so
                // ".../broadcast.STATE_CHANGED" becomes "STATE_CHANGED".
                String event = intent.getAction().substring(30);
                // Extras are appended in this fixed key order. STATE_CHANGED with STATE Playing
                // gives "STATE_CHANGED Playing", while an event with no known extra stays bare, as
                // in "TRACK_CHANGED".
                for (String key : new String[]{"STATE", "NOW_PLAYING_TEXT", "SEEK_POSITION", "ERROR_MESSAGE"}) {
                    if (intent.hasExtra("com.galtetro.kamela.extra." + key)) {
                        event += " " + intent.getExtras().get("com.galtetro.kamela.extra." + key);
                    }
                }
                events.add(event);
            }
        }, filter);
    }

    private void launch(Intent intent) throws Exception {
        screen = Host.launch(intent);
        service = Host.service(AudioService.class);
        // The service's playlist stays null until it receives one, and a size of 4 means the
        // expanded sample has arrived.
        Host.until("the expanded playlist", () -> service.getPlaylist() != null && service.getPlaylist().size() == 4);
    }

    private void until(final int row) throws Exception {
        // All three must hold, and the item is compared by identity. An item from another copy of
        // the playlist at the same index does not count.
        Host.until("row " + row + " playing", () -> service.isPlaying() && service.getPlaylist().getCurrentIndex() == row
                && service.getCurrentItem() == service.getPlaylist().getItem(row));
    }

    private void tap(int row) throws Exception {
        screen.onItemClick(row);
        until(row);
    }

    /**
     * Picks the row's context menu entry of the group.
     */
    private void choose(int group, int row) {
        // A fresh menu is filled by the screen for the row, as a long press would fill it. The
        // first entry in the group is selected; if the row has no entry in that group, the test
        // fails.
        ContextMenu menu = new ContextMenuBuilder(screen);
        screen.onCreateContextMenu(menu, row);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                screen.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        throw new AssertionError("No entry " + group + " for row " + row);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Lets the current file play to its end; -1 for no next track.
     */
    private void ends(int next) {
        events.clear();
        // Advances the clock by FILE_MILLIS + 100 = 3100 ms, so a 3000 ms file reaches its
        // completion with a margin. events is cleared first, so only this end's broadcasts are
        // judged.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Host.FILE_MILLIS + 100));
        // With -1, neither a track change nor playing is expected: playback stops at the end.
        assertEquals(next >= 0, events.contains("TRACK_CHANGED"));
        assertEquals(next >= 0, service.isPlaying());
        if (next >= 0) assertEquals(next, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void tappedRowsPlayAnAssetTheDownloadedCopyOfARemoteFileAndALiveStream() throws Exception {
        launch(null);
        // A track without a title is named by its location.
        service.getPlaylist().getItem(1).title = "";
        tap(1);
        // The exact sequence shows that the title falls back to the file name in both the
        // broadcast and the screen.
        assertEquals(Arrays.asList("STATE_CHANGED Preparing", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED evening.mp3",
                "STATE_CHANGED Playing"), events);
        assertEquals("evening.mp3", text(R.id.track_title));
        // FILE_MILLIS of 3000 shows as "0:03".
        assertEquals("0:03", text(R.id.time_total));

        AudioCacheMap cache = Host.service(AudioCacheService.class).cacheMap;
        // With the address itself made to fail below, row 2 can only play if the service uses this
        // cached path.
        cache.setPath(INTERVIEW, "interview.mp3");
        cache.setCached(INTERVIEW, true);
        // The address itself cannot be played.
        ShadowMediaPlayer.addException(DataSource.toDataSource(INTERVIEW), new IOException());
        tap(2);

        // A live stream has no length.
        tap(3);
        assertEquals("0:00", text(R.id.time_total));
    }

    @Test
    public void theControlsPauseResumeSeekSkipAndStop() throws Exception {
        launch(null);
        tap(0);
        choose(16, 0);
        Host.until("paused", service::isPaused);
        // The time blinks while paused.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        events.clear();
        choose(15, 0);
        until(0);
        // Resuming sends only the state change, with no Preparing or track change, because the
        // same file carries on.
        assertEquals(Arrays.asList("STATE_CHANGED Playing"), events);

        // A tap five sixths along the seek bar.
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The left padding plus five sixths of the track width. Over a 3000 ms file that is 2500
        // ms, which the screen shows as "0:02".
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * 5 / 6f;
        // A down and an up at the same point make one tap on the bar.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            bar.onTouchEvent(MotionEvent.obtain(0, 0, action, x, bar.getHeight() / 2f, 0));
        }
        Host.settle();
        // The seek broadcast carries the bar's resulting progress as its position.
        assertEquals("POSITION_CHANGED " + bar.getProgress(), events.get(events.size() - 1));
        assertEquals("0:02", text(R.id.time_current));

        screen.findViewById(R.id.next).performClick();
        until(1);
        screen.findViewById(R.id.prev).performClick();
        until(0);
        choose(17, 0);
        Host.until("stopped", service::isStopped);
        // After a stop the title is cleared, not left on the last track.
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void shareTellsWhatPlaysOrElseTheCurrentTrack() throws Exception {
        launch(null);
        MenuItem share = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.share);
        screen.onOptionsItemSelected(share);
        // Before anything plays, sharing names the current track, Morning at index 0.
        assertEquals("Listening to Morning", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        tap(2);
        screen.onOptionsItemSelected(share);
        // For the remote track, the text adds its address after the title.
        assertEquals("Listening to Interview " + INTERVIEW,
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void anEndedTrackIsFollowedAsTheModesSay() throws Exception {
        launch(null);
        screen.findViewById(R.id.indicator_shuffle).performClick();
        // The screen's order, which the service shares: the stream first, Evening last.
        service.getPlaylist().shuffleOrder = Arrays.asList(3, 2, 0, 1);
        // Under the order 3, 2, 0, 1, the track after row 2 is 0, then 1, and after 1 the order
        // ends.
        tap(2);
        ends(0);
        ends(1);
        ends(-1);
        // After the last track ends, the index stays on it.
        assertEquals(1, service.getPlaylist().getCurrentIndex());

        // After the first click, row 1 plays again when it ends. After the second click, the end
        // of row 1, the last entry in the order, leads back to the first entry, 3.
        screen.findViewById(R.id.indicator_repeat).performClick();
        tap(1);
        ends(1);
        screen.findViewById(R.id.indicator_repeat).performClick();
        ends(3);
    }

    @Test
    public void aTrackThatCannotBePlayedStopsWithAnErrorNamingIt() throws Exception {
        launch(null);
        ShadowMediaPlayer.addException(DataSource.toDataSource(INTERVIEW), new IOException());
        // No until here, because this row is expected to fail rather than play.
        screen.onItemClick(2);
        Host.until("the error", () -> events.contains("ERROR Unable to play Interview"));
        assertTrue(service.isStopped());
        // The error message replaces the title on screen.
        assertEquals("Unable to play Interview", text(R.id.track_title));

        final ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
        // Captures the shadow of the next player the service creates, so the error below reaches
        // the player that is actually playing Morning.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player[0] = shadow);
        tap(0);
        // An error reported by the player while it plays, rather than when the source is set.
        player[0].invokeErrorListener(1, 0);
        Host.settle();
        assertTrue(service.isStopped());
        assertEquals("Unable to play Morning", text(R.id.track_title));
    }

    @Test
    public void downloadAndPlayFindsOrLoadsThePlaylistItNames() throws Exception {
        launch(null);
        choose(11, 2);
        // Neither the service nor the manager holds the playlist when the download ends: the PLAY
        // that the cache service fires has the manager load the saved one.
        service.setPlaylist(null);
        Audio408566_PlaylistManager.setCurrentPlaylist(null);
        until(2);
        // Stopped, deleted and downloaded again while only the manager holds the playlist: the
        // service takes the manager's.
        choose(17, 2);
        choose(19, 2);
        Host.until("deleted", () -> !Host.service(AudioCacheService.class).isCached(INTERVIEW));
        // The manager's playlist object, kept to check that the service adopts this very object.
        Playlist held = Audio408566_PlaylistManager.getCurrentPlaylist();
        choose(11, 2);
        service.setPlaylist(null);
        until(2);
        assertSame(held, service.getPlaylist());
    }

    @Test
    public void aReloadedPlaylistIsHandedToTheServiceKeepingItsTrack() throws Exception {
        launch(null);
        tap(0);
        // A two-track copy with the sample's first two tracks in reverse order: Evening, then
        // Morning.
        final Playlist copy = new Playlist.Builder(screen).setTracks(new String[]{"evening.mp3", "morning.mp3"},
                null, null, new String[]{"FILE", "FILE"}).build();
        // Giving the copy the same id makes it a reload of the service's playlist, not a new one.
        copy.id = service.getPlaylist().id;
        // Handed over from another thread and joined before settling, so the hand-off is queued
        // when the host runs.
        Thread manager = new Thread(() -> AudioService.playlistExpanded(copy));
        manager.start();
        manager.join();
        Host.settle();
        assertSame(copy, service.getPlaylist());
        // Morning was playing at index 0, and in the copy it sits at index 1. The service moves
        // the index to it and carries the Playing state over.
        assertEquals(1, copy.getCurrentIndex());
        assertEquals(AudioService.State.Playing, copy.playerState);
        // A refresh that ends after the screen has stopped: the manager hands over what it expanded.
        screen.onOptionsItemSelected(((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh));
        // Waits until the refresh is running or has already produced a list, so the stop below
        // falls during or after it.
        Host.until("the expansion", () -> Audio408566_PlaylistManager.isExpanding(screen)
                || Audio408566_PlaylistManager.getCurrentPlaylist().size() > 0);
        Host.controller.pause().stop();
        Host.settle();
        assertEquals(4, service.getPlaylist().size());
        // Morning, current at index 1 in the copy, is back at index 0 in the expanded list.
        assertEquals(0, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void theAutoPlayTrackExtraPlaysThatTrack() throws Exception {
        launch(new Intent().putExtra("AutoPlayTrack", 2));
        until(2);
    }

    @Test
    public void anAutoPlayTrackPastTheListLeavesTheFirstTrackCurrent() throws Exception {
        // 9 lies past the four tracks. prev then play is expected to start row 0, which shows that
        // no track past the list became current.
        launch(new Intent().putExtra("AutoPlayTrack", 9));
        screen.findViewById(R.id.prev).performClick();
        screen.findViewById(R.id.play).performClick();
        until(0);
    }

    @Test
    public void aShufflingPlaylistFromAnExpansionPlaysByAnOrderOfItsOwn() throws Exception {
        // Stored before launch, so the expanded playlist arrives already shuffling.
        Host.app().getSharedPreferences("com.galtetro.kamela.AudioActivity", 0).edit()
                .putString("PLAYLIST_MODE", "SHUFFLE").commit();
        launch(null);
        tap(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Host.FILE_MILLIS + 100));
        List<Integer> order = service.getPlaylist().shuffleOrder;
        int next = order.indexOf(1) + 1;
        // Expects the entry after row 1 in the playlist's own order. If row 1 is last, the index
        // stays at 1 because playback stops there.
        assertEquals(next < order.size() ? order.get(next) : 1, service.getPlaylist().getCurrentIndex());
    }
}
