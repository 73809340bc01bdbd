/*
 * Tests the audio cache end to end through the screen and its services. setUp clears the stored
 * cache maps and starts a loopback HttpServer that serves fixed bytes. start saves a playlist of
 * that server's URLs, opens the screen through Host and records every downloader and cache
 * broadcast in events. Each test then acts through a row's context menu or through intents sent
 * straight to AudioCacheService, and lets Host pump the queued work. It then checks the cache map,
 * the files on disk, events and the download notification. The /slow path and the two latches let
 * a test hold a download in progress.
 */
package com.privano.song.devpersia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The audio cache: download, download and play, cancel, failures, delete, reset position,
 * the cache file and the sync task, with the tracks served by a loopback HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * The shared cache file, and the screen's own older file that is merged into it once.
     */
    private static final String CACHE = "audio_cache.dat", OLD_CACHE = "Audio526316_cache.dat";
    /**
     * Name prefixes for the extras, for the downloader's broadcasts, and for the cache service's
     * actions and broadcasts.
     */
    private static final String EXTRA = "com.privano.song.devpersia.extra.";
    private static final String FD = "com.privano.song.devpersia.FileDownloader.broadcast.";
    private static final String AC = "com.privano.song.devpersia.AudioCache.";
    /**
     * Every served track is these 30000 bytes. A finished download is therefore 30000 bytes long
     * and its notification reads 30000/30000.
     */
    private static final byte[] SONG = new byte[30000];
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * requested opens once the server has a /slow request, and release lets that request answer.
     */
    private final CountDownLatch requested = new CountDownLatch(1), release = new CountDownLatch(1);
    // the cache broadcasts, and for the downloader's the foreground notification after they were handled
    private final List<String> events = new ArrayList<>();
    private HttpServer server;
    private String base;
    private Host host;

    @Before
    public void setUp() throws IOException {
        // External storage is reported as mounted so the cache has somewhere to put its files.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The maps are kept in static state, so they are cleared to keep one test's items out of
        // the next.
        for (String name : new String[]{CACHE, OLD_CACHE, "other.dat"})
            AudioCacheService.putCacheMap(name, null);
        // /slow waits for the test; /missing is a 404; /page is an HTML page
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/slow")) {
                requested.countDown();
                try {
                    // Waits at most 10 seconds, so a test that never releases still lets the
                    // server finish.
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
            boolean missing = path.startsWith("/missing");
            exchange.getResponseHeaders().set("Content-Type", path.startsWith("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
            // A length of -1 sends the 404 with no body. Every other reply sends exactly
            // SONG.length bytes.
            exchange.sendResponseHeaders(missing ? 404 : 200, missing ? -1 : SONG.length);
            if (!missing)
                exchange.getResponseBody().write(SONG);
            exchange.close();
        });
        server.start();
        // Port 0 asked for any free port, and the base URL uses the port that was actually bound.
        base = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        // Released before stopping, so a /slow request still held by the server can finish.
        release.countDown();
        server.stop(0);
    }

    /** Starts the screen on a playlist of the server's tracks at these paths. */
    private void start(String... paths) throws IOException {
        Playlist playlist = new Playlist();
        playlist.id = playlist.folder = "Audio526316/playlist_0";
        for (String path : paths)
            playlist.items.add(new AudioItem(base + path, path.substring(1), "", AudioItem.TrackType.REMOTE));
        // Saved under the name the screen reads, before the screen starts.
        new Playlist.PlaylistLoader(playlist).save(context, "Audio526316_playlist.json");
        host = Host.start();
        IntentFilter filter = new IntentFilter(FD + "PROGRESS");
        filter.addAction(FD + "DOWNLOADED");
        for (String name : new String[]{"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED"})
            filter.addAction(AC + "broadcast." + name);
        // The services send with CATEGORY_DEFAULT, so the filter needs that category to match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Keeps only the last dotted part, so a downloader action ending in DOWNLOADED is
                // recorded as "DOWNLOADED".
                String name = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
                Notification n = notification();
                // Downloader broadcasts are recorded with the notification's progress at that
                // moment, e.g. "fd PROGRESS 30000/30000", or "none" once it is gone.
                if (intent.getAction().startsWith(FD))
                    events.add("fd " + name + " " + (n == null ? "none" : n.extras.getInt(Notification.EXTRA_PROGRESS)
                            + "/" + n.extras.getInt(Notification.EXTRA_PROGRESS_MAX)));
                else
                    events.add(name + " " + (intent.hasExtra(EXTRA + "FILENAME") ? intent.getStringExtra(EXTRA + "FILENAME")
                            : intent.hasExtra(EXTRA + "FROM_URI") ? intent.getStringExtra(EXTRA + "FROM_URI")
                            : intent.getStringExtra(EXTRA + "FILE"))
                            + (intent.hasExtra(EXTRA + "ERROR_MESSAGE") ? " " + intent.getStringExtra(EXTRA + "ERROR_MESSAGE") : ""));
            }
        }, filter);
    }

    private Notification notification() {
        // Looks the download notification up by its id through the Robolectric shadow. Null means
        // it is not showing.
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_download_notification);
    }

    private AudioCacheService cache() {
        return host.service(AudioCacheService.class);
    }

    /** Picks an entry of the context menu of a row, as a long press does. */
    private void menu(int row, String title) {
        host.describe();
        ContextMenuBuilder menu = new ContextMenuBuilder(host.screen());
        ((RecyclerView) host.screen().findViewById(R.id.recycler)).getChildAt(row).createContextMenu(menu);
        // The first entry whose title matches is chosen, so titles are compared as the user sees
        // them.
        for (int i = 0; i < menu.size(); i++) {
            if (title.equals(menu.getItem(i).getTitle().toString())) {
                // Handing the item to the screen is what tapping the entry does.
                host.screen().onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        // Reached only when no entry has that title, which also checks that the entry was offered
        // at all.
        fail(title + " is not in the menu of row " + row);
    }

    private void send(String action, String extra, String value) {
        // Starts AudioCacheService with the named action and one string extra, then lets Host run
        // the work that queues.
        context.startService(new Intent(AC + "action." + action, null, context, AudioCacheService.class)
                .putExtra(EXTRA + extra, value));
        host.pump();
    }

    private void storedMap(String filename, String uri, int position, String cachedUri, String cachedPath) throws Exception {
        // Writes a cache file as an earlier run would: one track with a stored position, and
        // optionally another track marked as stored at a given path.
        AudioCacheMap map = new AudioCacheMap(8, null);
        map.setPosition(uri, position);
        if (cachedUri != null) {
            map.setPath(cachedUri, cachedPath);
            map.setItemFlag(cachedUri, true);
        }
        // Saved in the app's private files, where the cache service looks for it by name.
        map.save(context.getFileStreamPath(filename));
    }

    @Test
    public void downloadFromTheMenuAndByIntent() throws Exception {
        start("/a.mp3", "/b.mp3");
        // The first track is downloaded through the menu and the second through an intent, and
        // both must end the same way.
        menu(0, "Download");
        send("DOWNLOAD", "FROM_URI", base + "/b.mp3");
        for (String track : new String[]{"/a.mp3", "/b.mp3"}) {
            CacheItem item = cache().getItem(base + track);
            assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
            assertTrue(item.cached);
            // Each download lands in the cache directory under the item's own file name.
            assertEquals(new File(cache().getCacheDirectory(), item.fileName).getPath(), item.path);
            assertEquals(SONG.length, new File(item.path).length());
        }
        String screen = host.describe();
        assertTrue(screen, screen.contains("a.mp3 | Downloaded\nb.mp3 | Downloaded"));
        // the notification shows the progress, stays while a download runs, and goes with the last;
        // the map is then saved
        assertTrue(events.toString(), events.contains("fd PROGRESS 30000/30000"));
        // The notification is still showing when the first download ends and is gone after the
        // last, so first must come before last.
        int first = events.indexOf("fd DOWNLOADED 30000/30000"), last = events.indexOf("fd DOWNLOADED none");
        assertTrue(events.toString(), first >= 0 && last > first);
        assertTrue(events.toString(), events.contains("SAVED " + CACHE));
        // asking again for a downloaded track shows no notification
        send("DOWNLOAD", "FROM_URI", base + "/a.mp3");
        assertTrue(events.contains("ALREADY_IN_CACHE " + base + "/a.mp3"));
        assertNull(notification());
    }

    @Test
    public void downloadAndPlayPlaysTheCachedFile() throws Exception {
        start("/a.mp3");
        String uri = base + "/a.mp3";
        // the player knows only the cached file, so playing the URL would fail
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cache().cacheMap.getTempPath(uri)),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        // This entry both downloads and plays, and the pump lets playback start on the stored
        // file.
        menu(0, "Download and play");
        host.pump();
        AudioService audio = host.service(AudioService.class);
        assertTrue(cache().hasFile(uri));
        assertTrue(audio.isPlaying());
        assertEquals(uri, audio.getCurrentItem().uri);
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        start("/slow.mp3");
        String uri = base + "/slow.mp3";
        menu(0, "Download");
        // the download is held at the server, so the test hands the intents over itself
        FileDownloader downloader = host.service(FileDownloader.class);
        // Starts the downloader by hand with the intent the menu queued, using start id 1. The
        // cancel below uses id 2.
        downloader.onStartCommand(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(), 0, 1);
        // Waits until the server holds the request, so the download really is in progress.
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        // Runs the main thread's queued messages so the DOWNLOADING state reaches the map.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheItem.CacheState.DOWNLOADING, cache().getItem(uri).state);
        menu(0, "Cancel download");
        downloader.onStartCommand(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(), 0, 2);
        // Lets the held response finish only after the cancel is in.
        release.countDown();
        host.pump();
        assertEquals(CacheItem.CacheState.CANCELLED, cache().getItem(uri).state);
        assertFalse(cache().hasFile(uri));
        assertFalse(new File(cache().getFilePath(uri)).exists());
        // Neither the finished file nor its ".part" file may be left behind.
        assertFalse(new File(cache().getFilePath(uri) + ".part").exists());
        assertNull(notification());
    }

    @Test
    public void httpErrorAndHtmlPageAreErrors() throws Exception {
        start("/missing.mp3", "/page.mp3");
        send("DOWNLOAD", "FROM_URI", base + "/missing.mp3");
        send("DOWNLOAD", "FROM_URI", base + "/page.mp3");
        // A 404 and an HTML reply both end as ERROR broadcasts that carry the reason and the URL.
        assertTrue(events.toString(), events.contains("ERROR " + base + "/missing.mp3 HTTP 404 Not Found: " + base + "/missing.mp3"));
        assertTrue(events.toString(), events.contains("ERROR " + base + "/page.mp3 Unacceptable content type text/html; charset=utf-8: " + base + "/page.mp3"));
        for (String track : new String[]{"/missing.mp3", "/page.mp3"}) {
            assertEquals(CacheItem.CacheState.ERROR, cache().getItem(base + track).state);
            // No file is left behind for a failed download.
            assertFalse(new File(cache().getFilePath(base + track)).exists());
        }
        assertNull(notification());
    }

    @Test
    public void deleteFromTheMenuAndByIntent() throws Exception {
        start("/a.mp3", "/b.mp3");
        send("DOWNLOAD", "FROM_URI", base + "/a.mp3");
        send("DOWNLOAD", "FROM_URI", base + "/b.mp3");
        String pathA = cache().getFilePath(base + "/a.mp3"), pathB = cache().getFilePath(base + "/b.mp3");
        // One deletion comes from the menu and one from an intent. Both must remove the file and
        // clear the cached flag.
        menu(0, "Delete download");
        host.pump();
        send("DELETE", "FROM_URI", base + "/b.mp3");
        assertFalse(new File(pathA).exists() || new File(pathB).exists());
        assertFalse(cache().getItem(base + "/a.mp3").cached || cache().getItem(base + "/b.mp3").cached);
        assertTrue(events.containsAll(List.of("DELETED " + base + "/a.mp3", "DELETED " + base + "/b.mp3")));
        assertFalse(host.describe().contains("Downloaded"));
    }

    @Test
    public void resetPositionFromTheMenu() throws Exception {
        start("/a.mp3");
        // A stored position above zero makes the menu offer Reset position.
        cache().setPosition(base + "/a.mp3", 5000);
        menu(0, "Reset position");
        host.pump();
        assertEquals(0, cache().getItem(base + "/a.mp3").position);
    }

    /** Ends the screen and the cache service, then starts them anew, with the map still in memory as in the same process, or with none. */
    private void restart(boolean sameProcess) {
        // The screen goes through its full teardown, and the cache service is ended directly.
        host.controller.pause().stop().destroy();
        cache().onDestroy();
        host.pump();
        if (!sameProcess)
            AudioCacheService.putCacheMap(CACHE, null);
        host = Host.start();
    }

    @Test
    public void savedCacheFileIsReadOnTheNextStart() throws Exception {
        start("/a.mp3");
        send("DOWNLOAD", "FROM_URI", base + "/a.mp3");
        cache().setPosition(base + "/a.mp3", 3000);
        send("SAVE_CACHE", "FILENAME", "");
        restart(false);
        // After a restart from the file, the download and the stored position are both back.
        assertTrue(cache().hasFile(base + "/a.mp3"));
        assertEquals(3000, cache().getItem(base + "/a.mp3").position);
        assertTrue(host.describe().contains("a.mp3 | Downloaded"));
    }

    @Test
    public void aChangeMadeWhileTheMapIsSavedIsSavedLater() throws Exception {
        start("/a.mp3");
        cache().setPosition(base + "/a.mp3", 3000);
        // Starts the save by hand, and the next line runs the saver on the intent it queued.
        cache().onStartCommand(new Intent(AC + "action.SAVE_CACHE"), 0, 0);
        // the saver writes the map; the position changes before its answer is handled
        host.service(AudioCacheSaver.class).onStartCommand(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(), 0, 1);
        // Runs the queued work of every other thread so the saver writes the file.
        for (Looper looper : ShadowLooper.getAllLoopers())
            if (looper != Looper.getMainLooper())
                shadowOf(looper).idle();
        SystemClock.sleep(1000);
        // Changed after the file is written. The restart below must still see 5000, so this change
        // has to be saved as well.
        cache().setPosition(base + "/a.mp3", 5000);
        host.pump();
        assertTrue(events.contains("SAVED " + CACHE));
        restart(false);
        assertEquals(5000, cache().getItem(base + "/a.mp3").position);
    }

    @Test
    public void oldScreenCacheIsMergedOnceThenMarkedNotFound() throws Exception {
        String a = base + "/a.mp3", b = base + "/b.mp3";
        // b's file is created where a fresh map would place it, so the merged item points to a
        // real file.
        File fileB = new File(new AudioCacheMap(8, null).getTempPath(b));
        fileB.getParentFile().mkdirs();
        fileB.createNewFile();
        storedMap(CACHE, a, 1000, null, null);
        // The old file holds a different position for a and a stored file for b.
        storedMap(OLD_CACHE, a, 7000, b, fileB.getPath());
        start("/a.mp3", "/b.mp3");
        // the shared file's item wins over the old file's; the old file's other items come in
        assertEquals(1000, cache().getItem(a).position);
        assertTrue(cache().hasFile(b));
        // After the merge, the old file is removed and its name is marked not found.
        assertFalse(context.getFileStreamPath(OLD_CACHE).exists());
        assertTrue(AudioCacheService.isMarkedNotFound(context, OLD_CACHE));
        // once marked, a file of that name is no longer merged
        send("SAVE_CACHE", "FILENAME", "");
        // A new old file now marks a as stored, and the restart must ignore it.
        storedMap(OLD_CACHE, a, 7000, a, fileB.getPath());
        restart(false);
        // The file that was not merged stays where it is.
        assertTrue(context.getFileStreamPath(OLD_CACHE).exists());
        assertFalse(cache().getItem(a).cached);
        assertTrue(cache().hasFile(b));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
        start("/a.mp3");
        String uri = base + "/a.mp3";
        // A path chosen by the test, outside the names the cache gives its files.
        File path = new File(cache().getCacheDirectory(), "other_a.mp3");
        path.getParentFile().mkdirs();
        // Sent straight to the downloader with another cache file name, so the record goes to that
        // map.
        context.startService(new Intent(context, FileDownloader.class).putExtra(EXTRA + "FROM_URI", uri)
                .putExtra(EXTRA + "TO_PATH", path.getPath()).putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "other.dat"));
        host.pump();
        assertTrue(events.contains("DOWNLOADED " + uri));
        // The shared map has no record of this download.
        assertFalse(cache().containsItem(uri));
        // Loads the other map so its record can be read.
        send("LOAD_CACHE", "FILENAME", "other.dat");
        AudioCacheMap other = AudioCacheService.getCacheMap("other.dat");
        assertTrue(other.hasFile(uri));
        assertEquals(path.getPath(), other.getFilePath(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, other.getState(uri));
    }

    @Test
    public void syncMarksAVanishedFileNotCached() throws Exception {
        start("/a.mp3");
        send("DOWNLOAD", "FROM_URI", base + "/a.mp3");
        assertTrue(host.describe().contains("a.mp3 | Downloaded"));
        // The file is removed behind the cache's back, while the map still says it is stored.
        assertTrue(new File(cache().getFilePath(base + "/a.mp3")).delete());
        // back on the screen, the cache service connects again and the sync task runs
        host.controller.pause().stop().start().resume();
        host.pump();
        // The sync clears the cached flag of a track whose file is gone.
        assertFalse(cache().getItem(base + "/a.mp3").cached);
        assertFalse(host.describe().contains("Downloaded"));
    }

    @Test
    public void reopenedScreenShowsARemovedFileNotDownloaded() throws Exception {
        start("/a.mp3", "/b.mp3");
        send("DOWNLOAD", "FROM_URI", base + "/a.mp3");
        send("DOWNLOAD", "FROM_URI", base + "/b.mp3");
        assertTrue(new File(cache().getFilePath(base + "/a.mp3")).delete());
        // Keeps the map in memory, as within the same process. a must still lose its Downloaded
        // label.
        restart(true);
        String screen = host.describe();
        // a's row has no status, while b's still reads Downloaded.
        assertTrue(screen, screen.contains("\na.mp3\nb.mp3 | Downloaded\n"));
    }
}
