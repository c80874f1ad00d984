/*
 * Cancelling the dialog force-cancels the owner's pending trackInfoLoader, clears its info tasks
 * and metadata, and removes the GET_TRACK_INFO_REQUEST dialog; with no loader set nothing happens.
 */
package com.obritra.Adan.beautiful;

import android.content.DialogInterface;

/** Cancellation listener for track info dialog */
final class TaskCancelListener implements DialogInterface.OnCancelListener {
    final Audio74994 owner;
    TaskCancelListener(Audio74994 parent) {owner = parent;}
    @Override
    public final void onCancel(DialogInterface dialog) {
        if (owner.trackInfoLoader != null) {
            owner.trackInfoLoader.cancel(true); //Force cancel
            owner.clearInfoTasks();
            owner.clearMetadata();
            owner.removeDialog(Audio74994.GET_TRACK_INFO_REQUEST);
        }
    }
};
