/*
 * Clears the activity's showingTrackInfo flag when the track info dialog is cancelled, for example
 * by the back key.
 */
package com.obritra.Adan.beautiful;

import android.content.DialogInterface;

final class Audio74991_ResetPlayFlagOnCancelListener implements DialogInterface.OnCancelListener
{
	final Audio74991 audio;

	Audio74991_ResetPlayFlagOnCancelListener(Audio74991 audio) {
		this.audio = audio;
	}

	@Override
	public final void onCancel(final DialogInterface dialog) {
		// Undoes the showingTrackInfo flag set just before the dialog is shown.
		audio.showingTrackInfo = false;
	}
}
