package com.obvilin.arijitsinghbest2019;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every interval on the main thread while running is true. The owner starts it by
 * posting runnable and setting running, and stops it by removing runnable and clearing running.
 */
public class BlinkTimer {

    public boolean running;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final long interval = 500L;
    public final Runnable runnable;

    public BlinkTimer(final Runnable task) {
        runnable = new Runnable() {

            @Override
            public final void run() {
                task.run();
                if (running) {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
