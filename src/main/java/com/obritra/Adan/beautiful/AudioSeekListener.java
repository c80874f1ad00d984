/*
 * Sends the user's seek bar drags to the player. Each drag updates the shown current time. The
 * playback service seeks only while isPlayingPlaylist holds.
 */
package com.obritra.Adan.beautiful;

import android.widget.SeekBar;

final class AudioSeekListener implements SeekBar.OnSeekBarChangeListener {

    final Audio74998 player;

    AudioSeekListener(final Audio74998 player) {
        this.player = player;
    }

    @Override
    public final void onProgressChanged(final SeekBar seekBar,
            final int progress, final boolean fromUser) {
        // Progress set from code has fromUser false and is ignored, so it never leads to a seek or
        // a time change.
        if (fromUser && player.audioService != null) {
            if (player.isPlayingPlaylist()) {
                player.audioService.seekTo(progress);
            }
            player.setCurrentTimeText(player.formatTime(progress));
        }
    }

    @Override
    public final void onStartTrackingTouch(final SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(final SeekBar seekBar) {
    }

}
