package com.privano.song.devpersia;

import android.content.Intent;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the AudioCacheMap registered under FILENAME to the app's private file of that name, in
 * the foreground while it works. Answers SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends CacheFileService {

    public AudioCacheSaver() {
        super("AudioCacheSaver", 5102);
    }

    @Override
    String work(Intent intent) {
        String filename = intent.getStringExtra("com.privano.song.devpersia.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        if (map == null)
            return "ERROR";
        try {
            map.save(getFileStreamPath(filename));
            return "SAVED";
        } catch (IOException | JSONException e) {
            return "ERROR";
        }
    }
}
