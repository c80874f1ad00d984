package com.obritra.Adan.beautiful;

import android.content.Context;

/**
 * The player settings the screens share.
 */
final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /**
     * The saved player type, STREAM when none is saved.
     */
    static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(context.getSharedPreferences("com.obritra.Adan.beautiful.AudioActivity", Context.MODE_PRIVATE)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name()));
    }
}
