/*
 * Scrolls the view to x 0 and the saved trackInfoScrollY, reading that offset when run rather than
 * when constructed.
 */
package com.obritra.Adan.beautiful;

import android.widget.ScrollView;

final class ScrollToPositionRunnable implements Runnable
{
	final ScrollView scrollView;
	final Audio74990 audio;

	ScrollToPositionRunnable(Audio74990 audio, ScrollView scrollView) {
		this.audio = audio;
		this.scrollView = scrollView;
	}

	@Override
	public final void run() {
		scrollView.scrollTo(0, audio.trackInfoScrollY);
	}
}
