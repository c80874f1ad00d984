/*
 * Keeps Audio74995's seek bar and current time label at the playback service's position. Each run
 * reads the position once and writes it to both views. While the service is playing it posts
 * owner.seekUpdater back onto the seek bar after 1000 ms.
 */
package com.obritra.Adan.beautiful;

final class Audio74995_ProgressUpdater implements Runnable {
    final Audio74995 owner;
    Audio74995_ProgressUpdater(Audio74995 parent) {owner = parent;}
    @Override
    public final void run() {
        // Once the service reference is null, this stops without rescheduling.
        if (owner.audioService == null) return;

        //If seek bar visible, calculate current playback time and update views
        if (owner.seekBar != null) {
            //Get position
            int pos = owner.audioService.getPosition();

            // A position of -1 means the service has none, so the label resets to 0:00.
            if (pos != -1) {
                //Have valid time so update time views
                owner.seekBar.setProgress(pos);
                // The bar takes the raw position; TimeFormatter turns it into the label text.
                owner.setCurrentTime(TimeFormatter.format(pos));
            } else {
                //Unable to determine time so reset views
                owner.seekBar.setProgress(pos);
                // The bar still gets -1 unchanged; only the label is reset.
                owner.setCurrentTime("0:00");
            }

            //Update again if still playing
            if (owner.audioService.isPlaying()) {
                // Reposts every 1000 ms only while playing. A pause or stop ends the loop until it
                // is posted again.
                owner.seekBar.postDelayed(owner.seekUpdater, 1000);
            }
        }
    }
};
