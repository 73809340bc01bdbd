package com.privano.song.devpersia;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Ordered list of tracks with a current index and the shuffle and repeat modes. The screen and
 * AudioService share one instance while the service plays it.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum CreationMode { AUTOMATIC, MANUAL }

    /**
     * MANUAL is a press of Previous or Next; AUTOMATIC is the end of a track.
     */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    public String name = "";
    public String id = "";
    public String title = "";
    /**
     * Asset folder of the bundled tracks: a bundled track plays from folder + "/" + uri.
     */
    public String folder = "";
    public String basePath = "";
    public String album = "";
    public String artist = "";
    public String coverArt = "";
    public String ownerClassName = "";
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public CreationMode creationMode = CreationMode.AUTOMATIC;
    public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;
    public List<AudioItem> items = new ArrayList<>();
    public List<Integer> shuffleOrder;
    private int currentIndex = -1;

    Playlist() {
    }

    /**
     * Builds the playlist that a PlaylistLoader read from its file.
     */
    Playlist(PlaylistLoader loader, Context context) {
        JSONObject json = loader.json;
        name = json.optString("name");
        id = json.optString("id");
        title = json.optString("title");
        folder = json.optString("folder");
        basePath = json.optString("basePath");
        album = json.optString("album");
        artist = json.optString("artist");
        coverArt = json.optString("coverArt");
        ownerClassName = json.optString("ownerClassName");
        shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", shuffleMode.name()));
        repeatMode = RepeatMode.valueOf(json.optString("repeatMode", repeatMode.name()));
        creationMode = CreationMode.valueOf(json.optString("creationMode", creationMode.name()));
        JSONArray array = json.optJSONArray("items");
        for (int i = 0; array != null && i < array.length(); ++i) {
            JSONObject o = array.optJSONObject(i);
            AudioItem item = new AudioItem(o.optString("uri"), o.optString("title"), o.optString("description"),
                    AudioItem.TrackType.parse(o.optString("trackType")));
            item.album = o.optString("album");
            item.artist = o.optString("artist");
            item.year = o.optString("year");
            items.add(item);
        }
        JSONArray order = json.optJSONArray("shuffleOrder");
        if (order != null && order.length() == items.size()) {
            shuffleOrder = new ArrayList<>();
            for (int i = 0; i < order.length(); ++i)
                shuffleOrder.add(order.optInt(i));
        }
        setCurrentIndex(json.optInt("currentIndex", -1));
    }

    /**
     * The screen builds its playlist through the playlist manager when any of its tracks is a
     * remote file: expanding reads those tracks' tags over the network, which is too slow for the
     * main thread, and the result is kept in a file for a day. Other playlists are built at once
     * from the track arrays.
     */
    public static boolean isExpandable(Context context) {
        for (String type : context.getResources().getStringArray(R.array.Audio526316_track_types)) {
            if (AudioItem.TrackType.parse(type) == AudioItem.TrackType.REMOTE)
                return true;
        }
        return false;
    }

    /**
     * Playlists are shared by the screen and the service without locks, so they are only handed
     * over on the main thread.
     */
    public static void checkState() {
        if (Looper.myLooper() != Looper.getMainLooper())
            throw new IllegalStateException("Playlists are handed over on the main thread only");
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int i) {
        return i >= 0 && i < items.size();
    }

    public AudioItem getItem(int i) {
        return isValidIndex(i) ? items.get(i) : null;
    }

    public String getUri(int i) {
        return isValidIndex(i) ? items.get(i).uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int i) {
        currentIndex = isValidIndex(i) ? i : -1;
    }

    public boolean isCurrentIndex(int i) {
        return currentIndex != -1 && currentIndex == i;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isSameAs(Playlist other) {
        return other != null && id.equals(other.id);
    }

    public void shuffle() {
        shuffleOrder = new ArrayList<>();
        for (int i = 0; i < items.size(); ++i)
            shuffleOrder.add(i);
        Collections.shuffle(shuffleOrder);
    }

    /**
     * The play order: the shuffle order in SHUFFLE mode, the list order otherwise.
     */
    private int orderAt(int position) {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            if (shuffleOrder == null || shuffleOrder.size() != items.size())
                shuffle();
            return shuffleOrder.get(position);
        }
        return position;
    }

    private int positionOf(int index) {
        if (index == -1)
            return -1;
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            orderAt(0);
            return shuffleOrder.indexOf(index);
        }
        return index;
    }

    /**
     * Moves to the track that plays next. At the end of a track, ONE_TRACK repeats it, and past
     * the last track only ALL_TRACKS starts over: otherwise -1 is returned and nothing moves. A
     * manual Next always wraps around.
     */
    public int next(AdvanceMode mode) {
        if (items.isEmpty())
            return -1;
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1)
            return currentIndex;
        int position = positionOf(currentIndex) + 1;
        if (position >= items.size()) {
            if (mode == AdvanceMode.AUTOMATIC && repeatMode != RepeatMode.ALL_TRACKS)
                return -1;
            position = 0;
        }
        currentIndex = orderAt(position);
        return currentIndex;
    }

    /**
     * Moves to the track before the current one in the play order, wrapping to the last.
     */
    public int previous() {
        if (items.isEmpty())
            return -1;
        int position = positionOf(currentIndex) - 1;
        if (position < 0)
            position = items.size() - 1;
        currentIndex = orderAt(position);
        return currentIndex;
    }

    /**
     * Builds a playlist at once, from the track arrays when the source is RESOURCES.
     */
    public static class PlaylistBuilder {
        public enum BuilderSource { NONE, RESOURCES }

        public String path = "";
        public BuilderSource source = BuilderSource.NONE;
        public CreationMode creationMode = CreationMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName = "";
        private final List<AudioItem> tracks = new ArrayList<>();

        public PlaylistBuilder(Context context) {
        }

        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            tracks.clear();
            tracks.addAll(createItems(files, titles, descriptions, types));
        }

        /**
         * The path names the playlist: it is its id, its asset folder and, by its last segment,
         * its name, so that playlists built from the same path are the same playlist.
         */
        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = path;
            playlist.name = AudioItem.baseName(path);
            playlist.folder = path;
            playlist.basePath = path;
            playlist.creationMode = creationMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClassName = ownerClassName;
            if (source == BuilderSource.RESOURCES)
                playlist.items.addAll(tracks);
            if (shuffleMode == ShuffleMode.SHUFFLE)
                playlist.shuffle();
            return playlist;
        }
    }

    /**
     * The four track arrays run in parallel; a shorter array leaves its field empty.
     */
    static List<AudioItem> createItems(String[] files, String[] titles, String[] descriptions, String[] types) {
        List<AudioItem> list = new ArrayList<>();
        for (int i = 0; i < files.length; ++i) {
            list.add(new AudioItem(files[i], i < titles.length ? titles[i] : "",
                    i < descriptions.length ? descriptions[i] : "",
                    AudioItem.TrackType.parse(i < types.length ? types[i] : "")));
        }
        return list;
    }

    /**
     * Reads and writes a playlist file in the app's private storage, with the time it was saved.
     */
    public static class PlaylistLoader {
        public enum LoaderState { IDLE, STARTED, RUNNING, FINISHED, FAILED, CANCELLED }

        public volatile LoaderState state = LoaderState.IDLE;
        public long savedAtMillis;
        JSONObject json;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /**
         * A missing file throws FileNotFoundException; a file that is not a playlist leaves the
         * state FAILED.
         */
        public void load(Context context, String filename) throws IOException {
            state = LoaderState.STARTED;
            StringBuilder text = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"))) {
                state = LoaderState.RUNNING;
                String line;
                while ((line = reader.readLine()) != null && !isCancelled())
                    text.append(line);
            }
            if (isCancelled())
                return;
            try {
                json = new JSONObject(text.toString());
                savedAtMillis = json.getLong("savedAtMillis");
                state = LoaderState.FINISHED;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
            }
        }

        public void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            try {
                JSONObject o = new JSONObject();
                o.put("savedAtMillis", System.currentTimeMillis());
                o.put("name", playlist.name).put("id", playlist.id).put("title", playlist.title);
                o.put("folder", playlist.folder).put("basePath", playlist.basePath);
                o.put("album", playlist.album).put("artist", playlist.artist).put("coverArt", playlist.coverArt);
                o.put("ownerClassName", playlist.ownerClassName);
                o.put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name());
                o.put("creationMode", playlist.creationMode.name());
                o.put("currentIndex", playlist.getCurrentIndex());
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("trackType", item.trackType.name())
                            .put("album", item.album).put("artist", item.artist).put("year", item.year));
                }
                o.put("items", array);
                if (playlist.shuffleOrder != null)
                    o.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
                try (Writer writer = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8")) {
                    writer.write(o.toString());
                }
                state = LoaderState.FINISHED;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
        }
    }

    /**
     * Builds a playlist from the track arrays and reads each remote file's tags (album, artist,
     * year, and the title when the arrays give none). A track whose tags cannot be read keeps
     * what the arrays say. cancel() stops it between two tracks.
     */
    public static class PlaylistExpander {
        public enum ExpanderState { IDLE, STARTED, RUNNING, FINISHED, CANCELLED }

        public volatile ExpanderState state = ExpanderState.IDLE;
        public String basePath = "";
        public String album = "";
        public String artist = "";
        public String coverArt = "";
        private final String id;
        private final String name;
        private final List<AudioItem> tracks = new ArrayList<>();

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
            state = ExpanderState.STARTED;
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (!isCancelled())
                state = ExpanderState.RUNNING;
            for (AudioItem item : createItems(files, titles, descriptions, types)) {
                if (isCancelled())
                    break;
                if (item.isDownloadable())
                    readTags(item);
                tracks.add(item);
            }
            return this;
        }

        private static void readTags(AudioItem item) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(item.uri, new HashMap<String, String>());
                String[] tags = InfoTask.readTags(retriever);
                if (item.title.length() == 0)
                    item.title = tags[0];
                item.album = tags[1];
                item.artist = tags[2];
                item.year = tags[3];
            } catch (RuntimeException e) {
                // unreachable or no tags: the track keeps what the arrays say
            } finally {
                InfoTask.release(retriever);
            }
        }

        /**
         * Returns null once cancelled. Tracks without an album or artist of their own get the
         * playlist's.
         */
        public Playlist build() {
            if (isCancelled())
                return null;
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.folder = basePath;
            playlist.basePath = basePath;
            playlist.album = album;
            playlist.artist = artist;
            playlist.coverArt = coverArt;
            for (AudioItem item : tracks) {
                if (item.album.length() == 0)
                    item.album = album != null ? album : "";
                if (item.artist.length() == 0)
                    item.artist = artist != null ? artist : "";
                playlist.items.add(item);
            }
            state = ExpanderState.FINISHED;
            return playlist;
        }
    }
}
