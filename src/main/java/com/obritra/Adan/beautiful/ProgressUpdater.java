/*
 * A Runnable that copies the playback position to the seek bar and time label. It reposts itself
 * every 1000 ms while playing and stops once playback stops or the service or seek bar is null.
 */
package com.obritra.Adan.beautiful;

final class ProgressUpdater implements Runnable {
    final Audio74990 activity;

    ProgressUpdater(Audio74990 activity) {
        this.activity = activity;
    }

    public final void run() {
        if (this.activity.audioService == null) {
            return;
        }
        if (this.activity.seekBar == null) {
            return;
        }
        int position = this.activity.audioService.getPosition();
        // -1 means there is no position; the bar is still set to -1 and the label shows "0:00".
        if (position != -1) {
            this.activity.seekBar.setProgress(position);
            this.activity.setTimeCurrent(TimeFormatter.format(position));
        } else {
            this.activity.seekBar.setProgress(position);
            this.activity.setTimeCurrent("0:00");
        }
        if (this.activity.audioService.isPlaying()) {
            // Reposts the activity's progressUpdater field, which may differ from this instance.
            this.activity.seekBar.postDelayed(this.activity.progressUpdater, 1000);
        }
    }
}
