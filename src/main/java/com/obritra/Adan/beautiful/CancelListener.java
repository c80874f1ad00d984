/*
 * Cancelling the dialog clears the owner's showingTrackInfo flag, marking the track info as no
 * longer shown.
 */
package com.obritra.Adan.beautiful;

import android.content.DialogInterface;

final class CancelListener implements DialogInterface.OnCancelListener {
    final Audio74994 owner;
    CancelListener(Audio74994 parent) {owner = parent;}
    @Override
    public final void onCancel(DialogInterface dialog) {owner.showingTrackInfo = false;}
};
