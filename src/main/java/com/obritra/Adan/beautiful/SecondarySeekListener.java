/*
 * Forwards seek bar changes made by the user. The shown current time follows each drag. The
 * service's seekTo is called only while a playlist is playing.
 */
package com.obritra.Adan.beautiful;

import android.widget.SeekBar;

final class SecondarySeekListener implements SeekBar.OnSeekBarChangeListener {

    final Audio74998 audio;

    SecondarySeekListener(final Audio74998 audio) {
        this.audio = audio;
    }

    @Override
    public final void onProgressChanged(final SeekBar seekBar,
            final int progress, final boolean fromUser) {
        // Changes made from code carry fromUser false and are ignored, so setting progress
        // programmatically never seeks.
        if (fromUser && audio.audioService != null) {
            if (audio.isPlayingPlaylist()) {
                audio.audioService.seekTo(progress);
            }
            audio.setCurrentTimeText(audio.formatTime(progress));
        }
    }

    @Override
    public final void onStartTrackingTouch(final SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(final SeekBar seekBar) {
    }
}
