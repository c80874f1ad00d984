/*
 * Turns the audio service's broadcasts into updates of the owning activity's seek bar, time views,
 * title and play and pause buttons. Every broadcast is dropped unless the activity's playlist is
 * the one the service holds, so a screen showing another playlist stays unchanged. A state change
 * also redraws the list and restarts the cache-state check. Position, text and error broadcasts
 * touch only the seek bar, the elapsed time or the title.
 */
package com.obritra.Adan.beautiful;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Audio74995$AudioServiceReceiver extends BroadcastReceiver {
    final Audio74995 owner;

    public Audio74995$AudioServiceReceiver(Audio74995 activity) {
        super();
        this.owner = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if(this.owner.isPlayingPlaylist()) {
            if("com.obritra.Adan.beautiful.broadcast.STATE_CHANGED".equals(action)) {
                // PlayerState.valueOf throws if the STATE extra is missing or is not the exact
                // name of a constant, so the sender must always put one.
                String state = intent.getStringExtra("com.obritra.Adan.beautiful.extra.STATE");
                intent.getIntExtra("com.obritra.Adan.beautiful.extra.PLAYER_TYPE", 0);
                switch(PlayerState.valueOf(state)) {
                    case Stopped: {
                        // The seek bar field can still be null here, for example before
                        // refreshSeekBar has run, so it is looked up again before being reset.
                        if(this.owner.seekBar == null) {
                            this.owner.seekBar = (SeekBar)this.owner.findViewById(R.id.seekbar);
                        }

                        if(this.owner.seekBar != null) {
                            this.owner.seekBar.setProgress(0);
                        }

                        this.owner.setCurrentTime("0:00");
                        // false shows the play button and hides pause.
                        this.owner.updatePlayButtons(false);
                        if(this.owner.controls != null && this.owner.timeCurrentView != null) {
                            this.owner.controls.stopBlinking();
                            // Blinking may have left the elapsed-time view hidden.
                            this.owner.timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // The title is cleared only when it shows something other than the
                        // no-track text. A null statusText or the no-track message is left as it
                        // is.
                        if(this.owner.statusText != null && !this.owner.statusText.equals(this.owner.getString(R.string.no_track))) {
                            this.owner.setTrackTitle("");
                        }

                        break;
                    }
                    case Preparing: {
                        if(this.owner.audioService != null) {
                            // The service's now-playing text is shown while the track is still
                            // preparing.
                            this.owner.setTrackTitle(this.owner.audioService.getNowPlayingText());
                        }

                        // true makes updatePlayButtons show pause, provided isPlayingPlaylist
                        // still holds.
                        this.owner.updatePlayButtons(true);
                        if(this.owner.controls != null && this.owner.timeCurrentView != null) {
                            this.owner.controls.stopBlinking();
                            this.owner.timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if(this.owner.seekBar != null) {
                            this.owner.seekBar.setProgress(0);
                        }

                        this.owner.setCurrentTime("0:00");
                        break;
                    }
                    case Playing: {
                        // refreshSeekBar re-enables the bar and re-reads the position and duration
                        // from the service. It also posts the once-a-second updater while playing.
                        this.owner.refreshSeekBar();
                        this.owner.updatePlayButtons(true);
                        if(this.owner.controls != null && this.owner.timeCurrentView != null) {
                            this.owner.controls.stopBlinking();
                            this.owner.timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        break;
                    }
                    case Paused: {                       
                        this.owner.updatePlayButtons(false);
                        if(this.owner.controls != null) {
                            // Only the paused state starts the blinker; the other handled states
                            // stop it and make the elapsed time visible again.
                            this.owner.controls.startBlinking();
                        }

                        break;
                    }
                    default:
                        break;
                }

                // The rows are redrawn after every state change, so the list reflects the new
                // state.
                BaseAdapter adapter = (BaseAdapter)this.owner.getListAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                // The cache states follow the new player state.
                this.owner.refreshCacheStates();
            } else if("com.obritra.Adan.beautiful.broadcast.POSITION_CHANGED".equals(action)) {
                if(this.owner.seekBar != null) {
                    // The same value sets the bar's progress and, once formatted, the elapsed
                    // time. With no seek bar the broadcast is ignored.
                    int pos = intent.getIntExtra("com.obritra.Adan.beautiful.extra.SEEK_POSITION", 0);
                    this.owner.seekBar.setProgress(pos);
                    this.owner.setCurrentTime(TimeFormatter.format(pos));
                }
            } else if("com.obritra.Adan.beautiful.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.obritra.Adan.beautiful.extra.NOW_PLAYING_TEXT");
                // A missing or empty text falls back on the no-track string.
                if(text == null || text.length() == 0) {
                    text = this.owner.getString(R.string.no_track);
                } else if(this.owner.audioService != null && this.owner.audioService.getState() == PlayerState.Stopped && (this.owner.statusText != null && !this.owner.statusText.equals(this.owner.getString(R.string.no_track)))) {
                    // While stopped, the title view is cleared instead of showing the text.
                    text = "";
                }

                this.owner.setTrackTitle(text);
            } else if("com.obritra.Adan.beautiful.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to update.
            } else if("com.obritra.Adan.beautiful.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a broadcast without one leaves the title
                // unchanged.
                String message = intent.getStringExtra("com.obritra.Adan.beautiful.extra.ERROR_MESSAGE");
                if(message != null) {
                    this.owner.setTrackTitle(message);
                }
            }
        }
    }
}
