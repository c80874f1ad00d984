/*
 * Cancel listener that writes the screen's showingTrackInfo flag directly.
 */
package com.obritra.Adan.beautiful;

import android.content.DialogInterface;

/**
 * Clears showingTrackInfo when Audio75000's track info dialog is cancelled, for example with the
 * back key.
 */
final class DialogCancelListener implements DialogInterface.OnCancelListener {

    final Audio75000 audio;

    DialogCancelListener(final Audio75000 audio) {
        this.audio = audio;
    }

    @Override
    public final void onCancel(final DialogInterface dialog) {
        audio.showingTrackInfo = false;
    }
}
