package com.privano.song.devpersia;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from the SHOUTcast status page "/7.html" at the root of the
 * stream's server. Any failure gives StreamInfo.empty().
 */
class StreamInfoTask extends InfoTask<String, StreamInfo> {

    interface Listener {
        void onStreamInfo(StreamInfo info);
    }

    // SHOUTcast servers send the status page only to browsers.
    private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko) Chrome Mobile Safari/537.36";

    private final Listener listener;

    StreamInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamInfo doInBackground(String... streamUrls) {
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(streamUrls[0]);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            connection.setRequestProperty("User-Agent", USER_AGENT);
            // An error status throws here.
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
            in.close();
            return StreamInfo.parse(body.toString("UTF-8"));
        } catch (IOException e) {
            return StreamInfo.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        listener.onStreamInfo(info);
    }
}
