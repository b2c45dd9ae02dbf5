/*
 * Calls a runnable every 500 ms on the main looper: tick runs it and then reposts itself, until
 * stop removes it.
 */
package com.mivorio.dev614087.app999467;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable every 500 ms on the main thread between start and stop.
 */
public class BlinkTimer {
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    public BlinkTimer(final Runnable runnable) {
        tick = new Runnable() {
            public void run() {
                runnable.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        };
    }

    /**
     * Restarts the ticks; the first comes after one interval.
     */
    public void start() {
        // Removing first keeps a second start from running two chains of ticks at once.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
