/*
 * Shows a playlist built from resource arrays in a list screen with play, pause, previous, next,
 * shuffle, repeat and seek controls, and drives a separate audio service with start-service
 * intents. An expandable list comes from a playlist manager service that loads, expands and saves
 * it; the manager reports back through broadcasts that the playlist manager receiver turns into
 * calls on this activity. onStart binds the audio and cache services and registers three
 * receivers, and onStop undoes each of these steps. Fields such as playlist, audioService, seekBar
 * and statusText are package-visible because the receivers and helper objects read and change
 * them. Shuffle and repeat modes live in a named preferences file; the list scroll position lives
 * in the activity's own preferences.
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

public class Audio75000 extends SherlockListActivity implements View.OnClickListener
{
    /**
     * Keys for the instance-state bundle. onSaveInstanceState writes them and onCreate reads them
     * back: the track info fields, the info dialog scroll, the refresh flags and the status text.
     */
    private static final String TRACK_INFO_VISIBLE = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESC = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String SAVED_LIST_STATE = "listState";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";

    /**
     * PLAYLIST_MODE_KEY and REPEAT_MODE_KEY are stored in the preferences file with this name. The
     * list, current-track and player-state keys go to the activity's own preferences in
     * savePlaylistState.
     */
    private static final String PLAYER_STATE_PREF_NAME = "com.obritra.Adan.beautiful.AudioActivity";
    private static final String PLAYER_STATE_NAME_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    private static final String LIST_INDEX_KEY = "listIndex";
    private static final String LIST_TOP_KEY = "listTop";

    /**
     * History file name given to the share action provider in onCreateOptionsMenu.
     */
    private static final String SHARE_HISTORY_FILE = "share_history.xml";

    private static final String ACTION_START_AUDIO_SERVICE = "com.obritra.Adan.beautiful.audio.action.START";

    /**
     * Extras and actions shared with the services and receivers. The receivers compare actions
     * against these exact strings, so a change here must match what the senders use.
     */
    static final String INTENT_EXTRA_TRACK_INDEX = "com.obritra.Adan.beautiful.extra.TRACK_INDEX";
    static final String INTENT_EXTRA_PLAYER_TYPE = "com.obritra.Adan.beautiful.extra.PLAYER_TYPE";
    static final String INTENT_EXTRA_STATE = "com.obritra.Adan.beautiful.extra.STATE";
    static final String INTENT_EXTRA_SEEK_POSITION = "com.obritra.Adan.beautiful.extra.SEEK_POSITION";
    static final String INTENT_EXTRA_NOW_PLAYING_TEXT = "com.obritra.Adan.beautiful.extra.NOW_PLAYING_TEXT";
    static final String INTENT_EXTRA_ERROR_MESSAGE = "com.obritra.Adan.beautiful.extra.ERROR_MESSAGE";

    static final String BROADCAST_AUDIOSERVICE_STATE_CHANGED = "com.obritra.Adan.beautiful.broadcast.STATE_CHANGED";
    static final String BROADCAST_AUDIOSERVICE_NOW_PLAYING_TEXT_CHANGED = "com.obritra.Adan.beautiful.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_AUDIOSERVICE_POSITION_CHANGED = "com.obritra.Adan.beautiful.broadcast.POSITION_CHANGED";
    static final String BROADCAST_AUDIOSERVICE_TRACK_CHANGED = "com.obritra.Adan.beautiful.broadcast.TRACK_CHANGED";
    static final String BROADCAST_AUDIOSERVICE_ERROR = "com.obritra.Adan.beautiful.broadcast.ERROR";

    static final String BROADCAST_RINGTONE_SET = "com.obritra.Adan.beautiful.SetRingtoneService.RINGTONE_SET";
    static final String BROADCAST_RINGTONE_ERROR = "com.obritra.Adan.beautiful.SetRingtoneService.ERROR";

    static final String BROADCAST_PLAYLIST_LOADED = "com.obritra.Adan.beautiful.Audio75000.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.obritra.Adan.beautiful.Audio75000.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.obritra.Adan.beautiful.Audio75000.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.obritra.Adan.beautiful.Audio75000.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_ERROR = "com.obritra.Adan.beautiful.Audio75000.PlaylistManager.broadcast.ERROR";
    static final String PLAYLIST_EXTRA_STATUS = "com.obritra.Adan.beautiful.PlaylistManager.extra.STATUS";

    /**
     * Multiplied together they give 86,400,000 milliseconds, one day, which is the max age passed
     * to playlist loads.
     */
    private static final long SEC_PER_DAY = 86400L;
    private static final long MILLISECS_PER_SEC = 1000L;

    /**
     * Ids for showDialog; onCreateDialog also handles id 0 for the about dialog.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int INFO_PROGRESS_DIALOG = 3;

    private static ActionBarThemer themeHelper = new ActionBarThemer();

    private static boolean playbackActive = true;
    /**
     * Created on the UI thread with the activity. It posts track info callbacks after
     * onPrepareDialog returns.
     */
    private final Handler uiHandler = new Handler();

    private BackgroundTask backgroundTask;
    private View trackInfoView;
    private ImageView backgroundImage;

    /**
     * audioService is null until the service connection delivers it and again after onDestroy, so
     * every use checks it first. cacheServiceConnected and audioCacheService describe the cache
     * service binding that onStart makes.
     */
    Playlist playlist;
    AudioService audioService;
    AudioCacheService audioCacheService;
    boolean cacheServiceConnected;

    LoadTask infoTask;

    /**
     * -1 means not yet set. onCreate fills lastRotation from AudioUiHelper.getThemeId, which the
     * theming and app-name helpers then receive, and fills displayRotation from the default
     * display.
     */
    int lastRotation = -1;
    private int displayRotation = -1;

    private Parcelable listState;

    /**
     * pendingInfoItem is the item whose info is being fetched. It is saved in the bundle so that a
     * recreated progress dialog starts the fetch again. The trackInfo fields hold what the info
     * dialog shows.
     */
    AudioItem pendingInfoItem;
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    private boolean retainingConfig;
    /**
     * When set, updateListAdapter checks the service once and may start track 0, then clears it.
     * onCreate starts it as false.
     */
    boolean needsPlaylistSync;

    /**
     * serviceBinding marks a bindService call that has not been undone. With serviceConnected it
     * stops onStart and playTrack from binding twice, and onStop clears both.
     */
    boolean serviceConnected = false;
    private boolean serviceBinding = false;
    private PlayerType playerType = PlayerType.STREAM;

    private Audio75000$AudioServiceReceiver audioServiceReceiver;
    private Audio75000$SetRingtoneReceiver ringtoneReceiver;
    private Audio75000$PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * These flags gate both the context menu entries and the handlers that act on them.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;
    boolean trackInfoLoading = false;

    private Toast toast = null;

    /**
     * playlistExpandable means the list comes from the playlist manager. needRefreshAction keeps
     * the refresh menu item. refreshPending records a spinner asked for before the menu item
     * existed, which onCreateOptionsMenu shows later.
     */
    private boolean playlistExpandable;
    private boolean needRefreshAction;
    private boolean refreshPending;
    private MenuItem refreshMenuItem;

    /**
     * Added to every adapter position to get a playlist index, and subtracted when scrolling to
     * one. It is not assigned in this class, so positions and indexes are equal.
     */
    private int listOffset;

    /**
     * View references are looked up lazily with findViewById. playTrack and onStop clear
     * trackTitleView, and onStop clears seekBar, so these are looked up again later.
     */
    private TextView trackTitleView;
    TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    SeekBar seekBar;
    String statusText;

    CacheStore playlistTask;

    private ServiceConnection serviceConnection = new Audio75000_AudioServiceConnection(this);
    private ServiceConnection playlistServiceConnection = new Audio75000_CacheServiceConnection(this);

    /**
     * The paused state is shown through progressHelper's startBlinking and stopBlinking.
     * updateSeekBar posts progressUpdater on the seek bar one second ahead while the service is
     * playing.
     */
    ControlsHelper progressHelper = new ControlsHelper(new Audio75000_BlinkRunnable(this));

    Runnable progressUpdater = new Audio75000_ProgressUpdateRunnable(this);

    /**
     * Builds "title (album, artist, year)", leaving out empty parts, adds the URI for link items,
     * and wraps the result in the listening_to string. For example, title T with no album, artist
     * A and year Y gives "T (A, Y)"; with no title the label is just the URI. A null item still
     * goes through listening_to, with empty text.
     */
    private String buildTrackLabel(AudioItem item)
    {
        String result = "";

        if (item != null)
        {
            String mainText = item.getTitle();

            if (mainText != null && mainText.length() > 0)
            {
                result = mainText;

                String album = item.getAlbum();
                String artist = item.getArtist();
                String year = item.getYear();
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);

                // The parentheses are added only when at least one of album, artist or year is
                // present; a title T with only year Y gives "T (Y)".
                if (haveAlbum || haveArtist || haveYear)
                {
                    result += " (";

                    if (haveAlbum)
                    {
                        result += album;

                        if (haveArtist)
                            result += ", " + artist;
                        if (haveYear)
                            result += ", " + year;
                    }
                    else
                    {
                        if (haveArtist)
                        {
                            result += artist;
                            if (haveYear)
                                result += ", " + year;
                        }
                        else
                        {
                            result += year;
                        }
                    }

                    result += ")";
                }

                // Link items also show their URI, after a space.
                if (item.isLink())
                {
                    String streamText = item.getUri();

                    if (result.length() > 0)
                        result += " ";
                    result += streamText;
                }
            }
            else
            {
                // Without a title, the label is the URI alone, or empty when the URI is null or
                // empty.
                result = item.getUri();
                if (result == null || result.length() <= 0)
                    result = "";
            }
        }

        return getString(R.string.listening_to, result);
    }

    /**
     * Checks a request and hands the item, its playlist folder and the ringtone type to
     * SetRingtoneService; each failure shows a long toast instead. The checks run in this order:
     * external storage mounted, playlist present, valid index, item not a live stream, and for
     * TYPE_RINGTONE a phone radio. The ringtone receiver listens for the service's RINGTONE_SET
     * and RINGTONE_ERROR actions.
     */
    private void setAsRingtone(int pos, int type)
    {
        String sdState = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(sdState))
        {
            AudioItem item = null;

            if (playlist != null)
            {
                if (playlist.isValidIndex(pos))
                    item = playlist.getItem(pos);

                if (item != null)
                {
                    if (item.getType().isLiveStream())
                    {
                        // getRingtoneTypeName throws for an unknown type, but only the three
                        // RingtoneManager types reach this method from the context menu.
                        String typeName = getRingtoneTypeName(type);
                        String msg = getString(R.string.unable_to_set_live_stream, typeName);

                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        boolean phoneRequired = (type == RingtoneManager.TYPE_RINGTONE);
                        // A device whose phone type is NONE can still take notification and alarm
                        // sounds, but not a ringtone.
                        boolean wifiCanBeRequired = !isTelephonyAvailable();

                        if (phoneRequired && wifiCanBeRequired)
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            Intent intent = new Intent(this, SetRingtoneService.class);

                            intent.putExtra("com.obritra.Adan.beautiful.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.obritra.Adan.beautiful.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                            intent.putExtra("com.obritra.Adan.beautiful.SetRingtoneService.RINGTONE_TYPE", type);

                            startService(intent);
                        }
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String typeName = getRingtoneTypeName(type);
            String msg = getString(R.string.unable_to_set_no_external_storage, typeName);

            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing maxAge as
     * MAX_AGE_MILLISECS. onCreate passes 0 while track info is showing and one day otherwise. The
     * playlist manager receiver handles the LOADED or NOT_LOADED reply.
     */
    private void startPlaylistLoad(long maxAge)
    {
        Intent intent = new Intent("com.obritra.Adan.beautiful.Audio75000.PlaylistManager.action.LOAD", null,
                                   this, Audio75000_PlaylistManager.class);

        intent.putExtra("com.obritra.Adan.beautiful.PlaylistManager.extra.FILENAME", "Audio75000_playlist.json");
        intent.putExtra("com.obritra.Adan.beautiful.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Creates the adapter on the first call and otherwise gives it the new playlist. It then
     * restores the scroll position saved by savePlaylistState and, if a sync was requested, may
     * start track 0 once. Nothing happens when list is null.
     */
    void updateListAdapter(ListView list)
    {
        if (list != null)
        {
            if (getListAdapter() == null)
            {
                PlaylistAdapter adapter = new PlaylistAdapter(this, playlist,
                                                              R.layout.audio_list_row_audio75000);

                setListAdapter(adapter);
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();

                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }

            // The index and top offset come from savePlaylistState; with nothing stored, the list
            // goes to row 0 at offset 0.
            SharedPreferences settings = getPreferences(MODE_PRIVATE);

            if (settings != null)
            {
                int position = settings.getInt(LIST_INDEX_KEY, 0);
                int offset = settings.getInt(LIST_TOP_KEY, 0);

                getListView().setSelectionFromTop(position, offset);
            }

            // playTrack(0) runs only when the service is stopped, or when it is paused and
            // playlist.matches(...) returned false.
            if (needsPlaylistSync && playlist != null && audioService != null)
            {
                boolean playlistChanged = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() ||
                    (audioService.isPaused() && !playlistChanged))
                {
                    playTrack(0);
                }

                // Cleared after one check, so a requested sync can start playback at most once.
                needsPlaylistSync = false;
            }
        }
    }

    /**
     * SHUFFLE shows the on icon; SEQUENTIAL and any other mode show the off icon.
     */
    void updateShuffleIndicator(PlayOrder mode)
    {
        ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;

                case SHUFFLE:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
                    break;

                default:
                    // set indicator to normal background
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
            }
        }
    }

    /**
     * Applies the mode to the activity's list and to the service's list, stores it, updates the
     * indicator and shows the toast. Turning shuffle on reorders the activity's list. The
     * service's list is shuffled only when there is no activity list or when the two lists' orders
     * differ.
     */
    private void setPlaylistMode(PlayOrder mode, String toastMessage)
    {
        if (playlist != null)
        {
            playlist.setPlaylistMode(mode);

            if (mode == PlayOrder.SHUFFLE)
                playlist.shuffle();
        }

        AudioService svc = null;

        if (audioService != null)
            svc = audioService;

        if (svc != null)
        {
            Playlist plist = svc.getPlaylist();

            if (plist != null)
            {
                plist.setPlaylistMode(mode);

                if (mode == PlayOrder.SHUFFLE)
                {
                    if (playlist == null || !plist.hasSameOrder(playlist))
                        plist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        // Stored under the enum's name so that getPlaylistMode can turn it back with valueOf.
        // commit writes synchronously before the toast.
        SharedPreferences settings = getSharedPreferences(PLAYER_STATE_PREF_NAME, Context.MODE_PRIVATE);

        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null)
            {
                editor.putString(PLAYLIST_MODE_KEY, mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Each RepeatMode has its own icon; an unexpected value shows the off icon.
     */
    void updateRepeatIndicator(RepeatMode mode)
    {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null)
        {
            switch (mode)
            {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
                    break;

                default:
                    // set indicator to normal background
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
            }
        }
    }

    /**
     * Unlike shuffle, the repeat mode is set on the service itself as well as on the list. It is
     * then shown and stored under its enum name for getRepeatMode.
     */
    private void setRepeatMode(RepeatMode mode, String toastMessage)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.setRepeatMode(mode);

        updateRepeatIndicator(mode);

        SharedPreferences settings = getSharedPreferences(PLAYER_STATE_PREF_NAME, Context.MODE_PRIVATE);

        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null)
            {
                editor.putString(REPEAT_MODE_KEY, mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Reuses one Toast, so rapid taps replace its text instead of queueing separate toasts. Null
     * or empty messages are ignored.
     */
    private void showToast(String msg)
    {
        if (msg != null && msg.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only while playing is true and the
     * service plays this list. For example, playing true while the service plays another list
     * still shows play.
     */
    void updatePlayPauseButtons(boolean playing)
    {
        boolean show = playing && isPlayingPlaylist();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null)
        {
            if (show)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null)
        {
            if (show)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Whether the cache service holds a downloaded copy of the given URI.
     */
    boolean isItemCached(String uri)
    {
        return audioCacheService != null && uri != null && uri.length() > 0 &&
               new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * The view is looked up lazily; when it is not found, the text is dropped.
     */
    private void setTotalTime(String text)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * Makes trackNumber the list's current index, hands the list to the service and sends the
     * service's play action with that index. The item is read through getListAdapter, so an
     * adapter must be set. Without a bound service nothing is sent. trackTitleView is cleared so
     * that updateSeekBar sets the title from the service again.
     */
    void playTrack(int trackNumber)
    {
        if (playlist != null)
            playlist.setCurrentIndex(trackNumber);

        AudioItem item = (AudioItem)getListAdapter().getItem(trackNumber);

        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.refreshPlaylist();
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null,
                                    this, audioService.getClass());

                intent.putExtra(INTENT_EXTRA_TRACK_INDEX, trackNumber);
                startService(intent);

                trackTitleView = null;

                // Without a connection, the same play intent is also used to bind; with one, the
                // seek bar is refreshed right away.
                if (!serviceConnected)
                {
                    serviceBinding = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Hands a newly loaded playlist to the audio service, keeping the
     * service's current track selected when both lists match.
     */
    void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist svcPlaylist = audioService.getPlaylist();

            if (svcPlaylist != null)
            {
                Playlist.beginSync();

                // When the service's list is not equal to the old list, the new one inherits the
                // service's position only if it matches the service's list. A list that matches
                // neither returns early, leaving the service's list untouched.
                if (!svcPlaylist.isEqualTo(playlist))
                {
                    if (!svcPlaylist.matches(newPlaylist))
                        return;

                    int pos = svcPlaylist.getCurrentIndex();

                    // The service's index is used only if it points at the item the service is
                    // actually playing. Otherwise the item is looked up in the new list, first
                    // with indexOf and then by URI. For example, a stale service index 3 whose
                    // item now sits at 5 gives 5.
                    if (pos == -1 ||
                        !AudioItem.isSame(svcPlaylist.getItem(pos), audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();

                        if (item != null)
                        {
                            pos = newPlaylist.indexOf(item);

                            if (pos == -1)
                                pos = newPlaylist.indexOfUri(item.getUri());
                        }
                        else
                        {
                            pos = -1;
                        }
                    }

                    // A -1 or out-of-range result leaves the new list's current index as it was.
                    if (newPlaylist.isValidIndex(pos))
                        newPlaylist.setCurrentIndex(pos);
                }

                newPlaylist.setPlayerState(audioService.getState());
            }

            // Reached whenever the service is bound and the new list is non-null, unless the early
            // return above fired.
            audioService.setPlaylist(newPlaylist);
            audioService.refreshPlaylist();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type)
    {
        String result = null;

        switch (type)
        {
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
     * Looked up lazily; when the view is not found, the text is dropped.
     */
    void setCurrentTime(String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * statusText keeps the text even when the view is missing. onSaveInstanceState saves it, and
     * the receivers compare it with the no-track string.
     */
    final void setTrackTitle(String text)
    {
        statusText = text;

        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * Places a playlist built without tracks, with the stored modes, in the manager's static slot.
     * It then asks the manager to fill it from the four resource arrays and save it as JSON. The
     * refresh spinner shows until PLAYLIST_EXPANDED or an expanding error arrives.
     */
    final void expandPlaylist()
    {
        Intent intent = new Intent("com.obritra.Adan.beautiful.Audio75000.PlaylistManager.action.EXPAND",
                                   null, getApplicationContext(),
                                   Audio75000_PlaylistManager.class);
        Playlist tempPlaylist;
        tempPlaylist = new PlaylistBuilder(this).
                            setId("Audio75000/playlist_505278_503402_75000").
                            setLoadMode(LoadMode.AUTOMATIC).
                            setPlaylistMode(getPlaylistMode()).
                            setRepeatMode(getRepeatMode()).
                            setOwner(getClass().getName()).
                            build();

        if (tempPlaylist != null)
        {
            Audio75000_PlaylistManager.setLoadedPlaylist(tempPlaylist);

            intent.putExtra("com.obritra.Adan.beautiful.PlaylistManager.extra.FILES_RES_ID", R.array.Audio75000_track_files);
            intent.putExtra("com.obritra.Adan.beautiful.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio75000_track_titles);
            intent.putExtra("com.obritra.Adan.beautiful.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio75000_track_descriptions);
            intent.putExtra("com.obritra.Adan.beautiful.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio75000_track_types);
            intent.putExtra("com.obritra.Adan.beautiful.PlaylistManager.extra.FILENAME", "Audio75000_playlist.json");
            intent.putExtra("com.obritra.Adan.beautiful.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            showRefreshProgress();
        }
        else
        {
            // When the build fails, the current list is shown again after the toast.
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            updateListAdapter(getListView());
        }
    }

    /**
     * The stored preference wins, with OFF when nothing is stored. valueOf throws on a stored name
     * that is not a constant and never returns null, so the fallbacks below run only when the
     * preferences object is null.
     */
    final RepeatMode getRepeatMode()
    {
        RepeatMode result = null;
        SharedPreferences settings = getSharedPreferences(PLAYER_STATE_PREF_NAME,
                                                          MODE_PRIVATE);

        if (settings != null)
        {
            String restoredText = settings.
               getString(REPEAT_MODE_KEY, RepeatMode.OFF.name());

            result = RepeatMode.valueOf(restoredText);
        }

        if (result == null)
        {
            if (playlist != null)
            {
                result = playlist.getRepeatMode();
            }
            else if (audioService != null)
            {
                result = audioService.getRepeatMode();
            }
            else
            {
                result = RepeatMode.OFF;
            }
        }

        return result;
    }

    /**
     * Same lookup as getRepeatMode: the stored name wins, with SEQUENTIAL as the default, and the
     * fallbacks run only without a preferences object.
     */
    final PlayOrder getPlaylistMode()
    {
        PlayOrder result = null;
        SharedPreferences settings = getSharedPreferences(PLAYER_STATE_PREF_NAME,
                                                          MODE_PRIVATE);

        if (settings != null)
        {
            String    restoredText = settings.
                        getString(PLAYLIST_MODE_KEY, PlayOrder.SEQUENTIAL.name());

            result = PlayOrder.valueOf(restoredText);
        }

        if (result == null)
        {
            if (playlist != null)
            {
                result = playlist.getPlaylistMode();
            }
            else if (audioService != null)
            {
                result = audioService.getPlaylistMode();
            }
            else
            {
                result = PlayOrder.SEQUENTIAL;
            }
        }

        return result;
    }

    /**
     * Stores the first visible row and its pixel top, which is negative when partly scrolled off,
     * for setSelectionFromTop in updateListAdapter. For example, row 7 pushed up by 20 px stores 7
     * and -20. With no rows on screen the offset is 0.
     */
    private void savePlaylistState()
    {
        int position = getListView().getFirstVisiblePosition();
        View firstRow = getListView().getChildAt(0);
        int offset = (firstRow == null ? 0 : firstRow.getTop());
        SharedPreferences settings = getPreferences(MODE_PRIVATE);

        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null)
            {
                editor.putInt(LIST_INDEX_KEY, position);
                editor.putInt(LIST_TOP_KEY, offset);

                // The player state and current index are saved only when a playlist exists.
                if (playlist != null)
                {
                    editor.putString(PLAYER_STATE_NAME_KEY, playlist.getPlayerState().name());
                    editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * True only when the service is bound and its list matches this one. Buttons, seek bar,
     * previous/next and the receivers all depend on this test.
     */
    final boolean isPlayingPlaylist()
    {
        boolean result = (audioService != null &&
                          playlist  != null &&
                          playlist.matches(audioService.getPlaylist()));

        return result;
    }

    /**
     * Reports a phone when the telephony manager is unavailable; otherwise any phone type other
     * than NONE counts.
     */
    private boolean isTelephonyAvailable()
    {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        boolean result = true;

        if (tm != null)
            result = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);

        return result;
    }

    /**
     * Takes the share text from the service's now-playing text when it is prepared, then from the
     * list's current item, then from the app name. It always returns a text/plain ACTION_SEND
     * intent. For a link item the stream URI is added after a space.
     */
    private Intent createShareIntent()
    {
        String trackInfo = "";

        if (audioService != null && audioService.isPrepared())
        {
            String trackTitle = audioService.getNowPlayingText();

            if (trackTitle != null &&
                trackTitle.length() > 0 &&
                !trackTitle.equals(getString(R.string.no_track)))
            {
                trackInfo = getString(R.string.listening_to, trackTitle);
            }

            AudioItem item = audioService.getCurrentItem();

            if (item != null && item.isLink())
            {
                String streamTitle = item.getUri();

                if (trackInfo.length() > 0)
                    trackInfo += " ";
                trackInfo += streamTitle;
            }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1)
        {
            trackInfo = buildTrackLabel(playlist.getCurrentItem());
        }

        // When nothing above produced text, the app name from AudioUiHelper is used.
        if (trackInfo.length() == 0)
        {
            String channel = AudioUiHelper.getAppName(this, lastRotation);

            trackInfo = getString(R.string.listening_to, channel);
        }

        Intent i = new Intent(android.content.Intent.ACTION_SEND);
        i.setType("text/plain");

        String shareText = trackInfo;
        i.putExtra(android.content.Intent.EXTRA_TEXT, shareText);

        return i;
    }

    /**
     * Before onCreateOptionsMenu has built the refresh item, the request is stored in
     * refreshPending and replayed once the item exists.
     */
    private void showRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            refreshPending = false;
        }
        else
        {
            refreshPending = true;
        }
    }

    /**
     * Also clears the pending flag, so a spinner asked for before the menu existed is not shown
     * later.
     */
    final void hideRefreshProgress()
    {
        if (refreshMenuItem != null)
            refreshMenuItem.setActionView(null);

        refreshPending = false;
    }

    /**
     * The service's current track index in this list, which the service connection hands back to
     * the service after a sync; -1 without a list.
     */
    int currentPlaylistIndex()
    {
        return (playlist != null ? playlist.getCurrentIndex() : -1);
    }

    /**
     * Shows the paused service as the Paused broadcast does: the play button, with the time
     * blinking.
     */
    void onServicePaused()
    {
        updatePlayPauseButtons(false);
        progressHelper.startBlinking();
    }

    /**
     * Clears the track info fields that the last track info dialog showed.
     */
    void dismissTrackInfoDialog()
    {
        trackInfoTitle = trackInfoAlbum = trackInfoArtist = trackInfoYear = null;
        trackInfoShoutcast = trackInfoDescription = null;
    }

    /**
     * Drops the finished track info fetch and its item.
     */
    void resetTrackInfoFields()
    {
        infoTask = null;
        pendingInfoItem = null;
    }

    /**
     * Reconciles the cache states of the list's items in the background, replacing a check
     * still running.
     */
    void refreshCacheStates()
    {
        // Any check still running is cancelled, and each call makes and runs a new task.
        if (backgroundTask != null)
            backgroundTask.cancel(true);

        backgroundTask = new BackgroundTask(this);
        backgroundTask.execute();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        // The tracker hears of the press before the superclass finishes the activity.
        ActivityTracker.onBackPressed(this);
        super.onBackPressed();
    }

    /**
     * Play, pause and stop are always sent to the service as start-service intents. Previous and
     * next go to the service only when it plays this list; otherwise they move this list's cursor
     * and redraw the rows. Without a playlist a toast is shown.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int viewID = v.getId();

            if (viewID == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.refreshPlaylist();

                    Intent intent = new Intent(audioService.getPlayAction(),
                                               null, this, audioService.getClass());

                    // Plays from the list's current index, or from 0 when there is no list.
                    intent.putExtra(INTENT_EXTRA_TRACK_INDEX, (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra(INTENT_EXTRA_PLAYER_TYPE, 0);
                    startService(intent);
                }
            }
            else if (viewID == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(),
                                               null, this, audioService.getClass());

                    startService(intent);
                }
            }
            else if (viewID == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(),
                                               null, this, audioService.getClass());

                    startService(intent);
                }
            }
            else if (viewID == R.id.prev)
            {
                if (isPlayingPlaylist())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                                               null, this, audioService.getClass());

                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.previous();

                    BaseAdapter adapter = (BaseAdapter)getListAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewID == R.id.next)
            {
                if (isPlayingPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(),
                                               null, this, audioService.getClass());

                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.next(AdvanceReason.MANUAL);

                    BaseAdapter adapter = (BaseAdapter)getListAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewID == R.id.indicator_shuffle_box)
            {
                // Shuffle toggles on and off. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to
                // OFF, with a toast for each step.
                if (getPlaylistMode() == PlayOrder.SEQUENTIAL)
                    setPlaylistMode(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setPlaylistMode(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (viewID == R.id.indicator_repeat_box)
            {
                RepeatMode mode = getRepeatMode();

                switch (mode)
                {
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
            }
        }
    }

    /**
     * Group ids match those added in onCreateContextMenu, and the item id is the adapter position,
     * so listIndex is listOffset plus that position. For example, a long-press on row 4 followed
     * by Download gives group 12 and index 4. An item with id -1 goes straight to the superclass.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item)
    {
        boolean result = true;

        if (item.getItemId() != -1)
        {
            final int groupId = item.getGroupId();
            int pos = item.getItemId();
            int listIndex = listOffset + pos;

            switch (groupId)
            {
                case 1:     // ringtone
                    if (ringtoneAllowed)
                        setAsRingtone(listIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:     // notification
                    if (notificationAllowed)
                        setAsRingtone(listIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:     // alarm
                    if (alarmAllowed)
                        setAsRingtone(listIndex, RingtoneManager.TYPE_ALARM);
                    break;

                case 4:     // share
                    if (shareAllowed)
                    {
                        Intent i = null;

                        if (playlist != null)
                        {
                            AudioItem message = playlist.getItem(listIndex);

                            if (message != null)
                            {
                                String trackInfo = buildTrackLabel(message);

                                if (trackInfo.length() == 0)
                                {
                                    // When the label is empty, the app name is shared instead.
                                    String channel = AudioUiHelper.getAppName(this, lastRotation);

                                    trackInfo = getString(R.string.listening_to, channel);
                                }

                                i = new Intent(android.content.Intent.ACTION_SEND);
                                i.setType("text/plain");

                                String shareText = trackInfo;
                                i.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (i != null)
                            startActivity(i);
                    }
                    break;

                case 6:     // track info
                    if (playlist != null)
                    {
                        AudioItem selection = playlist.getItem(listIndex);

                        if (selection != null)
                        {
                            selection.getType().isLiveStream();
                            // onPrepareDialog for the progress dialog starts the fetch for
                            // pendingInfoItem.
                            pendingInfoItem = selection;
                            showDialog(INFO_PROGRESS_DIALOG);
                        }
                    }
                    break;

                // Only cacheable items that are not live streams are downloaded. The bound cache
                // service is used directly; otherwise a DOWNLOAD intent starts it. Groups 11 and
                // 12 differ only in the last argument and the AUTOPLAY extra.
                case 11:     // download & autoplay
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(listIndex);

                        if (audioItem != null && audioItem.isCacheable() && !audioItem.getType().isLiveStream())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.startDownload(audioItem.getUri(), false, true);
                            }
                            else
                            {
                                Intent intent = new Intent("com.obritra.Adan.beautiful.AudioCache.action.DOWNLOAD", null,
                                                           getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.obritra.Adan.beautiful.extra.FROM_URI", audioItem.getUri());
                                intent.putExtra("com.obritra.Adan.beautiful.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 12:    // download
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(listIndex);

                        if (audioItem != null && audioItem.isCacheable() && !audioItem.getType().isLiveStream())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.startDownload(audioItem.getUri(), false, false);
                            }
                            else
                            {
                                Intent intent = new Intent("com.obritra.Adan.beautiful.AudioCache.action.DOWNLOAD", null,
                                                           getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.obritra.Adan.beautiful.extra.FROM_URI", audioItem.getUri());
                                intent.putExtra("com.obritra.Adan.beautiful.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 13:
                    // Cancelling needs a bound cache service; there is no intent fallback.
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(listIndex);

                        if (audioItem != null)
                        {
                            audioCacheService.cancelDownload(audioItem.getUri());
                        }
                    }
                    break;

                case 14:    // play
                    playTrack(listIndex);
                    break;

                case 15:    // play
                    playTrack(listIndex);
                    break;

                // Pause and stop act only on the row the service is currently playing from this
                // list; other rows are ignored.
                case 16:    // pause
                    if (audioService != null && playlist != null)
                    {
                        boolean currentTrackSelected = (playlist.matches(audioService.getPlaylist()) &&
                                                        playlist.isCurrentIndex(listIndex));

                        if (currentTrackSelected)
                        {
                            audioService.refreshPlaylist();
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getPauseAction(), null,
                                                       this, audioService.getClass());

                            startService(intent);
                        }
                    }
                    break;

                case 17:    // stop
                    if (audioService != null && playlist != null)
                    {
                        boolean currentTrackSelected = (playlist.matches(audioService.getPlaylist()) &&
                                                        playlist.isCurrentIndex(listIndex));

                        if (currentTrackSelected)
                        {
                            audioService.refreshPlaylist();
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getStopAction(), null,
                                                       this, audioService.getClass());

                            startService(intent);
                        }
                    }
                    break;

                // Stores position 0 for the row in the cache service. When the row is the one
                // playing, the service also seeks to 0. The rows are redrawn only when something
                // changed.
                case 18:
                    if (audioService != null && playlist != null)
                    {
                        boolean currentTrackSelected = (playlist.matches(audioService.getPlaylist()) &&
                                                        playlist.isCurrentIndex(listIndex));
                        boolean refreshList = false;

                        if (currentTrackSelected)
                        {
                            audioService.refreshPlaylist();
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null)
                                audioCacheService.setProgress(playlist.getUri(listIndex), 0);

                            refreshList = true;
                        }
                        else
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.setProgress(playlist.getUri(listIndex), 0);
                                refreshList = true;
                            }
                        }

                        if (refreshList)
                        {
                            BaseAdapter adapter = (BaseAdapter)getListAdapter();

                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                // Deletes through the bound cache service, or starts it with a DELETE intent when
                // it is not bound.
                case 19:    // delete cached file
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(listIndex);

                        if (audioItem != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteItem(audioItem.getUri());
                            }
                            else
                            {
                                Intent intent = new Intent("com.obritra.Adan.beautiful.AudioCache.action.DELETE", null,
                                                           getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.obritra.Adan.beautiful.extra.FROM_URI", audioItem.getUri());
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
        }
        else
        {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    /**
     * Inflates the screen and controls, wires the click listeners, applies the theme and
     * background, and restores the bundle. It then gets the playlist in one of three ways. When
     * the manager is busy, it waits for the manager's broadcasts. When the list is expandable, it
     * starts a load. Otherwise it builds the list from resources and shows it at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        boolean showingInfo = false;

        setContentView(R.layout.audio_list);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated controls keep the id from their own layout instead of
            // taking the stub's.
            stub.setInflatedId(ViewStub.NO_ID);

            View inflatedView = stub.inflate();

            if (inflatedView == null)
            {
                stub.setVisibility(View.GONE);
            }
            else
            {
                TextView titleText = (TextView)inflatedView.findViewById(R.id.track_title);

                if (titleText != null)
                {
                    try
                    {
                        // parseColor throws IllegalArgumentException for a bad color string; the
                        // catch keeps the default color.
                        int textColor = Color.parseColor("#bebebe");
                        titleText.setTextColor(textColor);
                    }
                    catch (IllegalArgumentException e)
                    {
                    }
                }
            }
        }

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton button = (ImageButton)findViewById(R.id.prev);

        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton)findViewById(R.id.next);

        if (button != null)
            button.setOnClickListener(this);

        View box = findViewById(R.id.indicator_shuffle_box);

        if (box != null)
            box.setOnClickListener(this);

        box = findViewById(R.id.indicator_repeat_box);

        if (box != null)
            box.setOnClickListener(this);

        // Left unchanged once set; a new activity starts at -1 and takes the theme id here.
        if (lastRotation == -1)
            lastRotation = AudioUiHelper.getThemeId(this);

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null)
        {
            AudioUiHelper.setupActionBar(actionBar, false, themeHelper.resolveTheme(this, "classic"));
            AudioUiHelper.applyTheme(this, actionBar, lastRotation);
        }

        ListView listview = getListView();

        registerForContextMenu(listview);

        backgroundImage = (ImageView)findViewById(R.id.background_image);

        if (backgroundImage != null)
        {
            ImageLoader.loadImage(backgroundImage, getResources(),
                R.drawable.audio75000_background_image);
        }

        View frosting = findViewById(R.id.background_frosting);
        int frostingColor = 0x7F333333;

        if (frosting != null)
            frosting.setBackgroundColor(frostingColor);

        if (savedInstanceState != null)
        {
            // showingInfo is true when the info dialog or its progress dialog was up. Either one
            // forces a fresh load below, with max age 0.
            showingInfo = showingTrackInfo = savedInstanceState.getBoolean(TRACK_INFO_VISIBLE);
            pendingInfoItem = (AudioItem)savedInstanceState.getParcelable(GETTING_TRACK_INFO);

            if (pendingInfoItem != null)
                showingInfo = true;

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESC);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);

            if (statusText != null)
                setTrackTitle(statusText);

            refreshPending = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        needsPlaylistSync = false;

        // While an earlier instance's load or expansion is running, no new request is sent; the
        // manager's broadcast reaches the receiver registered in onStart.
        if (!Audio75000_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio75000_track_types,
                                                             R.array.Audio75000_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;
                // 0 when track info was showing, otherwise 86,400,000 ms, one day.
                long maxAge = (showingTrackInfo || showingInfo ? 0 : SEC_PER_DAY * MILLISECS_PER_SEC);
                startPlaylistLoad(maxAge);
            }
            else
            {
                playlist = new PlaylistBuilder(this).
                                    setId("Audio75000/playlist_505278_503402_75000").
                                    setTracks(this, R.array.Audio75000_track_files,
                                            R.array.Audio75000_track_titles,
                                            R.array.Audio75000_track_descriptions,
                                            R.array.Audio75000_track_types).
                                    setLoadMode(LoadMode.AUTOMATIC).
                                    setPlaylistMode(getPlaylistMode()).
                                    setRepeatMode(getRepeatMode()).
                                    setOwner(getClass().getName()).
                                    build();
                updateListAdapter(listview);
            }
        }
        else
        {
            // After recreation, the bundle has already restored both flags.
            if (savedInstanceState == null)
                needRefreshAction = (playlistExpandable = Playlist.isExpandable(this, R.array.Audio75000_track_types,
                                                                                      R.array.Audio75000_track_files));

            // The spinner is shown again for an expansion still in progress, or deferred until the
            // menu exists.
            if (Audio75000_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        ActivityTracker.onCreate(this, (LinearLayout)findViewById(R.id.contentLayout));

        ThemeApplier.apply(this);

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
            displayRotation = display.getRotation();
    }

    /**
     * Entries use the action's group id and the adapter position as item id; onContextItemSelected
     * reverses this. A header and track info need an item, a ringtone entry needs a phone, and
     * indexes outside the playlist get no menu at all.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);

        // The cast holds because onCreate registers only the list view for context menus.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        int listIndex = listOffset + info.position;

        if (playlist != null && playlist.isValidIndex(listIndex))
        {
            AudioItem item = playlist.getItem(listIndex);

            if (item != null)
            {
                menu.setHeaderTitle(item.getTitle());
                menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && isTelephonyAvailable())
                menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);

            if (notificationAllowed)
                menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);

            if (alarmAllowed)
                menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);

            if (shareAllowed)
                menu.add(4, info.position, 0, R.string.audio_context_menu_share);

            // The cache groups handled by onContextItemSelected, for a remote file.
            if (item != null && item.isCacheable())
            {
                menu.add(11, info.position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, info.position, 0, R.string.audio_context_menu_download);
                menu.add(13, info.position, 0, R.string.audio_context_menu_cancel_download);
                menu.add(18, info.position, 0, R.string.audio_context_menu_forget_position);
                menu.add(19, info.position, 0, R.string.audio_context_menu_delete_download);
            }
        }
    }

    /**
     * Builds the track info dialog, the indeterminate progress dialog and the about dialog,
     * keeping the info view in trackInfoView for onPrepareDialog and onSaveInstanceState.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
            case TRACK_INFO_DIALOG:
                LayoutInflater factory = LayoutInflater.from(this);
                View view = factory.inflate(R.layout.audio_track_info, null);

                trackInfoView = view;
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                                 .setView(view).setPositiveButton(android.R.string.ok,
                                 new OkClickListener(this)).setOnCancelListener(
                                 new DialogCancelListener(this)).create();
                break;

            case INFO_PROGRESS_DIALOG:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog goes to a listener that holds this activity.
                progress.setOnCancelListener(new ProgressCancelListener(this));
                break;

            case 0:
                dialog = AboutDialogFactory.createAboutDialog(this);
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null)
            {
                // The two calls pass the history file name and the share intent. The intent
                // describes the track current when the menu was built.
                ShareActionProvider sap = (ShareActionProvider)item.getActionProvider();

                if (sap != null)
                {
                    sap.setShareHistoryFileName(SHARE_HISTORY_FILE);
                    sap.setShareIntent(createShareIntent());
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The shared default menu is inflated after the audio menu, so the audio items come first.
        inflater.inflate(R.menu.default_options_menu, menu);

        // The refresh item is kept only for expandable lists, and a spinner asked for earlier is
        // shown now that the item exists.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshPending)
                showRefreshProgress();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Cancels a running info fetch, clears the service reference and the pending item, and removes
     * the background image's drawables.
     */
    @Override
    protected void onDestroy()
    {
        ActivityTracker.onDestroy(this);
        super.onDestroy();

        AudioService svc = audioService;

        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingInfoItem = null;

        audioService = null;

        if (backgroundImage != null)
        {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    /**
     * Tapping a row plays that row; a negative index is ignored.
     */
    @Override
    protected void onListItemClick(ListView listView, View v, int position,
                                   long id)
    {
        final int listIndex = listOffset + position;

        if (listIndex >= 0)
        {
            playTrack(listIndex);
        }

        super.onListItemClick(listView, v, position, id);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = false;

        switch (item.getItemId())
        {
            // The scroll position is saved first, so the updateListAdapter call that follows the
            // expansion puts the list back where it was.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                result = true;
                break;

            case R.id.share:
                startActivity(createShareIntent());
                result = true;
                break;

            // The shuffle items leave result false, so they are also passed to AudioUiHelper and
            // the superclass.
            case R.id.shuffle_mode_on:
                setPlaylistMode(PlayOrder.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(PlayOrder.SEQUENTIAL, null);
                break;

            // The repeat items need a playlist; without one they fall through to the helpers like
            // any unhandled item.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.OFF, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;

            // Scrolls to the track the service plays from this list; otherwise a toast says there
            // is none.
            case R.id.goto_current_track:
                if (playlist != null)
                {
                    AudioService svc = audioService;

                    // svc is non-null when isPlayingPlaylist is true. The row selected is the
                    // service's index minus listOffset.
                    if (isPlayingPlaylist() && playlist.isValidIndex(svc.getPlaylist().getCurrentIndex()))
                    {
                        getListView().setSelection(svc.getPlaylist().getCurrentIndex() - listOffset);
                        result = true;
                        break;
                    }
                }
                result = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.stop:
                AudioService service = audioService;

                if (service != null)
                {
                    Intent intent = new Intent(service.getStopAction(), null,
                                               this, service.getClass());

                    startService(intent);
                }
                result = true;
                break;

            default:
                break;
        }

        if (!result)
        {
            // Items not handled here go first to AudioUiHelper and then to the superclass.
            result = AudioUiHelper.handleMenuItem(this, item);

            if (!result)
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    protected void onPause()
    {
        ActivityTracker.onPause(this);
        super.onPause();

        // The scroll position is saved each time the screen leaves the foreground, for
        // updateListAdapter to restore.
        savePlaylistState();
        retainingConfig = false;
    }

    /**
     * Runs each time a managed dialog is shown. The info dialog fills its sections from the
     * trackInfo fields. The progress dialog starts the fetch for pendingInfoItem, or posts
     * NoItemRunnable when there is none.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case TRACK_INFO_DIALOG:
                // Each of the five optional sections shows its heading, line and text only for a
                // non-empty value, and hides all three otherwise. The title falls back to the
                // no-title string.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);

                    if (titleText != null)
                    {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            titleText.setText(trackInfoTitle);
                        else
                            titleText.setText(getString(R.string.track_has_no_title));
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);

                        if (line != null)
                            line.setVisibility(View.VISIBLE);

                        if (artistText != null)
                        {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);

                        if (line != null)
                            line.setVisibility(View.GONE);

                        if (artistText != null)
                            artistText.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);

                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);

                        if (line != null)
                            line.setVisibility(View.VISIBLE);

                        if (albumText != null)
                        {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);

                        if (line != null)
                            line.setVisibility(View.GONE);

                        if (albumText != null)
                            albumText.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);

                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);

                        if (line != null)
                            line.setVisibility(View.VISIBLE);

                        if (yearText != null)
                        {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);

                        if (line != null)
                            line.setVisibility(View.GONE);

                        if (yearText != null)
                            yearText.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);

                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);

                        if (line != null)
                            line.setVisibility(View.VISIBLE);

                        if (shoutcastText != null)
                        {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);

                        if (line != null)
                            line.setVisibility(View.GONE);

                        if (shoutcastText != null)
                            shoutcastText.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);

                    TextView descText = (TextView)trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);

                        if (line != null)
                            line.setVisibility(View.VISIBLE);

                        if (descText != null)
                        {
                            descText.setText(trackInfoDescription);
                            descText.setVisibility(View.VISIBLE);

                            ScrollView scroller = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                            // Posted, so the scroll runs after this method returns and not while
                            // the text is still being set.
                            if (scroller != null)
                                scroller.post(new ScrollToBottomTask(this, scroller));
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);

                        if (line != null)
                            line.setVisibility(View.GONE);

                        if (descText != null)
                            descText.setVisibility(View.GONE);
                    }
                }
                break;

            case INFO_PROGRESS_DIALOG:
                AudioItem item = pendingInfoItem;

                if (item != null)
                {
                    TrackInfoListener nto;

                    // Live streams use TrackInfoAsyncTask with the listener callback. Assets read
                    // their metadata from an asset file descriptor, and other items use the
                    // network task. Every task is stored in infoTask so that onDestroy can cancel
                    // it.
                    if (item.getType().isLiveStream())
                    {
                        pendingInfoItem = item;

                        Audio75000_ListenerInfoCallback dto;

                        dto = new Audio75000_ListenerInfoCallback(this, item);

                        TrackInfoAsyncTask infoTask;
                        infoTask = new TrackInfoAsyncTask(dto);
                        // The local variable shadows the field, so this.infoTask is set
                        // explicitly.
                        this.infoTask = infoTask;
                        infoTask.execute(item.getUri());
                    }
                    else
                    {
                        pendingInfoItem = item;

                        nto = new TrackInfoListenerImpl(this, item);

                        if (item.isAsset())
                        {
                            MetadataLoadTask metadataTask;

                            metadataTask = new MetadataLoadTask(nto);
                            infoTask = metadataTask;

                            try
                            {
                                String filename = item.getUri();
                                // A recreated screen can prepare this dialog before its
                                // expandable playlist arrives; then there is no folder.
                                String folder = (playlist != null) ? playlist.getFolder() : null;
                                String path = filename;

                                // For example, folder "audio" and file "a.mp3" give "audio/a.mp3";
                                // a null or empty folder leaves the file name alone.
                                if (folder != null && !"".equals(folder))
                                    path = folder + "/" + filename;

                                AssetFileDescriptor afd;
                                // openFd throws IOException for a missing asset or one stored
                                // compressed.
                                afd = getAssets().openFd(path);

                                metadataTask.execute(afd);
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                                // On failure the fetch state is cleared and a
                                // TrackInfoListenerImpl for the item is posted to the UI thread.
                                infoTask = null;
                                pendingInfoItem = null;

                                if (uiHandler != null)
                                {
                                    uiHandler.post(new TrackInfoListenerImpl(this,
                                                                              item));
                                }
                            }
                        }
                        else
                        {
                            NetworkTrackInfoTask networkTask;

                            networkTask = new NetworkTrackInfoTask(nto);
                            infoTask = networkTask;
                            networkTask.execute(item.getUri());
                        }
                    }
                }
                else
                {
                    if (uiHandler != null)
                        uiHandler.post(new NoItemRunnable(this));
                }
                break;

            default:
                break;
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes; an unexpected
     * repeat mode checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);

        if (shuffle != null)
        {
            SubMenu shufMenu = shuffle.getSubMenu();

            if (shufMenu != null)
            {
                MenuItem modeItem;

                if (getPlaylistMode() == PlayOrder.SEQUENTIAL)
                    modeItem = shufMenu.findItem(R.id.shuffle_mode_off);
                else
                    modeItem = shufMenu.findItem(R.id.shuffle_mode_on);

                if (modeItem != null)
                    modeItem.setChecked(true);
            }
        }

        MenuItem repeat = menu.findItem(R.id.repeat_mode);

        if (repeat != null)
        {
            SubMenu repeatMenu = repeat.getSubMenu();

            if (repeatMenu != null)
            {
                MenuItem modeItem = null;
                RepeatMode mode = getRepeatMode();
                int modeID;

                switch (mode)
                {
                    case OFF:           modeID = R.id.repeat_mode_off;      break;
                    case ONE_TRACK:     modeID = R.id.repeat_mode_single;   break;
                    case ALL_TRACKS:    modeID = R.id.repeat_mode_all;      break;

                    default:    modeID = R.id.repeat_mode_off;     break;
                }

                modeItem = repeatMenu.findItem(modeID);

                if (modeItem != null)
                    modeItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * For an expandable list, the screen catches up with the manager. An EXPANDED status runs the
     * expansion again, and a SAVED status reloads with a one-day max age. Other statuses do
     * nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            ActivityTracker.onRestart();

            final PlaylistStatus status = Audio75000_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                startPlaylistLoad(SEC_PER_DAY * MILLISECS_PER_SEC);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        // Stored here and applied in onResume to the list view, then cleared so that it is applied
        // only once.
        listState = savedInstanceState.getParcelable(SAVED_LIST_STATE);
    }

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
        // Marks that a configuration change is keeping state; onPause clears the flag.
        retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * The info dialog's scroll is saved only while it is visible; otherwise no scroll key is
     * written and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        listState = getListView().onSaveInstanceState();
        outState.putParcelable(SAVED_LIST_STATE, listState);

        if (pendingInfoItem != null)
            outState.putParcelable(GETTING_TRACK_INFO, pendingInfoItem);

        outState.putBoolean(TRACK_INFO_VISIBLE, showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null)
        {
            View v = trackInfoView.findViewById(R.id.scrollview);

            if (v != null)
            {
                trackInfoScrollY = v.getScrollY();
                outState.putInt(TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESC, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, refreshPending);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Binds the audio service unless it is connected or a binding is already pending, and binds
     * the cache service on every call. Each receiver is registered once, and the seek bar is
     * refreshed.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        ActivityTracker.onStart(this);

        AudioUiHelper.updateActionBar(getSupportActionBar(), lastRotation);

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceConnected && !serviceBinding)
        {
            serviceBinding = true;

            Intent intent = new Intent(ACTION_START_AUDIO_SERVICE, null,
                                       this, AudioService.class);

            intent.putExtra(INTENT_EXTRA_PLAYER_TYPE, 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Bound on every onStart and unbound on every onStop, so the two calls stay paired.
        bindService(new Intent(this, AudioCacheService.class), playlistServiceConnection, BIND_AUTO_CREATE);

        if (audioServiceReceiver == null)
        {
            IntentFilter filter;

            filter = new IntentFilter(BROADCAST_AUDIOSERVICE_STATE_CHANGED);
            filter.addAction(BROADCAST_AUDIOSERVICE_NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(BROADCAST_AUDIOSERVICE_POSITION_CHANGED);
            filter.addAction(BROADCAST_AUDIOSERVICE_TRACK_CHANGED);
            filter.addAction(BROADCAST_AUDIOSERVICE_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            Audio75000$AudioServiceReceiver rcvr;

            rcvr = new Audio75000$AudioServiceReceiver(this);
            audioServiceReceiver = rcvr;

            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter(BROADCAST_RINGTONE_SET);

            filter.addAction(BROADCAST_RINGTONE_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            Audio75000$SetRingtoneReceiver rcvr;

            rcvr = new Audio75000$SetRingtoneReceiver(this);
            ringtoneReceiver = rcvr;

            if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                BROADCAST_PLAYLIST_LOADED);

            filter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
            filter.addAction(BROADCAST_PLAYLIST_SAVED);
            filter.addAction(BROADCAST_PLAYLIST_EXPANDED);
            filter.addAction(BROADCAST_PLAYLIST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            Audio75000$PlaylistManagerReceiver rcvr;

            rcvr = new Audio75000$PlaylistManagerReceiver(this);
            playlistManagerReceiver = rcvr;

            if (playlistManagerReceiver != null)
                registerReceiver(playlistManagerReceiver, filter);
        }

        updateSeekBar();
    }

    @Override
    protected void onStop()
    {
        // Saves an expandable list unless the manager is already saving or expanding. It also
        // cancels the cache-state task, unbinds both services, unregisters the receivers and drops
        // the cached view references.
        super.onStop();

        if (playlistExpandable &&
            !Audio75000_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        BackgroundTask task = backgroundTask;

        if (task != null)
        {
            task.cancel(true);
            backgroundTask = null;
        }

        unbindService(playlistServiceConnection);

        if (serviceConnected || serviceBinding)
        {
            // Unbinds when connected or binding, and clears both flags so onStart binds again.
            unbindService(serviceConnection);
            serviceConnected = false;
            serviceBinding = false;
        }

        Audio75000$AudioServiceReceiver rcvr = audioServiceReceiver;

        if (rcvr != null)
        {
            unregisterReceiver(rcvr);
            audioServiceReceiver = null;
        }

        Audio75000$SetRingtoneReceiver ringtoneRcvr = ringtoneReceiver;

        if (ringtoneRcvr != null)
        {
            unregisterReceiver(ringtoneRcvr);
            ringtoneReceiver = null;
        }

        Audio75000$PlaylistManagerReceiver playlistMgrRcvr = playlistManagerReceiver;

        if (playlistMgrRcvr != null)
        {
            unregisterReceiver(playlistMgrRcvr);
            playlistManagerReceiver = null;
        }

        // Cleared so that the next onStart and updateSeekBar look the views up again.
        trackTitleView = null;
        seekBar = null;

        // Any spinner showing is hidden and any pending request dropped.
        hideRefreshProgress();
        ActivityTracker.onStop(this);
    }

    @Override
    protected void onUserLeaveHint()
    {
        AudioService svc = audioService;
    }

    /**
     * Sets the current list as the manager's loaded playlist and then starts the SAVE request with
     * the JSON file name.
     */
    final void savePlaylist()
    {
        Intent intent = new Intent("com.obritra.Adan.beautiful.Audio75000.PlaylistManager.action.SAVE",
                                   null, this, Audio75000_PlaylistManager.class);

        intent.putExtra("com.obritra.Adan.beautiful.PlaylistManager.extra.FILENAME", "Audio75000_playlist.json");
        Audio75000_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Looks the seek bar up again on every call. It is enabled only while the service plays this
     * list. When the service is prepared, the duration, position and title are copied from it, a
     * -1 position or duration shows as 0:00, and progressUpdater is scheduled one second later
     * while playing. When the service is not prepared, the bar is only set to zero.
     */
    final void updateSeekBar()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            if (audioService != null && isPlayingPlaylist())
            {
                seekBar.setEnabled(true);

                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());

                    // The title is taken from the service only when the view reference has been
                    // cleared by playTrack or onStop.
                    if (trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());

                    int pos = audioService.getPosition();

                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int dur = audioService.getDuration();

                    if (dur != -1)
                        setTotalTime(TimeFormatter.format(dur));
                    else
                        setTotalTime("0:00");

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // A fresh seek listener holding this activity is set on each call, and the buttons
                // are synced with the service's playing state.
                seekBar.setOnSeekBarChangeListener(new SeekBarListener(this));
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
    }

}
