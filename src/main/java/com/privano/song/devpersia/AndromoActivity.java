package com.privano.song.devpersia;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the app's screens: sets the subclass's content view and action bar, tells the subclass
 * the toolbar colors, and asks it to load its ads a moment after it starts.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    private static final long AD_LOAD_DELAY_MILLIS = 1000L;
    private final Handler adHandler = new Handler();
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    /**
     * vibrantColor and swatchColor are -1 when no header image gives a palette.
     */
    protected void onToolbarSwatchReady(int vibrantColor, int swatchColor) {
    }

    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (!isToolbarEnabled())
                actionBar.hide();
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
        onToolbarSwatchReady(-1, -1);
        adHandler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
    }

    @Override
    protected void onDestroy() {
        adHandler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showSearch) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Whether an activity has a parent screen to go Up to: one of the classes that
     * getParentClassNamesArray names, other than the activity itself, is part of the app. The
     * answer is kept per activity class and navigation style.
     */
    public static class ParentReachability {
        private final Map<String, Boolean> reachable = new HashMap<>();

        public boolean isReachable(Activity activity, String navigationStyle) {
            String key = activity.getClass().getName() + "/" + navigationStyle;
            Boolean result = reachable.get(key);
            if (result == null) {
                result = false;
                for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
                    String className = activity.getPackageName() + "." + name;
                    if (className.equals(activity.getClass().getName()))
                        continue;
                    try {
                        Class.forName(className);
                        result = true;
                        break;
                    } catch (ClassNotFoundException ignored) {
                    }
                }
                reachable.put(key, result);
            }
            return result;
        }
    }
}
