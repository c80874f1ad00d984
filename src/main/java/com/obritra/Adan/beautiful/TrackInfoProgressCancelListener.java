/*
 * Handles cancelling of Audio74995's progress dialog 3. It stops the running info task, forgets
 * the task and its item, clears the track info and removes the dialog.
 */
package com.obritra.Adan.beautiful;

import android.content.DialogInterface;

/** Cancellation listener for the track info progress dialog */
final class TrackInfoProgressCancelListener implements DialogInterface.OnCancelListener {
    final Audio74995 owner;
    TrackInfoProgressCancelListener(Audio74995 parent) {owner = parent;}
    @Override
    public final void onCancel(DialogInterface dialog) {
        // This only acts while a task exists; with a null task, dialog 3 stays open.
        if (owner.infoTask != null) {
            // The task is cancelled before the dialog 3 is removed.
            owner.infoTask.cancel(true); //Force cancel
            // With infoTask null, a second cancel fails the guard above and does nothing.
            owner.infoTask = null;
            owner.trackInfoItem = null;
            owner.clearTrackInfo();
            owner.removeDialog(3);
        }
    }
};
