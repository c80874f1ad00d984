/*
 * Turns the audio service's broadcasts into changes to the activity's play and pause buttons, seek
 * bar, time views and title. onReceive reads the intent action and acts only while the activity's
 * list is the one the service plays. A state change updates the controls, redraws the list rows
 * and restarts the cache-state check. A position change moves the seek bar and the time text. A
 * text change rewrites the title, and an error message replaces it. Every branch works through the
 * activity passed to the constructor; onStart registers this receiver and onStop unregisters it.
 */
package com.obritra.Adan.beautiful;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

/**
 * Utility class to receive events published by the {@link AudioService}.
 */
public class Audio75000$AudioServiceReceiver extends BroadcastReceiver
{
    /** The activity that created this receiver. */
    final Audio75000 activity;

    /**
     * Keeps the activity whose fields and views each broadcast updates; every branch of onReceive
     * dereferences it, so it must not be null.
     */
    public Audio75000$AudioServiceReceiver(Audio75000 activity)
    {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String event = intent.getAction();

        // A broadcast is dropped when the service is not bound or is playing a different list, so
        // views that show another list's state are never touched.
        if (activity.isPlayingPlaylist())
        {
            if (Audio75000.BROADCAST_AUDIOSERVICE_STATE_CHANGED.equals(event))
            {
                String stateString = intent.getStringExtra(Audio75000.INTENT_EXTRA_STATE);
                intent.getIntExtra(Audio75000.INTENT_EXTRA_PLAYER_TYPE, 0);
                // valueOf needs the exact name of a PlayerState constant. Another name throws
                // IllegalArgumentException and a missing extra throws NullPointerException, so
                // every state broadcast must carry the state extra.
                PlayerState newState = PlayerState.valueOf(stateString);

                switch (newState)
                {
                    // A track is starting. The title comes from the service, the pause button
                    // shows, the blinking time stops, and position and time go back to zero before
                    // any position broadcast arrives.
                    case Preparing:
                        if (activity.audioService != null)
                            activity.setTrackTitle(activity.audioService.getNowPlayingText());
                        activity.updatePlayPauseButtons(true);

                        if (activity.progressHelper != null &&
                            activity.currentTimeView != null)
                        {
                            activity.progressHelper.stopBlinking();
                            activity.currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (activity.seekBar != null)
                            activity.seekBar.setProgress(0);
                        activity.setCurrentTime("0:00");
                        break;

                    case Stopped:
                        // onStop clears the seek bar reference, so it is looked up again here
                        // before it is reset to zero.
                        if (activity.seekBar == null)
                            activity.seekBar = (SeekBar)activity.findViewById(R.id.seekbar);

                        if (activity.seekBar != null)
                            activity.seekBar.setProgress(0);
                        activity.setCurrentTime("0:00");

                        activity.updatePlayPauseButtons(false);

                        if (activity.progressHelper != null &&
                            activity.currentTimeView != null)
                        {
                            activity.progressHelper.stopBlinking();
                            activity.currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // The title is cleared to empty unless it already holds the no-track
                        // message, which is left as it is.
                        if (activity.statusText != null &&
                            !activity.statusText.equals(activity.getString(R.string.no_track)))
                        {
                            activity.setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // updateSeekBar reads the duration and position from the service and
                        // schedules the progress updater. Stopping the blink keeps the time view
                        // steadily visible.
                        activity.updateSeekBar();
                        activity.updatePlayPauseButtons(true);

                        if (activity.progressHelper != null &&
                            activity.currentTimeView != null)
                        {
                            activity.progressHelper.stopBlinking();
                            activity.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        // The blinking time marks the pause. It runs until a Preparing, Stopped or
                        // Playing broadcast stops it.
                        activity.updatePlayPauseButtons(false);

                        if (activity.progressHelper != null)
                            activity.progressHelper.startBlinking();
                        break;

                    default:
                        break;
                }

                // The rows show per-track state, so the adapter redraws after every state change.
                // The adapter is null until a playlist has been shown.
                BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();

                // The cache states follow the new player state.
                activity.refreshCacheStates();
            }
            else if (Audio75000.BROADCAST_AUDIOSERVICE_POSITION_CHANGED.equals(event))
            {
                // The seek bar can be null between onStop and the next updateSeekBar. In that
                // window the position is dropped. The value is in the same units as the duration
                // that updateSeekBar sets as the bar's maximum.
                if (activity.seekBar != null)
                {
                    int pos;

                    pos = intent.getIntExtra(Audio75000.INTENT_EXTRA_SEEK_POSITION, 0);
                    activity.seekBar.setProgress(pos);
                    activity.setCurrentTime(TimeFormatter.format(pos));
                }
            }
            else if (Audio75000.BROADCAST_AUDIOSERVICE_NOW_PLAYING_TEXT_CHANGED.equals(event))
            {
                String text = intent.getStringExtra(Audio75000.INTENT_EXTRA_NOW_PLAYING_TEXT);

                // A missing or empty text becomes the no-track string.
                if (text == null || text.length() == 0)
                {
                    text = activity.getString(R.string.no_track);
                }
                else
                {
                    AudioService svc = activity.audioService;

                    // While the service is stopped, an incoming title is blanked unless the title
                    // on screen is already the no-track message, which matches what the Stopped
                    // branch does.
                    if (svc != null && svc.getState() == PlayerState.Stopped &&
                        activity.statusText != null &&
                        !activity.statusText.equals(activity.getString(R.string.no_track)))
                    {
                        text = "";
                    }
                }
                activity.setTrackTitle(text);
            }
            else if (Audio75000.BROADCAST_AUDIOSERVICE_TRACK_CHANGED.equals(event))
            {
            }
            else if (Audio75000.BROADCAST_AUDIOSERVICE_ERROR.equals(event))
            {
                String msg = intent.getStringExtra(Audio75000.INTENT_EXTRA_ERROR_MESSAGE);

                // Only a non-null message replaces the title; without the extra, the title is left
                // as it is.
                if (msg != null)
                    activity.setTrackTitle(msg);
            }
        }
    }
}
