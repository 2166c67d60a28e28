/*
 * Callback interface for status changes of cache items, keyed by server path.
 */
package com.galtetro.kamela;

/**
 * Told of every status change of a cache item, with the item's server path.
 */
public interface StatusListener {
    void onStatusChanged(String fileName, CacheItem.Status status);
}
