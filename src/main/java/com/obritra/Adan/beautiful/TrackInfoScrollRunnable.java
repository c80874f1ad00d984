/*
 * Audio74995's counterpart of ScrollToBottomTask. When run, it scrolls the given ScrollView to the
 * activity's saved vertical offset.
 */
package com.obritra.Adan.beautiful;

import android.widget.ScrollView;

//Restores the scroll view position
final class TrackInfoScrollRunnable implements Runnable {
    /**
     * scrollY is read when the runnable runs, not when it is built, so the latest saved offset is
     * used.
     */
    final Audio74995 activity;
    final ScrollView scrollView;
    TrackInfoScrollRunnable(Audio74995 parent, ScrollView view) {activity = parent; scrollView = view;}
    @Override
    public final void run() {scrollView.scrollTo(0, activity.scrollY);}
};
