package com.obritra.Adan.beautiful;

import android.content.DialogInterface;

/**
 * Clears showingTrackInfo when the dialog is cancelled, for example with the back key.
 */
final class DialogDismissCancelListener implements DialogInterface.OnCancelListener {

    final Audio74998 audio;

    DialogDismissCancelListener(final Audio74998 audio) {
        this.audio = audio;
    }

    @Override
    public final void onCancel(final DialogInterface dialog) {
        audio.showingTrackInfo = false;
    }
}
