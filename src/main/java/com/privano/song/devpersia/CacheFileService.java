package com.privano.song.devpersia;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Base of AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater: runs their requests one after
 * the other on a worker thread, in the foreground when given a notification id, and answers each
 * with the broadcast "com.privano.song.devpersia.<name>.broadcast.<result>" that carries the
 * request's extras back. A request still waiting when the service is destroyed runs after that and
 * answers CANCELLED.
 */
abstract class CacheFileService extends Service {
    private final String name;
    private final int notificationId;
    private HandlerThread thread;
    private Handler worker;
    private volatile boolean destroyed;

    CacheFileService(String name, int notificationId) {
        this.name = name;
        this.notificationId = notificationId;
    }

    /**
     * Does the request's work on the worker thread and names the answer.
     */
    abstract String work(Intent intent);

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        if (notificationId != 0)
            startForeground(notificationId, new NotificationCompat.Builder(this, "audio_cache")
                    .setSmallIcon(android.R.drawable.stat_notify_sync).setContentTitle(getString(R.string.app_name)).build());
        worker.post(new Runnable() {
            @Override
            public void run() {
                String result = destroyed ? "CANCELLED" : work(intent);
                LocalBroadcastManager.getInstance(CacheFileService.this).sendBroadcast(
                        new Intent("com.privano.song.devpersia." + name + ".broadcast." + result)
                                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
                stopSelf(startId);
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        thread = new HandlerThread(name);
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
