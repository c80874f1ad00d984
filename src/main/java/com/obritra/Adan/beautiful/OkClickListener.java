/*
 * Only writes Audio75000's showingTrackInfo field; the dialog and the button index are ignored, so
 * positive, negative and neutral buttons all have the same effect.
 */
package com.obritra.Adan.beautiful;

import android.content.DialogInterface;

/**
 * Clears showingTrackInfo for every button of Audio75000's track info dialog.
 */
final class OkClickListener implements DialogInterface.OnClickListener {

    final Audio75000 audio;

    OkClickListener(final Audio75000 audio) {
        this.audio = audio;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        audio.showingTrackInfo = false;
    }
}
