/*
 * Scrolls the given ScrollView back to the vertical offset saved in Audio74994's trackInfoScrollY,
 * always with a horizontal offset of 0.
 */
package com.obritra.Adan.beautiful;

import android.widget.ScrollView;

//Restores the scroll view position
final class Audio74994_ScrollToPositionRunnable implements Runnable {
    /**
     * trackInfoScrollY is read when the runnable runs, not when it is built, so the latest saved
     * offset is used.
     */
    final Audio74994 activity;
    /**
     * The view to move; it is fixed when the runnable is built.
     */
    final ScrollView scrollView;
    Audio74994_ScrollToPositionRunnable(Audio74994 parent, ScrollView view) {activity = parent; scrollView = view;}
    @Override
    public final void run() {scrollView.scrollTo(0, activity.trackInfoScrollY);}
};
