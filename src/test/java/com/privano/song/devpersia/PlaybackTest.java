/*
 * Drives the player screen and the real AudioService end to end under Robolectric, through Host,
 * which starts the screen, delivers each recorded service start and runs the loopers until nothing
 * is left to do. setUp first gives ShadowMediaPlayer a duration for every data source the tracks
 * use, then starts a fresh Host, so each test begins from a settled screen. The helpers act as a
 * user would (tap a row, click a button, pick an option or a context-menu entry, send a service
 * intent), and each one ends with host.pump(), so the assertions that follow see the settled
 * state. Screen state is read from the text Host.describe() builds, and service state is read from
 * the one service instance Host keeps.
 */
package com.privano.song.devpersia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.graphics.ColorFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Playback: the player screen's controls driven through the screen and the real
 * AudioService, whose MediaPlayer runs on ShadowMediaPlayer; then the rules they rest on.
 * The tracks last 20, 30 and 40 s (bundled), 50 s (remote) and 60 s (live).
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Prefix of the AudioService actions; send() completes it with "PLAY", "NEXT" or "PREV".
     */
    private static final String ACTION = "com.privano.song.devpersia.audio.action.";
    /**
     * Prefix of the extra keys; TRACK_INDEX, PLAYLIST_ID, PLAYLIST_LOAD_INTENT and
     * NOW_PLAYING_TEXT are appended to it.
     */
    private static final String EXTRA = "com.privano.song.devpersia.extra.";
    /**
     * Data source of the fourth track (index 3), given 50000 ms in setUp; one test also makes
     * opening it throw.
     */
    private static final String REMOTE = "https://example.com/audio/remote_song.mp3";
    /**
     * Data source of the fifth track (index 4), given 60000 ms; one test schedules a player error
     * on it.
     */
    private static final String LIVE = "https://example.com:8000/stream";
    /**
     * Services started through this context are only recorded until Host.pump hands them to their
     * instances.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private Host host;

    /**
     * The media info is registered before Host.start() so that any track the screen or service
     * prepares while starting already has a duration.
     */
    @Before
    public void setUp() throws IOException {
        // a bundled track is known by its offset in the app's package
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Bundled assets in playlist order; index i gets 20000 + 10000 * i ms, that is 20000,
        // 30000 and 40000.
        String[] assets = {"morning_tone.ogg", "evening_tone.ogg", "chime.ogg"};
        for (int i = 0; i < assets.length; i++) {
            // openFd gives the file's start offset inside the package, so the key "asset@<offset>"
            // matches what the transform above yields when the player is handed that same
            // descriptor; try-with-resources closes it.
            try (AssetFileDescriptor afd = context.getAssets().openFd("Audio526316/playlist_0/" + assets[i])) {
                media(DataSource.toDataSource("asset@" + afd.getStartOffset()), 20000 + 10000 * i);
            }
        }
        media(DataSource.toDataSource(REMOTE), 50000);
        media(DataSource.toDataSource(LIVE), 60000);
        // Starts the screen with ACTION_MAIN and pumps until the app has settled.
        host = Host.start();
    }

    /**
     * The zero preparation delay makes a prepare finish without moving the clock, so positions
     * start at 0 right after a tap.
     */
    private static void media(DataSource source, int duration) {
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(duration, 0));
    }

    /**
     * Host creates the service once and returns the same instance, whose binder it also
     * registered, so tests see the very player the screen is bound to.
     */
    private AudioService audio() {
        return host.service(AudioService.class);
    }

    private Audio526316 screen() {
        return host.screen();
    }

    /**
     * describe() first measures and lays out the list at 480 by 4000 px; without a layout the
     * RecyclerView has no child views to click, and a child index equals a track index only while
     * every row fits.
     */
    private void tap(int row) {
        host.describe();
        ((RecyclerView) screen().findViewById(R.id.recycler)).getChildAt(row).performClick();
        host.pump();
    }

    /**
     * Pumping after the click delivers the start intents it recorded before the next assertion
     * runs.
     */
    private void click(int id) {
        screen().findViewById(id).performClick();
        host.pump();
    }

    /**
     * Goes through the activity shadow, which calls the screen's options-item handling as a menu
     * selection would.
     */
    private void option(int id) {
        shadowOf(screen()).clickMenuItem(id);
        host.pump();
    }

    /** Picks an entry of the context menu of a row, as a long press does. */
    private void menu(int row, String title) {
        // Lays out the list so that the row exists before its menu is built.
        host.describe();
        // Builds the menu the row would show on a long press and hands the matching item straight
        // to onContextItemSelected.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen());
        ((RecyclerView) screen().findViewById(R.id.recycler)).getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (title.equals(menu.getItem(i).getTitle().toString())) {
                screen().onContextItemSelected(menu.getItem(i));
                host.pump();
                return;
            }
        }
        // Reached only when no item title equals the wanted one.
        fail(title + " is not in the menu of row " + row);
    }

    /**
     * Moves the main looper clock, running every message due by then, and pumps so that service
     * starts those messages record are delivered too.
     */
    private void advance(int ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
        host.pump();
    }

    /** Lets the current track play to its end. */
    private void end() {
        // Advances by exactly the time left: a 20000 ms track at 3000 ms needs 17000 ms.
        advance(audio().getDuration() - audio().getCurrentPosition());
    }

    /**
     * Starts AudioService directly, not through the screen; the tests pass -1 as the index with
     * NEXT and PREV.
     */
    private void send(String action, int index) {
        context.startService(new Intent(ACTION + action, null, context, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", index));
        host.pump();
    }

    /** The line under the list: "[title] current / total". */
    private String player() {
        // The last line of describe() lists the visible buttons, so the player line is the second
        // to last.
        String[] lines = host.describe().split("\n");
        return lines[lines.length - 2];
    }

    /** Positions follow the clock, which the looper also moves a few ms now and then. */
    private static void near(int expected, int actual) {
        // Accepts the half-open range from expected to expected + 250; for 5000 that is 5000 to
        // 5249.
        assertTrue(actual + " is not about " + expected, actual >= expected && actual < expected + 250);
    }

    private String playing() {
        // On failure the message is the service's state name, showing what it is doing instead of
        // playing.
        assertTrue(audio().getState().name(), audio().isPlaying());
        return audio().getCurrentItem().title;
    }

    private String shared() {
        // The share is expected to be the next activity the screen started, a plain-text
        // ACTION_SEND.
        Intent send = shadowOf(screen()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollow() {
        tap(1);
        assertEquals("Evening Tone", playing());
        String screen = host.describe();
        // The playing row is marked with a leading triangle character before its title.
        assertTrue(screen, screen.contains("\u25B6 Evening Tone\n"));
        assertTrue(screen, screen.contains("[Evening Tone] 0:00 / 0:30"));
        assertTrue(screen, screen.contains("(Pause)") && !screen.contains("(Play)"));
        // After 5.5 s the clock shows 0:05, and the seek bar is checked against 5000.
        advance(5500);
        assertEquals("[Evening Tone] 0:05 / 0:30", player());
        near(5000, ((SeekBar) screen().findViewById(R.id.seekbar)).getProgress());
        // The context-menu entry of the third row switches playback to it.
        menu(2, "Play");
        assertEquals("Chime", playing());
        assertEquals("[Chime] 0:00 / 0:40", player());
    }

    @Test
    public void aScreenStoppedBeforeThePlayerConnectsUnbindsItAndBindsAgain() {
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        // The screen is stopped, restarted and stopped again without a pump, so no connection has
        // arrived; no bound connection may remain.
        host.controller.pause().stop().restart().stop();
        assertTrue(application.getBoundServiceConnections().isEmpty());
        host.controller.restart().resume();
        host.pump();
        // Host registers binders for AudioService and AudioCacheService, and after the screen
        // comes back two connections are expected.
        assertEquals(2, application.getBoundServiceConnections().size());
        tap(1);
        assertTrue(audio().isPlaying());
    }

    @Test
    public void playPauseAndStopButtonsAndMenuStop() {
        // nothing selected: Play starts the first track
        click(R.id.play);
        assertEquals("Morning Tone", playing());
        advance(3000);
        click(R.id.pause);
        assertTrue(audio().isPaused());
        assertTrue(host.describe().contains("(Play)"));
        advance(2000);
        click(R.id.play);
        assertEquals("Morning Tone", playing());
        // The 2000 ms spent paused do not move the position, so playback resumes at about 3000.
        near(3000, audio().getCurrentPosition());
        click(R.id.stop);
        assertTrue(audio().isStopped());
        // Stop blanks the title but keeps the total of the first track, 0:20.
        assertEquals("[] 0:00 / 0:20", player());
        assertTrue(host.describe().contains("(Play)"));
        click(R.id.play);
        near(0, audio().getCurrentPosition());
        // After the menu's Stop the service reports a position of -1.
        option(R.id.stop);
        assertTrue(audio().isStopped());
        assertEquals(-1, audio().getCurrentPosition());
    }

    @Test
    public void previousAndNextPlayThroughTheServiceOrOnlyMoveTheSelection() {
        tap(1);
        click(R.id.next);
        assertEquals("Chime", playing());
        click(R.id.prev);
        click(R.id.prev);
        assertEquals("Morning Tone", playing());
        // the service plays another playlist: the buttons only move this screen's selection
        Playlist other = new Playlist();
        other.id = "other";
        // Giving the service a playlist with another id leaves the screen showing a playlist that
        // is not the one playing.
        audio().setPlaylist(other);
        click(R.id.next);
        click(R.id.next);
        assertTrue(host.describe().contains("\u25B6 Chime\n"));
        assertEquals("Morning Tone", playing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void aTrackThatEndsIsFollowedAsTheRepeatModeSays() {
        tap(0);
        // From position 0 this advances the whole 20000 ms, so the next track starts with repeat
        // off.
        end();
        assertEquals("Evening Tone", playing());
        assertEquals("[Evening Tone] 0:00 / 0:30", player());
        // One click turns repeat from off to one track, so the track that ends starts again.
        click(R.id.indicator_repeat);
        end();
        assertEquals("Evening Tone", playing());
        near(0, audio().getCurrentPosition());
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        tap(0);
        SeekBar bar = screen().findViewById(R.id.seekbar);
        // The seek bar's maximum is the track duration in milliseconds.
        assertEquals(20000, bar.getMax());
        // Calls the listener with fromUser true, as a drag by the user would.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 12000, true);
        host.pump();
        near(12000, audio().getCurrentPosition());
        assertEquals("[Morning Tone] 0:12 / 0:20", player());
    }

    @Test
    public void shuffleAndRepeatShowApplyAndAreKeptOnTheNextStart() {
        tap(0);
        ImageView repeat = screen().findViewById(R.id.indicator_repeat), shuffle = screen().findViewById(R.id.indicator_shuffle);
        ColorFilter inactive = shuffle.getColorFilter();
        click(R.id.indicator_shuffle);
        assertNotEquals(inactive, shuffle.getColorFilter());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio().getShuffleMode());
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
        int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        // Each click moves repeat one step, from off through one track and all tracks back to off,
        // with its toast and icon checked at each step.
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], audio().getRepeatMode());
            assertEquals(icons[i], shadowOf(repeat.getDrawable()).getCreatedFromResId());
        }
        option(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio().getRepeatMode());
        option(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio().getShuffleMode());
        assertEquals(inactive, shuffle.getColorFilter());
        option(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio().getPlaylist().shuffleMode);
        assertChecked(R.id.shuffle_mode_on, R.id.repeat_mode_all);
        // The new Host builds a new AudioService, so the modes seen afterwards come from what the
        // app kept, not from the earlier objects.
        host.controller.pause().stop().destroy();
        host = Host.start();
        assertChecked(R.id.shuffle_mode_on, R.id.repeat_mode_all);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio().getRepeatMode());
    }

    private void assertChecked(int... ids) {
        Menu menu = shadowOf(screen()).getOptionsMenu();
        // Preparing the menu first makes its check marks reflect the current modes.
        screen().onPrepareOptionsMenu(menu);
        for (int id : ids)
            assertTrue(menu.findItem(id).isChecked());
    }

    @Test
    public void autoPlayTrackExtraPlaysThatTrack() {
        host.controller.pause().stop().destroy();
        // The AutoPlayTrack extra of 2 plays the third track with no tap.
        host = Host.start(new Intent(Intent.ACTION_MAIN).putExtra("AutoPlayTrack", 2));
        assertEquals("Chime", playing());
        assertTrue(host.describe().contains("\u25B6 Chime\n"));
    }

    @Test
    public void shareFromTheActionBarAndTheContextMenu() {
        option(R.id.share);
        // With nothing playing, the shared text names the app.
        assertEquals("Listening to Audio526316", shared());
        tap(3);
        option(R.id.share);
        // For the remote track the shared text adds its address after the title.
        assertEquals("Listening to Remote Song " + REMOTE, shared());
        menu(0, "Share");
        assertEquals("Listening to Morning Tone", shared());
    }

    @Test
    public void goToCurrentTrackShowsItsToast() {
        option(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aTrackThatCannotBePlayedShowsTheErrorAndTheScreenGoesOn() {
        // With this exception registered, setting the remote data source throws, and the screen
        // shows the exception's message.
        ShadowMediaPlayer.addException(DataSource.toDataSource(REMOTE), new IOException("Connection refused"));
        tap(3);
        assertTrue(audio().isStopped());
        assertEquals("[Unable to play Remote Song: Connection refused] 0:00 / 0:00", player());
        assertTrue(host.describe().contains("(Play)"));
        tap(0);
        assertEquals("Morning Tone", playing());
        // a player error while playing
        ShadowMediaPlayer.getMediaInfo(DataSource.toDataSource(LIVE)).scheduleErrorAtOffset(1000, 1, -1004);
        tap(4);
        advance(1000);
        assertTrue(audio().isStopped());
        assertEquals("[Unable to play Live Radio: player error 1, -1004] 0:00 / 1:00", player());
    }

    // the rules

    @Test
    public void trackEndAndNextFollowRepeatAndShuffleModes() {
        tap(0);
        Playlist playlist = audio().getPlaylist();
        // repeat off: the last track ends and nothing more plays; Next still wraps
        send("PLAY", 4);
        end();
        assertTrue(audio().isStopped());
        assertEquals("Live Radio", audio().getCurrentItem().title);
        send("NEXT", -1);
        assertEquals("Morning Tone", playing());
        // The modes are set on the service's own playlist object, so the next intents follow them.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        send("PLAY", 4);
        end();
        assertEquals("Morning Tone", playing());
        // shuffle: the shuffle order, both ways
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // The order lists track indices in play order: after 0 comes 3 (Remote Song), NEXT gives 1
        // (Evening Tone), the last, whose end stops with repeat off; PREV then walks back to 3 and
        // 0.
        playlist.shuffleOrder = new ArrayList<>(Arrays.asList(2, 4, 0, 3, 1));
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        send("PLAY", 0);
        end();
        assertEquals("Remote Song", playing());
        send("NEXT", -1);
        assertEquals("Evening Tone", playing());
        end();
        assertTrue(audio().isStopped());
        send("PREV", -1);
        assertEquals("Remote Song", playing());
        send("PREV", -1);
        assertEquals("Morning Tone", playing());
    }

    @Test
    public void nowPlayingTextIsTheCurrentTitle() {
        List<String> texts = new ArrayList<>();
        IntentFilter filter = new IntentFilter("com.privano.song.devpersia.broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                texts.add(intent.getStringExtra(EXTRA + "NOW_PLAYING_TEXT"));
            }
        }, filter);
        // Before any track the service's text is empty and the screen shows its prompt.
        assertEquals("", audio().getNowPlayingText());
        assertEquals("[Select a track to play] 0:00 / 0:00", player());
        tap(2);
        click(R.id.next);
        // Each track change is broadcast once; the receiver is registered after setUp, so earlier
        // broadcasts are missed.
        assertEquals(Arrays.asList("Chime", "Remote Song"), texts);
        assertEquals("[Remote Song] 0:00 / 0:50", player());
        click(R.id.stop);
        // the service keeps its track, the screen blanks the title
        assertEquals("Remote Song", audio().getNowPlayingText());
        assertEquals("[] 0:00 / 0:50", player());
    }

    @Test
    public void downloadAndPlayLoadsItsPlaylistFirst() {
        Playlist other = new Playlist();
        other.id = "other";
        audio().setPlaylist(other);
        // The service holds a playlist with another id, so it is given the load intent, as a
        // PendingIntent, for the one the request names.
        Intent load = Audio526316_PlaylistManager.createLoadIntent(context, "Audio526316_playlist.json");
        context.startService(new Intent(ACTION + "PLAY", null, context, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", 1)
                .putExtra(EXTRA + "PLAYLIST_ID", "Audio526316/playlist_0")
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1, load, 0)));
        host.pump();
        assertEquals("Evening Tone", playing());
        assertEquals("Audio526316/playlist_0", audio().getPlaylist().id);
        // The identity check shows a new playlist object replaced the one set above.
        assertFalse(audio().getPlaylist() == other);
    }

    @Test
    public void expandedPlaylistIsAdoptedKeepingTheTrack() {
        tap(1);
        host.controller.pause().stop();
        // The seed carries only a path; the EXPAND request fills in the tracks from the resource
        // arrays.
        Playlist.PlaylistBuilder seed = new Playlist.PlaylistBuilder(context);
        seed.path = "Audio526316/playlist_0";
        Audio526316_PlaylistManager.setCurrentPlaylist(seed.build());
        context.startService(new Intent("com.privano.song.devpersia.Audio526316.PlaylistManager.action.EXPAND", null, context, Audio526316_PlaylistManager.class)
                .putExtra("com.privano.song.devpersia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio526316_track_files)
                .putExtra("com.privano.song.devpersia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio526316_track_titles)
                .putExtra("com.privano.song.devpersia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio526316_track_descriptions)
                .putExtra("com.privano.song.devpersia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio526316_track_types));
        host.pump();
        assertEquals(5, audio().getPlaylist().size());
        // The track tapped earlier, index 1, stays current in the expanded five-track playlist.
        assertEquals(1, audio().getPlaylist().getCurrentIndex());
    }
}
