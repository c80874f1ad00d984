/*
 * Applies Audio74998_PlaylistManager results to an Audio74998 activity. A loaded or expanded
 * playlist is read from the manager's static current playlist, takes the repeat mode and play
 * order saved in preferences, and is handed to the service, the list and the mode indicators. A
 * playlist that could not be loaded triggers an expansion from the track resources, and the
 * refresh spinner is hidden once an expansion ends or fails.
 */
package com.obritra.Adan.beautiful;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio74998$PlaylistManagerReceiver extends BroadcastReceiver 
{
    final Audio74998 activity;
    
    public Audio74998$PlaylistManagerReceiver(Audio74998 aActivity)
    {
      activity = aActivity;
    }

    @Override
    public void onReceive( Context aContext, Intent aIntent )
    {
      String action = aIntent.getAction();
      
      if ("com.obritra.Adan.beautiful.Audio74998.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Decided against the old playlist, before it is replaced below; a service with no
        // playlist counts as playing this one, and a missing service counts as not.
        boolean isPlayingLocalPlaylist = false;
        if (activity.audioService != null)
        {
          isPlayingLocalPlaylist = (activity.audioService.getPlaylist() == null
              || activity.audioService.getPlaylist().matches(
              activity.playlist));
        }
        // Modes from preferences override whatever the stored playlist carried.
        RepeatMode repeatType = activity.getRepeatMode();
        PlayOrder playlistType = activity.getPlaylistMode();
        Playlist loaded = Audio74998_PlaylistManager.getCurrentPlaylist();
        if (loaded != null)
        {
          activity.playlist = loaded;
          activity.playlist.setRepeatMode(repeatType);
          activity.playlist.setPlaylistMode(playlistType);

          activity.updateServicePlaylist(activity.playlist);

          //--- Redraw the list.
          activity.refreshList(activity.getListView());

          //--- Refresh the appearance of the indicators.
          activity.updateModeIndicators();

          // A freshly loaded playlist is written back at once through the manager.
          activity.savePlaylist();

          // True only when the service exists, so the service calls below are reached only with a
          // service.
          if (isPlayingLocalPlaylist)
          {
            activity.audioService.setPlaylist(activity.playlist);
            activity.audioService.refreshPlaylist();
          }

          activity.updateProgress();
          if (activity.audioService != null && activity.isPlayingPlaylist())
          {
            if (activity.audioService.getState() == PlayerState.Paused)
            {
              activity.blinkCurrentTime();
            }
          }
        }
      }
      else if ("com.obritra.Adan.beautiful.Audio74998.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // No usable saved playlist, so it is built again from the track resources.
        activity.expandPlaylist();
      }
      else if ("com.obritra.Adan.beautiful.Audio74998.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        boolean isPlayingLocalPlaylist = false;
        if (activity.audioService != null)
        {
          isPlayingLocalPlaylist = (activity.audioService.getPlaylist() == null
              || activity.audioService.getPlaylist().matches(
              activity.playlist));
        }
        RepeatMode repeatType = activity.getRepeatMode();
        PlayOrder playlistType = activity.getPlaylistMode();
        Playlist loaded = Audio74998_PlaylistManager.getCurrentPlaylist();
        if (loaded != null)
        {
          activity.playlist = loaded;
          activity.playlist.setRepeatMode(repeatType);
          activity.playlist.setPlaylistMode(playlistType);

          activity.updateServicePlaylist(activity.playlist);

          //--- Redraw the list.
          activity.refreshList(activity.getListView());
          
          //--- Refresh the appearance of the indicators.
          activity.updateModeIndicators();
          
          if (isPlayingLocalPlaylist)
          {
            activity.audioService.setPlaylist(activity.playlist);
            activity.audioService.refreshPlaylist();
          }
        }

        // Hidden even when the manager returned no playlist, so the spinner does not stay after
        // the expansion ends.
        activity.hideRefreshProgress();
      }
      else if ("com.obritra.Adan.beautiful.Audio74998.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
      {
      }
      else if ("com.obritra.Adan.beautiful.Audio74998.PlaylistManager.broadcast.ERROR".equals(action))
      {
        String statusText = aIntent.getStringExtra("com.obritra.Adan.beautiful.PlaylistManager.extra.STATUS");
        if (statusText != null)
        {
          // The status extra must name a PlaylistStatus constant or valueOf throws; only an
          // expansion error hides the spinner, other statuses change nothing.
          PlaylistStatus status = PlaylistStatus.valueOf(statusText);
          switch (status)
          {
            case ERROR_EXPANDING:
              activity.hideRefreshProgress();
              break;
            default:
              break;
          }
        }
      }

    } /* end of PlaylistManagerReceiver.onReceive */

  }
