package com.privano.song.devpersia;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

public final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The resource id that the theme attribute names, or 0 when the theme does not set it.
     */
    public static int resolveThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * The primary color of the given theme.
     */
    public static int getThemeColor(Context context, int themeResId) {
        TypedArray a = context.obtainStyledAttributes(themeResId, new int[]{R.attr.colorPrimary});
        int color = a.getColor(0, Color.BLACK);
        a.recycle();
        return color;
    }

    /**
     * White on dark colors, black on light ones.
     */
    public static int getContrastColor(int color) {
        double luminance = 0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color);
        return luminance < 128 ? Color.WHITE : Color.BLACK;
    }

    /**
     * Halfway between the background and the accent: a control that is off.
     */
    public static int getInactiveColor(int backgroundColor, int accentColor) {
        return Color.rgb((Color.red(backgroundColor) + Color.red(accentColor)) / 2,
                (Color.green(backgroundColor) + Color.green(accentColor)) / 2,
                (Color.blue(backgroundColor) + Color.blue(accentColor)) / 2);
    }

    public static int resolveColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        int color = a.getColor(0, Color.BLACK);
        a.recycle();
        return color;
    }
}
