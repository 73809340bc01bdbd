package com.privano.song.devpersia;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records KEY as downloaded at PATH in the cache file AUDIO_CACHE_FILENAME and
 * saves that file, on a worker thread, in the foreground while it works. The map is the one
 * registered under that name, else the file's content, else a new map. Answers SAVED or ERROR; a
 * request still waiting when the service is destroyed gets CANCELLED. The request's extras (KEY,
 * PATH, AUTOPLAY, AUTOPLAY_INTENT) travel back.
 */
public class AudioCacheUpdater extends Service {
    private static final int NOTIFICATION_ID = 5103;

    private HandlerThread thread;
    private Handler worker;
    private volatile boolean destroyed;

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync).setContentTitle(getString(R.string.app_name)).build());
        worker.post(new Runnable() {
            @Override
            public void run() {
                String result = "SAVED";
                if (destroyed) {
                    result = "CANCELLED";
                } else {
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
                    } catch (IOException | JSONException | IllegalArgumentException e) {
                        result = "ERROR";
                    }
                }
                LocalBroadcastManager.getInstance(AudioCacheUpdater.this).sendBroadcast(
                        new Intent("com.privano.song.devpersia.AudioCacheUpdater.broadcast." + result)
                                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
                stopSelf(startId);
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        thread = new HandlerThread("AudioCacheUpdater");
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
