/*
 * Seek bar listener for Audio75000, with the same rules as SeekBarChangeListener. Progress is a
 * position in milliseconds, and only user drags reach the service.
 */
package com.obritra.Adan.beautiful;

import android.widget.SeekBar;

/**
 * Seeks Audio75000's playing track on user drags only, so progress set from code never seeks.
 */
final class SeekBarListener implements SeekBar.OnSeekBarChangeListener {

    final Audio75000 audio;

    SeekBarListener(final Audio75000 audio) {
        this.audio = audio;
    }

    @Override
    public final void onProgressChanged(final SeekBar seekBar,
            final int progress, final boolean fromUser) {
        // While audioService is null, a drag changes neither the playback nor the time label.
        if (fromUser && audio.audioService != null) {
            if (audio.isPlayingPlaylist()) {
                // Example: a drag to 65000 seeks to 65 s, and the label below shows 1:05.
                audio.audioService.seekTo(progress);
            }
            // The time label follows the thumb even when nothing is seeked.
            audio.setCurrentTime(TimeFormatter.format(progress));
        }
    }

    @Override
    public final void onStartTrackingTouch(final SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(final SeekBar seekBar) {
    }
}
