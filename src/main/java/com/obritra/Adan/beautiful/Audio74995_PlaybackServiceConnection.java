/*
 * Connects Audio74995 to the playback service and reconciles the two playlists at bind time. Once
 * bound it refreshes the seek bar and starts the time blink if the service is paused. An empty
 * service is given the activity's playlist; a non-empty one is merged with syncWith and, when that
 * reports a change, replaces the activity's playlist and the adapter's data. A pending list sync
 * then runs, and the play buttons are set last from the service's playing state.
 */
package com.obritra.Adan.beautiful;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

//Simple connection to playback service
final class Audio74995_PlaybackServiceConnection implements ServiceConnection {
    final Audio74995 owner;
    Audio74995_PlaybackServiceConnection(Audio74995 parent) {owner = parent;}
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
        // The binder must be a ServiceBinder; the bound flag is set only after the service is
        // stored.
        owner.audioService = (AudioService) ((ServiceBinder) service).getService();
        // Set only after audioService is stored, so any code checking this flag finds a service in
        // place.
        owner.serviceConnected = true;
        owner.refreshSeekBar();
        // The state is checked once per bind; a pause that happens later doesn't pass through
        // here.
        if (owner.audioService.getState() == PlayerState.Paused) {
            // Runs only when the service reports Paused at bind time.
            if (owner.controls != null) owner.controls.startBlinking();
        }
        //Check if playlist changed
        if (owner.playlist != null && owner.audioService != null) {
            // Nothing is synced while the activity has no playlist.
            Playlist tempPlaylist = owner.audioService.getPlaylist();
            // An empty or missing service playlist gets the activity's playlist.
            if (tempPlaylist == null || tempPlaylist.size() == 0) {
                //Service doesn't have a playlist - so set it
                owner.audioService.setPlaylist(owner.playlist);
                owner.audioService.refreshPlaylist();
                owner.audioService.setDebug(false);
            } else if (owner.playlist.syncWith(tempPlaylist)) {
                //Service playlist updated - so use it
                owner.playlist = tempPlaylist;
                // The service's newer playlist replaces the activity's, and the adapter is
                // switched to it.
                owner.audioService.refreshPlaylist();
                // setDebug(false) follows refreshPlaylist in both branches. When syncWith returns
                // false, neither branch runs and the activity keeps its own playlist.
                owner.audioService.setDebug(false);

                //Update playlist
                PlaylistAdapter adapter = (PlaylistAdapter) owner.getListAdapter();
                // The adapter can be null before the list is set up.
                if (adapter != null) adapter.setPlaylist(tempPlaylist);
            }
            //Sync playlist if pending
            if (owner.needsSync) {
                // A pending sync runs only once bound with a playlist present.
                owner.refreshList(owner.getListView());
            }
        }
        // Runs on every bind, whether or not the activity had a playlist to sync.
        owner.updatePlayButtons(owner.audioService.isPlaying());
    }
    @Override
    public final void onServiceDisconnected(ComponentName className) {
        // Only the flag changes; the audioService reference stays set.
        owner.serviceConnected = false;
    }
};
