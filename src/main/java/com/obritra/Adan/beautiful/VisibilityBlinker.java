package com.obritra.Adan.beautiful;

final class VisibilityBlinker implements Runnable {
    final Audio74990 activity;

    VisibilityBlinker(Audio74990 audio74990) {
        this.activity = audio74990;
    }

    /**
     * Each run flips the view once and does not repost itself. 0 is VISIBLE; 4 is INVISIBLE, which
     * keeps the layout space.
     */
    public final void run() {
        boolean nextState = true;
        if (this.activity.timeCurrent != null) {
            if (this.activity.pendingFlag) {
                this.activity.timeCurrent.setVisibility(0);
            } else {
                this.activity.timeCurrent.setVisibility(4);
            }
            Audio74990 audio74990 = this.activity;
            if (this.activity.pendingFlag) {
                nextState = false;
            }
            audio74990.pendingFlag = nextState;
        }
    }
}
