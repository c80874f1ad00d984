/*
 * Reads trackInfoScrollY when it runs, not when it is created, so the latest saved offset is the
 * one applied.
 */
package com.obritra.Adan.beautiful;

import android.widget.ScrollView;

final class Audio74991_ScrollToPositionRunnable implements Runnable
{
	final ScrollView scrollView;
	final Audio74991 audio;

	Audio74991_ScrollToPositionRunnable(Audio74991 audio, ScrollView scrollView) {
		this.audio = audio;
		this.scrollView = scrollView;
	}

	@Override
	public final void run() {
		// Restores the saved vertical offset; the horizontal offset is always 0.
		scrollView.scrollTo(0, audio.trackInfoScrollY);
	}
}
