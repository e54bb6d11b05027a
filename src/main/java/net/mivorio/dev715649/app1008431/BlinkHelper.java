/*
 * A runnable reposts itself on a main-thread Handler: it calls blink, then schedules itself again,
 * so the chain keeps going until stop removes the pending post.
 */
package net.mivorio.dev715649.app1008431;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable on the main thread now and then every 500 ms until stopped, to make a view blink.
 */
class BlinkHelper {
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable blink;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            blink.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    BlinkHelper(Runnable blink) {
        this.blink = blink;
    }

    /** Starts blinking, or starts over if it already blinks. */
    void start() {
        // Removing any pending tick first keeps a single chain; without it, each start would add
        // another chain and the view would blink faster.
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    void stop() {
        handler.removeCallbacks(tick);
    }
}
