/*
 * Keeps a playlist on disk and in memory through a queued service. LOAD reads a file and checks
 * its age. EXPAND appends tracks from resource arrays to the current playlist and can then save
 * it. SAVE writes the current playlist. Each step records its PlaylistStatus both in a field and
 * in private SharedPreferences, so static readers such as readStatus work from any context.
 * Results go out as PLAYLIST_LOADED, PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED or
 * ERROR broadcasts, and the in-memory result is the static currentPlaylist that EXPAND and SAVE
 * read. A cancellation sets flags on the service, the storage and the builder, and each job tests
 * these flags after its work returns.
 */
package com.obritra.Adan.beautiful;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs LOAD, EXPAND and SAVE one at a time on the IntentService worker thread. CANCEL is handled
 * in onStartCommand on the main thread, so it reaches a job that is already running instead of
 * waiting behind it in the queue.
 */
public class Audio74990_PlaylistManager extends IntentService {

	/**
	 * Volatile because onStartCommand and onDestroy write these on the main thread while the
	 * worker thread reads them.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the last value passed to setStatus; broadcastError and onDestroy read this field, not
	 * the preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Each load and each save puts a new storage object here, so CANCEL and onDestroy act on the
	 * most recent storage job.
	 */
	private volatile PlaylistStorage playlistFile;
	/**
	 * Assigned only by EXPAND; CANCEL, onDestroy and the LOAD cancellation check all read it.
	 */
	private volatile PlaylistBuilder playlistExpander;
	/**
	 * Static, so the last loaded or expanded playlist outlives each service instance while the
	 * process lives.
	 */
	private static Playlist currentPlaylist;

	/**
	 * The name passed to super becomes the name of the IntentService worker thread.
	 */
	public Audio74990_PlaylistManager() {
		super("Audio74990_PlaylistManager");
	}

	/**
	 * Returns the static playlist set by the last successful LOAD or EXPAND, or by
	 * setCurrentPlaylist; it is null until one of those runs.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Matching the action here lets CANCEL act without waiting in the queue. Every action,
			// CANCEL included, is still passed to super and queued.
			if ("com.obritra.Adan.beautiful.Audio74990.PlaylistManager.action.CANCEL".equals(action)) {
				// These flags are set before super queues the intent. When the CANCEL intent later
				// reaches onHandleIntent it does nothing.
				cancelled = true;
				if (playlistFile != null)
					playlistFile.state = PlaylistLoadState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				// Stopping the service leads to onDestroy, which repeats the cancellation for any
				// storage or builder still pending or running.
				stopSelf();
			}
		}
		// Super queues the intent for onHandleIntent and returns the IntentService restart mode.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// While SAVING, the storage object is left alone. Only a load in progress is cancelled
		// here.
		if (status != PlaylistStatus.SAVING && playlistFile != null) {
			if (playlistFile.isPending() || playlistFile.isRunning()) {
				playlistFile.state = PlaylistLoadState.CANCELLED;
			}
		}
		// Unlike the storage, the builder is cancelled whatever the status is.
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent or an unknown action does nothing and leaves the stored status unchanged.
		if (intent != null) {
			final String action = intent.getAction();

			if ("com.obritra.Adan.beautiful.Audio74990.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is stored before any file work, so isLoadingOrExpanding reports true for
				// the whole job.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.obritra.Adan.beautiful.PlaylistManager.extra.FILENAME");
				// defaults to one day
				final long maxAgeMS = intent.getLongExtra(
						"com.obritra.Adan.beautiful.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				// A null or empty filename goes straight to ERROR_LOADING with an error broadcast.
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMS);
					// This is checked after the load returns. Any of the three cancellation flags
					// wins over a result, and currentPlaylist stays unchanged.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								final Intent replyIntent = new Intent();
								replyIntent.setAction(
										"com.obritra.Adan.beautiful.Audio74990.PlaylistManager.broadcast.PLAYLIST_LOADED");
								replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaced before sending, so receivers calling getCurrentPlaylist
								// see the new playlist.
								currentPlaylist = playlist;
								replyIntent.putExtra("com.obritra.Adan.beautiful.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(replyIntent);
							}
						} else {
							// A null result without cancellation is sent as PLAYLIST_NOT_LOADED,
							// not ERROR, so a missing or stale file does not produce an error
							// broadcast.
							final Intent replyIntent = new Intent();
							replyIntent.setAction(
									"com.obritra.Adan.beautiful.Audio74990.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries whatever status loadPlaylist left, such as NOT_FOUND, STALE
							// or ERROR_LOADING.
							replyIntent.putExtra("com.obritra.Adan.beautiful.PlaylistManager.extra.STATUS", status.name());
							replyIntent.putExtra("com.obritra.Adan.beautiful.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(replyIntent);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.obritra.Adan.beautiful.Audio74990.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion builds on an earlier LOAD, EXPAND or setCurrentPlaylist. With no
				// current playlist the result is ERROR_EXPANDING with no id.
				final Playlist p = currentPlaylist;
				Playlist playlist = null;
				String oldPlaylistId = null;
				if (p != null) {
					// Kept so the error broadcasts below can name the playlist that failed to
					// expand.
					oldPlaylistId = p.getId();
					// All four ids must be supplied. The default 0 is no valid resource, and
					// getStringArray throws Resources.NotFoundException for it.
					final int filesArrayResId = intent.getIntExtra(
							"com.obritra.Adan.beautiful.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesArrayResId = intent.getIntExtra(
							"com.obritra.Adan.beautiful.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsArrayResId = intent.getIntExtra(
							"com.obritra.Adan.beautiful.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesArrayResId = intent.getIntExtra(
							"com.obritra.Adan.beautiful.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.obritra.Adan.beautiful.PlaylistManager.extra.FILENAME");
					// getStringExtra returns null when the extra is absent, and null passes this
					// test; savePlaylist then rejects the null name with ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(
									"com.obritra.Adan.beautiful.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// This catches only a CANCEL that has already arrived when the check runs. The
					// job ends here, before any building, and the error carries the original id.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, p.getId());
						return;
					} else if (p != null) {
						final Resources r = getResources();
						if (r != null) {
							// Keeps the old id and name. Existing tracks go in before those from
							// the arrays.
							playlistExpander = new PlaylistBuilder(p.getId(), p.getName());
							if (playlistExpander != null) {
								String[] filesArray = r.getStringArray(filesArrayResId);
								String[] titlesArray = r.getStringArray(titlesArrayResId);
								String[] descriptionsArray = r.getStringArray(descriptionsArrayResId);
								String[] trackTypesArray = r.getStringArray(trackTypesArrayResId);
								playlist = playlistExpander.setDescription(p.getDescription()).withItems(p.getItems())
										.setType(p.getType()).setImage(p.getImage())
										.addTracksFromArrays(filesArray, titlesArray, descriptionsArray, trackTypesArray)
										.build();
							}
						}
					}
					// The builder's own flag is checked because CANCEL can arrive while it is
					// building.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);
					} else {
						if (playlist != null) {
							// EXPANDED is stored before the broadcast, so a receiver calling
							// readStatus sees it.
							setStatus(PlaylistStatus.EXPANDED);
							if (playlist != null) {
								final Intent replyIntent = new Intent();
								replyIntent.setAction(
										"com.obritra.Adan.beautiful.Audio74990.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								// Only the playlist id is sent here, whereas LOAD sends the
								// filename.
								replyIntent.putExtra("com.obritra.Adan.beautiful.PlaylistManager.extra.PLAYLIST_ID",
										playlist.getId());
								sendBroadcast(replyIntent);
							}
							// Runs after the EXPANDED broadcast, so the status then moves on to
							// SAVING and then to SAVED or ERROR_SAVING.
							if (saveAfterExpanding)
								savePlaylist(playlist, filename);
						} else {
							// Reached when no playlist was built, for example when getResources
							// returned null.
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, oldPlaylistId);
						}
					}
				} else {
					// With no current playlist, the error carries neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.obritra.Adan.beautiful.Audio74990.PlaylistManager.action.SAVE".equals(action)) {
				// Set first so that onDestroy, which checks status, leaves the storage alone for
				// the whole job.
				setStatus(PlaylistStatus.SAVING);
				// SAVE always writes the in-memory current playlist, and a null one ends in
				// ERROR_SAVING.
				final Playlist p = currentPlaylist;
				final String filename = intent.getStringExtra("com.obritra.Adan.beautiful.PlaylistManager.extra.FILENAME");
				savePlaylist(p, filename);
			} else if ("com.obritra.Adan.beautiful.Audio74990.PlaylistManager.action.CANCEL".equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Reads the stored status, so it reflects the last job even after the service has stopped; a
	 * finished job leaves a final status, and then this returns false.
	 */
	static boolean isExpanding(ContextWrapper c) {
		return readStatus(c) == PlaylistStatus.EXPANDING;
	}

	/**
	 * True while a LOAD or the expand phase of an EXPAND is in progress; statuses stored before
	 * either starts make it false.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper c) {
		final PlaylistStatus st = readStatus(c);
		return st == PlaylistStatus.LOADING || st == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns a playlist only when the file was read and is fresh. Otherwise it returns null with
	 * NOT_FOUND, STALE or ERROR_LOADING (also when the storage reports a failed read), or with the
	 * status unchanged if the storage was cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist ret = null;
		// A new storage object for every load, so CANCEL and onDestroy reach this load's object.
		playlistFile = new PlaylistStorage();
		if (playlistFile != null) {
			try {
				// The time is taken before the read, so a slow read cannot make the file look
				// older than it is.
				final long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				// A cancelled storage sets no status here, so LOADING stays until the caller's
				// cancellation check sets CANCELLED_LOADING.
				if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
					// Example: the default maxAge is 86,400,000 ms (24 h). A file saved 25 h ago
					// has an age of 90,000,000 and is STALE. A saved time in the future gives a
					// negative age, which is also STALE.
					final long age = now - playlistFile.timestamp;
					// a non-positive maxAge accepts any age
					if (maxAge <= 0L || (age >= 0L && age <= maxAge)) {
						ret = playlistFile.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else
						setStatus(PlaylistStatus.STALE);
				} else if (playlistFile.isFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			} catch (FileNotFoundException e) {
				// A missing file gets its own status; FileNotFoundException is caught before the
				// wider IOException.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return ret;
	}

	/**
	 * Called from SAVE and after EXPAND. Success sends PLAYLIST_SAVED and returns, and every other
	 * path ends in ERROR_SAVING with an error broadcast.
	 */
	private void savePlaylist(Playlist p, String filename) {
		// A null playlist, or a null or empty filename, falls through to ERROR_SAVING.
		if (p != null && filename != null && !"".equals(filename)) {
			// Set again here because the EXPAND path arrives with the status EXPANDED.
			setStatus(PlaylistStatus.SAVING);
			// The storage wraps the playlist. Keeping it in playlistFile lets CANCEL reach it,
			// though onDestroy leaves it alone while SAVING.
			playlistFile = new PlaylistStorage(p);
			if (playlistFile == null)
				return;
			try {
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent replyIntent = new Intent();
				replyIntent.setAction("com.obritra.Adan.beautiful.Audio74990.PlaylistManager.broadcast.PLAYLIST_SAVED");
				replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
				replyIntent.putExtra("com.obritra.Adan.beautiful.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(replyIntent);
				return;
			} catch (IOException e) {
				// The exception is only printed; control falls through to the ERROR_SAVING report
				// below.
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Static so other components can read the last status through their own context, even after
	 * the service is gone.
	 */
	static PlaylistStatus readStatus(ContextWrapper c) {
		// UNKNOWN is returned when no job has ever stored a status.
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		// Same preferences name and key as setStatus; private mode limits the file to this app.
		SharedPreferences accessor = c.getSharedPreferences("com.obritra.Adan.beautiful.Audio74990.PlaylistManager", MODE_PRIVATE);
		if (accessor != null) {
			if (accessor.contains("STATUS")) {
				final String status = accessor.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				// valueOf throws for a name not in PlaylistStatus. Only setStatus writes this key.
				ret = PlaylistStatus.valueOf(status);
			}
		}
		return ret;
	}

	/**
	 * The field is set first and then the preferences, so readers in this service and in other
	 * components agree once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences accessor = getSharedPreferences("com.obritra.Adan.beautiful.Audio74990.PlaylistManager", MODE_PRIVATE);
		if (accessor != null) {
			SharedPreferences.Editor editor = accessor.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so readStatus sees the new value once setStatus
				// returns.
				editor.commit();
			}
		}
	}

	/**
	 * The status sent is the field's current value, so callers set the failure status before
	 * calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent replyIntent = new Intent();
		replyIntent.setAction("com.obritra.Adan.beautiful.Audio74990.PlaylistManager.broadcast.ERROR");
		replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// STATUS is always present. FILENAME and PLAYLIST_ID are added only when non-null.
		replyIntent.putExtra("com.obritra.Adan.beautiful.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			replyIntent.putExtra("com.obritra.Adan.beautiful.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			replyIntent.putExtra("com.obritra.Adan.beautiful.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(replyIntent);
	}

	/**
	 * True during a SAVE job and during either phase of an EXPAND, since the save step after
	 * expanding sets SAVING.
	 */
	static boolean isSavingOrExpanding(ContextWrapper c) {
		final PlaylistStatus st = readStatus(c);
		return st == PlaylistStatus.SAVING || st == PlaylistStatus.EXPANDING;
	}

	/**
	 * Lets other components supply the playlist that EXPAND and SAVE work on, without a LOAD.
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio74990_PlaylistManager.currentPlaylist = currentPlaylist;
	}
}
