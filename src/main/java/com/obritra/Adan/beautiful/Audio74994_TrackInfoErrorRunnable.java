/*
 * Reports a failed track info fetch for Audio74994 by closing the GET_TRACK_INFO_REQUEST loading
 * dialog and showing a long error toast.
 */
package com.obritra.Adan.beautiful;

import android.widget.Toast;

final class Audio74994_TrackInfoErrorRunnable implements Runnable {
    final Audio74994 owner;
    Audio74994_TrackInfoErrorRunnable(Audio74994 parent) {owner = parent;}
    @Override
    public final void run() {
        // Closes dialog 3 first, so the error toast isn't left behind an open dialog.
        owner.removeDialog(Audio74994.GET_TRACK_INFO_REQUEST);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
};
