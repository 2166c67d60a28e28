/*
 * Declares the cache operations a bound client may call. There are calls to start or remove a
 * download, to query an item and its local file, and to set its status, progress and cached flag.
 */
package com.galtetro.kamela;

/**
 * What a bound client may ask of the download cache. Keys are the tracks' server paths.
 */
public interface AudioCacheControl {
    boolean downloadFile(String serverPath);

    boolean deleteFile(String serverPath);

    CacheItem getItem(String serverPath);

    boolean hasItem(String serverPath);

    boolean isCached(String serverPath);

    String getItemPath(String serverPath);

    void setItemStatus(String serverPath, CacheItem.Status status);

    void setItemProgress(String serverPath, int progress);

    void setItemCached(String serverPath, boolean cached);
}
