package com.privano.song.devpersia;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the track info fetches. The screen keeps the running one in infoTask and cancels it
 * with the progress dialog; a cancelled task never calls its listener.
 */
abstract class InfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    interface Listener {
        void onTrackInfo(String title, String album, String artist, String year);
    }

    /**
     * Title, album, artist and year of the retriever's data source, "" for a missing tag.
     */
    static String[] readTags(MediaMetadataRetriever retriever) {
        int[] keys = {MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ALBUM,
                MediaMetadataRetriever.METADATA_KEY_ARTIST, MediaMetadataRetriever.METADATA_KEY_YEAR};
        String[] tags = new String[keys.length];
        for (int i = 0; i < keys.length; i++) {
            String value = retriever.extractMetadata(keys[i]);
            tags[i] = value != null ? value : "";
        }
        return tags;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
