package com.obritra.Adan.beautiful;

import android.content.DialogInterface;

/**
 * Clears showingTrackInfo for every button, since which is never checked.
 */
final class DialogDismissClickListener implements DialogInterface.OnClickListener {
    
    final Audio74998 audio;

    DialogDismissClickListener(final Audio74998 audio) {
        this.audio = audio;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        audio.showingTrackInfo = false;
    }
}
