package com.privano.song.devpersia;

/**
 * A live stream's status from its SHOUTcast status page. The shared empty() instance marks a
 * failed or skipped fetch; the screen compares with it by identity.
 */
class StreamInfo {
    private static final StreamInfo EMPTY = new StreamInfo();

    int currentListeners;
    int online;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    int bitrate;
    String songTitle = "";

    static StreamInfo empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }

    /**
     * Reads the body of a "/7.html" page: CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,
     * MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE inside html tags. The song title is the rest
     * of the line, commas and all. A page that does not have the six numbers gives empty().
     */
    static StreamInfo parse(String page) {
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return EMPTY;
        }
        StreamInfo info = new StreamInfo();
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.online = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return EMPTY;
        }
        info.songTitle = fields[6].trim();
        return info;
    }
}
