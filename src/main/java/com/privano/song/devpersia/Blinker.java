package com.privano.song.devpersia;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every interval on the main thread while running. The screen starts it by posting
 * runnable itself, which reposts itself after each run until stop().
 */
public class Blinker {
    final Handler handler = new Handler(Looper.getMainLooper());
    final long interval = 500L;
    boolean running;
    final Runnable runnable;

    public Blinker(final Runnable task) {
        runnable = new Runnable() {
            @Override
            public void run() {
                if (running) {
                    task.run();
                    handler.postDelayed(this, interval);
                }
            }
        };
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(runnable);
    }
}
