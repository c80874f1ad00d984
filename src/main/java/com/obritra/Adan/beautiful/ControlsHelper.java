/*
 * Repeats a step on the main looper. startBlinking schedules the first run after 500 ms, each run
 * reposts itself, and stopBlinking removes the pending run. The blinking flag keeps a second start
 * from scheduling a parallel chain.
 */
package com.obritra.Adan.beautiful;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a blink step on the main thread every half second while blinking is started.
 */
final class ControlsHelper {
    private static final long BLINK_INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable repeater;
    private boolean blinking;

    ControlsHelper(final Runnable blinkStep) {
        this.repeater = new Runnable() {
            public void run() {
                blinkStep.run();
                // Reposts after the step, so the step runs every 500 ms until removed.
                handler.postDelayed(this, BLINK_INTERVAL_MS);
            }
        };
    }

    /**
     * Does nothing while already blinking.
     */
    void startBlinking() {
        if (!blinking) {
            blinking = true;
            handler.postDelayed(repeater, BLINK_INTERVAL_MS);
        }
    }

    void stopBlinking() {
        blinking = false;
        handler.removeCallbacks(repeater);
    }
}
