/*
 * Makes Audio75000's current time label blink, with each posted run toggling it once between
 * VISIBLE and INVISIBLE.
 */
package com.obritra.Adan.beautiful;

import android.view.View;

/**
 * Each run flips the time label's visibility once, using trackInfoLoading as the phase flag; with no
 * view, the flag stays unchanged.
 */
final class Audio75000_BlinkRunnable implements Runnable {
    
    final Audio75000 audio;

    Audio75000_BlinkRunnable(final Audio75000 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {

        if (audio.currentTimeView != null) {
            if (audio.trackInfoLoading) {
                audio.currentTimeView.setVisibility(View.VISIBLE);
            } else {
                audio.currentTimeView.setVisibility(View.INVISIBLE);
            }
            // The flag flips after the change, so a true value means the label is hidden right
            // now.
            audio.trackInfoLoading = !audio.trackInfoLoading;
        }
    }
}
