package com.obritra.Adan.beautiful;

import android.view.View;

final class VisibilityBlinker implements Runnable {
    final Audio74990 activity;

    VisibilityBlinker(Audio74990 activity) {
        this.activity = activity;
    }

    /**
     * Each run flips the view once and does not repost itself. INVISIBLE keeps the layout
     * space.
     */
    public final void run() {
        boolean nextState = true;
        if (this.activity.timeCurrent != null) {
            if (this.activity.timeHidden) {
                this.activity.timeCurrent.setVisibility(View.VISIBLE);
            } else {
                this.activity.timeCurrent.setVisibility(View.INVISIBLE);
            }
            if (this.activity.timeHidden) {
                nextState = false;
            }
            this.activity.timeHidden = nextState;
        }
    }
}
