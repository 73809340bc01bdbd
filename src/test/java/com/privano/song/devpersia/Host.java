package com.privano.song.devpersia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * Robolectric as the host: starts the player screen and does the system's part for the app's
 * services. Robolectric only records startService intents and hands bindService a null binder, so
 * each service is created once, handed every recorded intent, and its binder registered; a service
 * that stopped itself is destroyed. AsyncTasks run in the thread that executes them.
 */
public final class Host {
    public final ActivityController<Audio526316> controller;
    private final Map<Class<?>, Service> services = new HashMap<>();
    private final Map<Class<?>, Integer> startIds = new HashMap<>();
    private final ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());

    private Host(Intent intent) {
        broadcasts();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        bindable(AudioService.class, "com.privano.song.devpersia.audio.action.START");
        bindable(AudioService.class, "com.privano.song.devpersia.audio.action.PLAY");
        bindable(AudioCacheService.class, "com.privano.song.devpersia.AudioCache.action.START");
        controller = intent != null ? Robolectric.buildActivity(Audio526316.class, intent).setup() : null;
        pump();
    }

    /**
     * This test's LocalBroadcastManager: the one left by an earlier test, bound to that test's
     * application, still holds the receivers of its screens and services, and is dropped.
     */
    public static LocalBroadcastManager broadcasts() {
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            Field context = LocalBroadcastManager.class.getDeclaredField("mAppContext");
            instance.setAccessible(true);
            context.setAccessible(true);
            Object manager = instance.get(null);
            if (manager != null && context.get(manager) != RuntimeEnvironment.getApplication())
                instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * The services alone, without the screen.
     */
    public static Host withoutScreen() {
        return new Host(null);
    }

    public static Host start() {
        return start(new Intent(Intent.ACTION_MAIN));
    }

    public static Host start(Intent intent) {
        return new Host(intent);
    }

    public Audio526316 screen() {
        return controller.get();
    }

    /**
     * Registers the service's binder for the intents that the screen binds it with.
     */
    private void bindable(Class<? extends Service> cls, String action) {
        Intent intent = new Intent(action, null, RuntimeEnvironment.getApplication(), cls);
        application.setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service(cls).onBind(intent));
    }

    /**
     * The running instance of the service, created on first use.
     */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> cls) {
        Service service = services.get(cls);
        if (service == null) {
            service = Robolectric.buildService(cls).create().get();
            services.put(cls, service);
            startIds.put(cls, 0);
        }
        return (T) service;
    }

    /**
     * Hands each recorded start intent to its service and runs every looper, until nothing is
     * left to do. Delayed messages wait for the clock (ShadowLooper.idleMainLooper(time)).
     */
    public void pump() {
        for (int round = 0; round < 200; ++round) {
            boolean busy = false;
            Intent intent;
            while ((intent = application.getNextStartedService()) != null) {
                busy = true;
                try {
                    Class<?> cls = Class.forName(intent.getComponent().getClassName());
                    @SuppressWarnings("unchecked")
                    Service service = service((Class<? extends Service>) cls);
                    int startId = startIds.get(cls) + 1;
                    startIds.put(cls, startId);
                    service.onStartCommand(intent, 0, startId);
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (!shadowOf(looper).isIdle()) {
                    shadowOf(looper).idle();
                    busy = true;
                }
            }
            for (Class<?> cls : new HashMap<>(services).keySet()) {
                Service service = services.get(cls);
                if (cls != AudioService.class && cls != AudioCacheService.class
                        && shadowOf(service).isStoppedBySelf()
                        && shadowOf(service).getStopSelfId() >= startIds.get(cls)) {
                    service.onDestroy();
                    services.remove(cls);
                    busy = true;
                }
            }
            if (!busy)
                return;
        }
        throw new AssertionError("the app did not settle");
    }

    /**
     * The text of the player screen: its title, one line a track row, and the player controls.
     */
    public String describe() {
        Audio526316 screen = screen();
        StringBuilder text = new StringBuilder("== " + screen.getTitle() + " ==\n");
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        for (int i = 0; i < list.getChildCount(); ++i)
            text.append(rowText(list.getChildAt(i))).append('\n');
        text.append("[").append(((TextView) screen.findViewById(R.id.track_title)).getText()).append("] ")
                .append(((TextView) screen.findViewById(R.id.time_current)).getText()).append(" / ")
                .append(((TextView) screen.findViewById(R.id.time_total)).getText()).append("\n");
        for (int id : new int[]{R.id.indicator_shuffle, R.id.prev, R.id.play, R.id.pause, R.id.stop, R.id.next, R.id.indicator_repeat}) {
            ImageButton button = screen.findViewById(id);
            if (button.getVisibility() == View.VISIBLE)
                text.append("(").append(button.getContentDescription()).append(") ");
        }
        return text.append('\n').toString();
    }

    /**
     * A row's texts that show, joined by " | ".
     */
    public static String rowText(View row) {
        StringBuilder text = new StringBuilder();
        ViewGroup group = (ViewGroup) row;
        for (int i = 0; i < group.getChildCount(); ++i) {
            View child = group.getChildAt(i);
            if (child instanceof TextView && child.getVisibility() == View.VISIBLE)
                text.append(text.length() > 0 ? " | " : "").append(((TextView) child).getText());
        }
        return text.toString();
    }
}
