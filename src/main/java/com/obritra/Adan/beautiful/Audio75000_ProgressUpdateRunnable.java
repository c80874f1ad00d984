/*
 * Runs the progress loop for Audio75000. A missing service or seek bar ends the loop without a
 * repost.
 */
package com.obritra.Adan.beautiful;

/**
 * Syncs Audio75000's seek bar and time label to the service position; progressUpdater is posted
 * again after 1000 ms only while playing.
 */
final class Audio75000_ProgressUpdateRunnable implements Runnable {

    final Audio75000 audio;

    Audio75000_ProgressUpdateRunnable(final Audio75000 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        if (audio.audioService == null || audio.seekBar == null) {
            return;
        }

        final int time = audio.audioService.getPosition();

        // A position of -1 shows 0:00.
        audio.seekBar.setProgress(time);
        // The bar always takes the raw position, -1 included; only the label text depends on
        // whether it is -1.
        audio.setCurrentTime(time != -1 ? TimeFormatter.format(time) : "0:00");

        if (audio.audioService.isPlaying()) {
            audio.seekBar.postDelayed(audio.progressUpdater, 1000);
        }
    }
}
