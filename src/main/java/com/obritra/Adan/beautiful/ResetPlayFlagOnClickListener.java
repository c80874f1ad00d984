/*
 * Sets showingTrackInfo back to false on a dialog click; the which argument is ignored, so every
 * button resets it.
 */
package com.obritra.Adan.beautiful;

import android.content.DialogInterface;

final class ResetPlayFlagOnClickListener implements DialogInterface.OnClickListener
{
	final Audio74990 audio;

	ResetPlayFlagOnClickListener(Audio74990 audio) {
		this.audio = audio;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		audio.showingTrackInfo = false;
	}
}
