/*
 * Toggles the visibility of Audio74994's current time view on each run, with owner.timeHidden
 * holding the phase. Posting it repeatedly makes the label blink.
 */
package com.obritra.Adan.beautiful;

import android.view.View;

//Blinks the current time view
final class Audio74994_VisibilityBlinker implements Runnable {
    final Audio74994 owner;
    Audio74994_VisibilityBlinker(Audio74994 parent) {owner = parent;}
    @Override
    public final void run() {
        // Each run flips the view between visible and invisible, and timeHidden tracks it. This
        // is a no-op while the view is null.
        if (owner.currentTimeView != null) {
            //Toggle visibility of view
            if (owner.timeHidden) {
                // INVISIBLE, unlike GONE, keeps the label's layout space, so nothing around it
                // moves while it blinks.
                owner.currentTimeView.setVisibility(View.VISIBLE);
            } else {
                owner.currentTimeView.setVisibility(View.INVISIBLE);
            }
            owner.timeHidden = !owner.timeHidden;
        }
    }
};
