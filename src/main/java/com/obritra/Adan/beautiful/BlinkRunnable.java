/*
 * Each run toggles the current-time view between visible and invisible and records the new state
 * in timeHidden; it does not repost itself, so blinking needs repeated scheduling.
 */
package com.obritra.Adan.beautiful;

import android.view.View;

final class BlinkRunnable implements Runnable {
    
    final Audio74998 audio;

    BlinkRunnable(final Audio74998 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {

        if (audio.currentTimeView != null) {
            if (audio.timeHidden) {
                audio.currentTimeView.setVisibility(View.VISIBLE);
            } else {
                audio.currentTimeView.setVisibility(View.INVISIBLE);
            }
            audio.timeHidden = !audio.timeHidden;
        }
    }
}
