/*
 * Keeps a cache map of downloaded audio files, keyed by server path, for one map file at a time,
 * and coordinates separate worker services that download files, load and save maps, and update
 * maps that are not current. Callers start work through onStartCommand actions or the
 * AudioCacheControl methods. The workers report back through local broadcasts, which four inner
 * receivers turn into map status changes and re-broadcasts under the AudioCache action names.
 * Shared state includes a static registry of maps by file name, the current map and its file name,
 * the names of the file being saved and the file being loaded, and a set and a count of running
 * downloads. The count keeps the service in the foreground, and when it reaches zero the current
 * map is saved if it changed and foreground mode ends.
 */
package com.galtetro.kamela;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheControl {
    /**
     * Registry of maps by map file name, static so that every instance of this class sees it. It
     * is created on the first registration, so getMap returns null until then.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Name of the map file whose save was started most recently. startSaving refuses a second save
     * of this name, and saver results for any other name are ignored.
     */
    private String savingFile;
    /**
     * Name of the map file whose load was started most recently. Loader CANCELLED, FILE_NOT_FOUND
     * and plain ERROR results count only when they match it.
     */
    private String loadingFile;
    /**
     * Name of the map file that cacheMap belongs to. Each download is tagged with it, and
     * FileDownloaderReceiver compares the tag with it to decide whether a result concerns the
     * current map.
     */
    String currentFile = "";
    /**
     * A file to load once the running save ends. Each saver result handler loads it and then
     * resets it to empty, and loadFile also clears it when it starts loading that name.
     */
    private String pendingFile = "";
    /**
     * Stamped on every status change and on every successful load. hasUnsavedChanges compares it
     * with lastSavedTime.
     */
    private long lastActivityTime;
    /**
     * Holds the start time of the last completed save, not its end time, so changes made while
     * that save was running still count as unsaved.
     */
    private long lastSavedTime;
    /**
     * When the running save started; a SAVED result stamps lastSavedTime with it.
     */
    private long saveStartTime;
    /**
     * Count of downloads started by download() that have not finished. Every decrement clamps it
     * at zero, so a surplus result cannot drive it negative.
     */
    private int activeDownloads;
    /**
     * Server paths of downloads in progress. The field is null when nothing is pending, rather
     * than an empty set; addPending creates the set and the handlers set it back to null once it
     * is emptied.
     */
    private Set<String> pendingDownloads;

    private NotificationManager notificationManager;
    /**
     * Built once and reused, so each PROGRESS update changes the same builder and notification.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Given to every map this service makes current. Deletions that the map performs itself are
     * reported as DELETED on success or as ERROR with a message on failure.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String serverPath, String localPath, boolean success) {
            if (success)
                broadcastDeleted(serverPath, localPath);
            else broadcastErrorMessage(serverPath, getString(R.string.unable_to_delete_file, localPath));
        }
    };
    /**
     * The current map. setActiveFile and a merge-and-delete load replace it, and onDestroy sets it
     * to null, which is why the accessor methods copy it into a local and check for null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

    /**
     * App-local broadcast manager, set in onCreate. Every broadcast helper and every receiver
     * registration goes through it, so none of them can run before onCreate.
     */
    LocalBroadcastManager broadcaster;

    /**
     * Each receiver is created and registered in onCreate only while its field is null, then
     * unregistered and set back to null in onDestroy.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Optional listener that receives every status change after mapStatusListener has broadcast
     * it.
     */
    private StatusListener statusListener;
    /**
     * Installed on every map that becomes current. It turns each item status change into a
     * STATUS_CHANGE broadcast that carries the status name and the server path.
     */
    private StatusListener mapStatusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String fileName, CacheItem.Status status) {
            // The stamp marks the map as changed, so that the next saveCurrent writes it.
            lastActivityTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.galtetro.kamela.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.galtetro.kamela.extra.STATUS", status.name());
            intent.putExtra("com.galtetro.kamela.extra.FILE", fileName);
            broadcaster.sendBroadcast(intent);

            if (statusListener != null)
                statusListener.onStatusChanged(fileName, status);
        }
    };

    /**
     * A null or empty name is ignored. A null map removes the name's entry instead of storing it,
     * which matters because ConcurrentHashMap rejects null values.
     */
    public static void registerMap(String fileName, AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
            if (cacheMaps != null) {
                if (cacheMap != null) cacheMaps.put(fileName, cacheMap);
                else cacheMaps.remove(fileName);
            }
        }
    }

    /**
     * Reads the flag that markNotFound sets in the service's private "AudioCacheService"
     * preferences, under the key "notfound_" plus the file name. It returns false when the name is
     * empty or the flag was never set.
     */
    static boolean isNotFound(final Context context, String fileName) {
        boolean result = false;

        int len = fileName.length();
        if (len > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (preferences != null) {
                result = preferences.getBoolean("notfound_" + fileName, false);
            }
        } /* len > 0 */

        return result;
    }

    /**
     * Starts a save only when something has changed since the last completed save. startSaving
     * then also ignores an empty currentFile.
     */
    private void saveCurrent() {
        if (hasUnsavedChanges()) {
            startSaving(currentFile, cacheMap);
        } /* last activity more recent than last save */
    }

    /**
     * Skips a null or empty name, a null map, or a name that is already being saved. The intent
     * carries only the file name, so the map is registered under that name first. ContextCompat
     * starts the saver as a foreground service on API 26 and later and as a plain service before
     * that.
     */
    private void startSaving(String fileName, AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length() > 0 && cacheMap != null
                && (! fileName.equals(savingFile))) {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            registerMap(fileName, cacheMap);
            intent.putExtra("com.galtetro.kamela.extra.FILENAME", fileName);
            savingFile = fileName;
            // The time is taken before the saver starts, so any activity that follows counts as
            // newer than this save.
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(AudioCacheService.this, intent);
        } /* fileName != null && length > 0 && not already saving */
    }

    /**
     * Returns null for a null or empty name, for an unregistered name, or when nothing has been
     * registered yet.
     */
    public static AudioCacheMap getMap(String fileName) {
        AudioCacheMap result = null;
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps != null) {
                result = cacheMaps.get(fileName);
            } /* cacheMaps != null */
        } /* fileName != null && length > 0 */
        return result;
    }

    /**
     * Sets the flag that isNotFound reads. apply() writes it asynchronously, but later reads
     * through the same preferences object already see the new value.
     */
    private static void markNotFound(final Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                } /* editor != null */
            } /* preferences != null */
        } /* fileName != null && length > 0 */
    }

    /**
     * Strictly greater: an activity stamped in the same millisecond as the save start counts as
     * saved.
     */
    private boolean hasUnsavedChanges() { return lastActivityTime > lastSavedTime; }

    /* file name part of a path, after the last '/' or '\' */
    private static String local_path_to_shortname(String localPath) {
        if (localPath == null) return "";
        // Examples: "/data/audio/a.mp3" gives "a.mp3", and "C:\x\y.ogg", which has no '/', gives
        // "y.ogg". A path with both kinds of separator is cut at its last '/' only, so "a\b/c\d"
        // gives "c\d", and a path with no separator is returned unchanged.
        int lastSeparator = localPath.lastIndexOf('/');
        if (lastSeparator < 0) lastSeparator = localPath.lastIndexOf('\\');
        if (lastSeparator >= 0) {
            lastSeparator++;
            localPath = localPath.substring(lastSeparator);
        }
        return localPath;
    }

    /**
     * Handles results from AudioCacheUpdater, which the downloader receiver starts for downloads
     * that finished under another map's name. A result whose key is still pending removes that key
     * and lowers the download count, and at zero the current map is saved and foreground mode
     * ends.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // On SAVED the autoplay intent is fired first if one was requested, and a DOWNLOADED
            // broadcast goes out whether or not the key was pending.
            if ("com.galtetro.kamela.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String cacheKey = intent.getStringExtra("com.galtetro.kamela.extra.KEY");
                if ((cacheKey != null) && (cacheKey.length() > 0)) {
                    String path = intent.getStringExtra("com.galtetro.kamela.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.galtetro.kamela.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent pi = intent.getParcelableExtra("com.galtetro.kamela.extra.AUTOPLAY_INTENT");
                        if (pi != null) {
                            // A cancelled PendingIntent is ignored, so playback simply does not
                            // start and the rest of the result is still handled.
                            try { pi.send(); }
                            catch (PendingIntent.CanceledException err) {}
                        } /* pi != null */
                    } /* autoplay */

                    if (isPending(cacheKey)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(cacheKey);
                            // Setting the field back to null keeps the rule that null means
                            // nothing is pending.
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        } /* pendingDownloads != null */

                        broadcastDownloaded(cacheKey, path);

                        // The count is clamped, then the current map is saved before leaving the
                        // foreground. stopForeground(true) also removes the download notification.
                        activeDownloads --;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveCurrent();

                            stopForeground(true);
                        } /* activeDownloads <= 0 */
                    } /* pending */

                    else {
                        broadcastDownloaded(cacheKey, path);
                    } /* background */
                } /* cache key */
            } /* saved */

            else if ("com.galtetro.kamela.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String cacheKey = intent.getStringExtra("com.galtetro.kamela.extra.KEY");
                if ((cacheKey != null) && (cacheKey.length() > 0)) {
                    if (isPending(cacheKey)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(cacheKey);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        } /* pendingDownloads != null */

                        activeDownloads --;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveCurrent();

                            stopForeground(true);
                        } /* activeDownloads <= 0 */
                    } /* pending */

                } /* cache key */
            } /* cancelled */

            else if ("com.galtetro.kamela.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String cacheKey = intent.getStringExtra("com.galtetro.kamela.extra.KEY");
                if ((cacheKey != null) && (cacheKey.length() > 0)) {
                    if (isPending(cacheKey)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(cacheKey);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        } /* pendingDownloads != null */

                        activeDownloads --;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveCurrent();

                            stopForeground(true);
                        } /* activeDownloads <= 0 */
                    } /* pending */

                } /* cache key */
            } /* error */
        }
    }

    /**
     * Handles results from AudioCacheSaver. Only results for savingFile count, so a late result
     * from an earlier save of another name is dropped. Every counted result clears savingFile and
     * then starts the deferred load in pendingFile, if there is one.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.galtetro.kamela.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.galtetro.kamela.extra.FILENAME");
                if (fileName != null) {
                    if (fileName.equals(savingFile)) {
                        // Example: a save starts at 1000, a status change comes at 1500 and SAVED
                        // arrives at 2000. lastSavedTime becomes 1000, which is below 1500, so the
                        // map still counts as unsaved.
                        lastSavedTime = saveStartTime;
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.galtetro.kamela.AudioCache.broadcast.SAVED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.galtetro.kamela.extra.FILENAME", fileName);
                        broadcaster.sendBroadcast(broadcast);
                        // Clearing the name lets a later save of the same file start.
                        savingFile = "";

                        if (pendingFile != null && pendingFile.length() > 0) {
                            loadFile(pendingFile);
                            // Cleared here as well, since loadFile skips the name, and leaves
                            // pendingFile set, when that file is already loading.
                            pendingFile = "";
                        } /* pending file */
                    } /* == most recently started one */
                } /* fileName != null */
            } /* saved */
            else if ("com.galtetro.kamela.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.galtetro.kamela.extra.FILENAME");
                if (fileName != null) {
                    if (fileName.equals(savingFile)) {
                        broadcastCancelled(fileName);
                        savingFile = "";

                        if (pendingFile != null && pendingFile.length() > 0) {
                            loadFile(pendingFile);
                            pendingFile = "";
                        } /* pending file */
                    } /* == most recently started one */
                } /* fileName != null */
            } /* cancelled */
            else if ("com.galtetro.kamela.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.galtetro.kamela.extra.FILENAME");
                if (fileName != null) {
                    if (fileName.equals(savingFile)) {
                        broadcastError();
                        savingFile = "";

                        if (pendingFile != null && pendingFile.length() > 0) {
                            loadFile(pendingFile);
                            pendingFile = "";
                        } /* pending file */
                    } /* == most recently started one */
                } /* fileName != null */
            } /* error */
        }
    }

    /**
     * Handles results from AudioCacheLoader in two modes chosen by MERGE_AND_DELETE. A plain load
     * makes the loaded map current through setActiveFile. A merge-and-delete load of another name
     * makes that name's map current under currentFile, with the previous current map merged into
     * it, and then removes the other name's stored file and its registry entry.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.galtetro.kamela.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.galtetro.kamela.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.galtetro.kamela.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        if (fileName != null) {
                            int len = fileName.length();
                            // A merge-and-delete load of the current file itself is ignored.
                            if ((len > 0) && (! fileName.equals(currentFile))) {
                                AudioCacheMap otherCache = getMap(fileName);
                                if (otherCache != null) {
                                    // The listeners are moved onto the map before it becomes
                                    // current, so its later status changes and deletions are
                                    // broadcast.
                                    otherCache.deleteListener = deleteListener;
                                    otherCache.statusListener = mapStatusListener;
                                    // The merge is skipped when both references point to the same
                                    // map, so a map is never merged into itself.
                                    if (otherCache != cacheMap) {
                                        if (cacheMap != null) otherCache.merge(cacheMap);
                                    }
                                    // The merged map is registered under currentFile, so later
                                    // saves write it to the current file.
                                    cacheMap = otherCache;
                                    registerMap(currentFile, cacheMap);

                                    // getFileStreamPath resolves the name inside the app's private
                                    // files directory, the same place openFileOutput writes to.
                                    File mapFile = getFileStreamPath(fileName);

                                    final String mapFilePath = mapFile.getAbsolutePath();
                                    boolean deleting = mapFile.exists();
                                    if (deleting) {
                                        // The stored file of the merged name is deleted in the
                                        // background and the result is ignored. The flag and
                                        // registry updates below do not wait for it.
                                        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                            @Override
                                            public void onResult(boolean success) {}
                                        })
                                                .execute(mapFilePath);
                                    }

                                    // From now on isNotFound reports this name, and its map is
                                    // dropped from the registry.
                                    markNotFound(AudioCacheService.this, fileName);
                                    registerMap(fileName, null);

                                    // The stamp marks the merged map as changed, so the next
                                    // saveCurrent writes it under currentFile.
                                    lastActivityTime = System.currentTimeMillis();
                                    broadcastLoaded(fileName);
                                } /* cache != null */
                            } /* len > 0 && not current file */
                        } /* fileName != null */
                    } /* mergeAndDelete */
                    else {
                        // A plain load is accepted only for currentFile. setActiveFile sets
                        // currentFile when it starts a load, and results for any other name are
                        // dropped, though one for loadingFile still ends that load.
                        if (fileName.equals(currentFile)) {
                            // loadingFile still holds this name at this point. So if no map is
                            // registered under it, the loadFile call inside setActiveFile sees the
                            // same name and does not start a second load.
                            setActiveFile(fileName, true);

                            if (fileName.equals(pendingFile)) pendingFile = "";

                            lastActivityTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);

                            // Cleared only after setActiveFile, for the reason given above.
                            loadingFile = "";
                        } /* == most recently started one */
                        else if (fileName.equals(loadingFile)) loadingFile = "";
                    } /* not merge and delete */
                } /* fileName != null */
            } /* loaded */
            else if ("com.galtetro.kamela.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.galtetro.kamela.extra.FILENAME");
                if (fileName != null) {
                    if (fileName.equals(loadingFile)) {
                        broadcastCancelled(fileName);
                        loadingFile = "";
                    } /* fileName == loadingFile */
                } /* fileName != null */
            } /* cancelled */
            else if ("com.galtetro.kamela.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.galtetro.kamela.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.galtetro.kamela.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, fileName);
                } /* mergeAndDelete */
                else {
                    if ((fileName != null) && (fileName.equals(loadingFile))) {
                        broadcastError();
                        loadingFile = "";
                    } /* fileName == loadingFile */
                } /* !mergeAndDelete */
            } /* file not found */
            else if ("com.galtetro.kamela.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.galtetro.kamela.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.galtetro.kamela.extra.MERGE_AND_DELETE", false);
                if (! mergeAndDelete) {
                    if ((fileName != null) && (fileName.equals(loadingFile))) {
                        broadcastError();
                        loadingFile = "";
                    } /* fileName == loadingFile */
                } /* !mergeAndDelete */
            } /* error */
        }
    }

    /**
     * Handles progress and results from FileDownloader. A result counts for the current map when
     * its tag equals currentFile, or when the current map already holds the server path. A
     * finished download tagged with another map name is handed on to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean current = false;
            // This is the tag that download() set from currentFile when the request was made.
            String requestId = intent.getStringExtra("com.galtetro.kamela.extra.AUDIO_CACHE_FILENAME");

            if ((requestId != null) && (requestId.equals(currentFile)))
                current = true;

            if ("com.galtetro.kamela.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String serverPath = intent.getStringExtra("com.galtetro.kamela.extra.FROM_URI");
                // The path is added to the pending set here as well. A set ignores duplicates, so
                // a path that download() already added stays a single entry.
                if ((serverPath != null) && (serverPath.length() > 0) && (current || cacheMap.contains(serverPath))) {
                    String localPath = intent.getStringExtra("com.galtetro.kamela.extra.TO_PATH");
                    cacheMap.setStatus(serverPath, CacheItem.Status.DOWNLOADING);
                    addPending(serverPath);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.galtetro.kamela.AudioCache.broadcast.DOWNLOADING");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.galtetro.kamela.extra.FROM_URI", serverPath);
                    broadcast.putExtra("com.galtetro.kamela.extra.TO_PATH", localPath);
                    broadcaster.sendBroadcast(broadcast);
                } /* server path is valid for this download */
            } /* downloading */

            if ("com.galtetro.kamela.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String serverPath = intent.getStringExtra("com.galtetro.kamela.extra.FROM_URI");
                if ((serverPath != null) && (serverPath.length() > 0)) {
                    if (current || cacheMap.contains(serverPath)) {
                        String localPath = intent.getStringExtra("com.galtetro.kamela.extra.TO_PATH");
                        // The entry is marked cached before its status becomes DOWNLOADED.
                        cacheMap.setCached(serverPath, true);
                        cacheMap.setStatus(serverPath, CacheItem.Status.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.galtetro.kamela.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent pi = intent.getParcelableExtra("com.galtetro.kamela.extra.AUTOPLAY_INTENT");
                            if (pi != null) {
                                try { pi.send(); }
                                catch (PendingIntent.CanceledException err) {}
                            } /* pi != null */
                        } /* autoplay */

                        // Worked out before the removal below, because the removal makes isPending
                        // false.
                        boolean pending = current || isPending(serverPath);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(serverPath);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        } /* pendingDownloads != null */

                        broadcastDownloaded(serverPath, localPath);

                        // Only downloads that were pending, or tagged for the current file, lower
                        // the count.
                        if (pending) {
                            activeDownloads --;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                saveCurrent();

                                stopForeground(true);
                            } /* activeDownloads <= 0 */
                        } /* pending */
                    } /* current || cacheMap.contains(serverPath) */

                    // A result tagged with another map's name is also sent on to
                    // AudioCacheUpdater. This can happen even after the branch above ran, when the
                    // current map also holds the path. The updater's result arrives at
                    // AudioCacheUpdaterReceiver.
                    if (! current) {
                        String localPath = intent.getStringExtra("com.galtetro.kamela.extra.TO_PATH");
                        if ((requestId != null) && (requestId.length() > 0)) {
                            if ((serverPath != null) && (serverPath.length() > 0)) {
                                if ((localPath != null) && (localPath.length() > 0)) {
                                    Intent updateCache = new Intent("com.galtetro.kamela.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                                    if (intent != null) {
                                        // Copies all extras of the downloader broadcast, such as
                                        // AUTOPLAY and AUTOPLAY_INTENT, and the three puts below
                                        // then override any extras of the same name.
                                        updateCache.putExtras(intent.getExtras());
                                    } /* intent != null */

                                    updateCache.putExtra("com.galtetro.kamela.extra.AUDIO_CACHE_FILENAME", requestId);
                                    updateCache.putExtra("com.galtetro.kamela.extra.KEY", serverPath);
                                    updateCache.putExtra("com.galtetro.kamela.extra.PATH", localPath);

                                    ContextCompat.startForegroundService(AudioCacheService.this, updateCache);
                                } /* localPath valid */
                            } /* serverPath valid */
                        } /* requestId valid */
                    } /* not current */
                } /* serverPath != null && length > 0 */
            } /* downloaded */
            else if ("com.galtetro.kamela.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String serverPath = intent.getStringExtra("com.galtetro.kamela.extra.FROM_URI");
                if ((serverPath != null) && (serverPath.length() > 0) && (current || cacheMap.contains(serverPath))) {
                    long numBytes = intent.getLongExtra("com.galtetro.kamela.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.galtetro.kamela.extra.TOTAL_BYTES", 0);

                    String localPath = intent.getStringExtra("com.galtetro.kamela.extra.TO_PATH");

                    String simpleLocalPath = local_path_to_shortname(localPath);

                    final Notification notification = getNotificationBuilder()
                            .setContentText(simpleLocalPath)
                            .setProgress((int)totalBytes, (int)numBytes, false)
                            .build();

                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } /* progress */
            else if ("com.galtetro.kamela.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String serverPath = intent.getStringExtra("com.galtetro.kamela.extra.FROM_URI");
                if ((serverPath != null) && (serverPath.length() > 0) && (current || cacheMap.contains(serverPath))) {
                    cacheMap.setStatus(serverPath, CacheItem.Status.CANCELLED);

                    if (current || isPending(serverPath)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(serverPath);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        } /* pendingDownloads != null */

                        activeDownloads --;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveCurrent();

                            stopForeground(true);
                        } /* activeDownloads <= 0 */
                    }
                } /* serverPath != null && length > 0 */
            } /* cancelled */
            else if ("com.galtetro.kamela.FileDownloader.broadcast.ERROR".equals(action)) {
                String serverPath = intent.getStringExtra("com.galtetro.kamela.extra.FROM_URI");
                if ((serverPath != null) && (serverPath.length() > 0) && (current || cacheMap.contains(serverPath))) {
                    cacheMap.setStatus(serverPath, CacheItem.Status.ERROR);

                    String errorText = intent.getStringExtra("com.galtetro.kamela.extra.ERROR_MESSAGE");
                    if (errorText != null && errorText.length() > 0) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.galtetro.kamela.AudioCache.broadcast.ERROR");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.galtetro.kamela.extra.FILE", errorText);
                        broadcaster.sendBroadcast(broadcast);
                    } /* error text to pass on */
                    else broadcastError();

                    if (current || isPending(serverPath)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(serverPath);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        } /* pendingDownloads != null */

                        activeDownloads --;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveCurrent();

                            stopForeground(true);
                        } /* activeDownloads <= 0 */
                    }
                } /* serverPath != null && length > 0 */
            }
        }
    }



    /**
     * Built on first use for the "audio_cache" channel that onCreate creates on API 26 and later.
     * Text and progress set on the builder stay for later builds, which is why download() sets the
     * content text to empty before building.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false)
            ;
        } /* notificationBuilder == null */

        return notificationBuilder;
    }

    private void addPending(String serverPath) {
        // The set is created on demand, since the handlers set the field to null once the set is
        // empty.
        if (pendingDownloads == null) pendingDownloads = new android.support.v4.util.ArraySet<>();
        pendingDownloads.add(serverPath);
    }

    /**
     * Broadcasts ERROR with an empty FILE and no message, for failures that carry no details.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.galtetro.kamela.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galtetro.kamela.extra.FILE", "");
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Saves the current map under the given name, which may differ from currentFile, and does not
     * check whether anything changed.
     */
    void saveFile(String fileName) {
        AudioCacheMap cache = cacheMap;
        startSaving(fileName, cache);
    }

    void broadcastDownloaded(String serverPath, String localPath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.galtetro.kamela.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.galtetro.kamela.extra.FROM_URI", serverPath);
        broadcast.putExtra("com.galtetro.kamela.extra.TO_PATH", localPath);
        broadcaster.sendBroadcast(broadcast);
    }

    /**
     * If no map is registered under the name, an empty map is created, registered and loaded, and
     * the loader's LOADED result later calls back here. If a map is registered, it gets the
     * listeners and, when informList is true, the previous current map is merged into it. In both
     * cases the name becomes current at once, so downloads started from now on are tagged with it.
     */
    void setActiveFile(String fileName, boolean informList) {
        AudioCacheMap cache = getMap(fileName);
        if (cache == null) {
            cache = new AudioCacheMap(deleteListener);
            cache.statusListener = mapStatusListener;
            registerMap(fileName, cache);
            loadFile(fileName);
        } /* cache == null */
        else {
            cache.deleteListener = deleteListener;
            cache.statusListener = mapStatusListener;

            if (informList && (cacheMap != null) && (cache != cacheMap)) {
                cache.merge(cacheMap);
            } /* merge with current cacheMap */
        } /* cache != null */

        cacheMap = cache;
        currentFile = fileName;
    }

    /**
     * Returns true when the path is already pending, when a cached file already exists, or when a
     * download was started. It returns false when there is no map, when the path is null or empty,
     * or when the device is offline and the file could not be served from the cache.
     */
    public boolean download(final String serverPath, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        boolean result = false;

        if (! isPending(serverPath)) {
            // The notification is built up front but used only if a download actually starts.
            final Notification notification = getNotificationBuilder()
                    .setContentText("")
                    .build();

            AudioCacheMap cache = cacheMap;
            if (cache != null) {
                if (serverPath != null) {
                    if (serverPath.length() > 0) {
                        // overwrite skips the cache check. A cached entry whose file no longer
                        // exists falls through to a new download.
                        if ((! overwrite) && cache.isCached(serverPath)) {
                            String cachePath = cache.getPath(serverPath);
                            if (new File(cachePath).exists()) {
                                cache.setStatus(serverPath, CacheItem.Status.READY);

                                Intent broadcast = new Intent();
                                broadcast.setAction("com.galtetro.kamela.AudioCache.broadcast.ALREADY_IN_CACHE");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                broadcast.putExtra("com.galtetro.kamela.extra.FROM_URI", serverPath);
                                broadcast.putExtra("com.galtetro.kamela.extra.TO_PATH", cachePath);
                                broadcaster.sendBroadcast(broadcast);

                                result = true;
                            } /* file exists at cache path */
                        } /* not overwrite && is cached */

                        // Connectivity is checked only when the request could not be served from
                        // the cache.
                        if ((! result) && ConnectivityChecker.isConnected()) {
                            cache.setStatus(serverPath, CacheItem.Status.QUEUED);
                            // The return value of mkdirs is ignored, so a directory that already
                            // exists does not stop the download.
                            new File(cache.getDirectory()).mkdirs();
                            // A fresh temporary path is stored in the entry, and that stored path
                            // is what goes to the downloader as TO_PATH.
                            String path = cache.createTempPath(serverPath);
                            cache.setPath(serverPath, path);
                            Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
                            intent.putExtra("com.galtetro.kamela.extra.FROM_URI", serverPath);
                            intent.putExtra("com.galtetro.kamela.extra.TO_PATH", cache.getPath(serverPath));
                            intent.putExtra("com.galtetro.kamela.extra.ACCEPT_HEADER", "audio/*");
                            intent.putExtra("com.galtetro.kamela.extra.AUTOPLAY", autoplay);
                            // The tag that FileDownloaderReceiver compares with currentFile.
                            intent.putExtra("com.galtetro.kamela.extra.AUDIO_CACHE_FILENAME", currentFile);
                            intent.putExtra("com.galtetro.kamela.extra.TIMESTAMP", System.currentTimeMillis());
                            if (autoplayIntent != null) intent.putExtra("com.galtetro.kamela.extra.AUTOPLAY_INTENT", autoplayIntent);

                            // The downloader always gets OVERWRITE false. The overwrite argument
                            // only decides whether the cache check above is skipped.
                            intent.putExtra("com.galtetro.kamela.extra.OVERWRITE", false);
                            ArrayList<String> unacceptableTypes = new ArrayList<>();
                            unacceptableTypes.add("text/html");
                            intent.putStringArrayListExtra("com.galtetro.kamela.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);

                            // The counter is raised and the foreground notification shown only
                            // for a download that starts.
                            ++activeDownloads;
                            // Uses the same notification id that PROGRESS updates later post to.
                            startForeground(R.id.audio_download_notification, notification);
                            startService(intent);
                            // Once added, repeated requests for the same path return true at the
                            // top without starting a second download.
                            addPending(serverPath);
                            result = true;
                        } /* is connected */
                    } /* length of uri > 0 */
                } /* uri != null */
            } /* cache map != null */
        } /* not pending */
        else result = true;

        return result;
    }

    /**
     * Skips a null or empty name, or one that is already loading. Only one loadingFile is tracked,
     * so starting a load of another name replaces it, and a later result for the earlier name is
     * handled as stale.
     */
    void loadFile(String fileName) {
        if (fileName != null && fileName.length() > 0 && (! fileName.equals(loadingFile))) {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            intent.putExtra("com.galtetro.kamela.extra.FILENAME", fileName);
            loadingFile = fileName;
            startService(intent);

            if (fileName.equals(pendingFile)) pendingFile = "";
        } /* length > 0 && not already loading that file */
    }

    /**
     * Reports a finished deletion with both the server path and the local path.
     */
    void broadcastDeleted(String serverPath, String localPath) {
        Intent intent = new Intent();
        intent.setAction("com.galtetro.kamela.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galtetro.kamela.extra.FROM_URI", serverPath);
        intent.putExtra("com.galtetro.kamela.extra.TO_PATH", localPath);
        broadcaster.sendBroadcast(intent);
    }

    void broadcastLoaded(String fileName) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.galtetro.kamela.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.galtetro.kamela.extra.FILENAME", fileName);
        broadcaster.sendBroadcast(broadcast);
    }

    void broadcastCancelled(String fileName) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.galtetro.kamela.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.galtetro.kamela.extra.FILENAME", fileName);
        broadcaster.sendBroadcast(broadcast);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns a new ServiceBinder that wraps this service on every bind.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) { return true; }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set first, since every receiver registration below uses it.
        broadcaster = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only on API 26 and later. This one has low importance, no
        // badge, lights or vibration, and is hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // EMPTY_MAP is a static field, so it is replaced by a new map before a listener is set on
        // it.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY_MAP) cacheMap = new AudioCacheMap(deleteListener);
        cacheMap.statusListener = mapStatusListener;

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galtetro.kamela.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.galtetro.kamela.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.galtetro.kamela.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.galtetro.kamela.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.galtetro.kamela.FileDownloader.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) broadcaster.registerReceiver(downloaderReceiver, filter);
        } /* downloaderReceiver == null */

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galtetro.kamela.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.galtetro.kamela.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.galtetro.kamela.AudioCacheSaver.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcaster.registerReceiver(saverReceiver, filter);
                // Saving and loading start from empty names, so the first save or load of any file
                // is not taken as already running.
                savingFile = "";
            } /* not null */
        } /* saverReceiver == null */

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galtetro.kamela.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.galtetro.kamela.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.galtetro.kamela.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.galtetro.kamela.AudioCacheLoader.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcaster.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            } /* not null */
        } /* loaderReceiver == null */

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galtetro.kamela.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.galtetro.kamela.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.galtetro.kamela.AudioCacheUpdater.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcaster.registerReceiver(updaterReceiver, filter);
            } /* not null */
        } /* updaterReceiver == null */
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        } /* downloaderReceiver != null */

        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        } /* saverReceiver != null */

        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        } /* loaderReceiver != null */

        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        } /* updaterReceiver != null */

        // The saver receiver is already unregistered at this point, so this instance never
        // receives the result of this final save.
        saveCurrent();

        // The listeners are detached, because the map can stay in the static registry after this
        // service is gone.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        } /* cacheMap != null */
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) { super.onTaskRemoved(rootIntent); }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.galtetro.kamela.AudioCache.action.START")) {
        }
        else if (action.equals("com.galtetro.kamela.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.galtetro.kamela.extra.FILENAME");
            // An empty name falls back to currentFile. When that is also empty, saveFile and
            // loadFile do nothing.
            if ((fileName == null || fileName.length() == 0)
                    && currentFile != null && currentFile.length() > 0) fileName = currentFile;

            // Without ONLY_IF_CHANGED the file is always saved. With it, the file is saved only if
            // activity is newer than the last completed save.
            if ((! intent.getBooleanExtra("com.galtetro.kamela.extra.ONLY_IF_CHANGED", false)) ||  hasUnsavedChanges())
                saveFile(fileName);
        }
        else if (action.equals("com.galtetro.kamela.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.galtetro.kamela.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0)
                    && currentFile != null && currentFile.length() > 0) fileName = currentFile;

            loadFile(fileName);

        }
        else if (action.equals("com.galtetro.kamela.AudioCache.action.SET_ITEM")) {
        }
        else if (action.equals("com.galtetro.kamela.AudioCache.action.DOWNLOAD")) {
            String serverPath = intent.getStringExtra("com.galtetro.kamela.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.galtetro.kamela.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.galtetro.kamela.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.galtetro.kamela.extra.AUTOPLAY_INTENT");
            download(serverPath, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.galtetro.kamela.AudioCache.action.DELETE")) {
            String serverPath = intent.getStringExtra("com.galtetro.kamela.extra.FROM_URI");
            deleteFile(serverPath);
        }

        return START_NOT_STICKY;
    }

    @Override
    public boolean downloadFile(String serverPath) { return download(serverPath, false, false, null); }

    /**
     * Needs a current map, a non-empty path, a connection and a cached entry, and returns true
     * once the entry is cached. A cached entry whose file is already missing is reset at once. An
     * existing file is deleted in the background, and the callback updates whichever map is
     * current when deletion ends, if the service still has one.
     */
    @Override
    public boolean deleteFile(String serverPath) {
        boolean result = false;
        AudioCacheMap cache = cacheMap;
        if (cache != null) {
            if (serverPath != null) {
                if (serverPath.length() > 0) {
                    // Connectivity is checked before anything else, even though the deletion
                    // itself is local.
                    if (ConnectivityChecker.isConnected()) {
                        if (cache.isCached(serverPath)) {
                            final String path = cache.getPath(serverPath);
                            if (path != null && path.length() > 0) {
                                File file = new File(path);
                                if (file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                                           @Override
                                                           public void onResult(boolean success) {
                                                               if (success) {
                                                                   if (cacheMap != null) {
                                                                       cacheMap.setCached(serverPath, false);
                                                                       cacheMap.setStatus(serverPath, CacheItem.Status.READY);
                                                                   }
                                                                   broadcastDeleted(serverPath, path);
                                                               } /* success */
                                                               else
                                                                   broadcastErrorMessage(serverPath, getString(R.string.unable_to_delete_file, path));
                                                           }
                                                       }
                                            )
                                            .execute(path)
                                    ;
                                }
                                else {
                                    cache.setCached(serverPath, false);
                                    cache.setStatus(serverPath, CacheItem.Status.READY);
                                }
                            } /* path valid */
                            // Reached for any cached entry, including one with an empty path,
                            // where nothing was changed.
                            result = true;
                        } /* cached */
                    } /* connected */
                } /* length > 0 */
            } /* uri != null */
        } /* cache != null */
        return result;
    }

    /**
     * Unlike broadcastError, this puts the server path in FILE and the human-readable text in
     * ERROR_MESSAGE.
     */
    void broadcastErrorMessage(String serverPath, String message) {
        Intent intent = new Intent();
        intent.setAction("com.galtetro.kamela.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galtetro.kamela.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.galtetro.kamela.extra.FILE", serverPath);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Returns false for a null path or when nothing is pending.
     */
    boolean isPending(String serverPath) {
        return ((pendingDownloads != null) && (serverPath != null) && pendingDownloads.contains(serverPath));
    }

    @Override
    public CacheItem getItem(String serverPath) {
        CacheItem result;

        // Each accessor reads cacheMap once into a local, so a map that was present at the check
        // is the one used. With no map, getItem returns CacheItem.empty() and the other getters
        // return false or an empty path.
        AudioCacheMap cache = cacheMap;
        if (cache != null) result = cache.getItem(serverPath);
        else result = CacheItem.empty();

        return result;
    }

    @Override
    public boolean hasItem(String serverPath) {
        boolean result = false;

        AudioCacheMap cache = cacheMap;
        if (cache != null) result = cache.contains(serverPath);

        return result;
    }

    @Override
    public boolean isCached(String serverPath) {
        boolean result = false;

        AudioCacheMap cache = cacheMap;
        if (cache != null) result = cache.isCached(serverPath);

        return result;
    }

    @Override
    public String getItemPath(String serverPath) {
        String result = "";

        AudioCacheMap cache = cacheMap;
        if (cache != null) result = cache.getPath(serverPath);

        return result;
    }

    @Override
    public void setItemStatus(String serverPath, CacheItem.Status status) {
        // The setters do nothing when there is no current map. Status changes go through the map,
        // whose listener then broadcasts them.
        AudioCacheMap cache = cacheMap;
        if (cache != null) cache.setStatus(serverPath, status);
    }

    @Override
    public void setItemProgress(String serverPath, int progress) {
        AudioCacheMap cache = cacheMap;
        if (cache != null) cache.setProgress(serverPath, progress);
    }

    @Override
    public void setItemCached(String serverPath, boolean cached) {
        AudioCacheMap cache = cacheMap;
        if (cache != null) cache.setCached(serverPath, cached);
    }

}
