package com.obritra.Adan.beautiful;

/**
 * Runnable object within Handler to update progress bar every second during playback
 */
final class ProgressUpdateRunnable implements Runnable
{
	final Audio74991 audio;

	ProgressUpdateRunnable(Audio74991 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		if (audio.audioService != null) {
			if (audio.seekBar != null) {
				int progress = audio.audioService.getPosition();
				// A position of -1 shows 0:00 instead of a formatted time.
				if (progress != -1) {
					// Update seekBar progress
					audio.seekBar.setProgress(progress);
					// Update current playback progress
					audio.setTimeCurrent(TimeFormatter.format(progress));
				} else {
					audio.seekBar.setProgress(progress);
					audio.setTimeCurrent("0:00");
				}
				// Reposts itself every 1000 ms only while playing; once paused or stopped the loop
				// ends until posted again.
				if (audio.audioService.isPlaying()) {
					audio.seekBar.postDelayed(audio.progressUpdater, 1000);
				}
			}
		}
	}
}
