package com.obritra.Adan.beautiful;

import android.view.View;

/**
 * Each run flips the time label's visibility once; with no view, unusedFlag2 stays unchanged.
 */
final class BlinkRunnable implements Runnable {
    
    final Audio74998 audio;

    BlinkRunnable(final Audio74998 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {

        if (audio.currentTimeView != null) {
            if (audio.unusedFlag2) {
                audio.currentTimeView.setVisibility(View.VISIBLE);
            } else {
                audio.currentTimeView.setVisibility(View.INVISIBLE);
            }
            audio.unusedFlag2 = !audio.unusedFlag2;
        }
    }
}
