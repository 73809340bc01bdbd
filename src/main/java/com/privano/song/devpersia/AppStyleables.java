package com.privano.song.devpersia;

/**
 * Declare-styleables of the app's own views, from the generated R.
 */
public final class AppStyleables {
    public static final class Styleable {
        /** adjust, heightRatio, relativeTo, widthRatio: indexes 0 to 3. */
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
