/*
 * Shows a fixed playlist of audio tracks as a list with playback controls, and drives a separately
 * running audio service, a cache service and a playlist manager service through intents and
 * bindings. onCreate either builds the playlist from resource arrays or, when it is expandable,
 * asks the playlist manager to load or expand it. The manager's answers come back through the
 * playlist receiver, which calls applyPlaylist and refreshList. onStart binds both services and
 * registers the three receivers, and onStop undoes each of these, so broadcast-driven UI updates
 * only arrive between the two. Repeat and shuffle modes are kept in shared preferences and pushed
 * to both the local playlist and the service's playlist.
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

public class Audio74995 extends SherlockListActivity implements View.OnClickListener {

	/**
	 * Each receiver is created and registered in onStart, then unregistered and set to null in
	 * onStop, so null means it is not registered.
	 */
	private Audio74995$AudioServiceReceiver audioServiceReceiver;
	
	/**
	 * Listens for the ringtone service's results while the activity is started.
	 */
	private Audio74995$SetRingtoneReceiver setRingtoneReceiver;
	
	/**
	 * Receives the playlist manager's load, expand, save and error broadcasts while the activity
	 * is started.
	 */
	private Audio74995$PlaylistManagerReceiver playlistManagerReceiver;
	
	/**
	 * Stays -1 until onCreate asks AudioUiHelper for the theme. It is also used to look up the app
	 * name for share text.
	 */
	int themeId = -1;
	
	/**
	 * Read from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	
	/**
	 * Created once by showToast and reused, with its text replaced for each message.
	 */
	private Toast toast = null;
	
	/**
	 * playTrack and onStart bind only while this is false, and onStop sets it back to false after
	 * unbinding.
	 */
	boolean serviceConnected = false;
	
	/**
	 * Set just before each bindService call for the playback service, so onStart does not bind a
	 * second time; onStop clears it.
	 */
	private boolean bindRequested = false;
	
	/**
	 * These flags decide which context menu entries are added and which selected entries act.
	 * shareMenuEnabled decides whether the options menu keeps its share item.
	 */
	private boolean ringtoneEnabled = true;
	
	private boolean notificationEnabled = true;
	
	private boolean alarmEnabled = true;
	
	private boolean shareEnabled = true;
	
	private boolean shareMenuEnabled = true;
	
	/**
	 * The bound playback service, or null when it is not bound or after onDestroy; most methods
	 * check it before use.
	 */
	AudioService audioService;
	
	boolean cacheBound;
	
	/**
	 * The bound cache service, or null. When it is null, download and delete requests go to
	 * AudioCacheService as start intents instead, and isCached reports false.
	 */
	AudioCacheService cacheService;
	
	private ServiceConnection serviceConnection = new Audio74995_PlaybackServiceConnection(this);
	
	private ServiceConnection cacheConnection = new Audio74995_CacheServiceConnection(this);
	
	/**
	 * The list's own playlist. It can differ from the service's playlist, and isPlayingPlaylist
	 * compares the two with matches.
	 */
	Playlist playlist;
		
	boolean timeHidden = false;
	
	/**
	 * Inflated by onCreateDialog for dialog 2 and filled by onPrepareDialog.
	 */
	private View trackInfoView;
	
	/**
	 * Saved across recreation; onPrepareDialog fills dialog 2 only while this is true.
	 */
	boolean showingTrackInfo;
	
	/**
	 * The item whose info dialog 3 is loading. It is saved under GettingTrackInfo so a recreated
	 * activity can start the load again.
	 */
	AudioItem trackInfoItem;
	
	/**
	 * These track info fields are shown in dialog 2. They are saved and restored with the instance
	 * state and reset by clearTrackInfo.
	 */
	String trackTitle;
	
	String trackAlbum;
	
	String trackArtist;
	
	String trackYear;
	
	String trackShoutcast;
	
	String trackDescription;
	
	/**
	 * Scroll offset of the info dialog's text, captured in onSaveInstanceState.
	 */
	int scrollY;
	
	/**
	 * Created with the activity, so posted runnables run on the thread that constructed it.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Static, so one themer serves every instance.
	 */
	private static ActionBarThemer themer = new ActionBarThemer();
	
	/**
	 * The options menu's refresh item, or null when the menu has none or is not created yet; the
	 * progress view is set on it.
	 */
	private MenuItem refreshItem;
		
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is true for an expandable
	 * playlist.
	 */
	private boolean needsRefresh;
		
	/**
	 * Set when the playlist must come from the playlist manager instead of being built directly
	 * from resources. It is set in onCreate and saved across recreation.
	 */
	private boolean playlistExpandable;

	private int lastRotation = -1;
	
	/**
	 * The cache-state check in progress. refreshCacheStates cancels it before starting another,
	 * and onStop cancels and drops it.
	 */
	private ProgressTask progressTask;	
	
	/**
	 * The text last passed to setTrackTitle, kept even when the title view is missing. It is saved
	 * as StatusText and compared with the no-track string.
	 */
	String statusText;
	
	/**
	 * Set when progress was requested before the menu had a refresh item; onCreateOptionsMenu
	 * shows the progress view then.
	 */
	private boolean startProgressWhenReady;
	
	/**
	 * The running track info loader; onDestroy cancels it.
	 */
	LoadTask infoTask;
	
	/**
	 * Blinks the elapsed-time view while paused, through the visibility blinker bound to this
	 * activity.
	 */
	ControlsHelper controls = new ControlsHelper(new Audio74995_VisibilityBlinker(this));
	
	/**
	 * These views are looked up lazily by the setters. onStop clears trackTitleView so the next
	 * start looks it up again.
	 */
	TextView timeCurrentView;
    private TextView timeTotalView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private ImageView backgroundImage;
      
	
	/**
	 * When set, refreshList starts track 0 once if the service is stopped, or paused on another
	 * playlist; onCreate resets it.
	 */
	boolean needsSync;

	/**
	 * Reference to the activity's seek bar.
	 */
	SeekBar seekBar;
	
	/**
	 * Runnable that is called to update the SeekBar position.
	 */
    Runnable seekUpdater = new Audio74995_ProgressUpdater(this);

    /**
     * Added to a list position to get a playlist index, and subtracted to go back. For example,
     * offset 2 and position 3 give index 5.
     */
    private int playlistOffset;
    
    CacheStore cacheStore;

	/**
	 * Hands a newly loaded playlist to the audio service, carrying over the
	 * current track and the player state from the service's current playlist.
	 */
	void applyPlaylist(Playlist newPlaylist) {
		// Without a bound service there is nothing to hand over, and a null playlist is never
		// passed on.
		if (audioService == null || newPlaylist == null)
			return;
		
		// When the service holds no playlist, the new one is handed over without copying any index
		// or state.
		Playlist current = audioService.getPlaylist();
		if (current != null) {
			Playlist.beginSync();
			// If the service still holds the activity's previous playlist, its index needs no
			// mapping. Otherwise the new playlist must match the service's one; if it does not,
			// nothing is handed over and the service keeps what it has.
			if (!current.isEqualTo(playlist)) {
				if (!current.matches(newPlaylist))
					return;
				
				// Find the track that is playing now in the new playlist.
				int currentIndex = current.getCurrentIndex();
				// The service's index is trusted only when the item at it is the one the service
				// is playing. Otherwise the item is looked up in the new playlist, first by
				// identity and then by URI, and the index is -1 when nothing plays.
				if (currentIndex == -1 || !AudioItem.isSame(current.getItem(currentIndex), audioService.getCurrentItem())) {
					AudioItem nowPlaying = audioService.getCurrentItem();
					if (nowPlaying != null) {
						currentIndex = newPlaylist.indexOf(nowPlaying); 
						if (currentIndex == -1)
							currentIndex = newPlaylist.indexOfUri(nowPlaying.getUri());
					} else
						currentIndex = -1;
				}
				// An index that isValidIndex rejects, such as -1, leaves the new playlist's own
				// current index as it was.
				if (newPlaylist.isValidIndex(currentIndex))
					newPlaylist.setCurrentIndex(currentIndex);
			}
			
			// The service's player state is copied onto the new playlist whether or not the index
			// was.
			newPlaylist.setPlayerState(audioService.getState());
		}
		
		audioService.setPlaylist(newPlaylist);
		audioService.refreshPlaylist();
	}
	
	/**
	 * True only with a bound cache service, a non-empty URI and an existing file at the path the
	 * service gives for it. The file check runs on the calling thread.
	 */
	boolean isCached(String uri) {
		return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
	}
	
	/** Reconciles the cache states of the list's items in the background, replacing a check still running. */
	void refreshCacheStates() {
		if (progressTask != null)
			progressTask.cancel(true);
		// A new task is created each time, because an AsyncTask instance can be executed only
		// once.
		progressTask = new ProgressTask(this);
		progressTask.execute();
	}
	
	/**
	 * Makes trackNum current in the local playlist, hands that playlist to the service, and starts
	 * the service with the play action and the index. The item is read from the list adapter, so
	 * trackNum must be a valid adapter position. Nothing is sent when no item comes back or the
	 * service is unbound.
	 */
	private void playTrack(int trackNum) {
		if (playlist != null)
			playlist.setCurrentIndex(trackNum);
		
		AudioItem item = (AudioItem)getListAdapter().getItem(trackNum);
		if (item != null) {
			if (audioService != null) {
				// The playlist is handed over before the start intent, so the service plays from
				// the list the user tapped.
				audioService.setPlaylist(playlist);
				audioService.refreshPlaylist();
				audioService.setAutoPlay(false);
				Intent newIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				newIntent.putExtra("com.obritra.Adan.beautiful.extra.TRACK_INDEX", trackNum);
				startService(newIntent);
				// Clearing the cached view makes refreshSeekBar, once the track is prepared, write
				// the service's now-playing text into the title.
				trackTitleView = null;
				// Without a connection, the same intent also binds the service, and bindRequested
				// stops onStart from binding again.
				if (!serviceConnected) {
					bindRequested = true;
					bindService(newIntent, serviceConnection, Context.BIND_AUTO_CREATE);
				} else
					refreshSeekBar();
			}
		}
	}
	
	/**
	 * True when the service is bound, a local playlist exists and it matches the one the service
	 * holds. AudioServiceReceiver ignores every broadcast while this is false.
	 */
	final boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}
	
	/**
	 * Maps a RingtoneManager type to its display name. Any other type throws
	 * IllegalArgumentException, so only the three types used by the context menu may be passed.
	 */
	private String getRingtoneTypeName(int type) {
		String result = "";
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			result = getString(R.string.ringtone);
			break;
			
		case RingtoneManager.TYPE_NOTIFICATION:
			result = getString(R.string.notification_sound);
			break;
			
		case RingtoneManager.TYPE_ALARM:
			result = getString(R.string.alarm_sound);
			break;
			
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		
		return result;
	}
	
	/**
	 * Checks, in order, that external storage is mounted, a playlist is loaded, the index holds an
	 * item, the item is not a live stream and, for a ringtone, that the device has telephony. Each
	 * failed check shows its own long toast. Only when all pass does it start SetRingtoneService
	 * with the item, the playlist folder and the type.
	 */
	private void setAsRingtone(int trackNum, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(trackNum))
					item = playlist.getItem(trackNum);
				if (item != null) {
					if (item.getType().isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else {
						// A ringtone needs a phone; notification and alarm sounds are allowed
						// without one.
						if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent newIntent = new Intent(this, SetRingtoneService.class);
							newIntent.putExtra("com.obritra.Adan.beautiful.SetRingtoneService.AUDIO_ITEM", item);
							newIntent.putExtra("com.obritra.Adan.beautiful.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
							newIntent.putExtra("com.obritra.Adan.beautiful.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(newIntent);
						}
					}
				} else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			} else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Assumes telephony when no TelephonyManager is available; only PHONE_TYPE_NONE counts as
	 * none.
	 */
	private boolean hasTelephony() {
		boolean result = true;
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			switch (tm.getPhoneType()) {
			case TelephonyManager.PHONE_TYPE_NONE:
				result = false;
				break;
				
			default:
				break;
			}
		}
		return result;
	}
	
	/**
	 * Formats an item as the listening_to string around its title, followed by artist, album and
	 * year in parentheses, joined by commas and skipping empty ones. For example, title Intro with
	 * artist Band gives Intro (Band), and adding album Live gives Intro (Band, Live). A link also
	 * gets its URI after a space. An untitled item uses just its URI, or an empty string. A null
	 * item still returns listening_to with an empty argument.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlayingText = "";
		if (item != null) {
			nowPlayingText = item.getTitle();
			if (nowPlayingText != null && nowPlayingText.length() > 0) {
				String artist = item.getArtist();
				String album = item.getAlbum();
				String year = item.getYear();
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				
				if (hasArtist || hasAlbum || hasYear) {
					StringBuilder builder = new StringBuilder(nowPlayingText);
					builder.append(" (");
					
					if (hasArtist) {
						builder.append(artist);
						if (hasAlbum)
							builder.append(", ").append(album);
						if (hasYear)
							builder.append(", ").append(year);
					} else if (hasAlbum) {
						builder.append(album);
						if (hasYear)
							builder.append(", ").append(year);
					} else if (hasYear) {
						builder.append(year);
					}
					
					builder.append(")");
					nowPlayingText = builder.toString();
				}
				if (item.isLink()) {
					if (nowPlayingText.length() > 0)
						nowPlayingText += " ";
					nowPlayingText += item.getUri();
				}
			} else {
				String uri = item.getUri();
				if (uri != null && uri.length() > 0)
					nowPlayingText = item.getUri();
				else
					nowPlayingText = "";
			}
		}
		return getString(R.string.listening_to, nowPlayingText);
	}

	/**
	 * Prefers the prepared service's now-playing text, skipping the no-track text, and adds the
	 * URI of a link item. Without a prepared service it describes the local playlist's current
	 * item. The app name is the fallback when no text results.
	 */
	private Intent createShareIntent() {
		String playerText = "";
		if (audioService != null && audioService.isPrepared()) {
			String str = audioService.getNowPlayingText();
			
			if (str != null) {
				if (str.length() > 0 && !str.equals(getString(R.string.no_track)))
					playerText = getString(R.string.listening_to, str);
			}
			
			AudioItem item = audioService.getCurrentItem();
			// The URI is added even when there was no now-playing text, so the share text can be
			// the URI alone.
			if (item != null && item.isLink()) {
				if (playerText.length() > 0)
					playerText += " ";
				playerText += item.getUri();
			}
		} else {
			if (playlist != null && playlist.getCurrentIndex() != -1)
				playerText = buildNowPlayingText(playlist.getCurrentItem());
		}
		if (playerText.length() == 0)
			playerText = getString(R.string.listening_to, AudioUiHelper.getAppName(this, themeId));
		
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		sendIntent.putExtra(Intent.EXTRA_TEXT, playerText);
		return sendIntent;
	}
		
	/**
	 * The playlist is published through the manager's static slot before the SAVE intent is sent,
	 * so it is in place when the intent is handled. Load and expand use the same file name.
	 */
	final void savePlaylist() {
		Intent intent = new Intent("com.obritra.Adan.beautiful.Audio74995.PlaylistManager.action.SAVE", null, this, Audio74995_PlaylistManager.class);
		intent.putExtra("com.obritra.Adan.beautiful.PlaylistManager.extra.FILENAME", "Audio74995_playlist.json");
		Audio74995_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	/**
	 * Remembers the list scroll position and the playlist's current track.
	 */
	private void savePlaybackPosition() {		
		// The first visible row and its pixel offset from the top are saved together, and
		// refreshList restores both with setSelectionFromTop. An empty list stores offset 0.
		int listPos = getListView().getFirstVisiblePosition();
		View view = getListView().getChildAt(0);
		int listTop = view == null ? 0 : view.getTop();
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", listPos);
				editor.putInt("listTop", listTop);
				if (playlist != null) {
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				// commit writes synchronously, so the values are stored before this method
				// returns.
				editor.commit();
			}
		}
	}
	
	/**
	 * The list state from the last save or restore; onResume applies it once and then clears it.
	 */
	private Parcelable listState;
	
	/**
	 * Shows the local playlist in the list, creating the adapter the first time and swapping its
	 * playlist afterwards. It then scrolls back to the position saved in preferences. Nothing
	 * happens when the list is null.
	 */
	void refreshList(ListView list) {
		PlaylistAdapter adapter;
		if (list != null) {
			if (getListAdapter() == null) {
				adapter = new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio74995);					
				setListAdapter(adapter);
			} else {
				adapter = (PlaylistAdapter)getListAdapter();
				if (adapter != null)
					adapter.setPlaylist(playlist);
			}
			
			// The saved scroll position is applied on every call, not only the first, so a
			// reloaded playlist keeps the user's place.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			int listIndex = 0;
			int listTop = 0;
			if (prefs != null) {
				listIndex = prefs.getInt("listIndex", 0);
				listTop = prefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(listIndex, listTop);	
			}
			
			// needsSync is cleared only when a playlist and a service are both present, so a
			// pending sync waits for both.
			if (needsSync && playlist != null && audioService != null) {
				boolean isPlayingPlaylist = playlist.matches(audioService.getPlaylist());
				// Track 0 starts when the service is stopped, or paused on a different playlist. A
				// playing service, or one paused on this playlist, is left alone.
				if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist))
					playTrack(0); 
				needsSync = false;
			}
		}
	}
	
	/**
	 * Looks the seek bar up again on each call and syncs it with the service. The bar is disabled
	 * unless this playlist is playing. Otherwise it is enabled, with the track's duration as
	 * maximum and the current position as progress. A position or duration of -1 shows as 0:00.
	 */
	final void refreshSeekBar() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if(this.seekBar != null) {
            if(this.audioService == null || !this.isPlayingPlaylist()) {
                this.seekBar.setEnabled(false);
            } else {
                this.seekBar.setEnabled(true);
                if(this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    if(this.trackTitleView == null) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int time = this.audioService.getPosition();
                    if(time != -1) {
                        this.seekBar.setProgress(time);
                        this.setCurrentTime(TimeFormatter.format(time));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }

                    time = this.audioService.getDuration();
                    if(time != -1) {
                        this.setTotalTime(TimeFormatter.format(time));
                    } else {
                        this.setTotalTime("0:00");
                    }

                    // The updater is posted only while playing, to run one second after this call.
                    if(this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(seekUpdater, 1000);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // A fresh listener is set on each call, and the buttons follow the service's
                // playing state.
                this.seekBar.setOnSeekBarChangeListener(new SeekBarChangeListener(this));
                this.updatePlayButtons(this.audioService.isPlaying());
            }
        }
    }

	void updatePlayButtons(boolean isPlaying) {
        // Pause shows only when playback is on and this activity's playlist is the service's;
        // otherwise play shows. Once both buttons are found, exactly one of them is visible.
        boolean isPlayingPlaylist = isPlaying && this.isPlayingPlaylist();
        if(this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            if(isPlayingPlaylist) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            if(isPlayingPlaylist) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

	/**
	 * Asks the playlist manager to build the full playlist from the resource arrays. The result
	 * comes back to PlaylistManagerReceiver as PLAYLIST_EXPANDED or as an error broadcast.
	 */
	final void expandPlaylist() {
		Intent intent = new Intent("com.obritra.Adan.beautiful.Audio74995.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio74995_PlaylistManager.class);
		
		// A playlist with the same id and the current modes, but built without setTracks, is
		// published through the manager's static slot before the intent is sent.
		PlaylistBuilder builder = new PlaylistBuilder(this);
		Playlist expanded = builder.setId("Audio74995/playlist_505278_503402_74995")
			.setLoadMode(LoadMode.AUTOMATIC)
			.setPlaylistMode(getPlaylistMode())
			.setRepeatMode(getRepeatMode())
			.setOwner(getClass().getName())
			.build();
		
		if (expanded != null) {
			Audio74995_PlaylistManager.setCurrentPlaylist(expanded);
			intent.putExtra("com.obritra.Adan.beautiful.PlaylistManager.extra.FILES_RES_ID", R.array.Audio74995_track_files);
			intent.putExtra("com.obritra.Adan.beautiful.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio74995_track_titles);
			intent.putExtra("com.obritra.Adan.beautiful.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio74995_track_descriptions);
			intent.putExtra("com.obritra.Adan.beautiful.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio74995_track_types);
			intent.putExtra("com.obritra.Adan.beautiful.PlaylistManager.extra.FILENAME", "Audio74995_playlist.json");
			// The manager is asked to save the expanded playlist itself, which is why the
			// receiver's expanded branch does not call savePlaylist.
			intent.putExtra("com.obritra.Adan.beautiful.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			
			// The progress view stays until the receiver calls hideProgressAction.
			showProgressAction();
		} else {
			// If the builder returns null, the list is redrawn with the current playlist instead.
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			refreshList(getListView());
		}
	}
	
	/**
	 * Removes the progress view and also drops any deferred request, so a menu created later does
	 * not show it.
	 */
	final void hideProgressAction() {
		if (refreshItem != null)
			refreshItem.setActionView(null);
		startProgressWhenReady = false;
	}
	
	/**
	 * Shows the indeterminate progress view on the refresh item, or defers it until
	 * onCreateOptionsMenu finds one.
	 */
	private void showProgressAction() {
		if (refreshItem != null) {
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		} else
			startProgressWhenReady = true;
	}
	
	/**
	 * Sets the specified text in the top bar of the activity.
	 * @param value
	 */
	final void setTrackTitle(String value) {
		statusText = value;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(value);
	}
	
	/**
	 * The view is looked up once and cached; nothing is shown if the layout has no total-time
	 * view.
	 */
	private void setTotalTime(String text) {
		if (timeTotalView == null)
			timeTotalView = (TextView)findViewById(R.id.time_total);
		if (timeTotalView != null)
			timeTotalView.setText(text);
	}
	
	void setCurrentTime(String text) {
		if (timeCurrentView == null)
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setText(text);
	}
	
	/**
	 * Ignores null and empty text.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}
	
	/**
	 * Reads the saved repeat mode from the shared preferences file, defaulting to OFF. A stored
	 * name that is not a RepeatMode constant makes valueOf throw. valueOf never returns null, so
	 * the fallback below runs only when no preferences object is returned.
	 */
	final RepeatMode getRepeatMode() {
		RepeatMode mode = null;
		SharedPreferences prefs = getSharedPreferences("com.obritra.Adan.beautiful.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}
		
		// Fall back on the playlist's or the service's mode if none was read.
		if (mode == null) {
			if (playlist != null)
				mode = playlist.getRepeatMode();
			else if (audioService != null)
				mode = audioService.getRepeatMode();
			else
				mode = RepeatMode.OFF;
		}
		
		return mode;
	}
	
	/**
	 * Works like getRepeatMode, but for the play order and with SEQUENTIAL as the default.
	 */
	final PlayOrder getPlaylistMode() {
		PlayOrder mode = null;
		SharedPreferences prefs = getSharedPreferences("com.obritra.Adan.beautiful.AudioActivity", MODE_PRIVATE);
		if (prefs != null)
			mode = PlayOrder.valueOf(prefs.getString("PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name()));
		
		if (mode == null) {
			if (playlist != null)
				mode = playlist.getPlaylistMode();
			else if (audioService != null)
				mode = audioService.getPlaylistMode();
			else
				mode = PlayOrder.SEQUENTIAL;
		}
		return mode;
	}
	
	/**
	 * Applies the mode to the service, the local playlist and the indicator, saves it under
	 * REPEAT_MODE, and shows status as a toast when given. mode must not be null, because its name
	 * is stored.
	 */
	private void setRepeatMode(RepeatMode mode, String status) {
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.setRepeatMode(mode);
		
		updateRepeatIndicator(mode);
		
		SharedPreferences prefs = getSharedPreferences("com.obritra.Adan.beautiful.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		
		if (status != null && status.length() > 0)
			showToast(status);
	}
	
	/**
	 * Sets the order on the local playlist, shuffling it when SHUFFLE, then sets it on the
	 * service's playlist. It saves the order under PLAYLIST_MODE and shows status when given.
	 */
	private void setShuffleMode(PlayOrder mode, String status) {
		if (playlist != null) {
			playlist.setPlaylistMode(mode);
			if (mode == PlayOrder.SHUFFLE)
				playlist.shuffle();
		}
		
		Playlist computedList = null;
		if (audioService != null)
			computedList = audioService.getPlaylist();
		// The service's copy is shuffled on its own only when its order differs from this
		// activity's, or there is no local playlist.
		if (computedList != null) {
			computedList.setPlaylistMode(mode);
			if (mode == PlayOrder.SHUFFLE) {
				if (playlist != null) {
					if (!computedList.hasSameOrder(playlist))
						computedList.shuffle();
				} else
					computedList.shuffle();
			}
		}

		updateShuffleIndicator(mode);		

		SharedPreferences prefs = getSharedPreferences("com.obritra.Adan.beautiful.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		
		if (status != null && status.length() > 0)
			showToast(status);
	}
	
	/**
	 * Picks the repeat icon for the mode, showing the off icon for any other value. Nothing
	 * happens when the layout has no indicator.
	 */
	void updateRepeatIndicator(RepeatMode mode) {
		ImageView image = (ImageView)findViewById(R.id.indicator_repeat);
		if (image != null) {
			switch (mode) {
			case OFF:
				image.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;

			case ONE_TRACK:
				image.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
				break;
				
			case ALL_TRACKS:
				image.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
				break;
				
			default:
				image.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			}
		}
	}
	
	/**
	 * Picks the shuffle icon for the order, showing the off icon for any other value.
	 */
	void updateShuffleIndicator(PlayOrder mode) {
		ImageView image = (ImageView)findViewById(R.id.indicator_shuffle);
		if (image != null) {
			switch (mode) {
			case SEQUENTIAL:
				image.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
				
			case SHUFFLE:
				image.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
				break;
				
			default:
				image.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// The tracker is told before super, which may finish the activity.
		ActivityTracker.onBackPressed(this);
		super.onBackPressed();
	}
	
	/**
	 * Handles the control buttons and the two mode indicators.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			switch (v.getId()) {
			case R.id.play:
				// Play hands the local playlist to the service and starts it at the playlist's
				// current index, or at 0 when there is no playlist.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.refreshPlaylist();
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.obritra.Adan.beautiful.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.obritra.Adan.beautiful.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
				break;
				
			case R.id.pause:
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
				
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));					
				}
				break;
				
			// When the service plays another playlist or none, prev and next only move the local
			// selection and redraw the list; no playback starts.
			case R.id.prev:
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));					
				} else {
					if (playlist != null) {
						playlist.previous();
						BaseAdapter adapter = (BaseAdapter)getListAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					} else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
				
			case R.id.next:
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));					
				} else {
					if (playlist != null) {
						playlist.next(AdvanceReason.MANUAL);
						BaseAdapter adapter = (BaseAdapter)getListAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					} else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
				
			case R.id.indicator_shuffle_box:
				// Shuffle toggles between the two orders.
				if (getPlaylistMode() == PlayOrder.SEQUENTIAL)
					setShuffleMode(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				break;
				
			case R.id.indicator_repeat_box:
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
				// step.
				RepeatMode mode = getRepeatMode();
				switch (mode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
				break;
			}
		}
	}
	
	/**
	 * The item id holds the list position given in onCreateContextMenu, and the group id holds the
	 * action. Each handled group returns true even when its action is switched off or finds no
	 * item. Unknown groups go to super.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean result;
		int itemId = item.getItemId();
		if (itemId != -1) {
			// The offset turns the list position back into a playlist index.
			int index = playlistOffset + itemId;
			switch (item.getGroupId()) {
			case 1: // Set as Ringtone
				if (ringtoneEnabled)
					setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
				break;
				
			case 2: // Set as Notification Sound
				if (notificationEnabled)
					setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
				
			case 3: // Set as Alarm Sound
				if (alarmEnabled)
					setAsRingtone(index, RingtoneManager.TYPE_ALARM);
				break;
				
			case 4: // Share...
				if (shareEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							String playerText = buildNowPlayingText(audioItem);
							if (playerText.length() == 0)
								playerText = getString(R.string.listening_to, AudioUiHelper.getAppName(this, themeId));
							
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, playerText);
						} else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					} else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					if (shareIntent != null)
						startActivity(shareIntent);
				}
				break;
				
			case 6: // Show Track Info
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						audioItem.getType().isLiveStream();
						trackInfoItem = audioItem;
						showDialog(3);
					}
				}
				break;
				
			// Download actions apply only to cacheable items that are not live streams. With no
			// bound cache service, the request goes to AudioCacheService as a start intent
			// carrying the URI and the autoplay flag.
			case 11: // Download and play
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.getType().isLiveStream()) {
						if (cacheService != null) {
							// The last argument differs from the plain download below in the same
							// way the AUTOPLAY extra does.
							cacheService.startDownload(audioItem.getUri(), false, true);
						} else {
							startService(new Intent("com.obritra.Adan.beautiful.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class)
								.putExtra("com.obritra.Adan.beautiful.extra.FROM_URI", audioItem.getUri())
								.putExtra("com.obritra.Adan.beautiful.extra.AUTOPLAY", true));
						}
					}
				}
				break;
				
			case 12: // Download
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.getType().isLiveStream()) {
						if (cacheService != null) {
							cacheService.startDownload(audioItem.getUri(), false, false);
						} else {
							startService(new Intent("com.obritra.Adan.beautiful.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class)
								.putExtra("com.obritra.Adan.beautiful.extra.FROM_URI", audioItem.getUri())
								.putExtra("com.obritra.Adan.beautiful.extra.AUTOPLAY", false));
						}
					}
				}
				break;
				
			case 13: // Cancel download
				// Cancelling needs a bound cache service; there is no intent fallback.
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null)
						cacheService.cancelDownload(audioItem.getUri());
				}
				break;
				
			case 14: // Play
				playTrack(index);
				break;
				
			case 15: // Play
				playTrack(index);
				break;
				
			case 16: // Pause
				// Pause and stop act only on the track the service is playing from this playlist.
				if (audioService != null && playlist != null) {
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.refreshPlaylist();
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
				}
				break;
				
			case 17: // Stop
				if (audioService != null && playlist != null) {
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.refreshPlaylist();
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
				}
				break;
				
			case 18: // Forget Resume Position
				// For the current track, the service also seeks to 0. For any other track only the
				// stored progress is reset, and only when the cache service is bound.
				if (audioService != null && playlist != null) {
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.refreshPlaylist();
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						
						if (cacheService != null)
							cacheService.setProgress(playlist.getUri(index), 0);
						
						BaseAdapter adapter = (BaseAdapter)getListAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					} else if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(index), 0);
						BaseAdapter adapter = (BaseAdapter)getListAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
				
			case 19: // Delete Download
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						// Deleting falls back on a DELETE start intent when the cache service is
						// unbound.
						if (cacheService != null) {
							cacheService.deleteItem(audioItem.getUri());
						} else {
							startService(new Intent("com.obritra.Adan.beautiful.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class)
								.putExtra("com.obritra.Adan.beautiful.extra.FROM_URI", audioItem.getUri()));
						}
					}
				}
				break;
				
			default:
				return super.onContextItemSelected(item);
			}
			result = true;
		} else {
			result = super.onContextItemSelected(item);
		}
		return result;
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.audio_list);
		
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			// The controls layout replaces the stub before any of its buttons are looked up below.
			stub.setLayoutResource(R.layout.music_controls);
			// The inflated layout keeps its own root id instead of taking a new one.
			stub.setInflatedId(View.NO_ID);
			View view = stub.inflate();
			if (view != null) {
				TextView title = (TextView)view.findViewById(R.id.track_title);
				if (title != null) {
					try {
						// parseColor throws IllegalArgumentException on a bad color string; that
						// is swallowed, so the title keeps its default color.
						title.setTextColor(Color.parseColor("#bebebe"));
					} catch (IllegalArgumentException iae) {
						// Do nothing
					}
				}
			} else
				stub.setVisibility(View.GONE);
		}
		
		// The play and pause buttons are cached in fields for updatePlayButtons; prev and next are
		// only wired to onClick.
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);				
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		
		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null)
			button.setOnClickListener(this);
		
		button = (ImageButton)findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		
		View view = findViewById(R.id.indicator_shuffle_box);
		if (view != null)
			view.setOnClickListener(this);
		
		view = findViewById(R.id.indicator_repeat_box);
		if (view != null)
			view.setOnClickListener(this);
		
		if (themeId == -1)
			themeId = AudioUiHelper.getThemeId(this);
		
		ActionBar bar = getSupportActionBar();
		if (bar != null) {
			AudioUiHelper.setupActionBar(bar, false, themer.resolveTheme(this, "classic"));
			AudioUiHelper.applyTheme(this, bar, themeId);
		}
		
		ListView list = getListView();
		// The list's context menu is built in onCreateContextMenu.
		registerForContextMenu(list);

		backgroundImage = (ImageView)findViewById(R.id.background_image);
		if (backgroundImage != null)					
			ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.audio74995_background_image);

		View frosting = findViewById(R.id.background_frosting);
		if (frosting != null)
			frosting.setBackgroundColor(0x7F333333);
		
		boolean wasShowingTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// Force the info dialog to redisplay, even though it's no longer showing
			wasShowingTrackInfo = trackInfoItem != null ? true : showingTrackInfo;
			
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Restoring statusText through setTrackTitle puts the last title back on screen at
			// once.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
						
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		needsSync = false;
				
		// When the manager is idle, an expandable playlist is loaded from its saved file.
		// Otherwise the playlist is built directly from the resource arrays and shown.
		if (!Audio74995_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio74995_track_types, R.array.Audio74995_track_files);
			if (playlistExpandable) {
				needsRefresh = true;
				
				// The max age is 0 while track info is being restored, and 86400000 ms, which is
				// 24 hours, otherwise. The answer is handled by PlaylistManagerReceiver.
				loadPlaylist(wasShowingTrackInfo || showingTrackInfo ? 0L : 86400000L);
			} else {
				PlaylistBuilder builder = new PlaylistBuilder(this);
				playlist = builder.setId("Audio74995/playlist_505278_503402_74995")
					.setTracks(this, R.array.Audio74995_track_files, R.array.Audio74995_track_titles, R.array.Audio74995_track_descriptions, R.array.Audio74995_track_types)
					.setLoadMode(LoadMode.AUTOMATIC)
					.setPlaylistMode(getPlaylistMode())
					.setRepeatMode(getRepeatMode())
					.setOwner(getClass().getName())
					.build();
				refreshList(list);
			}
		} else {
			// While the manager is busy, a fresh start only works out whether the playlist is
			// expandable; a recreated activity keeps its saved flags.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio74995_track_types, R.array.Audio74995_track_files);
				needsRefresh = playlistExpandable;
			}
			
			// Show the progress action if the playlist manager is still working.
			if (Audio74995_PlaylistManager.isExpanding(this))
				showProgressAction();
		}
								
		// The volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		ActivityTracker.onCreate(this, (LinearLayout)findViewById(R.id.contentLayout));
		ThemeApplier.apply(this);
					
		// The display rotation at creation is kept in lastRotation.
		WindowManager manager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		if (manager != null) {
			Display display = manager.getDefaultDisplay();
			if (display != null)
				lastRotation = display.getRotation();
		}
	}
	
	/**
	 * Clears the info of the last track info request.
	 */
	void clearTrackInfo() {
		trackTitle = trackAlbum = trackArtist = trackYear = trackShoutcast = trackDescription = null;
	}
	
	/**
	 * Asks the playlist manager to load the saved playlist file, passing timeout as the
	 * MAX_AGE_MILLISECS extra. PlaylistManagerReceiver handles the LOADED or NOT_LOADED answer,
	 * and NOT_LOADED leads to expandPlaylist.
	 */
	private void loadPlaylist(long timeout) {
		Intent intent = new Intent("com.obritra.Adan.beautiful.Audio74995.PlaylistManager.action.LOAD", null, this, Audio74995_PlaylistManager.class);
		intent.putExtra("com.obritra.Adan.beautiful.PlaylistManager.extra.FILENAME", "Audio74995_playlist.json");
		intent.putExtra("com.obritra.Adan.beautiful.PlaylistManager.extra.MAX_AGE_MILLISECS", timeout);
		startService(intent);
	}
	
	/**
	 * Each entry's item id is the list position, not the playlist index; onContextItemSelected
	 * adds playlistOffset again. No entries are added for an invalid index. The info entry needs
	 * an item, the ringtone entry needs a phone, and the cache entries need a cacheable item.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		int index = info.position;
		index += playlistOffset;
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.getTitle());
				menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
			} else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			
			if (ringtoneEnabled && hasTelephony())
				menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
			
			if (notificationEnabled)
				menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
			
			if (alarmEnabled)
				menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
			
			if (shareEnabled)
				menu.add(4, info.position, 0, R.string.audio_context_menu_share);
			
			// The cache groups handled by onContextItemSelected, for a remote file.
			if (item != null && item.isCacheable()) {
				menu.add(11, info.position, 0, R.string.audio_context_menu_download_and_play);
				menu.add(12, info.position, 0, R.string.audio_context_menu_download);
				menu.add(13, info.position, 0, R.string.audio_context_menu_cancel_download);
				menu.add(18, info.position, 0, R.string.audio_context_menu_forget_position);
				menu.add(19, info.position, 0, R.string.audio_context_menu_delete_download);
			}
		}
	}
	
	/**
	 * Builds dialog 0 as the about box, dialog 2 as the track info view with OK and cancel
	 * listeners, and dialog 3 as an indeterminate progress dialog whose loading starts in
	 * onPrepareDialog. Other ids go to super.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 0:
			dialog = AboutDialogFactory.createAboutDialog(this);
			break;
						
		case 2:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			LayoutInflater factory = LayoutInflater.from(this);
			trackInfoView = factory.inflate(R.layout.audio_track_info, null);
			builder.setTitle(R.string.track_info_dialog_title);
			builder.setView(trackInfoView);
			builder.setPositiveButton(android.R.string.ok, new TrackInfoOkListener(this));
			builder.setOnCancelListener(new TrackInfoCancelListener(this));
			dialog = builder.create();
			break;
		
		case 3:
			dialog = new ProgressDialog(this);
			((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
			((ProgressDialog)dialog).setIndeterminate(true);
			((ProgressDialog)dialog).setOnCancelListener(new TrackInfoProgressCancelListener(this));
			break;
			
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}
	
	/**
	 * The share intent is built once here, so it describes what was playing when the menu was
	 * created.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				ShareActionProvider shareProvider = (ShareActionProvider)item.getActionProvider();				
				if (shareProvider != null) {
					shareProvider.setShareHistoryFileName("share_history.xml");
					shareProvider.setShareIntent(createShareIntent());
				}
			}
		} else
			menu.removeItem(R.id.share);
		
		inflater.inflate(R.menu.default_options_menu, menu);

		// A progress request made before the menu existed is shown now that the refresh item is
		// known.
		if (needsRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				showProgressAction();
		} else {			
			// Without a refresh action the field is cleared, so showProgressAction defers instead.
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
			
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Cancels the info loader, drops the service reference and releases the background image's
	 * drawables.
	 */
	@Override
	protected void onDestroy() {
		ActivityTracker.onDestroy(this);
		super.onDestroy();

		AudioService s = audioService;
		
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
			
		trackInfoItem = null;
		audioService = null;
						
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The position is shifted by the offset, and negative results are ignored.
		int trackNum = position + playlistOffset;
		if (trackNum >= 0)
			playTrack(trackNum);
		super.onListItemClick(l, v, position, id);
	}
	
	/**
	 * Items that leave result false, which are the shuffle choices and the repeat choices when
	 * there is no playlist, also go on to AudioUiHelper and then to super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		case R.id.stop:
			if (audioService != null)
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			result = true;
			break;
		case R.id.refresh:
			savePlaybackPosition();
			expandPlaylist();
			result = true;
			break;
			
		case R.id.share:
			startActivity(createShareIntent());
			result = true;
			break;
			
		case R.id.shuffle_mode_on:
			setShuffleMode(PlayOrder.SHUFFLE, null);
			result = false;
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(PlayOrder.SEQUENTIAL, null);
			result = false;
			break;
			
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
			// The list row is the current index minus the offset; with no current track, a toast
			// says so.
			if (playlist != null && playlist.getCurrentIndex() != -1)
				getListView().setSelection(playlist.getCurrentIndex() - playlistOffset);
			else
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			
			result = true;
			break;
		}
		
		if (!result && AudioUiHelper.handleMenuItem(this, item))
			result = true;
		
		if (!result)
			result = super.onOptionsItemSelected(item);
		
		return result;
	}

	@Override
	protected void onPause() {
		ActivityTracker.onPause(this);
		
		super.onPause();
		
		// Saving here keeps the scroll position and the track for refreshList on the next start.
		savePlaybackPosition();
		
		// Clears the flag that onRetainNonConfigurationInstance sets.
		retainingConfig = false;
	}
	
	/**
	 * Fills dialog 2 from the saved track fields; for dialog 3 it starts the loader that fits the
	 * item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView txt = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (txt != null) {
						if (trackTitle != null && trackTitle.length() > 0) 
							txt.setText(trackTitle);
						else
							txt.setText(getString(R.string.track_has_no_title));
					}
					
					View line = trackInfoView.findViewById(R.id.artist_heading);
					View divider = trackInfoView.findViewById(R.id.artist_line);
					TextView text = (TextView)trackInfoView.findViewById(R.id.artist_text);
					// Each optional field shows its heading, divider and text only when it is
					// non-empty, and hides all three otherwise, so an earlier track's values do
					// not linger.
					if (trackArtist != null && trackArtist.length() > 0) {
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (divider != null)
							divider.setVisibility(View.VISIBLE);
						if (text != null) {
							text.setText(trackArtist);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (line != null)
							line.setVisibility(View.GONE);
						if (divider != null)
							divider.setVisibility(View.GONE);
						if (text != null)
							text.setVisibility(View.GONE);
					}
					
					line = trackInfoView.findViewById(R.id.album_heading);
					divider = trackInfoView.findViewById(R.id.album_line);
					text = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackAlbum != null && trackAlbum.length() > 0) {
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (divider != null)
							divider.setVisibility(View.VISIBLE);
						if (text != null) {
							text.setText(trackAlbum);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (line != null)
							line.setVisibility(View.GONE);
						if (divider != null)
							divider.setVisibility(View.GONE);
						if (text != null)
							text.setVisibility(View.GONE);
					}
					
					line = trackInfoView.findViewById(R.id.year_heading);
					divider = trackInfoView.findViewById(R.id.year_line);
					text = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackYear != null && trackYear.length() > 0) {
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (divider != null)
							divider.setVisibility(View.VISIBLE);
						if (text != null) {
							text.setText(trackYear);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (line != null)
							line.setVisibility(View.GONE);
						if (divider != null)
							divider.setVisibility(View.GONE);
						if (text != null)
							text.setVisibility(View.GONE);
					}
					
					line = trackInfoView.findViewById(R.id.shoutcast_heading);
					divider = trackInfoView.findViewById(R.id.shoutcast_line);
					text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackShoutcast != null && trackShoutcast.length() > 0) {
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (divider != null)
							divider.setVisibility(View.VISIBLE);
						if (text != null) {
							text.setText(trackShoutcast);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (line != null)
							line.setVisibility(View.GONE);
						if (divider != null)
							divider.setVisibility(View.GONE);
						if (text != null)
							text.setVisibility(View.GONE);
					}

					line = trackInfoView.findViewById(R.id.description_heading);
					divider = trackInfoView.findViewById(R.id.description_line);
					text = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackDescription != null && trackDescription.length() > 0) {
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (divider != null)
							divider.setVisibility(View.VISIBLE);
						if (text != null) {
							text.setText(trackDescription);
							text.setVisibility(View.VISIBLE);
							final ScrollView view = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (view != null) {
								// Posted instead of run now, so it runs after the new text has
								// been laid out.
								view.post(new TrackInfoScrollRunnable(this, view));
							}
						}
					} else {
						if (line != null)
							line.setVisibility(View.GONE);
						if (divider != null)
							divider.setVisibility(View.GONE);
						if (text != null)
							text.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			if (trackInfoItem != null) {
				final AudioItem item = trackInfoItem;
				// Live streams use a stream info task on the URI, assets read metadata from the
				// packaged file, and anything else is loaded over the network.
				if (item.getType().isLiveStream()) {
					trackInfoItem = item;
					StreamInfoCallback callback = new StreamInfoCallback(this, item);
					TrackInfoAsyncTask task = new TrackInfoAsyncTask(callback);
					infoTask = task;
					task.execute(new String[] { item.getUri() });
				} else {
					trackInfoItem = item;
					Audio74995_TrackInfoCallback callback = new Audio74995_TrackInfoCallback(this, item);
					if (item.isAsset()) {
						MetadataLoadTask task = new MetadataLoadTask(callback);
						infoTask = task;
						try {
							String fileName = item.getUri();
							// A recreated screen can prepare this dialog before its expandable
							// playlist arrives; then there is no folder.
							String dirName = (playlist != null) ? playlist.getFolder() : null;
							// For example, folder f and URI a.mp3 open f/a.mp3; an empty or
							// missing folder opens the URI as given.
							if (dirName != null && !"".equals(dirName))
								fileName = dirName + "/" + fileName;
							
							task.execute(new AssetFileDescriptor[] { getAssets().openFd(fileName) });
						} catch (IOException e) {
							// If the asset can't be opened, the pending state is cleared and the
							// error is reported through the handler after this call returns.
							e.printStackTrace();
							infoTask = null;
							trackInfoItem = null;
							if (handler != null)
								handler.post(new TrackInfoErrorNotifier(this, item));
						}
					} else {
						NetworkTrackInfoTask task = new NetworkTrackInfoTask(callback);
						infoTask = task;
						task.execute(new String[] { item.getUri() });
					}
				}
			} else {
				// With no item to load, a notifier is posted instead.
				if (handler != null)
					handler.post(new MissingTrackInfoNotifier(this));
			}
		}
	}
	
	/**
	 * Checks the submenu entries that match the saved shuffle and repeat modes each time the menu
	 * is shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMnu = item.getSubMenu();
			if (subMnu != null) {
				PlayOrder mode = getPlaylistMode();
				int id = mode == PlayOrder.SEQUENTIAL ? 
						R.id.shuffle_mode_off 
						: R.id.shuffle_mode_on;
				item = subMnu.findItem(id);
				if (item != null)
					item.setChecked(true);
			}
		}
		
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMnu = item.getSubMenu();
			if (subMnu != null) {
				RepeatMode mode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (mode) {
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
					break;
				}
				item = subMnu.findItem(id);
				if (item != null)
					item.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		
		// Reload or expand an expandable playlist according to the manager's status.
		if (playlistExpandable) {
			ActivityTracker.onRestart();
			// EXPANDED rebuilds the playlist from resources and SAVED reloads it with the 24-hour
			// max age; any other status does nothing.
			PlaylistStatus status = Audio74995_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(86400000L);
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Only stored here; the list gets it in onResume.
		listState = savedInstanceState.getParcelable("listState");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		ActivityTracker.onResume(this);
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		// Marks that the activity is handing over state for a configuration change; onPause clears
		// the flag.
		retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}
	
	private boolean retainingConfig;
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The list state is kept in the field too, so onResume can apply it if the activity is not
		// recreated.
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);
		
		if (trackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is saved only while the info dialog shows; otherwise onCreate reads
		// the default of 0.
		if (showingTrackInfo && trackInfoView != null) {
			View sv = trackInfoView.findViewById(R.id.scrollview);
			if (sv != null) {
				scrollY = sv.getScrollY();
				outState.putInt("TrackInfoScrollY", scrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needsRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		ActivityTracker.onStart(this);
		
		ActionBar bar = getSupportActionBar();
		AudioUiHelper.updateActionBar(bar, themeId);
		playerType = PodcastPreferences.getPlayerType(this);
		
		// Bind to the audio service to receive playback events and send user requests.
		if (!serviceConnected && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.obritra.Adan.beautiful.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.obritra.Adan.beautiful.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound on every start, because onStop always unbinds it.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		
		// Each receiver is registered only after onStop has cleared it, so a start never registers
		// the same one twice.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.obritra.Adan.beautiful.broadcast.STATE_CHANGED");
			filter.addAction("com.obritra.Adan.beautiful.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.obritra.Adan.beautiful.broadcast.POSITION_CHANGED"); 
			filter.addAction("com.obritra.Adan.beautiful.broadcast.TRACK_CHANGED"); 
			filter.addAction("com.obritra.Adan.beautiful.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Audio74995$AudioServiceReceiver(this);
			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, filter);
		}
		
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.obritra.Adan.beautiful.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.obritra.Adan.beautiful.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new Audio74995$SetRingtoneReceiver(this);
			if (setRingtoneReceiver != null)
				registerReceiver(setRingtoneReceiver, filter); 
		}
		
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.obritra.Adan.beautiful.Audio74995.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.obritra.Adan.beautiful.Audio74995.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.obritra.Adan.beautiful.Audio74995.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.obritra.Adan.beautiful.Audio74995.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.obritra.Adan.beautiful.Audio74995.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Audio74995$PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null)
				registerReceiver(playlistManagerReceiver, filter); 
		}
		
		// Update the seek bar, the buttons and the track title.
		refreshSeekBar();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		// An expandable playlist is saved on the way out, unless the manager is already saving or
		// expanding.
		if (playlistExpandable && !Audio74995_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		
		if (progressTask != null) {
			progressTask.cancel(true);
			progressTask = null;
		}
		
		// Unbinds a connection that was requested, made or not yet, and resets both flags so the
		// next onStart binds again.
		if (serviceConnected || bindRequested) {
			unbindService(serviceConnection);
			serviceConnected = false;
			bindRequested = false;
		}
		unbindService(cacheConnection);
		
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
		
		// Cached views are dropped so the next onStart finds them again, and any progress view or
		// deferred progress request is cleared.
		trackTitleView = null;
		seekBar = null;
		hideProgressAction();
		ActivityTracker.onStop(this);
	}

	@Override
	protected void onUserLeaveHint() {
		AudioService s = audioService;
	}
	
}
