/*
 * Downloads each request's FROM_URI over HTTP on one worker thread, in arrival order, writing to
 * TO_PATH + ".part" and renaming that to TO_PATH on success. onStartCommand adds each URI to
 * active and queues download(). A CANCEL start only marks a URI already in active, and download()
 * checks those marks before connecting and after every read. download() clears both marks for its
 * URI when it ends, then posts stopIfIdle to the main thread, which stops the service once active
 * is empty. Every broadcast copies the request's extras and carries the DEFAULT category.
 */
package com.privano.song.devpersia;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one request after the other on a worker thread. The
 * data goes to TO_PATH + ".part" first, which is renamed to TO_PATH when complete. Every request's
 * extras travel back on its broadcasts: DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR
 * (with ERROR_MESSAGE). The CANCEL action stops a running or queued download of FROM_URI. The
 * service stops itself when no download is left.
 */
public class FileDownloader extends Service {
    private static final String BROADCAST = "com.privano.song.devpersia.FileDownloader.broadcast.";
    private static final String EXTRA_FROM_URI = "com.privano.song.devpersia.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.privano.song.devpersia.extra.TO_PATH";

    private HandlerThread thread;
    private Handler worker;
    private final Handler handler = new Handler(Looper.getMainLooper());
    // URIs queued or downloading, and those of them asked to stop
    private final Set<String> active = Collections.synchronizedSet(new HashSet<String>());
    private final Set<String> cancelRequests = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Start id of the latest start: stopSelf(lastStartId) does nothing if a newer start has
     * arrived since, so a request that comes in just as the queue drains keeps the service
     * running.
     */
    private int lastStartId;

    private final Runnable stopIfIdle = new Runnable() {
        @Override
        public void run() {
            if (active.isEmpty())
                stopSelf(lastStartId);
        }
    };

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        lastStartId = startId;
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        // A cancel for a URI not in active is dropped, so it cannot linger in cancelRequests and
        // stop a later download of the same URI.
        if ("com.privano.song.devpersia.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            if (active.contains(fromUri))
                cancelRequests.add(fromUri);
            stopIfIdle.run();
        } else {
            active.add(fromUri);
            worker.post(new Runnable() {
                @Override
                public void run() {
                    download(intent);
                    // Posted to the main thread so the idle check reads lastStartId on the same
                    // thread that sets it in onStartCommand.
                    handler.post(stopIfIdle);
                }
            });
        }
        return START_NOT_STICKY;
    }

    private void download(Intent request) {
        String fromUri = request.getStringExtra(EXTRA_FROM_URI);
        File target = new File(request.getStringExtra(EXTRA_TO_PATH));
        File part = new File(target.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            // A request cancelled while still queued answers CANCELLED without connecting and
            // without a DOWNLOADING broadcast.
            if (cancelRequests.contains(fromUri)) {
                broadcast("CANCELLED", request);
                return;
            }
            broadcast("DOWNLOADING", request);
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = request.getStringExtra("com.privano.song.devpersia.extra.ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            // Any 2xx passes: 200 / 100 is 2, while 404 gives 4 and a non-HTTP reply's -1 gives 0,
            // and both of those are answered with ERROR.
            if (code / 100 != 2) {
                broadcastError(request, "HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
                return;
            }
            // The MIME type without parameters, as in "text/html; charset=utf-8"
            String type = connection.getContentType();
            ArrayList<String> refused = request.getStringArrayListExtra("com.privano.song.devpersia.extra.UNACCEPTABLE_MIME_TYPES");
            // Entries in the refused list must be lower case, since only the received type is
            // lowered before the lookup.
            if (type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                broadcastError(request, "Unacceptable content type " + type + ": " + fromUri);
                return;
            }
            // An unknown length of -1 becomes 0, so TOTAL_BYTES of 0 means the size is unknown.
            long total = Math.max(connection.getContentLength(), 0);
            long done = 0, lastReport = 0;
            boolean cancelled = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked after each read, so a cancel takes effect within one read; the chunk
                    // just read is not written, and the .part file is deleted below.
                    if (cancelRequests.contains(fromUri)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    // At most two progress reports a second
                    long now = System.currentTimeMillis();
                    // lastReport starts at 0, so the first chunk always sends a report.
                    if (now - lastReport >= 500) {
                        lastReport = now;
                        broadcastProgress(request, done, total);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            if (cancelled) {
                part.delete();
                broadcast("CANCELLED", request);
            } else if (part.renameTo(target)) {
                // A final report, so listeners see the full byte count even when the last chunk
                // fell inside the 500 ms window.
                broadcastProgress(request, done, total);
                broadcast("DOWNLOADED", request);
            } else {
                part.delete();
                broadcastError(request, "Unable to save " + target.getPath());
            }
        } catch (IOException e) {
            part.delete();
            broadcastError(request, e.toString());
        } finally {
            if (connection != null)
                connection.disconnect();
            // Runs on every path, including the early returns, so the same URI can be queued and
            // cancelled again later.
            cancelRequests.remove(fromUri);
            active.remove(fromUri);
        }
    }

    private void broadcastProgress(Intent request, long done, long total) {
        broadcast(new Intent(BROADCAST + "PROGRESS").putExtras(request)
                .putExtra("com.privano.song.devpersia.extra.PROGRESS_BYTES", done)
                .putExtra("com.privano.song.devpersia.extra.TOTAL_BYTES", total));
    }

    private void broadcastError(Intent request, String message) {
        broadcast(new Intent(BROADCAST + "ERROR").putExtras(request)
                .putExtra("com.privano.song.devpersia.extra.ERROR_MESSAGE", message));
    }

    private void broadcast(String name, Intent request) {
        broadcast(new Intent(BROADCAST + name).putExtras(request));
    }

    private void broadcast(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        thread = new HandlerThread("FileDownloader");
        thread.start();
        worker = new Handler(thread.getLooper());
    }

    @Override
    public void onDestroy() {
        thread.quitSafely();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
