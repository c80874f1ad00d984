/*
 * Turns playback broadcasts from the audio service into updates of an Audio74991 screen. State
 * changes reset or refresh the seek bar, elapsed time, play/pause buttons, blinking title and list
 * rows. Position changes move the seek bar, and text or error broadcasts replace the track title.
 * The screen creates and registers this receiver in onStart and unregisters it in onStop, so it
 * only reacts while the screen is started. Every broadcast is ignored unless isPlayingPlaylist
 * says the service is playing this screen's own playlist.
 */
package com.obritra.Adan.beautiful;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Audio74991$AudioServiceReceiver extends BroadcastReceiver {
    /**
     * Screen whose package-visible views and fields this receiver reads and writes directly; set
     * once in the constructor.
     */
    final Audio74991 activity;

    public Audio74991$AudioServiceReceiver(Audio74991 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Another screen's playlist may be loaded in the shared service; without this check its
        // broadcasts would overwrite this screen's seek bar and title.
        if (activity.isPlayingPlaylist()) {
            if ("com.obritra.Adan.beautiful.broadcast.STATE_CHANGED".equals(action)) {
                String playerState = intent.getStringExtra("com.obritra.Adan.beautiful.extra.STATE");
                // The player type is currently an optional value, so there is no need to use it.
                int playerType = intent.getIntExtra("com.obritra.Adan.beautiful.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws IllegalArgumentException for a name that is not a
                // PlayerState, and NullPointerException when the STATE extra is missing.
                PlayerState state = PlayerState.valueOf(playerState);
                switch (state) {
                    case Stopped:
                        // onStop sets seekBar to null, so it is looked up again from the layout
                        // before being reset.
                        if (activity.seekBar == null) {
                            activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
                        }
                        if (activity.seekBar != null) {
                            activity.seekBar.setProgress(0);
                        }
                        activity.setTimeCurrent("0:00");
                        activity.updatePlayPauseButtons(false);
                        // The elapsed time view may have been hidden while the title blinked; it
                        // is made visible again whenever blinking stops.
                        if (activity.loadingIndicator != null && activity.timeCurrentView != null) {
                            activity.loadingIndicator.stopBlinking();
                            activity.timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // Clears the title after a stop, except when it already shows the no-track
                        // text, which is left in place.
                        if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                            activity.setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        // On preparation the title comes from the service's now-playing text, and
                        // the buttons already show pause before any position is known.
                        if (activity.audioService != null) {
                            activity.setTrackTitle(activity.audioService.getNowPlayingText());
                        }
                        activity.updatePlayPauseButtons(true);
                        if (activity.loadingIndicator != null && activity.timeCurrentView != null) {
                            activity.loadingIndicator.stopBlinking();
                            activity.timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (activity.seekBar != null) {
                            activity.seekBar.setProgress(0);
                        }
                        activity.setTimeCurrent("0:00");
                        break;
                    case Playing:
                        // updateSeekBar reads duration and position from the service and, while it
                        // is playing, schedules the next progress tick one second later.
                        activity.updateSeekBar();
                        activity.updatePlayPauseButtons(true);
                        if (activity.loadingIndicator != null && activity.timeCurrentView != null) {
                            activity.loadingIndicator.stopBlinking();
                            activity.timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        activity.updatePlayPauseButtons(false);
                        // While paused the loading indicator blinks the title; the Playing,
                        // Preparing and Stopped branches stop it again.
                        if (activity.loadingIndicator != null) {
                            activity.loadingIndicator.startBlinking();
                        }
                        break;
                    default:
                        break;
                }
                // Redraws every row after any state change, so the list's marking of the current
                // track follows the player.
                BaseAdapter adapter = ((BaseAdapter) activity.getListAdapter());
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                // Only starts a new cache refresh while the screen's forceRefresh flag is set.
                activity.refreshCacheStates();
            } else if ("com.obritra.Adan.beautiful.broadcast.POSITION_CHANGED".equals(action)) {
                if (activity.seekBar != null) {
                    // The same position value drives both the seek bar progress and the formatted
                    // elapsed time, so the two stay in step; a missing extra resets both to 0.
                    int seekPosition = intent.getIntExtra("com.obritra.Adan.beautiful.extra.SEEK_POSITION", 0);
                    activity.seekBar.setProgress(seekPosition);
                    String timeRunning = TimeFormatter.format(seekPosition);
                    activity.setTimeCurrent(timeRunning);
                }
            } else if ("com.obritra.Adan.beautiful.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.obritra.Adan.beautiful.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.obritra.Adan.beautiful.extra.NOW_PLAYING_TEXT");
                // An empty or missing text is replaced by the no-track string, which the Stopped
                // branch and the check below then leave untouched.
                if (text == null || text.length() == 0) {
                    text = activity.getString(R.string.no_track);
                } else if (activity.audioService != null
                        && activity.audioService.getState() == PlayerState.Stopped) {
                    // While the service is stopped a real track name is not shown: the title
                    // becomes empty unless it is already the no-track text.
                    if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                        text = "";
                    }
                }
                activity.setTrackTitle(text);
            } else if ("com.obritra.Adan.beautiful.broadcast.ERROR".equals(action)) {
                String trackError = intent.getStringExtra("com.obritra.Adan.beautiful.extra.ERROR_MESSAGE");
                // An error broadcast without a message leaves the current title unchanged.
                if (trackError != null) {
                    activity.setTrackTitle(trackError);
                }
            }
        }
    }

}
