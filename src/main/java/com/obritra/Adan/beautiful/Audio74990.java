/*
 * Shows a fixed list of tracks as a scrolling list, with play, pause, previous, next, shuffle and
 * repeat controls. It drives a bound playback service and a bound cache service from that list.
 * The playlist is either built directly from resource arrays or, when expandable, loaded, expanded
 * and saved by a separate playlist manager service, which hands the result back through a static
 * slot plus broadcasts. Binding and three broadcast receivers are set up in onStart and torn down
 * in onStop, so the views only follow service state while the activity is visible. Shuffle and
 * repeat modes persist in a named shared preferences file, list scroll position in activity
 * preferences, and dialog and status state in the instance bundle.
 */
package com.obritra.Adan.beautiful;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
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
import android.widget.ListAdapter;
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

public class Audio74990 extends SherlockListActivity implements View.OnClickListener
{
	/**
	 * Metadata shown by the track info dialog (id 2). It is emptied by clearMetadata, read by
	 * onPrepareDialog, and carried across recreation under the TrackInfo* bundle keys together
	 * with the other trackInfo fields.
	 */
	String trackInfoAlbum;
	String trackInfoArtist;
	/**
	 * Vertical scroll of the track info dialog's scroll view. It is saved only while the dialog is
	 * showing and restored in onCreate with 0 as the default.
	 */
	int trackInfoScrollY;
	String trackInfoShoutcast;
	/**
	 * List view state taken in onSaveInstanceState and read back in onRestoreInstanceState.
	 * onResume applies it once and then clears it, so later resumes keep whatever scroll position
	 * the user has.
	 */
	private Parcelable listState;
	String trackInfoDescription;
	String trackInfoTitle;
	/**
	 * -1 means the theme has not been resolved yet; onCreate asks AudioUiHelper.getThemeId only in
	 * that case, so a value set earlier is kept.
	 */
	int themeStyle = -1;
	/**
	 * Bound to the thread that constructs the activity. onPrepareDialog posts its error and
	 * fallback runnables through it, so they run after dialog preparation returns rather than
	 * inside it.
	 */
	final private Handler handler = new Handler();
	String trackInfoYear;
	/**
	 * Static, so one themer instance is shared by every instance of this activity.
	 */
	private static ActionBarThemer themer = new ActionBarThemer();
	/* package */boolean timeHidden = false;
	/* package */Playlist playlist;
	/* package */boolean bound = false;
	/**
	 * True only for expandable playlists; onCreateOptionsMenu keeps the refresh item when it is
	 * set and removes it otherwise. The value survives recreation through the bundle.
	 */
	private boolean needRefreshAction;
	private static boolean enabled = true;
	/* package */Runnable progressUpdater = new ProgressUpdater(this);
	/**
	 * Set when the refresh spinner is requested before the options menu exists.
	 * onCreateOptionsMenu starts the spinner once the refresh item is found, and
	 * stopRefreshProgress clears the flag.
	 */
	private boolean progressPending;
	/**
	 * Whether the track arrays need the playlist manager. It decides load versus direct build in
	 * onCreate, whether onRestart checks the manager status, and whether onStop saves the
	 * playlist.
	 */
	private boolean playlistExpandable;
	/**
	 * Set in onRetainNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingConfig;
	private boolean shareActionEnabled = true;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * At most one refresh task is kept: refreshCacheStates cancels the previous task before
	 * starting a new one, and onStop cancels and drops it.
	 */
	private CacheRefreshTask cacheRefreshTask;
	/* package */CacheStore cacheStore;
	private ImageView backgroundImage;
	/**
	 * Null until the options menu is built, and null again when the refresh action is removed.
	 * Both spinner methods check it before use.
	 */
	private MenuItem refreshMenuItem;
	/* package */boolean active;
	AudioItem trackInfoItem;
	String statusText;
	private ImageButton pauseButton;
	private ImageButton playButton;
	/* package */TextView timeCurrent;
	private boolean shareEnabled = true;
	private boolean alarmEnabled = true;
	private TextView timeTotal;
	/* package */boolean showingTrackInfo;
	/* package */AudioService audioService;
	private boolean notificationEnabled = true;
	/* package */boolean syncPending;
	/* package */LoadTask loadTask;
	private View trackInfoView;
	private TextView trackTitle;
	/* package */SeekBar seekBar;
	/* package */AudioCacheService cacheService;
	/**
	 * Added to list positions to get playlist indexes, and subtracted when going from a playlist
	 * index back to a list row. Context menu items carry the raw list position as their item id.
	 */
	private int listOffset;
	/**
	 * Display rotation captured at the end of onCreate; it stays -1 if no default display is
	 * returned.
	 */
	private int rotation = -1;
	private SetRingtoneReceiver ringtoneReceiver;
	/* package */ControlsHelper controlsHelper = new ControlsHelper(new VisibilityBlinker(this));
	private boolean ringtoneEnabled = true;
	/**
	 * One reusable toast used only by showToast. The other messages build their own toasts each
	 * time.
	 */
	private Toast toast = null;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Set as soon as bindService is called for the audio service, before the connection reports
	 * back. This lets onStart skip a second bind; onStop clears it together with bound.
	 */
	private boolean bindRequested = false;
	/**
	 * Connection objects are created once per activity, so the same instance is passed to
	 * bindService and unbindService.
	 */
	private ServiceConnection cacheConnection = new CacheServiceConnection(this);
	private ServiceConnection audioConnection = new PlayerServiceConnection(this);

	/**
	 * Builds the title with an optional parenthesised part listing whichever of artist, album and
	 * year are non-empty, joined by commas, and appends the URI for link items. Example: title
	 * "T", artist "A", album "B" and no year gives "T (A, B)". An item with no title falls back to
	 * its URI, and a null item gives an empty string. Either way, the result is then formatted
	 * into the listening_to string resource.
	 */
	private String buildListeningToText(AudioItem item)
	{
		String result = "";
		if (item != null) {
			String title = item.getTitle();
			if ((title != null) && (title.length() > 0)) {
				result = title;
				String artist = item.getArtist();
				String album = item.getAlbum();
				String year = item.getYear();
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					result = result + " (";
					if (hasArtist) {
						result = result + artist;
						if (hasAlbum) {
							result = result + ", " + album;
						}
						if (hasYear) {
							result = result + ", " + year;
						}
					} else if (hasAlbum) {
						result = result + album;
						if (hasYear) {
							result = result + ", " + year;
						}
					} else if (hasYear) {
						result = result + year;
					}
					result = result + ")";
				}
				// Link items also carry their URI, separated from the preceding text by a single
				// space.
				if (item.isLink()) {
					if (result.length() > 0) {
						result = result + " ";
					}
					result = result + item.getUri();
				}
			} else {
				String filename = item.getUri();
				if ((filename != null) && (filename.length() > 0)) {
					result = item.getUri();
				}
			}
		}
		result = getString(R.string.listening_to, result);
		return result;
	}

	/**
	 * Checks, in order, that external storage is mounted, that a playlist exists, that the index
	 * is valid, and that the item is not a live stream. Only then does it hand the item, the
	 * playlist folder and the type to SetRingtoneService. Each failed check shows a long toast
	 * instead. Outcomes come back later as broadcasts to SetRingtoneReceiver.
	 */
	private void setAsRingtone(int index, int type)
	{
		String status = Environment.getExternalStorageState();
		boolean externalStorageAvailable = Environment.MEDIA_MOUNTED.equals(status);
		if (externalStorageAvailable) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (item != null) {
					if (item.getType().isLiveStream()) {
						String toastText = getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type));
						Toast toast = Toast.makeText(this, toastText, Toast.LENGTH_LONG);
						toast.show();
					} else if (hasTelephony() || (type != 1)) {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.obritra.Adan.beautiful.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.obritra.Adan.beautiful.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
						intent.putExtra("com.obritra.Adan.beautiful.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					} else {
						String toastText = getString(R.string.unable_to_set_ringtone_on_wifi);
						Toast toast = Toast.makeText(this, toastText, Toast.LENGTH_LONG);
						toast.show();
					}
				} else {
					String toastText = getString(R.string.error_could_not_get_selected_item);
					Toast toast = Toast.makeText(this, toastText, Toast.LENGTH_LONG);
					toast.show();
				}
			} else {
				String toastText = getString(R.string.error_no_playlist);
				Toast toast = Toast.makeText(this, toastText, Toast.LENGTH_LONG);
				toast.show();
			}
		} else {
			String toastText = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type));
			Toast toast = Toast.makeText(this, toastText, Toast.LENGTH_LONG);
			toast.show();
		}
	}

	/**
	 * Starts the manager's LOAD action for the saved JSON file, passing the age limit as the
	 * MAX_AGE_MILLISECS extra; this activity passes either 0 or one day. The answer arrives as
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED at PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMilliseconds)
	{
		Intent intent = new Intent("com.obritra.Adan.beautiful.Audio74990.PlaylistManager.action.LOAD", null, this, Audio74990_PlaylistManager.class);
		intent.putExtra("com.obritra.Adan.beautiful.PlaylistManager.extra.FILENAME", "Audio74990_playlist.json");
		intent.putExtra("com.obritra.Adan.beautiful.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);
	}

	/**
	 * Show the playlist in the list view, creating the adapter if needed.
	 */
	/* package */void showPlaylist(ListView listView)
	{
		if (listView != null) {
			// The first call creates the adapter. Later calls swap the new playlist into the
			// existing adapter, so the list view keeps one adapter for its lifetime.
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio74990));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			// Restores the row and pixel offset stored by saveListState. With nothing saved, both
			// default to 0 and the list starts at the top.
			SharedPreferences savedState = getPreferences(MODE_PRIVATE);
			if (savedState != null) {
				int listPosition = savedState.getInt("listIndex", 0);
				int listOffset = savedState.getInt("listTop", 0);
				getListView().setSelectionFromTop(listPosition, listOffset);
			}
			// syncPending is a one-shot flag. When it is set and both the playlist and the service
			// are present, track 0 starts if the service is stopped, or is paused on a playlist
			// this one does not match. The flag is then cleared.
			if (syncPending && (playlist != null) && (audioService != null)) {
				boolean sameSong = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sameSong)) {
					// The service is stopped, or paused on another playlist:
					// start playing this playlist.
					playTrack(0);
				}
				syncPending = false;
			}
		}
	}

	/**
	 * Update the shuffle indicator icon.
	 */
	private void updateShuffleIndicator(PlayOrder mode)
	{
		ImageView indicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			// Any mode other than SHUFFLE shows the off icon.
			switch (mode) {
			case SEQUENTIAL:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			case SHUFFLE:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
				break;
			default:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			}
		}
	}

	/**
	 * Set the playlist mode, remember it in SharedPreferences, then display a toast.
	 */
	private void setPlaylistMode(PlayOrder mode, String toastText)
	{
		// The local playlist is updated and shuffled first, so the hasSameOrder check below
		// compares the service playlist against the freshly shuffled local order. The service
		// playlist is reshuffled only when its order differs from the local one, or when there is
		// no local playlist.
		if (playlist != null) {
			playlist.setPlaylistMode(mode);
			if (mode == PlayOrder.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.setPlaylistMode(mode);
			if (mode == PlayOrder.SHUFFLE) {
				if ((playlist != null) ? !servicePlaylist.hasSameOrder(playlist) : true) {
					// Reshuffle the service playlist unless it already matches the local playlist.
					servicePlaylist.shuffle();
				}

			}
		}
		updateShuffleIndicator(mode);
		// This named file is separate from the activity preferences used for list position;
		// getPlaylistMode reads the same PLAYLIST_MODE key back.
		SharedPreferences state = getSharedPreferences("com.obritra.Adan.beautiful.AudioActivity", Context.MODE_PRIVATE);
		if (state != null) {
			SharedPreferences.Editor editor = state.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		// Menu callers pass null, so selecting a mode from the options menu changes it silently,
		// while the indicator taps show a toast.
		if ((toastText != null) && (toastText.length() > 0)) {
			showToast(toastText);
		}
	}

	/**
	 * Update the repeat indicator icon.
	 */
	private void updateRepeatIndicator(RepeatMode mode)
	{
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			// Any value not matched here shows the off icon.
			switch (mode) {
			case OFF:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			case ALL_TRACKS:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
				break;
			case ONE_TRACK:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
				break;
			default:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			}
		}
	}

	/**
	 * Set new repeat mode and remember its option in SharedPreferences, then display a toast.
	 */
	private void setRepeatMode(RepeatMode mode, String toastText)
	{
		// The service and the local playlist each get the mode only if present, so either may be
		// absent. The mode is then stored as REPEAT_MODE, which getRepeatMode reads first.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}
		updateRepeatIndicator(mode);
		SharedPreferences state = getSharedPreferences("com.obritra.Adan.beautiful.AudioActivity", Context.MODE_PRIVATE);
		if (state != null) {
			SharedPreferences.Editor editor = state.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if ((toastText != null) && (toastText.length() > 0)) {
			showToast(toastText);
		}
	}

	/**
	 * Creates one short toast lazily and reuses it, so rapid successive mode changes update the
	 * text of the same toast instead of building a new one each time.
	 */
	private void showToast(String toastText)
	{
		if ((toastText != null) && (toastText.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(toastText);
				toast.show();
			}
		}
	}

	/**
	 * Shows the pause button while our playlist is playing, the play button otherwise.
	 */
	/* package */void updatePlayPauseButtons(boolean playing)
	{
		// The pause button shows only when playing is true and this activity's playlist is the one
		// loaded in the service; in every other case the play button shows. Both buttons are
		// looked up once and then cached in their fields.
		if (!playing || !isPlaylistActive()) {
			playing = false;
		}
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

	/**
	 * Marks the index current locally, hands the playlist to the service with auto-play off, and
	 * starts the service's play action with the index as TRACK_INDEX. If the audio service is not
	 * yet bound, it binds with the same intent so the connection callback can refresh the
	 * controls; otherwise it refreshes them immediately.
	 */
	private void playTrack(int index)
	{
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		// The list adapter must already be set by showPlaylist. The play request is sent only when
		// the adapter returns an item at this index.
		AudioItem selectedItem = (AudioItem) getListAdapter().getItem(index);
		if ((selectedItem != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.refreshPlaylist();
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.obritra.Adan.beautiful.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing the cached title view makes updatePlaybackControls refill the status text
			// from the service's now-playing text.
			trackTitle = null;
			if (!bound) {
				// Bind to the local service, calling onServiceConnected.
				bindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				// Already bound: refresh the controls.
				updatePlaybackControls();
			}
		}
	}

	private void setTimeTotal(String text)
	{
		if (timeTotal == null) {
			timeTotal = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotal != null) {
			timeTotal.setText(text);
		}
	}

	/**
	 * Only the three RingtoneManager types are accepted; any other value throws
	 * IllegalArgumentException. This also applies to the error toasts in setAsRingtone that build
	 * their text with this label.
	 */
	private String getRingtoneTypeLabel(int type)
	{
		String typeLabel;
		switch (type) {
		case RingtoneManager.TYPE_ALARM:
			typeLabel = getString(R.string.alarm_sound);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeLabel = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_RINGTONE:
			typeLabel = getString(R.string.ringtone);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return typeLabel;
	}

	/* package */void setTimeCurrent(String text)
	{
		if (timeCurrent == null) {
			timeCurrent = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrent != null) {
			timeCurrent.setText(text);
		}
	}

	/**
	 * statusText is stored even when the view cannot be found, so it can still be saved in the
	 * bundle and reapplied in onCreate.
	 */
	final void setStatusText(String text)
	{
		statusText = text;
		if (trackTitle == null) {
			trackTitle = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitle != null) {
			trackTitle.setText(text);
		}
	}

	/**
	 * Ask the playlist manager to expand the playlist.
	 */
	final void expandPlaylist()
	{
		// Builds a playlist shell with the fixed id and the stored shuffle and repeat modes, and
		// publishes it through the manager's static slot. It then starts the EXPAND action with
		// the four track resource arrays, the file name and a save flag. The spinner runs until
		// PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
		Intent intent = new Intent("com.obritra.Adan.beautiful.Audio74990.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio74990_PlaylistManager.class);
		Playlist expandedPlaylist = new PlaylistBuilder(this)
				.setId("Audio74990/playlist_505278_503402_74990")
				.setLoadMode(LoadMode.AUTOMATIC)
				.setPlaylistMode(getPlaylistMode())
				.setRepeatMode(getRepeatMode())
				.setOwner(getClass().getName())
				.build();
		if (expandedPlaylist != null) {
			Audio74990_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
			intent.putExtra("com.obritra.Adan.beautiful.PlaylistManager.extra.FILES_RES_ID", R.array.Audio74990_track_files);
			intent.putExtra("com.obritra.Adan.beautiful.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio74990_track_titles);
			intent.putExtra("com.obritra.Adan.beautiful.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio74990_track_descriptions);
			intent.putExtra("com.obritra.Adan.beautiful.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio74990_track_types);
			intent.putExtra("com.obritra.Adan.beautiful.PlaylistManager.extra.FILENAME", "Audio74990_playlist.json");
			intent.putExtra("com.obritra.Adan.beautiful.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			startRefreshProgress();
		} else {
			// When the builder returns null, nothing is sent to the manager and the current
			// playlist is shown again.
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			showPlaylist(getListView());
		}
	}

	final RepeatMode getRepeatMode()
	{
		// The stored preference wins, with OFF when nothing is stored. RepeatMode.valueOf either
		// returns a constant or throws, so the fallback chain below only runs when no preferences
		// object is returned. A stored name that is not a constant makes valueOf throw.
		RepeatMode repeatMode = null;
		SharedPreferences state = getSharedPreferences("com.obritra.Adan.beautiful.AudioActivity", Context.MODE_PRIVATE);
		if (state != null) {
			repeatMode = RepeatMode.valueOf(state.getString("REPEAT_MODE", RepeatMode.OFF.name()));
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

	final PlayOrder getPlaylistMode()
	{
		// Same lookup order as getRepeatMode: the stored PLAYLIST_MODE first, SEQUENTIAL when
		// nothing is stored, then the playlist, the service, and SEQUENTIAL only if no preferences
		// object is returned.
		PlayOrder playlistMode = null;
		SharedPreferences state = getSharedPreferences("com.obritra.Adan.beautiful.AudioActivity", Context.MODE_PRIVATE);
		if (state != null) {
			playlistMode = PlayOrder.valueOf(state.getString("PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name()));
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
	 * Save the list scroll position and the playlist state.
	 */
	private void saveListState()
	{
		// Example: if row 5 is the first visible row and is scrolled 12 pixels above the top, this
		// stores listIndex 5 and listTop -12, and setSelectionFromTop in showPlaylist restores
		// that same position. An empty list has no child, so the offset is 0. When a playlist
		// exists, its player state name and current index are stored as well.
		int listPosition = getListView().getFirstVisiblePosition();
		View view = getListView().getChildAt(0);
		int listOffset = (view == null) ? 0 : view.getTop();
		SharedPreferences listState = getPreferences(MODE_PRIVATE);
		if (listState != null) {
			SharedPreferences.Editor listStateEditor = listState.edit();
			if (listStateEditor != null) {
				listStateEditor.putInt("listIndex", listPosition);
				listStateEditor.putInt("listTop", listOffset);
				if (playlist != null) {
					listStateEditor.putString("playerState", playlist.getPlayerState().name());
					listStateEditor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				listStateEditor.commit();
			}
		}
	}

	/* package */final boolean isPlaylistActive()
	{
		// && binds tighter than ?:, so this means: if both the service and the playlist are
		// present, return whether they match; otherwise return false.
		return (audioService != null) && (playlist != null) ? playlist.matches(audioService.getPlaylist()) : false;
	}

	private boolean hasTelephony()
	{
		// A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE makes this
		// return false.
		TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (telephony == null) || (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Get an Intent that has a 'shareable' message containing the track we are now
	 * listening to.
	 */
	private Intent getShareIntent()
	{
		// Prefers the service's now-playing text once the service is prepared, skipping the
		// no_track placeholder, and appends the URI for link items. When the service is not
		// prepared, it builds the text from the local current item instead. If both paths yield
		// nothing, the app name is shared.
		String shareString = "";
		if ((audioService != null) && (audioService.isPrepared())) {
			String currentTitle = audioService.getNowPlayingText();
			if ((currentTitle != null) && (currentTitle.length() > 0) && !currentTitle.equals(getString(R.string.no_track))) {
				shareString = getString(R.string.listening_to, currentTitle);
			}
			AudioItem item = audioService.getCurrentItem();
			if ((item != null) && item.isLink()) {
				if (shareString.length() > 0) {
					shareString = shareString + " ";
				}
				shareString = shareString + item.getUri();
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			shareString = buildListeningToText(playlist.getCurrentItem());
		}
		if (shareString.length() == 0) {
			shareString = getString(R.string.listening_to, AudioUiHelper.getAppName(this, themeStyle));
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, shareString);
		return intent;
	}

	private void startRefreshProgress()
	{
		// Swaps the refresh item's view for an indeterminate progress layout when the item exists.
		// Otherwise it leaves progressPending set for onCreateOptionsMenu to act on.
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	/* package */final void stopRefreshProgress()
	{
		// Clearing the flag here also cancels a spinner that was requested before the menu
		// existed, so it will not start later.
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		progressPending = false;
	}

	/**
	 * Update the seek bar, the times and the play/pause buttons from the service state.
	 */
	/* package */final void updatePlaybackControls()
	{
		// The seek bar is looked up on every call because onStop clears the field. When the
		// service holds this playlist and is prepared, the bar's maximum is the service duration,
		// a position of -1 shows 0:00, and a playing track schedules progressUpdater one second
		// (1000 ms) later. When the service is not on this playlist, the bar is disabled.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlaylistActive()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The title is only refilled when its view reference was cleared, as playTrack
					// and onStop do.
					if (trackTitle == null) {
						setStatusText(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeCurrent(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setTimeCurrent("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTimeTotal(TimeFormatter.format(duration));
					} else {
						setTimeTotal("0:00");
					}
					if (audioService.isPlaying()) {
						// Only while playing; a paused or stopped track leaves the bar where it
						// is.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// A new listener is attached on every call, replacing the previous one.
				seekBar.setOnSeekBarChangeListener(new PlaybackSeekBarListener(this));
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Ask the playlist manager to save the current playlist.
	 */
	/* package */final void savePlaylist()
	{
		// The playlist must be published through the static slot before the service starts,
		// because the intent carries only the file name.
		Intent intent = new Intent("com.obritra.Adan.beautiful.Audio74990.PlaylistManager.action.SAVE", null, this, Audio74990_PlaylistManager.class);
		intent.putExtra("com.obritra.Adan.beautiful.PlaylistManager.extra.FILENAME", "Audio74990_playlist.json");
		Audio74990_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/* package */boolean isCached(String uri)
	{
		// True only when the cache service is bound, the URI is non-empty, and a file exists at
		// the path the cache service maps the URI to. This checks the file system on the calling
		// thread.
		return (cacheService != null) && (uri != null) && (uri.length() > 0) && new File(cacheService.getFilePath(uri)).exists();
	}

	static boolean isDebug()
	{
		return enabled;
	}

	/* package */void clearCacheService()
	{
		cacheService = null;
	}

	/**
	 * Refresh the cache states of the playlist items in the background.
	 */
	/* package */void refreshCacheStates()
	{
		// Cancelling the previous task first keeps at most one refresh running when state
		// broadcasts arrive in quick succession.
		if (cacheRefreshTask != null) {
			cacheRefreshTask.cancel(true);
		}
		cacheRefreshTask = new CacheRefreshTask();
		cacheRefreshTask.audio = this;
		cacheRefreshTask.execute();
	}

	/* package */void clearMetadata()
	{
		// The chained assignment sets all six metadata strings to empty, so the info dialog hides
		// every optional section.
		trackInfoTitle = trackInfoArtist = trackInfoAlbum = trackInfoYear = trackInfoShoutcast = trackInfoDescription = "";
	}

	/* package */void clearInfoTasks()
	{
		loadTask = null;
		trackInfoItem = null;
	}

	/**
	 * No time of the last track info update is kept, so there is nothing to reset.
	 */
	/* package */void resetLastInfoTime()
	{
	}

	/**
	 * Hand the new playlist to the service, keeping the service's current track and state.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Hands newPlaylist to the service while keeping the service's playing item and state.
		// This is a no-op when either the service or the new playlist is null.
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.beginSync();
				// When the service already holds a playlist equal to the local one, no index
				// matching is needed, and only the player state is copied across.
				if (!servicePlaylist.isEqualTo(playlist)) {
					// A service playlist that does not match the new one is left in place and not
					// replaced.
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// The service's index is trusted only if its item is the one actually playing.
					// Otherwise the playing item is looked up in the new playlist, first with
					// indexOf and then by URI. Example: if the service says index 3 but its
					// playing item now sits at 5 in the new list, 5 becomes the current index.
					if ((index == -1) || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1) {
								index = newPlaylist.indexOfUri(current.getUri());
							}
						} else {
							index = -1;
						}
					}
					// -1 or an out-of-range index leaves the new playlist's own current index
					// unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copying the state lets the list show the new playlist as playing or paused
				// without a service round trip.
				newPlaylist.setPlayerState(audioService.getState());
			}
			audioService.setPlaylist(newPlaylist);
			audioService.refreshPlaylist();
		}
	}

	private void updateModeIndicators()
	{
		// Re-reads both modes from preferences, so the icons match what was persisted even after
		// the playlist object changed.
		updateShuffleIndicator(getPlaylistMode());
		updateRepeatIndicator(getRepeatMode());
	}

	private void resetProgress()
	{
		// Called on Stopped; the time label is reset even when no seek bar is found.
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeCurrent("0:00");
	}

	/**
	 * Stop blinking the current time and keep it visible.
	 */
	private void stopTimeBlink()
	{
		// Requires timeCurrent to have been resolved; while the field is still null, blinking is
		// not stopped.
		if ((controlsHelper != null) && (timeCurrent != null)) {
			controlsHelper.stopBlinking();
			timeCurrent.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Start blinking the current time while paused.
	 */
	/* package */void startTimeBlink()
	{
		if (controlsHelper != null) {
			controlsHelper.startBlinking();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed()
	{
		// The tracker is told before super, which finishes the activity.
		ActivityTracker.onBackPressed(this);
		super.onBackPressed();
	}

	/**
	 * Handles clicks on the player controls and the mode indicators.
	 */
	@Override
	public void onClick(View v)
	{
		// Dispatches on view id; clicks on views without a matching id do nothing.
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.refreshPlaylist();
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// With no local playlist, the service is asked to play index 0.
					intent.putExtra("com.obritra.Adan.beautiful.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.obritra.Adan.beautiful.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// When the service is on another playlist, previous and next only move this list's
				// current index and redraw the list, leaving the service alone.
				if (isPlaylistActive()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					@SuppressWarnings("rawtypes") ListAdapter adapter = getListAdapter();
					BaseAdapter baseAdapter = (adapter != null) ? (BaseAdapter) adapter : null;
					if (baseAdapter != null) {
						baseAdapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlaylistActive()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.next(AdvanceReason.MANUAL);
					@SuppressWarnings("rawtypes") ListAdapter adapter = getListAdapter();
					BaseAdapter baseAdapter = (adapter != null) ? (BaseAdapter) adapter : null;
					if (baseAdapter != null) {
						baseAdapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle_box) {
				// Toggle: any mode other than SEQUENTIAL switches back to SEQUENTIAL.
				if (getPlaylistMode() == PlayOrder.SEQUENTIAL) {
					setPlaylistMode(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat_box) {
				RepeatMode repeat = getRepeatMode();
				// Cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to OFF,
				// each step with its own toast.
				switch (repeat) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}

	/**
	 * Handle selection of the track context menu items.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem aItem)
	{
		// Item ids carry the list position and group ids carry the action, as added in
		// onCreateContextMenu. An id of -1 and any unknown group go to the superclass. Adding
		// listOffset turns the row into a playlist index.
		boolean result = true;
		int id = aItem.getItemId();
		if (id != -1) {
			id += listOffset;
			switch (aItem.getGroupId()) {
			case 1:
				if (ringtoneEnabled) {
					setAsRingtone(id, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (notificationEnabled) {
					setAsRingtone(id, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (alarmEnabled) {
					setAsRingtone(id, RingtoneManager.TYPE_ALARM);
				}
				break;
			case 4:
				// The share text uses the selected item, not the playing one, and falls back to
				// the app name when empty.
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null) {
							String shareString = buildListeningToText(audioItem);
							if (shareString.length() == 0) {
								shareString = getString(R.string.listening_to, AudioUiHelper.getAppName(this, themeStyle));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareString);
						} else {
							String toastText = getString(R.string.error_could_not_get_selected_item);
							Toast toast = Toast.makeText(this, toastText, Toast.LENGTH_LONG);
							toast.show();
						}
					} else {
						String toastText = getString(R.string.error_no_playlist);
						Toast toast = Toast.makeText(this, toastText, Toast.LENGTH_LONG);
						toast.show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			case 6:
				// Remembers the item and shows progress dialog 3; onPrepareDialog then starts the
				// loader that fits the item.
				if ((playlist != null)) {
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null) {
						audioItem.getType().isLiveStream();
						trackInfoItem = audioItem;
						showDialog(3);
					}
				}
				break;
			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(id);
					// Only cacheable, non-live items are downloaded. With the cache service bound,
					// the download starts directly with auto-play; otherwise a DOWNLOAD intent
					// starts the service with AUTOPLAY set to true.
					if ((audioItem != null) && audioItem.isCacheable() && !audioItem.getType().isLiveStream()) {
						if (cacheService != null) {
							cacheService.startDownload(audioItem.getUri(), false, true);
						} else {
							Intent intent = new Intent("com.obritra.Adan.beautiful.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.obritra.Adan.beautiful.extra.FROM_URI", audioItem.getUri());
							intent.putExtra("com.obritra.Adan.beautiful.extra.AUTOPLAY", true);
							startService(intent);
						}
					}
				}
				break;
			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(id);
					// Same as the previous group but without auto-play.
					if ((audioItem != null) && audioItem.isCacheable() && !audioItem.getType().isLiveStream()) {
						if (cacheService != null) {
							cacheService.startDownload(audioItem.getUri(), false, false);
						} else {
							Intent intent = new Intent("com.obritra.Adan.beautiful.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.obritra.Adan.beautiful.extra.FROM_URI", audioItem.getUri());
							intent.putExtra("com.obritra.Adan.beautiful.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			case 13:
				// Cancelling needs the bound cache service; without it, nothing happens.
				if ((playlist != null) && (cacheService != null)) {
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.getUri());
					}
				}
				break;
			// Both of these groups play the selected track.
			case 14:
				playTrack(id);
				break;
			case 15:
				playTrack(id);
				break;
			case 16:
				// Pause and stop act only when the selected row is the current item of the
				// playlist that the service is playing.
				if (audioService != null && playlist != null) {
					boolean isCurrentList = playlist.matches(audioService.getPlaylist());
					boolean isCurrentItem = isCurrentList && playlist.isCurrentIndex(id);
					if (isCurrentList && isCurrentItem) {
						audioService.refreshPlaylist();
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
				}
				break;
			case 17:
				if (audioService != null && playlist != null) {
					boolean isCurrentList = playlist.matches(audioService.getPlaylist());
					boolean isCurrentItem = isCurrentList && playlist.isCurrentIndex(id);
					if (isCurrentList && isCurrentItem) {
						audioService.refreshPlaylist();
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
				}
				break;
			case 18:
				// For the playing item, this seeks to 0 and clears its stored progress. For any
				// other item, only the stored progress is reset, which requires the cache service.
				// The list is redrawn only when one of these actions ran.
				if (audioService != null && playlist != null) {
					boolean isCurrentList = playlist.matches(audioService.getPlaylist());
					boolean isCurrentItem = isCurrentList && playlist.isCurrentIndex(id);
					boolean updateUI = false;
					if (isCurrentList && isCurrentItem) {
						audioService.refreshPlaylist();
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(id), 0);
						}
						updateUI = true;
					} else if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(id), 0);
						updateUI = true;
					}
					if (updateUI) {
						@SuppressWarnings("rawtypes") ListAdapter adapter = getListAdapter();
						BaseAdapter baseAdapter = (adapter != null) ? (BaseAdapter) adapter : null;
						if (baseAdapter != null) {
							baseAdapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				// Deletes the cached copy directly through the bound service, or through a DELETE
				// intent when the service is not bound.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteItem(audioItem.getUri());
						} else {
							Intent intent = new Intent("com.obritra.Adan.beautiful.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.obritra.Adan.beautiful.extra.FROM_URI", audioItem.getUri());
							startService(intent);
						}
					}
				}
				break;
			default:
				result = super.onContextItemSelected(aItem);
				break;
			}
		} else {
			result = super.onContextItemSelected(aItem);
		}
		return result;
	}

	/**
	 * Create the track list view and play controls.
	 *
	 * @see com.actionbarsherlock.app.SherlockListActivity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Inflates the controls, wires the click listeners, applies the theme, restores the bundle
		// state, then chooses how the playlist arrives. Playlist data reaches the list either
		// immediately or later through PlaylistManagerReceiver.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);
		// The controls come from a stub; if inflation returns nothing, the stub is hidden and the
		// button lookups below find nothing.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// The inflated controls keep the ID from their own layout.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			} else {
				TextView titleText = (TextView) inflated.findViewById(R.id.track_title);
				if (titleText != null) {

					try {
						titleText.setTextColor(Color.parseColor("#bebebe"));
					} catch (IllegalArgumentException e) {
						// The color value was invalid; keep the layout's color.
					}
				}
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

		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}

		View indicator = findViewById(R.id.indicator_shuffle_box);
		if (indicator != null) {
			indicator.setOnClickListener(this);
		}
		indicator = findViewById(R.id.indicator_repeat_box);
		if (indicator != null) {
			indicator.setOnClickListener(this);
		}

		if (themeStyle == -1) {
			themeStyle = AudioUiHelper.getThemeId(this);
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			AudioUiHelper.setupActionBar(actionBar, false, themer.resolveTheme(this, "classic"));
			AudioUiHelper.applyTheme(this, actionBar, themeStyle);
		}
		ListView listView = getListView();
		registerForContextMenu(listView); // This context menu is for the track list itself.
		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.audio74990_background_image);
		}
		View frosting = (View) findViewById(R.id.background_frosting);
		if (frosting != null) {
			frosting.setBackgroundColor(0x7f333333);
		}
		boolean restoringTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// restoringTrackInfo is true when the info dialog was open or when a metadata load was
			// in progress at save time.
			restoringTrackInfo = showingTrackInfo ? showingTrackInfo : trackInfoItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setStatusText(statusText);
			}
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		// Starting with false means a recreated activity never triggers auto-play from
		// showPlaylist.
		syncPending = false;
		// When the manager is idle, the playlist source is chosen here. When it is busy, its later
		// broadcast delivers the playlist, so only the flags and the spinner are set.
		if (!Audio74990_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio74990_track_types, R.array.Audio74990_track_files);
			if (playlistExpandable) {
				// A day is 24 × 60 × 60 × 1000 = 86,400,000 ms. Passing 0 while track info is
				// being restored gives the manager an age limit of 0 instead.
				needRefreshAction = true;
				// Accept a saved playlist up to a day old unless track info is being restored.
				loadPlaylist((showingTrackInfo || restoringTrackInfo) ? 0 : 24L * 60L * 60L * 1000L);

			} else {
				// Non-expandable playlists are built straight from the four resource arrays and
				// shown immediately, with no manager involved.
				playlist = new PlaylistBuilder(this)
						.setId("Audio74990/playlist_505278_503402_74990")
						.setTracks(this, R.array.Audio74990_track_files, R.array.Audio74990_track_titles, R.array.Audio74990_track_descriptions,
								R.array.Audio74990_track_types)
						.setLoadMode(LoadMode.AUTOMATIC)
						.setPlaylistMode(getPlaylistMode())
						.setRepeatMode(getRepeatMode())
						.setOwner(getClass().getName())
						.build();
				showPlaylist(listView);
			}
		} else {
			// On recreation, the flags come from the bundle; only a fresh start recomputes them.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio74990_track_types, R.array.Audio74990_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio74990_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}
		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		ActivityTracker.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));
		ThemeApplier.apply(this);
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
	}

	/**
	 * Build the context menu (track long-click menu) for the track list itself.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// The item id is the raw list position, so onContextItemSelected adds listOffset back to
		// reach the playlist index. The ringtone entry needs telephony, and the cache entries
		// appear only for cacheable items.
		int position = info.position + listOffset;
		if ((playlist != null) && (playlist.isValidIndex(position))) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.getTitle());
				menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
			} else {
				// With no item at a valid position, the menu gets a generic title and no info
				// entry, though the other entries are still added.
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony()) {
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
			if ((audioItem != null) && audioItem.isCacheable()) {
				menu.add(11, info.position, 0, R.string.audio_context_menu_download_and_play);
				menu.add(12, info.position, 0, R.string.audio_context_menu_download);
				menu.add(13, info.position, 0, R.string.audio_context_menu_cancel_download);
				menu.add(18, info.position, 0, R.string.audio_context_menu_forget_position);
				menu.add(19, info.position, 0, R.string.audio_context_menu_delete_download);
			}
		}
	}

	/**
	 * Create the about, track info and track info loading dialogs.
	 *
	 * @param id
	 *            the dialog ID
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		AlertDialog.Builder dialogBuilder;
		Dialog dialog;
		// Dialog 0 is the about box, 2 shows track info, and 3 is the indeterminate progress shown
		// while metadata loads; other ids go to the superclass.
		switch (id) {
		case 0: {
			dialog = AboutDialogFactory.createAboutDialog(this);
			break;
		}
		case 2: {
			// Inflate the view here; onPrepareDialog fills in the text
			// because it is called after the view is created and before
			// it is displayed.
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			dialogBuilder = new AlertDialog.Builder(this);
			dialog = dialogBuilder.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new ResetPlayFlagOnClickListener(this))
					.setOnCancelListener(new ResetPlayFlagOnCancelListener(this))
					.create();
			break;
		}
		case 3: {
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the progress dialog is routed to CancelTrackInfoLoadOnCancelListener.
			progressDialog.setOnCancelListener(new CancelTrackInfoLoadOnCancelListener(this));
			dialog = progressDialog;
			break;
		}
		default: {
			dialog = super.onCreateDialog(id);
			break;
		}
		}
		return dialog;
	}

	/**
	 * Create the menu shown when the MENU key is clicked.
	 *
	 * @see com.actionbarsherlock.app.SherlockListActivity#onCreateOptionsMenu(com.actionbarsherlock.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share provider gets a fresh intent each time the menu is built. When sharing is off,
		// the item is removed instead.
		if (shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider sap = (ShareActionProvider) shareItem.getActionProvider();
				if (sap != null) {
					sap.setShareHistoryFileName("share_history.xml");
					sap.setShareIntent(getShareIntent());
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		inflater.inflate(R.menu.default_options_menu, menu);
		// The refresh item is kept only for expandable playlists, and any spinner requested before
		// now is started once the item exists.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				startRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Cancel the track info task and release references held by this activity.
	 */
	@Override
	protected void onDestroy()
	{
		// Cancels a running metadata load and drops the service and item references. The
		// background image's drawables are cleared and the field is nulled.
		ActivityTracker.onDestroy(this);
		super.onDestroy();
		AudioService copyAudioService = audioService;
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	/**
	 * Start playback at the clicked item.
	 *
	 * @see android.app.ListActivity#onListItemClick(android.widget.ListView, android.view.View, int, long)
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		// Negative indexes, which only listOffset could produce, are ignored.
		int index = position + listOffset;
		if (index >= 0) {
			playTrack(index);
		}
		super.onListItemClick(l, v, position, id);
	}

	/**
	 * Handle options menu and action bar selection events.
	 *
	 * @see com.actionbarsherlock.app.SherlockListActivity#onOptionsItemSelected(com.actionbarsherlock.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item)
	{
		// Only cases that set handled stop here. The shuffle items and unmatched ids fall through
		// to AudioUiHelper.handleMenuItem and then to the superclass.
		boolean handled = false;
		Intent intent;
		switch (item.getItemId()) {
		case R.id.stop:
			if (audioService != null) {
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;

		case R.id.refresh:
			// The scroll position is saved before expanding, so showPlaylist can restore it when
			// the expanded playlist arrives.
			saveListState();
			expandPlaylist();
			handled = true;
			break;

		case R.id.share:
			intent = getShareIntent();
			startActivity(intent);
			handled = true;
			break;

		case R.id.shuffle_mode_on:
			setPlaylistMode(PlayOrder.SHUFFLE, null);
			break;

		case R.id.shuffle_mode_off:
			setPlaylistMode(PlayOrder.SEQUENTIAL, null);
			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;

		case R.id.goto_current_track:
			if (playlist != null) {
				AudioService audioService = this.audioService;
				// The service's current index becomes a list row by subtracting listOffset. The
				// inner break leaves the switch and skips the no-current-track toast.
				if (isPlaylistActive() && playlist.isValidIndex(audioService.getPlaylist().getCurrentIndex())) {
					getListView().setSelection(audioService.getPlaylist().getCurrentIndex() - listOffset);
					handled = true;
					break;
				}
			}
			String toastText = getString(R.string.no_current_track);
			Toast toast = Toast.makeText(this, toastText, Toast.LENGTH_LONG);
			toast.show();
			handled = true;
			break;

		default:
			break;
		}
		if (!handled) {
			if (AudioUiHelper.handleMenuItem(this, item)) {
				handled = true;
			} else {
				handled = super.onOptionsItemSelected(item);
			}
		}
		return handled;
	}

	/**
	 * Save the list state when the activity is paused.
	 *
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause()
	{
		ActivityTracker.onPause(this);
		super.onPause();
		// List state is saved on every pause, so a later showPlaylist always has a recent position
		// to restore.
		saveListState();
		retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// Dialog 2 shows the title, or a placeholder when there is none. For each of artist,
		// album, year, shoutcast and description, it shows the heading, line and text when the
		// value is non-empty, and hides all three otherwise. Dialog 3 starts the metadata load.
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && (trackInfoView != null)) {
				TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (text != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						text.setText(trackInfoTitle);
					} else {
						text.setText(getString(R.string.track_has_no_title));
					}
				}
				View heading = (View) trackInfoView.findViewById(R.id.artist_heading);
				View line = (View) trackInfoView.findViewById(R.id.artist_line);
				text = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					// Show the artist data.
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					// Hide the artist data.
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}

				}
				heading = (View) trackInfoView.findViewById(R.id.album_heading);
				line = (View) trackInfoView.findViewById(R.id.album_line);
				text = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					// Show the album data.
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					// Hide the album data.
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}

				}
				heading = (View) trackInfoView.findViewById(R.id.year_heading);
				line = (View) trackInfoView.findViewById(R.id.year_line);
				text = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					// Show the year data.
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					// Hide the year data.
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}

				}
				heading = (View) trackInfoView.findViewById(R.id.shoutcast_heading);
				line = (View) trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					// Show the shoutcast data.
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					// Hide the shoutcast data.
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}

				}
				heading = (View) trackInfoView.findViewById(R.id.description_heading);
				line = (View) trackInfoView.findViewById(R.id.description_line);
				text = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					// Show the description data.
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);
						ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posting delays the scroll until the scroll view has laid out the new
							// text, so the saved offset can be applied.
							scrollView.post(new ScrollToPositionRunnable(this, scrollView));
						}
					}
				} else {
					// Hide the description data.
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}

				}
			}
		} else if (id == 3) {
			// Get track info.
			AudioItem item = trackInfoItem;
			// Picks one of three loaders: live streams use TrackInfoAsyncTask, bundled assets use
			// MetadataLoadTask on a file opened from the playlist folder, and anything else uses
			// NetworkTrackInfoTask on the URI. Each task is kept in loadTask so onDestroy can
			// cancel it.
			if (item != null) {
				boolean live = item.getType().isLiveStream();
				trackInfoItem = item;
				if (live) {
					MetadataDialogListener listener = new MetadataDialogListener(this, item);
					TrackInfoAsyncTask task = new TrackInfoAsyncTask(listener);
					loadTask = task;
					task.execute(item.getUri());
				} else {
					TrackInfoLoadedHandler loadedHandler = new TrackInfoLoadedHandler(this, item);
					if (item.isAsset()) {
						MetadataLoadTask task = new MetadataLoadTask(loadedHandler);
						loadTask = task;
						try {
							String filename = item.getUri();
							// A recreated screen can prepare this dialog before its expandable
							// playlist arrives; then there is no folder.
							String playlistFolder = (playlist != null) ? playlist.getFolder() : null;
							// Example: folder "f" and URI "x.mp3" give "f/x.mp3"; with no folder
							// or an empty one, the URI "x.mp3" is opened as is.
							String fullPath = ((playlistFolder != null) && !"".equals(playlistFolder))
									? playlistFolder + "/" + filename
									: filename;
							task.execute(getAssets().openFd(fullPath));
						} catch (IOException e) {
							// If the asset cannot be opened, the load state is cleared and a
							// fallback runnable is posted for the same item.
							e.printStackTrace();
							loadTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new FallbackTrackInfoRunnable(this, item));
							}
						}
					} else {
						NetworkTrackInfoTask task = new NetworkTrackInfoTask(loadedHandler);
						loadTask = task;
						task.execute(item.getUri());
					}
				}
			} else {
				// With no item to load, an error runnable is posted instead.
				if (handler != null) {
					handler.post(new TrackInfoErrorRunnable(this));
				}
			}
		}
	}

	/**
	 * Called every time the menu is shown, so check the current shuffle and
	 * repeat mode menu options.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu _menu)
	{
		// Checks the submenu entry that matches the stored shuffle mode and the stored repeat
		// mode; when the menu lacks a submenu, nothing is checked.
		MenuItem menu = _menu.findItem(R.id.shuffle_mode);
		if (menu != null) {
			SubMenu submenu = menu.getSubMenu();
			if (submenu != null) {
				PlayOrder shuffleMode = getPlaylistMode();
				MenuItem setting = (MenuItem) submenu.findItem(shuffleMode == PlayOrder.SEQUENTIAL ? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (setting != null) {
					setting.setChecked(true);
				}
			}
		}
		menu = _menu.findItem(R.id.repeat_mode);
		if (menu != null) {
			SubMenu submenu = menu.getSubMenu();
			if (submenu != null) {
				RepeatMode repeat = getRepeatMode();
				MenuItem setting;
				switch (repeat) {
				case OFF:
					setting = submenu.findItem(R.id.repeat_mode_off);
					break;
				case ALL_TRACKS:
					setting = submenu.findItem(R.id.repeat_mode_all);
					break;
				case ONE_TRACK:
					setting = submenu.findItem(R.id.repeat_mode_single);
					break;
				default:
					setting = submenu.findItem(R.id.repeat_mode_off);
					break;
				}
				if (setting != null) {
					setting.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(_menu);
	}

	/**
	 * Whenever the activity restarts, check the playlist manager's status to
	 * keep an expandable playlist up to date.
	 *
	 * @see android.app.Activity#onRestart()
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Only for expandable playlists: an EXPANDED status re-runs the expansion, and SAVED
		// reloads the saved copy with a one-day age limit. Other statuses leave the playlist as it
		// is.
		if (playlistExpandable) {
			ActivityTracker.onRestart();
			PlaylistStatus status = Audio74990_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// Accept a saved playlist up to a day old.
				loadPlaylist(24L * 60L * 60L * 1000L);
			}
		}
	}

	/**
	 * Restore the saved list state.
	 *
	 * @see android.app.Activity#onRestoreInstanceState(android.os.Bundle)
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		// The state is only stored here; onResume applies it after the list has been refilled.
		listState = savedInstanceState.getParcelable("listState");
	}

	/**
	 * Reapply the saved list state, if any.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		ActivityTracker.onResume(this);
	}

	/**
	 * Remember that the activity is being recreated for a configuration change.
	 *
	 * @see com.actionbarsherlock.app.SherlockListActivity#onRetainNonConfigurationInstance()
	 */
	@Override
	public Object onRetainNonConfigurationInstance()
	{
		// Marks the recreation as a configuration change; onPause clears the mark again.
		retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * Save display state (list scroll position, track info, etc.) in a "bundle"
	 * object.
	 *
	 * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		// Each key written here is read back under the same name in onCreate or
		// onRestoreInstanceState. Renaming one side alone silently drops that value.
		super.onSaveInstanceState(savedInstanceState);
		listState = getListView().onSaveInstanceState();
		savedInstanceState.putParcelable("listState", listState);

		// Track info.
		if (trackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart()
	{
		// Binds the audio service only when it is neither bound nor has a bind pending, and binds
		// the cache service on every start, matching the unconditional unbind in onStop. The three
		// receivers are registered unless already registered, then the controls are synced with
		// the service.
		super.onStart();
		ActivityTracker.onStart(this);
		AudioUiHelper.updateActionBar(getSupportActionBar(), themeStyle);
		playerType = PodcastPreferences.getPlayerType(this);
		if (!bound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.obritra.Adan.beautiful.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.obritra.Adan.beautiful.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		// Dynamically register the receivers.
		if (audioServiceReceiver == null) {
			// The audio receiver listens for state, now-playing text, position, track changes and
			// errors from the service.
			IntentFilter filter = new IntentFilter("com.obritra.Adan.beautiful.broadcast.STATE_CHANGED");
			filter.addAction("com.obritra.Adan.beautiful.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.obritra.Adan.beautiful.broadcast.POSITION_CHANGED");
			filter.addAction("com.obritra.Adan.beautiful.broadcast.TRACK_CHANGED");
			filter.addAction("com.obritra.Adan.beautiful.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.obritra.Adan.beautiful.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.obritra.Adan.beautiful.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver(this);
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.obritra.Adan.beautiful.Audio74990.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.obritra.Adan.beautiful.Audio74990.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.obritra.Adan.beautiful.Audio74990.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.obritra.Adan.beautiful.Audio74990.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.obritra.Adan.beautiful.Audio74990.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}
		updatePlaybackControls();
	}

	/**
	 * Be sure to disconnect from the service when we stop, so no zombie connections are left.
	 *
	 * @see android.app.Activity#onStop()
	 */
	@Override
	protected void onStop()
	{
		// An expandable playlist is saved unless the manager is already saving or expanding it.
		// Both services are unbound and all receivers unregistered, mirroring onStart, so
		// broadcasts no longer reach views while the activity is hidden.
		super.onStop();
		if (playlistExpandable && !Audio74990_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheRefreshTask != null) {
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
		}
		// Unbinds a connection that was requested, bound or not yet. Both flags are cleared so
		// onStart will request a new bind.
		if (bound || bindRequested) {
			unbindService(audioConnection);
			bound = false;
			bindRequested = false;
		}
		unbindService(cacheConnection);
		active = false;
		clearCacheService();
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Clearing the cached views forces later calls to look them up again after the next start.
		trackTitle = null;
		seekBar = null;
		stopRefreshProgress();
		ActivityTracker.onStop(this);
	}

	/**
	 * Called when the user is leaving the activity.
	 *
	 * @see android.app.Activity#onUserLeaveHint()
	 */
	@Override
	protected void onUserLeaveHint()
	{
		AudioService audioService = this.audioService;
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		Audio74990 activity;

		@Override
		public void onReceive(Context context, final Intent intent)
		{
			Audio74990 host = activity;
		}
	}

	/**
	 * Receiver for audio play operations. It updates the play button state and track number as necessary.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Reads and updates the activity's package-visible fields directly.
		 */
		final Audio74990 activity;

		public AudioServiceReceiver(Audio74990 activity)
		{
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Every broadcast is ignored unless this activity's playlist is the one loaded in the
			// service.
			if (activity.isPlaylistActive()) {
				if ("com.obritra.Adan.beautiful.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.obritra.Adan.beautiful.extra.STATE");
					intent.getIntExtra("com.obritra.Adan.beautiful.extra.PLAYER_TYPE", 0);
					// The STATE extra must hold the name of a PlayerState constant.
					PlayerState state = PlayerState.valueOf(stateName);
					switch (state) {
					case Preparing:
						if (activity.audioService != null) {
							activity.setStatusText(activity.audioService.getNowPlayingText());
						}
						activity.updatePlayPauseButtons(true);
						activity.stopTimeBlink();
						if (activity.seekBar != null) {
							activity.seekBar.setProgress(0);
						}
						activity.setTimeCurrent("0:00");
						break;
					case Playing:
						activity.updatePlaybackControls();
						activity.updatePlayPauseButtons(true);
						activity.stopTimeBlink();
						break;
					case Paused:
						activity.updatePlayPauseButtons(false);
						activity.startTimeBlink();
						break;
					case Stopped:
						activity.resetProgress();
						activity.updatePlayPauseButtons(false);
						activity.stopTimeBlink();
						// Stopped clears the status text unless it already shows the no_track
						// text.
						if ((activity.statusText != null) && !activity.statusText.equals(activity.getString(R.string.no_track))) {
							activity.setStatusText("");
						}
						break;
					default:
						// Do nothing.
						break;
					}
					BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					// After any state change, the list is redrawn and cache states are refreshed,
					// so row indicators follow playback.
					activity.refreshCacheStates();
				} else if ("com.obritra.Adan.beautiful.broadcast.POSITION_CHANGED".equals(action)) {
					if (activity.seekBar != null) {
						int position = intent.getIntExtra("com.obritra.Adan.beautiful.extra.SEEK_POSITION", 0);
						activity.seekBar.setProgress(position);
						activity.setTimeCurrent(TimeFormatter.format(position));
					}
				} else if ("com.obritra.Adan.beautiful.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String text = intent.getStringExtra("com.obritra.Adan.beautiful.extra.NOW_PLAYING_TEXT");
					// Empty text shows no_track. When the service is stopped, any non-empty text
					// becomes blank unless the status already shows no_track.
					if ((text == null) || (text.length() == 0)) {
						text = activity.getString(R.string.no_track);
					} else {
						if (activity.audioService != null) {
							if (activity.audioService.getState() == PlayerState.Stopped) {
								if ((activity.statusText != null) && !activity.statusText.equals(activity.getString(R.string.no_track))) {
									text = "";
								}
							}
						}
					}
					activity.setStatusText(text);
				} else if ("com.obritra.Adan.beautiful.broadcast.TRACK_CHANGED".equals(action)) {
					// Do nothing.
				} else if ("com.obritra.Adan.beautiful.broadcast.ERROR".equals(action)) {
					String error = intent.getStringExtra("com.obritra.Adan.beautiful.extra.ERROR_MESSAGE");
					if (error != null) {
						activity.setStatusText(error);
					}
				}
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		final Audio74990 activity;

		public PlaylistManagerReceiver(Audio74990 activity)
		{
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.obritra.Adan.beautiful.Audio74990.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// replacePlaylist is computed before activity.playlist is swapped, so it compares
				// the service's playlist with the old local one. It is true when the service has
				// no playlist or was holding this list.
				boolean replacePlaylist = (activity.audioService != null)
						&& (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().matches(activity.playlist));
				RepeatMode repeat = activity.getRepeatMode();
				PlayOrder shuffle = activity.getPlaylistMode();
				Playlist updated = Audio74990_PlaylistManager.getCurrentPlaylist();
				if (updated != null) {
					activity.playlist = updated;
					activity.playlist.setRepeatMode(repeat);
					activity.playlist.setPlaylistMode(shuffle);
					activity.syncServicePlaylist(activity.playlist);
					activity.showPlaylist(activity.getListView());
					activity.updateModeIndicators();
					// The loaded playlist is saved again right away, carrying the current modes.
					activity.savePlaylist();
					if (replacePlaylist) {
						activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.refreshPlaylist();
					}
					activity.updatePlaybackControls();
					if ((activity.audioService != null) && activity.isPlaylistActive()) {
						PlayerState state = activity.audioService.getState();
						if (state == PlayerState.Paused) {
							activity.startTimeBlink();
						}
					}
				}
			} else if ("com.obritra.Adan.beautiful.Audio74990.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When no saved copy was loaded, the list is rebuilt through expansion, which also
				// shows the spinner.
				activity.expandPlaylist();
			} else if ("com.obritra.Adan.beautiful.Audio74990.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean replacePlaylist = (activity.audioService != null)
						&& (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().matches(activity.playlist));
				RepeatMode repeat = activity.getRepeatMode();
				PlayOrder shuffle = activity.getPlaylistMode();
				Playlist updated = Audio74990_PlaylistManager.getCurrentPlaylist();
				if (updated != null) {
					activity.playlist = updated;
					activity.playlist.setRepeatMode(repeat);
					activity.playlist.setPlaylistMode(shuffle);
					activity.syncServicePlaylist(activity.playlist);
					activity.showPlaylist(activity.getListView());
					activity.updateModeIndicators();
					if (replacePlaylist) {
						activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.refreshPlaylist();
					}
				}
				// The spinner stops even when the manager returned no playlist.
				activity.stopRefreshProgress();
			} else if ("com.obritra.Adan.beautiful.Audio74990.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Do nothing.
			} else if ("com.obritra.Adan.beautiful.Audio74990.PlaylistManager.broadcast.ERROR".equals(action)) {
				String serializedStatus = intent.getStringExtra("com.obritra.Adan.beautiful.PlaylistManager.extra.STATUS");
				if (serializedStatus != null) {
					// The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
					// affects the UI, by stopping the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(serializedStatus);
					switch (status) {
					case ERROR_EXPANDING:
						activity.stopRefreshProgress();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Receiver for the results of setting audio files as ringtones.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		final Audio74990 activity;

		public SetRingtoneReceiver(Audio74990 activity)
		{
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.obritra.Adan.beautiful.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// No feedback is shown.
			} else if ("com.obritra.Adan.beautiful.SetRingtoneService.ERROR".equals(action)) {
				// No feedback is shown.
			}
		}
	}
}
