/*
 * Applies the playlist manager's results to the activity. A loaded or expanded playlist replaces
 * the activity's list, takes the saved repeat mode and play order, is passed to the player service
 * and is shown. The list comes from the manager's static current playlist, not from the intent. A
 * failed load starts an expansion from the track resources, whose result returns as an expanded
 * broadcast, and an expansion error hides the progress indicator.
 */
package com.obritra.Adan.beautiful;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the playlist manager broadcasts and shows the loaded or expanded
 * playlist in {@link Audio74994}.
 */
public class Audio74994$PlaylistManagerReceiver extends BroadcastReceiver {
	/**
	 * Creates a new instance using the specified activity.
	 * 
	 * @param activity
	 *            The activity.
	 */
	public Audio74994$PlaylistManagerReceiver(Audio74994 activity) {
		this.activity = activity;
	}

	/** {@inheritDoc} */
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.obritra.Adan.beautiful.Audio74994.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// Computed before the playlist is replaced: the service is refreshed only if it has no
			// playlist or holds the activity's previous one, so a service playing another list
			// keeps it.
			boolean refreshPlayerState = activity.playerService != null
					&& (activity.playerService.getPlaylist() == null 
						 || activity.playerService.getPlaylist().matches(activity.playlist));
			// Read from preferences before the swap, so the incoming list, which may carry other
			// modes, is set to the user's current choices.
			RepeatMode repeatMode = activity.getRepeatMode();
			PlayOrder playOrder = activity.getPlaylistMode();

			Playlist list = Audio74994_PlaylistManager
					.getCurrentPlaylist();
			// A null list leaves the views and the service untouched, and nothing is saved.
			if (list != null) {
				activity.playlist = list;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(playOrder);

				activity.syncPlaylistToService(activity.playlist);
				activity.updatePlaylistView(activity.getListView());

				activity.updateShuffleIndicator(activity
						.getPlaylistMode());
				activity.updateRepeatIndicator(activity
						.getRepeatMode());

				// Saves through the manager's SAVE action, which also reads the list from the
				// static current playlist set inside savePlaylistToFile.
				activity.savePlaylistToFile();

				if (refreshPlayerState) {
					activity.playerService
							.setPlaylist(activity.playlist);
					activity.playerService.refreshPlaylist();
				}

				activity.refreshPlaybackUi();

				// The UI refresh above does not mark a pause, so a paused player on this list gets
				// the blinking time here.
				if (activity.playerService != null
						&& activity.isPlayingPlaylist()
						&& activity.playerService.getState() == PlayerState.Paused) {
					activity.stopProgressTimer();
				}
			}
		} else if ("com.obritra.Adan.beautiful.Audio74994.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// expandPlaylist starts the EXPAND action and shows progress; its result arrives as
			// PLAYLIST_EXPANDED.
			activity.expandPlaylist();
		} else if ("com.obritra.Adan.beautiful.Audio74994.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			boolean refreshPlayerState = activity.playerService != null
					&& (activity.playerService.getPlaylist() == null 
						|| activity.playerService.getPlaylist().matches(activity.playlist));
			RepeatMode repeatMode = activity.getRepeatMode();
			PlayOrder playOrder = activity.getPlaylistMode();

			Playlist list = Audio74994_PlaylistManager
					.getCurrentPlaylist();
			if (list != null) {
				activity.playlist = list;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(playOrder);

				activity.syncPlaylistToService(activity.playlist);
				activity.updatePlaylistView(activity.getListView());

				activity.updateShuffleIndicator(activity
						.getPlaylistMode());
				activity.updateRepeatIndicator(activity
						.getRepeatMode());

				if (refreshPlayerState) {
					activity.playerService
							.setPlaylist(activity.playlist);
					activity.playerService.refreshPlaylist();
				}
			}
			// Runs even when no list came back, so the progress shown by expandPlaylist ends in
			// either case.
			activity.hideActionProgress();
		} else if ("com.obritra.Adan.beautiful.Audio74994.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			// Nothing to update after saving
		} else if ("com.obritra.Adan.beautiful.Audio74994.PlaylistManager.broadcast.ERROR".equals(action)) {
			String playlistStatusName = intent
					.getStringExtra("com.obritra.Adan.beautiful.PlaylistManager.extra.STATUS");

			if (playlistStatusName != null) {
				// valueOf throws on an unknown status name; only ERROR_EXPANDING has an effect.
				PlaylistStatus playlistStatus = PlaylistStatus
						.valueOf(playlistStatusName);
				switch (playlistStatus) {
				case ERROR_EXPANDING:
					// Failed to expand playlist - no longer show the progress
					activity.hideActionProgress();
					break;

				default:
					break;
				}
			}
		}
	}

	/** Activity to synchronize with the saved playlist. */
	final Audio74994 activity;

}
