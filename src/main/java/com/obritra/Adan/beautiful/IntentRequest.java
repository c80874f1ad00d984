/*
 * Pairs an activity with an intent so a launch can be queued as a Runnable; run() only calls
 * startActivity on the stored activity with the stored intent.
 */
package com.obritra.Adan.beautiful;

import android.app.Activity;
import android.content.Intent;

/**
 * A launch waiting for LaunchScheduler: running it starts the intent from the activity.
 */
final class IntentRequest implements Runnable {
    private final Activity activity;
    private final Intent intent;

    IntentRequest(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        activity.startActivity(intent);
    }
}
