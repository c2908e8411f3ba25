/*
 * Runs a repeating tick on the given handler's thread.
 */
package com.torvenix.sdk;

import android.os.Handler;

/**
 * Sends the handler a message with what = -100 every INTERVAL_MS from start() until stop().
 */
public class SpeedMonitor {
    static final long INTERVAL_MS = 5000;
    private final Handler handler;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            handler.sendEmptyMessage(-100);
            // Each tick schedules the next, so the chain runs until stop removes it.
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public SpeedMonitor(Handler handler) {
        this.handler = handler;
    }

    public void start() {
        // Removing any pending tick first keeps a second start() from running two chains. After a
        // start at 0 s, messages arrive at 5 s, 10 s, 15 s and so on.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
