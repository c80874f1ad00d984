/*
 * Applies the playlist manager's broadcasts to the activity. For a loaded or expanded playlist,
 * the list is taken from the manager's static loaded-playlist slot, given the stored repeat and
 * shuffle modes, synced with the audio service and shown in the list. A not-loaded broadcast
 * starts an expansion instead, and an expanding error hides the refresh spinner. The loaded branch
 * also saves the list, refreshes the seek bar and restarts the pause blink. The expanded branch
 * hides the refresh progress even when no playlist arrived.
 */
package com.obritra.Adan.beautiful;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Utility class to receive events published by the playlist manager.
 */
public class Audio75000$PlaylistManagerReceiver extends BroadcastReceiver
{
    /** The activity that created this receiver. */
    final Audio75000 activity;

    /**
     * Create a new receiver.
     *
     * @param       activity        The activity that is using this receiver to make
     *                              its playlist available.
     */
    public Audio75000$PlaylistManagerReceiver(Audio75000 activity)
    {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();

        if (Audio75000.BROADCAST_PLAYLIST_LOADED.equals(action))
        {
            AudioService svc = activity.audioService;
            // Worked out before activity.playlist is replaced. It is true when the service is
            // bound and either has no list or has one matching the old list, so a service playing
            // some other list is not given this one. For example, a service playing the list on
            // screen gives true, and a service playing a different list gives false.
            boolean serviceAvail = !(svc == null ||
                                     (svc.getPlaylist() != null && !svc.getPlaylist().matches(activity.playlist)));
            // The stored modes are read here and pushed onto the new list below, so the loaded
            // list follows the saved user choice.
            RepeatMode repeatMode = activity.getRepeatMode();
            PlayOrder playMode = activity.getPlaylistMode();
            Playlist loadedPlaylist;
            // The manager hands the result over through a static slot, not through the intent; a
            // null slot means nothing is applied.
            loadedPlaylist = Audio75000_PlaylistManager.getLoadedPlaylist();

            if (loadedPlaylist != null)
            {
                activity.playlist = loadedPlaylist;

                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(playMode);

                // The sync comes before the adapter update, so the current index carried over from
                // the service is already on the new list when updateListAdapter restores the
                // scroll position and checks for a pending sync.
                activity.syncServicePlaylist(activity.playlist);

                activity.updateListAdapter(activity.getListView());
                activity.updateShuffleIndicator(activity.getPlaylistMode());
                activity.updateRepeatIndicator(activity.getRepeatMode());

                // savePlaylist sets this list as the manager's loaded playlist and starts a SAVE
                // request.
                activity.savePlaylist();

                if (serviceAvail)
                {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refreshPlaylist();
                }

                activity.updateSeekBar();

                svc = activity.audioService;
                boolean playingPlaylist = (svc != null && activity.isPlayingPlaylist());

                // When the service is paused on this list, the blinking time is restarted, as the
                // Paused state broadcast would do.
                if (playingPlaylist)
                {
                    PlayerState playerState = svc.getState();

                    if (playerState == PlayerState.Paused)
                        if (activity.progressHelper != null)
                            activity.progressHelper.startBlinking();
                }
            }
        }
        else if (Audio75000.BROADCAST_PLAYLIST_NOT_LOADED.equals(action))
        {
            // No saved list could be loaded, so the list is rebuilt from the resource arrays. The
            // result arrives here as PLAYLIST_EXPANDED or as an error.
            activity.expandPlaylist();
        }
        else if (Audio75000.BROADCAST_PLAYLIST_EXPANDED.equals(action))
        {
            AudioService svc = activity.audioService;
            boolean serviceAvail = !(svc == null ||
                                     (svc.getPlaylist() != null && !svc.getPlaylist().matches(activity.playlist)));
            RepeatMode repeatMode = activity.getRepeatMode();
            PlayOrder playMode = activity.getPlaylistMode();
            Playlist loadedPlaylist;
            loadedPlaylist = Audio75000_PlaylistManager.getLoadedPlaylist();

            if (loadedPlaylist != null)
            {
                activity.playlist = loadedPlaylist;

                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(playMode);

                activity.syncServicePlaylist(activity.playlist);

                activity.updateListAdapter(activity.getListView());
                activity.updateShuffleIndicator(activity.getPlaylistMode());
                activity.updateRepeatIndicator(activity.getRepeatMode());

                if (serviceAvail)
                {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refreshPlaylist();
                }
            }

            // Hidden whether or not a playlist arrived, so the spinner started by expandPlaylist
            // always stops after an expansion.
            activity.hideRefreshProgress();
        }
        else if (Audio75000.BROADCAST_PLAYLIST_SAVED.equals(action))
        {
        }
        else if (Audio75000.BROADCAST_PLAYLIST_ERROR.equals(action))
        {
            String status = intent.getStringExtra(Audio75000.PLAYLIST_EXTRA_STATUS);

            if (status != null)
            {
                // valueOf throws for a name that is not a PlaylistStatus constant. Only
                // ERROR_EXPANDING has an effect: it stops the spinner that expandPlaylist started.
                PlaylistStatus state = PlaylistStatus.valueOf(status);

                switch (state)
                {
                    case ERROR_EXPANDING:
                        activity.hideRefreshProgress();
                        break;

                    default:
                        break;
                }
            }
        }
    }
}
