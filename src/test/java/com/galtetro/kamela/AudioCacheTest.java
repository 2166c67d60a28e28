/*
 * Robolectric tests of the download cache. Each test starts Host and gets the AudioCacheService.
 * It then drives downloads, cancels, deletions and cache-file loads through the screen's context
 * menu or by starting services with intents. Host.until polls until a cache item reaches the
 * awaited status. Helpers read and write files in the app's files folder, and cached fakes a
 * downloaded file by writing it to the cache folder and marking it cached. Several tests end by
 * checking that the service left the foreground and that no download files remain.
 */
package com.galtetro.kamela;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.ContextMenu;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The download cache's jobs: the screen's context menu and AudioCacheService's intents drive
 * FileDownloader, AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater against the stand-in
 * radio server. Rows 2 and 3 of the sample playlist are the server's interview and live stream.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix of the action and extra names the services read.
     */
    private static final String X = "com.galtetro.kamela.";
    private static final String INTERVIEW = "http://localhost:8408/interview.mp3";
    private static final String LIVE = "http://localhost:8408/live";
    private Audio408566 activity;
    private AudioCacheService cache;

    /**
     * Runs before every test, so each test starts with its own app and cache service; tests that
     * need the screen launch it themselves.
     */
    @Before
    public void setUp() throws Exception {
        Host.start();
        cache = Host.service(AudioCacheService.class);
    }

    /**
     * Chooses the entry of the group in the row's context menu, as the screen builds it.
     */
    private boolean menu(int group, int row) {
        // The screen builds the menu itself, so group ids match what a user would see; the first
        // entry in the group is chosen.
        ContextMenu menu = new ContextMenuBuilder(activity);
        activity.onCreateContextMenu(menu, row);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) return activity.onContextItemSelected(menu.getItem(i));
        }
        // A missing group fails the test, naming the group and the row.
        throw new AssertionError("No entry " + group + " for row " + row);
    }

    private void send(String action, String extra, String value) {
        // For example, send("DOWNLOAD", "FROM_URI", LIVE) sends action X +
        // "AudioCache.action.DOWNLOAD" with extra X + "extra.FROM_URI" set to LIVE.
        Intent intent = new Intent(X + "AudioCache.action." + action, null, Host.app(), AudioCacheService.class);
        Host.app().startService(intent.putExtra(X + "extra." + extra, value));
    }

    private void until(String key, CacheItem.Status status) throws Exception {
        Host.until(key + " " + status, () -> cache.getItem(key).status == status);
    }

    private static File file(String name) {
        // Resolves the name in the app's private files folder, where audio_cache.dat and the other
        // cache files are kept.
        return Host.app().getFileStreamPath(name);
    }

    private static void write(File file, String text) throws IOException {
        // Parent folders are created first so a file can be written into a cache folder that does
        // not exist yet.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // A missing file reads as empty, so a poll can wait for a file that has not been
            // written yet.
            return "";
        }
    }

    /** A downloaded file of key in the cache folder, and its entry. */
    private File cached(String key) throws IOException {
        // The file is named 1_ plus the key's hash code in the cache folder; setPath and
        // setItemCached then make the cache report the key as cached.
        File file = new File(cache.cacheMap.getDirectory(), "1_" + key.hashCode());
        write(file, "mp3");
        cache.cacheMap.setPath(key, file.getPath());
        cache.setItemCached(key, true);
        return file;
    }

    private String[] downloads() {
        String[] names = new File(cache.cacheMap.getDirectory()).list();
        // list returns null when the folder does not exist, which counts as no downloads.
        return names != null ? names : new String[0];
    }

    @Test
    public void downloadFromMenuIsCachedAndSaved() throws Exception {
        activity = Host.launch(null);
        // Group 12 on row 2 requests the interview's download.
        assertTrue(menu(12, 2));
        until(INTERVIEW, CacheItem.Status.DOWNLOADED);
        assertTrue(cache.isCached(INTERVIEW));
        File downloaded = new File(cache.getItemPath(INTERVIEW));
        // The downloaded file must be exactly 47655 bytes long.
        assertEquals(47655, downloaded.length());
        // Saving happens after the download, so the test waits for the saved line: key, file name,
        // cached flag and status, separated by tabs.
        Host.until("audio_cache.dat saved", () -> read(file("audio_cache.dat"))
                .contains(INTERVIEW + "\t" + downloaded.getName() + "\ttrue\tDOWNLOADED"));
        // The service leaves the foreground once the download has ended.
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void refusedTypeMissingFileAndBrokenTransferEndInErrorWithNoFile() throws Exception {
        // A one-connection local server promises 100000 bytes but sends 40000 and closes, so the
        // transfer breaks partway through.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try (Socket socket = server.accept()) {
                    socket.getOutputStream().write(("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\n"
                            + "Content-Length: 100000\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                    socket.getOutputStream().write(new byte[40000]);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }).start();
            // All three failures are requested before any is awaited, so they are handled in one
            // batch.
            String[] failing = {"http://localhost:8408/page.html", "http://localhost:8408/missing.mp3",
                    "http://127.0.0.1:" + server.getLocalPort() + "/broken.mp3"};
            for (String address : failing) send("DOWNLOAD", "FROM_URI", address);
            for (String address : failing) until(address, CacheItem.Status.ERROR);
        }
        // None of the failures leaves a file in the cache folder, the partial transfer included.
        assertEquals(0, downloads().length);
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void cancelStopsRunningAndQueuedDownloads() throws Exception {
        activity = Host.launch(null);
        // The live download keeps the downloader busy, so the interview requested next has to wait
        // as QUEUED.
        send("DOWNLOAD", "FROM_URI", LIVE);
        until(LIVE, CacheItem.Status.DOWNLOADING);
        assertTrue(menu(12, 2));
        until(INTERVIEW, CacheItem.Status.QUEUED);
        NotificationManager notifications = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits for progress above 0 in the download notification, so the cancels hit a transfer
        // that is already running.
        Host.until("progress shown", () -> {
            Notification shown = shadowOf(notifications).getNotification(R.id.audio_download_notification);
            return shown != null && shown.extras.getInt(Notification.EXTRA_PROGRESS) > 0;
        });
        // Group 13 cancels; row 2 is queued and row 3 is running, so both kinds of cancel are
        // covered.
        assertTrue(menu(13, 2));
        assertTrue(menu(13, 3));
        until(LIVE, CacheItem.Status.CANCELLED);
        until(INTERVIEW, CacheItem.Status.CANCELLED);
        // The partly downloaded live file is removed as well.
        assertEquals(0, downloads().length);
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void cancelSparesADownloadRequestedAfterIt() throws Exception {
        // The cancel is stamped now and the download now + 1, so the download counts as newer and
        // must not be cancelled.
        long now = System.currentTimeMillis();
        Intent cancel = new Intent(X + "FileDownloader.action.CANCEL", null, Host.app(), FileDownloader.class);
        Host.app().startService(cancel.putExtra(X + "extra.FROM_URI", INTERVIEW).putExtra(X + "extra.TIMESTAMP", now));
        Intent download = new Intent(Host.app(), FileDownloader.class).putExtra(X + "extra.FROM_URI", INTERVIEW)
                .putExtra(X + "extra.TO_PATH", file("later.mp3").getPath()).putExtra(X + "extra.TIMESTAMP", now + 1);
        // AUDIO_CACHE_FILENAME names the cache file in which the downloader records the result.
        Host.app().startService(download.putExtra(X + "extra.AUDIO_CACHE_FILENAME", cache.currentFile));
        until(INTERVIEW, CacheItem.Status.DOWNLOADED);
    }

    @Test
    public void deleteRemovesTheFileAndTheCachedMark() throws Exception {
        activity = Host.launch(null);
        File interview = cached(INTERVIEW);
        // Group 19 deletes the row's download.
        assertTrue(menu(19, 2));
        Host.until("deleted", () -> !cache.isCached(INTERVIEW));
        assertFalse(interview.exists());
        // The service may end before the background deletion does.
        File again = cached(INTERVIEW);
        assertTrue(menu(19, 2));
        // Ending the service right after the request checks that the deletion still completes.
        Host.end(AudioCacheService.class);
        Host.until("deleted again", () -> !again.exists());
        Host.settle();
    }

    @Test
    public void aRequestThatStartsNoDownloadLeavesNoNotification() throws Exception {
        cached(INTERVIEW);
        // The item is already cached, so this request must start no download and post no
        // foreground notification.
        send("DOWNLOAD", "FROM_URI", INTERVIEW);
        Host.settle();
        assertNull(shadowOf(cache).getLastForegroundNotification());
    }

    @Test
    public void aDownloadedRowOffersDeleteInsteadOfDownload() throws Exception {
        activity = Host.launch(null);
        cached(INTERVIEW);
        List<Integer> groups = new ArrayList<>();
        ContextMenu menu = new ContextMenuBuilder(activity);
        activity.onCreateContextMenu(menu, 2);
        for (int i = 0; i < menu.size(); i++) groups.add(menu.getItem(i).getGroupId());
        assertTrue(groups.contains(19));
        assertFalse(groups.contains(11) || groups.contains(12));
    }

    @Test
    public void aFileDeletedBeforeAColdStartIsNoLongerCached() throws Exception {
        // The saved line names gone.mp3, which is not in the cache folder; the sync at launch
        // keeps the item but clears its cached mark.
        write(file("audio_cache.dat"), INTERVIEW + "\tgone.mp3\ttrue\tDOWNLOADED\t0\n");
        activity = Host.launch(null);
        Host.until("the sync", () -> cache.hasItem(INTERVIEW) && !cache.isCached(INTERVIEW));
    }

    @Test
    public void cacheFilesAreLoadedMergedSavedAndReloaded() throws Exception {
        // A leftover cache file of another name is merged into the active cache, then deleted and
        // marked not found.
        String leftover = "Audio408566_cache.dat";
        write(new File(cache.cacheMap.getDirectory(), "saved.mp3"), "mp3");
        write(file("audio_cache.dat"), INTERVIEW + "\tsaved.mp3\ttrue\tDOWNLOADED\t0\n");
        // The leftover's NONE line must not override the interview's DOWNLOADED line already
        // loaded, and its live line brings progress 1500.
        write(file(leftover), INTERVIEW + "\t\tfalse\tNONE\t0\n" + LIVE + "\t\tfalse\tSTOPPED\t1500\n");
        activity = Host.launch(null);
        // The merge is done once the live item's progress has arrived and the leftover file is
        // gone.
        Host.until("merged", () -> cache.getItem(LIVE).progress == 1500 && !file(leftover).exists());
        assertTrue(cache.isCached(INTERVIEW));
        assertTrue(AudioCacheService.isNotFound(Host.app(), leftover));

        // Marked not found, a new leftover is not read again.
        write(file(leftover), "http://localhost:8408/other.mp3\t\tfalse\tNONE\t0\n");
        Intent merge = new Intent(Host.app(), AudioCacheLoader.class).putExtra(X + "extra.FILENAME", leftover);
        // Because the name is marked not found, the loader skips it: the file stays and its item
        // is not added.
        Host.app().startService(merge.putExtra(X + "extra.MERGE_AND_DELETE", true));
        Host.settle();
        assertTrue(file(leftover).exists());
        assertFalse(cache.hasItem("http://localhost:8408/other.mp3"));

        cache.setItemStatus(LIVE, CacheItem.Status.PAUSED);
        // An empty FILENAME saves to the active file, audio_cache.dat.
        send("SAVE_CACHE", "FILENAME", "");
        Host.until("saved", () -> read(file("audio_cache.dat")).contains(LIVE + "\t\tfalse\tPAUSED\t1500"));

        // Appending a line and loading the active file again adds the new item and keeps the
        // cached mark loaded earlier.
        write(file("audio_cache.dat"), read(file("audio_cache.dat")) + "http://localhost:8408/new.mp3\t\tfalse\tQUEUED\t0\n");
        send("LOAD_CACHE", "FILENAME", "audio_cache.dat");
        until("http://localhost:8408/new.mp3", CacheItem.Status.QUEUED);
        assertTrue(cache.isCached(INTERVIEW));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedInThatFile() throws Exception {
        // other.dat is the active file when the download is requested.
        cache.setActiveFile("other.dat", false);
        assertTrue(cache.downloadFile(INTERVIEW));
        // Binding switches the service to audio_cache.dat before the download runs.
        activity = Host.launch(null);
        // The updater's reply ends the download the service counts.
        Host.until("download ended", () -> shadowOf(cache).isForegroundStopped());
        // Reads other.dat straight from disk to check that the download was recorded there and not
        // in audio_cache.dat.
        AudioCacheMap other = AudioCacheMap.read(new ByteArrayInputStream(Files.readAllBytes(file("other.dat").toPath())), null);
        assertTrue(other.isCached(INTERVIEW));
        assertEquals(CacheItem.Status.DOWNLOADED, other.getStatus(INTERVIEW));
        assertEquals(47655, new File(other.getPath(INTERVIEW)).length());
        assertEquals("audio_cache.dat", cache.currentFile);
    }

    @Test
    public void cacheSyncOnBindFollowsFilesQueueAndPlayer() throws Exception {
        activity = Host.launch(null);
        // The live entry is marked cached but its file is deleted, so the sync must clear the
        // mark.
        cached(LIVE).delete();
        // A PLAYING item with nothing in the player must become STOPPED, and the QUEUED interview
        // must resume and finish downloading.
        cache.setItemStatus(LIVE, CacheItem.Status.PLAYING);
        cache.setItemStatus(INTERVIEW, CacheItem.Status.QUEUED);
        // Bound again, the screen runs CacheSyncTask; the player plays nothing.
        Host.controller.pause().stop();
        Host.controller.start().resume();
        until(INTERVIEW, CacheItem.Status.DOWNLOADED);
        assertTrue(cache.isCached(INTERVIEW));
        assertFalse(cache.isCached(LIVE));
        assertEquals(CacheItem.Status.STOPPED, cache.getItem(LIVE).status);
    }
}
