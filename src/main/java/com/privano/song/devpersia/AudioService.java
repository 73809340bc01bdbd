package com.privano.song.devpersia;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the screen's Playlist with one MediaPlayer. It takes the PLAY, PAUSE, STOP, PREV and NEXT
 * action intents, and reports state, title, seek and error changes as local broadcasts that
 * Audio526316.AudioServiceReceiver handles. Repeat and shuffle rules live in Playlist.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String ACTION_PREFIX = "com.privano.song.devpersia.audio.action.";
    private static final String BROADCAST_PREFIX = "com.privano.song.devpersia.broadcast.";
    private static final String EXTRA_PREFIX = "com.privano.song.devpersia.extra.";

    /**
     * The running service, for the static hooks the playlist manager calls.
     */
    private static AudioService instance;

    /**
     * Where the next prepared track starts, in ms. It is used up by that track.
     */
    public int startPosition;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcaster;
    private MediaPlayer player;
    private boolean prepared;
    private PlaybackState state = PlaybackState.Stopped;
    private Playlist playlist;
    // the track loaded in the player; it stays current after a stop
    private AudioItem currentItem;
    // start a track at the position stored in the cache map
    private boolean autoResume;
    // a download-and-play request that waits for its playlist to load
    private String pendingPlaylistId;
    private int pendingIndex = -1;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (instance == this)
            instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            onPlay(intent);
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPrevAction().equals(action)) {
            if (playlist != null && playlist.size() > 0)
                play(playlist.previous());
        } else if (getNextAction().equals(action)) {
            if (playlist != null)
                playOrStop(playlist.next(Playlist.AdvanceMode.MANUAL));
        }
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    public String getPrevAction() {
        return ACTION_PREFIX + "PREV";
    }

    public String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }

    /**
     * A playlist id that the service does not hold sends the load intent first; the track then
     * plays from onPlaylistLoaded. A paused current track resumes; any other index plays anew.
     */
    private void onPlay(Intent intent) {
        int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
        String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
            if (loadIntent != null) {
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    pendingPlaylistId = null;
                }
            }
            return;
        }
        if (playlist == null)
            return;
        if (index < 0)
            index = Math.max(playlist.getCurrentIndex(), 0);
        if (state == PlaybackState.Paused && prepared && AudioItem.same(currentItem, playlist.getItem(index))) {
            playlist.setCurrentIndex(index);
            player.start();
            setState(PlaybackState.Playing);
        } else {
            play(index);
        }
    }

    private void playOrStop(int index) {
        if (index >= 0)
            play(index);
        else
            stop();
    }

    /**
     * Loads the track at index into a new player and prepares it; onPrepared starts it.
     */
    private void play(int index) {
        AudioItem item = playlist.getItem(index);
        if (item == null)
            return;
        playlist.setCurrentIndex(index);
        releasePlayer();
        currentItem = item;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            setDataSource(player, item);
            player.prepareAsync();
        } catch (IOException e) {
            fail(e.getMessage());
            return;
        }
        broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
        broadcast(new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED")
                .putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", getNowPlayingText()));
        setState(PlaybackState.Preparing);
    }

    // a bundled track plays from assets, a downloaded one from its cache file, others from the uri
    private void setDataSource(MediaPlayer mp, AudioItem item) throws IOException {
        if (item.isAsset()) {
            String folder = playlist.folder;
            String path = folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri;
            AssetFileDescriptor afd = getAssets().openFd(path);
            try {
                mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            } finally {
                afd.close();
            }
            return;
        }
        AudioCacheMap map = AudioCacheService.getCacheMap(Audio526316.FILENAME_AUDIO_CACHE);
        if (map != null && map.hasFile(item.uri)) {
            String path = map.getFilePath(item.uri);
            if (path != null && new File(path).exists()) {
                mp.setDataSource(path);
                return;
            }
        }
        mp.setDataSource(item.uri);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        int position = startPosition;
        startPosition = 0;
        if (position == 0 && autoResume)
            position = getStoredPosition(currentItem);
        if (position > 0)
            mp.seekTo(position);
        mp.start();
        setState(PlaybackState.Playing);
    }

    // the position kept for the track in the cache map, 0 when none
    private static int getStoredPosition(AudioItem item) {
        AudioCacheMap map = AudioCacheService.getCacheMap(Audio526316.FILENAME_AUDIO_CACHE);
        if (item == null || map == null || !map.containsItem(item.uri))
            return 0;
        CacheItem cacheItem = map.getItem(item.uri);
        return cacheItem != null ? cacheItem.position : 0;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        playOrStop(playlist != null ? playlist.next(Playlist.AdvanceMode.AUTOMATIC) : -1);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail("player error " + what + ", " + extra);
        return true;
    }

    // the track cannot be played: stop, then tell the screen why
    private void fail(String reason) {
        String title = currentItem != null ? currentItem.title : "";
        stop();
        broadcast(new Intent(BROADCAST_PREFIX + "ERROR")
                .putExtra(EXTRA_PREFIX + "ERROR_MESSAGE",
                        getString(R.string.unable_to_play, title) + (reason != null ? ": " + reason : "")));
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null)
            playlist.state = newState;
        broadcast(new Intent(BROADCAST_PREFIX + "STATE_CHANGED")
                .putExtra(EXTRA_PREFIX + "STATE", newState.name()));
    }

    private void broadcast(Intent intent) {
        broadcaster.sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }

    /**
     * The playlist manager loaded a playlist: play the download-and-play request waiting for it.
     * The manager calls this from its worker thread, so the work runs on the main thread.
     */
    public static void onPlaylistLoaded(final Playlist p) {
        final AudioService service = instance;
        if (service == null || p == null)
            return;
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                if (p.id != null && p.id.equals(service.pendingPlaylistId)) {
                    service.pendingPlaylistId = null;
                    service.setPlaylist(p);
                    service.play(service.pendingIndex >= 0 ? service.pendingIndex : 0);
                }
            }
        });
    }

    /**
     * The playlist manager expanded a playlist: a service holding the same playlist adopts it,
     * keeping its current track.
     */
    public static void onPlaylistExpanded(final Playlist p) {
        final AudioService service = instance;
        if (service == null || p == null)
            return;
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                if (p.isSameAs(service.playlist)) {
                    AudioItem item = service.currentItem;
                    for (int i = 0; item != null && i < p.size(); ++i) {
                        if (AudioItem.same(item, p.getItem(i))) {
                            p.setCurrentIndex(i);
                            break;
                        }
                    }
                    service.setPlaylist(p);
                }
            }
        });
    }

    public PlaybackState getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isStreaming() {
        return currentItem != null && currentItem.trackType.isLive();
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPrepared() {
        return player != null && prepared;
    }

    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public int getCurrentPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /**
     * Seeks the prepared player; before that, the position is where the track will start.
     */
    public void seekTo(int ms) {
        if (!isPrepared()) {
            startPosition = ms;
            return;
        }
        player.seekTo(ms);
        broadcast(new Intent(BROADCAST_PREFIX + "POSITION_CHANGED")
                .putExtra(EXTRA_PREFIX + "SEEK_POSITION", ms));
    }

    public String getNowPlayingText() {
        return currentItem != null ? currentItem.title : "";
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null)
            playlist.repeatMode = repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }
}
