package com.privano.song.devpersia;

/**
 * Told of each change of an item's state in an AudioCacheMap.
 */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheState status);
}
