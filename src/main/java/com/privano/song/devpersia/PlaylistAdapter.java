/*
 * Turns a Playlist into list rows and builds each row's long-press menu. Binding reads the title
 * and the current index from the playlist, and looks the track up in the shared audio cache map
 * from AudioCacheService to choose the status label. The adapter keeps no copy of that state, so
 * every bind shows the map as it is at that moment. Each RowHolder hands taps and menu creation to
 * the two listeners given to the constructor. Every menu entry carries the row position as its
 * item id.
 */
package com.privano.song.devpersia;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of the playlist: the track title, the current track marked, and the download state. A tap
 * plays the row's track; a long press opens its context menu: the screen's own entries, then the
 * download and playback entries (groups 11 to 19) that apply to that track.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    /**
     * Receives the holder's adapter position at the moment of the tap. RecyclerView reports
     * NO_POSITION (-1) while a row has no current position.
     */
    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Runs before the track entries are added, so its entries come first in the menu.
     */
    public interface OnItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener menuListener;
    /**
     * Not final, because setPlaylist swaps it. getItem and getItemCount treat null as an empty
     * list.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnItemClickListener clickListener,
            OnItemContextMenuListener menuListener, Playlist playlist) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, because any position may now hold a different track.
        notifyDataSetChanged();
    }

    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    /**
     * The track's download record, or null when it has none.
     */
    private static CacheItem getCacheItem(AudioItem item) {
        // Looked up on every call, so a map that is loaded or replaced later is picked up. A map
        // that is not loaded yet gives no record, and the row shows no status.
        AudioCacheMap map = AudioCacheService.getCacheMap(Audio526316.FILENAME_AUDIO_CACHE);
        return map != null && map.containsItem(item.uri) ? map.getItem(item.uri) : null;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(context).inflate(R.layout.audio_list_row, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        boolean current = playlist.isCurrentIndex(position);
        // The marker and the typeface are both set on every bind because holders are reused.
        // Without this, a row once bound as the current track would keep its bold title.
        holder.title.setText(current ? "\u25B6 " + item.title : item.title);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        CacheItem cacheItem = getCacheItem(item);
        // 0 means no label. A cached track shows Downloaded whatever its state. Otherwise QUEUED
        // or DOWNLOADING shows Downloading, and any other state shows nothing.
        int status = 0;
        if (cacheItem != null && cacheItem.cached)
            status = R.string.status_downloaded;
        else if (cacheItem != null && (cacheItem.state == CacheItem.CacheState.QUEUED
                || cacheItem.state == CacheItem.CacheState.DOWNLOADING))
            status = R.string.status_downloading;
        // Set on every bind for the same reuse reason. The text is written only when there is a
        // label.
        holder.status.setVisibility(status != 0 ? View.VISIBLE : View.GONE);
        if (status != 0)
            holder.status.setText(status);
    }

    /**
     * Adds the entries of groups 11 to 19 that apply to the track: downloads for remote files,
     * pause and stop for the playing track, reset for a stored position, delete for a download.
     */
    private void addTrackEntries(ContextMenu menu, int position) {
        AudioItem item = playlist.getItem(position);
        // A slot with no track adds no entries, so the menu keeps only the screen's own.
        if (item == null)
            return;
        CacheItem cacheItem = getCacheItem(item);
        boolean cached = cacheItem != null && cacheItem.cached;
        boolean downloading = cacheItem != null && (cacheItem.state == CacheItem.CacheState.QUEUED
                || cacheItem.state == CacheItem.CacheState.DOWNLOADING);
        // The download entries appear only for a downloadable track that is not stored, queued or
        // in progress. A running download offers cancel instead.
        if (item.isDownloadable() && !cached && !downloading) {
            // The item id is the row position, so whatever handles the chosen entry can find the
            // track from the menu item alone.
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
        }
        if (downloading)
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
        // Play is offered unless this row is the one playing now, and pause only when it is. Stop
        // covers both playing and paused. For example, the current track while paused gets play
        // and stop but not pause.
        boolean current = playlist.isCurrentIndex(position);
        if (!current || playlist.state != AudioService.PlaybackState.Playing)
            menu.add(15, position, 0, R.string.audio_context_menu_play);
        if (current && playlist.state == AudioService.PlaybackState.Playing)
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
        if (current && (playlist.state == AudioService.PlaybackState.Playing
                || playlist.state == AudioService.PlaybackState.Paused))
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
        // Only a stored position above zero can be reset.
        if (cacheItem != null && cacheItem.position > 0)
            menu.add(18, position, 0, R.string.audio_context_menu_reset_position);
        if (cached)
            menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
    }

    /**
     * In its constructor it registers itself on the row view as both the click listener and the
     * context menu listener.
     */
    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView status;

        RowHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.title);
            status = (TextView) view.findViewById(R.id.status);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            menuListener.onCreateItemContextMenu(menu, position);
            // The screen's listener runs for any position, but the track entries need a valid
            // index. This check keeps NO_POSITION out while the list is changing.
            if (playlist != null && playlist.isValidIndex(position))
                addTrackEntries(menu, position);
        }
    }
}
