package com.obritra.Adan.beautiful;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlaybackServiceConnection implements ServiceConnection
{
	final Audio74991 audio;

	PlaybackServiceConnection(Audio74991 audio) {
		this.audio = audio;
	}

	@Override
	public final void onServiceConnected(ComponentName className, IBinder service) {
		// Assign service returned by the binder to class field
		audio.audioService = (AudioService) ((ServiceBinder) service).getService();
		// Set service bound flag
		audio.serviceBound = true;
		// Update displayed playback progress
		audio.updateSeekBar();
		if (audio.audioService.getState() == PlayerState.Paused) {
			// Update displayed info (if service is paused)
			audio.loadingIndicator.startBlinking();
		}
		if (audio.playlist != null && audio.audioService != null) {
			// Get current playlist
			Playlist playlist = audio.audioService.getPlaylist();
			// A missing or empty service playlist is replaced by this one; a non-empty one wins if
			// it differs.
			if (playlist != null && playlist.size() != 0) {
				if (audio.playlist.syncWith(playlist)) {
					// Take over the playlist of the service
					audio.playlist = playlist;
					audio.audioService.refreshPlaylist();
					// Reapplied after the reload so the service selects the index the activity
					// shows.
					audio.audioService.setPlaylistIndex(audio.playlist.getCurrentIndex());
					// Set playlist from service within ListAdapter
					PlaylistAdapter adapter = (PlaylistAdapter) audio.getListAdapter();
					if (adapter != null) {
						adapter.setPlaylist(playlist);
					}
				}
			} else {
				// Set current playlist
				audio.audioService.setPlaylist(audio.playlist);
				audio.audioService.refreshPlaylist();
				audio.audioService.setPlaylistIndex(audio.playlist.getCurrentIndex());
			}
			// A pending save runs once the service is bound, and the flag is cleared so it is not
			// repeated.
			if (audio.needsPlaylistSync) {
				// Save updated playlist to file storage
				audio.savePlaylist();
				audio.needsPlaylistSync = false;
			}
		}
		// Update displayed play button
		audio.updatePlayPauseButtons(audio.audioService.isPlaying());
	}

	/**
	 * Only the flag changes; audioService keeps its last reference.
	 */
	@Override
	public final void onServiceDisconnected(ComponentName name) {
		// Unset service bound flag
		audio.serviceBound = false;
	}
}
