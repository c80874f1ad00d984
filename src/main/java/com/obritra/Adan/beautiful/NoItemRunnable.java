/*
 * Keeps a reference to the Audio75000 screen; because run() removes a dialog and shows a Toast, it
 * must run on the UI thread.
 */
package com.obritra.Adan.beautiful;

import android.widget.Toast;

/**
 * Removes Audio75000's progress dialog and tells that no track info could be fetched.
 */
final class NoItemRunnable implements Runnable {

    final Audio75000 audio;

    NoItemRunnable(final Audio75000 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
