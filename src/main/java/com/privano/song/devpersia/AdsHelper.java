package com.privano.song.devpersia;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this project: it shows no ad and leaves the
 * content ad layout empty.
 */
public final class AdsHelper {
    private AdsHelper() {
    }

    public static void loadContentAd(Activity activity, LinearLayout layout) {
    }

    public static void onActivityRestart() {
    }
}
