/*
 * Handles one request per intent on the IntentService worker thread, so the file copy and any
 * network read stay off the main thread. onHandleIntent reads the extras and passes them to
 * setRingtone. setRingtone picks the public folder, gets a source stream from openTrack and copies
 * it with copy. It then replaces the track's media store row and makes the new row the default
 * sound. The reply is RINGTONE_SET only when setRingtone returns, so any exception along the way,
 * including a bad type, reaches listeners as ERROR.
 */
package com.privano.song.devpersia;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Copies a track into the public folder of its sound type (1 ringtone, 2 notification, 4 alarm),
 * adds it to the media store and makes it the default sound of that type. Answers with a
 * RINGTONE_SET broadcast, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {
    /**
     * The track to use, read as a Parcelable AudioItem.
     */
    public static final String EXTRA_AUDIO_ITEM = "com.privano.song.devpersia.SetRingtoneService.AUDIO_ITEM";
    /**
     * The asset folder used to open bundled tracks. It is not read for any other track.
     */
    public static final String EXTRA_AUDIO_FOLDER = "com.privano.song.devpersia.SetRingtoneService.AUDIO_FOLDER";
    /**
     * One of the RingtoneManager type constants. A missing extra reads as 0, which setRingtone
     * rejects.
     */
    public static final String EXTRA_RINGTONE_TYPE = "com.privano.song.devpersia.SetRingtoneService.RINGTONE_TYPE";
    /**
     * Both replies go through LocalBroadcastManager with CATEGORY_DEFAULT added, so a receiver's
     * filter must list that category.
     */
    public static final String RINGTONE_SET = "com.privano.song.devpersia.SetRingtoneService.RINGTONE_SET";
    public static final String ERROR = "com.privano.song.devpersia.SetRingtoneService.ERROR";
    private static final String TAG = "SetRingtoneService";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = ERROR;
        try {
            AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            setRingtone(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER), intent.getIntExtra(EXTRA_RINGTONE_TYPE, 0));
            action = RINGTONE_SET;
        } catch (Exception e) {
            Log.e(TAG, "Unable to set the sound", e);
        }
        // Sent after success and failure alike, so a waiting screen always gets a reply.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(action).addCategory(Intent.CATEGORY_DEFAULT));
    }

    private void setRingtone(AudioItem item, String folder, int type) throws IOException {
        String directory;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                break;
            default:
                // Thrown before any file is written, and reported as ERROR by onHandleIntent.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // The result is ignored. If the folder still does not exist, opening the output file
        // throws instead.
        dir.mkdirs();
        // The file is named after the track's uri, so setting the same track again overwrites the
        // earlier copy.
        String name = AudioItem.baseName(item.uri);
        File file = new File(dir, name);
        // copy closes the source stream, whichever kind openTrack returned.
        copy(openTrack(item, folder), file);

        // A row left by an earlier copy of the same file is replaced.
        String path = file.getAbsolutePath();
        getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                MimeTypeMap.getFileExtensionFromUrl(name));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        // An empty title falls back to the file name.
        values.put(MediaStore.MediaColumns.TITLE, item.title.length() > 0 ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        // Exactly one of the three flags is true, matching the folder chosen above.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null)
            throw new IOException("Media store refused " + path);
        // This writes a system setting and needs the permission to change settings. A refusal
        // throws and also ends as ERROR.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    }

    /**
     * A bundled track comes from the playlist's asset folder, a downloaded one from its cache
     * file, and any other from its uri.
     */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        // The asset path is the folder and the uri joined by a slash. For example, folder "tracks"
        // and uri "a.mp3" open "tracks/a.mp3".
        if (item.isAsset())
            return getAssets().open(folder + "/" + item.uri);
        // If the map is not loaded yet, or has no file for the uri, the track is read over the
        // network.
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(Audio526316.FILENAME_AUDIO_CACHE);
        if (cacheMap != null && cacheMap.hasFile(item.uri))
            return new FileInputStream(cacheMap.getFilePath(item.uri));
        HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
        // getResponseCode sends the request, and any status other than 200 counts as an error.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
            throw new IOException("HTTP " + connection.getResponseCode() + " for " + item.uri);
        return connection.getInputStream();
    }

    private static void copy(InputStream in, File file) throws IOException {
        // Both streams are closed even when a read or a write throws.
        try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            // Only the bytes actually read are written. A 20000-byte track goes out as 8192, 8192
            // and 3616 bytes.
            while ((count = input.read(buffer)) != -1)
                out.write(buffer, 0, count);
        }
    }
}
