/*
 * Connects Audio75000 to the playback service. On bind it stores the service, updates the seek bar
 * and switches the UI to its paused state if the service is paused. It then reconciles playlists:
 * an empty service takes the UI playlist and index, while a non-empty one is merged via syncWith
 * and, on change, replaces the UI playlist and the adapter's data. A pending sync then refreshes
 * the list, and the play/pause buttons are set last. Disconnect clears only serviceConnected.
 */
package com.obritra.Adan.beautiful;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds Audio75000 to the playback service and reconciles the UI playlist with the service's.
 */
final class Audio75000_AudioServiceConnection implements ServiceConnection {

    final Audio75000 audio;

    Audio75000_AudioServiceConnection(final Audio75000 audio) {
        this.audio = audio;
    }

    @Override
    public final void onServiceConnected(final ComponentName name,
            final IBinder service) {

        // Obtain the service instance from the local binder.
        audio.audioService = ((AudioService) ((ServiceBinder) service)
                .getService());
        // Set before any of the UI updates below run.
        audio.serviceConnected = true;
        audio.updateSeekBar();

        // A service that is already paused puts the UI into its paused state right after binding.
        if (audio.audioService.getState() == PlayerState.Paused) {
            audio.onServicePaused();
        }

        if (audio.playlist != null && audio.audioService != null) {
            // Both null and size 0 count as no service playlist.
            final Playlist servicePlaylist = audio.audioService.getPlaylist();

            // A missing or empty service playlist is replaced by the UI's, and the service index
            // follows the UI selection.
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
                // Service is not playing anything, use UI playlist
                audio.audioService.setPlaylist(audio.playlist);
                audio.audioService.refreshPlaylist();
                // The service index comes from currentPlaylistIndex, so the service starts on the
                // item selected in the UI.
                audio.audioService.setPlaylistIndex(audio.currentPlaylistIndex());
            } else {
                // Service is playing something, sync playlists
                if (audio.playlist.syncWith(servicePlaylist)) {
                    // When syncWith returns true, the UI and the adapter switch to the service's
                    // playlist instance.
                    audio.playlist = servicePlaylist;
                    audio.audioService.refreshPlaylist();
                    // In both branches the service index follows the UI selection after
                    // refreshPlaylist.
                    audio.audioService.setPlaylistIndex(audio.currentPlaylistIndex());
                    audio.currentPlaylistIndex();

                    final PlaylistAdapter listAdapter = (PlaylistAdapter) audio
                            .getListAdapter();
                    if (listAdapter != null) {
                        listAdapter.setPlaylist(servicePlaylist);
                    }
                }
            }
            audio.currentPlaylistIndex();
            // Selection and list scroll position are restored only when needsPlaylistSync is set.
            if (audio.needsPlaylistSync) {
                audio.updateListAdapter(audio.getListView());
            }

        }

        // Runs last, after the playlist has been settled.
        audio.updatePlayPauseButtons(audio.audioService.isPlaying());
    }

    @Override
    public final void onServiceDisconnected(final ComponentName name) {
        // Only the flag is cleared; audioService still holds its last reference.
        audio.serviceConnected = false;
    }

}
