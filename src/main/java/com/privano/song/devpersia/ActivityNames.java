package com.privano.song.devpersia;

import android.content.Context;

public final class ActivityNames {
    private ActivityNames() {
    }

    /**
     * The activity's name at index in R.array.activity_000_classes, or "" for an index out of
     * range (-1: the activity is not listed).
     */
    public static String getName(Context context, int index) {
        String[] names = context.getResources().getStringArray(R.array.activity_000_classes);
        return index >= 0 && index < names.length ? names[index] : "";
    }
}
