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
 * Audio song player. This activity does not do the actual playback, rather it
 * drives an {@link AudioService} which is a service that runs in the
 * "background", freeing up the activity to handle events.
 * <p>
 * This activity creates an intent and passes it to the audio service whenever
 * the user presses the "play", "next", "seek", etc. buttons. It registers a
 * receiver for messages from {@link AudioService} so it can find out the
 * current status of the service and respond accordingly.
 * 
 */
public class Audio74994 extends SherlockListActivity
		implements View.OnClickListener {
	////////////////////////////////////////////////////////////////////////////
	// Constants
	////////////////////////////////////////////////////////////////////////////

	static final int DIALOG_ABOUT = 0;

	/**
	 * Dialog id for the track info dialog that onCreateDialog builds and onPrepareDialog fills.
	 * All dialog ids share one switch, so each must be distinct.
	 */
	static final int DIALOG_TRACK_INFO = 2;

	/** Dialog id for getting track info. */
	static final int GET_TRACK_INFO_REQUEST = 3;

	////////////////////////////////////////////////////////////////////////////
	// Member variables
	////////////////////////////////////////////////////////////////////////////

	private CacheStatusTask trackInfoTask;
	/**
	 * Replaced in onStart with the player type read from PodcastPreferences.
	 */
	private PlayerType streamType = PlayerType.STREAM;
	/**
	 * List scroll state. onRestoreInstanceState captures it, onResume applies it and then clears
	 * it, so it is applied only once.
	 */
	private Parcelable listState;

	/**
	 * Added to a list position to get the playlist index, both here and in the context menu
	 * handlers. With the value 0 the two are equal.
	 */
	private int listOffset;

	/**
	 * Makes the current time blink while paused (stopProgressTimer) and stops the blinking in
	 * showCurrentTimeView.
	 */
	ControlsHelper progressTimer = new ControlsHelper(
			new Audio74994_VisibilityBlinker(this));
	/**
	 * Posted on the seek bar one second ahead, and only while the service reports it is playing.
	 */
	Runnable positionUpdater = new Audio74994_ProgressUpdater(this);

	// Track Info
	private View trackInfoView;
	/**
	 * True while the track info dialog shows its fields. Kept across recreation, and it forces a
	 * playlist max age of 0 in onCreate.
	 */
	boolean showingTrackInfo;
	/**
	 * Item whose info is being fetched. It is saved as "GettingTrackInfo" so the request survives
	 * recreation.
	 */
	AudioItem trackItem;
	/**
	 * Running track info task. onDestroy cancels it so no result arrives after the activity is
	 * gone.
	 */
	LoadTask trackInfoLoader;
	/**
	 * True when the playlist manager builds the playlist from the track resources. It gates saving
	 * in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, the next updatePlaylistView may start track 0 once and then clears the flag.
	 * onCreate always resets it to false.
	 */
	boolean pendingPlaylistSync;

	/**
	 * Track info fields are saved to the instance state and shown by onPrepareDialog. A null or
	 * empty value hides its whole row.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Scroll offset of the track info dialog. It is restored by a posted runnable after layout.
	 */
	int trackInfoScrollY;

	/** Controls the theme colors. */
	private static ActionBarThemer sThemer = new ActionBarThemer();

	/** Text for the current state. */
	String statusText;

	/** Handler for UI events. */
	private final Handler uiHandler = new Handler();
	/** View in which to seek through track. */
	SeekBar seekBar;
	/** Text view for the current time. */
	TextView currentTimeView;
	/** Text view for the total time of the track. */
	private TextView totalTimeView;
	/** Text view for current track title. */
	private TextView trackTitleView;
	/** The playlist. */
	Playlist playlist;

	/**
	 * Looked up lazily. updatePlayPauseButtons keeps exactly one of the two visible.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;

	/** Service that plays the audio track. */
	AudioService playerService;
	/** Service that downloads and saves tracks to the local cache. */
	AudioCacheService cacheService;
	/** Connection to the audio client service. */
	private ServiceConnection playerConnection = new Audio74994_PlaybackServiceConnection(this);
	/** Connection to the cache service. */
	private ServiceConnection cacheConnection = new Audio74994_CacheServiceConnection(this);

	/** True if the service is bound to this activity. */
	boolean serviceBound = false;
	/** True if the service is being bound to this activity. */
	private boolean serviceBinding = false;
	boolean serviceRunning;

	/** Receiver for audio service intents. */
	private Audio74994$AudioServiceReceiver audioServiceReceiver;
	/** Receiver for ringtone service intents. */
	private Audio74994$SetRingtoneReceiver ringtoneReceiver;
	/** Receiver for playlist broadcast intents. */
	private Audio74994$PlaylistManagerReceiver playlistReceiver;
	/** The action bar refresh menu item, if shown. */
	private MenuItem refreshMenuItem;
	/**
	 * Set when progress was requested before the refresh menu item existed, so that
	 * onCreateOptionsMenu can show it later. Saved as "StartProgressWhenActionReady".
	 */
	private boolean progressActive;
	/**
	 * The refresh menu item is kept only while this is true. Otherwise onCreateOptionsMenu removes
	 * it.
	 */
	private boolean needRefreshAction;
	/**
	 * -1 means the theme has not been read yet. onCreate then reads it once.
	 */
	int themeIndex = -1;

	/**
	 * When false, onCreateOptionsMenu removes the share action instead of wiring a share intent to
	 * it.
	 */
	private boolean showShareAction = true;
	/**
	 * These flags both add the context menu entries and gate their handlers, so turning one off
	 * hides the action and blocks it.
	 */
	private boolean canSetRingtone = true;
	private boolean canSetNotificationSound = true;
	private boolean canSetAlarmSound = true;
	private boolean canShare = true;

	/**
	 * Its drawables are released in onDestroy.
	 */
	private ImageView backgroundImage;

	boolean timeHidden = false;

	/** For displaying toasts. (Don't want them to back up.) */
	private Toast statusToast = null;

	/** True while the activity is being recreated for a configuration change. */
	private boolean configChanging;

	/**
	 * Stays -1 until onCreate reads the display rotation.
	 */
	private int displayRotation = -1;

	static boolean sAllowPlaylistSync = true;

	// //////////////////////////////////////////////////////////////////////////
	// Helpers
	// //////////////////////////////////////////////////////////////////////////

	/**
	 * Creates the "Now Playing" description string for
	 * {@link R.string#listening_to}.
	 * 
	 * @param item
	 *            The audio item.
	 * @return The "Now Playing" description.
	 */
	private String describeItem(AudioItem item) {
		// Builds "Title (Artist, Album, Year)", leaving out missing parts. For example title "A",
		// artist "B" and year "1999" give "A (B, 1999)". With no title the path alone is used, and
		// a null or empty path gives "". A null item also gives "".
		String artistAndAlbum = "";
		if (item != null) {
			artistAndAlbum = item.getTitle();
			if (artistAndAlbum != null && artistAndAlbum.length() > 0) {
				// Check for artist, album and year info
				String artist = item.getArtist();
				String album = item.getAlbum();
				String year = item.getYear();
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					artistAndAlbum += " (";
					if (hasArtist) {
						artistAndAlbum += artist;
						if (hasAlbum)
							artistAndAlbum += ", " + album;

						if (hasYear)
							artistAndAlbum += ", " + year;
					} else if (hasAlbum) {
						artistAndAlbum += album;
						if (hasYear)
							artistAndAlbum += ", " + year;
					} else if (hasYear) {
						artistAndAlbum += year;
					}
					artistAndAlbum += ")";
				}

				// Link items also show their path after the description, separated by a space.
				if (item.isLink()) {
					if (artistAndAlbum.length() > 0)
						artistAndAlbum += " ";
					artistAndAlbum += item.getUri();
				}
			} else {
				artistAndAlbum = item.getUri();
				if (artistAndAlbum == null || artistAndAlbum.length() <= 0) {
					artistAndAlbum = "";
				} else {
					artistAndAlbum = item.getUri();
				}
			}
		}
		return getString(R.string.listening_to, artistAndAlbum);
	}

	/**
	 * Sets the selected audio item as a ringtone, notification or alarm sound.
	 * 
	 * @param index
	 *            The index of the item in the playlist.
	 * @param type
	 *            The ringtone type.
	 */
	private void setAsRingtone(int index, int type) {
		// Checks run in this order: storage mounted, playlist present, valid index, not a live
		// stream, then phone service. Each failure shows its own toast. getRingtoneTypeName throws
		// for an unknown type even on the error paths.
		if (Environment.MEDIA_MOUNTED
				.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(index))
					item = playlist.getItem(index);

				if (item != null) {
					// Don't allow streams to be set
					if (item.getType().isLiveStream()) {
						String error = getString(
								R.string.unable_to_set_live_stream,
								getRingtoneTypeName(type));
						Toast.makeText(this, error, Toast.LENGTH_LONG).show();
					} else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this,
								SetRingtoneService.class);
						// SetRingtoneService receives the item, the playlist folder and the type.
						// Its result comes back as a broadcast to SetRingtoneReceiver.
						intent.putExtra(
								"com.obritra.Adan.beautiful.SetRingtoneService.AUDIO_ITEM", item);

						String folder = playlist.getFolder();
						intent.putExtra("com.obritra.Adan.beautiful.SetRingtoneService.AUDIO_FOLDER",
								folder);
						intent.putExtra("com.obritra.Adan.beautiful.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					String error = getString(R.string.error_could_not_get_selected_item);
					Toast.makeText(this, error, Toast.LENGTH_LONG).show();
				}
			} else {
				String error = getString(R.string.error_no_playlist);
				Toast.makeText(this, error, Toast.LENGTH_LONG).show();
			}
		} else {
			String error = getString(
					R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(type));
			Toast.makeText(this, error, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Asks the playlist manager to load the saved playlist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		// The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
		// PlaylistManagerReceiver expands the playlist when it was not loaded. maxAgeMillis limits
		// how old a saved playlist may be.
		Intent intent = new Intent(
				"com.obritra.Adan.beautiful.Audio74994.PlaylistManager.action.LOAD",
				null, this, Audio74994_PlaylistManager.class);
		intent.putExtra(
				"com.obritra.Adan.beautiful.PlaylistManager.extra.FILENAME",
				"Audio74994_playlist.json");
		intent.putExtra("com.obritra.Adan.beautiful.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(intent);
	}

	/**
	 * Updates the playlist in the view with the current playlist and scrolls
	 * to the last known position in the list.
	 * 
	 * @param view
	 *            The list view.
	 */
	void updatePlaylistView(ListView view) {
		if (view != null) {
			// The first call creates the adapter. Later calls reuse it with the new playlist.
			if (getListAdapter() == null) {
				// First list view load, just set the adapter
				setListAdapter(new PlaylistAdapter(this,
						playlist, R.layout.audio_list_row_audio74994));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			// Restore the last list position
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				// Restores the position written by savePlaybackState. Without saved values the
				// list goes to the top.
				int listIndex = prefs.getInt("listIndex", 0);
				int listTop = prefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(listIndex, listTop);
			}

			// One-shot sync: track 0 is started only if the service is stopped, or is paused on a
			// different playlist. The flag is cleared only once the playlist and the service
			// are both present.
			if (pendingPlaylistSync && playlist != null && playerService != null)
			{
				boolean isPlaylistPlaying = playlist.matches(playerService.getPlaylist());
				if (playerService.isStopped() || (playerService.isPaused() && !isPlaylistPlaying))
				{
					playTrack(0);
				}

				pendingPlaylistSync = false;
			}
		}
	}

	/**
	 * Updates the shuffle mode indicator icon.
	 */
	void updateShuffleIndicator(PlayOrder playOrder) {
		ImageView view = (ImageView) findViewById(R.id.indicator_shuffle);
		if (view != null) {
			// playOrder must not be null, because a switch on a null enum throws.
			switch (playOrder) {
			case SEQUENTIAL:
				view.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_shuffle_off));
				break;

			case SHUFFLE:
				view.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_shuffle_on));
				break;

			default:
				view.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_shuffle_off));
				break;
			}
		}
	}

	/**
	 * Change the order the songs are played.
	 * <p/>
	 * Optionally displays a toast message about the change.
	 * 
	 * @param playOrder
	 *            The new play order.
	 * @param message
	 *            The text to display in a toast.
	 */
	private void setPlaylistMode(PlayOrder playOrder, String message) {
		if (playlist != null) {
			// The activity's playlist is always reshuffled when shuffle is chosen.
			playlist.setPlaylistMode(playOrder);

			// Always re-shuffle the entire playlist
			if (playOrder == PlayOrder.SHUFFLE)
				playlist.shuffle();
		}
		if (playerService != null) {
			Playlist playlist = playerService.getPlaylist();
			if (playlist != null) {
				playlist.setPlaylistMode(playOrder);

				// The service's playlist is reshuffled only if its order differs from the
				// activity's, so two lists with the same order are not shuffled twice.
				boolean reshuffleList = playOrder == PlayOrder.SHUFFLE;
				// Don't reshuffle the service's playlist if it already has the same order
				if (reshuffleList && this.playlist != null)
					reshuffleList = !playlist.hasSameOrder(this.playlist);
				if (reshuffleList)
					playlist.shuffle();
			}
		}

		updateShuffleIndicator(playOrder);

		// Stored under PLAYLIST_MODE in the shared "AudioActivity" preferences, where
		// getPlaylistMode reads it back. commit writes synchronously.
		SharedPreferences prefs = getSharedPreferences(
				"com.obritra.Adan.beautiful.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", playOrder.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Updates the repeat mode indicator icon.
	 */
	void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			switch (repeatMode) {
			case OFF:
				view.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_off));
				break;
			case ONE_TRACK:
				view.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_one));
				break;
			case ALL_TRACKS:
				view.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_all));
				break;
			default:
				view.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_off));
				break;
			}
		}
	}

	/**
	 * Change the repeat mode.
	 * <p/>
	 * Optionally displays a toast message about the change.
	 * 
	 * @param repeatMode
	 *            The new repeat mode.
	 * @param message
	 *            The text to display in a toast.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message) {
		// The mode goes to the service, the playlist, the indicator and the preferences, so every
		// reader sees the same value.
		if (playerService != null) {
			playerService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}
		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getSharedPreferences(
				"com.obritra.Adan.beautiful.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// A single toast is reused, so quick changes replace its text instead of queueing new
			// toasts.
			if (statusToast == null)
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			if (statusToast != null) {
				statusToast.setText(message);
				statusToast.show();
			}
		}
	}

	/**
	 * Shows either the play or the pause button.
	 * 
	 * @param playing
	 *            True if the player is playing.
	 */
	void updatePlayPauseButtons(boolean playing) {
		// Pause is shown only when playing and the service plays this activity's playlist.
		// Otherwise play is shown.
		boolean isPlaying = playing && isPlayingPlaylist();

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);

		if (playButton != null)
			if (isPlaying)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);

		if (pauseButton != null)
			if (isPlaying)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
	}

	/**
	 * Checks whether the cached copy of a track exists.
	 * 
	 * @param uri
	 *            The track location.
	 * @return True if the cached file exists.
	 */
	boolean isTrackCached(String uri) {
		// False when the cache service is not bound or the uri is empty, without touching the file
		// system.
		return cacheService != null && uri != null && uri.length() > 0
				&& new File(cacheService.getFilePath(uri)).exists();
	}

	/**
	 * Starts the audio service and makes it play the specified track.
	 * 
	 * @param position
	 *            The track to play.
	 */
	void playTrack(int position) {
		if (playlist != null)
			playlist.setCurrentIndex(position);

		// Requires the list adapter to be set and the position to be valid for it. The playlist
		// index is set first, so it changes even if nothing plays.
		AudioItem item = (AudioItem) getListAdapter().getItem(position);

		if (item == null || playerService == null)
			return;

		// The playlist is handed over before the play intent so that TRACK_INDEX refers to this
		// playlist.
		playerService.setPlaylist(playlist);
		playerService.refreshPlaylist();
		playerService.setAutoPlay(false);

		Intent intent = new Intent(playerService.getPlayAction(), null, this,
				playerService.getClass());
		intent.putExtra("com.obritra.Adan.beautiful.extra.TRACK_INDEX", position);
		startService(intent);

		// Clearing the view makes refreshPlaybackUi reload the title from the service, because it
		// sets the title only when this view is null.
		trackTitleView = null;
		// If not bound yet, binds with the same intent. serviceBinding stops onStart from starting
		// a second bind.
		if (!serviceBound) {
			serviceBinding = true;
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		} else {
			refreshPlaybackUi();
		}
	}

	/**
	 * Hands the specified playlist to the player service, keeping the playing
	 * track selected.
	 * 
	 * @param newPlaylist
	 *            The playlist to pass to the service.
	 */
	void syncPlaylistToService(Playlist newPlaylist) {
		// Does nothing without a bound service or a new playlist. A service without a playlist
		// gets newPlaylist without an index match.
		if (playerService != null && newPlaylist != null) {
			Playlist primary = playerService.getPlaylist();
			if (primary != null) {
				Playlist.beginSync();
				// Only sync if the playlists are different
				if (!primary.isEqualTo(playlist)) {
					if (!primary.matches(newPlaylist))
						return;

					// Figure out the best track index using either
					// the original playlist index or the playing
					// track's filename
					int trackIndex = primary.getCurrentIndex();
					if (trackIndex == -1
							|| !AudioItem.isSame(primary.getItem(trackIndex), playerService.getCurrentItem())) {
						AudioItem audioItem = playerService.getCurrentItem();
						if (audioItem != null) {
							trackIndex = newPlaylist.indexOf(audioItem);
							if (trackIndex == -1)
								trackIndex = newPlaylist.indexOfUri(audioItem.getUri());
						} else {
							trackIndex = -1;
						}
					}

					// An index of -1 or any other invalid index leaves newPlaylist's current index
					// unchanged.
					if (newPlaylist.isValidIndex(trackIndex))
						newPlaylist.setCurrentIndex(trackIndex);
				}

				// The new playlist takes over the service's player state so the list shows the
				// right status.
				newPlaylist.setPlayerState(playerService.getState());
			}
			playerService.setPlaylist(newPlaylist);
			playerService.refreshPlaylist();
		}
	}

	/**
	 * Sets the total time text for the currently playing track.
	 * 
	 * @param time
	 *            The total time.
	 */
	private void setTotalTimeText(String time) {
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);

		if (totalTimeView != null)
			totalTimeView.setText(time);
	}

	/**
	 * Gets the user-friendly name for the ringtone type.
	 * 
	 * @param type
	 *            The ringtone type (alarm, notification, ringtone).
	 * @return The name of the type.
	 */
	private String getRingtoneTypeName(int type) {
		// Only the three RingtoneManager types are accepted. Any other value throws
		// IllegalArgumentException.
		String name = "";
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

	/**
	 * Sets the current time elapsed for the currently playing track.
	 * 
	 * @param time
	 *            The elapsed time.
	 */
	void setCurrentTimeText(String time) {
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);

		if (currentTimeView != null)
			currentTimeView.setText(time);
	}

	/**
	 * Sets the text shown for the current track.
	 * 
	 * @param text
	 *            The text to display.
	 */
	final void setTrackTitle(String text) {
		this.statusText = text;

		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);

		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Asks the playlist manager to expand the playlist from the track
	 * resources and save it afterwards.
	 */
	final void expandPlaylist() {
		Intent intent = new Intent(
				"com.obritra.Adan.beautiful.Audio74994.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio74994_PlaylistManager.class);

		// Built without track resources. The manager gets the resource ids through the extras
		// below and saves the result because of SAVE_AFTER_EXPANDING.
		Playlist playlist = new PlaylistBuilder(this)
				.setId("Audio74994/playlist_505278_503402_74994")
				.setLoadMode(LoadMode.AUTOMATIC)
				.setPlaylistMode(getPlaylistMode())
				.setRepeatMode(getRepeatMode())
				.setOwner(getClass().getName()).build();

		if (playlist != null) {
			// Handed to the manager before startService so that the service finds it when the
			// intent arrives.
			Audio74994_PlaylistManager.setCurrentPlaylist(playlist);
			intent.putExtra("com.obritra.Adan.beautiful.PlaylistManager.extra.FILES_RES_ID",
					R.array.Audio74994_track_files);
			intent.putExtra("com.obritra.Adan.beautiful.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Audio74994_track_titles);
			intent.putExtra("com.obritra.Adan.beautiful.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Audio74994_track_descriptions);
			intent.putExtra("com.obritra.Adan.beautiful.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Audio74994_track_types);
			intent.putExtra(
					"com.obritra.Adan.beautiful.PlaylistManager.extra.FILENAME",
					"Audio74994_playlist.json");
			intent.putExtra(
					"com.obritra.Adan.beautiful.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
					true);

			startService(intent);

			// Hidden again on PLAYLIST_EXPANDED or on an ERROR_EXPANDING status.
			showActionProgress();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist,
					Toast.LENGTH_LONG).show();

			updatePlaylistView(getListView());
		}
	}

	/**
	 * Returns the repeat mode for the player, read from the shared
	 * preferences, falling back to the playlist, the player service and
	 * finally {@link RepeatMode#OFF}.
	 * 
	 * @return The repeat mode for the player.
	 */
	final RepeatMode getRepeatMode() {
		RepeatMode mode = null;

		SharedPreferences prefs = getSharedPreferences(
				"com.obritra.Adan.beautiful.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			// valueOf never returns null and throws for an unknown stored name. So the fallbacks
			// below apply only when prefs is null.
			String modeName = prefs.getString("REPEAT_MODE",
							RepeatMode.OFF.name());
			mode = RepeatMode.valueOf(modeName);
		}

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.getRepeatMode();
			}
			else if (playerService != null) {
				mode = playerService.getRepeatMode();
			} else {
				mode = RepeatMode.OFF;
			}
		}

		return mode;
	}

	/**
	 * Returns the play order for the player, read from the shared
	 * preferences, falling back to the playlist, the player service and
	 * finally {@link PlayOrder#SEQUENTIAL}.
	 * 
	 * @return The play order for the player.
	 */
	final PlayOrder getPlaylistMode() {
		PlayOrder mode = null;

		SharedPreferences prefs = getSharedPreferences(
				"com.obritra.Adan.beautiful.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			// Same rule as getRepeatMode: the fallbacks apply only when prefs is null.
			String modeName = prefs.getString("PLAYLIST_MODE",
							PlayOrder.SEQUENTIAL.name());
			mode = PlayOrder.valueOf(modeName);
		}

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.getPlaylistMode();
			}
			else if (playerService != null) {
				mode = playerService.getPlaylistMode();
			} else {
				mode = PlayOrder.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * Saves the current play state to shared preferences (list position,
	 * player state, current track) so it can be restored later.
	 */
	private void savePlaybackState() {
		// Save the list position and selection
		int index = getListView().getFirstVisiblePosition();

		// Pixel offset of the first visible row, or 0 when the list has no children. Restored with
		// setSelectionFromTop.
		View view = getListView().getChildAt(0);
		int top = (view == null) ? 0 : view.getTop();

		// getPreferences is private to this activity and separate from the shared "AudioActivity"
		// file that holds the modes.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", index);
				editor.putInt("listTop", top);

				if (playlist != null) {
					// Requires the playlist to have a player state, since name() is called on it.
					editor.putString("playerState", playlist.getPlayerState().name());

					// Playing playlist index
					int trackIndex = playlist.getCurrentIndex();
					editor.putInt("currentTrack", trackIndex);
				}
				editor.commit();
			}
		}
	}

	/**
	 * True only when the service is bound and playing this same playlist. Receiver updates and
	 * prev/next depend on this.
	 */
	final boolean isPlayingPlaylist() {
		boolean isPlaying = playerService != null
				&& playlist != null
				&& playlist.matches(playerService
						.getPlaylist());
		return isPlaying;
	}

	/**
	 * Stops the time blinking and shows the current time view.
	 */
	void showCurrentTimeView() {
		if (progressTimer != null && currentTimeView != null) {
			progressTimer.stopBlinking();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Determines if there is a phone service available.
	 * 
	 * @return False if the device is WiFi only, otherwise true.
	 */
	private boolean hasPhoneService() {
		// A missing telephony manager counts as having phone service.
		TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Return true if not null simply to be safe
		return telephony == null
				|| telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Creates a share intent for the current song or "Now playing".
	 * 
	 * @return The share intent.
	 */
	private Intent createShareIntent() {
		// Text priority: the service's now-playing text (unless it is the no_track string) plus
		// the path for links; then the current playlist item; then the player name.
		String text = "";
		if (playerService != null && playerService.isPrepared()) {
			String nowPlayingText = playerService.getNowPlayingText();

			// Get now playing text
			if (nowPlayingText != null && nowPlayingText.length() > 0
					&& !nowPlayingText.equals(getString(R.string.no_track)))
				text = getString(R.string.listening_to, nowPlayingText);

			// Get current song text
			AudioItem audioItem = playerService.getCurrentItem();
			if (audioItem != null && audioItem.isLink()) {
				if (text.length() > 0)
					text += " ";
				text += audioItem.getUri();
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			AudioItem item = playlist.getCurrentItem();
			text = describeItem(item);
		}

		if (text.length() == 0)
			text = getString(R.string.listening_to,
					AudioUiHelper.getAppName(this, themeIndex));

		// Build the share intent
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, text);

		return intent;
	}

	/** Shows an indeterminate progress action bar item. */
	private void showActionProgress() {
		// Without the menu item, progressActive is set so onCreateOptionsMenu shows the progress
		// once the item exists.
		if (refreshMenuItem != null) {
			refreshMenuItem
					.setActionView(R.layout.actionbar_indeterminate_progress);
			progressActive = false;
		} else {
			progressActive = true;
		}
	}

	/** Resets the seek bar to 0:00. */
	void resetSeekBar() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null)
			seekBar.setProgress(0);

		setCurrentTimeText("0:00");
	}

	/** Hides the indeterminate progress. */
	final void hideActionProgress() {
		if (refreshMenuItem != null)
			refreshMenuItem.setActionView(null);

		progressActive = false;
	}

	/**
	 * Refreshes UI that shows information about the player based on the player
	 * service's current state.
	 */
	final void refreshPlaybackUi() {
		// Looked up on every call because onStop clears the seekBar field.
		seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (playerService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);

				// The duration is the maximum, so progress and position use the same units.
				if (playerService.isPrepared()) {
					seekBar.setMax(playerService.getDuration());
					if (trackTitleView == null)
						setTrackTitle(playerService.getNowPlayingText());

					int currentTime = playerService
							.getPosition();
					// -1 means the position or the duration is unknown. Such values show as
					// "0:00".
					if (currentTime != -1) {
						seekBar.setProgress(currentTime);
						setCurrentTimeText(TimeFormatter
								.format(currentTime));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int totalTime = playerService.getDuration();
					if (totalTime != -1)
						setTotalTimeText(TimeFormatter
								.format(totalTime));
					else
						setTotalTimeText("0:00");

					if (playerService.isPlaying())
						seekBar.postDelayed(
								positionUpdater, 1000L);
				} else {
					seekBar.setProgress(0);
				}

				// The seek listener is attached again on every refresh.
				seekBar.setOnSeekBarChangeListener(new ProgressSeekListener(
						this));

				updatePlayPauseButtons(playerService.isPlaying());
			} else {
				// Disabled while no service is bound or the service plays another playlist.
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Saves the current playlist to the filesystem.
	 */
	final void savePlaylistToFile() {
		Intent intent = new Intent(
				"com.obritra.Adan.beautiful.Audio74994.PlaylistManager.action.SAVE",
				null, this, Audio74994_PlaylistManager.class);
		intent.putExtra(
				"com.obritra.Adan.beautiful.PlaylistManager.extra.FILENAME",
				"Audio74994_playlist.json");

		// The manager reads the playlist from this static slot, so it must be set before
		// startService.
		Audio74994_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	/** Makes the current time blink while playback is paused. */
	void stopProgressTimer() {
		if (progressTimer != null)
			progressTimer.startBlinking();
	}

	/** Clears the track info shown by the previous track info dialog. */
	void clearMetadata() {
		trackInfoTitle = trackInfoAlbum = trackInfoArtist = trackInfoYear = null;
		trackInfoShoutcast = trackInfoDescription = null;
		trackInfoScrollY = 0;
	}

	/** Drops the references to the finished track info request. */
	void clearInfoTasks() {
		trackInfoLoader = null;
		trackItem = null;
	}

	/** No time of the last track info update is kept, so there is nothing to reset. */
	void resetLastInfoTime() {
	}

	/** Checks the cache state of every playlist item against the bound cache service. */
	void startCacheStatusTask() {
		cancelCacheStatusTask();
		trackInfoTask = new CacheStatusTask();
		trackInfoTask.owner = this;
		trackInfoTask.execute();
	}

	/** Cancels the running cache status task. */
	void cancelCacheStatusTask() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
	}

	// //////////////////////////////////////////////////////////////////////////
	// Events
	// //////////////////////////////////////////////////////////////////////////

	/** {@inheritDoc} */
	@Override
	protected void onActivityResult(int reqCode, int resultCode, Intent data) {
		super.onActivityResult(reqCode, resultCode, data);
	}

	/** {@inheritDoc} */
	@Override
	public void onBackPressed() {
		// The tracker is notified before super, which may finish the activity.
		ActivityTracker.onBackPressed(this);
		super.onBackPressed();
	}

	/** {@inheritDoc} */
	@Override
	public void onClick(View view) {
		if (view == null)
			return;

		int id = view.getId();
		if (id == R.id.play) {
			if (playerService != null) {
				// Play resends the playlist first. TRACK_INDEX is the current index, or 0 without
				// a playlist.
				playerService.setPlaylist(playlist);
				playerService.refreshPlaylist();
				Intent intent = new Intent(playerService.getPlayAction(), null,
						this, playerService.getClass());

				int trackIndex = 0;
				if (playlist != null)
					trackIndex = playlist.getCurrentIndex();

				intent.putExtra("com.obritra.Adan.beautiful.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.obritra.Adan.beautiful.extra.PLAYER_TYPE", 0);
				startService(intent);
			}
		} else if (id == R.id.pause) {
			if (playerService != null) {
				Intent intent = new Intent(playerService.getPauseAction(), null,
						this, playerService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (playerService != null) {
				Intent intent = new Intent(playerService.getStopAction(), null,
						this, playerService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			// While this playlist plays, the service moves the track. Otherwise only the local
			// selection moves and the list is redrawn.
			if (isPlayingPlaylist()) {
				Intent intent = new Intent(playerService.getPreviousAction(), null,
						this, playerService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();
				BaseAdapter adapter = (BaseAdapter) getListAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else {
				String error = getString(R.string.error_no_playlist);
				Toast.makeText(this, error, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingPlaylist()) {
				Intent intent = new Intent(playerService.getNextAction(), null,
						this, playerService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.next(AdvanceReason.MANUAL);
				BaseAdapter adapter = (BaseAdapter) getListAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else {
				String error = getString(R.string.error_no_playlist);
				Toast.makeText(this, error, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle_box) {
			if (getPlaylistMode() == PlayOrder.SEQUENTIAL)
				setPlaylistMode(PlayOrder.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			else
				setPlaylistMode(PlayOrder.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
		} else if (id == R.id.indicator_repeat_box) {
			RepeatMode repeatMode = getRepeatMode();

			// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
			// for each step.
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
			default:
				break;
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean ret = false;
		// The item id is the list position set in onCreateContextMenu, and the group id selects
		// the action. An id of -1 goes straight to super.
		int index = item.getItemId();
		if (index != -1) {
			// This excludes the header info view, so adjust the index
			index += listOffset;

			// Groups 1, 2, 3, 4 and 6 match menu.add in onCreateContextMenu. Unknown groups return
			// super's result directly.
			switch (item.getGroupId()) {
			case 1:
				// Set ringtone option selected
				if (canSetRingtone)
					setAsRingtone(
							index,
							RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				// Set notification sound option selected
				if (canSetNotificationSound)
					setAsRingtone(
							index,
							RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				// Set alarm sound option selected
				if (canSetAlarmSound)
					setAsRingtone(
							index,
							RingtoneManager.TYPE_ALARM);
				break;

			case 4:
				// Share option selected
				if (canShare) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist
								.getItem(index);
						if (audioItem != null) {
							StringBuilder text = new StringBuilder(
									describeItem(audioItem));
							if (text.length() == 0)
								text.append(
										getString(
												R.string.listening_to,
												AudioUiHelper.getAppName(
														this,
														themeIndex)));

							// Build the share intent
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT,
									text.toString());
						} else {
							String error = getString(R.string.error_could_not_get_selected_item);
							Toast.makeText(this, error, Toast.LENGTH_LONG)
									.show();
						}
					} else {
						String error = getString(R.string.error_no_playlist);
						Toast.makeText(this, error, Toast.LENGTH_LONG).show();
					}

					if (intent != null)
						startActivity(intent);
				}
				break;

			case 6:
				// Track info option selected
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						boolean isHttp = audioItem.getType().isLiveStream();
						trackItem = audioItem;
						// showDialog leads to onPrepareDialog, which starts loading the info for
						// trackItem.
						showDialog(GET_TRACK_INFO_REQUEST);
					}
				}
				break;

			case 11:
				// Download audio and play it afterwards
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isCacheable()
							&& !audioItem.getType().isLiveStream()) {
							// Groups 11 and 12 differ only in autoplay. The last download argument
							// differs between them the same way as the AUTOPLAY extra.
							if (cacheService != null) {
								cacheService.startDownload(
										audioItem.getUri(),
										false, true);
							} else {
								// Service may not be bound yet
								Intent intent = new Intent(
										"com.obritra.Adan.beautiful.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra("com.obritra.Adan.beautiful.extra.FROM_URI", audioItem.getUri());
								intent.putExtra("com.obritra.Adan.beautiful.extra.AUTOPLAY", true);
								startService(intent);
							}
						}
				}
				break;

			case 12:
				// Cache audio selected
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isCacheable()
							&& !audioItem.getType().isLiveStream()) {
							if (cacheService != null) {
								cacheService.startDownload(
										audioItem.getUri(),
										false, false);
							} else {
								// Service may not be bound yet
								Intent intent = new Intent(
										"com.obritra.Adan.beautiful.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra("com.obritra.Adan.beautiful.extra.FROM_URI", audioItem.getUri());
								intent.putExtra("com.obritra.Adan.beautiful.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
				}
				break;

			case 13:
				// Pause download option selected.
				if (playlist != null) {
					if (cacheService != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null)
							cacheService
									.cancelDownload(audioItem
											.getUri());
					}
				}
				break;

			case 14:
				{
				// Play selected
				playTrack(index);
				break;
				}

			case 15:
				playTrack(index);
				break;

			case 16:
				// Pause playback option selected
				if (playerService != null && playlist != null
						&& playlist.matches(playerService
								.getPlaylist())
						&& playlist.isCurrentIndex(index)) {
					playerService.refreshPlaylist();
					playerService.setAutoPlay(false);

					Intent intent = new Intent(playerService
							.getPauseAction(), null,
							this, playerService.getClass());
					startService(intent);
				}
				break;

			case 17:
				// Stop playback option selected
				if (playerService != null && playlist != null) {
					// Only stop when the selected item is the one playing
					if (playlist.matches(playerService
							.getPlaylist()) && playlist.isCurrentIndex(index)) {
						playerService.refreshPlaylist();
						playerService.setAutoPlay(false);

						Intent intent = new Intent(playerService
								.getStopAction(), null,
								this, playerService.getClass());
						startService(intent);
					}
				}
				break;

			case 18:
				// Reset the position of the selected track
				if (playerService != null && playlist != null) {
					boolean changed = false;

					// Resets the service position only for the playing track. The cached position
					// is reset for any track while the cache service is bound.
					if (playlist.matches(playerService
							.getPlaylist()) && playlist.isCurrentIndex(index)) {
						playerService.refreshPlaylist();
						playerService.setAutoPlay(false);
						playerService.seekTo(0);

						if (cacheService != null) {
							cacheService.setProgress(
									playlist.getUri(index), 0);
							changed = true;
						}

						changed = true;
					}
					else if (cacheService != null) {
						cacheService.setProgress(
								playlist.getUri(index), 0);
						changed = true;
					}

					if (changed) {
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();

					}
				}
				break;

			case 19:
				// Clear cache option selected.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService
									.deleteItem(audioItem
											.getUri());
						} else {
							// Service may not be bound yet
							Intent intent = new Intent(
									"com.obritra.Adan.beautiful.AudioCache.action.DELETE",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.obritra.Adan.beautiful.extra.FROM_URI", audioItem.getUri());
							startService(intent);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
			}
			ret = true;
		} else {
			ret = super.onContextItemSelected(item);
		}

		return ret;
	}

	/** {@inheritDoc} */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.audio_list);

		// Inflate the ViewStub
		ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (musicControlsStub != null)
		{
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the inflated layout's own id instead of replacing it with the stub's id.
			musicControlsStub.setInflatedId(View.NO_ID);

			View mainView = musicControlsStub.inflate();
			if (mainView == null)
				musicControlsStub.setVisibility(View.GONE);
			else
			{
				TextView textView = (TextView)mainView.findViewById(R.id.track_title);
				if (textView != null)
				{
					try
					{
						// A parse failure is ignored and the layout's own color stays.
						int textColor = Color.parseColor("#bebebe");
						textView.setTextColor(textColor);
					}
					catch (IllegalArgumentException exception) { }
				}
			}
		}

		// Set up the button click handlers
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);

		View shuffleIndicatorBox = findViewById(R.id.indicator_shuffle_box);
		if (shuffleIndicatorBox != null)
			shuffleIndicatorBox.setOnClickListener(this);

		View repeatIndicatorBox = findViewById(R.id.indicator_repeat_box);
		if (repeatIndicatorBox != null)
			repeatIndicatorBox.setOnClickListener(this);

		if (themeIndex == -1)
			themeIndex = AudioUiHelper.getThemeId(this);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			int theme = sThemer.resolveTheme(this, "classic");
			boolean showTitle = false;
			AudioUiHelper.setupActionBar(actionBar, showTitle, theme);

			AudioUiHelper.applyTheme(this, actionBar, themeIndex);
		}

		ListView listView = getListView();

		registerForContextMenu(listView);

		// Create the background image
		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageLoader.loadImage(backgroundImage, getResources(),
					R.drawable.audio74994_background_image);
		}

		// Create the frosting view
		View frostingView = findViewById(R.id.background_frosting);
		if (frostingView != null) {
			frostingView.setBackgroundColor(0x7f333333);
		}

		boolean restoredTrackInfo = false;
		if (savedInstanceState != null) {
			// Restore the activity state
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// Track info counts as restored if either an item was being fetched or the dialog was
			// showing.
			restoredTrackInfo = trackItem != null || showingTrackInfo;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);

			progressActive = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}

		pendingPlaylistSync = false;

		// Load the playlist unless the playlist manager is already busy with it
		if (!Audio74994_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio74994_track_types,
					R.array.Audio74994_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;

				// Accept a playlist up to a day old unless track info is being restored
				long maxAgeMillis = !showingTrackInfo && !restoredTrackInfo ? 86400000L : 0L;
				loadPlaylist(maxAgeMillis);
			} else {
				// A playlist that cannot be expanded is built here directly from the resources,
				// with the stored modes.
				playlist = new PlaylistBuilder(
						this)
						.setId("Audio74994/playlist_505278_503402_74994")
						.setTracks(this,
								R.array.Audio74994_track_files,
								R.array.Audio74994_track_titles,
								R.array.Audio74994_track_descriptions,
								R.array.Audio74994_track_types)
						.setLoadMode(LoadMode.AUTOMATIC)
						.setPlaylistMode(getPlaylistMode())
						.setRepeatMode(getRepeatMode())
						.setOwner(getClass().getName()).build();

				// Load the playlist into the adapter
				updatePlaylistView(listView);
			}
		} else {
			if (savedInstanceState == null) {
				// Only on a fresh start. After recreation these flags come from the saved state.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio74994_track_types,
						R.array.Audio74994_track_files);
			}

			boolean expanding = Audio74994_PlaylistManager
					.isExpanding(this);
			if (expanding)
				// Show the progress in the action bar
				showActionProgress();
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		ActivityTracker.onCreate(this,
				(LinearLayout) findViewById(R.id.contentLayout));

		// Apply the active theme
		ThemeApplier.apply(this);

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}
	}

	/** {@inheritDoc} */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// Only the list is registered for context menus, so menuInfo is always adapter info.
		int index = info.position + listOffset;

		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem audioItem = playlist.getItem(index);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.getTitle());
				// The list position is stored as the item id. onContextItemSelected adds
				// listOffset again.
				menu.add(6, info.position, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (canSetRingtone) {
				if (hasPhoneService())
					menu.add(1, info.position, 0,
						R.string.audio_context_menu_ringtone);
			}

			if (canSetNotificationSound) {
				menu.add(2, info.position, 0,
						R.string.audio_context_menu_notification_sound);
			}

			if (canSetAlarmSound) {
				menu.add(3, info.position, 0,
						R.string.audio_context_menu_alarm_sound);
			}

			if (canShare) {
				menu.add(4, info.position, 0,
						R.string.audio_context_menu_share);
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

	/** {@inheritDoc} */
	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog alertDialog;
		switch (id) {
		case DIALOG_ABOUT:
			return AboutDialogFactory.createAboutDialog(this);

		case DIALOG_TRACK_INFO: {
			// A new view is inflated each time the dialog is created. onPrepareDialog fills it.
			trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);

			alertDialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
							new ClickDismissListener(this))
					.setOnCancelListener(new CancelListener(this)).create();
			return alertDialog;
		}

		case GET_TRACK_INFO_REQUEST: {
			ProgressDialog progressDialog = new ProgressDialog(
					this);
			progressDialog
					.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the progress dialog cancels the running track info request.
			progressDialog.setOnCancelListener(new TaskCancelListener(this));

			return progressDialog;
		}

		default:
			break;
		}

		return super.onCreateDialog(id);
	}

	/** {@inheritDoc} */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getSupportMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		// Init the share action menu item
		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider shareProvider = 
						(ShareActionProvider) shareItem.getActionProvider();
				if (shareProvider != null) {
					// Set the name of the file to save the choice history
					shareProvider.setShareHistoryFileName("share_history.xml");

					Intent intent = createShareIntent();
					shareProvider.setShareIntent(intent);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The shared default items are added after this activity's own menu.
		menuInflater.inflate(R.menu.default_options_menu, menu);

		// Check for the reload menu item
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			// Show progress requested before the menu existed
			if (progressActive) {
				showActionProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	/** {@inheritDoc} */
	@Override
	protected void onDestroy() {
		ActivityTracker.onDestroy(this);

		super.onDestroy();

		AudioService playerService = this.playerService;

		// Cancelled here so that no callback reaches the destroyed activity.
		if (trackInfoLoader != null) {
			trackInfoLoader.cancel(true);
			trackInfoLoader = null;
		}
		trackItem = null;
		this.playerService = null;

		// Drops the image drawables so they can be freed along with the activity.
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	/** {@inheritDoc} */
	@Override
	protected void onListItemClick(ListView listView, View view,
			int listPosition, long id) {
		int playlistIndex = listPosition + listOffset;
		// Negative indexes are skipped.
		if (playlistIndex >= 0)
			playTrack(playlistIndex);

		super.onListItemClick(listView, view, listPosition, id);
	}

	/** {@inheritDoc} */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;
		int id = item.getItemId();
		if (id == R.id.stop) {
			ret = true;

			if (playerService != null) {
				Intent intent = new Intent(playerService.getStopAction(),
						null, this, playerService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.refresh) {
			// Reload the playlist
			ret = true;

			// Save the current position in the current list
			savePlaybackState();

			expandPlaylist();
		} else if (id == R.id.share) {
			ret = true;
			startActivity(createShareIntent());
		}
		else if (id == R.id.shuffle_mode_on)
			setPlaylistMode(PlayOrder.SHUFFLE, null);
		else if (id == R.id.shuffle_mode_off)
			setPlaylistMode(PlayOrder.SEQUENTIAL, null);
		else if (id == R.id.repeat_mode_off) {
			// The repeat items report handled only when a playlist exists. Otherwise the shared
			// handler below gets the item.
			if (playlist != null) {
				setRepeatMode(
						RepeatMode.OFF,
						null);
				ret = true;
			}
		}
		else if (id == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(
						RepeatMode.ONE_TRACK,
						null);
				ret = true;
			}
		}
		else if (id == R.id.repeat_mode_all) {
			if (playlist != null) {
				setRepeatMode(
						RepeatMode.ALL_TRACKS,
						null);
				ret = true;
			}
		}
		else if (id == R.id.goto_current_track) {
			if (playlist != null && playlist.getCurrentIndex() != -1)
			{
				getListView().setSelection(playlist.getCurrentIndex() - listOffset);
			}
			else
				Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();

			ret = true;
		}

		if (!ret)
		{
			// Let the shared menu handler try the item
			if (AudioUiHelper.handleMenuItem(this, item))
				ret = true;
		}

		if (ret == true)
			return ret;

		return super.onOptionsItemSelected(item);
	}

	/** {@inheritDoc} */
	@Override
	protected void onPause() {
		ActivityTracker.onPause(this);

		super.onPause();

		// State is saved on every pause, so a later updatePlaylistView restores the list position.
		savePlaybackState();

		// Cleared after every pause. onRetainNonConfigurationInstance sets it again during a
		// configuration change.
		configChanging = false;
	}

	/** {@inheritDoc} */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			// Each field row (heading, divider, text) is hidden when its value is null or empty.
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					// Set the song title
					TextView textView = (TextView) trackInfoView
							.findViewById(R.id.title_text);
					if (textView != null) {
						if (trackInfoTitle != null
								&& trackInfoTitle.length() > 0)
							textView.setText(trackInfoTitle);
						else
							textView.setText(getString(R.string.track_has_no_title));
					}

					// Set the song artist field
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View divider = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView
							.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);

						if (divider != null)
							divider.setVisibility(View.VISIBLE);

						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null)
							heading.setVisibility(View.GONE);

						if (divider != null)
							divider.setVisibility(View.GONE);

						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					// Set the song album field
					heading = trackInfoView.findViewById(R.id.album_heading);
					divider = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView
							.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);

						if (divider != null)
							divider.setVisibility(View.VISIBLE);

						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null)
							heading.setVisibility(View.GONE);

						if (divider != null)
							divider.setVisibility(View.GONE);

						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					// Set the song year field
					heading = trackInfoView.findViewById(R.id.year_heading);
					divider = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView
							.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);

						if (divider != null)
							divider.setVisibility(View.VISIBLE);

						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null)
							heading.setVisibility(View.GONE);

						if (divider != null)
							divider.setVisibility(View.GONE);

						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					// Set the stream title
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					divider = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView
							.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null
							&& trackInfoShoutcast.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);

						if (divider != null)
							divider.setVisibility(View.VISIBLE);

						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null)
							heading.setVisibility(View.GONE);

						if (divider != null)
							divider.setVisibility(View.GONE);

						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					// Set the stream description
					heading = trackInfoView.findViewById(R.id.description_heading);
					divider = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView
							.findViewById(R.id.description_text);
					if (trackInfoDescription != null
							&& trackInfoDescription.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);

						if (divider != null)
							divider.setVisibility(View.VISIBLE);

						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							ScrollView scrollView = (ScrollView) trackInfoView
									.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Delay the scroll until after the view has been laid out
								scrollView.post(new Audio74994_ScrollToPositionRunnable(
										this, scrollView));
							}
						}
					} else {
						if (heading != null)
							heading.setVisibility(View.GONE);

						if (divider != null)
							divider.setVisibility(View.GONE);

						if (textView != null)
							textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == GET_TRACK_INFO_REQUEST) {
			AudioItem item = trackItem;
			if (item != null) {
				// Live streams fetch stream info. Assets read metadata from the package. Anything
				// else is fetched over the network.
				if (item.getType().isLiveStream()) {
					// Need an asynctask to get the current meta data
					trackItem = item;
					Audio74994_StreamInfoLoadedHandler handler = new Audio74994_StreamInfoLoadedHandler(this, item);
					TrackInfoAsyncTask networkTask = new TrackInfoAsyncTask(handler);

					trackInfoLoader = networkTask;
					networkTask.execute(new String[] { item.getUri() });
				} else {
					trackItem = item;
					TrackInfoCallback callback = 
							new TrackInfoCallback(this, item);
					if (item.isAsset()) {
						MetadataLoadTask metadataTask = new MetadataLoadTask(callback);
						trackInfoLoader = metadataTask;

						try {
							String filepath = item.getUri();
							// A recreated screen can prepare this dialog before its expandable
							// playlist arrives; then there is no folder.
							String audioFolder = (playlist != null) ? playlist.getFolder() : null;
							// The folder is used as a prefix only when it is not empty. For
							// example folder "audio" and file "a.mp3" give "audio/a.mp3".
							String assetPath = audioFolder != null && !"".equals(audioFolder)
									? audioFolder + "/" + filepath : filepath;

							metadataTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
						} catch (IOException e) {
							// On failure the request state is cleared and TrackInfoPlayRunnable is
							// posted for the item.
							e.printStackTrace();
							trackInfoLoader = null;
							trackItem = null;

							if (uiHandler != null)
								uiHandler.post(new TrackInfoPlayRunnable(this,
										item));
						}
					} else {
						// Need to download the audio item to get the info
						NetworkTrackInfoTask networkTask = new NetworkTrackInfoTask(
								callback);
						trackInfoLoader = networkTask;
						networkTask.execute(new String[] { item.getUri() });
					}
				}
			} else {
				// With no item to look up, an error runnable is posted instead.
				if (uiHandler != null)
					uiHandler.post(new Audio74994_TrackInfoErrorRunnable(this));
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null) {
			SubMenu shuffleSubMenu = 
					shuffleModeItem.getSubMenu();
			if (shuffleSubMenu != null) {
				PlayOrder playOrder = getPlaylistMode();

				// Select corresponding shuffle mode option
				int shuffleModeId = (playOrder == PlayOrder.SEQUENTIAL) ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem menuItem = shuffleSubMenu.findItem(shuffleModeId);
				if (menuItem != null)
					menuItem.setChecked(true);
			}
		}

		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null) {
			SubMenu repeatSubMenu = 
					repeatModeItem.getSubMenu();
			if (repeatSubMenu != null) {
				RepeatMode repeatMode = getRepeatMode();

				// Select corresponding repeat mode option
				int repeatModeId = R.id.repeat_mode_off;
				switch(repeatMode)
				{
				case ONE_TRACK:
					repeatModeId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					repeatModeId = R.id.repeat_mode_all;
					break;
				case OFF:
					// fall through
				default:
					repeatModeId = R.id.repeat_mode_off;
					break;
				}
				MenuItem menuItem = repeatSubMenu.findItem(repeatModeId);
				if (menuItem != null)
					menuItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/** {@inheritDoc} */
	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists are reloaded here. EXPANDED expands again, SAVED reloads a
		// list up to one day old, and any other status does nothing.
		if (playlistExpandable) {
			ActivityTracker.onRestart();

			PlaylistStatus playlistStatus = Audio74994_PlaylistManager
					.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (playlistStatus == PlaylistStatus.SAVED) {
				long maxAge = 24 * 60 * 60 * 1000; // 1 day
				loadPlaylist(maxAge);
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Defer restoring the list until onResume
		listState = savedInstanceState.getParcelable("listState");
	}

	/** {@inheritDoc} */
	@Override
	protected void onResume() {
		super.onResume();

		if (listState != null) {
			// Restore the list state here
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}

		ActivityTracker.onResume(this);
	}

	/** {@inheritDoc} */
	@Override
	public Object onRetainNonConfigurationInstance() {
		// Marks a configuration change. onPause clears the flag again.
		configChanging = true;
		return super.onRetainNonConfigurationInstance();
	}

	/** {@inheritDoc} */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		listState = getListView().onSaveInstanceState();

		outState.putParcelable("listState", listState);

		// Written only when present, so a restore reads null when nothing was being fetched.
		if (trackItem != null)
			outState.putParcelable("GettingTrackInfo", trackItem);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			// Save the track scroll position
			View scrollViewFromXml = trackInfoView
					.findViewById(R.id.scrollview);
			if (scrollViewFromXml != null) {
				// The scroll offset is read only while the dialog is showing. Otherwise the last
				// stored value is saved.
				trackInfoScrollY = scrollViewFromXml.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressActive);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/** {@inheritDoc} */
	@Override
	protected void onStart() {
		super.onStart();

		ActivityTracker.onStart(this);

		ActionBar actionBar = getSupportActionBar();
		AudioUiHelper.updateActionBar(actionBar, themeIndex);

		streamType = PodcastPreferences
				.getPlayerType(this);

	    // Binds only when it is neither bound nor already binding, so onStart and playTrack never
	    // bind twice.
	    if (!serviceBound && !serviceBinding)
	    {
	    	// Bind to the playback service
	        serviceBinding = true;

	        Intent intent = new Intent("com.obritra.Adan.beautiful.audio.action.START", 
					null, Audio74994.this, AudioService.class);
			intent.putExtra("com.obritra.Adan.beautiful.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
	    }
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

		// Register for audio service's messages
	    if (audioServiceReceiver == null)
	    {
	        // Receivers are created once per start. onStop unregisters them and clears the fields,
	        // so the next onStart registers them again.
	        IntentFilter filter =
	            new IntentFilter("com.obritra.Adan.beautiful.broadcast.STATE_CHANGED");
	        filter.addAction("com.obritra.Adan.beautiful.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        filter.addAction("com.obritra.Adan.beautiful.broadcast.POSITION_CHANGED");
	        filter.addAction("com.obritra.Adan.beautiful.broadcast.TRACK_CHANGED");
	        filter.addAction("com.obritra.Adan.beautiful.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);

	        audioServiceReceiver = new Audio74994$AudioServiceReceiver(this);
	        if (audioServiceReceiver != null)
	        	registerReceiver(audioServiceReceiver, filter);
	    }

		// Register for ringtone service's messages
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.obritra.Adan.beautiful.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.obritra.Adan.beautiful.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new Audio74994$SetRingtoneReceiver(this);
			if (ringtoneReceiver != null)
				registerReceiver(ringtoneReceiver, filter);
		}

		// Register for playlist manager messages
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.obritra.Adan.beautiful.Audio74994.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.obritra.Adan.beautiful.Audio74994.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.obritra.Adan.beautiful.Audio74994.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.obritra.Adan.beautiful.Audio74994.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.obritra.Adan.beautiful.Audio74994.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new Audio74994$PlaylistManagerReceiver(this);
			if (playlistReceiver != null)
				registerReceiver(playlistReceiver, filter);
		}

		// Brings the controls up to date with whatever the service state is now.
		refreshPlaybackUi();
	}

	/** {@inheritDoc} */
	@Override
	protected void onStop() {
		super.onStop();

		// Save the playlist unless the playlist manager is already saving or expanding it
		if (playlistExpandable
				&& !Audio74994_PlaylistManager.isSavingOrExpanding(this))
			savePlaylistToFile();

		cancelCacheStatusTask();
		unbindService(cacheConnection);

		// The binding flags are reset only when a binding exists or was requested.
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// These views are looked up again after the next start.
		trackTitleView = null;
		seekBar = null;

		// Progress is hidden on stop. An expansion still running shows it again in onCreate or
		// through progressActive.
		hideActionProgress();

		ActivityTracker.onStop(this);
	}

	@Override
	protected void onUserLeaveHint() {
		AudioService service = playerService;
	}
}
