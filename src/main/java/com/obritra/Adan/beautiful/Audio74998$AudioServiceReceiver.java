/*
 * Turns audio service broadcasts into changes to an Audio74998 activity's title, play and pause
 * buttons, seek bar, time text and list rows. Every broadcast is dropped unless isPlayingPlaylist
 * says the service is playing the activity's own playlist. The activity creates it in onStart with
 * itself as the argument and unregisters it in onStop. It reads and writes the activity's
 * package-level fields and methods directly.
 */
package com.obritra.Adan.beautiful;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio74998$AudioServiceReceiver extends BroadcastReceiver 
{
    /**
     * Set once by the constructor; each onReceive reads and updates this activity's views and
     * fields through it.
     */
    final Audio74998 activity;

    public Audio74998$AudioServiceReceiver(Audio74998 aActivity)
    {
      activity = aActivity;
    }

    @Override
    public void onReceive( Context aContext, Intent aIntent )
    {
      String action = aIntent.getAction();

      //--- Only react while the service plays this activity's playlist.
      if (activity.isPlayingPlaylist())
      {
        if ("com.obritra.Adan.beautiful.broadcast.STATE_CHANGED".equals(action))
        {
          String stateText = aIntent.getStringExtra("com.obritra.Adan.beautiful.extra.STATE");
          aIntent.getIntExtra("com.obritra.Adan.beautiful.extra.PLAYER_TYPE",
              0);
          // The state extra must hold the exact name of a PlayerState constant; a missing or
          // unknown name makes valueOf throw.
          PlayerState state = PlayerState.valueOf(stateText);
          switch (state)
          {
            // A track about to start: the title comes from the service, pause is shown, blinking
            // stops, and the bar and time text go back to zero until positions arrive.
            case Preparing:
              if (activity.audioService != null)
              {
                activity.setTrackTitle(activity.audioService.getNowPlayingText());
              }
              activity.updatePlayPauseButtons(true);
              activity.showCurrentTime();
              if (activity.seekBar != null)
              {
                activity.seekBar.setProgress(0);
              }
              activity.setCurrentTimeText("0:00");
              break;
            // updateProgress reads position and duration from the service and schedules the next
            // progress update.
            case Playing:
              activity.updateProgress();
              activity.updatePlayPauseButtons(true);
              activity.showCurrentTime();
              break;
            case Paused:
              activity.updatePlayPauseButtons(false);
              activity.blinkCurrentTime();
              break;
            // The title is cleared only when it doesn't already show the no_track string, so that
            // placeholder survives a stop.
            case Stopped:
              activity.resetProgress();
              activity.updatePlayPauseButtons(false);
              activity.showCurrentTime();
              if (activity.statusText != null
                  && !activity.statusText.equals(
                      activity.getString(R.string.no_track)))
              {
                activity.setTrackTitle("");
              }
              break;
            default:
              break;
          }
          // Every state change, whatever the state, redraws the list rows and starts a fresh cache
          // state pass.
          BaseAdapter listAdapter = (BaseAdapter) activity
              .getListAdapter();
          if (listAdapter != null)
          {
            listAdapter.notifyDataSetChanged();
          }
          activity.refreshCacheStates();
        }
        else if ("com.obritra.Adan.beautiful.broadcast.POSITION_CHANGED".equals(action))
        {
          if (activity.seekBar != null)
          {
            // A missing position extra gives 0; the same value sets the bar and, formatted, the
            // time text, so the two agree.
            int index = aIntent.getIntExtra("com.obritra.Adan.beautiful.extra.SEEK_POSITION", 0);
            activity.seekBar.setProgress(index);
            activity.setCurrentTimeText(Audio74998.formatTime(index));
          }
        } 
        else if ("com.obritra.Adan.beautiful.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) )
        {
          String message = aIntent.getStringExtra(
              "com.obritra.Adan.beautiful.extra.NOW_PLAYING_TEXT");
          // Empty or missing text shows no_track; real text is blanked while the service is
          // stopped, unless the title already shows no_track.
          if (message == null || message.length() == 0)
          {
            message = activity.getString(R.string.no_track);
          }
          else
          {
            if (activity.audioService != null)
            {
              if (activity.audioService.getState()
                 == PlayerState.Stopped)
              {
                if (activity.statusText != null
                    && !activity.statusText.equals(activity.getString(R.string.no_track)))
                {
                  message = "";
                }
              }
            }
          } 
          activity.setTrackTitle(message);
        } 
        else if ("com.obritra.Adan.beautiful.broadcast.TRACK_CHANGED".equals(action))
        {
        } 
        else if ("com.obritra.Adan.beautiful.broadcast.ERROR".equals(action))
        {
          //--- Show the user the error message.
          String message = aIntent.getStringExtra(
              "com.obritra.Adan.beautiful.extra.ERROR_MESSAGE");
          // A broadcast without a message leaves the current title in place.
          if (message != null)
          {
            activity.setTrackTitle(message);
          }
        }
      }
    } /* end of onReceive */
    
  }
