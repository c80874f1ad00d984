/*
 * On binding to the playback service, stores the service, redraws the playback UI and then
 * reconciles playlists. The activity's playlist goes to a service that has none, and the service's
 * playlist replaces the activity's when syncWith reports a change. A pending playlist sync is
 * replayed only after that, and the play or pause buttons are set last from the service's state.
 * Disconnection only clears serviceBound.
 */
package com.obritra.Adan.beautiful;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

//Simple connection to playback service
final class Audio74994_PlaybackServiceConnection implements ServiceConnection {
    /**
     * Receives the playback service binding for its activity and keeps the activity's and the
     * service's playlists in step once bound.
     */
    final Audio74994 owner;
    Audio74994_PlaybackServiceConnection(Audio74994 parent) {owner = parent;}
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
        // The binder must be a ServiceBinder, otherwise this cast throws; the bound flag is set
        // only after the service reference is stored.
        owner.playerService = (AudioService) ((ServiceBinder) service).getService();
        // Set before refreshPlaybackUi runs, so any bound check made there passes.
        owner.serviceBound = true;

        //Update UI
        owner.refreshPlaybackUi();

        //Check if playback paused
        if (owner.playerService.getState() == PlayerState.Paused) {
            // Runs only when the service reports Paused at bind time.
            owner.stopProgressTimer();
        }

        //Check if playlist changed
        if (owner.playlist != null && owner.playerService != null) {
            // Nothing is synced while the activity has no playlist of its own.
            Playlist tempPlaylist = owner.playerService.getPlaylist();
            // An empty or missing service playlist is replaced by the activity's, so the
            // activity's list wins here.
            if (tempPlaylist == null || tempPlaylist.size() == 0) {
                //Service doesn't have a playlist - so set it
                owner.playerService.setPlaylist(owner.playlist);
                // refreshPlaylist and setDebug follow every playlist change, and setDebug gets the
                // static sAllowPlaylistSync flag as it currently stands.
                owner.playerService.refreshPlaylist();
                owner.playerService.setDebug(Audio74994.sAllowPlaylistSync);
            } else if (owner.playlist.syncWith(tempPlaylist)) {
                //Service playlist updated - so use it
                owner.playlist = tempPlaylist;
                // The service's newer playlist replaces the activity's, and the list adapter is
                // pointed at it too.
                owner.playerService.refreshPlaylist();
                owner.playerService.setDebug(Audio74994.sAllowPlaylistSync);

                //Update playlist
                PlaylistAdapter adapter = (PlaylistAdapter) owner.getListAdapter();
                // The adapter can still be null if the list is not set up yet.
                if (adapter != null) adapter.setPlaylist(tempPlaylist);
            }

            //Sync playlist if pending
            if (owner.pendingPlaylistSync) {
                // A pending sync runs only once the service is bound and a playlist exists.
                owner.updatePlaylistView(owner.getListView());
            }
        }

        // Runs even when the activity has no playlist, so the buttons always match the service.
        owner.updatePlayPauseButtons(owner.playerService.isPlaying());
    }
    @Override
    public final void onServiceDisconnected(ComponentName className) {
        // Only the bound flag changes; the playerService reference is left in place.
        owner.serviceBound = false;
    }
};
