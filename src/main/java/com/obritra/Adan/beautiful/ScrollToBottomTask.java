/*
 * A Runnable that restores the scroll offset of Audio75000's track info. It reads trackInfoScrollY
 * when it runs, so the offset saved last is used.
 */
package com.obritra.Adan.beautiful;

import android.widget.ScrollView;

/**
 * Scrolls Audio75000's track info text back to the saved trackInfoScrollY.
 */
final class ScrollToBottomTask implements Runnable {

    final Audio75000 audio;
    final ScrollView view;

    ScrollToBottomTask(final Audio75000 audio, final ScrollView view) {
        this.audio = audio;
        this.view = view;
    }

    @Override
    public final void run() {
        // x is always 0; only the vertical position is restored.
        view.scrollTo(0, audio.trackInfoScrollY);
    }
}
