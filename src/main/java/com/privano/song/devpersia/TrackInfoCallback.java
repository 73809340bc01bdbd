package com.privano.song.devpersia;

/**
 * Receives a track's tags; Audio526316$17 shows them. A null TrackInfo means no tags.
 */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);

    class TrackInfo {
        String album = "";
        String artist = "";
        String year = "";
    }
}
