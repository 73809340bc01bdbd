package com.privano.song.devpersia;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread, then reports the result on the main thread.
 */
public class CacheFileDeleter extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onDeleteFinished(boolean success);
    }

    private final DeleteCallback callback;

    public CacheFileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (callback != null)
            callback.onDeleteFinished(success);
    }
}
