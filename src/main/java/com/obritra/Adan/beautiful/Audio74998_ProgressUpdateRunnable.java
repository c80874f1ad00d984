/*
 * Runs the progress loop for Audio74998. Each run copies the service position to the seek bar and
 * the time label, formats the label text through the activity's own formatTime, and reposts
 * audio.progressUpdater while playing.
 */
package com.obritra.Adan.beautiful;

/**
 * Syncs the seek bar and time label to the service position; progressUpdater is posted again after
 * 1000 ms only while playing.
 */
final class Audio74998_ProgressUpdateRunnable implements Runnable {
    
    final Audio74998 audio;

    Audio74998_ProgressUpdateRunnable(final Audio74998 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // A null service ends the loop; nothing here posts it again.
        if (audio.audioService == null) {
            return;
        }

        // Without a seek bar no repost happens.
        if (audio.seekBar == null) {
            return;
        }

        final int time = audio.audioService.getPosition();

        // A position of -1 shows 0:00.
        if (time != -1) {
            audio.seekBar.setProgress(time);
            // The bar takes the raw position, and only the label text is formatted.
            audio.setCurrentTimeText(audio.formatTime(time));
        } else {
            audio.seekBar.setProgress(time);
            audio.setCurrentTimeText("0:00");
        }
        if (audio.audioService.isPlaying()) {
            audio.seekBar.postDelayed(audio.progressUpdater, 1000);
        }

    }

}
