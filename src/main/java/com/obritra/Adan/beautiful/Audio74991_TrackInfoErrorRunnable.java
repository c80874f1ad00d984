/*
 * Runs when a metadata load fails: it closes the loading dialog and shows a long toast, without
 * touching the track info fields.
 */
package com.obritra.Adan.beautiful;

import android.widget.Toast;

final class Audio74991_TrackInfoErrorRunnable implements Runnable
{
	final Audio74991 audio;

	Audio74991_TrackInfoErrorRunnable(Audio74991 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		// Dismiss loading metadata dialog
		audio.removeDialog(3);
		// Only the loading dialog is closed; no track info dialog follows a failure.
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
