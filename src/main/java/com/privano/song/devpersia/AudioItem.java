package com.privano.song.devpersia;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is a file name under the playlist's asset folder for bundled
 * tracks, and a URL for remote files and live streams. Text fields are never null.
 */
public class AudioItem implements Parcelable {

    public enum TrackType {
        ASSET, REMOTE, LIVE;

        public boolean isLive() {
            return this == LIVE;
        }

        /**
         * Reads the track type names of the track types array ("asset", "remote", "live"). Any
         * other value is a bundled track.
         */
        public static TrackType parse(String s) {
            for (TrackType type : values()) {
                if (type.name().equalsIgnoreCase(s))
                    return type;
            }
            return ASSET;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String album = "";
    public String artist = "";
    public String year = "";
    public TrackType trackType;

    public AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri != null ? uri : "";
        this.title = title != null ? title : "";
        this.description = description != null ? description : "";
        this.trackType = trackType != null ? trackType : TrackType.ASSET;
    }

    public static AudioItem empty() {
        return new AudioItem("", "", "", TrackType.ASSET);
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    public boolean isRemote() {
        return uri.startsWith("http://") || uri.startsWith("https://");
    }

    public boolean isDownloadable() {
        return isRemote() && !trackType.isLive();
    }

    /**
     * The last segment of a path or URL, for example "a/b/c.mp3" gives "c.mp3".
     */
    public static String baseName(String uri) {
        if (uri == null)
            return "";
        return uri.substring(uri.lastIndexOf('/') + 1);
    }

    /**
     * Two items name the same track when their uris match, ignoring case.
     */
    public static boolean same(AudioItem a, AudioItem b) {
        return a != null && b != null && a.uri.equalsIgnoreCase(b.uri);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof AudioItem))
            return false;
        AudioItem other = (AudioItem) o;
        return uri.equals(other.uri) && title.equals(other.title) && description.equals(other.description)
                && album.equals(other.album) && artist.equals(other.artist) && year.equals(other.year)
                && trackType == other.trackType;
    }

    @Override
    public int hashCode() {
        return uri.hashCode() * 31 + title.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        dest.writeString(trackType.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.trackType = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
