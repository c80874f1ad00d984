/*
 * When the dialog is cancelled, calls cancel(true) on infoTask, resets the track info fields and
 * closes the track info dialog and dialog 3. Without an infoTask it does nothing.
 */
package com.obritra.Adan.beautiful;

import android.content.DialogInterface;

final class LoadCancelListener implements DialogInterface.OnCancelListener {

    final Audio74998 audio;

    LoadCancelListener(final Audio74998 audio) {
        this.audio = audio;
    }

    @Override
    public final void onCancel(final DialogInterface dialog) {
        if (audio.infoTask != null) {
            audio.infoTask.cancel(true);
            audio.resetTrackInfoFields();
            audio.dismissTrackInfoDialog();
            audio.removeDialog(3);
        }
    }
}
