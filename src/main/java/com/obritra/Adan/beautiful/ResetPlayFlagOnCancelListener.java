/*
 * Sets showingTrackInfo back to false whenever the dialog it is attached to is cancelled.
 */
package com.obritra.Adan.beautiful;

import android.content.DialogInterface;

final class ResetPlayFlagOnCancelListener implements DialogInterface.OnCancelListener
{
	final Audio74990 audio;

	ResetPlayFlagOnCancelListener(Audio74990 audio) {
		this.audio = audio;
	}

	@Override
	public final void onCancel(final DialogInterface dialog) {
		audio.showingTrackInfo = false;
	}
}
