/*
 * Keeps the app's audio download cache for one cache file at a time: an in-memory AudioCacheMap of
 * items keyed by source URI, which it fills, saves and swaps by starting helper services
 * (FileDownloader, AudioCacheSaver, AudioCacheLoader, AudioCacheUpdater) and then listening for
 * their local broadcasts. Each result is written into the current map and republished as this
 * service's own AudioCache broadcasts. Maps pass to the helpers by filename through a static
 * registry. The pending-download set and the activeDownloads counter decide how long the
 * foreground download notification stays up. Comparing lastChangeTime with lastSaveTime decides
 * whether a save is needed when the last download ends or the service is destroyed.
 */
package com.privano.song.devpersia;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Commands arrive as start intents or through the binder's direct calls. Most public setters and
 * getters forward to cacheMap and fall back to a no-op or an empty value once onDestroy has
 * cleared it.
 */
public class AudioCacheService extends Service implements AudioCacheListener {
    /**
     * Name of the cache file that cacheMap belongs to. It is stamped into every download intent so
     * that the FileDownloader broadcasts can be matched back to this map. It stays empty until
     * switchToFile runs.
     */
    String currentFilename = "";
    LocalBroadcastManager localBroadcastManager;
    /**
     * All three start at 0. lastChangeTime is stamped by item status changes, setPosition and
     * loads. lastSaveTime only moves, to saveStartTime, when a save is confirmed.
     */
    private long lastSaveTime, lastChangeTime, saveStartTime;
    /**
     * Filename of the save in progress, or empty when none is running. startSaver refuses a second
     * save of the same name, and the saver receiver ignores broadcasts for any other name.
     */
    private String savingFilename;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Filename of the load in progress, or empty. loadFile refuses to start the same load twice,
     * and the loader's CANCELLED, FILE_NOT_FOUND and ERROR handlers act only when the name
     * matches.
     */
    private String loadingFilename;
    /**
     * A filename to load once the current save finishes, whatever its outcome. It is cleared as
     * soon as loadFile starts that name.
     */
    private String queuedFilename = "";
    /**
     * Number of started downloads that are still running under the foreground notification. Each
     * end event decrements it, and it is clamped back to 0. Reaching 0 triggers saveIfChanged and
     * removes the foreground state.
     */
    private int activeDownloads;
    private StatusListener statusListener;
    /**
     * URIs of downloads started or reported as downloading. The set is created lazily and reset to
     * null when it empties, so isPending must check for null first.
     */
    private Set<String> pendingDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Field initializers run in textual order, so this listener already exists when the cacheMap
     * initializer below passes it to the constructor. A failed delete is reported as an ERROR
     * broadcast carrying the path.
     */
    private AudioCacheMap.CacheMapListener mapListener = new AudioCacheMap.CacheMapListener() {
        @Override
        public final void onFileDeleted(String key, String path, boolean success) {
            if (success)
                broadcastDeleted(key, path);
            else
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Built when the service object is constructed. It gets no status listener until onCreate
     * assigns itemListener, because itemListener is declared below this line.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(getMaxCacheSize(), mapListener);

    /**
     * Stamps lastChangeTime on every status change, so the next saveIfChanged writes the map. It
     * publishes STATUS_CHANGE with the state's enum name, then forwards the change to
     * statusListener when one is set. It relies on localBroadcastManager, which is only set in
     * onCreate.
     */
    private StatusListener itemListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            localBroadcastManager.sendBroadcast(new Intent().setAction(
                    "com.privano.song.devpersia.AudioCache.broadcast.STATUS_CHANGE").addCategory(Intent.CATEGORY_DEFAULT)
                    .putExtra("com.privano.song.devpersia.extra.STATUS", status.name())
                    .putExtra("com.privano.song.devpersia.extra.FILE", key));
            if (statusListener != null)
                statusListener.onStatusChanged(key, status);
        }
    };

    /**
     * The same capacity value is passed to every AudioCacheMap that this class constructs.
     */
    static int getMaxCacheSize() {
        return 1024;
    }

    /**
     * Process-wide registry from cache filename to map, shared by every user of getCacheMap. It is
     * created on the first put. ConcurrentHashMap rejects null keys and values, which is why
     * putCacheMap filters both.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * A null map removes the entry for that filename. A null or empty filename is ignored.
     */
    public static void putCacheMap(String filename, AudioCacheMap cacheMap) {
        if (filename == null || filename.length() <= 0)
            return;
        if (cacheMaps == null)
            cacheMaps = new ConcurrentHashMap<>();
        if (cacheMaps == null)
            return;
        if (cacheMap != null)
            cacheMaps.put(filename, cacheMap);
        else
            cacheMaps.remove(filename);
    }

    /**
     * Returns null when nothing has been registered yet or the name has no entry.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename == null || filename.length() <= 0 || cacheMaps == null)
            return null;
        return cacheMaps.get(filename);
    }

    /**
     * Reads the "notfound_" flag for the filename from the service's private preferences and
     * returns false when it was never set. filename must not be null, because its length is read
     * before any check.
     */
    static boolean isMarkedNotFound(Context context, String filename) {
        boolean result = false;
        if (filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null)
                result = prefs.getBoolean("notfound_" + filename, false);
        }
        return result;
    }

    /**
     * apply() writes the flag asynchronously, but a following isMarkedNotFound already sees the
     * in-memory value.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0)
            return;
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("notfound_" + filename, true);
                editor.apply();
            }
        }
    }

    /**
     * Example: a save that started at t=100 is confirmed, so lastSaveTime becomes 100. A status
     * change at t=120 makes lastChangeTime 120, which is greater than 100, so the map counts as
     * changed again.
     */
    private boolean isChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and then reused, so each progress update edits the same builder. The channel id
     * "audio_cache" matches the channel that onCreate creates.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading)).setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download).setTicker("")
                    .setOnlyAlertOnce(true).setOngoing(true) // <- Notification cannot be dismissed
                    .setShowWhen(false); // <- Don't show time
        }
        return notificationBuilder;
    }

    /**
     * Each call counts one more running download. Calling startForeground again with the same id
     * replaces the notification that is already shown.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Being a set, a key added twice is stored once. That lets the DOWNLOADING broadcast re-add a
     * key that download already added.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(key);
    }

    /**
     * startSaver also registers cacheMap under this filename before the saver starts.
     */
    final void saveFile(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * Like the other setters here, this does nothing when cacheMap is null, as it is after
     * onDestroy.
     */
    public final void setProgress(String key, int progress) {
        if (cacheMap != null) cacheMap.setProgress(key, progress);
    }

    public final void setProgressWithStatus(String key, int progress, CacheItem.CacheState status) {
        if (cacheMap != null) cacheMap.setProgressWithStatus(key, progress, status);
    }

    public final void setStatus(String key, CacheItem.CacheState status) {
        if (cacheMap != null) cacheMap.setStatus(key, status);
    }

    /**
     * Stores a playback position (ms) on the item. It counts as a change, so it is saved.
     */
    public final void setPosition(String key, int position) {
        if (cacheMap != null) {
            cacheMap.setPosition(key, position);
            lastChangeTime = System.currentTimeMillis();
        }
    }

    /**
     * Republishes a finished download as AudioCache DOWNLOADED, with the source URI and the local
     * path.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        localBroadcastManager.sendBroadcast(new Intent().setAction("com.privano.song.devpersia.AudioCache.broadcast.DOWNLOADED")
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.privano.song.devpersia.extra.FROM_URI", fromUri)
                .putExtra("com.privano.song.devpersia.extra.TO_PATH", toPath));
    }

    /**
     * When no map is registered for the filename, this registers a fresh empty map and starts the
     * loader. A later normal LOADED broadcast for the same name runs this again and finds the
     * registered map. When a map already exists, it takes over this service's listeners. With
     * mergePrevious it absorbs the items of the previous map, unless it is the same object.
     * currentFilename changes only after cacheMap has been swapped.
     */
    final void switchToFile(String filename, boolean mergePrevious) {
        AudioCacheMap newMap = getCacheMap(filename);
        if (newMap == null) {
            cacheMap = new AudioCacheMap(getMaxCacheSize(), mapListener);
            cacheMap.statusListener = itemListener;
            putCacheMap(filename, cacheMap);
            loadFile(filename);
        } else {
            newMap.mapListener = mapListener;
            newMap.statusListener = itemListener;
            if (mergePrevious && cacheMap != null && newMap != cacheMap) {
                // Copy items from the previous cache map into newMap
                newMap.mergeFrom(cacheMap);
            }
            cacheMap = newMap;
        }
        currentFilename = filename;
    }

    /**
     * Returns true when the URI is already pending, already cached, or just queued. It returns
     * false for a null map, a null or empty URI, or no network. Example: a URI with overwrite
     * false, whose cached file exists, is set to READY and gets ALREADY_IN_CACHE without a new
     * download. overwrite only affects that check; the downloader itself always gets OVERWRITE
     * false.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent intent) {
        if (isPending(fromUri))
            return true;
        if (cacheMap == null || fromUri == null || fromUri.length() <= 0)
            return false;
        if (!overwrite && cacheMap.hasFile(fromUri)) {
            String path = cacheMap.getFilePath(fromUri);
            if (new File(path).exists()) {
                cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                broadcastAlreadyInCache(fromUri, path);
                return true;
            }
        }
        if (NetworkStatus.isConnected()) {
            // Counted only here, where a download starts: only a started download is counted
            // down again by the receivers.
            showForegroundNotification(getNotificationBuilder().setContentText("").build());
            cacheMap.setStatus(fromUri, CacheItem.CacheState.QUEUED);
            // Creates the cache directory before the downloader writes into it. The return value
            // is ignored because an existing directory also returns false.
            new File(cacheMap.getDirectory()).mkdirs();
            // The item's path is set to the temporary path before the intent is built, and TO_PATH
            // is then read back from the map after setPath.
            String toPath = cacheMap.getTempPath(fromUri);
            cacheMap.setPath(fromUri, toPath);
            Intent downloadIntent = new Intent(this, FileDownloader.class);
            downloadIntent.putExtra("com.privano.song.devpersia.extra.FROM_URI", fromUri);
            downloadIntent.putExtra("com.privano.song.devpersia.extra.TO_PATH", cacheMap.getFilePath(fromUri));
            // Asks the server for audio content and passes text/html as unacceptable, so an HTML
            // response is not stored as a download.
            downloadIntent.putExtra("com.privano.song.devpersia.extra.ACCEPT_HEADER", "audio/*");
            downloadIntent.putExtra("com.privano.song.devpersia.extra.AUTOPLAY", autoPlay);
            // The receivers compare this name with currentFilename to tell whether the result
            // belongs to the map that is current by then.
            downloadIntent.putExtra("com.privano.song.devpersia.extra.AUDIO_CACHE_FILENAME", currentFilename);
            downloadIntent.putExtra("com.privano.song.devpersia.extra.TIMESTAMP", System.currentTimeMillis());
            if (intent != null)
                downloadIntent.putExtra("com.privano.song.devpersia.extra.AUTOPLAY_INTENT", intent);
            downloadIntent.putExtra("com.privano.song.devpersia.extra.OVERWRITE", false);
            ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
            unacceptableMimeTypes.add("text/html");
            downloadIntent.putStringArrayListExtra("com.privano.song.devpersia.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
            startService(downloadIntent);
            // The key joins the pending set only after the downloader is started. Because it is in
            // the set, a repeated call returns early at the isPending check.
            addPendingDownload(fromUri);
            return true;
        }
        return false;
    }

    /**
     * Empty string when there is no map.
     */
    public final String getCacheDirectory() {
        return cacheMap != null ? cacheMap.getDirectory() : "";
    }

    /**
     * The intent carries only the filename. The map travels through the static registry, which is
     * why it is registered under that name first. saveStartTime is taken before the save starts,
     * so changes made while it runs remain newer than the lastSaveTime it confirms.
     */
    private void startSaver(String filename, AudioCacheMap sourceMap) {
        if (filename == null || filename.length() <= 0 || sourceMap == null || filename.equals(savingFilename))
            return;
        Intent intent = new Intent(this, AudioCacheSaver.class);
        putCacheMap(filename, sourceMap);
        intent.putExtra("com.privano.song.devpersia.extra.FILENAME", filename);
        savingFilename = filename;
        saveStartTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * A second request for the load already in progress is dropped. Starting a load that was
     * queued also clears the queue.
     */
    final void loadFile(String filename) {
        if (filename == null || filename.length() <= 0 || filename.equals(loadingFilename))
            return;
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.privano.song.devpersia.extra.FILENAME", filename);
        loadingFilename = filename;
        startService(intent);
        if (filename.equals(queuedFilename))
            queuedFilename = "";
    }

    /**
     * Shared by the map listener and by deleteCachedFile's callback.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        localBroadcastManager.sendBroadcast(new Intent().setAction("com.privano.song.devpersia.AudioCache.broadcast.DELETED")
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.privano.song.devpersia.extra.FROM_URI", fromUri)
                .putExtra("com.privano.song.devpersia.extra.TO_PATH", toPath));
    }

    public final void setItemFlag(String key, boolean flag) {
        if (cacheMap != null) cacheMap.setItemFlag(key, flag);
    }

    /**
     * Generic error with an empty FILE extra, used when no message is available.
     */
    final void broadcastError() {
        localBroadcastManager.sendBroadcast(new Intent().setAction("com.privano.song.devpersia.AudioCache.broadcast.ERROR")
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.privano.song.devpersia.extra.FILE", ""));
    }

    /**
     * Carries the message and the item key so listeners can tell which item failed.
     */
    final void broadcastErrorMessage(String key, String message) {
        localBroadcastManager.sendBroadcast(new Intent().setAction("com.privano.song.devpersia.AudioCache.broadcast.ERROR")
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.privano.song.devpersia.extra.ERROR_MESSAGE", message)
                .putExtra("com.privano.song.devpersia.extra.FILE", key));
    }

    /**
     * A null key or a null set both count as not pending.
     */
    final boolean isPending(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * Plain download request: no overwrite, no autoplay and no autoplay intent.
     */
    public final boolean requestDownload(String key) {
        return download(key, false, false, null);
    }

    /**
     * Returns false for a null map, a null or empty key, an unknown key or no network. Otherwise
     * it returns true even when the stored path is empty and nothing is done. An existing file is
     * deleted asynchronously, and its callback clears the item flag, resets the status to READY
     * and broadcasts DELETED. A file that is already gone only gets the flag and status reset,
     * without a broadcast.
     */
    public final boolean deleteCachedFile(final String filename) {
        if (cacheMap == null || filename == null || filename.length() <= 0 || !NetworkStatus.isConnected() || !cacheMap.hasFile(filename))
            return false;
        final String path = cacheMap.getFilePath(filename);
        if (path != null && path.length() > 0) {
            if (new File(path).exists()) {
                new CacheFileDeleter(new CacheFileDeleter.DeleteCallback() {
                    @Override
                    public final void onDeleteFinished(boolean success) {
                        if (success) {
                            // Clears the flag that the DOWNLOADED handler sets, so the item no
                            // longer counts as downloaded.
                            cacheMap.setItemFlag(filename, false);
                            cacheMap.setStatus(filename, CacheItem.CacheState.READY);
                            broadcastDeleted(filename, path);
                        } else {
                            broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, path));
                        }
                    }
                }).execute(path);
            } else {
                cacheMap.setItemFlag(filename, false);
                cacheMap.setStatus(filename, CacheItem.CacheState.READY);
            }
        }
        return true;
    }

    /**
     * Writes to currentFilename. Before any file has been switched to, that name is empty and
     * startSaver returns without saving.
     */
    private void saveIfChanged() {
        if (isChangedSinceSave()) {
            startSaver(currentFilename, cacheMap);
        }
    }

    /**
     * Returns CacheItem.empty() rather than null when no map exists.
     */
    public final CacheItem getItem(String key) {
        return cacheMap != null ? cacheMap.getItem(key) : CacheItem.empty();
    }

    public final boolean containsItem(String key) {
        return cacheMap != null && cacheMap.containsItem(key);
    }

    public final boolean hasFile(String key) {
        return cacheMap != null && cacheMap.hasFile(key);
    }

    /**
     * This getter and the neighbouring ones return an empty string or false when there is no map.
     */
    public final String getFilePath(String key) {
        return cacheMap != null ? cacheMap.getFilePath(key) : "";
    }

    public final String getCachedFileName(String key) {
        return cacheMap != null ? cacheMap.getCachedFileName(key) : "";
    }

    /**
     * Sent by download when the requested file is already present, instead of starting a new
     * download.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        localBroadcastManager.sendBroadcast(new Intent().setAction("com.privano.song.devpersia.AudioCache.broadcast.ALREADY_IN_CACHE")
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.privano.song.devpersia.extra.FROM_URI", fromUri)
                .putExtra("com.privano.song.devpersia.extra.TO_PATH", toPath));
    }

    /**
     * Sent after both kinds of LOADED handling in the loader receiver.
     */
    final void broadcastLoaded(String filename) {
        localBroadcastManager.sendBroadcast(new Intent().setAction("com.privano.song.devpersia.AudioCache.broadcast.LOADED")
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.privano.song.devpersia.extra.FILENAME", filename));
    }

    /**
     * Shared by the saver and loader receivers for their CANCELLED events.
     */
    final void broadcastCancelled(String filename) {
        localBroadcastManager.sendBroadcast(new Intent().setAction("com.privano.song.devpersia.AudioCache.broadcast.CANCELLED")
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.privano.song.devpersia.extra.FILENAME", filename));
    }

    /**
     * Each bind returns a new LocalServiceBinder that wraps this service instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalServiceBinder<>(this);
    }

    /**
     * localBroadcastManager has to be set before any receiver is registered or any item status is
     * broadcast. Notification channels exist only from Android O, so the channel is created only
     * there. It is low importance, with no lights, vibration or badge, and is hidden on the lock
     * screen.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Creating notification channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing map or the shared emptyMap sentinel, compared by identity, before
        // attaching itemListener.
        if (cacheMap == null || cacheMap == AudioCacheMap.emptyMap)
            cacheMap = new AudioCacheMap(getMaxCacheSize(), mapListener);
        cacheMap.statusListener = itemListener;

        // Each receiver is registered at most once, guarded by its field. Registering the saver
        // and loader receivers also resets their in-progress filename to empty.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.privano.song.devpersia.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.privano.song.devpersia.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.privano.song.devpersia.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.privano.song.devpersia.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.privano.song.devpersia.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.privano.song.devpersia.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.privano.song.devpersia.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.privano.song.devpersia.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.privano.song.devpersia.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.privano.song.devpersia.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.privano.song.devpersia.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.privano.song.devpersia.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.privano.song.devpersia.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.privano.song.devpersia.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.privano.song.devpersia.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    /**
     * Receivers are unregistered first, so no broadcast reaches the service while it is torn down.
     * Clearing savingFilename keeps startSaver from refusing this last save for a name that was
     * already being saved.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Has to run while cacheMap is still set, because startSaver returns at once for a null
        // map.
        saveIfChanged();
        // The map stays in the static registry, so its listeners are detached to stop it from
        // calling back into a destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.mapListener = null;
        }
        // From here on, the forwarding setters and getters become no-ops or return empty values.
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent's action, so both the intent and its action must be non-null.
     * SAVE_CACHE and LOAD_CACHE fall back to currentFilename when no FILENAME extra is given.
     * START_NOT_STICKY means the system does not restart the service with a null intent after
     * killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.privano.song.devpersia.AudioCache.action.START")) {
            // Starting the service is all this action does
        } else if (action.equals("com.privano.song.devpersia.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.privano.song.devpersia.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
                filename = currentFilename;
            // Example: with ONLY_IF_CHANGED true and both timestamps at 50, no save starts.
            // Without the extra, the save always starts, subject to startSaver's own checks.
            if (!intent.getBooleanExtra("com.privano.song.devpersia.extra.ONLY_IF_CHANGED", false) || isChangedSinceSave())
                saveFile(filename);
        } else if (action.equals("com.privano.song.devpersia.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.privano.song.devpersia.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
                filename = currentFilename;
            loadFile(filename);
        } else if (action.equals("com.privano.song.devpersia.AudioCache.action.SET_ITEM")) {
            // Nothing to do for this action
        } else if (action.equals("com.privano.song.devpersia.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.privano.song.devpersia.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.privano.song.devpersia.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.privano.song.devpersia.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra("com.privano.song.devpersia.extra.AUTOPLAY_INTENT");
            // The boolean result of download is not used for intents.
            download(fromUri, overwrite, autoPlay, pendingIntent);
        } else if (action.equals("com.privano.song.devpersia.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.privano.song.devpersia.extra.FROM_URI");
            deleteCachedFile(fromUri);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true makes the system call onRebind for later binds instead of onBind.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Handles the AudioCacheSaver results for the save in progress only. Each outcome, whether
     * saved, cancelled or error, clears savingFilename and then starts any queued load. Only SAVED
     * moves lastSaveTime.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.privano.song.devpersia.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String savedFileName = intent.getStringExtra("com.privano.song.devpersia.extra.FILENAME");
                if (savedFileName == null || !savedFileName.equals(savingFilename)) return;

                // Only a confirmed save moves lastSaveTime, to the time the save started, so changes
                // made while it ran still count as unsaved. Cancel and error leave the map counted
                // as changed.
                lastSaveTime = saveStartTime;
                localBroadcastManager.sendBroadcast(new Intent().setAction("com.privano.song.devpersia.AudioCache.broadcast.SAVED")
                        .addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.privano.song.devpersia.extra.FILENAME", savedFileName));
                savingFilename = "";

                // Now load queued filename if there is one
                if (queuedFilename != null && queuedFilename.length() > 0) {
                    loadFile(queuedFilename);
                    queuedFilename = "";
                }
            } else if ("com.privano.song.devpersia.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String cancelledFileName = intent.getStringExtra("com.privano.song.devpersia.extra.FILENAME");
                if (cancelledFileName == null || !cancelledFileName.equals(savingFilename))
                    return;

                broadcastCancelled(cancelledFileName);
                savingFilename = "";

                // Now load queued filename if there is one
                if (queuedFilename != null && queuedFilename.length() > 0) {
                    loadFile(queuedFilename);
                    queuedFilename = "";
                }
            } else if ("com.privano.song.devpersia.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String errorFileName = intent.getStringExtra("com.privano.song.devpersia.extra.FILENAME");
                if (errorFileName == null || !errorFileName.equals(savingFilename)) return;

                broadcastError();
                savingFilename = "";

                // Now load queued filename if there is one
                if (queuedFilename != null && queuedFilename.length() > 0) {
                    loadFile(queuedFilename);
                    queuedFilename = "";
                }
            }
        }
    }

    /**
     * Handles the AudioCacheLoader results. A LOADED broadcast with MERGE_AND_DELETE folds another
     * cache file into the current one. A plain LOADED broadcast installs the map that was loaded
     * for currentFilename. Loads for other names are ignored.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.privano.song.devpersia.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String loadedFileName = intent.getStringExtra("com.privano.song.devpersia.extra.FILENAME");
                if (loadedFileName == null || loadedFileName.length() <= 0)
                    return;
                boolean mergeAndDelete = intent.getBooleanExtra("com.privano.song.devpersia.extra.MERGE_AND_DELETE", false);
                // The loaded map takes this service's listeners and absorbs the current items,
                // then becomes cacheMap and is registered under currentFilename. The loaded file
                // is deleted from the app's private files directory, marked not found and dropped
                // from the registry. A load of currentFilename itself, or a name with no
                // registered map, changes nothing and sends no broadcast.
                if (mergeAndDelete) {
                    boolean mustBroadcast = false;
                    if (!loadedFileName.equals(currentFilename)) {
                        AudioCacheMap newMap = getCacheMap(loadedFileName);
                        if (newMap != null) {
                            // Assign cacheMap listeners
                            newMap.mapListener = mapListener;
                            newMap.statusListener = itemListener;

                            if (newMap != cacheMap && cacheMap != null)
                                newMap.mergeFrom(cacheMap);
                            cacheMap = newMap;
                            // Register the merged map under the current filename and delete the loaded file
                            putCacheMap(currentFilename, cacheMap);
                            // getFileStreamPath resolves the name inside the app's private files
                            // directory, where the loaded cache file is stored.
                            final File saveFile = getFileStreamPath(loadedFileName);
                            String savedFileFullPath = saveFile.getAbsolutePath();
                            if (saveFile.exists())
                                new CacheFileDeleter(new CacheFileDeleter.DeleteCallback() {
                                    @Override
                                    public void onDeleteFinished(boolean success) { }
                                }).execute(savedFileFullPath);

                            markNotFound(AudioCacheService.this, loadedFileName);
                            if (cacheMaps != null)
                                cacheMaps.remove(loadedFileName);
                            mustBroadcast = true;
                        }
                    }
                    if (mustBroadcast) {
                        // Stamping a change makes the next saveIfChanged write the merged map
                        // under currentFilename.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(loadedFileName);
                    }
                } else {
                    // A load that finished after the service switched to another file is dropped.
                    if (!loadedFileName.equals(currentFilename))
                        return;
                    // Merges the items of the current map into the loaded one, so the map does not
                    // lose the items it holds.
                    switchToFile(loadedFileName, true);
                    if (loadedFileName.equals(queuedFilename))
                        queuedFilename = "";
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(loadedFileName);
                    loadingFilename = "";
                }
            } else if ("com.privano.song.devpersia.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String cancelledFileName = intent.getStringExtra("com.privano.song.devpersia.extra.FILENAME");
                if (cancelledFileName == null || !cancelledFileName.equals(loadingFilename)) return;

                broadcastCancelled(cancelledFileName);
                loadingFilename = "";
            } else if ("com.privano.song.devpersia.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String eventFileName = intent.getStringExtra("com.privano.song.devpersia.extra.FILENAME");
                // In merge mode a missing file is only recorded as not found and is not reported
                // as an error. markNotFound ignores a null or empty name.
                if (intent.getBooleanExtra("com.privano.song.devpersia.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, eventFileName);
                    return;
                } else {
                    if (eventFileName == null || !eventFileName.equals(loadingFilename))
                        return;
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.privano.song.devpersia.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // Errors from merge loads are ignored. Other errors are reported only when they
                // match the load in progress.
                String eventFileName = intent.getStringExtra("com.privano.song.devpersia.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.privano.song.devpersia.extra.MERGE_AND_DELETE", false);
                if (!mergeAndDelete) {
                    if (eventFileName == null || !eventFileName.equals(loadingFilename))
                        return;
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles the results of AudioCacheUpdater, which records downloads that belong to a cache
     * file other than the current one. A matching pending key is removed, then activeDownloads is
     * decremented, so each started download is counted down at most once across this receiver and
     * FileDownloaderReceiver. The last one to end saves and removes the foreground state.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public AudioCacheUpdaterReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.privano.song.devpersia.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.privano.song.devpersia.extra.KEY");
                if (fromUri == null || fromUri.length() <= 0)
                    return;
                String toPath = intent.getStringExtra("com.privano.song.devpersia.extra.PATH");
                boolean autoPlay = intent.getBooleanExtra("com.privano.song.devpersia.extra.AUTOPLAY", false);
                // The autoplay intent travels in the copied download extras. A PendingIntent that
                // was already cancelled is skipped quietly.
                if (autoPlay) {
                    PendingIntent pendingIntent = intent.getParcelableExtra("com.privano.song.devpersia.extra.AUTOPLAY_INTENT");
                    if (pendingIntent != null) {
                        try {
                            pendingIntent.send();
                        } catch (PendingIntent.CanceledException ignored) {
                        }
                    }
                }
                if (isPending(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    broadcastDownloaded(fromUri, toPath);
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                } else {
                    // A key that is not pending still gets DOWNLOADED republished, but
                    // activeDownloads is left untouched.
                    broadcastDownloaded(fromUri, toPath);
                }
            } else if ("com.privano.song.devpersia.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.privano.song.devpersia.extra.KEY");
                if (fromUri == null || fromUri.length() <= 0 || !isPending(fromUri))
                    return;
                if (pendingDownloads != null) {
                    pendingDownloads.remove(fromUri);
                    if (pendingDownloads.isEmpty())
                        pendingDownloads = null;
                }
                activeDownloads--;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveIfChanged();
                    stopForeground(true);
                }
            } else if ("com.privano.song.devpersia.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.privano.song.devpersia.extra.KEY");
                if (fromUri == null || fromUri.length() <= 0 || !isPending(fromUri))
                    return;
                if (pendingDownloads != null) {
                    pendingDownloads.remove(fromUri);
                    if (pendingDownloads.isEmpty())
                        pendingDownloads = null;
                }
                activeDownloads--;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveIfChanged();
                    stopForeground(true);
                }
            }
        }
    }

    /**
     * Handles the FileDownloader results. cacheMap is never null while this receiver is
     * registered, because it is only cleared after unregistering. isCurrentFile is true when the
     * download was started for the file that is current now. Other downloads are still applied
     * when their URI is an item of the current map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFilename = intent.getStringExtra("com.privano.song.devpersia.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentFile = cacheFilename != null && cacheFilename.equals(currentFilename);
            // Marks the item DOWNLOADING and adds it to the pending set, then republishes the
            // event as AudioCache DOWNLOADING.
            if ("com.privano.song.devpersia.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.privano.song.devpersia.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0 || (!isCurrentFile && !cacheMap.containsItem(fromUri)))
                    return;
                String toPath = intent.getStringExtra("com.privano.song.devpersia.extra.TO_PATH");
                cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                addPendingDownload(fromUri);
                localBroadcastManager.sendBroadcast(new Intent().setAction("com.privano.song.devpersia.AudioCache.broadcast.DOWNLOADING")
                        .addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.privano.song.devpersia.extra.FROM_URI", fromUri)
                        .putExtra("com.privano.song.devpersia.extra.TO_PATH", toPath));
            }
            if ("com.privano.song.devpersia.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.privano.song.devpersia.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) return;
                // Updates the current map only for a current-file download or a URI it contains.
                // The updater step below runs independently of this check.
                boolean mustSendBroadcast = (isCurrentFile || cacheMap.containsItem(fromUri));
                if (mustSendBroadcast) {
                    String toPath = intent.getStringExtra("com.privano.song.devpersia.extra.TO_PATH");
                    // This flag marks the item as downloaded; deleteCachedFile clears it again.
                    cacheMap.setItemFlag(fromUri, true);
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                    boolean autoPlay = intent.getBooleanExtra("com.privano.song.devpersia.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.privano.song.devpersia.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    // Checked before fromUri is removed from the pending downloads
                    boolean isPendingDownload = isCurrentFile || isPending(fromUri);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    // DOWNLOADED is republished before the count is lowered, so listeners see it
                    // before the foreground state can end.
                    broadcastDownloaded(fromUri, toPath);
                    if (isPendingDownload) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                if (!isCurrentFile) {
                    // The download belongs to another cache file: let AudioCacheUpdater record it there
                    String toPath = intent.getStringExtra("com.privano.song.devpersia.extra.TO_PATH");
                    // All four values are needed. The copied extras carry the autoplay settings
                    // into the updater, whose SAVED broadcast then reaches
                    // AudioCacheUpdaterReceiver with KEY and PATH.
                    if (cacheFilename == null || cacheFilename.isEmpty() || fromUri == null || fromUri.isEmpty() || toPath == null || toPath.isEmpty()) return;
                    Intent serviceIntent = new Intent("com.privano.song.devpersia.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                            getApplicationContext(), AudioCacheUpdater.class);
                    if (intent != null)
                        serviceIntent.putExtras(intent.getExtras());
                    serviceIntent.putExtra("com.privano.song.devpersia.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                    serviceIntent.putExtra("com.privano.song.devpersia.extra.KEY", fromUri);
                    serviceIntent.putExtra("com.privano.song.devpersia.extra.PATH", toPath);
                    ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                }
            } else if ("com.privano.song.devpersia.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Only updates the shared notification. The item's progress in the map is left
                // unchanged.
                String fromUri = intent.getStringExtra("com.privano.song.devpersia.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0 || (!isCurrentFile && !cacheMap.containsItem(fromUri)))
                    return;
                long downloaded = intent.getLongExtra("com.privano.song.devpersia.extra.PROGRESS_BYTES", 0L);
                long total = intent.getLongExtra("com.privano.song.devpersia.extra.TOTAL_BYTES", 0L);
                String filename = intent.getStringExtra("com.privano.song.devpersia.extra.TO_PATH");
                // Get shortname path
                if (filename == null) {
                    filename = "";
                } else {
                    // Strips the directory for display. Example: "/files/cache/song.mp3" becomes
                    // "song.mp3". A backslash is tried when no slash exists, and the whole string
                    // is kept when neither separator is found.
                    int sepIndex = filename.lastIndexOf('/');
                    if (sepIndex < 0)
                        sepIndex = filename.lastIndexOf('\\');
                    if (sepIndex >= 0)
                        filename = filename.substring(sepIndex + 1);
                }
                // The byte counts are cast to int for the progress bar, with total as the maximum
                // and downloaded as the current value.
                final Notification notification = getNotificationBuilder().setContentText(filename).setProgress((int) total, (int) downloaded, false).build();
                notificationManager.notify(R.id.audio_download_notification, notification); // Same id as passed to startForeground()

            } else if ("com.privano.song.devpersia.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // The status becomes CANCELLED for any item in the current map. The count drops
                // only for a current-file or pending download. Example: a non-current URI that is
                // in the map but not pending gets its status set, and activeDownloads stays
                // unchanged.
                String cancelledFileName = intent.getStringExtra("com.privano.song.devpersia.extra.FROM_URI");
                if (cancelledFileName == null || cancelledFileName.length() <= 0 || (!isCurrentFile && !cacheMap.containsItem(cancelledFileName)))
                    return;
                cacheMap.setStatus(cancelledFileName, CacheItem.CacheState.CANCELLED);
                if (!isCurrentFile && !isPending(cancelledFileName))
                    return;
                if (pendingDownloads != null) {
                    pendingDownloads.remove(cancelledFileName);
                    if (pendingDownloads.isEmpty())
                        pendingDownloads = null;
                }
                activeDownloads--;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveIfChanged();
                    stopForeground(true);
                }
            } else if ("com.privano.song.devpersia.FileDownloader.broadcast.ERROR".equals(action)) {
                // Sets the status to ERROR and broadcasts the downloader's message when it has
                // one, or a generic error otherwise. The count is then lowered under the same rule
                // as for CANCELLED.
                String errorFileName = intent.getStringExtra("com.privano.song.devpersia.extra.FROM_URI");
                if (errorFileName == null || errorFileName.length() <= 0 || (!isCurrentFile && !cacheMap.containsItem(errorFileName)))
                    return;
                cacheMap.setStatus(errorFileName, CacheItem.CacheState.ERROR);
                String errorMessage = intent.getStringExtra("com.privano.song.devpersia.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0)
                    broadcastErrorMessage(errorFileName, errorMessage);
                else
                    broadcastError();
                if (!isCurrentFile && !isPending(errorFileName))
                    return;
                if (pendingDownloads != null) {
                    pendingDownloads.remove(errorFileName);
                    if (pendingDownloads.isEmpty())
                        pendingDownloads = null;
                }
                activeDownloads--;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveIfChanged();
                    stopForeground(true);
                }
            }
        }
    }
}
