package com.obritra.Adan.beautiful;

import android.view.View;

/**
 * Each run flips the time label's visibility once, using trackInfoLoading as the phase flag; with no
 * view, the flag stays unchanged.
 */
final class BlinkRunnableSecondary implements Runnable {
    
    final Audio75000 audio;

    BlinkRunnableSecondary(final Audio75000 audio) {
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
            audio.trackInfoLoading = !audio.trackInfoLoading;
        }
    }
}
