package com.galtetro.kamela;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.galtetro.kamela.Playlist.PlaylistExpander;
import com.galtetro.kamela.Playlist.PlaylistExpander.ExpanderState;
import com.galtetro.kamela.Playlist.PlaylistStore;
import com.galtetro.kamela.Playlist.PlaylistStore.StoreState;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio408566_PlaylistManager extends IntentService {

    /**
     * The status of a PlaylistManager.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The local broadcast manager.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * The playlist store used for loading or saving the playlist.
     * <p>Used both when loading and when saving.</p>
     */
    private volatile PlaylistStore loader;

    /**
     * The playlist expander used for expanding the loaded playlist.
     */
    private volatile PlaylistExpander expander;

    /**
     * Flag indicating that loading or expanding was cancelled.
     */
    private volatile boolean cancelled;

    /**
     * The playlist that was most recently loaded or expanded
     */
    private static Playlist currentPlaylist;

    /**
     * Creates the service and names its worker thread.
     */
    public Audio408566_PlaylistManager() {
        super("Audio408566_PlaylistManager");
    }

    /**
     * Creates an Intent with the LOAD action.
     *
     * <p>Used by client to launch this service to load a playlist.</p>
     *
     * @param context The context to send the intent from.
     * @param filename The name of the file containing the serialized playlist.
     *
     * @return The newly created Intent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(
                "com.galtetro.kamela.Audio408566.PlaylistManager.action.LOAD",
                null, context, Audio408566_PlaylistManager.class);
        intent.putExtra("com.galtetro.kamela.PlaylistManager.extra.FILENAME", filename);
        // Zero disables the freshness check in loadPlaylist. The one-day default in onHandleIntent
        // applies only when this extra is absent.
        intent.putExtra("com.galtetro.kamela.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Attempts to load a playlist from a file.
     *
     * <p>The playlist is first read from local storage into the playlist
     * loader. Next, the loaded playlist's timestamp is checked for
     * freshness. Finally, the loader's data is copied into a new playlist.</p>
     *
     * @param filename The name of the file to load.
     * @param maxAgeMillis The maximum age of the stored playlist; not checked
     *                     if zero or less.
     * @return The playlist. If interrupted or cannot load a valid playlist,
     * returns null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        PlaylistStore loader = new PlaylistStore();
        // Published to the field before reading so onStartCommand and onDestroy can mark this
        // store CANCELLED while read() runs.
        this.loader = loader;
        if (loader != null) {
            PlaylistStatus status = PlaylistStatus.ERROR_LOADING;
            try {
                long loadTime = System.currentTimeMillis();

                // Read all data from file
                loader.read(this, filename);

                // If loading was aborted, data will be marked
                if (!loader.isCancelled() &&
                        (loader.state != StoreState.FAILED)) {

                    // Verify playlist timestamp
                    long ageMillis = loadTime - loader.timestamp;
                    // The check runs only for a positive limit. A negative age means the stored
                    // timestamp is later than the read time and also counts as stale. Example:
                    // loadTime 1,000,000, timestamp 900,000, age 100,000; fresh under the
                    // 86,400,000 default.
                    if (maxAgeMillis > 0 &&
                            (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = new Playlist(loader, this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.playlistLoaded(playlist);
                    return playlist;
                } else {
                    // Loading interrupted or failed. No playlist.
                    return playlist;
                }

            } catch (FileNotFoundException e) {
                status = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Reached only through an exception. A missing file gives NOT_FOUND and any other
            // IOException gives ERROR_LOADING. FileNotFoundException is a subclass of IOException,
            // so its catch must stay first.
            setStatus(status);
        }
        return playlist;
    }

    /**
     * Reads the status of the playlist manager from the PlaylistManager's
     * preferences.
     *
     * @param caller The context used to retrieve the preferences.
     * @return The status that was read.
     */
    static PlaylistStatus readStatus(ContextWrapper caller) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = caller.getSharedPreferences(
                "com.galtetro.kamela.Audio408566.PlaylistManager", MODE_PRIVATE);
        if (pref != null) {
            if (pref.contains("STATUS")) {
                // The stored string must be a PlaylistStatus constant name; valueOf throws
                // IllegalArgumentException otherwise.
                status = PlaylistStatus.valueOf(
                        pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Returns the prefix to be added to action name constants.
     *
     * @return The prefix string.
     */
    public static String getActionPrefix() {
        return "com.galtetro.kamela.Audio408566.PlaylistManager.";
    }

    /**
     * Sets the playlist loaded by the playlist manager.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio408566_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Saves a playlist to a file.
     *
     * <p>Interruption: If the service is interrupted
     * before writing is finished, the file will not be deleted.</p>
     *
     * @param playlist The playlist to save. If null, or if the filename is
     *                 null or empty, an error is reported.
     */
    @SuppressWarnings("ThrowFromFinallyBlock")
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null
                || filename == null
                || "".equals(filename)) {
            // Set before broadcasting so the error intent reports ERROR_SAVING. A null filename
            // leaves the FILENAME extra out.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces any store left from loading so a CANCEL can reach the store being written.
        // onDestroy leaves it alone while the status is SAVING.
        this.loader = new PlaylistStore(playlist);
        PlaylistStore loader = this.loader;
        if (loader == null) return;

        try {
            loader.state = StoreState.WRITING;
            DataOutputStream stream = null;
            try {
                stream = new DataOutputStream(new BufferedOutputStream(
                        openFileOutput(filename, MODE_PRIVATE)));
                loader.write(stream);
                loader.state = StoreState.WRITTEN;
            } catch (IOException e) {
                loader.state = StoreState.FAILED;
                // Rethrown so the outer catch sets ERROR_SAVING and broadcasts the error. The
                // finally block still flushes and closes first, and an IOException from flush or
                // close also lands in the outer catch.
                throw e;
            } finally {
                if (stream != null) {
                    try {
                        stream.flush();
                    } finally {
                        stream.close();
                    }
                }
            }
            // Sent only after the stream has been flushed and closed without error.
            setStatus(PlaylistStatus.SAVED);
            Intent saved = new Intent();
            saved.setAction("com.galtetro.kamela.Audio408566.PlaylistManager.broadcast.PLAYLIST_SAVED");
            saved.addCategory(Intent.CATEGORY_DEFAULT);
            saved.putExtra("com.galtetro.kamela.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(saved);
            return;

        } catch (IOException e) {
            e.printStackTrace();
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Writes the status of the playlist manager to the PlaylistManager's
     * preferences.
     *
     * @param newStatus The status to write.
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The field is updated as well because broadcastError and the NOT_LOADED broadcast read it
        // rather than the preferences.
        status = newStatus;
        SharedPreferences pref = getSharedPreferences(
                "com.galtetro.kamela.Audio408566.PlaylistManager", MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                // commit writes synchronously, so readStatus called from another component sees
                // the new value once this returns.
                editor.commit();
            }
        }
    }

    /**
     * Sends a broadcast for an error that occurred in the PlaylistManager.
     *
     * @param filename Optional. The filename of the playlist involved.
     *                 Ignored if null, otherwise used to populate the
     *                 filename extra.
     * @param playlistId Optional. The playlist id of the playlist involved.
     *                 Ignored if null, otherwise used to populate the
     *                 playlist id extra.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent error = new Intent();
        error.setAction("com.galtetro.kamela.Audio408566.PlaylistManager.broadcast.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra("com.galtetro.kamela.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            error.putExtra("com.galtetro.kamela.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            error.putExtra("com.galtetro.kamela.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(error);
    }

    /**
     * Returns the currently loaded or expanded playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Whether the playlist manager is currently expanding a playlist.
     */
    static boolean isExpanding(ContextWrapper caller) {
        // These read the shared preferences rather than the status field, so callers outside the
        // service see the last committed status.
        return (readStatus(caller) ==
                PlaylistStatus.EXPANDING);
    }

    /**
     * Whether the playlist manager is currently loading a playlist.
     */
    static boolean isLoading(ContextWrapper caller) {
        PlaylistStatus status =readStatus(caller);
        // EXPANDING counts as loading.
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    /**
     * Whether the playlist manager is currently saving a playlist.
     */
    static boolean isSaving(ContextWrapper caller) {
        PlaylistStatus status =readStatus(caller);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    /**
     * onCreate() - called by the system to create a service.
     *
     * <p>Also used for initialization.</p>
     *
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * onDestroy() - called by the system to destroy a service.
     */
    @Override
    public void onDestroy() {
        // A store in READING or WRITING is marked cancelled unless a save is in progress. An
        // expander that is READY or RUNNING is cancelled on every destroy.
        if (    status != PlaylistStatus.SAVING &&
                loader != null &&
                ((loader.state == StoreState.READING)
                || (loader.state == StoreState.WRITING))) {
            loader.state = StoreState.CANCELLED;
        }
        if (    expander != null &&
                ((expander.state == ExpanderState.READY)
                || (expander.state == ExpanderState.RUNNING))) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handles action Request in the provided background thread.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;

        final String action = intent.getAction();
        // IntentService handles one intent at a time on its worker thread, so a LOAD, EXPAND and
        // SAVE never overlap.
        if ("com.galtetro.kamela.Audio408566.PlaylistManager.action.LOAD".equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(
                    "com.galtetro.kamela.PlaylistManager.extra.FILENAME");
            final long maxAgeMillis = intent.getLongExtra(
                    "com.galtetro.kamela.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    24 * 60 * 60 * 1000);
            if (filename == null || "".equals(filename)) {
                // setStatus must run before broadcastError, which copies the status field into the
                // STATUS extra. An empty filename is still sent as an extra; a null one is
                // omitted.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // Checked after loadPlaylist returns, so a cancel that arrives after a successful read
            // still wins. The LOADED broadcast is not sent and currentPlaylist is not replaced,
            // although AudioService.playlistLoaded may already have run.
            if (cancelled || (loader != null && loader.isCancelled() ||
                    (expander != null && expander.isCancelled()))) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                if (playlist != null) {
                    currentPlaylist = playlist;
                    Intent loaded = new Intent();
                    loaded.setAction("com.galtetro.kamela.Audio408566.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    loaded.addCategory(Intent.CATEGORY_DEFAULT);
                    loaded.putExtra("com.galtetro.kamela.PlaylistManager.extra.FILENAME", filename);
                    loaded.putExtra("com.galtetro.kamela.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(loaded);
                }
            } else {
                // Broadcast error from LOADING.
                Intent notLoaded = new Intent();
                notLoaded.setAction("com.galtetro.kamela.Audio408566.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                // Carries whatever loadPlaylist left behind: STALE, NOT_FOUND, ERROR_LOADING, or
                // LOADING when the read was interrupted or failed without an exception.
                notLoaded.putExtra("com.galtetro.kamela.PlaylistManager.extra.STATUS", status.name());
                notLoaded.putExtra("com.galtetro.kamela.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(notLoaded);
            }

        } else if ("com.galtetro.kamela.Audio408566.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // currentPlaylist is static and holds whatever the last LOAD, EXPAND or
            // setCurrentPlaylist left. If it is null, the error is broadcast with neither filename
            // nor id.
            Playlist loaded = currentPlaylist;
            if (loaded != null) {
                String playlistId = loaded.id;
                Playlist expanded = null;
                // All four resource ids must be supplied. The default of 0 is not a valid resource
                // id, and getStringArray throws Resources.NotFoundException for it.
                final int filesResId =
                        intent.getIntExtra("com.galtetro.kamela.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId =
                        intent.getIntExtra("com.galtetro.kamela.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId =
                        intent.getIntExtra("com.galtetro.kamela.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId =
                        intent.getIntExtra("com.galtetro.kamela.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.galtetro.kamela.PlaylistManager.extra.FILENAME");
                // Only an empty filename turns saving off here. A missing one still allows it, and
                // savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) &&
                        intent.getBooleanExtra("com.galtetro.kamela.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                // A cancel seen before expansion starts means no expander is created.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, loaded.id);
                } else if (loaded != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // Stored in the field before the arrays are read so onStartCommand or
                        // onDestroy can cancel it during addTracks/build.
                        expander = new PlaylistExpander(
                                loaded.id, loaded.items);
                        if (expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            PlaylistExpander playlistExpander = expander;
                            playlistExpander.title = loaded.title;
                            playlistExpander.description = loaded.description;
                            playlistExpander.author = loaded.author;
                            playlistExpander.createdMillis = loaded.createdMillis;
                            expanded = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Checked before the result is used, so a cancelled expansion never replaces
                // currentPlaylist and never triggers a save.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    AudioService.playlistExpanded(expanded);

                    if (expanded != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction("com.galtetro.kamela.Audio408566.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the loaded one only here, just before its
                        // id is broadcast, so a following SAVE or EXPAND works on it.
                        currentPlaylist = expanded;
                        expandedIntent.putExtra("com.galtetro.kamela.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                        broadcastManager.sendBroadcast(expandedIntent);
                    }
                    // savePlaylist sets SAVING, which overwrites EXPANDED, and then sends its own
                    // SAVED or ERROR broadcast.
                    if (saveAfterExpanding) {
                        savePlaylist(expanded, filename);
                        return;
                    }
                } else {
                    // Broadcast expansion error.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

            } else {
                // Broadcast error
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }

        } else if ("com.galtetro.kamela.Audio408566.PlaylistManager.action.SAVE".equals(action)) {
            // savePlaylist sets SAVING again on success or ERROR_SAVING when the playlist or
            // filename is missing.
            setStatus(PlaylistStatus.SAVING);
            Playlist playlist = currentPlaylist;
            String filename = intent.getStringExtra("com.galtetro.kamela.PlaylistManager.extra.FILENAME");
            savePlaylist(playlist, filename);
            return;

        } else if ("com.galtetro.kamela.Audio408566.PlaylistManager.action.CANCEL".equals(action)) {
            // Will be handled by onStartCommand()
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so cancellation takes effect while
        // the worker is still busy with an earlier request. The fields are volatile so the worker
        // sees the change.
        if (intent != null &&
                "com.galtetro.kamela.Audio408566.PlaylistManager.action.CANCEL".equals(
                intent.getAction())
        ) {
            cancelled = true;
            if (loader != null) loader.state = StoreState.CANCELLED;
            if (expander != null) expander.cancel();
            stopSelf();
        }
        // The CANCEL intent is still queued. onHandleIntent treats it as a no-op.
        return super.onStartCommand(intent, flags, startId);
    }
}
