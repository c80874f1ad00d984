/*
 * Queues playlist jobs on a single background worker: a load reads a saved playlist from a file
 * and checks its age, an expansion appends tracks from string-array resources to the current
 * playlist, and a save writes it out. Every step records a status in a field and in this class's
 * own SharedPreferences file, then broadcasts the result. The static currentPlaylist is the shared
 * hand-off: loads and expansions set it before broadcasting, and saves and expansions read it.
 * Cancel requests are handled on delivery by flagging the active storage or builder, so the job
 * running on the worker ends with a cancelled status.
 */
package com.obritra.Adan.beautiful;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio74994_PlaylistManager extends IntentService {
	
	/**
	 * LOAD, EXPAND and SAVE are processed in onHandleIntent; CANCEL is acted on in onStartCommand.
	 */
	private static final String ACTION_LOAD = "com.obritra.Adan.beautiful.Audio74994.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.obritra.Adan.beautiful.Audio74994.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.obritra.Adan.beautiful.Audio74994.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.obritra.Adan.beautiful.Audio74994.PlaylistManager.action.CANCEL";
    
    /**
     * All broadcasts add CATEGORY_DEFAULT; failures go to BROADCAST_ERROR with the status name as
     * the reason.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.obritra.Adan.beautiful.Audio74994.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.obritra.Adan.beautiful.Audio74994.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.obritra.Adan.beautiful.Audio74994.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.obritra.Adan.beautiful.Audio74994.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.obritra.Adan.beautiful.Audio74994.PlaylistManager.broadcast.ERROR";
    
    /**
     * These keys lack a class segment and match the ones Audio74991_PlaylistManager uses.
     */
    private static final String EXTRA_FILENAME = "com.obritra.Adan.beautiful.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.obritra.Adan.beautiful.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.obritra.Adan.beautiful.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.obritra.Adan.beautiful.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.obritra.Adan.beautiful.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.obritra.Adan.beautiful.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.obritra.Adan.beautiful.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.obritra.Adan.beautiful.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.obritra.Adan.beautiful.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * This class has its own preferences file, so its status does not mix with the other
     * manager's.
     */
    private static final String STATE_PREFS_NAME = "com.obritra.Adan.beautiful.Audio74994.PlaylistManager";
    private static final String STATE_PREFS_KEY_STATUS = "STATUS";
    
    /**
     * Process-wide and shared by all instances; SAVE and EXPAND read it, and successful LOAD and
     * EXPAND jobs replace it.
     */
    private static Playlist currentPlaylist;
	/**
	 * Volatile because the main thread (onStartCommand, onDestroy) and the worker thread
	 * (onHandleIntent) both touch these fields.
	 */
	private volatile PlaylistBuilder playlistExpander;
	private volatile PlaylistStorage playlistStorage;
	/**
	 * Its name is what broadcastError and the NOT_LOADED broadcast send, so it is set before them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Once set by a cancel, it is never reset while this instance lives.
	 */
	private volatile boolean cancelled;
    
    /**
     * class constructor; records name for debugging purposes
     */
    public Audio74994_PlaylistManager() {
		super("Audio74994_PlaylistManager");
	}
    
    /**
     * The loaded or expanded playlist is read here; broadcasts carry only a filename or an id.
     */
    static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	// --- lifecycle methods
	
	/**
     * method executed when service is created; simply calls inherited method
     */
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/**
	 * method executed when the service is destroyed; cancels loading or expanding that is still in progress
	 */
	@Override
    public void onDestroy() {
    	// During SAVING the storage is not flagged, so a write in progress can complete.
    	if (status != PlaylistStatus.SAVING && playlistStorage != null) {
			if (playlistStorage.isRunning() || playlistStorage.isWriting()) {
				playlistStorage.state = PlaylistLoadState.CANCELLED;
    		}
    	}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
    }
	
	// --- request handler methods
	
	 /**
     * method executed after onCreate() is invoked; processes intents; main entry point for sending commands
     * 
     * @param intent the pending intent; ensures appropriate action is taken according to intent's action
     */
	@Override
    protected void onHandleIntent(Intent intent) {
		// A null intent from the framework leads to no work.
		if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	// Recorded before reading, so isLoadingOrExpanding is true during the read.
            	setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is 86,400,000 ms; 0 or less disables the age check.
                final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS); // default 24 hours
                if (filename != null && !"".equals(filename)) {
                	final Playlist oldPlaylist = loadPlaylist(filename, maxAgeMilliseconds);
                	// Cancellation is tested first, so a cancelled read reports CANCELLED_LOADING
                	// rather than NOT_LOADED.
                	if (cancelled || (playlistStorage != null && playlistStorage.isCancelled())
                			|| (playlistExpander != null && playlistExpander.isCancelled())) {
                		setStatus(PlaylistStatus.CANCELLED_LOADING);
                		broadcastError(filename, null);
                	} else if (oldPlaylist == null) {
                		final Intent broadcastIntent = new Intent();
                		broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                		// The status tells receivers why nothing was loaded: STALE, NOT_FOUND or
                		// ERROR_LOADING.
                		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                		sendBroadcast(broadcastIntent);
                	} else {
                		if (oldPlaylist != null) {
                			// broadcast intent with playlist & its filename
                			final Intent broadcastIntent = new Intent();
                			broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                			// Stored before the broadcast so receivers find the loaded playlist;
                			// the status remains FRESH.
                			currentPlaylist = oldPlaylist;
                			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                			sendBroadcast(broadcastIntent);
                		}
                	}
                } else {
                	// A null or empty filename is rejected without creating any storage.
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	Playlist newPlaylist = null;
                // The playlist current at dequeue time is expanded, so an earlier queued LOAD can
                // supply it.
                final Playlist oldPlaylist = currentPlaylist;
                String playlistId = null;
                if (oldPlaylist != null) {
                	playlistId = oldPlaylist.getId();
                	// Each extra must hold a string-array resource id; the four arrays go together
                	// to addTracksFromArrays.
                	final int
                    	filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
                        titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
                        descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
                        trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename still passes here, and savePlaylist then reports
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename)
                    		&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    // If a cancel already arrived, the job ends before reading resources.
                    if (cancelled) {
                    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    	broadcastError(null, oldPlaylist.getId());
                    	return;
                    } else if (oldPlaylist != null) {
                    	final Resources resources = getResources();
                        if (resources != null) {
                        	// transform playlist
                        	playlistExpander = new PlaylistBuilder(oldPlaylist.getId(), oldPlaylist.getName());
                        	final String[]
                        		files = resources.getStringArray(filesResId),
                            	titles = resources.getStringArray(titlesResId),
                            	descriptions = resources.getStringArray(descriptionsResId),
                            	trackTypes = resources.getStringArray(trackTypesResId);
                        	if (playlistExpander != null) {
                            	// The old items, title, description and options are copied, then
                            	// the resource tracks are added after them.
                            	newPlaylist = playlistExpander
                            		.withItems(oldPlaylist.getItems())
                            		.setTitle(oldPlaylist.getTitle())
                            		.setDescription(oldPlaylist.getDescription())
                            		.setOptions(oldPlaylist.getOptions())
                            		.addTracksFromArrays(files, titles, descriptions, trackTypes)
                            		.build();
                        	}
                        }
                    }
                    // A builder flagged by onStartCommand or onDestroy is reported as cancelled,
                    // whatever build returned.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    	broadcastError(null, playlistId);
                    } else if (newPlaylist == null) {
                    	setStatus(PlaylistStatus.ERROR_EXPANDING);
                    	broadcastError(null, playlistId);
                    } else {
                    	setStatus(PlaylistStatus.EXPANDED);
                    	if (newPlaylist != null) {
                			// broadcast intent with playlist id
                			final Intent broadcastIntent = new Intent();
                			broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                			// Set before the broadcast so getCurrentPlaylist returns the expanded
                			// playlist.
                			currentPlaylist = newPlaylist;
                			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.getId());
                			sendBroadcast(broadcastIntent);
                		}
                    	// The save comes after the EXPANDED broadcast, adding a SAVING status and
                    	// a second outcome broadcast.
                    	if (saveAfterExpanding) {
                    		savePlaylist(newPlaylist, filename);
                    	}
                    }
                } else {
                	// Without a current playlist the error broadcast has no playlist id.
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
                // The save uses the shared current playlist; if it is null, ERROR_SAVING is
                // reported.
                final Playlist playlistToSave = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlistToSave, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// cancelling is handled in onStartCommand()
            }
        }
	}
	
	/**
	 * Runs on the main thread when the intent arrives, ahead of the queue, which is how a cancel
	 * reaches a running job.
	 */
	@Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// a cancel request stops running work before the queued intents are processed
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
            	cancelled = true;
            	if (playlistStorage != null) {
        			playlistStorage.state = PlaylistLoadState.CANCELLED;
        		}
            	if (playlistExpander != null) {
        			playlistExpander.cancel();
        		}
            	// The running job still completes on the worker, then reports a cancelled status
            	// because of the flags set above.
            	stopSelf();
            }
        }
		// The inherited method queues the intent; skipping it would stop all job processing.
		return super.onStartCommand(intent, flags, startId);
    }
	
	// --- helper methods
	
	/**
	 * method called to load the persisted playlist from local storage into memory
	 * 
	 * @param filename the filename to read the playlist from; is mandatory for storage & retrieval
	 * @param maxAgeInMillisecs the number of milliseconds the previously loaded playlist (if any) is deemed valid;
	 * 	if a value '0' or less is provided, an older playlist could be loaded without a warning
	 * 
	 * @return the previously used and stored playlist; may be null
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeInMillisecs) {
		Playlist playlist = null;
		// Each load creates fresh storage in the field, so a cancel targets the current read.
		playlistStorage = new PlaylistStorage();
        if (playlistStorage != null) {
        	try {
        		// Captured before loading, so read time is excluded from the age.
        		final long now = System.currentTimeMillis();
        		playlistStorage.load(this, filename);
        		// A cancelled read returns null without setting a status; the caller decides what
        		// to report. A failed one is a loading error.
        		if (playlistStorage.isCancelled() || playlistStorage.isFailed()) {
        			if (playlistStorage.isFailed()) {
        				setStatus(PlaylistStatus.ERROR_LOADING);
        			}
        			return null;
        		}
        		// Example: a 25-hour-old file has an age of 90,000,000 ms; against the default
        		// 86,400,000 ms it is STALE and null is returned.
        		final long fileAgeInMillisecs = now - playlistStorage.timestamp;
        		// A negative age, from a timestamp later than now, also counts as stale.
        		if (maxAgeInMillisecs > 0 && (fileAgeInMillisecs < 0 || fileAgeInMillisecs > maxAgeInMillisecs)) {
        			// previously loaded playlist has expired
        			setStatus(PlaylistStatus.STALE);
        		} else {
        			// Reached only when the age check passes or is disabled.
        			playlist = playlistStorage.readPlaylist(this);
        			setStatus(PlaylistStatus.FRESH);
        		}
        	} catch (final FileNotFoundException e) {
        		// Must precede the IOException catch, since FileNotFoundException extends it.
        		setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}
        return playlist;
    }
	
	/**
	 * Reads the persisted value, not the field, so any component with a context can query it; it
	 * returns UNKNOWN if none is stored.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	final SharedPreferences statePreferences = context.getSharedPreferences(STATE_PREFS_NAME, MODE_PRIVATE);
        if (statePreferences != null && statePreferences.contains(STATE_PREFS_KEY_STATUS)) {
        	final String statusName = statePreferences.getString(STATE_PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
        	// Only names written by setStatus are stored, so valueOf finds a matching constant.
        	status = PlaylistStatus.valueOf(statusName);
        }
    	return status;
    }
	
	/**
	 * Installs a playlist for later SAVE or EXPAND jobs without loading one.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * method to persist a playlist using the file identifier
	 * 
	 * @param playlistToSave the playlist to write
	 * @param filename the file to write the playlist to
	 */
	private void savePlaylist(final Playlist playlistToSave, final String filename) {
		// A null playlist or a missing filename goes straight to the ERROR_SAVING report.
		if (null != playlistToSave && filename != null && !"".equals(filename)) {
        	setStatus(PlaylistStatus.SAVING);
        	// With the field replaced, onDestroy sees this storage but leaves it while the status
        	// is SAVING.
        	playlistStorage = new PlaylistStorage(playlistToSave);
        	if (playlistStorage == null) {
        		return;
        	}
        	try {
        		playlistStorage.save(this, filename);
				// SAVED is recorded before the broadcast so the status and broadcast agree.
				setStatus(PlaylistStatus.SAVED);
				final Intent broadcastIntent = new Intent();
    			broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    			sendBroadcast(broadcastIntent);
				return;
        	} catch (final IOException e) {
				// Control then falls through to report ERROR_SAVING.
				e.printStackTrace(); // swallow
			}
		}
        // Shared by the invalid-argument path and the failed-write path.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
	
	/**
	 * The field is updated first; commit writes synchronously, so readStatus sees the value after
	 * this returns.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
    	status = newStatus;
    	final SharedPreferences statePreferences = getSharedPreferences(STATE_PREFS_NAME, MODE_PRIVATE);
        if (statePreferences != null) {
        	final SharedPreferences.Editor stateEditor = statePreferences.edit();
        	if (stateEditor != null) {
        		stateEditor.putString(STATE_PREFS_KEY_STATUS, newStatus.name());
        		stateEditor.commit();
        	}
        }
    }
	
	/**
	 * Uses the current status as the reason, so it is set before each call; null filename or id
	 * extras are left out.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Reports the persisted status, so it works without a live service instance.
	 */
	static boolean isExpanding(final ContextWrapper context) {
    	return readStatus(context) == PlaylistStatus.EXPANDING;
    }
	
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
    	final PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
	
	/**
	 * True while a save or an expansion, which can end in a save, is recorded.
	 */
	static boolean isSavingOrExpanding(final ContextWrapper context) {
    	final PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

}
