/*
 * Turns user drags on the playback seek bar into seeks on the audio service and updates the
 * elapsed-time label from the bar position.
 */
package com.obritra.Adan.beautiful;

import android.widget.SeekBar;

final class Audio74991_PlaybackSeekBarListener implements SeekBar.OnSeekBarChangeListener
{
	final Audio74991 audio;

	Audio74991_PlaybackSeekBarListener(Audio74991 audio) {
		this.audio = audio;
	}

	@Override
	public final void onProgressChanged(SeekBar seek, int progress, boolean fromUser) {
		// Progress set from code (fromUser false) is ignored, so periodic updates never seek the
		// service.
		if (fromUser && audio.audioService != null) {
			// The label follows the drag even when another playlist is playing, but no seek
			// happens then.
			if (audio.isPlayingPlaylist()) {
				// The bar's progress is passed straight through as the seek position, so the bar's
				// scale must match the service's units.
				audio.audioService.seekTo(progress);
			}
			// Update current playback progress
			audio.setTimeCurrent(TimeFormatter.format(progress));
		}
	}

	@Override
	public final void onStartTrackingTouch(SeekBar seekBar) {
		// Do nothing
	}

	@Override
	public final void onStopTrackingTouch(SeekBar seekBar) {
		// Do nothing
	}
}
