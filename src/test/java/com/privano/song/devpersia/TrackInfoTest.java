/*
 * Checks the "Track info" entry. Picking it shows a progress dialog while a fetch runs, and then
 * an info dialog shows the title and only the sections that have text. A loopback HttpServer on a
 * free port records each request's path and User-Agent, and answers with whatever status and page
 * the test has set. Tag metadata comes from ShadowMediaMetadataRetriever, keyed by DataSource.
 * Some tests hold AsyncTask work with ShadowPausedAsyncTask.overrideExecutor so they can cancel or
 * recreate the screen before the fetch runs.
 */
package com.privano.song.devpersia;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Track info from the row's context menu: the progress dialog starts the fetch, then the info
 * dialog shows the sections that have text. A live stream's status comes from its "/7.html" page,
 * served here on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * infoDialog reads the sections in this order, so expected strings list artist before album,
     * then year, status and description.
     */
    private static final int[] SECTIONS = {R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text};
    private HttpServer server;
    /**
     * The server handler runs on its own thread, so it and the test read and write this list
     * concurrently.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * Set by tests and read on the server thread, hence volatile. Both fields apply to every later
     * response.
     */
    private volatile int status = 200;
    private volatile String page = "";
    private Host host;

    @Before
    public void startServerAndScreen() throws Exception {
        // Port 0 makes the system pick a free port, which serverUrl reads back from the bound
        // address.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI() + " " + exchange.getRequestHeaders().getFirst("User-Agent"));
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            // The declared length matches the body, so the client can read the whole page before
            // close().
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        host = Host.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String serverUrl(String path) {
        // Builds the URL from the server's bound host and port plus the given path and query.
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + path;
    }

    private RecyclerView list() {
        RecyclerView list = host.screen().findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list;
    }

    private AudioItem item(int position) {
        // Tests assign uri on the returned item. This changes the fetch only because it is the
        // same object the adapter holds.
        return (AudioItem) ((PlaylistAdapter) list().getAdapter()).getItem(position);
    }

    /** Long-presses the row and picks Track info in its context menu; the progress dialog shows. */
    private void askTrackInfo(int position) {
        assertTrue(list().getChildAt(position).performLongClick());
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView entries = menu.getListView();
        for (int i = 0; i < entries.getAdapter().getCount(); ++i) {
            if ("Track info".equals(entries.getAdapter().getItem(i).toString())) {
                entries.performItemClick(null, i, i);
                break;
            }
        }
        Dialog progress = ShadowDialog.getLatestDialog();
        // The progress dialog is already showing before any pump, so it appears before the fetch
        // result does.
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
    }

    /** The info dialog's title, then each section that shows, one a line. */
    private String infoDialog() {
        // Pumping lets the fetch result reach the screen, which then replaces the progress dialog
        // with the info dialog.
        host.pump();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // For a live stream with a song, the title holds the track title and the song separated by
        // a blank line.
        StringBuilder text = new StringBuilder(((TextView) dialog.findViewById(R.id.title_text)).getText());
        for (int id : SECTIONS) {
            TextView section = dialog.findViewById(id);
            // Hidden sections are skipped, so a track without album or year yields only title,
            // artist and description.
            if (section.getVisibility() == View.VISIBLE)
                text.append(" | ").append(section.getText());
        }
        return text.toString();
    }

    private void tag(DataSource source, String title, String album, String artist, String year) {
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_TITLE, title);
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, year);
    }

    @Test
    public void bundledTrackShowsItsTags() throws Exception {
        // File-descriptor sources are keyed as "asset@" plus the offset. Opening the same asset
        // gives the start offset the screen's retriever will use, so the tags land on the bundled
        // file.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        long offset = host.screen().getAssets().openFd("Audio526316/playlist_0/evening_tone.ogg").getStartOffset();
        tag(DataSource.toDataSource("asset@" + offset), "Dusk", "Tones", "The Band", "2024");
        askTrackInfo(1);
        assertEquals("Dusk | The Band | Tones | 2024 | A calm falling tone.", infoDialog());
    }

    @Test
    public void remoteTrackShowsTheTagsOfItsUrl() {
        // no title tag: the track's own title; no album or year: those sections hide
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("https://example.com/audio/remote_song.mp3"), METADATA_KEY_ARTIST, "Far Away");
        askTrackInfo(3);
        assertEquals("Remote Song | Far Away | A song fetched from a server.", infoDialog());
    }

    @Test
    public void liveStreamShowsItsStatusPage() {
        // The stream's path is /live/stream with id=7, yet the request checked below asks for
        // /7.html.
        item(4).uri = serverUrl("/live/stream?id=7");
        // The fields are current listeners 12, online 1, peak 30, maximum 100, unique 9 and
        // bitrate 128. The last field keeps its commas as the song "Artist - Song, Part 2".
        page = "<html><body>12,1,30,100,9,128,Artist - Song, Part 2</body></html>";
        askTrackInfo(4);
        assertEquals("Live Radio\n\nArtist - Song, Part 2 | Online\nListeners: 12 (9 unique)\nPeak listeners: 30\n"
                + "Maximum listeners: 100\nBitrate: 128 kbps | A live radio stream.", infoDialog());
        assertEquals(1, requests.size());
        // The status page is requested with a User-Agent starting "Mozilla/5.0".
        assertTrue(requests.get(0), requests.get(0).startsWith("/7.html Mozilla/5.0"));
    }

    @Test
    public void liveStreamWithoutStatusPageShowsThePlainTitle() {
        item(4).uri = serverUrl("/stream");
        // A 404 gives no status, so only the plain title and description show.
        status = 404;
        askTrackInfo(4);
        assertEquals("Live Radio | A live radio stream.", infoDialog());
        // a stream whose status page gave nothing is not asked again
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        askTrackInfo(4);
        assertEquals("Live Radio | A live radio stream.", infoDialog());
        // Still one request: the second info on the same stream did not contact the server.
        assertEquals(1, requests.size());
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheFetch() {
        List<Runnable> held = new ArrayList<>();
        // Background work is held in this list instead of running, so cancel() takes effect before
        // the fetch starts.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        item(4).uri = serverUrl("/stream");
        askTrackInfo(4);
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        host.pump();
        // Exactly one task was held, and it runs only after the cancel.
        assertEquals(1, held.size());
        held.forEach(Runnable::run);
        host.pump();
        assertFalse(progress.isShowing());
        // No info dialog replaced the progress dialog, and the held task sent no request.
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertTrue(requests.isEmpty());
    }

    @Test
    public void recreatedScreenShowsTheInfoDialogAgain() {
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("https://example.com/audio/remote_song.mp3"), METADATA_KEY_TITLE, "Far Song");
        askTrackInfo(3);
        assertEquals("Far Song | A song fetched from a server.", infoDialog());
        // Recreating the screen while the info dialog is open must restore it.
        host.controller.recreate();
        // The restored dialog belongs to the new screen instance, not the destroyed one.
        assertSame(host.screen(), ShadowDialog.getLatestDialog().getOwnerActivity());
        assertEquals("Far Song | A song fetched from a server.", infoDialog());
    }

    @Test
    public void secondTrackInfoShowsTheSecondTrack() {
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("https://example.com/audio/remote_song.mp3"), METADATA_KEY_TITLE, "Far Song");
        askTrackInfo(3);
        assertEquals("Far Song | A song fetched from a server.", infoDialog());
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // A second request on another row must show that row's info, not the first result again.
        item(4).uri = serverUrl("/stream");
        status = 404;
        askTrackInfo(4);
        assertEquals("Live Radio | A live radio stream.", infoDialog());
    }

    @Test
    public void rotationWhileABundledTrackIsFetchedEndsInItsInfo() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        long offset = host.screen().getAssets().openFd("Audio526316/playlist_0/evening_tone.ogg").getStartOffset();
        tag(DataSource.toDataSource("asset@" + offset), "Dusk", "Tones", "The Band", "2024");
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        askTrackInfo(1);
        // The screen is recreated while the fetch is held, and the result then arrives after
        // recreation.
        host.controller.recreate();
        held.forEach(Runnable::run);
        // The result reaches the recreated screen, whose dialog shows the bundled track's tags.
        assertSame(host.screen(), ShadowDialog.getLatestDialog().getOwnerActivity());
        assertEquals("Dusk | The Band | Tones | 2024 | A calm falling tone.", infoDialog());
    }

    /** The status page: seven fields, the first six numbers; anything else is no status. */
    @Test
    public void statusPageRules() {
        item(4).uri = serverUrl("/stream");
        // An online field of 0 shows "Offline". The empty song field leaves the title plain.
        page = "<html><body>0,0,5,50,0,64,</body></html>";
        askTrackInfo(4);
        assertEquals("Live Radio | Offline\nListeners: 0 (0 unique)\nPeak listeners: 5\nMaximum listeners: 50\n"
                + "Bitrate: 64 kbps | A live radio stream.", infoDialog());
        List<StreamInfo> read = new ArrayList<>();
        // A page with only three fields, and one with "on" where a number belongs, both give no
        // status.
        for (String bad : new String[]{"<html><body>3,1,4</body></html>", "<html><body>3,on,4,5,6,7,Song</body></html>"}) {
            page = bad;
            // StreamInfoTask is used directly here, passing each result to read.
            new StreamInfoTask(read::add).execute(serverUrl("/stream"));
        }
        // With the server stopped, this third task's request cannot connect.
        server.stop(0);
        new StreamInfoTask(read::add).execute(serverUrl("/stream"));
        host.pump();
        // All three failures deliver the same shared StreamInfo.empty() object, so assertSame
        // holds for each.
        assertEquals(3, read.size());
        for (StreamInfo info : read)
            assertSame(StreamInfo.empty(), info);
    }
}
