/*
 * Applies playlist-manager results to an Audio74991 screen. A loaded or expanded playlist is taken
 * from Audio74991_PlaylistManager's current playlist, given the repeat and shuffle modes stored in
 * the preferences, handed to the audio service and shown in the list. A saved playlist that could
 * not be loaded triggers an expansion, and the end of an expansion or an expansion error hides the
 * refresh progress. The screen registers this receiver in onStart and unregisters it in onStop.
 */
package com.obritra.Adan.beautiful;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio74991$PlaylistManagerReceiver extends BroadcastReceiver {
    /**
     * Screen whose playlist, service handle and indicators this receiver updates directly.
     */
    final Audio74991 activity;

    public Audio74991$PlaylistManagerReceiver(Audio74991 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean samePlaylist;
        String action = intent.getAction();
        if ("com.obritra.Adan.beautiful.Audio74991.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Decided before activity.playlist is replaced: true when a service is present and it
            // either has no playlist or its playlist matches the old one. With no service it is
            // false, so the audioService calls guarded by samePlaylist only run with a service
            // present.
            samePlaylist = !(activity.audioService == null
                    || (activity.audioService.getPlaylist() != null &&
                        !activity.audioService.getPlaylist().matches(activity.playlist)));
            // The stored modes win over whatever the loaded playlist carried, so the user's last
            // choice survives a reload.
            RepeatMode repeatMode = activity.getRepeatMode();
            PlayOrder playlistMode = activity.getPlaylistMode();
            Playlist currentPlaylist = Audio74991_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null) {
                activity.playlist = currentPlaylist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(playlistMode);
                activity.syncServicePlaylist(activity.playlist);
                activity.refreshList(activity.getListView());
                activity.updateShuffleIndicator(activity.getPlaylistMode());
                activity.updateRepeatIndicator(activity.getRepeatMode());
                // A loaded playlist is written back at once; the expanded branch below does not
                // save, since expandPlaylist already asks the manager to save after expanding.
                activity.savePlaylist();
                if (samePlaylist) {
                    // syncServicePlaylist can leave the service on its own playlist and return
                    // early; when the old playlist was the service's, the service is made to take
                    // the new one anyway.
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refreshPlaylist();
                }
                activity.updateSeekBar();
                // A paused service playing this playlist gets the blinking title right away, as
                // the Paused branch of the playback receiver would give it.
                if (activity.audioService != null && activity.isPlayingPlaylist()) {
                    if (activity.audioService.getState() == PlayerState.Paused) {
                        if (activity.loadingIndicator != null) {
                            activity.loadingIndicator.startBlinking();
                        }
                    }
                }
            }
        } else if ("com.obritra.Adan.beautiful.Audio74991.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // No usable saved playlist, so the manager is asked to rebuild it from the resource
            // arrays named in expandPlaylist.
            activity.expandPlaylist();
        } else if ("com.obritra.Adan.beautiful.Audio74991.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            samePlaylist = !(activity.audioService == null
                    || (activity.audioService.getPlaylist() != null &&
                        !activity.audioService.getPlaylist().matches(activity.playlist)));
            RepeatMode repeatMode = activity.getRepeatMode();
            PlayOrder playlistMode = activity.getPlaylistMode();
            Playlist currentPlaylist = Audio74991_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null) {
                activity.playlist = currentPlaylist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(playlistMode);
                activity.syncServicePlaylist(activity.playlist);
                activity.refreshList(activity.getListView());
                activity.updateShuffleIndicator(activity.getPlaylistMode());
                activity.updateRepeatIndicator(activity.getRepeatMode());
                if (samePlaylist) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refreshPlaylist();
                }
            }
            // Runs whether or not a current playlist was available, so the spinner started by
            // expandPlaylist is stopped once an expansion finishes.
            activity.hideProgress();
        } else if ("com.obritra.Adan.beautiful.Audio74991.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        } else if ("com.obritra.Adan.beautiful.Audio74991.PlaylistManager.broadcast.ERROR".equals(action)) {
            String statusString = intent.getStringExtra("com.obritra.Adan.beautiful.PlaylistManager.extra.STATUS");
            if (statusString != null) {
                // valueOf throws IllegalArgumentException for a STATUS string that names no
                // PlaylistStatus.
                PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                switch (status) {
                    // Only a failed expansion needs handling here: it ends the progress spinner,
                    // and other statuses change nothing.
                    case ERROR_EXPANDING:
                        activity.hideProgress();
                        break;
                    default:
                }
            }
        }
    }
}
