package com.privano.song.devpersia;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled track from its asset file descriptor, which it closes. A file it
 * cannot read gives empty tags, so the screen shows the plain title.
 */
class AssetInfoTask extends InfoTask<AssetFileDescriptor, String[]> {
    private final Listener listener;

    AssetInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return new String[]{"", "", "", ""};
        } finally {
            release(retriever);
            try {
                file.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        listener.onTrackInfo(tags[0], tags[1], tags[2], tags[3]);
    }
}
