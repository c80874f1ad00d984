/*
 * Shows one playlist as a list with play, pause, previous, next, shuffle and repeat controls, and
 * drives playback through a bound AudioService. onStart binds the audio and cache services and
 * registers three broadcast receivers; onStop may save the playlist, unbinds both services and
 * unregisters the receivers. An expandable playlist is not built here: loadPlaylist and
 * expandPlaylist start Audio74998_PlaylistManager, and the playlist manager receiver installs the
 * result through updateServicePlaylist and refreshList. Shuffle and repeat modes live in shared
 * preferences and are copied to the local playlist and to the service whenever they change.
 * Context menu items use the group id for the action and the item id for the list row, shifted by
 * trackOffset into a playlist index.
 */
package com.obritra.Adan.beautiful;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

/**
 * This activity lists and plays the tracks of one playlist.
 */
public class Audio74998 extends SherlockListActivity implements View.OnClickListener
{
  //--- File the playlist manager loads and saves this activity's playlist in.
  private final static String PLAYLIST_FILE_NAME = "Audio74998_playlist.json";

  private static boolean showFrosting = true;

  /**
   * Helper class has functions having to do with theme names.
   */
  private static ActionBarThemer themeHelper = new ActionBarThemer();

  /**
   * The currently active theme. This is read in onCreate() when it hasn't been set yet.
   */
  int themeId = -1;

  /**
   * Replaced in each onStart with the player type PodcastPreferences returns for this context.
   */
  private PlayerType playerType = PlayerType.STREAM;

  /**
   * The playlist shown by this activity.
   */
  Playlist playlist;

  CacheStore pendingPlaylistLoader;

  /**
   * Reused so that a new status message replaces the one that is showing.
   */
  private Toast statusToast = null;

  /**
   * The track whose info is being fetched for the track info dialog.
   */
  AudioItem pendingTrackItem;
  
  /**
   * Async task used to show track info.
   */
  LoadTask infoTask;
  
  /**
   * Text shown as the track title.
   */
  String statusText;
  
  /**
   * The handler we use if we need to post a runnable.
   */
  private final Handler handler = new Handler();
  
  /**
   * Broadcast receiver gets notifications from the audio service about state and track
   * changes. Registered in onStart and unregistered in onStop.
   */
  private Audio74998$AudioServiceReceiver audioServiceReceiver;

  /**
   * We get notifications from the SetRingtoneService.
   */
  private Audio74998$SetRingtoneReceiver setRingtoneReceiver;
  
  /**
   * We get notifications from Audio74998_PlaylistManager.
   */
  private Audio74998$PlaylistManagerReceiver playlistManagerReceiver;

  /**
   * The audio service and whether we are bound to it.
   */
  AudioService audioService;
  /**
   * serviceBound and serviceBindRequested together decide whether onStart and playTrack call
   * bindService; onStop clears both after it unbinds.
   */
  boolean serviceBound = false;
  /**
   * Set as soon as bindService is called, before any connection exists, so onStart does not bind a
   * second time while a bind is pending.
   */
  private boolean serviceBindRequested = false;

  /**
   * The audio cache service and whether we are bound to it.
   */
  AudioCacheService audioCacheService;
  /**
   * Cleared in onStop right after the cache service is unbound.
   */
  boolean cacheServiceBound;

  /**
   * Both connection objects are created once per activity instance and used for every bind and
   * unbind, since unbindService needs the same connection object that was bound.
   */
  private ServiceConnection playerConnection = new AudioServiceConnection(this);
  private ServiceConnection cacheServiceConnection = new Audio74998_CacheServiceConnection(this);
  
  /**
   * The progress bar.
   */
  SeekBar seekBar;
  
  /**
   * Blinks the current time while the track is paused.
   */
  ControlsHelper progressIndicator = new ControlsHelper(new BlinkRunnable(this));
  
  /**
   * Updates the progress bar while a track plays.
   */
  Runnable progressUpdater = new Audio74998_ProgressUpdateRunnable(this);
  
  /**
   * Cancelled in onStop.
   */
  private CacheStateRefreshTask loadTask;

  /**
   * Index we add to the positions we receive from the ListView to get indexes into the playlist.
   */
  private int trackOffset;

  /**
   * MenuItem with the Refresh action. Null if it isn't around anymore.
   */
  private MenuItem refreshMenuItem;
    
  /**
   * True when we're ready to start the refresh progress animation but the menu item isn't around
   * this instant.
   */
  private boolean startProgressWhenReady;
  
  /**
   * True when the refresh action is shown in the options menu.
   */
  private boolean needRefreshAction;

  /**
   * True when we're showing the track information dialog.
   */
  boolean showingTrackInfo;

  /**
   * Views we display to the user showing the track information.
   */
  private View trackInfoView;
  
  /**
   * Track info strings that we display to the user.
   */
  String trackInfoTitle;
  /**
   * Album, artist, year, stream and description texts for the track info dialog;
   * onSaveInstanceState stores them, onCreate restores them, dismissTrackInfoDialog clears them,
   * and onPrepareDialog hides each section whose text is null or empty.
   */
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  
  /**
   * Scroll offset (in pixels) for the track description in the track information dialog.
   */
  int trackInfoScrollY;

  /**
   * True when the play list can be expanded. This is set in onCreate().
   */
  private boolean playlistExpandable;
  
  /**
   * True when the track can be set as ringtone from the context menu.
   */
  private boolean ringtoneEnabled = true;

  /**
   * True when the track can be set as notification sound from the context menu.
   */
  private boolean notificationEnabled = true;

  /**
   * True when the track can be set as alarm sound from the context menu.
   */
  private boolean alarmEnabled = true;
  
  /**
   * True when the track can be shared from the context menu.
   */
  private boolean shareEnabled = true;
  
  /**
   * True when we should show the share menu.
   */
  private boolean shareMenuEnabled = true;

  boolean timeHidden = false;

  /**
   * When set, refreshList() starts playing the first track once the playlist and the service are
   * there.
   */
  boolean needsSelectionRestore;

  /**
   * True while the activity is being kept across a configuration change.
   */
  private boolean retainingConfig;

  /**
   * Screen rotation on the last call to onCreate.
   */
  private int lastRotation = -1;
  
  /**
   * This is used after a config change to restore our list position.
   */
  private Parcelable listState;

  /**
   * Looked up on first use and cached; updatePlayPauseButtons keeps exactly one of play and pause
   * visible when both exist.
   */
  private ImageButton playButton;

  private ImageButton pauseButton;
  
  /**
   * Checks in order that external storage is mounted, that a playlist exists, that the index holds
   * an item, that the item is not a live stream and, for a ringtone only, that the device has a
   * phone; the first failing check shows a long toast and ends the call. When all pass,
   * SetRingtoneService is started, and SetRingtoneReceiver listens for its RINGTONE_SET and ERROR
   * broadcasts.
   */
  private void requestSetRingtone(int index, int type)
  {
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
    {
      if (playlist != null)
      {
        AudioItem t = null;
        // An index outside the playlist leaves t null, which falls through to the
        // could-not-get-item toast.
        if (playlist.isValidIndex(index))
        {
          t = playlist.getItem(index);
        }
        if (t != null)
        {
          if (t.getType().isLiveStream())
          {
            // The toast names the requested type through getRingtoneTypeLabel, which throws for
            // any type other than the three RingtoneManager ones.
            Toast.makeText(
                this,
                getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)),
                Toast.LENGTH_LONG).show();
          }
          else
          {
            // Only the ringtone type needs a phone; notification and alarm sounds go ahead on any
            // device.
            if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
            {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                  .show();
            }
            else
            {
              // The item travels as an extra together with the playlist's folder and the
              // RingtoneManager type.
              Intent i = new Intent(this, SetRingtoneService.class);
              i.putExtra("com.obritra.Adan.beautiful.SetRingtoneService.AUDIO_ITEM", t);
              i.putExtra("com.obritra.Adan.beautiful.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
              i.putExtra("com.obritra.Adan.beautiful.SetRingtoneService.RINGTONE_TYPE", type);
              startService(i);
            }
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
              .show();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else
    {
      Toast.makeText(
          this,
          getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)),
          Toast.LENGTH_LONG).show();
    }
  }
  
  /**
   * Asks the playlist manager to load the saved playlist if it is not older than the given age.
   */
  private void loadPlaylist(long millisToValid)
  {
    // The request carries the playlist file name and a maximum age in milliseconds: onCreate and
    // onRestart pass 86400000, which is 24 × 60 × 60 × 1000 or one day, and onCreate passes 0
    // while track info is involved. The playlist manager receiver is registered for the
    // PLAYLIST_LOADED and PLAYLIST_NOT_LOADED answers.
    Intent i = new Intent("com.obritra.Adan.beautiful.Audio74998.PlaylistManager.action.LOAD", null, this,
        Audio74998_PlaylistManager.class);
    i.putExtra("com.obritra.Adan.beautiful.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
    i.putExtra("com.obritra.Adan.beautiful.PlaylistManager.extra.MAX_AGE_MILLISECS", millisToValid);
    startService(i);
  }

  /**
   * Maps the three RingtoneManager types to localized labels for the refusal toasts; any other
   * value throws IllegalArgumentException instead of returning a label.
   */
  private String getRingtoneTypeLabel(int type)
  {
    String label;
    switch (type)
    {
    case RingtoneManager.TYPE_RINGTONE:
      label = getString(R.string.ringtone);
      break;
    case RingtoneManager.TYPE_NOTIFICATION:
      label = getString(R.string.notification_sound);
      break;
    case RingtoneManager.TYPE_ALARM:
      label = getString(R.string.alarm_sound);
      break;
    default:
      throw new IllegalArgumentException("Invalid type: " + type);
    }
    return label;
  }

  /** Redraws the list. */
  void refreshList(ListView lv)
  {
    // A null list view makes the whole call a no-op, including the scroll restore and the
    // selection restore.
    if (lv != null)
    {
      // The first call creates the adapter with the row layout; later calls only hand the current
      // playlist to the existing adapter, so the same adapter object stays on the list.
      if (getListAdapter() == null)
      {
        setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio74998));
      }
      else
      {
        PlaylistAdapter mpla = (PlaylistAdapter) getListAdapter();
        if (mpla != null)
        {
          mpla.setPlaylist(playlist);
        }
      }
      // Scrolls back to what saveListPosition stored, the first visible row and its pixel offset;
      // with nothing stored that is row 0 at offset 0. getPreferences uses the activity's own
      // preference file, separate from the shared AudioActivity file that holds the modes.
      SharedPreferences prefs = getPreferences(0);
      if (prefs != null)
      {
        int index = prefs.getInt("listIndex", 0);
        int top = prefs.getInt("listTop", 0);
        getListView().setSelectionFromTop(index, top);
      }
      // Plays the first track only if the service is stopped, or paused on some other playlist. A
      // service that is playing any list, or paused on this one, is left alone. The flag is
      // cleared once playlist and service are both present, whether or not a track was started.
      if (needsSelectionRestore && playlist != null && audioService != null)
      {
        boolean inList = playlist.matches(audioService.getPlaylist());
        if (audioService.isStopped()
            || audioService.isPaused() && !inList)
        {
          playTrack(0);
        }
        needsSelectionRestore = false;
      }
    }
  }

  /**
   * Hands a freshly loaded playlist to the audio service. If the service plays the same list, the
   * current track and the player state are carried over to the loaded playlist.
   */
  void updateServicePlaylist(Playlist loaded)
  {
    // Nothing happens without a connected service or a loaded playlist.
    if (audioService != null && loaded != null)
    {
      Playlist audioServicePlaylist = audioService.getPlaylist();
      // Without a playlist in the service there is nothing to merge, so the loaded list goes to
      // the service with its own index and state.
      if (audioServicePlaylist != null)
      {
        Playlist.beginSync();
        // When the service still holds this activity's current playlist, judged by isEqualTo, only
        // the player state is copied. Otherwise a service list that doesn't match the loaded one
        // belongs to another playlist, and the method returns before the service is given
        // anything.
        if (!audioServicePlaylist.isEqualTo(playlist))
        {
          if (!audioServicePlaylist.matches(loaded))
          {
            return;
          }
          // The service list's index is used only if it points at the item the service reports as
          // current; for example index 3 holding an item other than getCurrentItem() forces the
          // lookup below.
          int currentIndex = audioServicePlaylist.getCurrentIndex();
          if (currentIndex == -1 || !AudioItem.isSame(
              audioServicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
          {
            //--- Look the playing track up in the loaded list, first by item, then by path.
            AudioItem audioServiceItem = audioService.getCurrentItem();
            if (audioServiceItem != null)
            {
              currentIndex = loaded.indexOf(audioServiceItem);
              if (currentIndex == -1)
              {
                currentIndex = loaded.indexOfUri(audioServiceItem.getUri());
              }
            }
            else
            {
              currentIndex = -1;
            }
          }
          // A lookup result of -1, or any index outside the loaded list, keeps the loaded list's
          // own current index.
          if (loaded.isValidIndex(currentIndex))
          {
            loaded.setCurrentIndex(currentIndex);
          }
        }
        // The service's state is copied so the loaded list reports what the player is doing, for
        // example Paused.
        loaded.setPlayerState(audioService.getState());
      }
      // setPlaylist is followed by refreshPlaylist here and everywhere else in this class.
      audioService.setPlaylist(loaded);
      audioService.refreshPlaylist();
    }
  }
  
  /** Draws the shuffle indicator. */
  void updateShuffleIndicator(PlayOrder aType)
  {
    // A missing indicator view skips the update; any order other than SHUFFLE shows the off icon.
    ImageView shuffleState = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffleState != null)
    {
      switch (aType)
      {
        case SEQUENTIAL:
          shuffleState.setImageDrawable(getResources().getDrawable(
              R.drawable.ic_indicator_shuffle_off));
          break;
        case SHUFFLE:
          shuffleState.setImageDrawable(getResources().getDrawable(
              R.drawable.ic_indicator_shuffle_on));
          break;
        default:
          shuffleState.setImageDrawable(getResources().getDrawable(
              R.drawable.ic_indicator_shuffle_off));
      }
    }
  }

  /**
   * Changes the PlayOrder on both the local playlist and the service's playlist and saves it
   * in the preferences.
   */
  private void setPlaylistMode(PlayOrder aType, String aToastMessage)
  {
    // The local list is reordered first, so the service's list is shuffled below only when its
    // order differs from the local list's new order.
    if (playlist != null)
    {
      playlist.setPlaylistMode(aType);
      if (aType == PlayOrder.SHUFFLE)
      {
        playlist.shuffle();
      }
    }
    Playlist currentPlaylist = null;
    if (audioService != null)
    {
      // The service's list gets the mode as well, whether or not it is this activity's playlist.
      currentPlaylist = audioService.getPlaylist();
    }
    if (currentPlaylist != null)
    {
      currentPlaylist.setPlaylistMode(aType);

      //--- Don't shuffle the same list twice.
      if (aType == PlayOrder.SHUFFLE)
      {
        if (playlist == null || !currentPlaylist.hasSameOrder(playlist))
        {
          currentPlaylist.shuffle();
        }
      }
    }

    updateShuffleIndicator(aType);

    // Saved by enum name under PLAYLIST_MODE in the shared AudioActivity preferences, where
    // getPlaylistMode reads it back; commit writes before returning.
    SharedPreferences prefs = getSharedPreferences("com.obritra.Adan.beautiful.AudioActivity", Context.MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor ed = prefs.edit();
      if (ed != null)
      {
        ed.putString("PLAYLIST_MODE", aType.name());
        ed.commit();
      }
    }

    // Menu callers pass null and get no toast; taps on the indicator box pass a message.
    if (aToastMessage != null && aToastMessage.length() > 0)
    {
      showToast(aToastMessage);
    }
  }
  
  /**
   * Draws the repeat indicator that shows the current repeat mode.
   */
  void updateRepeatIndicator(RepeatMode aType)
  {
    // A missing view skips the update; the default branch shows the off icon, as OFF does.
    ImageView repeatState = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatState != null)
    {
      switch (aType)
      {
        case OFF:
          repeatState.setImageDrawable(getResources().getDrawable(
              R.drawable.ic_indicator_repeat_off));
          break;
        case ONE_TRACK:
          repeatState.setImageDrawable(getResources().getDrawable(
              R.drawable.ic_indicator_repeat_one));
          break;
        case ALL_TRACKS:
          repeatState.setImageDrawable(getResources().getDrawable(
              R.drawable.ic_indicator_repeat_all));
          break;
        default:
          repeatState.setImageDrawable(getResources().getDrawable(
              R.drawable.ic_indicator_repeat_off));
      }
    }
  }
  
  /**
   * Pushes the repeat mode to the service itself rather than to its playlist, then to the local
   * playlist, the indicator and the REPEAT_MODE preference; unlike the play order, nothing is
   * reordered.
   */
  private void setRepeatMode(RepeatMode aType, String aToastMessage)
  {
    if (audioService != null)
    {
      audioService.setRepeatMode(aType);
    }
    if (playlist != null)
    {
      playlist.setRepeatMode(aType);
    }
    updateRepeatIndicator(aType);
    SharedPreferences prefs = getSharedPreferences("com.obritra.Adan.beautiful.AudioActivity", Context.MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor ed = prefs.edit();
      if (ed != null)
      {
        ed.putString("REPEAT_MODE", aType.name());
        ed.commit();
      }
    }
    if (aToastMessage != null && aToastMessage.length() > 0)
    {
      showToast(aToastMessage);
    }
  }

  /**
   * One Toast is created for the first message and then reused with new text, so a quick series of
   * mode taps updates one toast instead of queueing several; null or empty messages are ignored.
   */
  private void showToast(String aMessage)
  {
    if (aMessage != null && aMessage.length() > 0)
    {
      if (statusToast == null)
      {
        statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (statusToast != null)
      {
        statusToast.setText(aMessage);
        statusToast.show();
      }
    }
  }

  void updatePlayPauseButtons(boolean aIsPlaying)
  {
    // Pause shows only when the caller reports playing and the service plays this activity's
    // playlist; while the service plays another list, this screen shows play.
    boolean isShowingPause = (aIsPlaying && isPlayingPlaylist());
    if (playButton == null)
    {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null)
    {
      if (isShowingPause)
      {
        playButton.setVisibility(View.GONE);
      }
      else
      {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null)
    {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null)
    {
      if (isShowingPause)
      {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else
      {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }
  
  /** Tries to play the item at <param>index</param>. */
  private void playTrack(int index)
  {
    // The local current index is set before the playlist is handed to the service, so the service
    // gets the list already pointing at the chosen track.
    if (playlist != null)
    {
        playlist.setCurrentIndex(index);
    }
    // The item comes from the list adapter, so refreshList must have set one before a track can be
    // played; a null item does nothing.
    AudioItem item = (AudioItem) getListAdapter().getItem(index);
    if (item != null)
    {
      if (audioService != null)
      {
        audioService.setPlaylist(playlist);
        audioService.refreshPlaylist();
        audioService.setAutoPlay(false);

        // Playback is requested through startService with the index as an extra, so the service is
        // started and not only bound, and keeps running after the activity unbinds in onStop.
        Intent toStart = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        toStart.putExtra("com.obritra.Adan.beautiful.extra.TRACK_INDEX", index);
        startService(toStart);
        // Dropping the cached title view makes the next updateProgress look it up again and fill
        // it from the service's now-playing text.
        trackTitleView = null;
        // An unbound activity binds with the same intent and marks the bind as requested; a bound
        // one redraws the progress at once.
        if (!serviceBound)
        {
          serviceBindRequested = true;
          bindService(toStart, playerConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
          // We're already bound so nothing is going to happen to update these values so we
          // have to do it.
          updateProgress();
        }
      }
    }
  }
  
  TextView currentTimeView;

  private TextView totalTimeView;
  
  /**
   * The view is found on first use and cached; while the layout has no such view, the text is
   * dropped.
   */
  private void setTotalTimeText(String text)
  {
    if (totalTimeView == null)
    {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null)
    {
      totalTimeView.setText(text);
    }
  }
  
  /**
   * Shows the playback position of the current track.
   */
  void setCurrentTimeText(String text)
  {
    if (currentTimeView == null)
    {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null)
    {
      currentTimeView.setText(text);
    }
  }

  TextView trackTitleView;
  
  private ImageView backgroundImage;
  
  final void setTrackTitle(String title)
  {
    // statusText is updated even when no title view exists, because the receivers compare it with
    // no_track and onSaveInstanceState stores it.
    statusText = title;
    if (trackTitleView == null)
    {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null)
    {
      trackTitleView.setText(title);
    }
  }
  
  /**
   * Asks the playlist manager to expand the playlist from the track resources and save it.
   */
  final void expandPlaylist()
  {
    Intent toStart = new Intent("com.obritra.Adan.beautiful.Audio74998.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Audio74998_PlaylistManager.class);
    // The playlist object is built with id, load mode, saved modes and owner but without
    // setTracks; the four track resource array ids go on the intent instead, together with the
    // file name and a request to save after expanding.
    Playlist p = new PlaylistBuilder(this)
        .setId("Audio74998/playlist_505278_503402_74998").setLoadMode(LoadMode.AUTOMATIC)
        .setPlaylistMode(getPlaylistMode()).setRepeatMode(getRepeatMode())
        .setOwner(getClass().getName()).build();
    if (p != null)
    {
      // The new playlist is put in the manager's static current playlist before the intent is
      // sent; the manager receiver later reads that same slot with getCurrentPlaylist.
      Audio74998_PlaylistManager.setCurrentPlaylist(p);
      toStart.putExtra("com.obritra.Adan.beautiful.PlaylistManager.extra.FILES_RES_ID",
          R.array.Audio74998_track_files);
      toStart.putExtra("com.obritra.Adan.beautiful.PlaylistManager.extra.TITLES_RES_ID",
          R.array.Audio74998_track_titles);
      toStart.putExtra("com.obritra.Adan.beautiful.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
          R.array.Audio74998_track_descriptions);
      toStart.putExtra("com.obritra.Adan.beautiful.PlaylistManager.extra.TRACK_TYPES_RES_ID",
          R.array.Audio74998_track_types);
      toStart.putExtra("com.obritra.Adan.beautiful.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
      toStart.putExtra("com.obritra.Adan.beautiful.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(toStart);
      // The refresh spinner runs until the receiver sees PLAYLIST_EXPANDED or an ERROR_EXPANDING
      // status.
      showRefreshProgress();
    }
    else
    {
      // When the builder returns null, the list is redrawn with whatever playlist this activity
      // already holds.
      Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
      refreshList(getListView());
    }
  }
  
  /**
   * Returns the current repeat mode as saved in the prefs.
   */
  final RepeatMode getRepeatMode()
  {
    // The preference holds the enum name written by setRepeatMode, and valueOf turns it back into
    // a constant; a stored name that is not a RepeatMode constant throws. With nothing stored the
    // result is OFF.
    RepeatMode repeatType = null;
    SharedPreferences prefs = getSharedPreferences("com.obritra.Adan.beautiful.AudioActivity", Context.MODE_PRIVATE);
    if (prefs != null)
    {
      repeatType = RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
          RepeatMode.OFF.name()));
    }
    if (repeatType == null)
    {
      if (playlist != null)
      {
        repeatType = playlist.getRepeatMode();
      }
      else if (audioService != null)
      {
        repeatType = audioService.getRepeatMode();
      }
      else
      {
        repeatType = RepeatMode.OFF;
      }
    }
    return repeatType;
  }

  /**
   * Returns the current play order as saved in the prefs.
   */
  final PlayOrder getPlaylistMode()
  {
    // Works like getRepeatMode with the PLAYLIST_MODE key, giving SEQUENTIAL when nothing is
    // stored; an unknown stored name makes valueOf throw.
    PlayOrder playlistType = null;
    SharedPreferences prefs = getSharedPreferences("com.obritra.Adan.beautiful.AudioActivity", Context.MODE_PRIVATE);
    if (prefs != null)
    {
      playlistType = PlayOrder.valueOf(prefs.getString("PLAYLIST_MODE",
          PlayOrder.SEQUENTIAL.name()));
    }
    if (playlistType == null)
    {
      if (playlist != null)
      {
        playlistType = playlist.getPlaylistMode();
      }
      else if (audioService != null)
      {
        playlistType = audioService.getPlaylistMode();
      }
      else
      {
        playlistType = PlayOrder.SEQUENTIAL;
      }
    }
    return playlistType;
  }
  
  /**
   * Saves the current list position.
   */
  private void saveListPosition()
  {
    // Stores the first visible row and the pixel offset of its top edge, which refreshList feeds
    // to setSelectionFromTop; for example row 12 scrolled 30 px under the top edge stores 12 and
    // -30, and a list with no child rows stores offset 0.
    int index = getListView().getFirstVisiblePosition();
    View v = getListView().getChildAt(0);
    int top = (v == null) ? 0 : v.getTop();
    SharedPreferences prefs = getPreferences(0);
    if (prefs != null)
    {
      SharedPreferences.Editor ed = prefs.edit();
      if (ed != null)
      {
        ed.putInt("listIndex", index);
        ed.putInt("listTop", top);
        if (playlist != null)
        {
          // With a playlist, its player state name and current index are saved in the same commit.
          ed.putString("playerState", playlist.getPlayerState().name());
          ed.putInt("currentTrack", playlist.getCurrentIndex());
        }
        ed.commit();
      }
    }
  }

  /**
   * True if the audio service is playing this activity's playlist.
   */
  final boolean isPlayingPlaylist()
  {
    // The check uses matches rather than reference equality. It is false while the service
    // is not connected or there is no playlist.
    return audioService != null && playlist != null
        && playlist.matches(audioService.getPlaylist());
  }
  
  /**
   * True if the device has a telephone or if we can't tell.
   */
  private boolean hasTelephony()
  {
    TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    // A missing TelephonyManager counts as having a phone, so ringtone requests are not blocked
    // when the device can't be asked.
    return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }
  
  /**
   * Creates a share/sms intent.
   * @return Completed intent; this value is never null.
   */
  private Intent createShareIntent()
  {
    // Picks the share text in order: while the service has a prepared track, its now-playing text,
    // plus the item's uri for a link; otherwise the label of the local playlist's current item;
    // and if that leaves nothing, the app name. The result is a plain text ACTION_SEND intent.
    Intent shareIntent = null;
    
    // Check if there is a current track playing.
    String shareText = "";
    if (audioService != null && audioService.isPrepared())
    {
      String name = audioService.getNowPlayingText();
      // Now-playing text equal to no_track counts as no track.
      if (name != null && name.length() > 0
          && !name.equals(getString(R.string.no_track)))
      {
        shareText = getString(R.string.listening_to, name);
      }
      AudioItem item = audioService.getCurrentItem();
      if (item != null)
      {
        // Only link items add their uri, after a space when text is already there.
        if (item.isLink())
        {
          if (shareText.length() > 0)
          {
            shareText += " ";
          }
          shareText += item.getUri();
        }
      }
    }
    else if (playlist != null && playlist.getCurrentIndex() != -1)
    {
      shareText = buildTrackLabel(playlist.getCurrentItem());
    }
    
    // If right now they're not playing music then tell them the name of this app.
    if (shareText.length() == 0)
    {
      shareText = getString(R.string.listening_to, AudioUiHelper.getAppName(this, themeId));
    }
    
    shareIntent = new Intent(Intent.ACTION_SEND);
    shareIntent.setType("text/plain");
    shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
    return shareIntent;
  }

  /**
   * Generates a string that can be used for both sharing the track and telling the user
   * what they are listening to.
   * @param item
   * @return The label; this value is never null.
   */
  private String buildTrackLabel(AudioItem item)
  {
    // A title with extra fields gets them in parentheses, comma separated, in the order getArtist,
    // getAlbum, getYear; for example title Dawn with artist Choir and year 1990 but no album gives
    // Dawn (Choir, 1990).
    String trackName = "";
    if (item != null)
    {
      trackName = item.getTitle();
      if (trackName != null && trackName.length() > 0)
      {
        String albumNumber = item.getArtist();
        String songNumber = item.getAlbum();
        String year = item.getYear();
        boolean hasAlbumNumber = albumNumber != null && albumNumber.length() > 0;
        boolean hasSongNumber = songNumber != null && songNumber.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        if (hasAlbumNumber || hasSongNumber || hasYear)
        {
          trackName += " (";
          if (hasAlbumNumber)
          {
            trackName += albumNumber;
            if (hasSongNumber)
            {
              trackName += ", " + songNumber;
            }
            if (hasYear)
            {
              trackName += ", " + year;
            }
          }
          else if (hasSongNumber)
          {
            trackName += songNumber;
            if (hasYear)
            {
              trackName += ", " + year;
            }
          }
          else if (hasYear)
          {
            trackName += year;
          }
          trackName += ")";
        }
        // A link item also gets its uri, after a space.
        if (item.isLink())
        {
          if (trackName.length() > 0)
          {
            trackName += " ";
          }
          trackName += item.getUri();
        }
      }
      else
      {
        // Without a title the uri stands in, or an empty name when the uri is null or empty;
        // either way the name is wrapped in the listening_to string.
        trackName = item.getUri();
        if (trackName == null || trackName.length() <= 0)
        {
          trackName = "";
        }
        else
        {
          trackName = item.getUri();
        }
      }
    }
    return getString(R.string.listening_to, trackName);
  }

  /**
   * Displays an indeterminate progress bar in place of the refresh action bar menu item, or
   * remembers to do so once the menu item is there.
   */
  private void showRefreshProgress()
  {
    // Before onCreateOptionsMenu has found the refresh item, the request is only remembered in
    // startProgressWhenReady, which onCreateOptionsMenu checks and onSaveInstanceState keeps
    // across recreation.
    if (refreshMenuItem != null)
    {
      refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
      startProgressWhenReady = false;
    }
    else
    {
      startProgressWhenReady = true;
    }
  }
  
  /**
   * Hides the indeterminate progress bar in the action bar.
   */
  final void hideRefreshProgress()
  {
    if (refreshMenuItem != null)
    {
      refreshMenuItem.setActionView(null);
    }
    // The pending flag is cleared too, so a spinner asked for before the menu existed doesn't
    // appear after the work is over.
    startProgressWhenReady = false;
  }
  
  /** Draws the position and length of the current track. */
  final void updateProgress()
  {
    // The seek bar is looked up again on every call because onStop clears the field.
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null)
    {
      // Only a service playing this activity's playlist enables the bar; in any other case it is
      // disabled and keeps its current drawing.
      if (audioService != null && isPlayingPlaylist())
      {
        seekBar.setEnabled(true);
        if (audioService.isPrepared())
        {
          // Max is the duration, in the same units as the positions set below, so progress maps
          // straight onto the bar.
          seekBar.setMax(audioService.getDuration());
          if (trackTitleView == null)
          {
            setTrackTitle(audioService.getNowPlayingText());
          }
          int position = audioService.getPosition();
          // -1 means the service has no position; the bar and the text then read zero, and a
          // duration of -1 likewise shows 0:00.
          if (position != -1)
          {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          }
          else
          {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
          int duration = audioService.getDuration();
          if (duration != -1)
          {
            setTotalTimeText(TimeFormatter.format(duration));
          }
          else
          {
            setTotalTimeText("0:00");
          }
          
          if (audioService.isPlaying())
          {
            // The progress runnable is posted one second ahead only while the service plays; a
            // paused or stopped track posts nothing.
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
        else
        {
          seekBar.setProgress(0);
        }
        // A new seek listener is attached on every call while the service plays this playlist.
        seekBar.setOnSeekBarChangeListener(new AudioSeekListener(this));
        
        updatePlayPauseButtons(audioService.isPlaying());
      }
      else
      {
        seekBar.setEnabled(false);
      }
    }
  }

  /** Formats a playback position for display. */
  static String formatTime(int time)
  {
    // Static so the audio service receiver can format a broadcast position without extra state.
    return TimeFormatter.format(time);
  }

  /** Stops the blinking and shows the current time. */
  void showCurrentTime()
  {
    // Does nothing until setCurrentTimeText has cached the time view, not even stop the blinking.
    if (progressIndicator != null && currentTimeView != null)
    {
      progressIndicator.stopBlinking();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /** Blinks the current time, as done while paused. */
  void blinkCurrentTime()
  {
    if (progressIndicator != null)
    {
      progressIndicator.startBlinking();
    }
  }

  /** Moves the progress bar and the current time back to the start. */
  void resetProgress()
  {
    // Looks the seek bar up only when the field is null, unlike updateProgress, then zeroes it and
    // the time text.
    if (seekBar == null)
    {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null)
    {
      seekBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }

  /** Redraws the shuffle and repeat indicators from the saved modes. */
  void updateModeIndicators()
  {
    // Reads the modes from preferences rather than from the playlist, the same source the playlist
    // builders use.
    updateShuffleIndicator(getPlaylistMode());
    updateRepeatIndicator(getRepeatMode());
  }

  /** True if the audio cache service has a cached file for the given uri. */
  boolean isCached(String uri)
  {
    // The connection and the uri are checked before getFilePath, so an unconnected cache service
    // or an empty uri gives false without a file lookup.
    return audioCacheService != null && uri != null && uri.length() > 0
        && new File(audioCacheService.getFilePath(uri)).exists();
  }

  /** Starts a pass of the cache refresh task over the playlist, replacing one still running. */
  void refreshCacheStates()
  {
    // A pass still running is cancelled before the new task replaces it, so loadTask refers to at
    // most one task at a time.
    if (loadTask != null)
    {
      loadTask.cancel(true);
    }
    loadTask = new CacheStateRefreshTask();
    // The activity is set on the task before execute, so the task has it from its first step.
    loadTask.player = this;
    loadTask.execute();
  }

  /** Drops the cache service and cancels the cache refresh task. */
  void onCacheServiceDisconnected()
  {
    // Also called from onStop after the unbind, so a stopped activity holds neither the cache
    // service nor a running refresh task.
    audioCacheService = null;
    if (loadTask != null)
    {
      loadTask.cancel(true);
      loadTask = null;
    }
  }

  /** Clears the track info strings and the scroll offset of the last track info request. */
  void dismissTrackInfoDialog()
  {
    // Resets all six texts and the scroll offset, so a later dialog does not show the previous
    // track's details.
    trackInfoTitle = trackInfoAlbum = trackInfoArtist = trackInfoYear = null;
    trackInfoShoutcast = trackInfoDescription = null;
    trackInfoScrollY = 0;
  }

  /** Forgets the finished info task and its item. */
  void resetTrackInfoFields()
  {
    // onPrepareDialog for dialog 3 sets both again when the next request starts.
    infoTask = null;
    pendingTrackItem = null;
  }

  /** Nothing is kept between track info requests. */
  void prepareTrackInfoDialog()
  {
  }

  /** Asks the playlist manager to save the current playlist. */
  final void savePlaylist()
  {
    // The current playlist goes into the manager's static slot before the SAVE intent with the
    // file name is sent; the receiver takes no action on the PLAYLIST_SAVED answer.
    Intent toStart = new Intent("com.obritra.Adan.beautiful.Audio74998.PlaylistManager.action.SAVE", null, this,
        Audio74998_PlaylistManager.class);
    toStart.putExtra("com.obritra.Adan.beautiful.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
    Audio74998_PlaylistManager.setCurrentPlaylist(playlist);
    startService(toStart);
  }

  //////////////////
  // Abstract methods -- Activity//
  //////////////////
  
  @Override
  protected void onActivityResult( int requestCode, int resultCode, Intent data )
  {
    super.onActivityResult(requestCode, resultCode, data);
  }
  
  @Override
  public void onBackPressed()
  {
    // ActivityTracker is told before super, which may finish the activity.
    ActivityTracker.onBackPressed(this);
    super.onBackPressed();
  }

  @Override
  public void onClick(View aView)
  {
    if (aView != null)
    {
      int id = aView.getId();
      if (id == R.id.play)
      {
        if (audioService != null)
        {
          // Play first hands this activity's playlist to the service, so tapping play switches the
          // service to this list, at the local current index or at 0 without a playlist.
          audioService.setPlaylist(playlist);
          audioService.refreshPlaylist();
          Intent toStart = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          toStart.putExtra("com.obritra.Adan.beautiful.extra.TRACK_INDEX",
              (playlist != null) ? playlist.getCurrentIndex() : 0);
          toStart.putExtra("com.obritra.Adan.beautiful.extra.PLAYER_TYPE", 0);
          startService(toStart);
        }
      }
      else if (id == R.id.pause)
      {
        if (audioService != null)
        {
          // Pause and stop go to the service by intent without checking which list it plays.
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
      }
      else if (id == R.id.stop)
      {
        if (audioService != null)
        {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
      }
      else if (id == R.id.prev)
      {
        // If we're the service's playlist then prev on the service; otherwise, prev on me.
        if (isPlayingPlaylist())
        {
          startService(new Intent(audioService.getPreviousAction(),null, this, audioService.getClass()));
        }
        else
        {
          if (playlist != null)
          {
            // With the service not playing this list, only the local current index moves and the
            // rows are redrawn; nothing starts playing.
            playlist.previous();
            BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
            if (listAdapter != null)
            {
              listAdapter.notifyDataSetChanged();
            }
          }
          else
          {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      }   
      else if (id == R.id.next)
      {
        if (isPlayingPlaylist())
        {
          startService(new Intent(audioService.getNextAction(),null, this, audioService.getClass()));
        }
        else if (playlist != null)
        {
          // Same local step as previous, forward, with MANUAL as the advance reason.
          AdvanceReason reason = AdvanceReason.MANUAL;
          playlist.next(reason);
          BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
          if (listAdapter != null)
          {
            listAdapter.notifyDataSetChanged();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.indicator_shuffle_box)
      {
        // The shuffle box toggles between SEQUENTIAL and SHUFFLE, with a toast saying which is now
        // on.
        if (getPlaylistMode() == PlayOrder.SEQUENTIAL)
        {
          setPlaylistMode(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        }
        else
        {
          setPlaylistMode(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      }
      else if (id == R.id.indicator_repeat_box)
      {
        // The repeat box cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting the new mode
        // each step.
        RepeatMode tmp = getRepeatMode();
        switch (tmp)
        {
          case OFF:
            tmp = RepeatMode.ONE_TRACK;
            setRepeatMode(tmp, getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            tmp = RepeatMode.ALL_TRACKS;
            setRepeatMode(tmp, getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            tmp = RepeatMode.OFF;
            setRepeatMode(tmp, getString(R.string.repeat_is_off));
            break;
          default:
            break;
        }
      }
    }
  }
  
  @Override
  public boolean onContextItemSelected(android.view.MenuItem aItem)
  {
    boolean rc = true;
    
    // The item id is the list row set in onCreateContextMenu and the group id picks the action;
    // adding trackOffset turns the row into a playlist index.
    int aIndex = aItem.getItemId();
    // Items without a position go straight to super.
    if (aIndex != AdapterView.INVALID_POSITION)
    {
      aIndex += trackOffset;
      int itemId = aItem.getGroupId();
      switch (itemId)
      {
        // Groups 14 and 15 both play the track at the index.
        case 14:
          playTrack(aIndex);
          break;
        case 15:
          playTrack(aIndex);
          break;
        case 16:
          //--- Pause
          if (audioService != null && playlist != null)
          {
            boolean handled = false;
            // Pause acts only when the row is the current track of the list the service plays; any
            // other row is ignored.
            if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(aIndex))
            {
              handled = true;
            }
            if (handled)
            {
              audioService.refreshPlaylist();
              audioService.setAutoPlay(false);

              Intent toStart = new Intent(audioService.getPauseAction(), null, this,
                  audioService.getClass());
              startService(toStart);
            }
          }
          break;
        case 17:
          //--- Stop
          if (audioService != null && playlist != null)
          {
            boolean handled = false;
            // Stop follows the same rule as pause: only the current row of the service's list is
            // acted on.
            if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(aIndex))
            {
              handled = true;
            }
            if (handled)
            {
              audioService.refreshPlaylist();
              audioService.setAutoPlay(false);

              Intent toStart = new Intent(audioService.getStopAction(), null, this,
                  audioService.getClass());
              startService(toStart);
            }
          }
          break;
        case 18:
          if (audioService != null && playlist != null)
          {
            boolean handled = false;
            // For the playing row the service also rewinds to 0; for any other row only the cache
            // service's stored progress for that uri is reset, and without a cache service nothing
            // changes.
            if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(aIndex))
            {
              audioService.refreshPlaylist();
              audioService.setAutoPlay(false);
              audioService.seekTo(0);
              if (audioCacheService != null)
              {
                audioCacheService.setProgress(playlist.getUri(aIndex), 0);
              }
              handled = true;
            }
            else
            {
              handled = false;
              if (audioCacheService != null)
              {
                audioCacheService.setProgress(playlist.getUri(aIndex), 0);
                handled = true;
              }
            }
            // Rows are redrawn only when something was reset.
            if (handled)
            {
              BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
              if (listAdapter != null)
              {
                listAdapter.notifyDataSetChanged();
              }
            }
          }
          break;
        case 19:
          //--- Delete the cached file.
          if (playlist != null)
          {
            AudioItem mfi = playlist.getItem(aIndex);
            if (mfi != null)
            {
              // A connected cache service is called directly; otherwise the same request is sent
              // as an intent that starts AudioCacheService.
              if (audioCacheService != null)
              {
                audioCacheService.deleteItem(mfi.getUri());
              }
              else
              {
                Intent toStart = new Intent("com.obritra.Adan.beautiful.AudioCache.action.DELETE", null,
                    getApplicationContext(), AudioCacheService.class);
                toStart.putExtra("com.obritra.Adan.beautiful.extra.FROM_URI", mfi.getUri());
                startService(toStart);
              }
            }
          }
          break;
        case 11:
          //--- Download and play.
          if (playlist != null)
          {
            AudioItem mediaItem = playlist.getItem(aIndex);
            // Live streams and items that can't be cached are skipped without a message.
            if (mediaItem != null && mediaItem.isCacheable() && !mediaItem.getType().isLiveStream())
            {
              if (audioCacheService != null)
              {
                // The last argument matches the AUTOPLAY extra of the intent path: true for
                // download and play, false for download only.
                audioCacheService.startDownload(mediaItem.getUri(), false, true);
              }
              else
              {
                Intent toStart = new Intent("com.obritra.Adan.beautiful.AudioCache.action.DOWNLOAD", null,
                    getApplicationContext(), AudioCacheService.class);
                toStart.putExtra("com.obritra.Adan.beautiful.extra.FROM_URI", mediaItem.getUri());
                toStart.putExtra("com.obritra.Adan.beautiful.extra.AUTOPLAY", true);
                startService(toStart);
              }
            }
          }
          break;
        case 12:
          //--- Download only.
          if (playlist != null)
          {
            AudioItem mediaItem = playlist.getItem(aIndex);
            if (mediaItem != null && mediaItem.isCacheable() && !mediaItem.getType().isLiveStream())
            {
              if (audioCacheService != null)
              {
                audioCacheService.startDownload(mediaItem.getUri(), false, false);
              }
              else
              {
                Intent toStart = new Intent("com.obritra.Adan.beautiful.AudioCache.action.DOWNLOAD", null,
                    getApplicationContext(), AudioCacheService.class);
                toStart.putExtra("com.obritra.Adan.beautiful.extra.FROM_URI", mediaItem.getUri());
                toStart.putExtra("com.obritra.Adan.beautiful.extra.AUTOPLAY", false);
                startService(toStart);
              }
            }
          }
          break;
        case 1:
          //--- Set ringtone.
          if (ringtoneEnabled)
          {
            // The menu offers the ringtone entry only with a phone, and requestSetRingtone checks
            // again.
            requestSetRingtone(aIndex, RingtoneManager.TYPE_RINGTONE);
          }
          break;
        case 2:
          //--- Set notification sound.
          if (notificationEnabled)
          {
            requestSetRingtone(aIndex, RingtoneManager.TYPE_NOTIFICATION);
          }
          break;
        case 3:
          //--- Set alarm sound.
          if (alarmEnabled)
          {
            requestSetRingtone(aIndex, RingtoneManager.TYPE_ALARM);
          }
          break;
        case 4:
          //--- Share via SMS or email.
          if (shareEnabled)
          {
            // Builds a plain text share intent for the chosen row rather than the playing track; a
            // missing playlist or item shows a toast and starts nothing.
            Intent intent = null;
            if (playlist != null)
            {
              AudioItem mediaItem = playlist.getItem(aIndex);
              if (mediaItem != null)
              {
                String shareText = buildTrackLabel(mediaItem);
                if (shareText.length() == 0)
                {
                  shareText = getString(R.string.listening_to, AudioUiHelper.getAppName(this, themeId));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
              }
              else
              {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                    .show();
              }
            }
            else
            {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (intent != null)
            {
              startActivity(intent);
            }
          }
          break;
        case 6:
          //--- Get track info.
          if (playlist != null)
          {
            AudioItem mediaItem = playlist.getItem(aIndex);
            if (mediaItem != null)
            {
              mediaItem.getType().isLiveStream();
              // The item is stored first, then progress dialog 3 is shown; its onPrepareDialog
              // starts the info task for pendingTrackItem.
              pendingTrackItem = mediaItem;
              showDialog(3);
            }
          }
          break;
        case 13:
          // Cancelling needs a connected cache service; unlike download and delete there is no
          // intent fallback.
          if (playlist != null && audioCacheService != null)
          {
            AudioItem mediaItem = playlist.getItem(aIndex);
            if (mediaItem != null)
            {
              audioCacheService.cancelDownload(mediaItem.getUri());
            }
          }
          break;
        default:
          rc = super.onContextItemSelected(aItem);
          break;
      }
    }
    else
    {
      rc = super.onContextItemSelected(aItem);
    }
    return rc;
  }
  
  @Override
  public void onCreate(Bundle aState)
  {
    super.onCreate(aState);
    
    setContentView(R.layout.audio_list);
        
    ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
    if (vs != null)
    {
      vs.setLayoutResource(R.layout.music_controls);
      // The inflated root keeps the id from its own layout.
      vs.setInflatedId(View.NO_ID);
      // The controls layout is inflated into the stub; if inflate returns null, the stub is hidden
      // instead.
      View v = vs.inflate();
      if (v == null)
      {
        vs.setVisibility(View.GONE);
      }
      else
      {
        TextView trackTitle = (TextView) v.findViewById(R.id.track_title);
        if (trackTitle != null)
        {
          try
          {
            trackTitle.setTextColor(Color.parseColor("#bebebe"));
          }
          catch (IllegalArgumentException ex)
          {
            //--- Do nothing.
          }
        }
      }
    }
    // Every control is optional: each listener is attached only when its view exists in the
    // layout.
    if (playButton == null)
    {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null)
    {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null)
    {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null)
    {
      pauseButton.setOnClickListener(this);
    }
    ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if (prevButton != null)
    {
      prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if (nextButton != null)
    {
      nextButton.setOnClickListener(this);
    }
    View shuffleButton = findViewById(R.id.indicator_shuffle_box);
    if (shuffleButton != null)
    {
      shuffleButton.setOnClickListener(this);
    }
    View repeatButton = findViewById(R.id.indicator_repeat_box);
    if (repeatButton != null)
    {
      repeatButton.setOnClickListener(this);
    }

    // themeId is read once per instance; -1 marks it as not read yet.
    if (themeId == -1)
    {
      themeId = AudioUiHelper.getThemeId(this);
    }

    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null)
    {
      AudioUiHelper.setupActionBar(actionBar, false,
          themeHelper.resolveTheme(this, "classic"));
      AudioUiHelper.applyTheme(this, actionBar, themeId);
    }

    ListView lv = getListView();
    registerForContextMenu(lv);
    backgroundImage = (ImageView) findViewById(R.id.background_image);
    if (backgroundImage != null)
    {
      ImageLoader.loadImage(backgroundImage, getResources(),
          R.drawable.audio74998_background_image);
    }
    View tmp = findViewById(R.id.background_frosting);
    if (tmp != null)
    {
      tmp.setBackgroundColor(0x7f333333);
    }
    boolean showInfo = false;
    // A saved state restores the info dialog texts, the title, the spinner flags and the
    // expandable flag before the playlist source is chosen.
    if (aState != null)
    {
      showingTrackInfo = aState.getBoolean("ShowingTrackInfo");
      pendingTrackItem = aState.getParcelable("GettingTrackInfo");
      // A saved pendingTrackItem means an info request was under way.
      showInfo = (pendingTrackItem != null);
      trackInfoTitle = aState.getString("TrackInfoTitle");
      trackInfoAlbum = aState.getString("TrackInfoAlbum");
      trackInfoArtist = aState.getString("TrackInfoArtist");
      trackInfoYear = aState.getString("TrackInfoYear");
      trackInfoShoutcast = aState.getString("TrackInfoShoutcast");
      trackInfoDescription = aState.getString("TrackInfoDescription");
      trackInfoScrollY = aState.getInt("TrackInfoScrollY", 0);
      statusText = aState.getString("StatusText");
      if (statusText != null)
      {
        setTrackTitle(statusText);
      }
      startProgressWhenReady = aState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = aState.getBoolean("NeedRefreshAction");
      playlistExpandable = aState.getBoolean("PlaylistIsExpandable");
    }

    needsSelectionRestore = false;
    
    // While the manager is already loading or expanding, no new request is sent; only the
    // expandable flag and the spinner are set up.
    if (!Audio74998_PlaylistManager.isLoadingOrExpanding(this))
    {
      playlistExpandable = Playlist.isExpandable(this,
          R.array.Audio74998_track_types,
          R.array.Audio74998_track_files);
      
      if (playlistExpandable)
      {
        // An expandable playlist comes from the manager's saved file, and the refresh action is
        // offered in the menu.
        needRefreshAction = true;
        //--- Load the saved playlist; it may be a day old unless track info is being shown.
        long maxAgeMillis = 86400000l;
        if (showingTrackInfo || showInfo)
        {
          maxAgeMillis = 0;
        }
        loadPlaylist(maxAgeMillis);
      }
      else
      {
        // A playlist that can't be expanded is built at once from the four track resource arrays
        // and shown without the manager.
        playlist = new PlaylistBuilder(this)
            .setId("Audio74998/playlist_505278_503402_74998")
            .setTracks(this, R.array.Audio74998_track_files,
            R.array.Audio74998_track_titles,
            R.array.Audio74998_track_descriptions,
            R.array.Audio74998_track_types).setLoadMode(LoadMode.AUTOMATIC)
            .setPlaylistMode(getPlaylistMode()).setRepeatMode(getRepeatMode())
            .setOwner(getClass().getName()).build();
        
        refreshList(lv);
      }
    }
    else
    {
      // With a saved state the flags read from the bundle above are kept; a fresh start computes
      // them, and the refresh action follows whether the list can be expanded.
      if (aState == null)
      {
        needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
            R.array.Audio74998_track_types,
            R.array.Audio74998_track_files);
      }
      if (Audio74998_PlaylistManager.isExpanding(this))
      {
        showRefreshProgress();
      }
    }
    // Volume keys on this screen adjust the music stream.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    
    ActivityTracker.onCreate(this,
        (LinearLayout) findViewById(R.id.contentLayout));
    ThemeApplier.apply(this);

    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null)
    {
      lastRotation = display.getRotation();
    }
  }
  
  /**
   * Builds the context menu for a track of the list.
   */
  @Override
  public void onCreateContextMenu( ContextMenu aMenu, View aView,
      ContextMenu.ContextMenuInfo aInfo )
  {
    super.onCreateContextMenu(aMenu, aView, aInfo);
    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) aInfo;
    // Entries carry info.position, not the playlist index, as item id; onContextItemSelected adds
    // trackOffset back.
    int index = info.position + trackOffset;
    // An index outside the playlist adds nothing, leaving only what super added.
    if (playlist != null && playlist.isValidIndex(index))
    {
      AudioItem mediaItem = playlist.getItem(index);
      if (mediaItem != null)
      {
        aMenu.setHeaderTitle(mediaItem.getTitle());
        aMenu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        aMenu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneEnabled)
      {
        // The ringtone entry appears only on a device with a phone, matching the check in
        // requestSetRingtone.
        if (hasTelephony())
        {
          aMenu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
        }
      }
      if (notificationEnabled)
      {
        aMenu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled)
      {
        aMenu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled)
      {
        aMenu.add(4, info.position, 0, R.string.audio_context_menu_share);
      }
      // The cache groups handled by onContextItemSelected, for a remote file.
      if (mediaItem != null && mediaItem.isCacheable())
      {
        aMenu.add(11, info.position, 0, R.string.audio_context_menu_download_and_play);
        aMenu.add(12, info.position, 0, R.string.audio_context_menu_download);
        aMenu.add(13, info.position, 0, R.string.audio_context_menu_cancel_download);
        aMenu.add(18, info.position, 0, R.string.audio_context_menu_forget_position);
        aMenu.add(19, info.position, 0, R.string.audio_context_menu_delete_download);
      }
    }
  }
  
  @Override
  protected Dialog onCreateDialog(int id)
  {
    // Dialog ids: 0 is the about dialog, 2 the track info dialog and 3 the indeterminate progress
    // shown while info loads; other ids go to super.
    Dialog dialog = null;
    switch (id)
    {
      case 0:
        dialog = AboutDialogFactory.createAboutDialog(this);
        break;
      case 2:
        // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
        // onSaveInstanceState can read its scroll offset.
        trackInfoView = LayoutInflater.from(this)
            .inflate(R.layout.audio_track_info, null);
        dialog = new AlertDialog.Builder(this)
             .setTitle(R.string.track_info_dialog_title)
             .setView(trackInfoView)
             .setPositiveButton(android.R.string.ok, new DialogDismissClickListener(this))
             .setOnCancelListener(new DialogDismissCancelListener(this))
             .create();

        break;
      case 3:
        ProgressDialog pdialog = new ProgressDialog(this);
        pdialog.setMessage(getString(R.string.getting_track_info));
        pdialog.setIndeterminate(true);
        pdialog.setOnCancelListener(new LoadCancelListener(this));
        dialog = pdialog;
        break;
      default:
        dialog = super.onCreateDialog(id);
    }
    return dialog;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu aMenu)
  {
    MenuItem item;
    
    MenuInflater inflater = getSupportMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, aMenu);
    
    if (shareMenuEnabled)
    {
      item = aMenu.findItem(R.id.share);
      if (item != null)
      {
        ShareActionProvider provider = (ShareActionProvider) item.getActionProvider();
        if (provider != null)
        {
          provider.setShareHistoryFileName("share_history.xml");
          // The share intent is built once, when the menu is created, from the track playing at
          // that moment.
          provider.setShareIntent(createShareIntent());
        }
      }
    }
    else
    {
      aMenu.removeItem(R.id.share);
    }
    
    inflater.inflate(R.menu.default_options_menu, aMenu);
    // refreshMenuItem is captured here, and a spinner requested before the menu existed starts
    // now; without the refresh action the item is removed and the field cleared.
    if (needRefreshAction)
    {
      refreshMenuItem = aMenu.findItem(R.id.refresh);
      if (startProgressWhenReady)
      {
        showRefreshProgress();
      }
    }
    else
    {
      refreshMenuItem = null;
      aMenu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(aMenu);
  }
  
  /** Forget about our service and our tasks. */
  @Override
  protected void onDestroy()
  {
    ActivityTracker.onDestroy(this);
    super.onDestroy();
    
    AudioService service = audioService;
    // A running info task is cancelled and its item dropped.
    if (infoTask != null)
    {
      infoTask.cancel(true);
      infoTask = null;
    }
    pendingTrackItem = null;
    
    // The audio service reference is cleared only here; onStop unbinds but keeps it.
    audioService = null;
    
    // The background drawables are released along with the view reference.
    if (backgroundImage != null)
    {
      backgroundImage.setImageDrawable(null);
      backgroundImage.setBackgroundDrawable(null);
      backgroundImage = null;
    }
  }

  /**
   * When the user taps an item, we start playing the track.
   */
  @Override
  protected void onListItemClick(ListView l, View v, int position, long id)
  {
    // The row position is shifted by trackOffset into a playlist index; a negative index starts
    // nothing.
    int index = position + trackOffset;
    if (index >= 0)
    {
      playTrack(index);
    }
    super.onListItemClick(l, v, position, id);
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem aItem)
  {
    // Handled items set rc; anything left false is offered to AudioUiHelper.handleMenuItem and
    // then to super.
    boolean rc = false;
    int id = aItem.getItemId();
    switch (id)
    {
      case R.id.stop:
        rc = true;
        if (audioService != null)
        {
          startService(new Intent(audioService.getStopAction(), null,
              this, audioService.getClass()));
        }
        break;
      case R.id.refresh:
        rc = true;
        // The scroll position is saved first so refreshList can restore it once the expanded
        // playlist arrives.
        saveListPosition();
        expandPlaylist();
        break;
      case R.id.share:
        rc = true;
        startActivity(createShareIntent());
        break;
      case R.id.shuffle_mode_on:
        setPlaylistMode(PlayOrder.SHUFFLE, null);
        break;
      case R.id.shuffle_mode_off:
        setPlaylistMode(PlayOrder.SEQUENTIAL,
            null);
        break;
      case R.id.repeat_mode_off:
        // Repeat choices apply only with a playlist; otherwise rc stays false and the item is
        // passed on.
        if (playlist != null)
        {
          rc = true;
          setRepeatMode(RepeatMode.OFF,
              null);
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null)
        {
          rc = true;
          setRepeatMode(RepeatMode.ONE_TRACK,
              null);
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null)
        {
          rc = true;
          setRepeatMode(RepeatMode.ALL_TRACKS,
              null);
        }
        break;
      case R.id.goto_current_track:
        if (playlist != null && playlist.getCurrentIndex() != -1)
        {
          // The list scrolls to the current track, turning the playlist index back into a row by
          // subtracting trackOffset.
          getListView().setSelection(playlist.getCurrentIndex() - trackOffset);
        }
        else
        {
          Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        }
        rc = true;
        break;
    }
    if (!rc)
    {
      rc = AudioUiHelper.handleMenuItem(this, aItem);
    }
    if (!rc)
    {
      rc = super.onOptionsItemSelected(aItem);
    }
    return rc;
  }
  
  @Override
  protected void onPause()
  {
    ActivityTracker.onPause(this);
    super.onPause();
    // Every pause stores the scroll position and current track for the next refreshList.
    saveListPosition();
    retainingConfig = false;
  }
  
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    
    // Dialog 2 is filled only while showingTrackInfo is set and the view exists; each section's
    // heading, divider and text are shown or hidden together, and an empty title falls back to
    // track_has_no_title.
    if (id == 2)
    {
      if (showingTrackInfo && trackInfoView != null)
      {
        TextView titleText;
        TextView artistText;
        TextView yearText;
        TextView albumText;
        TextView shoutcastText;
        TextView descriptionText;
        
        titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleText != null)
        {
          if (trackInfoTitle != null && trackInfoTitle.length() > 0)
          {
            titleText.setText(trackInfoTitle);
          }
          else
          {
            titleText.setText(getString(R.string.track_has_no_title));
          }
        }
        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0)
        {
          if (artistHeading != null)
          {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null)
          {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistText != null)
          {
            artistText.setText(trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (artistHeading != null)
          {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null)
          {
            artistLine.setVisibility(View.GONE);
          }
          if (artistText != null)
          {
            artistText.setVisibility(View.GONE);
          }
        }
        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
        {
          if (albumHeading != null)
          {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null)
          {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumText != null)
          {
            albumText.setText(trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (albumHeading != null)
          {
            albumHeading.setVisibility(View.GONE);
          }
          if (albumLine != null)
          {
            albumLine.setVisibility(View.GONE);
          }
          if (albumText != null)
          {
            albumText.setVisibility(View.GONE);
          }
        }
        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0)
        {
          if (yearHeading != null)
          {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null)
          {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearText != null)
          {
            yearText.setText(trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (yearHeading != null)
          {
            yearHeading.setVisibility(View.GONE);
          }
          if (yearLine != null)
          {
            yearLine.setVisibility(View.GONE);
          }
          if (yearText != null)
          {
            yearText.setVisibility(View.GONE);
          }
        }
        
        View heading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View line = trackInfoView.findViewById(R.id.shoutcast_line);
        shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
        {
          if (heading != null)
          {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null)
          {
            line.setVisibility(View.VISIBLE);
          }
          if (shoutcastText != null)
          {
            shoutcastText.setText(trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (heading != null)
          {
            heading.setVisibility(View.GONE);
          }
          if (line != null)
          {
            line.setVisibility(View.GONE);
          }
          if (shoutcastText != null)
          {
            shoutcastText.setVisibility(View.GONE);
          }
        }
        
        heading = trackInfoView.findViewById(R.id.description_heading);
        line = trackInfoView.findViewById(R.id.description_line);
        descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0)
        {
          if (heading != null)
          {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null)
          {
            line.setVisibility(View.VISIBLE);
          }
          if (descriptionText != null)
          {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            
            //--- Restore the scroll offset once the view is laid out.
            ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (sv != null)
            {
              sv.post(new Audio74998_ScrollToPositionRunnable(this, sv));
            }
          }
        }
        else
        {
          if (heading != null)
          {
            heading.setVisibility(View.GONE);
          }
          if (line != null)
          {
            line.setVisibility(View.GONE);
          }
          if (descriptionText != null)
          {
            descriptionText.setVisibility(View.GONE);
          }
        }
      }
    }
    else if (id == 3)
    {
      // Dialog 3 starts the info task that fits the item: a live stream goes to TrackInfoAsyncTask
      // with its uri, an asset to MetadataLoadTask with an asset file descriptor, and anything
      // else to NetworkTrackInfoTask with its uri. infoTask holds the running task so onDestroy
      // can cancel it.
      AudioItem mfi = pendingTrackItem;
      if (mfi != null)
      {
        if (mfi.getType().isLiveStream())
        {
          pendingTrackItem = mfi;
          StreamInfoListener listener = new ListenerInfoCallbackImpl(this, mfi);
          TrackInfoAsyncTask networkTask = new TrackInfoAsyncTask(listener);
          infoTask = networkTask;
          networkTask.execute(new String[] { mfi.getUri() });
        }
        else
        {
          pendingTrackItem = mfi;
          TrackInfoListener listener = new TrackInfoCallbackImpl(this, mfi);
          if (mfi.isAsset())
          {
            MetadataLoadTask metadataTask = new MetadataLoadTask(listener);
            infoTask = metadataTask;
            try
            {
              String fileName = mfi.getUri();
              // A recreated screen can prepare this dialog before its expandable playlist
              // arrives; then there is no folder.
              String mediaFolder = (playlist != null) ? playlist.getFolder() : null;
              // A relative asset name is prefixed with the playlist folder, so folder tracks and
              // file a.mp3 open tracks/a.mp3; a null or empty folder leaves the name as it is.
              if (mediaFolder != null && !"".equals(mediaFolder))
              {
                fileName = mediaFolder + "/" + fileName;
              }
              metadataTask.execute(new AssetFileDescriptor[] { getAssets().openFd(fileName) });
            }
            catch (IOException ex)
            {
              // If the asset can't be opened, the request state is cleared and
              // ShowTrackDialogRunnable is posted, so it runs after onPrepareDialog has returned.
              ex.printStackTrace();
              infoTask = null;
              pendingTrackItem = null;
              if (handler != null)
              {
                handler.post(new ShowTrackDialogRunnable(this, mfi));
              }
            }
          }
          else
          {
            NetworkTrackInfoTask fileTask = new NetworkTrackInfoTask(listener);
            infoTask = fileTask;
            fileTask.execute(new String[] { mfi.getUri() });
          }
        }
      }
      else
      {
        // Without an item the error runnable is posted instead of starting a task.
        if (handler != null)
        {
          handler.post(new Audio74998_TrackInfoErrorRunnable(this));
        }
      }
    }
  }
  
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    // Each time the menu opens, the radio items are checked from the saved modes, so changes made
    // through the indicator boxes show here too.
    MenuItem shuffleSubMenuItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleSubMenuItem != null)
    {
      SubMenu submenu = shuffleSubMenuItem.getSubMenu();
      if (submenu != null)
      {
        MenuItem item = submenu
            .findItem(
                getPlaylistMode() == PlayOrder.SEQUENTIAL ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (item != null)
        {
          item.setChecked(true);
        }
      }
    }
    MenuItem repeatSubMenuItem = menu.findItem(R.id.repeat_mode);
    if (repeatSubMenuItem != null)
    {
      SubMenu submenu = repeatSubMenuItem.getSubMenu();
      if (submenu != null)
      {
        // Any other value checks the off item, as updateRepeatIndicator shows the off icon.
        RepeatMode tmp = getRepeatMode();
        int id;
        switch (tmp)
        {
          case OFF:
            id = R.id.repeat_mode_off;
            break;
          case ONE_TRACK:
            id = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            id = R.id.repeat_mode_all;
            break;
          default:
            id = R.id.repeat_mode_off;
        }
        MenuItem item = submenu.findItem(id);
        if (item != null)
        {
          item.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Expands or reloads the playlist depending on what the playlist manager last did with it.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();
    // Only an expandable playlist is refreshed: a last status of EXPANDED expands again, SAVED
    // reloads with a one-day maximum age, and any other status leaves the playlist as it is.
    if (playlistExpandable)
    {
      ActivityTracker.onRestart();
      PlaylistStatus status = Audio74998_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED)
      {
        long validForMillis = 86400000l;
        loadPlaylist(validForMillis);
      }
    }
  }
  
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
    // The list state is held until onResume applies it, then cleared there so later resumes don't
    // jump back.
    listState = savedInstanceState.getParcelable("listState");
  }
  
  /**
   * Restores the list position saved before a configuration change.
   */
  @Override
  protected void onResume()
  {
    super.onResume();
    
    if (listState != null)
    {
      getListView().onRestoreInstanceState(listState);
      listState = null;
    }
    
    ActivityTracker.onResume(this);
  }
  
  @Override
  public Object onRetainNonConfigurationInstance()
  {
    // Set when the instance is kept across a configuration change; onPause sets it back to false.
    retainingConfig = true;
    return super.onRetainNonConfigurationInstance();
  }
  
  @Override
  public void onSaveInstanceState( Bundle aState )
  {
    super.onSaveInstanceState(aState);
    
    // The list scroll state goes into the bundle; onRestoreInstanceState takes it back out for
    // onResume.
    listState = getListView().onSaveInstanceState();
    aState.putParcelable("listState", listState);
    
    // A pending info item is saved only when present; on recreation onCreate uses its presence to
    // set showInfo and to load with a zero maximum age.
    if (pendingTrackItem != null)
    {
      aState.putParcelable("GettingTrackInfo", pendingTrackItem);
    }
    
    aState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read from the view only while the info dialog shows; otherwise no
    // offset is saved and onCreate falls back to 0.
    if (showingTrackInfo)
    {
      if (trackInfoView != null)
      {
        //--- Save scroll offset on the track information description
        View v = trackInfoView.findViewById(R.id.scrollview);
        if (v != null)
        {
          trackInfoScrollY = v.getScrollY();
          aState.putInt("TrackInfoScrollY", trackInfoScrollY);
        }
      }
    }
    
    aState.putString("TrackInfoTitle", trackInfoTitle);
    aState.putString("TrackInfoAlbum", trackInfoAlbum);
    aState.putString("TrackInfoArtist", trackInfoArtist);
    aState.putString("TrackInfoYear", trackInfoYear);
    aState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    aState.putString("TrackInfoDescription", trackInfoDescription);
    aState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    aState.putBoolean("NeedRefreshAction", needRefreshAction);
    aState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    aState.putString("StatusText", statusText);
  }
  
  /**
   * Binds the audio service and registers the broadcast receivers.
   */
  @Override
  protected void onStart()
  {
    super.onStart();

    ActivityTracker.onStart(this);

    AudioUiHelper.updateActionBar(getSupportActionBar(), themeId);
    
    playerType = PodcastPreferences.getPlayerType(this);

    // The audio service is bound only when no bind is done or pending; the cache service is bound
    // on every start, matching its unbind on every stop.
    if (!serviceBound && !serviceBindRequested)
    {
      serviceBindRequested = true;
      Intent toStart = new Intent("com.obritra.Adan.beautiful.audio.action.START",
          null, this, AudioService.class);
      toStart.putExtra("com.obritra.Adan.beautiful.extra.PLAYER_TYPE", 0);
      bindService(toStart, playerConnection,
          Context.BIND_AUTO_CREATE);
    }
    bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
    
    //--- Set these to NULL when the activity goes out of view.
    if (audioServiceReceiver == null)
    {
      IntentFilter filter;
      
      filter = new IntentFilter("com.obritra.Adan.beautiful.broadcast.STATE_CHANGED");
      filter.addAction("com.obritra.Adan.beautiful.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.obritra.Adan.beautiful.broadcast.POSITION_CHANGED");
      filter.addAction("com.obritra.Adan.beautiful.broadcast.TRACK_CHANGED");
      filter.addAction("com.obritra.Adan.beautiful.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new Audio74998$AudioServiceReceiver(this);
      if (audioServiceReceiver != null)
      {
        registerReceiver(audioServiceReceiver, filter);
      }
    }

    if (setRingtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.obritra.Adan.beautiful.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.obritra.Adan.beautiful.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new Audio74998$SetRingtoneReceiver(this);
      if (setRingtoneReceiver != null)
      {
        registerReceiver(setRingtoneReceiver, filter);
      }
    }

    if (playlistManagerReceiver == null)
    {
      IntentFilter filter = new IntentFilter(
          "com.obritra.Adan.beautiful.Audio74998.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.obritra.Adan.beautiful.Audio74998.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.obritra.Adan.beautiful.Audio74998.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.obritra.Adan.beautiful.Audio74998.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.obritra.Adan.beautiful.Audio74998.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new Audio74998$PlaylistManagerReceiver(this);
      if (playlistManagerReceiver != null)
      {
        registerReceiver(playlistManagerReceiver, filter);
      }
    }

    // Draws the screen from the service at once if it is already connected; otherwise the bar
    // stays disabled until a broadcast or play updates it.
    updateProgress();
  }

  /**
   * Saves the playlist, unbinds the service and unregisters the receivers.
   */
  @Override
  protected void onStop()
  {
    super.onStop();

    // An expandable playlist is saved on stop unless the manager is still saving or expanding.
    if (playlistExpandable)
    {
      if (!Audio74998_PlaylistManager.isSavingOrExpanding(this))
      {
        savePlaylist();
      }
    }

    // The cache service is unbound with the task; its reference is dropped.
    unbindService(cacheServiceConnection);
    cacheServiceBound = false;
    onCacheServiceDisconnected();
    
    // A requested bind is undone, completed or not. Both flags are reset together so that the
    // next onStart binds again.
    if (serviceBound || serviceBindRequested)
    {
      unbindService(playerConnection);
      serviceBound = false;
      serviceBindRequested = false;
    }

    // Receivers are dropped after unregistering so the next onStart creates and registers new
    // ones.
    if (audioServiceReceiver != null)
    {
      unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (setRingtoneReceiver != null)
    {
      unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }

    if (playlistManagerReceiver != null)
    {
      unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    
    // The cached title view and seek bar are cleared so lookups after the next start find the
    // current views.
    trackTitleView = null;
    
    seekBar = null;
    
    // Any spinner, and any pending spinner request, ends with the stop.
    hideRefreshProgress();

    ActivityTracker.onStop(this);
  }
  
  @Override
  protected void onUserLeaveHint()
  {
    AudioService service = audioService;
  }
  
} //--- end of public class Audio74998
