/*
 * Runs playlist load, expand and save jobs as an IntentService, so each LOAD, EXPAND or SAVE
 * intent is handled on one worker thread in arrival order. The current playlist lives in a static
 * field: LOAD fills it from a file, EXPAND rebuilds it with extra tracks taken from four
 * string-array resources, and SAVE writes it to a file. Each step records a PlaylistStatus both in
 * memory and in shared preferences, which the static query methods read without a service
 * instance, and reports its outcome through broadcasts. A CANCEL intent acts at once in
 * onStartCommand by flagging the running storage or builder.
 */
package com.obritra.Adan.beautiful;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio75000_PlaylistManager extends IntentService {
	
	/**
	 * Shared by every instance of the service and by callers through the static accessors. The
	 * service replaces it only after a successful load or expand, so a failed job leaves the
	 * previous playlist in place.
	 */
	static private Playlist loadedPlaylist;
	/**
	 * cancelled, store and expander are written or read both by onStartCommand on the main thread
	 * and by onHandleIntent on the worker thread, hence volatile. Nothing resets cancelled, so
	 * once a CANCEL arrives it stays true for the life of this instance.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistStorage store;
	private volatile PlaylistBuilder expander;
	private volatile boolean cancelled;
	
	public Audio75000_PlaylistManager() {
		super("Audio75000_PlaylistManager");
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	/**
	 * Returns the stored playlist only when loading was neither cancelled nor failed and it passes
	 * the age test. Every other path returns null with the reason left in status, except a
	 * cancelled load, which leaves status as the caller set it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist pl = null;
    	store = new PlaylistStorage();
    	
    	if (store != null) {
    		try {
    	    	// Taken before load so time spent reading does not count toward the playlist's
    	    	// age.
    	    	long now = System.currentTimeMillis();
    	    	store.load(this, filename);
    	    	
    	    	if (!store.isCancelled() && !store.isFailed()) {
    	    		// With the default limit of 86400000 ms, a file stamped 30 hours before now
    	    		// gives age 108000000, which exceeds the limit and marks it STALE. A timestamp
    	    		// in the future gives a negative age and is also stale. A negative
    	    		// maxAgeMillis skips the test just like 0.
    	    		long age = now - store.timestamp;
    	    		// if maxAgeMillis is 0, we don't do a staleness test at all
    	    		// if maxAgeMillis > 0, the loaded playlist must not be older than maxAgeMillis milliseconds
    	    		if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
    					setStatus(PlaylistStatus.STALE);
    	    		} else {
    	    			pl = store.readPlaylist(this);
    	    			setStatus(PlaylistStatus.FRESH);
    	    		}
    			} else if (store.isFailed()) {
    				setStatus(PlaylistStatus.ERROR_LOADING);
    			}
    		} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}
    	
    	return pl;
	}

	/**
	 * Reads the persisted status, so it works from any context. Returns UNKNOWN if nothing has
	 * been saved yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences sharedPrefs = context.getSharedPreferences("com.obritra.Adan.beautiful.Audio75000.PlaylistManager", MODE_PRIVATE);
    	if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
    		status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", status.name()));
    	}
    	return status;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
    	// A missing playlist or blank filename fails at once with ERROR_SAVING and an error
    	// broadcast carrying whatever filename was passed.
    	if (playlist == null || filename == null || "".equals(filename)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    		return;
    	}
    	
    	// SAVING is set before writing so that onDestroy does not cancel the storage mid-write.
    	setStatus(PlaylistStatus.SAVING);
    	store = new PlaylistStorage(playlist);
    	if (store == null) {
    		return;
    	}
    	
    	try {
			store.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			
			Intent savedIntent = new Intent();
			savedIntent.setAction("com.obritra.Adan.beautiful.Audio75000.PlaylistManager.broadcast.PLAYLIST_SAVED");
			savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			savedIntent.putExtra("com.obritra.Adan.beautiful.PlaylistManager.extra.FILENAME", filename);
			sendBroadcast(savedIntent);
		} catch (IOException e) {
			e.printStackTrace();
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
		}
    }
	
	/**
	 * commit writes synchronously, so the static query methods see the new value as soon as this
	 * returns. Callers set the status before calling broadcastError because that method copies the
	 * current status into its intent.
	 */
	private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	
    	SharedPreferences sharedPrefs = getSharedPreferences("com.obritra.Adan.beautiful.Audio75000.PlaylistManager", MODE_PRIVATE);
    	if (sharedPrefs != null) {
    		SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
    		if (sharedPrefsEditor != null) {
    			sharedPrefsEditor.putString("STATUS", status.name());
    			sharedPrefsEditor.commit();
    		}
     	}
    }

	private void broadcastError(String filename, String id) {
		Intent serviceIntent = new Intent();
		serviceIntent.setAction("com.obritra.Adan.beautiful.Audio75000.PlaylistManager.broadcast.ERROR");
		serviceIntent.addCategory(Intent.CATEGORY_DEFAULT);
		serviceIntent.putExtra("com.obritra.Adan.beautiful.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			serviceIntent.putExtra("com.obritra.Adan.beautiful.PlaylistManager.extra.FILENAME", filename);
		}
		if (id != null) {
			serviceIntent.putExtra("com.obritra.Adan.beautiful.PlaylistManager.extra.PLAYLIST_ID", id);
		}
		sendBroadcast(serviceIntent);
	}
	
	/**
	 * These helpers read the persisted status, so a caller can check whether a job is busy without
	 * a service instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
    }
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// store is PlaylistStorage
		if (status != PlaylistStatus.SAVING && store != null && (store.isRunning() || store.isPending())) {
			// While SAVING, the storage is left alone so a save in progress is not cut off. A
			// running load is marked CANCELLED so the checks in loadPlaylist and onHandleIntent
			// treat it as cancelled.
			store.state = PlaylistLoadState.CANCELLED;
		}
		
		// expander is PlaylistBuilder
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		
		Playlist newPl = null;
		// Intents arrive here one at a time on the worker thread. A CANCEL has already acted in
		// onStartCommand before its turn comes.
		final String action = intent.getAction();
		if ("com.obritra.Adan.beautiful.Audio75000.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			
			final String filename = intent.getStringExtra("com.obritra.Adan.beautiful.PlaylistManager.extra.FILENAME");
			// A missing extra means a one-day limit (86400000 ms). Passing 0 turns the staleness
			// test off.
			final long maxAgeMillis = intent.getLongExtra("com.obritra.Adan.beautiful.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
	    		broadcastError(filename, null);
				return;
			}
			
			newPl = loadPlaylist(filename, maxAgeMillis);
			
	    	// Cancellation from any of the three sources wins over a loaded result, so a playlist
	    	// read just before a CANCEL is dropped and not stored.
	    	if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
	    		setStatus(PlaylistStatus.CANCELLED_LOADING);
	    		broadcastError(filename, null);
	    	} else if (newPl != null) {
				if (newPl != null) {
					Intent loadedIntent = new Intent();
					loadedIntent.setAction("com.obritra.Adan.beautiful.Audio75000.PlaylistManager.broadcast.PLAYLIST_LOADED");
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The static field is set before the broadcast is sent, so receivers calling
					// getLoadedPlaylist get the new playlist.
					loadedPlaylist = newPl;
					loadedIntent.putExtra("com.obritra.Adan.beautiful.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(loadedIntent);
				}
			} else {
				// Carries the status left by loadPlaylist, such as STALE, NOT_FOUND or
				// ERROR_LOADING, so receivers can tell why nothing was loaded.
				Intent errorIntent = new Intent();
				errorIntent.setAction("com.obritra.Adan.beautiful.Audio75000.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
				errorIntent.putExtra("com.obritra.Adan.beautiful.PlaylistManager.extra.STATUS", status.name());
				errorIntent.putExtra("com.obritra.Adan.beautiful.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(errorIntent);
			}
		} else if ("com.obritra.Adan.beautiful.Audio75000.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			
			// Works on a snapshot of the static playlist. With none loaded, the final else reports
			// ERROR_EXPANDING with a null id.
			Playlist tempPl = loadedPlaylist;
			String tempPlId = null;
			if (tempPl != null) {
				tempPlId = tempPl.getId();
				
				// Each resource id defaults to 0 when its extra is missing.
				final int filesResId = intent.getIntExtra("com.obritra.Adan.beautiful.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra("com.obritra.Adan.beautiful.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResId = intent.getIntExtra("com.obritra.Adan.beautiful.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResId = intent.getIntExtra("com.obritra.Adan.beautiful.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String filename = intent.getStringExtra("com.obritra.Adan.beautiful.PlaylistManager.extra.FILENAME");
				// An empty filename turns saving off whatever the extra says. A null filename
				// still reads the extra, and if saving is on, savePlaylist then fails with
				// ERROR_SAVING.
				final boolean saveAfterExpanding = ("".equals(filename) ? false : intent.getBooleanExtra("com.obritra.Adan.beautiful.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
				
				if (!cancelled) {
					if (tempPl != null) {
						Resources res = getResources();
						if (res != null) {
							// create the PlaylistBuilder (store it in 'expander')
							expander = new PlaylistBuilder(tempPl.getId(), tempPl.getTitle());
							if (expander != null) {
								// retrieve files, titles, descriptions and track types
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);	
							    
								// The new playlist keeps the id, title, description, category,
								// timestamp and existing items of the current one, then appends
								// tracks built from the four parallel arrays.
								newPl = expander
								    	.setDescription(tempPl.getDescription())
								    	.setCategory(tempPl.getCategory())
								    	.setTimestamp(tempPl.getTimestamp())
								    	.withItems(tempPl.getItems())
								    	.addTracksFromArrays(files, titles, descriptions, trackTypes)
								    	.build();
							}
						}
					}
				} else {
					// Cancelled before any resources were read. The snapshot is non-null in this
					// branch, so getId is safe to call here.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, tempPl.getId());
					return;
				}
				
		    	// The builder may have been cancelled from onStartCommand while build was running.
		    	if (expander != null && expander.isCancelled()) {
		    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    		broadcastError(null, tempPlId);
		    	} else if (newPl != null) {
					setStatus(PlaylistStatus.EXPANDED);
					
					if (newPl != null) {
						Intent expandedIntent = new Intent();
						expandedIntent.setAction("com.obritra.Adan.beautiful.Audio75000.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						loadedPlaylist = newPl;
						expandedIntent.putExtra("com.obritra.Adan.beautiful.PlaylistManager.extra.PLAYLIST_ID", newPl.getId());
						sendBroadcast(expandedIntent);
					}
					
					// Saving runs after the expanded broadcast, so status moves on from EXPANDED
					// to SAVING and then to SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(newPl, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
		    		broadcastError(null, tempPlId);
					return;
				}
	    	} else {
	    		setStatus(PlaylistStatus.ERROR_EXPANDING);
	    		broadcastError(null, tempPlId);
				return;
			}
		} else if ("com.obritra.Adan.beautiful.Audio75000.PlaylistManager.action.SAVE".equals(action)) {
			// Saves the current static playlist. savePlaylist sets SAVING again and handles a null
			// playlist or filename.
			setStatus(PlaylistStatus.SAVING);
			
			savePlaylist(loadedPlaylist, intent.getStringExtra("com.obritra.Adan.beautiful.PlaylistManager.extra.FILENAME"));
		} else if ("com.obritra.Adan.beautiful.Audio75000.PlaylistManager.action.CANCEL".equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued for onHandleIntent. This
	 * lets a CANCEL reach a job that is already in progress.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.obritra.Adan.beautiful.Audio75000.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
	
				// try to stop loading or expanding right away, before the queued intent is handled
				if (store != null) {
					// Setting the state directly marks the load as cancelled for the checks that
					// follow it on the worker thread.
					store.state = PlaylistLoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				
				// The CANCEL intent is still passed to super.onStartCommand below, like any other
				// intent.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
}
