package com.privano.song.devpersia;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Acts as click listener for the player buttons and as both item-click and context-menu listener
 * for PlaylistAdapter, which is why refreshAdapter passes this activity three times to the adapter
 * constructor. Most UI state lives in the fields below and is rebuilt from the services'
 * broadcasts, so a field can be null before the first connection or after onStop clears it.
 */
public class Audio526316 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {

    // App identification
    private static final String TYPE = "Audio";

    // Activity and Views
    static final int DIALOG_TRACK_INFO = 2;
    /**
     * Dialog ids for showDialog and removeDialog: the getting-info progress dialog is shown first,
     * its onPrepareDialog starts a metadata task, and when that task reports, the progress dialog
     * is removed and DIALOG_TRACK_INFO is shown with the collected fields.
     */
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Holds a PlaylistAdapter only after refreshAdapter runs, which may wait for a playlist
     * broadcast, so the getAdapter calls below are null-checked.
     */
    protected RecyclerView playlistView;
    /**
     * Used to save the first fully visible row on pause and to scroll back to it after the adapter
     * is set.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Looked up again in refreshPlayerUi and cleared in onStop; its max is the service's duration,
     * so progress values use the same units as getCurrentPosition and seekTo.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Last text handed to setTrackTitle; several handlers compare it with the no_track string to
     * decide whether the title may be cleared or overwritten, and it is saved and restored with
     * the instance state.
     */
    private String statusText;
    /**
     * Looked up lazily because the controls come from a ViewStub inflated in onCreate;
     * updatePlayPause keeps exactly one of the two visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Index of this class in the activity_000_classes array, or -1 when not listed; only used to
     * name the screen in share text when no track text exists.
     */
    int activityIndex = -1;
    /**
     * Inflated anew each time DIALOG_TRACK_INFO is created; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info dialog, saved across recreation and reapplied after the
     * dialog lays out; reset to 0 whenever fresh info is shown.
     */
    int trackInfoScrollY;

    // Track info
    String trackInfoTitle;
    /**
     * The track-info strings are filled by a metadata task result or by fillStreamTrackInfo and
     * read by onPrepareDialog, where a null or empty value hides that section; all are saved in
     * the instance state so a reopened dialog shows the same text.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched: set before the progress dialog is shown, read by
     * onPrepareDialog, cleared when a result arrives or the dialog is cancelled, and saved as a
     * parcelable so the fetch starts again after recreation.
     */
    AudioItem pendingTrackItem;
    /**
     * Running metadata fetch, kept so the progress dialog's cancel handler and onDestroy can
     * cancel it.
     */
    InfoTask infoTask;
    /**
     * True while the track-info dialog is open; its OK and cancel handlers clear it, and when
     * restored true it makes onCreate load the playlist with a max age of 0.
     */
    boolean showingTrackInfo;

    // Menu
    private MenuItem refreshMenuItem;
    /**
     * Set when startRefreshAnimation runs before the options menu exists; onCreateOptionsMenu then
     * starts the animation once the refresh item is found. Saved under
     * StartProgressWhenActionReady.
     */
    private boolean refreshSpinning;
    /**
     * Whether the refresh item stays in the options menu; set for expandable playlists.
     */
    private boolean refreshNeeded;
    /**
     * Result of Playlist.isExpandable; chooses between loading or expanding through the playlist
     * manager and building from resources, and decides whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;

    // Lifecycle
    private boolean retainedForConfig;

    // Parent reachability cache
    private static AndromoActivity.ParentReachability parentReachability =
            new AndromoActivity.ParentReachability();
    private static boolean enabledFlag = true;

    // Theme
    private int accentColor = -536870913;
    /**
     * accentColor tints active controls and inactiveColor tints shuffle and repeat when off; both
     * start at the same value and applyTheme overwrites them once the toolbar swatch is known.
     */
    private int inactiveColor = -536870913;
    /**
     * Background of the music controls frame, taken from the vibrant swatch when one is supplied.
     */
    private int toolbarColor;

    // Playlist file
    private static final String FILENAME_PLAYLIST = "Audio526316_playlist.json";

    // Services
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * serviceBound becomes true only in onServiceConnected, while bindRequested is set as soon as
     * bindService is called; onStop unbinds when either is set, so a bind still waiting for its
     * connection is released too.
     */
    private boolean bindRequested = false;
    /**
     * Non-null exactly while registered: onStart registers only when null, and onStop unregisters
     * and nulls it, so start and stop cycles never register it twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService audioCacheService;

    /**
     * Uri of the last live stream whose status fetch gave StreamInfo.empty(); isNewHtml makes
     * onPrepareDialog skip fetching that uri again. Saved under the LastBad7Html key.
     */
    volatile String lastBadHtml;
    private static final String EXTRA_FILENAME = "com.privano.song.devpersia.extra.FILENAME";
    /**
     * Shared cache file the cache service is switched to when it connects.
     */
    static final String FILENAME_AUDIO_CACHE = "audio_cache.dat";
    /**
     * Per-activity cache file whose records a loader merges into the shared file and then removes,
     * unless the service marks it not found or already uses it.
     */
    private static final String FILENAME_CACHE = "Audio526316_cache.dat";

    // Cache service
    private boolean cacheServiceBound, cacheBindRequested;
    private AudioCacheListener pendingLoader;
    /**
     * At most one sync pass runs: startCacheSync cancels the previous task, and onStop cancels and
     * drops it.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    // Share
    private boolean shareEnabled = true;
    /**
     * shareEnabled gates the context-menu share entry; shareInActionBar keeps the options-menu
     * share item as an always-shown action instead of removing it.
     */
    private boolean shareInActionBar = true;

    // Ringtone
    private boolean ringtoneEnabled = true;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * 1 for ringtone, 2 for notification sound, 3 for alarm sound, matching the context-menu
     * groups, or -1 when no request is pending; it also serves as the permission request code,
     * which onRequestPermissionsResult maps back to a RingtoneManager type.
     */
    private int pendingRingtoneType = -1;
    /**
     * Playlist position of the track to set, kept across the permission and settings screens;
     * reset to -1 whenever the request ends or is declined.
     */
    private int pendingTrackIndex = -1;

    // Notification Sound
    private boolean notificationEnabled = true;

    // Alarm Sound
    private boolean alarmEnabled = true;

    // Toast
    private Toast toast = null;

    // Playlist
    private Playlist playlist;
    private LocalBroadcastManager localBroadcast;
    /**
     * Receives Audio526316_PlaylistManager results; like the other receivers it is registered on
     * the local broadcast manager, so only in-process broadcasts reach it.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    private static final String FOLDER_NAME = "Audio526316";
    /**
     * FOLDER_NAME and PLAYLIST_NAME join as Audio526316/playlist_0, the builder path for a new
     * playlist and the asset folder used when no playlist exists yet.
     */
    private static final String PLAYLIST_NAME = "playlist_0";

    // Blinking
    private boolean blinkVisible = false;
    /**
     * Created during construction on the main thread, so runnables posted from metadata task
     * callbacks run on the UI thread, where dialogs may be shown.
     */
    private final Handler handler = new Handler();

    // Display rotation
    private int lastRotation = -1;

    // Misc
    private int autoPlayTrack = -1;
    /**
     * autoPlayTrack comes from the AutoPlayTrack intent extra; whichever runs first, the audio
     * service connection or refreshAdapter, handles it and resets both auto-play fields so the
     * request fires once.
     */
    private boolean autoPlayFirst;
    /**
     * Extra carried with play and start intents; every sender here puts 0.
     */
    private static final String EXTRA_PLAYER_TYPE = "com.privano.song.devpersia.extra.PLAYER_TYPE";
    private static final String EXTRA_TRACK_INDEX = "com.privano.song.devpersia.extra.TRACK_INDEX";
    private static final String ACTION_PLAY = "com.privano.song.devpersia.audio.action.PLAY";
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Connection to AudioService. On connect it refreshes the controls, resumes the paused blink,
     * reconciles the activity's playlist with the service's, plays any pending auto-play track and
     * redraws the shuffle and repeat indicators.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to LocalServiceBinder and the service read from its serviceRef;
            // the result is null-checked below before use.
            audioService = (AudioService) ((LocalServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // force an update of the UI
            refreshPlayerUi();
            if (audioService != null && isPlaylistActive()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    startBlinker();
                }
            }

            // adopt the pending playlist
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service playlist only counts when it holds at least one item.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When both sides describe the same playlist, the activity switches to the
                    // service's instance, so the current index, shuffle order and state seen by
                    // the adapter are the ones the service updates.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                // A specific auto-play track wins over autoPlayFirst; both are cleared so
                // refreshAdapter does not play again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            // update shuffle and repeat modes
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy nulls it.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. On connect it moves the service onto the shared cache file,
     * starts a loader that folds this activity's own cache file into it, and runs a sync pass.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Read from the binder the same way as the audio service.
            audioCacheService = (AudioCacheService) ((LocalServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;

            // switch the cache service to the shared audio cache file
            AudioCacheService service = audioCacheService;
            // Switching cases: with no map loaded the service switches passing false; with a map
            // but no current file name it switches passing true; with another file open, that
            // file's map is stored and saved first, then it switches passing false; when the
            // shared file is already current nothing happens.
            if (FILENAME_AUDIO_CACHE.length() > 0) {
                if (service.cacheMap != null) {
                    if (!FILENAME_AUDIO_CACHE.equals(service.currentFilename)) {
                        if (service.currentFilename == null ||
                            service.currentFilename.length() <= 0) {
                            service.switchToFile(FILENAME_AUDIO_CACHE, true);
                        } else {
                            // save the current map before switching
                            AudioCacheService.putCacheMap(service.currentFilename,
                                    service.cacheMap);
                            service.saveFile(service.currentFilename);
                            service.switchToFile(FILENAME_AUDIO_CACHE, false);
                        }
                    }
                } else {
                    service.switchToFile(FILENAME_AUDIO_CACHE, false);
                }
            }

            // queue a loader that merges this activity's cache file into the shared one
            // The merge loader starts only while the per-activity file is not marked not-found and
            // is not the service's current file. The MERGE_AND_DELETE extra asks the loader to
            // remove the file after merging.
            if (FILENAME_CACHE.length() > 0
                    && !AudioCacheService.isMarkedNotFound(service, FILENAME_CACHE)
                    && !FILENAME_CACHE.equals(service.currentFilename)) {
                Intent intent = new Intent(service, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, FILENAME_CACHE);
                intent.putExtra("com.privano.song.devpersia.extra.MERGE_AND_DELETE", true);
                service.startService(intent);
            }

            // sync the cache records with the files and the player
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // pendingLoader is dropped along with the flag; audioCacheService keeps its reference.
            cacheServiceBound = false;
            pendingLoader = null;
        }
    };

    // flashes the time display when paused
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips visibility; blinkVisible starts false, so the first tick hides the
            // time and the next shows it. Nothing happens while the time view has not been looked
            // up.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // runs without a timer by reposting this runnable at the end of the runnable
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Reposts itself every 1000 ms only while the service is playing, so the chain ends on
            // pause or stop and refreshPlayerUi starts it again.
            if (audioService != null && seekBar != null) {
                int audioPlayerPosition = audioService.getCurrentPosition();
                // A position of -1 shows 0:00 in the time label.
                if (audioPlayerPosition != -1) {
                    seekBar.setProgress(audioPlayerPosition);
                    setCurrentTime(TimeFormatter.format(audioPlayerPosition));
                } else {
                    seekBar.setProgress(audioPlayerPosition);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    // Broadcast Receivers
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service holds this activity's playlist, so
            // playback started from another screen does not move these controls.
            if (!isPlaylistActive()) {
                return;
            }
            if ("com.privano.song.devpersia.broadcast.STATE_CHANGED".equals(action)) {
                String stateExtra = intent.getStringExtra("com.privano.song.devpersia.extra.STATE");
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                // valueOf throws for a missing or unknown state name, so the service must send an
                // exact PlaybackState constant name.
                switch (AudioService.PlaybackState.valueOf(stateExtra)) {
                    // Preparing resets the position to zero, stops the blink and shows pause while
                    // a new track loads.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPause(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Paused keeps the position and blinks the time until playback resumes.
                    case Paused:
                        updatePlayPause(false);
                        startBlinker();
                        break;
                    case Stopped:
                        // onStop clears seekBar, so it is looked up again here.
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPause(false);
                        stopBlinking();
                        // do not clear if no audio selected
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing reloads duration, position and title through refreshPlayerUi, which
                    // also restarts the progress updater.
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPause(true);
                        stopBlinking();
                        break;
                    default:
                        break;
                }
                // Rows show per-track playback state, so every state change redraws the list.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.privano.song.devpersia.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek position extra defaults to 0 when absent.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.privano.song.devpersia.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.privano.song.devpersia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.privano.song.devpersia.extra.NOW_PLAYING_TEXT");

                // Empty text shows no_track; text arriving while the service is stopped is blanked
                // unless the title already shows no_track, matching the Stopped case above.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    // clear the track title while stopped, unless no track is shown
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }

                setTrackTitle(nowPlayingText);
            } else if ("com.privano.song.devpersia.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.privano.song.devpersia.broadcast.ERROR".equals(action)) {
                // A null message leaves the title as it was.
                String errorMessage = intent.getStringExtra("com.privano.song.devpersia.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
    /**
     * Registered in onStart for nine cache actions.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every cache event redraws the rows. Loads, downloads and deletions can change which
            // files exist, so the records are synced again too.
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            if ("com.privano.song.devpersia.AudioCache.broadcast.LOADED".equals(action) ||
                    "com.privano.song.devpersia.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.privano.song.devpersia.AudioCache.broadcast.DELETED".equals(action)) {
                startCacheSync();
            }
        }

    }
    /**
     * Registered for the ringtone service's success and error actions; both branches take no
     * action, so results give no feedback on this screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.privano.song.devpersia.SetRingtoneService.RINGTONE_SET".equals(action)) {

                // NOP

            } else if ("com.privano.song.devpersia.SetRingtoneService.ERROR".equals(action)) {

                // NOP

            }
        }

    }

    /**
     * Installs the playlists that Audio526316_PlaylistManager loads or expands, falls back to
     * expanding when loading fails, and stops the refresh animation when expansion ends or fails.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.privano.song.devpersia.Audio526316.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before the field is replaced, so it compares the service's playlist
                // with the old one; a service without a playlist counts as matching.
                boolean playlistMatchesService = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                // The current modes, taken from preferences where present, are read before
                // replacement and written onto the loaded playlist, so whatever modes the loaded
                // object carries are replaced by the user's choice.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio526316_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // adoptPlaylist may give the playlist to the service, carrying the current
                    // track index over; a sync pass then follows for the new items.
                    adoptPlaylist(playlist);
                    startCacheSync();

                    // update the UI
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // save the loaded playlist
                    savePlaylist();

                    // if this is the service's playlist, hand it over again
                    if (playlistMatchesService) {
                        // Handed over again so the service holds this exact instance, with its
                        // start position reset.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlayerUi();
                    if (audioService != null && isPlaylistActive()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            startBlinker();
                        }
                    }
                }
            } else if ("com.privano.song.devpersia.Audio526316.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist came back, so the list is rebuilt from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.privano.song.devpersia.Audio526316.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED except the explicit save, since expandPlaylist
                // asked the manager to save after expanding.
                boolean playlistMatchesService = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio526316_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    adoptPlaylist(playlist);
                    startCacheSync();

                    // update the UI
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // if this is the service's playlist, hand it over again
                    if (playlistMatchesService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Runs whether or not a playlist came back, so the spinner stops after every
                // expansion result.
                stopRefreshAnimation();
            } else if ("com.privano.song.devpersia.Audio526316.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

                // NOP

            } else if ("com.privano.song.devpersia.Audio526316.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING has an effect here, stopping the refresh animation; a
                // status name that is not a PlaylistStatus constant makes valueOf throw.
                String statusName = intent.getStringExtra("com.privano.song.devpersia.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }

        }

    }
    /**
     * Runs a new CacheSyncTask pass, cancelling one still running.
     */
    private void startCacheSync() {
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        // The task reads the playlist and both services through this field while it runs in the
        // background.
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Background pass that walks the playlist and brings each cached track's record in line with
     * the files on storage and, when the service plays this playlist, with the service's current
     * track. It returns Boolean true when any record changed, and onPostExecute then redraws the
     * list.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio526316 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean rv = false;
            if (activity.playlist != null &&
                    activity.audioCacheService != null) {
                String state = Environment.getExternalStorageState();
                boolean externalStorageAvailable;
                // Both mounted and mounted_ro count as available for the existence checks below.
                externalStorageAvailable = "mounted".equals(state) ||
                        "mounted_ro".equals(state);
                // Queued downloads are requested again only when NetworkStatus allows automatic
                // downloading.
                boolean autoDownload = NetworkStatus.canAutoDownload();
                if (activity.audioService != null) {
                    // When the service plays another playlist, the current item becomes
                    // AudioItem.empty(), so no row of this playlist is treated as playing.
                    boolean playlistMatchesService = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentAudioItem;
                    currentAudioItem = playlistMatchesService ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int count = activity.playlist.size();
                    // isCancelled is checked before each track, so a cancelled pass stops between
                    // tracks.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            // A row matches the current track when both uris are non-null and
                            // their AudioItem.baseName values are equal ignoring case.
                            String uri = audioItem.uri;

                            // see if it's the current audio track
                            boolean matchesCurrentAudioTrack =
                                    currentAudioItem != null &&
                                            audioItem.uri != null &&
                                            currentAudioItem.uri != null &&
                                            AudioItem.baseName(audioItem.uri).equalsIgnoreCase(
                                                    AudioItem.baseName(currentAudioItem.uri));

                            // first sync the cached state with the file system
                            if (activity.audioCacheService.containsItem(uri)) {
                                // Only tracks that already have a cache record are reconciled;
                                // tracks without one skip this block.
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A record flagged cached loses the flag when storage is
                                // unavailable, the record has no file name, or the file at
                                // getFilePath no longer exists.
                                if (cacheItem.cached) {
                                    // see if the cache file exists
                                    boolean exists = externalStorageAvailable &&
                                            activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            (new File(activity.audioCacheService.getFilePath(uri))).exists();
                                    if (!exists) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        rv = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // see if the cache file exists
                                    boolean exists = externalStorageAvailable &&
                                            activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            (new File(activity.audioCacheService.getFilePath(uri))).exists();
                                    // A DOWNLOADED record that is not flagged cached gets the flag
                                    // when the file exists and otherwise drops back to NONE;
                                    // either way the pass reports a change.
                                    if (exists) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    rv = true;
                                }

                                // now sync the cache state with the app's current state
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download allowed, QUEUED tracks that are downloadable
                                // and not live are requested again; otherwise a PLAYING or
                                // STREAMING mark on a track that is not the service's current one
                                // becomes STOPPED.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    // queue the download of queued items
                                    if (audioItem.isDownloadable() &&
                                            !audioItem.trackType.isLive()) {
                                        activity.audioCacheService.requestDownload(audioItem.uri);
                                    }
                                } else {
                                    if (cacheState == CacheItem.CacheState.PLAYING ||
                                            cacheState == CacheItem.CacheState.STREAMING) {
                                        // the item is no longer playing
                                        if (!playlistMatchesService || !matchesCurrentAudioTrack) {
                                            activity.audioCacheService.setStatus(
                                                    uri, CacheItem.CacheState.STOPPED
                                            );
                                            rv = true;
                                        }
                                    }
                                }
                            }

                            // set the playback state of the current track
                            if (playlistMatchesService) {
                                // The service's current track gets STREAMING or PLAYING while
                                // playing and PAUSED while paused; in any other service state its
                                // record is left as it was.
                                if (matchesCurrentAudioTrack) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.audioCacheService.setStatus(
                                                    uri, CacheItem.CacheState.STREAMING
                                            );
                                        } else {
                                            activity.audioCacheService.setStatus(
                                                    uri, CacheItem.CacheState.PLAYING
                                            );
                                        }
                                        rv = true;
                                    } else if (activity.audioService.isPaused()) {
                                        activity.audioCacheService.setStatus(
                                                uri, CacheItem.CacheState.PAUSED
                                        );
                                        rv = true;
                                    }

                                }
                            }
                        }
                    }
                } else {
                    // no matches to current audio URI possible
                    int count = activity.playlist.size();
                    // Without an audio service no track can be current, so only the file checks
                    // run.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;

                            // sync the cached state with the file system
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    // see if the cache file exists
                                    boolean exists = externalStorageAvailable &&
                                            activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            (new File(activity.audioCacheService.getFilePath(uri))).exists();
                                    if (!exists) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        rv = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // see if the cache file exists
                                    boolean exists = externalStorageAvailable &&
                                            activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            (new File(activity.audioCacheService.getFilePath(uri))).exists();
                                    if (exists) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    rv = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                // no cache service to sync with
            }
            // Boxed into a Boolean, which onPostExecute casts back.
            return rv;
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean rv = (Boolean) result;
            // A cancelled pass, or one with no changes, leaves the list alone.
            if (!isCancelled() && rv && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Cancellation needs no cleanup.
         */
        @Override
        protected final void onCancelled() {
        }
    }

    // hands the given playlist to the audio service, keeping the current track position
    private void adoptPlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or playlist. When the service already has a playlist,
        // the activity's playlist field is compared with it field by field; a mismatch is only
        // tolerated when the service's playlist isSameAs the new one, and then the service's
        // current track is located in the new playlist before the service takes it over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // current is the activity field, which both callers set to newPlaylist just before
                // the call.
                Playlist current = playlist;
                boolean samePlaylist = true;
                if (current != servicePlaylist) {
                    if (current instanceof Playlist) {
                        // Ten fields are compared with ObjectUtils.areEqual, including the item
                        // list and shuffle order; any difference marks the playlists as not the
                        // same.
                        if (!ObjectUtils.areEqual(servicePlaylist.name, current.name) ||
                                !ObjectUtils.areEqual(servicePlaylist.id, current.id) ||
                                !ObjectUtils.areEqual(servicePlaylist.title, current.title) ||
                                !ObjectUtils.areEqual(servicePlaylist.folder, current.folder) ||
                                !ObjectUtils.areEqual(servicePlaylist.shuffleMode, current.shuffleMode) ||
                                !ObjectUtils.areEqual(servicePlaylist.creationMode, current.creationMode) ||
                                !ObjectUtils.areEqual(servicePlaylist.repeatMode, current.repeatMode) ||
                                !ObjectUtils.areEqual(servicePlaylist.ownerClassName, current.ownerClassName) ||
                                !ObjectUtils.areEqual(servicePlaylist.items, current.items) ||
                                !ObjectUtils.areEqual(servicePlaylist.shuffleOrder, current.shuffleOrder)) {
                            samePlaylist = false;
                        }
                    } else {
                        samePlaylist = false;
                    }
                }
                if (!samePlaylist) {
                    // A playlist the service does not recognise as its own is not handed over at
                    // all.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // update the playlist position
                    int playlistPosition = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept when it points at the item the service is
                    // playing; otherwise the index is searched for in the new playlist.
                    if (playlistPosition == -1 ||
                            !AudioItem.same(servicePlaylist.getItem(playlistPosition),
                                    audioService.getCurrentItem())) {
                        // match the service's current track in the new playlist
                        AudioItem audioItem = audioService.getCurrentItem();
                        playlistPosition = -1;
                        if (audioItem != null) {
                            // look for entire equality
                            if (newPlaylist.items != null) {
                                // First an equals match on the whole item; failing that, the first
                                // item whose uri equals the playing uri ignoring case. For example
                                // a playing uri track.MP3 matches a new item track.mp3 at index 2,
                                // which becomes the current index.
                                playlistPosition = newPlaylist.items.indexOf(audioItem);
                            }
                            if (playlistPosition == -1) {
                                String audioFileName = audioItem.uri;
                                if (newPlaylist.items != null &&
                                        audioFileName != null) {
                                    int count = newPlaylist.items.size();
                                    for (int i = 0; i < count; ++i) {
                                        if (audioFileName.equalsIgnoreCase(
                                                newPlaylist.items.get(i).uri)) {
                                            // match on the audio file name only
                                            playlistPosition = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // A position of -1, or one outside the new playlist, leaves its current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(playlistPosition)) {
                        newPlaylist.setCurrentIndex(playlistPosition);
                    }
                }

                // update status
                newPlaylist.state = audioService.getState();
            }

            // always adopt the new playlist
            audioService.setPlaylist(newPlaylist);

            // always reset the start position
            audioService.startPosition = 0;
        }
    }

    // theming
    private void applyTheme(int swatchColor) {

        // resolve theme colors
        if (swatchColor == -1) {

            // resolve theme
            int toolbarTheme = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
            // A swatch of -1, as onCreate passes, means none was supplied: the accent is then the
            // contrast colour of the toolbar theme's colour, and keeps its prior value when no
            // toolbar theme resolves. Any other swatch is used as the accent itself.
            if (toolbarTheme != 0) {

                // theme specified, resolve color from theme
                swatchColor = ThemeUtils.getThemeColor(this, toolbarTheme);
                accentColor = ThemeUtils.getContrastColor(swatchColor);
            }

        } else {

            // use swatchColor
            accentColor = swatchColor;

        }
        // The inactive tint equals the accent unless a toolbar theme resolves, in which case
        // ThemeUtils derives it from the theme colour and the accent.
        inactiveColor = accentColor;
        int toolbarTheme = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            swatchColor = ThemeUtils.getThemeColor(this, toolbarTheme);
            inactiveColor = ThemeUtils.getInactiveColor(swatchColor, accentColor);
        }

        // Play button
        ImageView play = findViewById(R.id.play);
        // Each control lookup is null-checked because the controls come from the stub and may be
        // absent.
        if (play != null) {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Pause button
        ImageView pause = findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // update title view color
        TextView trackTitle = findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }

        // update current time view color
        TextView currentTime = findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(accentColor);
        }

        // Previous button
        ImageView prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Next button
        ImageView next = findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle
        ImageView shuffle = findViewById(R.id.indicator_shuffle);
        // Shuffle and repeat start with the inactive tint; the indicator updates switch them to
        // the accent when a mode is on.
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        // Repeat
        ImageView repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        // total time view color
        TextView totalTime = findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(accentColor);
        }

    }

    /**
     * Applies a shuffle mode to the activity's playlist and the service's, redraws the indicator,
     * stores the mode in preferences and optionally shows a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {

        // update current player and UI
        if (playlist != null) {
            // Switching to SHUFFLE generates a new order; switching to SEQUENTIAL only changes the
            // mode and leaves any stored order in place.
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean cloned = false;
                // The service copies the activity's order when the sizes agree, or when the
                // service has no items, so both play in the same order; for example a ten-entry
                // order is copied to a ten-item service playlist, while a twelve-item one
                // reshuffles on its own.
                if (playlist != null &&
                    playlist.shuffleOrder != null &&
                    (servicePlaylist.items == null ||
                            servicePlaylist.items.size() == 0 ||
                            playlist.shuffleOrder.size() ==
                                    servicePlaylist.items.size())) {
                    // A fresh ArrayList, so later changes to one list's order do not alter the
                    // other's.
                    servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                    cloned = true;
                }
                if (!cloned) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);

        // update Prefs
        SharedPreferences prefs = getActivityPrefs();
        // Stored under PLAYLIST_MODE and read back by getSavedShuffleMode; commit writes
        // synchronously.
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // show toast to user
        if (message != null && message.length() > 0) {
            // Menu paths pass null, so only the indicator button shows a toast.
            showToast(message);
        }

    }

    /**
     * SEQUENTIAL resets the icon and uses the inactive tint, SHUFFLE keeps the current icon with
     * the accent tint, and any other value resets to the inactive look and returns early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {

        ImageButton btn =
                findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    btn.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_shuffle_black_24dp
                            )
                    );
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            btn.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Applies a repeat mode to the service and the activity's playlist, redraws the indicator,
     * stores the mode under REPEAT_MODE and optionally shows a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {

        // update service and UI
        if (audioService != null) {
            // The service takes the mode through its setter even when it plays another playlist.
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        // update Prefs
        SharedPreferences prefs = getActivityPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // show toast to user
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon with the inactive tint, ONE_TRACK the repeat-one icon with
     * the accent, and ALL_TRACKS the plain repeat icon with the accent; other values reset to the
     * inactive look.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {

        ImageView indicator =
                findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp
                            )
                    );
                    indicator.setColorFilter(
                            ThemeUtils.resolveColor(this, R.attr.colorPrimary)
                    );
                    color = accentColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Records the pending request, then asks for confirmation; OK opens the system screen where
     * the user can let this package modify settings, under request code 50 so onActivityResult
     * resumes the request, while Cancel, back or any other button clears the pending fields.
     */
    private void requestWriteSettings(int type, int index) {
        pendingRingtoneType = type;
        pendingTrackIndex = index;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package data uri opens the settings screen for this app.
                                intent.setData(Uri.parse("package:com.privano.song.devpersia"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * The same listener handles both buttons, so it must switch on which; the cancel listener
     * covers dismissals without a button.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void updatePlayPause(boolean playing) {
        // Pause shows only when playing and this activity's playlist is the service's; otherwise
        // play shows.
        boolean playOn = playing && isPlaylistActive();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playOn) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playOn) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False for a null uri and for the uri recorded in lastBadHtml, so that stream's info is not
     * fetched again.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    private void showToast(String toastText) {
        if (toastText != null && toastText.length() > 0) {
            // One Toast is created lazily and reused with new text for each message.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * Stores the text in statusText even when the view cannot be found, so a later refresh or
     * saved state still has it.
     */
    private void setTrackTitle(String trackTitle) {

        // store the status text
        statusText = trackTitle;

        // update the UI
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }

    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Maps a RingtoneManager type to its label for toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getTypeLabel(int type) {
        int stringId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(stringId);
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Starts the track at the given position on the service with this activity's playlist, from
     * the beginning. The local index moves even without a service, but nothing plays then, and
     * nothing plays when the adapter returns no item for that position.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter =
                (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item =
                adapter != null ?
                        (AudioItem) adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            // set the current playlist
            audioService.setPlaylist(playlist);
            // restart from beginning
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            // The play action and service class come from the service itself; the track index
            // extra tells it which track to start.
            Intent intent =
                    new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
            intent.putExtra(EXTRA_TRACK_INDEX, position);
            startService(intent);
            // Forces setTrackTitle to look the title view up again.
            trackTitleView = null;
            // When not yet bound, binds with the same intent; otherwise the controls refresh at
            // once.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    /**
     * Sets a track as ringtone (1), notification sound (2) or alarm sound (3) once
     * WRITE_EXTERNAL_STORAGE is granted. Without it, the system request goes out with the type as
     * request code, after a confirmation dialog when a rationale is due, and the method returns;
     * onRequestPermissionsResult finishes the job.
     */
    private void requestRingtoneSet(int type, int position) {
        pendingRingtoneType = type;
        pendingTrackIndex = position;
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) != PackageManager.PERMISSION_GRANTED) {
            // With a rationale due, the request only goes out after the user confirms.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            )) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRingtoneType still holds the type here, so it
                                        // becomes the request code.
                                        ActivityCompat.requestPermissions(
                                                Audio526316.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                },
                                                pendingRingtoneType
                                        );
                                        break;
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
                return;
            }
            // Without a rationale the system permission dialog is requested directly.
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                    },
                    type
            );
            return;
        }

        // permission granted
        switch (type) {
            // Any other type falls through without action, and the pending fields are cleared in
            // every case.
            case 1:
                setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    // Ringtone
    private void setRingtone(int position, int type) {
        // Checks run in order: read-write storage, a playlist, a valid index with an item, a
        // non-live track, and telephony for the ringtone type; each failure shows a long toast and
        // returns. On success SetRingtoneService receives the item, the playlist folder and the
        // type.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                // An invalid position leaves item null and reaches the could-not-get-item toast.
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    // Live streams cannot be set as any of the three sounds.
                    if (item.trackType.isLive()) {
                        Toast.makeText(
                                this,
                                getString(
                                        R.string.unable_to_set_live_stream,
                                        getTypeLabel(type)
                                ),
                                Toast.LENGTH_LONG
                        ).show();
                        return;
                    }
                    // Only the ringtone type needs telephony; notification and alarm sounds can be
                    // set without it.
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG
                        ).show();
                        return;
                    }
                    Intent intent =
                            new Intent(
                                    this,
                                    SetRingtoneService.class
                            );
                    intent.putExtra(
                            "com.privano.song.devpersia.SetRingtoneService.AUDIO_ITEM", item
                    );
                    intent.putExtra(
                            "com.privano.song.devpersia.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder
                    );
                    intent.putExtra(
                            "com.privano.song.devpersia.SetRingtoneService.RINGTONE_TYPE",
                            type
                    );
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(
                this,
                getString(
                        R.string.unable_to_set_no_external_storage,
                        getTypeLabel(type)
                ),
                Toast.LENGTH_LONG
        ).show();
    }

    /**
     * A missing TelephonyManager counts as telephony present; otherwise any phone type other than
     * PHONE_TYPE_NONE does.
     */
    private boolean hasTelephony() {
        TelephonyManager tman =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tman == null ||
                tman.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * On API 23 and later writing system settings needs the user's grant, checked with
     * Settings.System.canWrite; earlier versions report true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Only read-write media counts here, unlike the sync task, which also accepts read-only media.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState()
        );
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, in this activity's
     * private preferences, along with the playlist's state name and current index.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    // Playlist
                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit the changes
                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the saved row, or row 0 when nothing was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * The intent carries only the target file name; the playlist itself goes through the manager's
     * static setCurrentPlaylist.
     */
    private void savePlaylist() {
        Intent intent =
                new Intent(
                        "com.privano.song.devpersia.Audio526316.PlaylistManager.action.SAVE",
                        null,
                        Audio526316.this,
                        Audio526316_PlaylistManager.class
                );
        intent.putExtra(
                "com.privano.song.devpersia.PlaylistManager.extra.FILENAME", FILENAME_PLAYLIST
        );
        // Published before startService, so it is in place when the service handles the intent.
        Audio526316_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Shuffle and repeat preferences live in a file named for AudioActivity rather than this
     * class.
     */
    private SharedPreferences getActivityPrefs() {
        return getSharedPreferences("com.privano.song.devpersia.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Returns the stored mode or OFF; null only when the preferences object is null. A stored
     * string that is not a RepeatMode name makes valueOf throw.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getActivityPrefs();
        if (prefs != null) {
            repeatMode =
                    Playlist.RepeatMode.valueOf(
                            prefs.getString(
                                    "REPEAT_MODE",
                                    Playlist.RepeatMode.OFF.name()
                            )
                    );
        }
        return repeatMode;
    }

    /**
     * Same as getSavedRepeatMode, with the PLAYLIST_MODE key and SEQUENTIAL as default.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getActivityPrefs();
        if (prefs != null) {
            shuffleMode =
                    Playlist.ShuffleMode.valueOf(
                            prefs.getString(
                                    "PLAYLIST_MODE",
                                    Playlist.ShuffleMode.SEQUENTIAL.name()
                            )
                    );
        }
        return shuffleMode;
    }

    /**
     * The saved mode wins whenever preferences exist; the playlist's mode, the service's mode and
     * finally SEQUENTIAL are used only when the saved mode is null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Same precedence as getShuffleMode, ending at OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Used throughout as the test that the service holds this activity's playlist rather than
     * another screen's.
     */
    private boolean isPlaylistActive() {

        // if we have a service and it's using this playlist
        return audioService != null &&
               playlist != null &&
               playlist.isSameAs(audioService.getPlaylist());

    }

    /**
     * Posts the blink runnable on the blinker's handler after its interval; the running flag stops
     * a second chain from starting.
     */
    private void startBlinker() {
        if (blinker != null) {
            if (!blinker.running) {
                blinker.handler.postDelayed(blinker.runnable, blinker.interval);
                blinker.running = true;
            }
        }
    }

    /**
     * Stops the blink and forces the time visible, so it is not left hidden mid-blink; it does
     * nothing until the time view has been looked up.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise it records the
     * request in refreshSpinning for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        } else {
            // start once the menu item exists
            refreshSpinning = true;
        }
    }

    /**
     * Collapses the action view if present and clears the deferred request either way.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * Refreshes every control from the service. With this activity's playlist active the seek bar
     * is enabled, and once the track is prepared it takes the duration as max, the current
     * position, the time labels and, when no title is shown yet, the service's now-playing text; a
     * seek listener and the play/pause buttons follow. Otherwise the controls reset to zero,
     * no_track and play.
     */
    private void refreshPlayerUi() {
        // Looked up again on each call, since onStop clears the field.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistActive()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's text replaces the title only when no title view is cached, no
                    // text is stored or the text is no_track, so an error message set earlier
                    // stays visible.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String time;
                    // -1 means no position yet and shows 0:00; the duration label follows the same
                    // rule.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTime(time);
                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    // Starts the once-a-second updater only while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on each refresh; only user drags seek, and only while the
                // playlist is active, though the time label follows any user drag.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlaylistActive()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPause(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPause(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Asks the playlist manager to load FILENAME_PLAYLIST with the given maximum age; onCreate
     * passes 0 while track info is showing or opening and otherwise 24 * 60 * 60000 = 86,400,000
     * ms, one day. PlaylistManagerReceiver handles the reply as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent =
                new Intent(
                        "com.privano.song.devpersia.Audio526316.PlaylistManager.action.LOAD",
                        null,
                        Audio526316.this,
                        Audio526316_PlaylistManager.class
                );
        intent.putExtra(
                "com.privano.song.devpersia.PlaylistManager.extra.FILENAME", FILENAME_PLAYLIST
        );
        intent.putExtra(
                "com.privano.song.devpersia.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillisecs
        );
        startService(intent);
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the four resource arrays.
     */
    private void expandPlaylist() {

        // expand the playlist in a service
        Intent expandIntent =
                new Intent(
                        "com.privano.song.devpersia.Audio526316.PlaylistManager.action.EXPAND",
                        null,
                        getApplicationContext(),
                        Audio526316_PlaylistManager.class
                );

        // save the playlist parameters
        Playlist.PlaylistBuilder playlistBuilder =
                new Playlist.PlaylistBuilder(this);
        // A builder without tracks carries this screen's path, modes and owner class; it is
        // published through setCurrentPlaylist for the manager.
        playlistBuilder.path = FOLDER_NAME + "/" + PLAYLIST_NAME;
        playlistBuilder.creationMode =
                Playlist.CreationMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClassName = getClass().getName();
        Audio526316_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        // The arrays go by resource id, and SAVE_AFTER_EXPANDING with FILENAME_PLAYLIST asks the
        // manager to save the result to that file.
        expandIntent.putExtra(
                "com.privano.song.devpersia.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio526316_track_files
        );
        expandIntent.putExtra(
                "com.privano.song.devpersia.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio526316_track_titles
        );
        expandIntent.putExtra(
                "com.privano.song.devpersia.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio526316_track_descriptions
        );
        expandIntent.putExtra(
                "com.privano.song.devpersia.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio526316_track_types
        );
        expandIntent.putExtra(
                "com.privano.song.devpersia.PlaylistManager.extra.FILENAME", FILENAME_PLAYLIST
        );
        expandIntent.putExtra(
                "com.privano.song.devpersia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true
        );
        startService(expandIntent);
        // The spinner stops on PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use or swaps its playlist, restores the saved scroll row and
     * handles a pending auto-play.
     */
    private void refreshAdapter() {
        if (playlistView == null) {
            return;
        }
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(
                    new PlaylistAdapter(this, this, this, playlist)
            );
        } else {
            PlaylistAdapter adapter =
                    (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameAsService =
                        playlist.isSameAs(
                                audioService.getPlaylist()
                        );
                // Auto-play starts a track only when the service is stopped, or paused on a
                // different playlist; with the service paused on this same playlist, or playing,
                // the request is dropped and the current playback kept. The auto-play fields are
                // cleared in every case.
                if (audioService.isStopped() ||
                        (audioService.isPaused() &&
                                !sameAsService)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayFirst = false;
            } else if (autoPlayFirst) {
                boolean sameAsService =
                        playlist.isSameAs(
                                audioService.getPlaylist()
                        );
                if (audioService.isStopped() ||
                        (audioService.isPaused() &&
                                !sameAsService)) {
                    playTrack(0);
                }
                autoPlayFirst = false;
            }
        }
    }

    /**
     * Returns audio_event, built from TYPE.
     */
    private static String getEventKey() {
        return TYPE.toLowerCase() + "_event";
    }

    /**
     * Builds share text: the title followed by album, artist and year in parentheses, whichever
     * are present, then the uri for remote items. For example title Song, artist Band, year 1999
     * and no album gives Song (Band, 1999). Without a title the uri alone is used; the result is
     * wrapped in listening_to.
     */
    private String buildNowPlayingText(AudioItem item) {
        String metadata = "";
        // A null item leaves the metadata empty.
        if (item == null) {
        } else if (item.title != null && item.title.length() > 0) {
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            metadata = item.title;
            if (hasAlbum ||
                    hasArtist ||
                    hasYear) {
                metadata += " (";
                if (hasAlbum) {
                    metadata += album;
                    if (hasArtist) {
                        metadata += ", " + artist;
                    }
                    if (hasYear) {
                        metadata += ", " + year;
                    }
                } else if (hasArtist) {
                    metadata += artist;
                    if (hasYear) {
                        metadata += ", " + year;
                    }
                } else if (hasYear) {
                    metadata += year;
                }
                metadata += ")";
            }
            // Remote items append a space and their uri.
            if (item.isRemote()) {
                if (metadata.length() > 0) {
                    metadata += " ";
                }
                metadata += item.uri;
            }
        } else if (item.uri != null && item.uri.length() > 0) {
            metadata = item.uri;
        }

        return getString(R.string.listening_to, metadata);
    }

    private void fillStreamTrackInfo(AudioItem item, StreamInfo info) {
        String shoutcastText;
        // StreamInfo.empty() is compared by identity, so only that shared instance counts as no
        // information.
        if (info != null && info != StreamInfo.empty()) {
            String separator = System.getProperty("line.separator");
            // A non-empty song title goes below the station title after two line separators.
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + separator + separator + info.getSongTitle()
                    : item.title;
            // Stream status lines: online or offline, current and unique listeners, peak, maximum
            // and bitrate, one per line.
            shoutcastText = getString(info.online != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)
                    + separator
                    + getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners)
                    + separator
                    + getString(R.string.metadata_peak_listeners, info.peakListeners)
                    + separator
                    + getString(R.string.metadata_max_listeners, info.maxListeners)
                    + separator
                    + getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are blanked so those dialog sections hide.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Receives stream info from StreamInfoTask and, on the UI thread through handler, replaces the
     * progress dialog with the track-info dialog.
     */
    void showStreamTrackInfo(final AudioItem item, final StreamInfo info) {
        // Cleared at once, so a cancel arriving before the posted runnable finds no task to
        // cancel.
        infoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillStreamTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // a stream whose status page gave nothing is not fetched again
                    if (info == StreamInfo.empty() && isNewHtml(item.uri))
                        lastBadHtml = item.uri;
                }
            });
        }
    }

    // AndromoActivity
    @Override
    protected String getActivityTypeForAnalytics() {
        // Analytics type and title reported to the base class.
        return TYPE;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio526316_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int swatchColor) {
        // -1 means no vibrant swatch, so the controls keep their background; the theme is applied
        // either way.
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;
            LinearLayout frame =
                    findViewById(R.id.music_controls);
            if (frame != null) {
                frame.setBackgroundColor(toolbarColor);
            }
        }
        applyTheme(swatchColor);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Candidate parent activities, the same array used to find activityIndex.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // The reachability answer is cached in a static shared by all instances.
        return parentReachability.isReachable(
                Audio526316.this,
                "material"
        );
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Empty override, so leaving the screen through home triggers nothing extra here.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    // Events
    // Activity
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // do base class processing
        super.onCreate(savedInstanceState);

        // get local broadcast manager instance
        localBroadcast = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio526316_activity_title);

        // initialize player controls
        ViewStub stub = findViewById(R.id.music_controls);
        // The stub is inflated with the music_controls layout, keeping the inflated view's own id;
        // if inflation yields no view the stub is hidden.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Each control button routes to onClick.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton stopButton = findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        ImageButton shuffleBtn = findViewById(R.id.indicator_shuffle);
        if (shuffleBtn != null) {
            shuffleBtn.setOnClickListener(this);
        }
        ImageButton repeatBtn = findViewById(R.id.indicator_repeat);
        if (repeatBtn != null) {
            repeatBtn.setOnClickListener(this);
        }

        // Set up the recycler view
        playlistView = findViewById(R.id.recycler);
        // The list's own size does not depend on its rows.
        playlistView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // find this activity's index in the activity class list
        if (activityIndex == -1) {

            // Looks for this class among activity_000_classes, whose entries are names relative to
            // the package: an entry Audio526316 matches when the package name, a dot and the entry
            // equal this class name.
            String[] activityNames =
                    this.getResources().getStringArray(
                            R.array.activity_000_classes
                    );

            String className = this.getClass().getName();
            String packageName = this.getPackageName();
            int index = -1;
            for (int i = 0, j = activityNames.length; i < j; ++i) {
                if (className.equals(packageName + "." + activityNames[i])) {
                    index = i;
                    break;
                }
            }
            // Stays -1 when no entry matches.
            activityIndex = index;

        }

        // restore the saved state
        boolean openingTrackInfo = false;
        // Restores dialog, title and menu state after recreation; a pending track item counts as
        // opening the track info, so the fetch starts again.
        if (savedInstanceState != null) {
            showingTrackInfo =
                    openingTrackInfo =
                            savedInstanceState.getBoolean("ShowingTrackInfo");
            // The last stream that gave no info is restored so it is not fetched again.
            lastBadHtml =
                    savedInstanceState.getString("LastBad7Html");
            pendingTrackItem =
                    savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                openingTrackInfo = true;
            }
            trackInfoTitle =
                    savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum =
                    savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist =
                    savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear =
                    savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast =
                    savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription =
                    savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY =
                    savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText =
                    savedInstanceState.getString("StatusText");
            // The saved title is applied at once, before any service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinning =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded =
                    savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // determine if new playlist is needed or not
        Intent intent = getIntent();
        // AutoPlayTrack defaults to -1, meaning no auto-play.
        if (intent != null) {
            autoPlayTrack =
                    intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // autoPlayFirst is false after onCreate, so only an explicit AutoPlayTrack auto-plays from
        // here.
        autoPlayFirst = false;
        // While the manager is still loading, its broadcast will deliver the playlist, so no new
        // load or build starts.
        if (!Audio526316_PlaylistManager.isLoading(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this);

            // Expandable playlists load from FILENAME_PLAYLIST; others are built at once from the
            // resource arrays and shown.
            if (playlistExpandable) {

                refreshNeeded = true;

                // load the saved playlist
                loadPlaylist(
                        showingTrackInfo || openingTrackInfo ?
                                0L : 24 * 60 * 60000L
                );
            } else {

                // create the playlist
                Playlist.PlaylistBuilder playlistBuilder =
                        new Playlist.PlaylistBuilder(this);
                playlistBuilder.path = FOLDER_NAME + "/" + PLAYLIST_NAME;
                playlistBuilder.source =
                        Playlist.PlaylistBuilder.BuilderSource.RESOURCES;
                Resources res = getResources();
                playlistBuilder.setTracks(
                        res.getStringArray(R.array.Audio526316_track_files),
                        res.getStringArray(R.array.Audio526316_track_titles),
                        res.getStringArray(R.array.Audio526316_track_descriptions),
                        res.getStringArray(R.array.Audio526316_track_types)
                );
                playlistBuilder.creationMode =
                        Playlist.CreationMode.AUTOMATIC;
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = getRepeatMode();
                playlistBuilder.ownerClassName = getClass().getName();
                // The built playlist reaches the service only when the service connects or a track
                // is played.
                playlist = playlistBuilder.build();

                // create the adapter
                refreshAdapter();
            }
        } else {
            // A fresh start recomputes expandability, while after recreation the restored flags
            // stand; a running expansion gets the spinner.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable =
                        Playlist.isExpandable(this);
            }

            // check for expansion in progress
            if (Audio526316_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // content ads
        LinearLayout contentAdLayout =
                findViewById(R.id.contentAdLayout);
        AdsHelper.loadContentAd(this, contentAdLayout);

        // remember the display rotation
        Display display =
                ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // style color
        applyTheme(-1);
    }

    /**
     * Binds the audio and cache services, registers the four local receivers and refreshes the
     * controls. Registration is skipped for any receiver that is still set.
     */
    @Override
    public void onStart() {

        // allow base class to handle event
        super.onStart();

        // get player type
        playerType = PodcastPreferences.getPlayerType(this);

        // bind to the audio service
        if (!serviceBound && !bindRequested) {

            // bindRequested is set before bindService so onStop unbinds even if the connection
            // never arrives.
            bindRequested = true;
            Intent audioIntent =
                    new Intent(
                            "com.privano.song.devpersia.audio.action.START",
                            null,
                            Audio526316.this,
                            AudioService.class
                    );
            audioIntent.putExtra(
                    EXTRA_PLAYER_TYPE, 0
            );
            bindService(
                    audioIntent, audioConnection, Context.BIND_AUTO_CREATE
            );
        }

        // bind to the audio cache service
        if (!cacheServiceBound) {
            // The cache service is bound whenever it is not yet connected.
            cacheBindRequested = true;
            bindService(
                    new Intent(
                            "com.privano.song.devpersia.AudioCache.action.START",
                            null,
                            Audio526316.this,
                            AudioCacheService.class
                    ),
                    cacheConnection, Context.BIND_AUTO_CREATE
            );
        }

        // register the broadcast receivers
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.privano.song.devpersia.broadcast.STATE_CHANGED");
            filter.addAction("com.privano.song.devpersia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.privano.song.devpersia.broadcast.POSITION_CHANGED");
            filter.addAction("com.privano.song.devpersia.broadcast.TRACK_CHANGED");
            filter.addAction("com.privano.song.devpersia.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcast.registerReceiver(
                        audioServiceReceiver, filter
                );
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.privano.song.devpersia.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.privano.song.devpersia.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcast.registerReceiver(
                        setRingtoneReceiver, filter
                );
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.privano.song.devpersia.Audio526316.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.privano.song.devpersia.Audio526316.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.privano.song.devpersia.Audio526316.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.privano.song.devpersia.Audio526316.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.privano.song.devpersia.Audio526316.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcast.registerReceiver(
                        playlistManagerReceiver, filter
                );
            }
        }
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.privano.song.devpersia.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.privano.song.devpersia.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.privano.song.devpersia.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.privano.song.devpersia.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.privano.song.devpersia.AudioCache.broadcast.DELETED");
            filter.addAction("com.privano.song.devpersia.AudioCache.broadcast.LOADED");
            filter.addAction("com.privano.song.devpersia.AudioCache.broadcast.SAVED");
            filter.addAction("com.privano.song.devpersia.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.privano.song.devpersia.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcast.registerReceiver(
                    audioCacheServiceReceiver, filter
            );
        }

        // update the player
        refreshPlayerUi();

    }

    @Override
    public void onResume() {

        // allow base class to handle
        super.onResume();

    }

    /**
     * Saves the scroll row and playlist position; retainedForConfig is reset here and set again by
     * onRetainCustomNonConfigurationInstance during a configuration change.
     */
    @Override
    public void onPause() {

        // allow base class to handle event
        super.onPause();

        // save scroll position
        saveScrollPosition();

        // clear retain flag for config change
        retainedForConfig = false;

    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the sync task,
     * unbinds both services, unregisters all four receivers, drops view references and stops the
     * spinner.
     */
    @Override
    public void onStop() {

        // allow base class to handle event
        super.onStop();

        // save playlist if needed
        if (playlistExpandable) {
            if (!Audio526316_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        // stop the cache sync task
        if (cacheSyncTask != null) {
            // The pass is cancelled before unbinding, so it stops before the services are
            // released.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // unbind from the service, also when it has not connected yet or has disconnected
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;
        }

        // unregister receivers
        if (audioServiceReceiver != null) {
            localBroadcast.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcast.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcast.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            localBroadcast.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // clear UI references
        trackTitleView = null;
        seekBar = null;

        // stop the refresh animation
        stopRefreshAnimation();

    }

    /**
     * Cancels a running metadata fetch and drops the service reference; the bindings were already
     * released in onStop.
     */
    @Override
    public void onDestroy() {

        // stop the info task
        if (infoTask != null) {
            // cancel(true) may interrupt the fetch's background thread.
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackItem = null;

        // remove connection references
        audioService = null;

        // allow base class to handle
        super.onDestroy();

    }

    // Saved State
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        // allow base class to handle event
        super.onSaveInstanceState(savedInstanceState);

        // save state for UI recreation
        if (pendingTrackItem != null) {
            // Stored only when present; onCreate then treats the dialog as opening.
            savedInstanceState.putParcelable(
                    "GettingTrackInfo", pendingTrackItem
            );
        }
        savedInstanceState.putString(
                "LastBad7Html", lastBadHtml
        );
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the dialog shows; otherwise the key is absent
        // and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean(
                "StartProgressWhenActionReady", refreshSpinning
        );
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        // allow base class to handle event
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        // set flag indicating this activity is being recreated
        retainedForConfig = true;

        // allow base class to handle event
        return super.onRetainCustomNonConfigurationInstance();

    }

    /**
     * On restart an expandable playlist is refreshed from the manager's last status: EXPANDED
     * re-expands, SAVED reloads with a one-day age limit, and any other status changes nothing.
     */
    @Override
    protected void onRestart() {

        // allow base class to handle
        super.onRestart();

        // reload or re-expand the playlist
        if (playlistExpandable) {
            AdsHelper.onActivityRestart();
            PlaylistStatus status = Audio526316_PlaylistManager.loadStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60000L);
            }
        }
    }

    /**
     * Reloads the content ad when the base class signals a delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdsHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    // Dialogs
    @Override
    protected Dialog onCreateDialog(int id) {
        // Creates the two track-info dialogs; other ids go to the base class.
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Inflated without a parent because the dialog supplies one.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // OK and cancel both clear showingTrackInfo, so a recreation after closing does
                // not reopen the dialog.
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO: {
                // Indeterminate progress dialog shown while metadata loads.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops the fetch and removes the dialog so the next show
                        // creates a fresh one.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs each time a dialog is shown: the info dialog is filled from the trackInfo fields, and
     * the progress dialog launches the fetch for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A missing title shows track_has_no_title.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                // artist
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, rule and text show only when its string is non-empty;
                // artist, album, year, stream status and description follow the same pattern.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                // album
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                // year
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                // shoutcast
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                // description
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // restore the scroll position
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted to the scroll view, so the saved offset is
                            // applied after layout.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem audioItem = pendingTrackItem;
            if (audioItem != null) {
                // Live streams fetch stream status unless this uri last gave nothing, in which
                // case the info shows at once with StreamInfo.empty().
                if (audioItem.trackType.isLive()) {
                    // fetch the stream metadata
                    if (isNewHtml(audioItem.uri)) {
                        pendingTrackItem = audioItem;
                        StreamInfoTask streamTask = new StreamInfoTask(new StreamInfoTask.Listener() {
                            @Override
                            public void onStreamInfo(StreamInfo info) {
                                showStreamTrackInfo(audioItem, info);
                            }
                        });
                        infoTask = streamTask;
                        streamTask.execute(audioItem.uri);
                        return;
                    }
                    showStreamTrackInfo(audioItem, StreamInfo.empty());
                    return;
                }
                // Other tracks read title, album, artist and year through an InfoTask, whose
                // listener posts the result to the UI thread.
                pendingTrackItem = audioItem;
                InfoTask.Listener infoListener = new InfoTask.Listener() {
                    @Override
                    public void onTrackInfo(final String title, final String album, final String artist,
                            final String year) {
                        infoTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    // An empty title from the metadata falls back to the playlist
                                    // title.
                                    trackInfoTitle = title != null && title.length() > 0 ? title : audioItem.title;
                                    trackInfoAlbum = album;
                                    trackInfoArtist = artist;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = audioItem.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    }
                };
                // Bundled assets are opened by path and read by AssetInfoTask; other tracks go by
                // uri to UrlInfoTask.
                if (audioItem.isAsset()) {
                    // read the metadata of a bundled asset
                    AssetInfoTask assetTask = new AssetInfoTask(infoListener);
                    infoTask = assetTask;
                    try {
                        String uri = audioItem.uri;
                        // A recreated screen may prepare this dialog before its playlist arrives.
                        String folder = playlist != null ? playlist.folder : FOLDER_NAME + "/" + PLAYLIST_NAME;
                        // The asset path is folder/uri, for example
                        // Audio526316/playlist_0/track.mp3, or the uri alone when the folder is
                        // empty.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        // openFd hands AssetInfoTask a file descriptor for the asset.
                        assetTask.execute(getAssets().openFd(path));
                        return;
                    } catch (IOException e) {
                        // An asset that cannot be opened still gets a dialog with its playlist
                        // title and description.
                        e.printStackTrace();
                        infoTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    trackInfoTitle = audioItem.title;
                                    trackInfoAlbum = "";
                                    trackInfoArtist = "";
                                    trackInfoYear = "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = audioItem.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                        return;
                    }
                }
                UrlInfoTask urlTask = new UrlInfoTask(infoListener);
                infoTask = urlTask;
                urlTask.execute(audioItem.uri);
                return;
            }
            // No pending item, as after a cancelled fetch, just removes the progress dialog.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    // Actions
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflates the list menu, keeps share as an always-shown action or removes it, and keeps
        // refresh only when refreshNeeded, starting a deferred spin.
        MenuInflater inflater = getMenuInflater();

        // swap out actions
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareInActionBar) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_ALWAYS
                );
                menuItem.setIcon
                        (R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu items that match the current shuffle and repeat modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                // Any mode other than SEQUENTIAL checks shuffle on.
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                // OFF and any unlisted mode check repeat off.
                int checkedId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean selectedItem = false;
        switch (item.getItemId()) {
            // Refresh saves the scroll row and re-expands from the resources.
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                selectedItem = true;
                break;
            // This item only shows a toast.
            case R.id.goto_current_track:
                Toast.makeText(
                        this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG
                ).show();
                selectedItem = true;
                break;
            // Stop sends the service's stop action when connected.
            case R.id.stop:
                if (audioService != null) {
                    startService(
                            new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass()
                            )
                    );
                }
                selectedItem = true;
                break;
            case R.id.share:
                String nowPlayingText = "";
                // Share text: with a prepared service, the service's now-playing text plus the uri
                // for remote items; otherwise the activity's current item formatted by
                // buildNowPlayingText; with neither, the screen's name from ActivityNames.
                if (audioService != null &&
                        audioService.isPrepared()) {
                    String serviceText = audioService.getNowPlayingText();
                    if (serviceText != null &&
                            serviceText.length() > 0 &&
                            !serviceText.equals(getString(R.string.no_track))) {
                        nowPlayingText =
                                getString(R.string.listening_to, serviceText);
                    }
                    // A remote current item appends its uri after a space.
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null &&
                            audioItem.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += audioItem.uri;
                    }
                } else if (playlist != null &&
                        playlist.getCurrentIndex() != -1) {
                    nowPlayingText =
                            buildNowPlayingText(playlist.getCurrentItem());
                }
                String text = nowPlayingText.length() == 0 ?
                        getString(R.string.listening_to, ActivityNames.getName(this, activityIndex)) :
                        nowPlayingText;
                Intent sharingIntent =
                        new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sharingIntent);
                selectedItem = true;
                break;
            // Shuffle items leave selectedItem false, so the base class also sees them; no toast
            // is shown from the menu.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // Repeat items need a playlist; without one they go to the base class.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    selectedItem = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    selectedItem = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    selectedItem = true;
                }
                break;
            default:
                break;
        }

        // allow base class to handle unhandled actions
        return selectedItem || super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Code 50 is the write-settings screen opened by requestWriteSettings: when writing is now
     * allowed and a request is pending, it continues to the storage permission step; otherwise the
     * pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                        requestRingtoneSet(
                                pendingRingtoneType,
                                pendingTrackIndex
                        );
                    }
                } else {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 are ringtone types from requestRingtoneSet; a granted result sets the
     * pending track. The pending fields are cleared afterwards for every request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Handles the player buttons. Play hands this playlist to the service and starts at its
     * current index, or 0 without a playlist; prev and next go to the service when this playlist
     * is active and otherwise only move the local index.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra(EXTRA_PLAYER_TYPE, 0);
                startService(intent);
                getEventKey();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (isPlaylistActive()) {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            if (isPlaylistActive()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.next(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE with a toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            }
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
            // step.
            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Builds the row's context menu. Each entry uses the track position as its item id and an
     * action code as its group, which onContextItemSelected reads back.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // create the context menu; the item id holds the track position
        if (playlist != null && playlist.isValidIndex(position)) {

            AudioItem item = playlist.getItem(position);
            if (item != null) {

                // groups: 1 ringtone, 2 notification sound, 3 alarm sound, 4 share, 6 track info
                menu.setHeaderTitle(item.title);
                // Track info needs an actual item; without one the header shows a generic title.
                menu.add(
                        6,
                        position,
                        0,
                        R.string.audio_context_menu_track_info
                );

            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(
                        1,
                        position,
                        0,
                        R.string.audio_context_menu_ringtone
                );
            }
            if (notificationEnabled) {
                menu.add(
                        2,
                        position,
                        0,
                        R.string.audio_context_menu_notification_sound
                );
            }
            if (alarmEnabled) {
                menu.add(
                        3,
                        position,
                        0,
                        R.string.audio_context_menu_alarm_sound
                );
            }
            if (shareEnabled) {
                menu.add(
                        4,
                        position,
                        0,
                        R.string.audio_context_menu_share
                );
            }
        }

    }

    /**
     * Dispatches on the group id, with the item id as playlist position.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // the item id holds the track position
        int position = item.getItemId();
        // Items with id -1 go to the base class.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Group 6 opens the progress dialog, whose preparation starts the metadata fetch for
        // pendingTrackItem.
        if (groupId == 6) {
            // track info
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    pendingTrackItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }
        boolean trackClicked = false;
        switch (groupId) {

            // Groups 1 to 3 go straight to the storage permission step when settings can be
            // written, and to the settings screen first when not.
            case 1: // ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestRingtoneSet(1, position);
                    } else {
                        requestWriteSettings(1, position);
                    }
                }
                break;
            case 2: // notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestRingtoneSet(2, position);
                    } else {
                        requestWriteSettings(2, position);
                    }
                }
                break;
            case 3: // alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestRingtoneSet(3, position);
                    } else {
                        requestWriteSettings(3, position);
                    }
                }
                break;
            // Share sends the item's formatted text, falling back to the screen name when that
            // text is empty.
            case 4: { // share
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String nowPlayingText =
                                    buildNowPlayingText(audioItem);
                            String text = nowPlayingText.length() == 0 ?
                                    getString(R.string.listening_to, ActivityNames.getName(this, activityIndex)) :
                                    nowPlayingText;
                            intent =
                                    new Intent(
                                            Intent.ACTION_SEND
                                    );
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG
                            ).show();
                        }
                    } else {
                        Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG
                        ).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            // Download then play: builds a play intent for AudioService carrying the track index,
            // player type, playlist id, manager prefix, title and a PendingIntent that reloads
            // FILENAME_PLAYLIST, wraps it in a PendingIntent, and passes it to the cache service's
            // download call or, when not bound, to a DOWNLOAD intent with AUTOPLAY set.
            case 11: { // download, then play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null &&
                            audioItem.isDownloadable() &&
                            !audioItem.trackType.isLive()) {

                        // build the intent that plays this item once it's downloaded
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String audioItemTitle = audioItem.title;
                        // The play intent names AudioService and ACTION_PLAY directly rather than
                        // asking a connected service for its action.
                        Intent playIntent =
                                new Intent(
                                        ACTION_PLAY,
                                        null,
                                        this,
                                        AudioService.class
                                );
                        playIntent.putExtra(EXTRA_TRACK_INDEX, position);
                        playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra(
                                    "com.privano.song.devpersia.extra.PLAYLIST_ID",
                                    currentPlaylist.id
                            );
                        }
                        playIntent.putExtra(
                                "com.privano.song.devpersia.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio526316_PlaylistManager.getActionPrefix()
                        );
                        if (audioItemTitle != null && !audioItemTitle.isEmpty()) {
                            playIntent.putExtra(
                                    "com.privano.song.devpersia.extra.TITLE",
                                    audioItemTitle
                            );
                        }
                        // The load intent comes from the manager's createLoadIntent for
                        // FILENAME_PLAYLIST.
                        Intent loadIntent =
                                Audio526316_PlaylistManager.createLoadIntent(
                                        this, FILENAME_PLAYLIST
                                );
                        // Each PendingIntent gets its own code from RequestCodes.next().
                        playIntent.putExtra(
                                "com.privano.song.devpersia.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(
                                        this,
                                        RequestCodes.next(),
                                        loadIntent,
                                        0
                                )
                        );
                        PendingIntent playPendingIntent =
                                PendingIntent.getService(
                                        this, requestCode, playIntent, 0
                                );
                        // download the file, then play
                        if (playPendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(
                                        audioItem.uri,
                                        false,
                                        true,
                                        playPendingIntent
                                );
                            } else {
                                Intent downloadIntent =
                                        new Intent(
                                                "com.privano.song.devpersia.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class
                                        );
                                downloadIntent.putExtra(
                                        "com.privano.song.devpersia.extra.FROM_URI",
                                        audioItem.uri
                                );
                                downloadIntent.putExtra(
                                        "com.privano.song.devpersia.extra.AUTOPLAY",
                                        true
                                );
                                downloadIntent.putExtra(
                                        "com.privano.song.devpersia.extra.AUTOPLAY_INTENT",
                                        playPendingIntent
                                );
                                startService(downloadIntent);
                            }
                            trackClicked = true;
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG
                            ).show();
                        }
                    }
                }
                break;
            }
            // Download only: a bound cache service queues it directly; otherwise a DOWNLOAD intent
            // with AUTOPLAY false is sent.
            case 12: { // download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null &&
                            audioItem.isDownloadable() &&
                            !audioItem.trackType.isLive()) {
                        if (audioCacheService == null) {
                            Intent downloadIntent =
                                    new Intent(
                                            "com.privano.song.devpersia.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class
                                    );
                            downloadIntent.putExtra(
                                    "com.privano.song.devpersia.extra.FROM_URI",
                                    audioItem.uri
                            );
                            downloadIntent.putExtra(
                                    "com.privano.song.devpersia.extra.AUTOPLAY",
                                    false
                            );
                            startService(downloadIntent);
                        } else {
                            audioCacheService.requestDownload(audioItem.uri);
                        }
                    }
                }
                break;
            }
            // Cancel needs the bound cache service and only acts on QUEUED or DOWNLOADING tracks;
            // FileDownloader receives the uri, the current time and the cache file name.
            case 13: { // cancel download
                if (playlist != null &&
                        audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        AudioCacheService cacheService = audioCacheService;
                        String uri = audioItem.uri;
                        if (cacheService.cacheMap != null && uri != null && uri.length() > 0) {
                            CacheItem.CacheState state = cacheService.cacheMap.getState(uri);
                            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                                Intent cancelIntent =
                                        new Intent(
                                                "com.privano.song.devpersia.FileDownloader.action.CANCEL",
                                                null,
                                                cacheService.getApplicationContext(),
                                                FileDownloader.class
                                        );
                                cancelIntent.putExtra(
                                        "com.privano.song.devpersia.extra.FROM_URI",
                                        uri
                                );
                                cancelIntent.putExtra(
                                        "com.privano.song.devpersia.extra.TIMESTAMP",
                                        System.currentTimeMillis()
                                );
                                cancelIntent.putExtra(
                                        "com.privano.song.devpersia.extra.AUDIO_CACHE_FILENAME",
                                        cacheService.currentFilename
                                );
                                cacheService.startService(cancelIntent);
                            }
                        }
                    }
                }
                break;
            }
            // 14 and 15 both play the row.
            case 14:
            case 15: // play
                playTrack(position);
                trackClicked = true;
                break;
            // Pause and stop act only on the row that is the current track of the service's
            // playlist, clearing start position and auto-resume first.
            case 16: // pause
                if (audioService != null &&
                        playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(
                            new Intent(
                                    audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass()
                            )
                    );
                }
                break;
            case 17: // stop
                if (audioService != null &&
                        playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(
                            new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass()
                            )
                    );
                }
                break;
            // Reset position: for the service's current row it seeks to 0 and clears the cached
            // position; for any other row only the cached position is cleared, which needs the
            // cache service.
            case 18: { // reset the playback position
                if (audioService != null &&
                        playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setPosition(
                                    playlist.getUri(position),
                                    0
                            );
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setPosition(
                                playlist.getUri(position),
                                0
                        );
                        changed = true;
                    }
                    // Any change redraws all visible rows.
                    if (changed) {
                        // update all visible items
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Delete download: a direct call when bound, otherwise a DELETE intent to
            // AudioCacheService.
            case 19: { // delete download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent =
                                    new Intent(
                                            "com.privano.song.devpersia.AudioCache.action.DELETE",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class
                                    );
                            deleteIntent.putExtra(
                                    "com.privano.song.devpersia.extra.FROM_URI",
                                    audioItem.uri
                            );
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        // Only play actions, groups 11, 14 and 15, count as track clicks.
        if (trackClicked) {
            getEventKey();
            getActivityTitleForAnalytics();
        }
        return true;

    }

    // Playlist Events
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored; any other tap plays
        // that row.
        if (position < 0) return;
        playTrack(position);
        getEventKey();
        getActivityTitleForAnalytics();
    }

}
