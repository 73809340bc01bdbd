package com.privano.song.devpersia;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Reads the app's private cache file named by FILENAME, one request after the other on a worker
 * thread, and registers the map with AudioCacheService.putCacheMap before answering LOADED.
 * Otherwise it answers FILE_NOT_FOUND or ERROR; a request still waiting when the service is
 * destroyed gets CANCELLED. The request's extras (FILENAME, MERGE_AND_DELETE) travel back.
 */
public class AudioCacheLoader extends Service {
    private HandlerThread thread;
    private Handler worker;
    private volatile boolean destroyed;

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        worker.post(new Runnable() {
            @Override
            public void run() {
                String filename = intent.getStringExtra("com.privano.song.devpersia.extra.FILENAME");
                File file = getFileStreamPath(filename);
                String result = "LOADED";
                if (destroyed) {
                    result = "CANCELLED";
                } else if (!file.exists()) {
                    result = "FILE_NOT_FOUND";
                } else {
                    try {
                        AudioCacheService.putCacheMap(filename, AudioCacheMap.load(file, AudioCacheService.getMaxCacheSize()));
                    } catch (IOException | JSONException | IllegalArgumentException e) {
                        result = "ERROR";
                    }
                }
                LocalBroadcastManager.getInstance(AudioCacheLoader.this).sendBroadcast(
                        new Intent("com.privano.song.devpersia.AudioCacheLoader.broadcast." + result)
                                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
                stopSelf(startId);
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        thread = new HandlerThread("AudioCacheLoader");
        thread.start();
        worker = new Handler(thread.getLooper());
    }

    /**
     * The requests still queued run after this, and answer CANCELLED.
     */
    @Override
    public void onDestroy() {
        destroyed = true;
        thread.quitSafely();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
