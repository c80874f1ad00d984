/*
 * Keeps Audio74994's seek bar and current time label at the player service's playback position.
 * Each run reads the position once and writes it to both views. While the service is playing it
 * posts owner.positionUpdater back onto the seek bar, so the loop lives on the seek bar's message
 * queue and ends when the seek bar or the service reference is gone.
 */
package com.obritra.Adan.beautiful;

final class Audio74994_ProgressUpdater implements Runnable {
    final Audio74994 owner;
    Audio74994_ProgressUpdater(Audio74994 parent) {owner = parent;}
    @Override
    public final void run() {
        // Once the service reference is null, this stops without rescheduling.
        if (owner.playerService == null) return;

        //If seek bar visible, calculate current playback time and update views
        if (owner.seekBar != null) {
            //Get position
            int pos = owner.playerService.getPosition();

            // A position of -1 means the service has no position, so the label shows 0:00.
            if (pos != -1) {
                //Have valid time so update time views
                owner.seekBar.setProgress(pos);
                owner.setCurrentTimeText(TimeFormatter.format(pos));
            } else {
                //Unable to determine time so reset views
                owner.seekBar.setProgress(pos);
                // The bar still gets the raw -1 above; only the label is reset to text by hand.
                owner.setCurrentTimeText("0:00");
            }

            //Update again if still playing
            if (owner.playerService.isPlaying()) {
                // This reschedules itself every 1000 ms only while playing. A pause or stop ends
                // the loop, and it must be posted again to restart.
                owner.seekBar.postDelayed(owner.positionUpdater, 1000);
            }
        }
    }
};
