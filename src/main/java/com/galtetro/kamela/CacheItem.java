/*
 * A plain mutable record of one cached track's state.
 */
package com.galtetro.kamela;

/**
 * The cache's record of one remote track: its downloaded file, if any, and its status.
 */
public class CacheItem {

    public enum Status {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    /**
     * Whether the file is downloaded and may be played instead of the address.
     */
    public boolean cached;
    /**
     * The file's name in the cache directory; "" for none.
     */
    public String filename = "";
    /**
     * Starts at NONE; this class enforces no order between statuses.
     */
    public Status status = Status.NONE;
    /**
     * The playback position to resume from, in milliseconds.
     */
    public int progress;

    /**
     * A new item that is not in any map.
     */
    public static CacheItem empty() {
        // Each call returns a new instance, so changes to it affect no other item.
        return new CacheItem();
    }
}
