package com.privano.song.devpersia;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs LOAD, EXPAND and SAVE one at a time on a worker thread. Each status change is persisted to
 * shared preferences, so the static isLoading/isSaving/isExpanding helpers work without an
 * instance.
 */
public class Audio526316_PlaylistManager extends IntentService
{
    private android.support.v4.content.LocalBroadcastManager broadcaster;
    /**
     * Static so the playlist is still there after the service stops, which happens once its queue
     * is empty.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because onStartCommand and onDestroy change these on the main thread while
     * onHandleIntent runs on the worker.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set by CANCEL and never cleared here. Every later LOAD or EXPAND in the same instance
     * reports as cancelled.
     */
    private volatile boolean cancelled;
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
     * A max age of 0 turns off the staleness check. An intent without this extra gets one day in
     * onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String s)
    {
        Intent intent = new Intent("com.privano.song.devpersia.Audio526316.PlaylistManager.action.LOAD", null, context, Audio526316_PlaylistManager.class);
        intent.putExtra("com.privano.song.devpersia.PlaylistManager.extra.FILENAME", s);
        intent.putExtra("com.privano.song.devpersia.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    private Playlist loadPlaylist(String s, long l)
    {
        playlistLoader = new Playlist.PlaylistLoader();
        Playlist.PlaylistLoader loader = playlistLoader;
        Playlist playlist = null;
        if (loader != null)
        {
            PlaylistStatus playliststatus;
            try
            {
                // The time is taken before loading, so the time spent reading does not count
                // toward the playlist's age.
                long l1 = System.currentTimeMillis();
                playlistLoader.load(this, s);
                // A cancelled or FAILED load returns null without changing the status, which stays
                // LOADING.
                if (!playlistLoader.isCancelled() && playlistLoader.state != Playlist.PlaylistLoader.LoaderState.FAILED)
                {
                    // A positive maximum age rejects playlists saved too long ago (or in the future).
                    long l2 = l1 - playlistLoader.savedAtMillis;
                    // Example: with max age 86,400,000 ms (one day), a playlist saved 90,000,000
                    // ms ago is STALE. A negative age, meaning saved in the future, is also STALE.
                    if (l > 0L && (l2 < 0L || l2 > l))
                    {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = new Playlist(playlistLoader, this, (byte) 0);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
                return playlist;
            }
            catch (FileNotFoundException filenotfoundexception)
            {
                // A missing file is not an error broadcast. onHandleIntent reports it as
                // PLAYLIST_NOT_LOADED carrying status NOT_FOUND.
                playliststatus = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException ioexception)
            {
                ioexception.printStackTrace();
                playliststatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(playliststatus);
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been written yet. valueOf throws IllegalArgumentException
     * for a stored name that is not a constant.
     */
    static PlaylistStatus loadStatus(android.content.ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedpreferences = contextwrapper.getSharedPreferences("com.privano.song.devpersia.Audio526316.PlaylistManager", 0);
        if (sharedpreferences != null)
        {
            String s = "STATUS";
            if (sharedpreferences.contains(s))
                playliststatus = PlaylistStatus.valueOf(sharedpreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playliststatus;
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
     * A null playlist, or a null or empty file name, ends in ERROR_SAVING and an error broadcast
     * without writing anything.
     */
    private void savePlaylist(Playlist playlist, String s)
    {
        if (playlist != null && s != null && !"".equals(s))
        {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null)
                return;
            try
            {
                playlistLoader.save(this, s);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(s);
                return;
            }
            catch(IOException ioexception)
            {
                ioexception.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(s, null);
    }

    /**
     * commit writes synchronously, so the status is stored before any broadcast that follows it.
     */
    private void setStatus(PlaylistStatus playliststatus)
    {
        status = playliststatus;
        saveStatus("STATUS", playliststatus);
    }

    private void broadcastPlaylistSaved(String s)
    {
        Intent intent = new Intent();
        intent.setAction("com.privano.song.devpersia.Audio526316.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.privano.song.devpersia.PlaylistManager.extra.FILENAME", s);
        broadcaster.sendBroadcast(intent);
    }

    private void saveStatus(String s, PlaylistStatus playliststatus)
    {
        SharedPreferences sharedpreferences = getSharedPreferences("com.privano.song.devpersia.Audio526316.PlaylistManager", 0);
        if (sharedpreferences != null)
        {
            android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null)
            {
                editor.putString(s, playliststatus.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String s, String s1)
    {
        Intent intent = new Intent();
        intent.setAction("com.privano.song.devpersia.Audio526316.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        // The current status name tells receivers which stage failed.
        intent.putExtra("com.privano.song.devpersia.PlaylistManager.extra.STATUS", status.name());
        if (s != null)
            intent.putExtra("com.privano.song.devpersia.PlaylistManager.extra.FILENAME", s);
        if (s1 != null)
            intent.putExtra("com.privano.song.devpersia.PlaylistManager.extra.PLAYLIST_ID", s1);
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isExpanding(android.content.ContextWrapper contextwrapper)
    {
        boolean flag;
        if (loadStatus(contextwrapper) == PlaylistStatus.EXPANDING)
            flag = true;
        else
            flag = false;
        return flag;
    }

    static boolean isLoading(android.content.ContextWrapper contextwrapper)
    {
        boolean flag;
        // EXPANDING counts as loading.
        PlaylistStatus playliststatus = loadStatus(contextwrapper);
        if (playliststatus == PlaylistStatus.LOADING || playliststatus == PlaylistStatus.EXPANDING)
            flag = true;
        else
            flag = false;
        return flag;
    }

    static boolean isSaving(android.content.ContextWrapper contextwrapper)
    {
        boolean flag;
        PlaylistStatus playliststatus = loadStatus(contextwrapper);
        if (playliststatus == PlaylistStatus.SAVING || playliststatus == PlaylistStatus.EXPANDING)
            flag = true;
        else
            flag = false;
        return flag;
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
        // A loader is not cancelled while the status is SAVING, so a save in progress can finish.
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
        String s = intent.getAction();
        if ("com.privano.song.devpersia.Audio526316.PlaylistManager.action.LOAD".equals(s))
        {
            setStatus(PlaylistStatus.LOADING);
            String s1 = intent.getStringExtra("com.privano.song.devpersia.PlaylistManager.extra.FILENAME");
            // The max age defaults to one day (86,400,000 ms) when the extra is absent.
            long l = intent.getLongExtra("com.privano.song.devpersia.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if (s1 == null || "".equals(s1))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(s1, null);
            } else
            {
                Playlist playlist = loadPlaylist(s1, l);
                // Cancellation overrides a result: a loaded playlist is dropped and
                // CANCELLED_LOADING is reported.
                if (cancelled || playlistLoader != null && playlistLoader.isCancelled() || playlistExpander != null && playlistExpander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(s1, null);
                } else
                if (playlist != null)
                {
                    Playlist playlist2 = playlist;
                    if (playlist2 != null)
                    {
                        Intent intent2 = new Intent();
                        intent2.setAction("com.privano.song.devpersia.Audio526316.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        intent2.addCategory("android.intent.category.DEFAULT");
                        // currentPlaylist changes only after a successful, uncancelled load.
                        currentPlaylist = playlist2;
                        intent2.putExtra("com.privano.song.devpersia.PlaylistManager.extra.FILENAME", s1);
                        intent2.putExtra("com.privano.song.devpersia.PlaylistManager.extra.PLAYLIST_ID", playlist2.id);
                        broadcaster.sendBroadcast(intent2);
                    }
                } else
                {
                    Intent intent1 = new Intent();
                    intent1.setAction("com.privano.song.devpersia.Audio526316.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    intent1.addCategory("android.intent.category.DEFAULT");
                    intent1.putExtra("com.privano.song.devpersia.PlaylistManager.extra.STATUS", status.name());
                    intent1.putExtra("com.privano.song.devpersia.PlaylistManager.extra.FILENAME", s1);
                    broadcaster.sendBroadcast(intent1);
                }
            }
        } else
        if ("com.privano.song.devpersia.Audio526316.PlaylistManager.action.EXPAND".equals(s))
        {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist1 = currentPlaylist;
            if (playlist1 == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String s2 = playlist1.id;
            // Absent resource ids stay 0, and getStringArray rejects 0 with
            // Resources.NotFoundException.
            int i = intent.getIntExtra("com.privano.song.devpersia.PlaylistManager.extra.FILES_RES_ID", 0);
            int j = intent.getIntExtra("com.privano.song.devpersia.PlaylistManager.extra.TITLES_RES_ID", 0);
            int k = intent.getIntExtra("com.privano.song.devpersia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int i1 = intent.getIntExtra("com.privano.song.devpersia.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String s3 = intent.getStringExtra("com.privano.song.devpersia.PlaylistManager.extra.FILENAME");
            boolean flag = false;
            // Saving after expansion needs both the flag and a file name that is not empty. A null
            // name passes this test, and savePlaylist then reports ERROR_SAVING.
            if (!"".equals(s3) && intent.getBooleanExtra("com.privano.song.devpersia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
                flag = true;
            Playlist playlist3;
            if (cancelled)
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist1.id);
                playlist3 = null;
                return;
            } else
            {
                playlist3 = null;
                if (playlist1 != null)
                {
                    android.content.res.Resources resources = getResources();
                    if (resources != null)
                    {
                        playlistExpander = new Playlist.PlaylistExpander(playlist1.id, playlist1.name);
                        if (playlistExpander != null)
                        {
                            String as[] = resources.getStringArray(i);
                            String as1[] = resources.getStringArray(j);
                            String as2[] = resources.getStringArray(k);
                            String as3[] = resources.getStringArray(i1);
                            Playlist.PlaylistExpander expander = playlistExpander;
                            expander.basePath = playlist1.basePath;
                            expander.album = playlist1.album;
                            expander.artist = playlist1.artist;
                            expander.coverArt = playlist1.coverArt;
                            playlist3 = expander.addTracks(as, as1, as2, as3).build();
                        }
                    }
                }
            }
            if (playlistExpander != null && playlistExpander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, s2);
            } else
            if (playlist3 != null)
            {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(playlist3);
                if (playlist3 != null)
                {
                    Intent intent1 = new Intent();
                    intent1.setAction("com.privano.song.devpersia.Audio526316.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    intent1.addCategory("android.intent.category.DEFAULT");
                    // The expanded playlist becomes the current one before the broadcast goes out.
                    currentPlaylist = playlist3;
                    intent1.putExtra("com.privano.song.devpersia.PlaylistManager.extra.PLAYLIST_ID", playlist3.id);
                    broadcaster.sendBroadcast(intent1);
                }
                // A save here overwrites the EXPANDED status with SAVED or ERROR_SAVING.
                if (flag)
                    savePlaylist(playlist3, s3);
            } else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, s2);
            }
        } else
        if ("com.privano.song.devpersia.Audio526316.PlaylistManager.action.SAVE".equals(s))
        {
            // savePlaylist sets SAVING again. A null current playlist ends in ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra("com.privano.song.devpersia.PlaylistManager.extra.FILENAME"));
        } else
        {
            "com.privano.song.devpersia.Audio526316.PlaylistManager.action.CANCEL".equals(s);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int i, int j)
    {
        // CANCEL is acted on here on the main thread, because onHandleIntent would only reach it
        // after the intents queued ahead of it. It flags the running loader and expander and stops
        // the service.
        if (intent != null && "com.privano.song.devpersia.Audio526316.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            cancelled = true;
            if (playlistLoader != null)
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (playlistExpander != null)
                playlistExpander.cancel();
            stopSelf();
        }
        // The CANCEL intent is still queued, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, i, j);
    }

}
