/*
 * Restores Audio74998's track info scroll view to the vertical offset held in trackInfoScrollY.
 */
package com.obritra.Adan.beautiful;

import android.widget.ScrollView;

/**
 * Scrolls to the saved trackInfoScrollY and always resets the horizontal offset to zero.
 */
final class Audio74998_ScrollToPositionRunnable implements Runnable {

    final Audio74998 audio;
    final ScrollView view;

    Audio74998_ScrollToPositionRunnable(final Audio74998 audio, final ScrollView view) {
        this.audio = audio;
        this.view = view;
    }

    @Override
    public final void run() {
        // trackInfoScrollY is read when this runs, not when it is built, so the latest saved value
        // is used.
        view.scrollTo(0, audio.trackInfoScrollY);
    }
}
