/*
 * Links Audio74990 to the AudioService. On connect it stores the service, updates the controls,
 * starts the time blink when paused, and reconciles the two playlists. If the service has no
 * playlist or an empty one, it receives the activity's playlist. Otherwise, when syncWith returns
 * true, the activity and its adapter take over the service's playlist. On disconnect only the
 * bound flag is cleared; the service reference stays set.
 */
package com.obritra.Adan.beautiful;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlayerServiceConnection implements ServiceConnection {
    final Audio74990 activity;

    PlayerServiceConnection(Audio74990 activity) {
        this.activity = activity;
    }

    public final void onServiceConnected(ComponentName componentName, IBinder service) {
        this.activity.audioService = (AudioService) ((ServiceBinder) service).getService();
        this.activity.bound = true;
        this.activity.updatePlaybackControls();
        // Blinking the time label marks the paused state as soon as the connection is made.
        if (this.activity.audioService.getState() == PlayerState.Paused) {
            this.activity.startTimeBlink();
        }
        if (this.activity.playlist != null && this.activity.audioService != null) {
            Playlist currentPlaylist = this.activity.audioService.getPlaylist();
            // An empty service playlist counts as none, so the activity's list replaces it.
            if (currentPlaylist == null || currentPlaylist.size() == 0) {
                this.activity.audioService.setPlaylist(this.activity.playlist);
                this.activity.audioService.refreshPlaylist();
                this.activity.audioService.setDebug(Audio74990.isDebug());
            } else if (this.activity.playlist.syncWith(currentPlaylist)) {
                this.activity.playlist = currentPlaylist;
                this.activity.audioService.refreshPlaylist();
                this.activity.audioService.setDebug(Audio74990.isDebug());
                Audio74990.isDebug();
                PlaylistAdapter adapter = (PlaylistAdapter) this.activity.getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(currentPlaylist);
                }
            }
            Audio74990.isDebug();
            // A pending sync redraws the list view with the playlist chosen above before the
            // buttons are refreshed.
            if (this.activity.syncPending) {
                this.activity.showPlaylist(this.activity.getListView());
                this.activity.updatePlayPauseButtons(this.activity.audioService.isPlaying());
            }
        }
        this.activity.updatePlayPauseButtons(this.activity.audioService.isPlaying());
    }

    public final void onServiceDisconnected(ComponentName componentName) {
        this.activity.bound = false;
    }
}
