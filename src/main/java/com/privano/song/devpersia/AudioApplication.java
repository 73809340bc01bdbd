package com.privano.song.devpersia;

import android.app.Application;

/**
 * Starts before any of the app's activities and services, so NetworkStatus works whichever of them
 * starts first.
 */
public class AudioApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        NetworkStatus.init(this);
    }
}
