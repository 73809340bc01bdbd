package com.privano.song.devpersia;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the AudioCacheMap registered under FILENAME to the app's private file of that name, one
 * request after the other on a worker thread, in the foreground while it works. Answers SAVED or
 * ERROR with FILENAME; a request still waiting when the service is destroyed gets CANCELLED.
 */
public class AudioCacheSaver extends Service {
    private static final int NOTIFICATION_ID = 5102;
    private static final String EXTRA_FILENAME = "com.privano.song.devpersia.extra.FILENAME";

    private HandlerThread thread;
    private Handler worker;
    private volatile boolean destroyed;

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync).setContentTitle(getString(R.string.app_name)).build());
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        worker.post(new Runnable() {
            @Override
            public void run() {
                String result = "SAVED";
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                if (destroyed) {
                    result = "CANCELLED";
                } else if (map == null) {
                    result = "ERROR";
                } else {
                    try {
                        map.save(getFileStreamPath(filename));
                    } catch (IOException | JSONException e) {
                        result = "ERROR";
                    }
                }
                LocalBroadcastManager.getInstance(AudioCacheSaver.this).sendBroadcast(
                        new Intent("com.privano.song.devpersia.AudioCacheSaver.broadcast." + result)
                                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_FILENAME, filename));
                stopSelf(startId);
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        thread = new HandlerThread("AudioCacheSaver");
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
