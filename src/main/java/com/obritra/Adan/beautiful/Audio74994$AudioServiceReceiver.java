/*
 * Turns playback broadcasts into updates of the activity's seek bar, time text, play and pause
 * buttons and track title. Every broadcast is dropped unless the activity's playlist matches the
 * one the service holds, so a service playing another list never changes this screen. A state
 * change also refreshes the list rows and restarts the cache status check. Position, now-playing
 * text and error broadcasts each touch a single control.
 */
package com.obritra.Adan.beautiful;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/**
 * Receives the {@link AudioService} broadcasts and updates the player
 * controls of {@link Audio74994} while its playlist is playing.
 */
public class Audio74994$AudioServiceReceiver extends BroadcastReceiver {
	/**
	 * Creates a new instance using the specified activity.
	 * 
	 * @param activity
	 *            The activity.
	 */
	public Audio74994$AudioServiceReceiver(Audio74994 activity) {
		this.activity = activity;
	}

	/** Activity that manages the music service. */
	final Audio74994 activity;

	/** {@inheritDoc} */
	@Override
	public void onReceive(Context context, Intent intent) {
		Audio74994 activity = this.activity;

		String action = intent.getAction();

		// isPlayingPlaylist is false while the service is unbound or the playlist is not yet set,
		// so broadcasts arriving then are discarded, not queued.
		if (!activity.isPlayingPlaylist())
			return;

		if ("com.obritra.Adan.beautiful.broadcast.STATE_CHANGED".equals(action)) {
			// Always get the state and player type
			String stateName = intent.getStringExtra("com.obritra.Adan.beautiful.extra.STATE");
			intent.getIntExtra(
					"com.obritra.Adan.beautiful.extra.PLAYER_TYPE", 0);

			// valueOf needs an exact constant name, so a missing or unknown state extra throws
			// here before any control changes.
			PlayerState state = PlayerState.valueOf(stateName);
			switch (state) {
			case Stopped:
				activity.resetSeekBar();

				activity.updatePlayPauseButtons(false);

				activity.showCurrentTimeView();

				// Clear the track name
				if (activity.statusText != null
						&& !activity.statusText
								.equals(activity.getString(R.string.no_track)))
					activity.setTrackTitle("");
				break;

			// Preparing shows the pause button and starts the seek bar at 0:00 until a Playing
			// broadcast refreshes the position and duration.
			case Preparing:
				if (activity.playerService != null)
					activity.setTrackTitle(activity.playerService.getNowPlayingText());

				activity.updatePlayPauseButtons(true);

				activity.showCurrentTimeView();

				// Reset the seekbar after changing the selection
				if (activity.seekBar != null)
					activity.seekBar.setProgress(0);

				activity.setCurrentTimeText("0:00");
				break;

			case Playing:
				// Rereads duration and position from the service and, if it is playing, posts the
				// position updater one second later.
				activity.refreshPlaybackUi();

				activity.updatePlayPauseButtons(true);

				activity.showCurrentTimeView();
				break;

			case Paused:
				activity.updatePlayPauseButtons(false);

				// Starts the current time view blinking while paused; showCurrentTimeView in the
				// other states stops it again.
				activity.stopProgressTimer();
				break;

			default:
				break;
			}

			BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
			// startCacheStatusTask cancels any running check first, so the rows show the cache
			// state after each transition.
			activity.startCacheStatusTask();
		} else if ("com.obritra.Adan.beautiful.broadcast.POSITION_CHANGED".equals(action)) {
			if (activity.seekBar != null) {
				int seekPosition = intent.getIntExtra(
						"com.obritra.Adan.beautiful.extra.SEEK_POSITION", 0);

				activity.seekBar.setProgress(seekPosition);
				activity.setCurrentTimeText(TimeFormatter
						.format(seekPosition));
			}
		} else if ("com.obritra.Adan.beautiful.broadcast.NOW_PLAYING_TEXT_CHANGED"
				.equals(action)) {
			String nowPlayingText = intent
					.getStringExtra("com.obritra.Adan.beautiful.extra.NOW_PLAYING_TEXT");

			// Example: "Song" arriving while the service is Stopped and the title shows anything
			// but no_track becomes empty; a null or "" text becomes the no_track string.
			if (nowPlayingText != null && nowPlayingText.length() != 0) {
				if (activity.playerService != null) {
					if (activity.playerService.getState() == PlayerState.Stopped) {
						if (activity.statusText != null
								&& !activity.statusText
										.equals(activity.getString(R.string.no_track)))
							nowPlayingText = "";
					}
				}
			} else
				nowPlayingText = activity.getString(R.string.no_track);

			// Update the status text
			activity.setTrackTitle(nowPlayingText);
		} else if ("com.obritra.Adan.beautiful.broadcast.TRACK_CHANGED".equals(action)) {
			// Nothing to update when the track changes
		} else if ("com.obritra.Adan.beautiful.broadcast.ERROR".equals(action)) {
			String errorMessage = intent
					.getStringExtra("com.obritra.Adan.beautiful.extra.ERROR_MESSAGE");
			// A null message leaves the current title as it is.
			if (errorMessage != null)
				activity.setTrackTitle(errorMessage);
		}
	}
}
