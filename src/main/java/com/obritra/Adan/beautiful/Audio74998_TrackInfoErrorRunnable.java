/*
 * Error path of Audio74998's track info request, which tells the user the fetch failed.
 */
package com.obritra.Adan.beautiful;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast when track info could not be fetched.
 */
final class Audio74998_TrackInfoErrorRunnable implements Runnable {
    
    final Audio74998 audio;

    Audio74998_TrackInfoErrorRunnable(final Audio74998 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // getText keeps any styling in the string resource, which getString would drop.
        CharSequence message = audio.getText(R.string.unable_to_get_track_info);
        Toast.makeText(audio, message, Toast.LENGTH_LONG).show();
    }

}
