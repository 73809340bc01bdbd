package com.privano.song.devpersia;

import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cache records of the tracks, keyed by track URI and kept in least-recently-used order. When it
 * holds more than maxSize items, the least recently used one goes and its file is deleted, which
 * is reported to mapListener. Downloaded files lie in one directory on external storage. The
 * methods lock the map, because loaders, savers and CacheSyncTask use it off the main thread.
 */
public class AudioCacheMap {
    public interface CacheMapListener {
        void onFileDeleted(String key, String path, boolean success);
    }

    /** Placeholder map that holds nothing. */
    public static final AudioCacheMap emptyMap = new AudioCacheMap(0, null);

    public CacheMapListener mapListener;
    public StatusListener statusListener;
    private final int maxSize;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int maxSize, CacheMapListener mapListener) {
        this.maxSize = maxSize;
        this.mapListener = mapListener;
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= AudioCacheMap.this.maxSize)
                    return false;
                CacheItem item = eldest.getValue();
                if (item.cached && item.path.length() > 0) {
                    boolean success = new File(item.path).delete();
                    if (AudioCacheMap.this.mapListener != null)
                        AudioCacheMap.this.mapListener.onFileDeleted(eldest.getKey(), item.path, success);
                }
                return true;
            }
        };
    }

    /** Returns the item of key, adding a new one when there is none. */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * The directory of the downloaded files: the app's directory on external storage, which needs
     * no Context to find.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/files/audio_cache").getAbsolutePath();
    }

    /**
     * The path a download of key is given: in getDirectory(), named by the key's hash and last
     * path segment, so two URIs ending in the same name do not share a file.
     */
    public String getTempPath(String key) {
        String name = key.substring(key.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getDirectory(), String.format("%08x_%s", key.hashCode(), name)).getAbsolutePath();
    }

    public synchronized void setPath(String key, String path) {
        CacheItem item = item(key);
        item.path = path;
        item.fileName = new File(path).getName();
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public void setProgressWithStatus(String key, int progress, CacheItem.CacheState status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    /**
     * Only a real change of state is passed to statusListener, outside the lock.
     */
    public void setStatus(String key, CacheItem.CacheState status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = item(key);
            changed = item.state != status;
            item.state = status;
        }
        StatusListener listener = statusListener;
        if (changed && listener != null)
            listener.onStatusChanged(key, status);
    }

    public synchronized void setItemFlag(String key, boolean flag) {
        item(key).cached = flag;
    }

    public synchronized void setPosition(String key, int position) {
        item(key).position = position;
    }

    /** The item of key, or an empty item that the map does not hold. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean containsItem(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem.CacheState getState(String key) {
        return getItem(key).state;
    }

    /** True when key is flagged cached and has a file path. */
    public synchronized boolean hasFile(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached && item.path.length() > 0;
    }

    public synchronized String getFilePath(String key) {
        return getItem(key).path;
    }

    public synchronized String getCachedFileName(String key) {
        return getItem(key).fileName;
    }

    /**
     * Copies the items of other into this map. An item of other replaces the one held under the
     * same key.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> copies = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
                copies.put(entry.getKey(), entry.getValue().copy());
        }
        synchronized (this) {
            items.putAll(copies);
        }
    }

    /**
     * Writes the items, least recently used first, as a JSON array.
     */
    public synchronized void save(File file) throws IOException, JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            array.put(new JSONObject().put("key", entry.getKey()).put("cached", item.cached)
                    .put("fileName", item.fileName).put("path", item.path).put("state", item.state.name())
                    .put("position", item.position).put("progress", item.progress));
        }
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(array.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    /**
     * Reads a map written by save(). An unknown state name throws IllegalArgumentException.
     */
    public static AudioCacheMap load(File file, int maxSize) throws IOException, JSONException {
        byte[] data = new byte[(int) file.length()];
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        try {
            in.readFully(data);
        } finally {
            in.close();
        }
        JSONArray array = new JSONArray(new String(data, "UTF-8"));
        AudioCacheMap map = new AudioCacheMap(maxSize, null);
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            CacheItem item = new CacheItem();
            item.cached = object.getBoolean("cached");
            item.fileName = object.getString("fileName");
            item.path = object.getString("path");
            item.state = CacheItem.CacheState.valueOf(object.getString("state"));
            item.position = object.getInt("position");
            item.progress = object.getInt("progress");
            map.items.put(object.getString("key"), item);
        }
        return map;
    }
}
