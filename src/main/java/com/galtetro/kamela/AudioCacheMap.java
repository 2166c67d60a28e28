/*
 * Holds the download cache's state as a concurrent map from server path to CacheItem. Each item
 * stores only a file name, and getPath rejoins that name with getDirectory. Setters create items
 * on first use through obtain. Getters hand back CacheItem.empty() for unknown paths, so reading
 * never adds entries. write and read turn the map into tab-separated lines and back. merge folds
 * in another map, deleting files it will no longer track and reporting each deletion to the
 * DeleteListener.
 */
package com.galtetro.kamela;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The download cache's items by server path. Downloaded files live in one directory on external
 * storage, and an item keeps its file's name there. The map is read and written from several
 * threads.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleted(String serverPath, String localPath, boolean success);
    }

    /**
     * A shared map that stands for none.
     */
    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(null);

    /**
     * Told of each file that merge deletes; may be null.
     */
    DeleteListener deleteListener;
    /**
     * Told by setStatus of each status change. It is not set by the constructor, so it stays null
     * until package code assigns it.
     */
    StatusListener statusListener;
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Returns the stored item, adding a fresh CacheItem on first use so every setter has an item
     * to change.
     */
    private CacheItem obtain(String serverPath) {
        CacheItem item = items.get(serverPath);
        if (item == null) {
            item = new CacheItem();
            items.put(serverPath, item);
        }
        return item;
    }

    /**
     * Takes in the other map's items: those this map lacks, and those downloaded there but not
     * here. Where both hold a different downloaded file, this map's stays and the other's file is
     * deleted.
     */
    public void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            String serverPath = entry.getKey();
            CacheItem theirs = entry.getValue();
            CacheItem ours = items.get(serverPath);
            // For example, if ours is not cached and theirs is, theirs replaces ours and its
            // downloaded file is kept. If theirs is not cached and ours exists, theirs is dropped.
            if (ours == null || (theirs.cached && !ours.cached)) {
                items.put(serverPath, theirs);
            } else if (theirs.cached && !theirs.filename.equals(ours.filename)) {
                String path = new File(getDirectory(), theirs.filename).getPath();
                boolean success = new File(path).delete();
                if (deleteListener != null) deleteListener.onDeleted(serverPath, path, success);
            }
        }
    }

    public boolean contains(String serverPath) {
        // The null check is needed because ConcurrentHashMap throws on null keys.
        return serverPath != null && items.containsKey(serverPath);
    }

    /**
     * The item, or an empty one that is not in the map.
     */
    public CacheItem getItem(String serverPath) {
        // Same null guard as contains, so a null path reads as the empty item.
        CacheItem item = serverPath != null ? items.get(serverPath) : null;
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.Status getStatus(String serverPath) {
        return getItem(serverPath).status;
    }

    /**
     * Adds the item when it is new; the status listener hears of every change.
     */
    public void setStatus(String serverPath, CacheItem.Status status) {
        CacheItem item = obtain(serverPath);
        // Only a real change reaches the listener, so setting the same status again stays silent.
        if (item.status != status) {
            item.status = status;
            if (statusListener != null) statusListener.onStatusChanged(serverPath, status);
        }
    }

    public boolean isCached(String serverPath) {
        return getItem(serverPath).cached;
    }

    public void setCached(String serverPath, boolean cached) {
        obtain(serverPath).cached = cached;
    }

    /**
     * The path of the item's file; "" when it has none.
     */
    public String getPath(String serverPath) {
        String filename = getItem(serverPath).filename;
        // For example, the file name 123_a.mp3 gives the cache directory followed by /123_a.mp3.
        return filename.length() > 0 ? new File(getDirectory(), filename).getPath() : "";
    }

    /**
     * Records the file at path, a path in the cache directory, as the item's.
     */
    public void setPath(String serverPath, String path) {
        // Only the last name part is kept; getPath rejoins it with getDirectory.
        obtain(serverPath).filename = new File(path).getName();
    }

    public void setProgress(String serverPath, int progress) {
        obtain(serverPath).progress = progress;
    }

    public String getDirectory() {
        // The directory is built from external storage each time and is not created here.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.galtetro.kamela/files/audio_cache").getPath();
    }

    /**
     * A new path in the cache directory for the server path's file, named after its last part.
     */
    public String createTempPath(String serverPath) {
        // For example, .../music/my song.mp3 becomes my_song.mp3, saved as 123_my_song.mp3 where
        // 123 is the current time in milliseconds. A server path ending in '/' gives an empty
        // name, leaving 123_.
        String name = serverPath.substring(serverPath.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getDirectory(), System.currentTimeMillis() + "_" + name).getPath();
    }

    /**
     * Writes one line for each item: server path, file name, cached, status and progress,
     * separated by tabs.
     */
    void write(OutputStream out) throws IOException {
        // The writer is flushed but not closed, because closing it would close the caller's
        // stream.
        Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            // read takes the fields back by index 0 to 4, so this order must match it.
            writer.write(entry.getKey() + "\t" + item.filename + "\t" + item.cached + "\t"
                    + item.status.name() + "\t" + item.progress + "\n");
        }
        writer.flush();
    }

    /**
     * Reads the lines that write wrote.
     *
     * @throws IOException also for a line that is not such a line.
     */
    static AudioCacheMap read(InputStream in, DeleteListener deleteListener) throws IOException {
        AudioCacheMap map = new AudioCacheMap(deleteListener);
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        for (String line; (line = reader.readLine()) != null; ) {
            // Blank lines are skipped rather than rejected.
            if (line.length() == 0) continue;
            // A limit of -1 keeps trailing empty strings, so the field count stays the same.
            String[] fields = line.split("\t", -1);
            try {
                CacheItem item = new CacheItem();
                item.filename = fields[1];
                item.cached = Boolean.parseBoolean(fields[2]);
                item.status = CacheItem.Status.valueOf(fields[3]);
                item.progress = Integer.parseInt(fields[4]);
                map.items.put(fields[0], item);
            } catch (RuntimeException e) {
                throw new IOException("Not a cache line: " + line, e);
            }
        }
        return map;
    }
}
