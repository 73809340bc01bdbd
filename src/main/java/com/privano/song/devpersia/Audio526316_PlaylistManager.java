/*
 * Background service that loads, expands and saves one playlist, handling queued intents one at a
 * time on a worker thread. Every step records its progress through setStatus, which also persists
 * the status to private SharedPreferences, so the static helpers can report it to other
 * components. The loaded or expanded playlist is kept in the static currentPlaylist, which later
 * EXPAND and SAVE requests read. Outcomes are sent as local broadcasts. A CANCEL request is caught
 * in onStartCommand on the main thread, where it sets flags that the worker checks after each
 * step.
 */
package com.privano.song.devpersia;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio526316_PlaylistManager extends IntentService
{
    /**
     * This field is assigned in onCreate. Every broadcast method dereferences it, so it is usable
     * only after onCreate has run.
     */
    private android.support.v4.content.LocalBroadcastManager broadcaster;
    /**
     * This field is static, so it outlives a single service instance and is shared with callers
     * through getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    /**
     * The loader, expander and flags are volatile because onStartCommand and onDestroy touch them
     * on the main thread while onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Once set by CANCEL, this flag stays true for the rest of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * This in-memory copy supplies the STATUS extra of error broadcasts. The persisted copy is
     * what the static helpers read.
     */
    private volatile PlaylistStatus status;

    public Audio526316_PlaylistManager()
    {
        super("Audio526316_PlaylistManager");
        broadcaster = null;
        playlistLoader = null;
        playlistExpander = null;
        cancelled = false;
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * A maximum age of 0 turns off the age check in loadPlaylist. Without this extra,
     * onHandleIntent would default to 86400000 ms.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent("com.privano.song.devpersia.Audio526316.PlaylistManager.action.LOAD", null, context, Audio526316_PlaylistManager.class);
        intent.putExtra("com.privano.song.devpersia.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.privano.song.devpersia.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * The method returns null when the playlist is cancelled, failed, stale or unreadable. A
     * cancelled or FAILED load without an exception leaves the status unchanged, so it stays
     * LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        playlistLoader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (playlistLoader != null)
        {
            PlaylistStatus errorStatus;
            try
            {
                // The time is taken before loading, so time spent reading the file does not count
                // toward the age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && playlistLoader.state != Playlist.PlaylistLoader.LoaderState.FAILED)
                {
                    // A positive maximum age rejects playlists saved too long ago (or in the future).
                    long ageMillisecs = now - playlistLoader.savedAtMillis;
                    // With a maximum of 86400000, a file saved 90000000 ms ago is STALE. A
                    // negative age, meaning a save time after now, is rejected too.
                    if (maxAgeMillisecs > 0L && (ageMillisecs < 0L || ageMillisecs > maxAgeMillisecs))
                    {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = new Playlist(playlistLoader, this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the playlist only when it is FRESH.
                    AudioService.onPlaylistLoaded(playlist);
                }
                return playlist;
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // for NOT_FOUND to be told apart from ERROR_LOADING.
                errorStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException e)
            {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(errorStatus);
        }
        return playlist;
    }

    /**
     * The result is UNKNOWN when no status has ever been written under the STATUS key used by
     * setStatus.
     */
    static PlaylistStatus loadStatus(android.content.ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.privano.song.devpersia.Audio526316.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            if (prefs.contains("STATUS"))
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix()
    {
        return "com.privano.song.devpersia.Audio526316.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename goes straight to ERROR_SAVING with an error
     * broadcast. An IOException also falls through to that path.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null)
                return;
            try
            {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Every change is also written to the shared preferences, so static readers in other
     * components see it.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        saveStatus("STATUS", newStatus);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.privano.song.devpersia.Audio526316.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.privano.song.devpersia.PlaylistManager.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus value)
    {
        SharedPreferences prefs = getSharedPreferences("com.privano.song.devpersia.Audio526316.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(key, value.name());
                // commit writes synchronously on the worker thread, so the status is stored before
                // the next step starts.
                editor.commit();
            }
        }
    }

    /**
     * The current status name tells receivers which step failed. The filename and id are added
     * only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.privano.song.devpersia.Audio526316.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.privano.song.devpersia.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            intent.putExtra("com.privano.song.devpersia.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            intent.putExtra("com.privano.song.devpersia.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isExpanding(android.content.ContextWrapper context)
    {
        return loadStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * An EXPANDING status also counts as loading.
     */
    static boolean isLoading(android.content.ContextWrapper context)
    {
        PlaylistStatus status = loadStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The method returns true for either SAVING or EXPANDING.
     */
    static boolean isSaving(android.content.ContextWrapper context)
    {
        PlaylistStatus status = loadStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A running loader is marked CANCELLED unless a save is in progress. An expander that is
        // still STARTED or RUNNING is cancelled.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.state == Playlist.PlaylistLoader.LoaderState.STARTED || playlistLoader.state == Playlist.PlaylistLoader.LoaderState.RUNNING))
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (playlistExpander != null && (playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.STARTED || playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING))
            playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
            return;
        String action = intent.getAction();
        if ("com.privano.song.devpersia.Audio526316.PlaylistManager.action.LOAD".equals(action))
        {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.privano.song.devpersia.PlaylistManager.extra.FILENAME");
            // When the extra is missing, the maximum age defaults to one day in milliseconds.
            long maxAgeMillisecs = intent.getLongExtra("com.privano.song.devpersia.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if (filename == null || "".equals(filename))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else
            {
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Cancellation is checked before the result, so even a successfully loaded
                // playlist is not stored as current and an error is broadcast instead.
                if (cancelled || playlistLoader != null && playlistLoader.isCancelled() || playlistExpander != null && playlistExpander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else
                if (playlist != null)
                {
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.privano.song.devpersia.Audio526316.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is set before sending, so receivers that call
                    // getCurrentPlaylist see the new playlist.
                    currentPlaylist = playlist;
                    broadcast.putExtra("com.privano.song.devpersia.PlaylistManager.extra.FILENAME", filename);
                    broadcast.putExtra("com.privano.song.devpersia.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcaster.sendBroadcast(broadcast);
                } else
                {
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.privano.song.devpersia.Audio526316.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status gives the reason, such as STALE, NOT_FOUND or ERROR_LOADING.
                    broadcast.putExtra("com.privano.song.devpersia.PlaylistManager.extra.STATUS", status.name());
                    broadcast.putExtra("com.privano.song.devpersia.PlaylistManager.extra.FILENAME", filename);
                    broadcaster.sendBroadcast(broadcast);
                }
            }
        } else
        if ("com.privano.song.devpersia.Audio526316.PlaylistManager.action.EXPAND".equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = currentPlaylist;
            // EXPAND works on currentPlaylist, so a playlist must have been loaded or set first.
            if (playlist == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = playlist.id;
            // All four array resource ids must be supplied, because 0 is never a valid resource id
            // for getStringArray.
            int filesResId = intent.getIntExtra("com.privano.song.devpersia.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.privano.song.devpersia.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra("com.privano.song.devpersia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra("com.privano.song.devpersia.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String filename = intent.getStringExtra("com.privano.song.devpersia.PlaylistManager.extra.FILENAME");
            boolean saveAfterExpanding = false;
            // Saving is requested only when the flag is true and the filename is not empty. A null
            // filename passes this check, but savePlaylist then reports ERROR_SAVING.
            if (!"".equals(filename) && intent.getBooleanExtra("com.privano.song.devpersia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
                saveAfterExpanding = true;
            Playlist expandedPlaylist;
            if (cancelled)
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            } else
            {
                expandedPlaylist = null;
                if (playlist != null)
                {
                    android.content.res.Resources resources = getResources();
                    if (resources != null)
                    {
                        playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (playlistExpander != null)
                        {
                            String files[] = resources.getStringArray(filesResId);
                            String titles[] = resources.getStringArray(titlesResId);
                            String descriptions[] = resources.getStringArray(descriptionsResId);
                            String trackTypes[] = resources.getStringArray(trackTypesResId);
                            // The expanded playlist inherits the base path, album, artist and
                            // cover art of the loaded playlist.
                            playlistExpander.basePath = playlist.basePath;
                            playlistExpander.album = playlist.album;
                            playlistExpander.artist = playlist.artist;
                            playlistExpander.coverArt = playlist.coverArt;
                            expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
            }
            // Cancellation is checked after the build, so a CANCEL that arrives during expansion
            // discards the result.
            if (playlistExpander != null && playlistExpander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else
            if (expandedPlaylist != null)
            {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is told, currentPlaylist is replaced and PLAYLIST_EXPANDED is sent
                // before any save starts. The status then moves on to SAVED or ERROR_SAVING.
                AudioService.onPlaylistExpanded(expandedPlaylist);
                Intent broadcast = new Intent();
                broadcast.setAction("com.privano.song.devpersia.Audio526316.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = expandedPlaylist;
                broadcast.putExtra("com.privano.song.devpersia.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                broadcaster.sendBroadcast(broadcast);
                if (saveAfterExpanding)
                    savePlaylist(expandedPlaylist, filename);
            } else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else
        if ("com.privano.song.devpersia.Audio526316.PlaylistManager.action.SAVE".equals(action))
        {
            // SAVE writes currentPlaylist. If that is null, the result is ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra("com.privano.song.devpersia.PlaylistManager.extra.FILENAME"));
        } else
        {
            "com.privano.song.devpersia.Audio526316.PlaylistManager.action.CANCEL".equals(action);
        }
    }

    /**
     * This runs on the main thread before the intent is queued, so CANCEL can interrupt work
     * already running on the worker thread. super still queues the CANCEL intent, and
     * onHandleIntent does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null && "com.privano.song.devpersia.Audio526316.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            cancelled = true;
            if (playlistLoader != null)
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (playlistExpander != null)
                playlistExpander.cancel();
            // Stopping the service leads to onDestroy once the worker has finished, and onDestroy
            // repeats the cancellation checks.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
