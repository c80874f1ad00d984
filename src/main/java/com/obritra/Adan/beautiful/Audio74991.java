/*
 * Shows one fixed playlist in a list and drives its playback through a bound AudioService, with
 * per-track context actions for caching, setting sounds, sharing and track info. The playlist is
 * either built at once from the track resource arrays or, when expandable, loaded or rebuilt by
 * Audio74991_PlaylistManager and delivered asynchronously to PlaylistManagerReceiver, which calls
 * syncServicePlaylist and refreshList. onStart binds the playback and cache services and registers
 * three receivers; onStop saves, unbinds and unregisters, so broadcasts only update the screen
 * between these calls. Playback state comes back through AudioServiceReceiver, which writes to the
 * seek bar, buttons and title through package-visible fields. Repeat and shuffle modes live in
 * shared preferences and are read back by getRepeatMode and getPlaylistMode.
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
import android.content.res.AssetManager;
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
 * Lifecycle order matters: onCreate builds or requests the playlist, onStart binds the services
 * and registers the receivers that deliver an asynchronously loaded playlist and playback state,
 * and onStop saves, unbinds and unregisters, so between onStop and the next onStart no broadcast
 * reaches the screen.
 */
public class Audio74991 extends SherlockListActivity implements View.OnClickListener {

    /**
     * -1 marks a theme not yet resolved; onCreate fills it from AudioUiHelper, and it is also
     * passed when building the app name for share text.
     */
    int themeId = -1;

    static private boolean debugMode = true;

    /**
     * Replaced on every onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is kept and reused by showToast, so quick repeated mode changes replace the
     * visible text instead of queueing separate messages.
     */
    private Toast toast = null;

    private static ActionBarThemer themeHelper = new ActionBarThemer();

    /**
     * Content view of dialog 2, kept after onCreateDialog so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info text; written to the saved state only while the info
     * dialog shows and read back in onCreate.
     */
    int trackInfoScrollY;
    /**
     * Track info fields shown by dialog 2; a null or empty one hides its heading, line and text
     * there. All are saved and restored with the instance state, and clearMetadata nulls them
     * together.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info dialog 3 is loading; it survives recreation under the GettingTrackInfo key
     * and is dropped by clearInfoTasks and onDestroy.
     */
    AudioItem pendingInfoItem;
    /**
     * Running track info load; onDestroy cancels it.
     */
    LoadTask infoTask;
    /**
     * True when the playlist is loaded and stored by Audio74991_PlaylistManager rather than built
     * directly; it decides whether onStop saves the playlist and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * Set by onRetainNonConfigurationInstance during a configuration change and cleared again in
     * onPause.
     */
    private boolean retainingConfig;
    /**
     * List scroll state taken in onRestoreInstanceState and applied once in onResume, then
     * cleared.
     */
    private Parcelable savedListState;
    /**
     * Refresh action item; null until onCreateOptionsMenu finds it, and also when that action is
     * removed, so showProgress must be able to defer.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when showProgress runs before the refresh item exists; onCreateOptionsMenu then starts
     * the spinner. It survives recreation with the instance state.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps the refresh action; set for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * When true, the next refreshList starts track 0 if the service is stopped or paused on
     * another playlist, then clears the flag; onCreate resets it to false.
     */
    boolean needsPlaylistSync;
    boolean showingTrackInfo;
    /**
     * This screen's playlist, shared with the receivers, which replace it when the manager
     * delivers a loaded or expanded one; it may be null until then.
     */
    Playlist playlist;
    /**
     * Added to list rows to get playlist indexes, and subtracted when turning a playlist index
     * back into a list row.
     */
    private int listOffset;
    /**
     * Package-visible so the receivers can move it; onStop nulls it, and updateSeekBar and the
     * Stopped handler look it up again.
     */
    SeekBar seekBar;
    /**
     * Elapsed time view, found lazily by setTimeCurrent; the receivers make it visible again when
     * blinking stops.
     */
    TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    /**
     * Current cache refresh task; refreshCacheStates and clearCacheTasks keep at most one of them
     * alive.
     */
    private Audio74991_CacheRefreshTask loadTask;
    private ImageView backgroundImage;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Last text given to setTrackTitle; the receivers compare it with the no-track string, and it
     * is saved under StatusText.
     */
    String statusText;
    private Audio74991$PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Playback service handle, null while unavailable and again after onDestroy, so callers check
     * it before use.
     */
    AudioService audioService;
    AudioCacheService audioCacheService;

    private Audio74991$AudioServiceReceiver audioServiceReceiver;

    private Audio74991$SetRingtoneReceiver setRingtoneReceiver;

    CacheStore playlistLoader;

    /**
     * The same connection objects must be passed to unbindService in onStop as were given to
     * bindService.
     */
    private ServiceConnection playbackConnection = new PlaybackServiceConnection(this);

    private ServiceConnection audioConnection = new Audio74991_CacheServiceConnection(this);

    /**
     * serviceBound and serviceBinding together keep onStart and playTrack from binding the
     * playback service twice; onStop unbinds when either is set and clears both.
     */
    boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Feature switches that decide which context menu entries are offered and whether their
     * actions run.
     */
    private boolean ringtoneEnabled = true;

    private boolean notificationEnabled = true;

    private boolean alarmEnabled = true;

    private boolean shareEnabled = true;

    private boolean shareMenuEnabled = true;

    /**
     * refreshCacheStates only starts a task while this is true; onStop clears it so no refresh
     * starts while stopped.
     */
    boolean forceRefresh;

    boolean blinkVisible = false;
    /**
     * Created with the looper of the thread constructing the activity, so the fallback and error
     * runnables posted from onPrepareDialog run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Rotation of the default display, recorded in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Blinks the track title while paused; the Paused state starts it and the other states stop
     * it.
     */
    ControlsHelper loadingIndicator = new ControlsHelper(new TitleBlinkRunnable(this));
    /**
     * Posted on the seek bar one second after updateSeekBar while the service is playing.
     */
    Runnable progressUpdater = new ProgressUpdateRunnable(this);

    /**
     * Builds share text: the title followed by album, artist and year in parentheses,
     * comma-separated in that order and skipping empty parts, then the URI for link items.
     * Example: title Song, artist Band and no album or year give Song (Band). Without a title the
     * URI alone is used, and a null item gives an empty text; the result is always wrapped in the
     * listening_to string.
     */
    private String describeTrack(AudioItem audioItem) {
        String trackText = "";
        if (audioItem != null) {
            trackText = audioItem.getTitle();
            if (trackText != null && trackText.length() > 0) {
                String trackAlbum = audioItem.getAlbum();
                String trackArtist = audioItem.getArtist();
                String trackYear = audioItem.getYear();
                boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                boolean hasYear = trackYear != null && trackYear.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    trackText += " (";
                    if (hasAlbum) {
                        trackText += trackAlbum;
                        if (hasArtist) {
                            trackText += ", " + trackArtist;
                        }
                        if (hasYear) {
                            trackText += ", " + trackYear;
                        }
                    } else if (hasArtist) {
                        trackText += trackArtist;
                        if (hasYear) {
                            trackText += ", " + trackYear;
                        }
                    } else if (hasYear) {
                        trackText += trackYear;
                    }
                    trackText += ")";
                }
                if (audioItem.isLink()) {
                    if (trackText.length() > 0) {
                        trackText += " ";
                    }
                    trackText += audioItem.getUri();
                }
            } else {
                String uriString = audioItem.getUri();
                if (uriString != null && uriString.length() > 0) {
                    trackText = audioItem.getUri();
                } else {
                    trackText = "";
                }
            }
        }
        return getString(R.string.listening_to, trackText);
    }

    /**
     * Set audio file as sound (ringtone, notification or alarm).
     * 
     * @param position Position of item in the list (i.e. its position within the playlist).
     * @param type Type of sound.
     */
    private void setAsSound(int position, int type) {
        // Setting a sound needs mounted external storage; every refusal is reported with a long
        // toast and nothing is started.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    if (audioItem.getType().isLiveStream()) {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                            Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        // Ringtones are refused on devices whose TelephonyManager reports no phone
                        // type; notification and alarm sounds are still allowed there.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    } else {
                        // The work is handed to SetRingtoneService with the item, the playlist
                        // folder and the RingtoneManager type; its result broadcasts are the ones
                        // SetRingtoneReceiver listens for.
                        Intent i = new Intent(this, SetRingtoneService.class);
                        i.putExtra("com.obritra.Adan.beautiful.SetRingtoneService.AUDIO_ITEM", audioItem);
                        i.putExtra("com.obritra.Adan.beautiful.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                        i.putExtra("com.obritra.Adan.beautiful.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(i);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks Audio74991_PlaylistManager to load the stored playlist file, passing maxAgeMillis as
     * the maximum age; onCreate passes one day (24*60*60*1000 = 86,400,000 ms) or 0, and onRestart
     * one day. PlaylistManagerReceiver acts on the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED
     * results.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent i = new Intent("com.obritra.Adan.beautiful.Audio74991.PlaylistManager.action.LOAD", null, this,
            Audio74991_PlaylistManager.class);
        i.putExtra("com.obritra.Adan.beautiful.PlaylistManager.extra.FILENAME", "Audio74991_playlist.json");
        i.putExtra("com.obritra.Adan.beautiful.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(i);
    }

    /**
     * Shows the current playlist, creating the adapter the first time and afterwards only swapping
     * its playlist, then restores the saved scroll position and refreshes cache states; a null
     * listView skips all of it.
     */
    void refreshList(ListView listView) {
        if (listView != null) {
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio74991));
            } else {
                PlaylistAdapter playlistAdapter = ((PlaylistAdapter) getListAdapter());
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }
            // Restores the first visible row and its pixel offset stored by saveListPosition; with
            // nothing stored it goes to row 0 at offset 0.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int position = prefs.getInt("listIndex", 0);
                int y = prefs.getInt("listTop", 0);
                getListView().setSelectionFromTop(position, y);
            }

            // A pending sync starts track 0 only if the service is stopped, or paused on a
            // different playlist; a service playing or paused on this playlist is left alone. The
            // flag is cleared either way once a playlist and a service exist.
            if (needsPlaylistSync && playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                boolean isAudioServicePlaying = playlist.matches(audioServicePlaylist);
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isAudioServicePlaying)) {
                    playTrack(0);
                }
                needsPlaylistSync = false;
            }
            refreshCacheStates();
        }
    }

    /**
     * Hand a freshly loaded playlist to the audio service, keeping the service's current track
     * selected when the service was already playing the same playlist.
     */
    void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.beginSync();
                // Callers set the playlist field to newPlaylist first; when the service's playlist
                // is not equal to it, the track position has to be carried over into the new
                // playlist.
                if (!audioServicePlaylist.isEqualTo(playlist)) {
                    // A service holding a playlist that does not match the new one keeps its own,
                    // and nothing is handed over.
                    if (!audioServicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept when it still points at the item the service
                    // is playing; otherwise the playing item is looked up in the new playlist,
                    // first as an item and then by URI. Example: service index 3, but the playing
                    // item now sits at 5 in the new playlist, gives position 5.
                    int position = audioServicePlaylist.getCurrentIndex();
                    if (position == -1
                            || !AudioItem.isSame(audioServicePlaylist.getItem(position),
                                audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            position = newPlaylist.indexOf(currentItem);
                            if (position == -1) {
                                position = newPlaylist.indexOfUri(currentItem.getUri());
                            }
                        } else {
                            position = -1;
                        }
                    }
                    // A position of -1, or one outside the new playlist, leaves the new playlist's
                    // current index as it was.
                    if (newPlaylist.isValidIndex(position)) {
                        newPlaylist.setCurrentIndex(position);
                    }
                }
                newPlaylist.setPlayerState(audioService.getState());
            }
            // Reached when the service has no playlist or the new one matches it; the new playlist
            // is handed over and the service told to refresh.
            audioService.setPlaylist(newPlaylist);
            audioService.refreshPlaylist();
        }
    }

    /**
     * Only SHUFFLE lights the shuffle icon; SEQUENTIAL and any other mode show it off.
     */
    void updateShuffleIndicator(PlayOrder playlistMode) {
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            switch (playlistMode) {
                case SEQUENTIAL:
                    shuffleView.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_indicator_shuffle_off));
                    break;
                case SHUFFLE:
                    shuffleView.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_indicator_shuffle_on));
                    break;
                default:
                    shuffleView.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_indicator_shuffle_off));
            }
        }
    }

    /**
     * Applies the mode to this screen's playlist and to the service's, persists its name under
     * PLAYLIST_MODE so getPlaylistMode reads it back, and shows the optional message.
     */
    private void setPlaylistMode(PlayOrder playlistMode, String userMessage) {
        Playlist currentPlaylist;
        if (playlist != null) {
            playlist.setPlaylistMode(playlistMode);
            // Switching to shuffle reshuffles at once; switching back to sequential only changes
            // the mode.
            if (playlistMode == PlayOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            currentPlaylist = audioService.getPlaylist();
        } else {
            currentPlaylist = null;
        }
        if (currentPlaylist != null) {
            currentPlaylist.setPlaylistMode(playlistMode);
            if (playlistMode == PlayOrder.SHUFFLE) {
                // The service's playlist is shuffled on its own only when its order differs from
                // this screen's just-shuffled one, or when there is no screen playlist; one with
                // the same order, such as the very same object, is not shuffled a second time.
                boolean samePlaylist = playlist != null ? !currentPlaylist.hasSameOrder(playlist) : true;
                if (samePlaylist) {
                    currentPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(playlistMode);
        SharedPreferences prefs = getSharedPreferences("com.obritra.Adan.beautiful.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", playlistMode.name());
                // commit writes to disk before returning.
                edit.commit();
            }
        }
        if (userMessage != null && userMessage.length() > 0) {
            showToast(userMessage);
        }
    }

    /**
     * Each of the three repeat modes has its own icon; any other value shows repeat off.
     */
    void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            switch (repeatMode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_indicator_repeat_off));
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_indicator_repeat_one));
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_indicator_repeat_all));
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_indicator_repeat_off));
            }
        }
    }

    /**
     * Sets the mode on the service and on this screen's playlist, redraws the indicator and
     * persists the mode name under REPEAT_MODE for getRepeatMode.
     */
    private void setRepeatMode(RepeatMode repeatMode, String userMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(repeatMode);
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getSharedPreferences("com.obritra.Adan.beautiful.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (userMessage != null && userMessage.length() > 0) {
            showToast(userMessage);
        }
    }

    /**
     * Null or empty messages are skipped; otherwise the single toast is created once and given the
     * new text, so each call replaces what is being shown.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    void updatePlayPauseButtons(boolean isPlaying) {
        // Pause is shown only while playing this screen's own playlist, play otherwise; when both
        // buttons exist exactly one of them is visible.
        boolean playing = isPlaying && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    boolean isTrackCached(String uri) {
        // True only when the cache service is bound, the URI is non-empty and the cache path
        // reported for it exists on disk; any other case counts as not cached.
        return audioCacheService != null && uri != null && uri.length() > 0
            && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Starts a cache state refresh of the playlist while the cache service is connected
     * (forceRefresh), replacing one still running.
     */
    void refreshCacheStates() {
        if (forceRefresh) {
            // Cancels any running refresh first, so a burst of state changes leaves only the
            // newest task running.
            clearCacheTasks();
            loadTask = new Audio74991_CacheRefreshTask();
            // The task is given this screen as its audio field before execute, since it keeps
            // running after this method returns.
            loadTask.audio = this;
            loadTask.execute();
        }
    }

    void clearCacheTasks() {
        if (loadTask != null) {
            // cancel(true) also allows the worker thread to be interrupted; the reference is
            // dropped so the next refresh starts a fresh task.
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    void clearInfoTasks() {
        // Forgets the info load and its item, so a later state save no longer records the item
        // under GettingTrackInfo.
        infoTask = null;
        pendingInfoItem = null;
    }

    void clearMetadata() {
        // Empties every field the track info dialog shows, so the next preparation hides each
        // optional section until fresh values are set.
        trackInfoTitle = null;
        trackInfoAlbum = null;
        trackInfoArtist = null;
        trackInfoYear = null;
        trackInfoShoutcast = null;
        trackInfoDescription = null;
    }

    /** No time of the last track info update is kept, so there is nothing to reset. */
    void resetLastInfoTime() {
    }

    /**
     * Play audio file.
     * 
     * @param position Position of item in the list (i.e. its position within the playlist).
     */
    void playTrack(int position) {
        if (playlist != null) {
            // The playlist is pointed at the chosen track before being handed to the service along
            // with the same index.
            playlist.setCurrentIndex(position);
        }
        // The list adapter must already be set; the item is read from it, and a null item starts
        // nothing.
        AudioItem audioItem = (AudioItem) getListAdapter().getItem(position);
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.refreshPlaylist();
                audioService.setAutoPlay(false);
                Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                i.putExtra("com.obritra.Adan.beautiful.extra.TRACK_INDEX", position);
                startService(i);
                // Dropping the cached title view makes updateSeekBar write the now-playing text
                // again, since it only sets the title when trackTitleView is null.
                trackTitleView = null;
                // Binding is started here when the service is not yet bound; once bound, only the
                // seek bar is refreshed.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(i, playbackConnection, BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    private void setTimeTotal(String timeTotal) {
        // The total-time view is found on first use; a layout without it is skipped silently.
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(timeTotal);
        }

    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException, and setAsSound, its only caller, receives just the three supported
     * constants.
     */
    private String getSoundTypeName(int type) {
        String name;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    void setTimeCurrent(String timeCurrent) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeCurrent);
        }
    }

    final void setTrackTitle(String text) {
        // The text is recorded before the view is touched, so statusText stays right even without
        // a title view and the receivers' comparisons and saved state still hold.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Starts a rebuild of the playlist by Audio74991_PlaylistManager from the track resource
     * arrays: a shell with the playlist id, stored modes and this class as owner becomes the
     * manager's current playlist, then the EXPAND intent names the arrays and the JSON file and
     * asks for a save afterwards.
     */
    final void expandPlaylist() {
        Intent i = new Intent("com.obritra.Adan.beautiful.Audio74991.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio74991_PlaylistManager.class);
        PlaylistBuilder builder = new PlaylistBuilder(this);
        Playlist expandedPlaylist = builder.setId("Audio74991/playlist_505278_503402_74991").setLoadMode(
            LoadMode.AUTOMATIC).setPlaylistMode(
            getPlaylistMode()).setRepeatMode(getRepeatMode()).setOwner(
            getClass().getName()).build();
        if (expandedPlaylist != null) {
            // The shell is set before the intent is sent, because the intent carries only resource
            // ids and the file name.
            Audio74991_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
            i.putExtra("com.obritra.Adan.beautiful.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio74991_track_files);
            i.putExtra("com.obritra.Adan.beautiful.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio74991_track_titles);
            i.putExtra("com.obritra.Adan.beautiful.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio74991_track_descriptions);
            i.putExtra("com.obritra.Adan.beautiful.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio74991_track_types);
            i.putExtra("com.obritra.Adan.beautiful.PlaylistManager.extra.FILENAME", "Audio74991_playlist.json");
            i.putExtra("com.obritra.Adan.beautiful.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(i);
            // The refresh spinner runs until PlaylistManagerReceiver sees PLAYLIST_EXPANDED or an
            // ERROR_EXPANDING status.
            showProgress();
        } else {
            // Without a shell the current playlist is shown as it is.
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            refreshList(getListView());
        }
    }

    /**
     * Get current repeat mode as stored in the preferences.
     * 
     * @return Repeat mode.
     */
    final RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.obritra.Adan.beautiful.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            // The preference has a default, so repeatMode is null only when no SharedPreferences
            // object comes back; then the playlist's mode, the service's mode or OFF is used, in
            // that order. A stored name that is not a RepeatMode makes valueOf throw
            // IllegalArgumentException.
            repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.getRepeatMode();
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Get current playlist mode as stored in the preferences.
     * 
     * @return Playlist mode.
     */
    final PlayOrder getPlaylistMode() {
        PlayOrder playlistMode = null;
        SharedPreferences prefs = getSharedPreferences("com.obritra.Adan.beautiful.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            // Same scheme as getRepeatMode, with SEQUENTIAL as both default and last fallback.
            playlistMode = PlayOrder.valueOf(prefs.getString(
                "PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name()));
        }
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.getPlaylistMode();
            } else if (audioService != null) {
                playlistMode = audioService.getPlaylistMode();
            } else {
                playlistMode = PlayOrder.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * Stores the first visible row and how far its top edge sits from the list's top, which
     * refreshList passes back to setSelectionFromTop; example: row 7 scrolled 12 pixels up is
     * stored as listIndex 7, listTop -12. These go to the activity's own preferences, unlike the
     * modes, which use the shared AudioActivity file.
     */
    private void saveListPosition() {
        int index = getListView().getFirstVisiblePosition();
        // With no child views the offset stays 0.
        View v = getListView().getChildAt(0);
        int y = 0;
        if (v != null) {
            y = v.getTop();
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putInt("listIndex", index);
                edit.putInt("listTop", y);
                // Player state and current track are stored only when a playlist exists.
                if (playlist != null) {
                    edit.putString("playerState", playlist.getPlayerState().name());
                    edit.putInt("currentTrack", playlist.getCurrentIndex());
                }
                edit.commit();
            }
        }
    }

    /**
     * True only when a service is present and its playlist matches this screen's; the receivers
     * and the controls use it to decide whether playback events concern this screen.
     */
    final boolean isPlayingPlaylist() {
        return audioService != null && playlist != null
            && playlist.matches(audioService.getPlaylist());
    }

    private boolean hasPhoneService() {
        // A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE blocks
        // the ringtone entry.
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Builds a plain-text ACTION_SEND intent. Before the service is prepared the text describes
     * this screen's current track; afterwards it uses the service's now-playing text, skipping the
     * no-track placeholder, plus the URI of a link item.
     */
    private Intent createShareIntent() {
        String trackText = "";
        if (audioService == null || !audioService.isPrepared()) {
            if (playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem audioItem = playlist.getCurrentItem();
                trackText = describeTrack(audioItem);
            }
        } else {
            String trackName = audioService.getNowPlayingText();
            if (trackName != null && trackName.length() > 0
                    && !trackName.equals(getString(R.string.no_track))) {
                trackText = getString(R.string.listening_to, trackName);
            }
            AudioItem audioItem = audioService.getCurrentItem();
            if (audioItem != null && audioItem.isLink()) {
                if (trackText.length() > 0) {
                    trackText += " ";
                }
                trackText += audioItem.getUri();
            }
        }
        // Empty text falls back to listening_to with the app name for the current theme.
        if (trackText.length() == 0) {
            trackText = getString(R.string.listening_to,
                AudioUiHelper.getAppName(this, themeId));
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, trackText);
        return intent;
    }

    /**
     * Shows the indeterminate spinner in place of the refresh item when the menu exists; otherwise
     * records the request so onCreateOptionsMenu can show it once the item is created.
     */
    private void showProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    final void hideProgress() {
        // Clears the spinner and any pending request, so a menu built later does not start it.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        progressPending = false;
    }

    final void updateSeekBar() {
        // Looked up again on each call, because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Seeking is disabled whenever the service is absent or playing another playlist.
            if (audioService == null || !isPlayingPlaylist()) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);
                // Before the player is prepared only the progress is reset; duration and times are
                // read from a prepared player only.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // A null title view means the title was dropped by playTrack or onStop or
                    // never found, so the now-playing text is written.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentDuration = audioService.getPosition();
                    // A position of -1 is shown as 0 and 0:00; the total time below treats a
                    // duration of -1 the same way.
                    if (currentDuration != -1) {
                        seekBar.setProgress(currentDuration);
                        setTimeCurrent(TimeFormatter.format(currentDuration));
                    } else {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }
                    int totalDuration = audioService.getDuration();
                    if (totalDuration != -1) {
                        setTimeTotal(TimeFormatter.format(totalDuration));
                    } else {
                        setTimeTotal("0:00");
                    }
                    // The next progress tick is scheduled only while playing; the seek bar runs it
                    // one second later on the UI thread.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new seek listener is attached on every call.
                seekBar.setOnSeekBarChangeListener(new Audio74991_PlaybackSeekBarListener(this));
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * The SAVE intent carries only the file name; the playlist itself reaches the manager as its
     * static current playlist, which must be set before the service is started.
     */
    final void savePlaylist() {
        Intent i = new Intent("com.obritra.Adan.beautiful.Audio74991.PlaylistManager.action.SAVE", null, this,
            Audio74991_PlaylistManager.class);
        i.putExtra("com.obritra.Adan.beautiful.PlaylistManager.extra.FILENAME", "Audio74991_playlist.json");
        Audio74991_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        ActivityTracker.onBackPressed(this);
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play re-sends this screen's playlist so the service plays it even if it held
                // another, starting from the playlist's current index, or 0 without a playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.refreshPlaylist();
                    Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    i.putExtra("com.obritra.Adan.beautiful.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                    i.putExtra("com.obritra.Adan.beautiful.extra.PLAYER_TYPE", 0);
                    startService(i);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Previous and next go through the service only while it plays this playlist;
                // otherwise the selection moves locally and the rows are redrawn without starting
                // playback.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(AdvanceReason.MANUAL);
                    BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle_box) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the stored mode.
                if (getPlaylistMode() == PlayOrder.SEQUENTIAL) {
                    setPlaylistMode(PlayOrder.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(PlayOrder.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat_box) {
                RepeatMode repeatMode = getRepeatMode();
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
                // step.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                        break;
                }
            }
        }

    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean handled = false;
        // The item id is the list row set by onCreateContextMenu and the group id names the
        // action; the row becomes a playlist index by adding listOffset.
        int position = item.getItemId();
        if (position != android.widget.AdapterView.INVALID_POSITION) {
            handled = true;
            position += listOffset;
            switch (item.getGroupId()) {
                // Download and play: uses the bound cache service directly, or starts
                // AudioCacheService with a DOWNLOAD intent and AUTOPLAY true when it is not bound.
                // Items that are not cacheable or are live streams are ignored.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable()
                                && !audioItem.getType().isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.getUri(), false, true);
                            } else {
                                Intent intent = new Intent(
                                    "com.obritra.Adan.beautiful.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.obritra.Adan.beautiful.extra.FROM_URI",
                                    audioItem.getUri());
                                intent.putExtra("com.obritra.Adan.beautiful.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Download only: as group 11, but without autoplay.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable()
                                && !audioItem.getType().isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.getUri(), false, false);
                            } else {
                                Intent intent = new Intent(
                                    "com.obritra.Adan.beautiful.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.obritra.Adan.beautiful.extra.FROM_URI",
                                    audioItem.getUri());
                                intent.putExtra("com.obritra.Adan.beautiful.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Cancel download needs a bound cache service; without one nothing happens.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.getUri());
                        }
                    }
                    break;
                // Both this group and the next start the chosen track.
                case 14:
                    playTrack(position);
                    break;
                case 15:
                    playTrack(position);
                    break;
                // Pause here and stop in the next group act only when the row is the current track
                // of the playlist the service is playing.
                case 16:
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.refreshPlaylist();
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass()));
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.refreshPlaylist();
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass()));
                        }
                    }
                    break;
                // Forget position: the current track of the playing playlist is also rewound to 0;
                // the cache service's stored progress for the URI is set to 0 when the service is
                // bound, and the rows are redrawn only when something was reset.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean reset = false;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.refreshPlaylist();
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            reset = true;
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position),
                                    0);
                            }
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position),
                                0);
                            reset = true;
                        }
                        if (reset) {
                            BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
                            if (listAdapter != null) {
                                listAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Ringtone, notification and alarm entries go through setAsSound only while their
                // feature switch is on.
                case 1:
                    if (ringtoneEnabled) {
                        setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                // Delete download uses the bound cache service, or starts AudioCacheService with a
                // DELETE intent when it is not bound.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audioItem.getUri());
                            } else {
                                Intent intent = new Intent(
                                    "com.obritra.Adan.beautiful.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.obritra.Adan.beautiful.extra.FROM_URI",
                                    audioItem.getUri());
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        setAsSound(position, RingtoneManager.TYPE_ALARM);
                    }
                    break;
                // Share sends a description of the chosen row, not of the playing track.
                case 4:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String trackText = describeTrack(audioItem);
                                if (trackText.length() == 0) {
                                    trackText = getString(R.string.listening_to,
                                        AudioUiHelper.getAppName(this, themeId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, trackText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // Track info stores the row's item and opens dialog 3, whose preparation in
                // onPrepareDialog starts the load.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.getType().isLiveStream();
                            pendingInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                default:
                    // Unknown groups are left to the superclass.
                    return super.onContextItemSelected(item);
            }
        }
        return handled ? handled : super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);
        // The controls layout is inflated into the stub before any control is looked up; if
        // inflation yields no view, the stub is hidden.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated layout keep its own id.
            viewStub.setInflatedId(View.NO_ID);
            View inflatedView = viewStub.inflate();
            if (inflatedView != null) {
                TextView title = (TextView) inflatedView.findViewById(R.id.track_title);
                if (title != null) {
                    try {
                        // parseColor throws IllegalArgumentException for a malformed colour
                        // string; the title then keeps its layout colour.
                        title.setTextColor(Color.parseColor("#bebebe"));
                    } catch (IllegalArgumentException iae) {
                    }
                }
            } else {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        View indicator = findViewById(R.id.indicator_shuffle_box);
        if (indicator != null) {
            indicator.setOnClickListener(this);
        }
        indicator = findViewById(R.id.indicator_repeat_box);
        if (indicator != null) {
            indicator.setOnClickListener(this);
        }
        // The theme is resolved only once; a theme already set keeps its value.
        if (themeId == -1) {
            themeId = AudioUiHelper.getThemeId(this);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            AudioUiHelper.setupActionBar(actionBar, false, themeHelper.resolveTheme(this, "classic"));
            AudioUiHelper.applyTheme(this, actionBar, themeId);
        }
        ListView lv = getListView();
        // Context menus are registered only on the list, which onCreateContextMenu relies on when
        // casting its menu info.
        registerForContextMenu(lv);
        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
            ImageLoader.loadImage(backgroundImage, getResources(),
                R.drawable.audio74991_background_image);
        }
        View backgroundFrosting = findViewById(R.id.background_frosting);
        if (backgroundFrosting != null) {
            int backgroundFrostingColor = 0x7F333333;
            backgroundFrosting.setBackgroundColor(backgroundFrostingColor);
        }
        boolean exists = false;
        // Restores the state written by onSaveInstanceState; exists is true when an info load was
        // pending or the info dialog was showing.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null) {
                exists = true;
            } else {
                exists = showingTrackInfo;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // onCreate never asks refreshList to start track 0 automatically.
        needsPlaylistSync = false;
        // A new load or direct build happens only when the manager is not already loading or
        // expanding; otherwise the running job's result arrives through the receiver registered in
        // onStart.
        if (!Audio74991_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio74991_track_types,
                R.array.Audio74991_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Expandable playlists are loaded from the stored file with a one-day limit,
                // 24*60*60*1000 = 86,400,000 ms; when track info was showing or loading, 0 is
                // passed instead.
                long maxAgeMillis = 24 * 60 * 60 * 1000;
                if (showingTrackInfo || exists) {
                    maxAgeMillis = 0;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // A non-expandable playlist is built at once from the resource arrays with the
                // stored modes and shown.
                PlaylistBuilder builder = new PlaylistBuilder(this);
                playlist = builder.setId("Audio74991/playlist_505278_503402_74991").setTracks(
                    this, R.array.Audio74991_track_files, R.array.Audio74991_track_titles,
                    R.array.Audio74991_track_descriptions, R.array.Audio74991_track_types).setLoadMode(
                    LoadMode.AUTOMATIC).setPlaylistMode(getPlaylistMode()).setRepeatMode(getRepeatMode())
                    .setOwner(getClass().getName()).build();
                refreshList(lv);
            }
        } else {
            // On a fresh start during a running job expandability is computed here; a recreated
            // screen keeps its restored values.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio74991_track_types, R.array.Audio74991_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion in progress shows the spinner, deferred until the menu exists.
            if (Audio74991_PlaylistManager.isExpanding(this)) {
                showProgress();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        ActivityTracker.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));
        ThemeApplier.apply(this);
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The cast relies on the menu coming from the list registered in onCreate. Each entry's
        // item id is the list row, and onContextItemSelected adds listOffset again.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int position = info.position + listOffset;
        // Rows outside the playlist get no entries beyond the superclass's.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.getTitle());
                menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone is offered only when the feature is on and the device has phone service,
            // the same check setAsSound makes.
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, info.position, 0, R.string.audio_context_menu_share);
            }
            // The cache groups handled by onContextItemSelected, for a remote file.
            if (audioItem != null && audioItem.isCacheable()) {
                menu.add(11, info.position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, info.position, 0, R.string.audio_context_menu_download);
                menu.add(13, info.position, 0, R.string.audio_context_menu_cancel_download);
                menu.add(18, info.position, 0, R.string.audio_context_menu_forget_position);
                menu.add(19, info.position, 0, R.string.audio_context_menu_delete_download);
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        // Dialog 0 is the about box, 2 the track info and 3 the loading progress; their content is
        // filled in onPrepareDialog.
        switch (id) {
            case 0:
                dialog = AboutDialogFactory.createAboutDialog(this);
                break;
            case 2:
                // OK and cancel on the info dialog both go to listeners holding this screen.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info,
                    null);
                dialog = new AlertDialog.Builder(this).setTitle(
                    R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(
                    android.R.string.ok, new Audio74991_ResetPlayFlagOnClickListener(this)).setOnCancelListener(
                    new Audio74991_ResetPlayFlagOnCancelListener(this)).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog is handled by a listener that receives this
                // screen.
                progressDialog.setOnCancelListener(
                    new Audio74991_CancelTrackInfoLoadOnCancelListener(this));
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share intent is built when the menu is created, so it reflects the track at that
        // moment.
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                ShareActionProvider actionProvider = (ShareActionProvider) shareItem.getActionProvider();
                if (actionProvider != null) {
                    actionProvider.setShareHistoryFileName("share_history.xml");
                    actionProvider.setShareIntent(createShareIntent());
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        inflater.inflate(R.menu.default_options_menu, menu);
        // The refresh item exists only when needRefreshAction is set; a spinner requested earlier
        // is shown now that the item is known.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showProgress();
            }
        } else {
            // Without the item refreshMenuItem stays null, so showProgress only records a pending
            // request.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        ActivityTracker.onDestroy(this);
        super.onDestroy();

        AudioService tempUnboundServiceRef = audioService;
        // The info load is cancelled, and the service handle, pending item and background
        // drawables are dropped from this screen.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Adds listOffset to turn the row into a playlist index; negative indexes are ignored.
        int playlistPosition = position + listOffset;
        if (playlistPosition >= 0) {
            playTrack(playlistPosition);
        }
        super.onListItemClick(l, v, position, id);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                // The scroll position is saved before expanding so refreshList can restore it when
                // the new playlist arrives.
                saveListPosition();
                expandPlaylist();
                result = true;
                break;
            case R.id.share:
                startActivity(createShareIntent());
                result = true;
                break;
            // The shuffle items leave result false, so they also reach
            // AudioUiHelper.handleMenuItem and then the superclass.
            case R.id.shuffle_mode_on:
                setPlaylistMode(PlayOrder.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(PlayOrder.SEQUENTIAL, null);
                break;
            // Repeat items apply only with a playlist; otherwise they fall through to the helper
            // and the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.goto_current_track:
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // The playlist index is turned back into a list row by subtracting listOffset.
                    getListView().setSelection(playlist.getCurrentIndex() - listOffset);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                result = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass()));
                }
                result = true;
                break;
        }
        if (!result) {
            if (AudioUiHelper.handleMenuItem(this, item)) {
                result = true;
            } else {
                result = super.onOptionsItemSelected(item);
            }
        }
        return result;
    }

    @Override
    protected void onPause() {
        ActivityTracker.onPause(this);
        super.onPause();
        // Saving on every pause lets refreshList restore the scroll position later.
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is refilled from the trackInfo fields on every show; each optional section
        // hides its heading, line and text when its field is null or empty.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A missing title shows the no-title string instead of hiding the title.
                    if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                        titleText.setText(getString(R.string.track_has_no_title));
                    } else {
                        titleText.setText(trackInfoTitle);
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll position is applied in a runnable posted to the UI
                            // thread, so it runs after the dialog content has been set.
                            scrollView.post(new Audio74991_ScrollToPositionRunnable(this, scrollView));
                        }
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the info load for pendingInfoItem with a loader chosen by item kind:
            // live streams, assets read through AssetManager, or other items over the network.
            AudioItem audioItem = pendingInfoItem;
            if (audioItem != null) {
                if (audioItem.getType().isLiveStream()) {
                    pendingInfoItem = audioItem;
                    StreamInfoLoadedHandler streamInfoLoadedHandler = new StreamInfoLoadedHandler(this, audioItem);
                    TrackInfoAsyncTask streamTask = new TrackInfoAsyncTask(streamInfoLoadedHandler);
                    infoTask = streamTask;
                    streamTask.execute(new String[]{audioItem.getUri()});
                } else {
                    pendingInfoItem = audioItem;
                    Audio74991_TrackInfoLoadedHandler trackInfoLoadedHandler = new Audio74991_TrackInfoLoadedHandler(this, audioItem);
                    if (audioItem.isAsset()) {
                        MetadataLoadTask metadataTask = new MetadataLoadTask(trackInfoLoadedHandler);
                        infoTask = metadataTask;
                        try {
                            String uriString = audioItem.getUri();
                            // A recreated screen can prepare this dialog before its expandable
                            // playlist arrives; then there is no folder.
                            String basePath = (playlist != null) ? playlist.getFolder() : null;
                            // A non-empty folder is prefixed to the asset path; example: folder
                            // audio and URI a.mp3 open audio/a.mp3.
                            if (basePath != null && !"".equals(basePath)) {
                                uriString = basePath + "/" + uriString;
                            }
                            AssetManager manager = getAssets();
                            AssetFileDescriptor urlFileDescriptor = manager.openFd(uriString);
                            metadataTask.execute(new AssetFileDescriptor[]{urlFileDescriptor});
                        } catch (IOException e) {
                            e.printStackTrace();
                            // When the asset cannot be opened, the load is forgotten and a
                            // fallback runnable is posted with the item.
                            clearInfoTasks();
                            if (handler != null) {
                                handler.post(new Audio74991_FallbackTrackInfoRunnable(this, audioItem));
                            }
                        }
                    } else {
                        NetworkTrackInfoTask networkTask = new NetworkTrackInfoTask(trackInfoLoadedHandler);
                        infoTask = networkTask;
                        networkTask.execute(new String[]{audioItem.getUri()});
                    }
                }
            } else {
                // With no pending item an error runnable is posted instead.
                if (handler != null) {
                    handler.post(new Audio74991_TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The submenu entries are checked from the stored modes, not from the playlist.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu shuffleMenu = item.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem shuffleMenuItem = shuffleMenu.findItem(getPlaylistMode() == PlayOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleMenuItem != null) {
                    shuffleMenuItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu repeatMenu = item.getSubMenu();
            if (repeatMenu != null) {
                int itemId;
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatMenuItem = repeatMenu.findItem(itemId);
                if (repeatMenuItem != null) {
                    repeatMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are reloaded: a last status of EXPANDED expands again, SAVED
        // loads the stored file with the one-day limit, and any other status changes nothing.
        if (playlistExpandable) {
            ActivityTracker.onRestart();
            PlaylistStatus readStatus = Audio74991_PlaylistManager.readStatus(this);
            if (readStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (readStatus == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The list state is kept until onResume applies it.
        savedListState = savedInstanceState.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (savedListState != null) {
            getListView().onRestoreInstanceState(savedListState);
            savedListState = null;
        }
        ActivityTracker.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys match those read back in onCreate and onRestoreInstanceState.
        savedListState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", savedListState);
        if (pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The info text scroll is written only while the info dialog shows.
        if (showingTrackInfo && trackInfoView != null) {
            View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScrollView != null) {
                trackInfoScrollY = trackInfoScrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        ActivityTracker.onStart(this);
        AudioUiHelper.updateActionBar(getSupportActionBar(), themeId);
        playerType = PodcastPreferences.getPlayerType(this);
        // The playback service is bound only when no binding exists or is in progress;
        // BIND_AUTO_CREATE creates it if needed.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent i = new Intent("com.obritra.Adan.beautiful.audio.action.START", null, this, AudioService.class);
            i.putExtra("com.obritra.Adan.beautiful.extra.PLAYER_TYPE", 0);
            bindService(i, playbackConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start and unbound in every onStop.
        bindService(new Intent(this, AudioCacheService.class), audioConnection, BIND_AUTO_CREATE);
        // Each receiver is registered only when its field is null; onStop unregisters them and
        // nulls the fields, so every start registers exactly one of each.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obritra.Adan.beautiful.broadcast.STATE_CHANGED");
            filter.addAction("com.obritra.Adan.beautiful.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.obritra.Adan.beautiful.broadcast.POSITION_CHANGED");
            filter.addAction("com.obritra.Adan.beautiful.broadcast.TRACK_CHANGED");
            filter.addAction("com.obritra.Adan.beautiful.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Audio74991$AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obritra.Adan.beautiful.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.obritra.Adan.beautiful.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new Audio74991$SetRingtoneReceiver(this);
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.obritra.Adan.beautiful.Audio74991.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.obritra.Adan.beautiful.Audio74991.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.obritra.Adan.beautiful.Audio74991.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.obritra.Adan.beautiful.Audio74991.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.obritra.Adan.beautiful.Audio74991.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Audio74991$PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Updates the seek bar right away; while the service is still absent this disables it.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved unless the manager is already saving or expanding it.
        if (playlistExpandable) {
            if (!Audio74991_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        // The cache refresh is cancelled and forceRefresh cleared around unbinding the cache
        // service, so no refresh starts while stopped.
        clearCacheTasks();
        unbindService(audioConnection);
        forceRefresh = false;
        // Both flags are reset so the next onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are dropped, so the next update looks them up again and updateSeekBar
        // rewrites the title.
        trackTitleView = null;
        seekBar = null;
        // Clears any spinner and pending spinner request.
        hideProgress();
        ActivityTracker.onStop(this);
    }

    @Override
    protected void onUserLeaveHint() {
        if (audioService != null) {
        }
    }

}
