/*
 * Applies the playlist manager's results to the owning activity. A loaded or expanded playlist
 * becomes the activity's playlist, takes the repeat and shuffle modes from preferences and is
 * shown in the list. It is handed to the audio service when the service holds no playlist or one
 * matching the old local one. A failed load falls back on expanding the playlist from resources,
 * and both the expanded and the expansion-error outcomes clear the progress action.
 */
package com.obritra.Adan.beautiful;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio74995$PlaylistManagerReceiver extends BroadcastReceiver {
    final Audio74995 owner;

    public Audio74995$PlaylistManagerReceiver(Audio74995 activity) {
        super();
        this.owner = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if("com.obritra.Adan.beautiful.Audio74995.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // This is computed before the local playlist is replaced, so it compares the service's
            // playlist with the old one. It is true when the service is bound and holds either no
            // playlist or a matching one. A null service gives false, which guards the service
            // calls below.
            boolean updatePlayer = !(this.owner.audioService == null || this.owner.audioService.getPlaylist() != null && !this.owner.audioService.getPlaylist().matches(this.owner.playlist));

            // The modes are read from preferences first and forced onto the loaded playlist, so
            // the user's current choice wins over the modes the loaded playlist carries.
            RepeatMode repeatMode = this.owner.getRepeatMode();
            PlayOrder playlistMode = this.owner.getPlaylistMode();
            Playlist playlist = Audio74995_PlaylistManager.getCurrentPlaylist();
            if(playlist != null) {
                this.owner.playlist = playlist;
                this.owner.playlist.setRepeatMode(repeatMode);
                this.owner.playlist.setPlaylistMode(playlistMode);
                // applyPlaylist may already hand the playlist to the service; the setPlaylist call
                // below repeats that only when updatePlayer holds.
                this.owner.applyPlaylist(this.owner.playlist);
                this.owner.refreshList(this.owner.getListView());
                this.owner.updateShuffleIndicator(this.owner.getPlaylistMode());
                this.owner.updateRepeatIndicator(this.owner.getRepeatMode());
                // Only this loaded branch saves right away. The expand request asks the manager to
                // save by itself through SAVE_AFTER_EXPANDING.
                this.owner.savePlaylist();
                if(updatePlayer) {
                    this.owner.audioService.setPlaylist(this.owner.playlist);
                    this.owner.audioService.refreshPlaylist();
                }

                this.owner.refreshSeekBar();
                // A paused service playing this playlist restarts the blinking elapsed time,
                // because refreshSeekBar leaves the blinker alone.
                if(this.owner.audioService != null && this.owner.isPlayingPlaylist() && this.owner.audioService.getState() == PlayerState.Paused) {
                    if(this.owner.controls != null) {
                        this.owner.controls.startBlinking();
                    }
                }
            }
        } else if("com.obritra.Adan.beautiful.Audio74995.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // With nothing to load, the playlist is rebuilt from resources. expandPlaylist also
            // shows the progress action, which PLAYLIST_EXPANDED or an expansion error later
            // clears.
            this.owner.expandPlaylist();
        } else if("com.obritra.Adan.beautiful.Audio74995.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            boolean updatePlayer = !(this.owner.audioService == null || this.owner.audioService.getPlaylist() != null && !this.owner.audioService.getPlaylist().matches(this.owner.playlist));
            RepeatMode repeatMode = this.owner.getRepeatMode();
            PlayOrder playlistMode = this.owner.getPlaylistMode();
            Playlist playlist = Audio74995_PlaylistManager.getCurrentPlaylist();
            if(playlist != null) {
                this.owner.playlist = playlist;
                this.owner.playlist.setRepeatMode(repeatMode);
                this.owner.playlist.setPlaylistMode(playlistMode);
                this.owner.applyPlaylist(this.owner.playlist);
                this.owner.refreshList(this.owner.getListView());
                this.owner.updateShuffleIndicator(this.owner.getPlaylistMode());
                this.owner.updateRepeatIndicator(this.owner.getRepeatMode());
                if(updatePlayer) {
                    this.owner.audioService.setPlaylist(this.owner.playlist);
                    this.owner.audioService.refreshPlaylist();
                }
            }

            // Progress is cleared even when no playlist came back.
            this.owner.hideProgressAction();
        } else if("com.obritra.Adan.beautiful.Audio74995.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            // Nothing to update.
        } else if("com.obritra.Adan.beautiful.Audio74995.PlaylistManager.broadcast.ERROR".equals(action)) {
            String status = intent.getStringExtra("com.obritra.Adan.beautiful.PlaylistManager.extra.STATUS");
            if(status != null) {
                // valueOf needs the exact name of a PlaylistStatus constant; only ERROR_EXPANDING
                // changes anything here.
                switch(PlaylistStatus.valueOf(status)) {
                    case ERROR_EXPANDING: {
                        this.owner.hideProgressAction();
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }
}
