/*
 * Toggles Audio74995's timeCurrentView between visible and invisible on each run, with
 * owner.timeHidden as the phase. Posting it repeatedly makes the label blink.
 */
package com.obritra.Adan.beautiful;

import android.view.View;

//Blinks the current time view
final class Audio74995_VisibilityBlinker implements Runnable {
    final Audio74995 owner;
    Audio74995_VisibilityBlinker(Audio74995 parent) {owner = parent;}
    @Override
    public final void run() {
        // Each run flips the view between visible and invisible, and timeHidden records the
        // state. It does nothing while the view is null.
        if (owner.timeCurrentView != null) {
            //Toggle visibility of view
            if (owner.timeHidden) {
                owner.timeCurrentView.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE keeps the view's layout space, so neighbouring views stay put while it
                // blinks.
                owner.timeCurrentView.setVisibility(View.INVISIBLE);
            }
            owner.timeHidden = !owner.timeHidden;
        }
    }
};
