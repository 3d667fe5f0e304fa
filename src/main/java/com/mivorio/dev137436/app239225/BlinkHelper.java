package com.mivorio.dev137436.app239225;

import android.os.Handler;
import android.os.Looper;

/** Runs a task again and again on the UI thread, e.g. to blink a label, until stopped. */
public class BlinkHelper {
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public BlinkHelper(Runnable task) {
        this.task = task;
    }

    /** Starts the repeats; does nothing if they already run. */
    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(tick, INTERVAL_MS);
        }
    }

    /** Stops the repeats; safe when they do not run. */
    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
