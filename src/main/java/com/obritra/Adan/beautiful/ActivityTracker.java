/*
 * Forwards each screen lifecycle callback to FallbackNetworkManager. Its dispatch steps are
 * static, while the fallback cursor lives in one shared instance. onCreate has to be the first
 * call for a screen: it resets that cursor and asks for the first ad in the given layout before
 * NetworkUtils is initialised.
 */
package com.obritra.Adan.beautiful;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Every screen reports its lifecycle here; each step goes on to the ad networks through
 * FallbackNetworkManager, and the screen's content layout is the container an ad is shown in. No
 * activity or layout is kept. Creating a screen also hands NetworkUtils the application context.
 */
final class ActivityTracker {
    /**
     * One instance for the whole process, so every screen shares the same fallback index, and
     * onCreate resets it each time.
     */
    private static final FallbackNetworkManager fallbackNetworkManager = new FallbackNetworkManager();

    static void onCreate(Activity activity, LinearLayout contentLayout) {
        FallbackNetworkManager.dispatchCreate(activity);
        // Each screen starts its search for an ad network from the first one.
        fallbackNetworkManager.resetFallbackIndex();
        fallbackNetworkManager.showNextFallback(activity, contentLayout);
        // NetworkUtils is initialised after the ad request and gets the application context rather
        // than the activity.
        NetworkUtils.init(activity.getApplicationContext());
    }

    static void onStart(Activity activity) {
        FallbackNetworkManager.dispatchStart();
    }

    static void onResume(Activity activity) {
        FallbackNetworkManager.dispatchResume(activity);
    }

    static void onPause(Activity activity) {
        FallbackNetworkManager.dispatchPause(activity);
    }

    static void onStop(Activity activity) {
        FallbackNetworkManager.dispatchStop();
    }

    static void onDestroy(Activity activity) {
        FallbackNetworkManager.dispatchDestroy();
    }

    /** The manager has no restart or back step. */
    static void onRestart() {
    }

    /**
     * Left empty, so a back press reaches no ad network.
     */
    static void onBackPressed(Activity activity) {
    }
}
