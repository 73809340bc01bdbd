package com.privano.song.devpersia;

/**
 * One entry of an AudioCacheMap: the download state of a track, where its file lies, and the
 * playback position kept for it.
 */
public class CacheItem {
    public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED }

    /** True while the downloaded file is in the cache directory. */
    public boolean cached;
    /** Name of the cached file, and its absolute path. */
    public String fileName = "";
    public String path = "";
    public CacheState state = CacheState.NONE;
    /** Playback position in ms. */
    public int position;
    /** Download progress as set by AudioCacheService. */
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.cached = cached;
        item.fileName = fileName;
        item.path = path;
        item.state = state;
        item.position = position;
        item.progress = progress;
        return item;
    }
}
