/*
 * Button handler for the track info dialog; it ignores which dialog and button it gets and only
 * clears showingTrackInfo.
 */
package com.obritra.Adan.beautiful;

import android.content.DialogInterface;

final class Audio74991_ResetPlayFlagOnClickListener implements DialogInterface.OnClickListener
{
	final Audio74991 audio;

	Audio74991_ResetPlayFlagOnClickListener(Audio74991 audio) {
		this.audio = audio;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		// Same reset as on cancel, so any button press also clears the flag.
		audio.showingTrackInfo = false;
	}
}
