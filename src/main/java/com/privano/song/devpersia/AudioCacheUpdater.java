package com.privano.song.devpersia;

import android.content.Intent;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records KEY as downloaded at PATH in the cache file AUDIO_CACHE_FILENAME and
 * saves that file, in the foreground while it works. The map is the one registered under that
 * name, else the file's content, else a new map. Answers SAVED or ERROR; the request's extras
 * (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT) travel back.
 */
public class AudioCacheUpdater extends CacheFileService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater", 5103);
    }

    @Override
    String work(Intent intent) {
        String filename = intent.getStringExtra("com.privano.song.devpersia.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.privano.song.devpersia.extra.KEY");
        File file = getFileStreamPath(filename);
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null)
                map = file.exists() ? AudioCacheMap.load(file, AudioCacheService.getMaxCacheSize())
                        : new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
            map.setPath(key, intent.getStringExtra("com.privano.song.devpersia.extra.PATH"));
            map.setItemFlag(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            map.save(file);
            return "SAVED";
        } catch (IOException | JSONException | IllegalArgumentException e) {
            return "ERROR";
        }
    }
}
