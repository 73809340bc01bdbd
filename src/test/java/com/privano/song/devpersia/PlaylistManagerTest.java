/*
 * Checks how the playlist manager service first gets its playlist, either by loading a saved file
 * or by expanding it from the track arrays and saving it, and how it reports each step. The
 * @Before receiver turns every manager broadcast into "ACTION" or "ACTION:STATUS" and appends it
 * to events, so a test can compare the whole order of broadcasts as one string. The receiver is
 * registered before any test calls Host.start(), so broadcasts sent during start-up are caught.
 * savePlaylistFile writes a real playlist file and then backdates its savedAtMillis to set its
 * age, and start() sends LOAD, SAVE or CANCEL intents directly.
 */
package com.privano.song.devpersia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.MenuItem;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The playlist comes through Audio526316_PlaylistManager: loaded from its file, or expanded from
 * the track arrays and saved.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String PREFIX = "com.privano.song.devpersia.Audio526316.PlaylistManager.";
    private static final String FILENAME = "Audio526316_playlist.json";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver in the order the broadcasts arrive. Tests clear it once start-up is
     * done, so only later broadcasts are compared.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void recordBroadcasts() {
        IntentFilter filter = new IntentFilter();
        // One filter covers all five broadcast actions, so their relative order is kept in a
        // single list.
        for (String action : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
            filter.addAction(PREFIX + "broadcast." + action);
        // An intent matches a filter only if every category it carries is in the filter, so adding
        // DEFAULT lets broadcasts that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        Host.broadcasts().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra("com.privano.song.devpersia.PlaylistManager.extra.STATUS");
                // Keeps only the action suffix and appends any status, so an action ending in
                // "broadcast.PLAYLIST_NOT_LOADED" with status NOT_FOUND becomes
                // "PLAYLIST_NOT_LOADED:NOT_FOUND".
                events.add(intent.getAction().substring((PREFIX + "broadcast.").length()) + (status != null ? ":" + status : ""));
            }
        }, filter);
    }

    /** Saves a playlist file whose first track has another title, saved ageMillis ago. */
    private void savePlaylistFile(String firstTitle, long ageMillis) throws Exception {
        // Builds a one-track playlist and saves it through PlaylistLoader, so the file has the
        // same format the manager writes.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.path = "Audio526316/playlist_0";
        builder.source = Playlist.PlaylistBuilder.BuilderSource.RESOURCES;
        builder.setTracks(new String[]{"chime.ogg"}, new String[]{firstTitle}, new String[]{""}, new String[]{"asset"});
        new Playlist.PlaylistLoader(builder.build()).save(app, FILENAME);
        File file = app.getFileStreamPath(FILENAME);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // Rewrites the save time so the file looks ageMillis old. For example, 60_000 makes it one
        // minute old.
        json.put("savedAtMillis", System.currentTimeMillis() - ageMillis);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private String firstRow(Host host) {
        // Skips the first line of describe() and returns the line after it, which is the first
        // track's row.
        return host.describe().split("\n")[1];
    }

    private void start(String action, String filename) {
        // The intent names the service class explicitly and carries the action suffix, for example
        // PREFIX + "action.LOAD".
        Intent intent = new Intent(PREFIX + "action." + action, null, app, Audio526316_PlaylistManager.class);
        intent.putExtra("com.privano.song.devpersia.PlaylistManager.extra.FILENAME", filename);
        app.startService(intent);
    }

    @Test
    public void firstStartExpandsAndSaves() throws Exception {
        Host host = Host.start();
        // A fresh app has no file, so loading reports NOT_FOUND, and then the playlist is expanded
        // and saved.
        assertEquals("[PLAYLIST_NOT_LOADED:NOT_FOUND, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", events.toString());
        assertEquals(PlaylistStatus.SAVED, Audio526316_PlaylistManager.loadStatus(app));
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(app.getFileStreamPath(FILENAME).toPath()), StandardCharsets.UTF_8));
        assertEquals(5, saved.getJSONArray("items").length());
        assertEquals("Morning Tone", firstRow(host));
    }

    @Test
    public void laterStartLoadsTheFileAndStopSavesIt() throws Exception {
        // A file only one minute old is loaded, not expanded, so its own first title shows.
        savePlaylistFile("Saved Chime", 60_000L);
        Host host = Host.start();
        assertEquals("[PLAYLIST_LOADED, PLAYLIST_SAVED]", events.toString());
        assertEquals("Saved Chime", firstRow(host));
        // shuffle on: stopping the screen saves the playlist with it
        host.screen().findViewById(R.id.indicator_shuffle).performClick();
        // Pausing and stopping the screen triggers a save. pump() then lets that save finish
        // before the file is read.
        host.controller.pause().stop();
        host.pump();
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(app.getFileStreamPath(FILENAME).toPath()), StandardCharsets.UTF_8));
        assertEquals("SHUFFLE", saved.getString("shuffleMode"));
    }

    @Test
    public void fileOlderThanMaxAgeIsExpandedAgain() throws Exception {
        // 25 * 60 * 60000 is 90,000,000 ms, or 25 hours, which is past the manager's maximum age,
        // so the file is reported STALE and the playlist is rebuilt.
        savePlaylistFile("Old Chime", 25 * 60 * 60000L);
        Host host = Host.start();
        assertEquals("[PLAYLIST_NOT_LOADED:STALE, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", events.toString());
        assertEquals("Morning Tone", firstRow(host));
    }

    @Test
    public void refreshExpandsAgainWithItsSpinner() {
        Host host = Host.start();
        events.clear();
        MenuItem refresh = shadowOf(host.screen()).getOptionsMenu().findItem(R.id.refresh);
        host.screen().onOptionsItemSelected(refresh);
        // The refresh item's action view stays expanded while the expansion runs, and it collapses
        // once the save broadcast has been handled.
        assertTrue(refresh.isActionViewExpanded());
        host.pump();
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", events.toString());
        assertFalse(refresh.isActionViewExpanded());
    }

    @Test
    public void cancelReportsTheNextLoadAsCancelled() {
        // a CANCEL marks every later LOAD of the same manager as cancelled
        start("CANCEL", FILENAME);
        start("LOAD", FILENAME);
        // Neither request ran before the host came up. Afterwards only the cancelled error
        // appears, with no LOADED or NOT_LOADED.
        Host.withoutScreen();
        assertEquals("[ERROR:CANCELLED_LOADING]", events.toString());
    }

    @Test
    public void errorsAreBroadcastWithTheirStage() {
        Host host = Host.start();
        events.clear();
        // An empty file name makes the load fail with ERROR_LOADING.
        start("LOAD", "");
        host.pump();
        // With no current playlist, the SAVE request has nothing to write, which gives
        // ERROR_SAVING.
        Audio526316_PlaylistManager.setCurrentPlaylist(null);
        start("SAVE", FILENAME);
        host.pump();
        MenuItem refresh = shadowOf(host.screen()).getOptionsMenu().findItem(R.id.refresh);
        host.screen().onOptionsItemSelected(refresh);
        // Clearing the playlist after refresh has started but before it runs makes the expansion
        // fail. Its spinner still collapses.
        Audio526316_PlaylistManager.setCurrentPlaylist(null);
        host.pump();
        assertEquals("[ERROR:ERROR_LOADING, ERROR:ERROR_SAVING, ERROR:ERROR_EXPANDING]", events.toString());
        assertFalse(refresh.isActionViewExpanded());
    }

    @Test
    public void busyStatesAreReadBackFromTheStoredStatus() {
        // Each entry is a status name followed by isLoading, isSaving and isExpanding as + or -.
        // EXPANDING counts as all three, while SAVING counts only as saving.
        String expected = "UNKNOWN---,LOADING+--,EXPANDING+++,SAVING-+-,SAVED---,";
        StringBuilder actual = new StringBuilder();
        // The first entry, null, stores nothing, so the default UNKNOWN is read back.
        for (PlaylistStatus status : new PlaylistStatus[]{null, PlaylistStatus.LOADING, PlaylistStatus.EXPANDING, PlaylistStatus.SAVING, PlaylistStatus.SAVED}) {
            if (status != null)
                app.getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), 0).edit().putString("STATUS", status.name()).commit();
            actual.append(Audio526316_PlaylistManager.loadStatus(app))
                    .append(Audio526316_PlaylistManager.isLoading(app) ? '+' : '-')
                    .append(Audio526316_PlaylistManager.isSaving(app) ? '+' : '-')
                    .append(Audio526316_PlaylistManager.isExpanding(app) ? '+' : '-').append(',');
        }
        assertEquals(expected, actual.toString());
    }
}
