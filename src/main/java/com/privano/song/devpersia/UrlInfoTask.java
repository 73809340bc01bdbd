package com.privano.song.devpersia;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote track from its URL. A URL it cannot read gives empty tags, so the
 * screen shows the plain title.
 */
class UrlInfoTask extends InfoTask<String, String[]> {
    private final Listener listener;

    UrlInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return new String[]{"", "", "", ""};
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        listener.onTrackInfo(tags[0], tags[1], tags[2], tags[3]);
    }

    /**
     * Result of a stream info load, as Audio526316$16 hands it on: a stream's status, or an
     * error message with its code.
     */
    interface LoadCallback {
        void onLoaded(LoadResult result);

        void onError(String message, int code);

        /** A loaded stream status. */
        class LoadResult extends StreamInfo {
        }
    }
}
