package com.privano.song.devpersia;

import android.content.Intent;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Reads the app's private cache file named by FILENAME and registers the map with
 * AudioCacheService.putCacheMap before answering LOADED; otherwise it answers FILE_NOT_FOUND or
 * ERROR. The request's extras (FILENAME, MERGE_AND_DELETE) travel back.
 */
public class AudioCacheLoader extends CacheFileService {

    public AudioCacheLoader() {
        super("AudioCacheLoader", 0);
    }

    @Override
    String work(Intent intent) {
        String filename = intent.getStringExtra("com.privano.song.devpersia.extra.FILENAME");
        File file = getFileStreamPath(filename);
        if (!file.exists())
            return "FILE_NOT_FOUND";
        try {
            AudioCacheService.putCacheMap(filename, AudioCacheMap.load(file, AudioCacheService.getMaxCacheSize()));
            return "LOADED";
        } catch (IOException | JSONException | IllegalArgumentException e) {
            return "ERROR";
        }
    }
}
