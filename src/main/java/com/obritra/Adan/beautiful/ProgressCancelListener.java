/*
 * Handles cancelling of Audio75000's progress dialog. When an info task exists, it cancels the
 * task, clears the track info fields and closes the track info dialog and dialog 3.
 */
package com.obritra.Adan.beautiful;

import android.content.DialogInterface;

/**
 * Cancels Audio75000's running track info fetch when its progress dialog is cancelled.
 */
final class ProgressCancelListener implements DialogInterface.OnCancelListener {

    final Audio75000 audio;

    ProgressCancelListener(final Audio75000 audio) {
        this.audio = audio;
    }

    @Override
    public final void onCancel(final DialogInterface dialog) {
        // Without an infoTask nothing happens.
        if (audio.infoTask != null) {
            audio.infoTask.cancel(true);
            audio.resetTrackInfoFields();
            audio.dismissTrackInfoDialog();
            // removeDialog, unlike dismiss, drops the dialog instance, so the activity builds
            // dialog 3 afresh the next time it is shown.
            audio.removeDialog(3);
        }
    }
}
