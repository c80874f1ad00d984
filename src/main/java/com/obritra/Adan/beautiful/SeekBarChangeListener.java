/*
 * Seek bar listener for Audio74995. The bar's progress is a play position in milliseconds. A user
 * drag seeks the service during playlist playback and always moves the current time label.
 */
package com.obritra.Adan.beautiful;

import android.widget.SeekBar;

final class SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {
    final Audio74995 owner;
    SeekBarChangeListener(Audio74995 parent) {owner = parent;}
    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
        // Only user drags act. Progress set by the updater arrives with fromTouch false, so it
        // never triggers a seek.
        if (fromTouch && owner.audioService != null) {
            // This seeks only for playlist playback, but the time label follows the drag either
            // way.
            if (owner.isPlayingPlaylist()) owner.audioService.seekTo(progress);
            // Example: a drag to 5000 shows 0:05.
            owner.setCurrentTime(TimeFormatter.format(progress));
        }
    }
    /**
     * Touch start and stop do nothing, so a seek happens on every progress change during the drag,
     * not once on release.
     */
    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {}
    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {}
};
