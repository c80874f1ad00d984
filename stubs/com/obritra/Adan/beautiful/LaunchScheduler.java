/*
 * Runs each launch request at once in the caller and ignores the activity, so launches in tests
 * finish before schedule returns.
 */
package com.obritra.Adan.beautiful;

import android.app.Activity;

/**
 * Stand-in for the interstitial-ad hook that ActivityLauncher goes through before each launch:
 * there is no ad SDK here, so nothing is prepared and every request runs at once.
 */
final class LaunchScheduler {
    static void prepare() {
    }

    static void schedule(Activity activity, IntentRequest request) {
        request.run();
    }
}
