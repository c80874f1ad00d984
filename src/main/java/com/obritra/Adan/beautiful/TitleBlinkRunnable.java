/*
 * Each run shows the time label if blinkVisible is true, hides it otherwise, then inverts the
 * flag; a null view skips the toggle.
 */
package com.obritra.Adan.beautiful;

import android.view.View;

final class TitleBlinkRunnable implements Runnable
{
	final Audio74991 audio;

	TitleBlinkRunnable(Audio74991 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		if (audio.timeCurrentView != null) {
			if (audio.blinkVisible) {
				audio.timeCurrentView.setVisibility(View.VISIBLE);
			} else {
				audio.timeCurrentView.setVisibility(View.INVISIBLE);
			}
			audio.blinkVisible = !audio.blinkVisible;
		}
	}
}
