/*
 * Runs playlist jobs on an IntentService worker thread: LOAD reads a saved playlist, EXPAND
 * rebuilds the current playlist with tracks from string-array resources, and SAVE writes the
 * current playlist to a file. Each job reports through a broadcast and through a status that
 * setStatus keeps both in memory and in a private SharedPreferences file read by the static query
 * helpers. The loaded or expanded playlist sits in a static field that other code reads with
 * getCurrentPlaylist. A CANCEL intent is acted on at once in onStartCommand by setting flags that
 * the worker checks after a load and before and after an expansion.
 */
package com.obritra.Adan.beautiful;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio74999_PlaylistManager extends IntentService
{

	/**
	 * Shared by all instances of this service in the process. Only a successful LOAD or EXPAND, or
	 * setCurrentPlaylist, replaces it; failed or cancelled jobs keep the previous playlist.
	 */
	private static Playlist currentPlaylist = null;

	// Store the status here, so that it can be queried
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Volatile because the worker thread writes it and onStartCommand and onDestroy mark it
	 * cancelled from another thread.
	 */
	private volatile PlaylistStorage store;

	/**
	 * Made anew for each EXPAND job and read from other threads so that it can be cancelled.
	 */
	private volatile PlaylistBuilder expander;

	/**
	 * Set only by CANCEL and never cleared here, so every later LOAD or EXPAND handled by this
	 * instance ends as cancelled.
	 */
	private volatile boolean cancelled = false;


	public Audio74999_PlaylistManager()
	{
		super("Audio74999_PlaylistManager");
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}


	/*
	 *******************************************************************************************************
	 * Loads a playlist from a file.
	 *
	 * @param filename   Filename to load from
	 * @param maxAgeMillisecs    Maximum age of data in milliseconds
	 * @return Returns a playlist if the file was loaded from, or null if it wasn't
	 *******************************************************************************************************
	 */
	private Playlist loadPlaylist( final String filename, final long maxAgeMillisecs )
	{
		// Returns a playlist only when the store loaded and the data is fresh enough. For STALE,
		// NOT_FOUND and ERROR_LOADING it returns null, leaving the reason in the status.
		Playlist playlist = null;

		store = new PlaylistStorage();

		if ( store != null )
		{
			try
			{
				// The time is taken before the load, so the age is measured from the start of the
				// job.
				long dateNow = System.currentTimeMillis();

				store.load(this, filename);

				// A failed or missing store returns null as a loading error or NOT_FOUND.
				if ( !store.isFailed() && !store.isMissing() )
				{
					long dataAge = dateNow - store.timestamp;

					// A maximum age of zero or less skips the check. With the default 86400000 ms,
					// data saved 30 hours ago gives a dataAge of 108000000, which is over the
					// limit, so the result is STALE. A negative age, meaning the timestamp is in
					// the future, is STALE too.
					if ( maxAgeMillisecs > 0 && (dataAge < 0 || dataAge > maxAgeMillisecs) )
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = store.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else
				{
					// Missing wins over failed, so a store that is both reports NOT_FOUND.
					setStatus(store.isMissing() ? PlaylistStatus.NOT_FOUND : PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				// No saved file, not a (big) problem
				setStatus( PlaylistStatus.NOT_FOUND );
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}

		return playlist;
	}


	/**
	 * Returns the persisted status, or UNKNOWN if none has been stored. The value survives the
	 * service, so it can describe an earlier, finished job.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper)
	{
		PlaylistStatus value = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.obritra.Adan.beautiful.Audio74999.PlaylistManager",
		Context.MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains("STATUS"))
			{
				// valueOf throws IllegalArgumentException for stored text that names no
				// PlaylistStatus constant.
				value=PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return value;
	}


	static void setCurrentPlaylist(final Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Rejects null or empty arguments with ERROR_SAVING and an ERROR broadcast. PLAYLIST_SAVED is
	 * sent only if store.save completes without an IOException.
	 */
	private void savePlaylist( final Playlist playlist, final String filename )
	{
		if ( playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);

			// Setup the store
			store = new PlaylistStorage( playlist );

			if ( store != null )
			{
				try
				{
					store.save(this, filename);
					this.setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction("com.obritra.Adan.beautiful.Audio74999.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.obritra.Adan.beautiful.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(intent);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					this.setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}

		}
		else
		{
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}


	/**
	 * The field is written first because broadcastError reads it; the persisted copy serves
	 * readStatus.
	 */
	private void setStatus(final PlaylistStatus status)
	{
		this.status = status;

		SharedPreferences prefs = getSharedPreferences("com.obritra.Adan.beautiful.Audio74999.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();

			if (prefsEditor != null)
			{
				prefsEditor.putString("STATUS", status.name());
				// commit is synchronous, so readStatus sees the value as soon as this returns.
				prefsEditor.commit();
			}
		}
	}


	/**
	 * The STATUS extra is the current status field, so callers set the error status first. Null
	 * filename or id extras are omitted.
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction("com.obritra.Adan.beautiful.Audio74999.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.obritra.Adan.beautiful.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) intent.putExtra("com.obritra.Adan.beautiful.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null) intent.putExtra("com.obritra.Adan.beautiful.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(intent);
	}


	/**
	 * Reads the persisted status, so any ContextWrapper can call this and the two helpers below
	 * without a service instance.
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper)
	{
		boolean expanding = false;
		if (readStatus(contextWrapper) == PlaylistStatus.EXPANDING) expanding = true;

		return expanding;
	}


	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	/**
	 * A load that is running or pending is marked CANCELLED unless the status is SAVING. A running
	 * expander is cancelled.
	 */
	@Override
	public void onDestroy()
	{
		// If we were in the middle of loading the playlist then cancel it
		if ( status != PlaylistStatus.SAVING
				&& store != null
				&& (store.isRunning() || store.isPending()) )
		{
			store.state = PlaylistLoadState.CANCELLED;
		}

		if ( expander != null && (expander.isRunning() || expander.isDone()) )
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * IntentService hands intents to this method one at a time on a worker thread, so jobs never
	 * run at the same time within an instance.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if ( intent != null )
		{
			final String action = intent.getAction();

			if ( "com.obritra.Adan.beautiful.Audio74999.PlaylistManager.action.LOAD".equals(action) )
			{
				this.setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.obritra.Adan.beautiful.PlaylistManager.extra.FILENAME");
				// Defaults to 24 hours (86400000 ms); a value of 0 or less turns the age check
				// off.
				final long maxSecs = intent.getLongExtra("com.obritra.Adan.beautiful.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				if ( filename != null && !"".equals(filename))
				{
					final Playlist playlist = loadPlaylist(filename, maxSecs);

					// Any cancel signal set during the load discards the result, even a loaded
					// playlist, and currentPlaylist is not changed.
					if ( !cancelled
							&& (store == null || !store.isCancelled())
							&& (expander == null || !expander.isCancelled()) )
					{
						if ( playlist != null )
						{
							if ( playlist != null )
							{
								Intent broadcast = new Intent();
								broadcast.setAction("com.obritra.Adan.beautiful.Audio74999.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before sendBroadcast so that receivers calling
								// getCurrentPlaylist see the new playlist.
								currentPlaylist = playlist;
								broadcast.putExtra("com.obritra.Adan.beautiful.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(broadcast);
							}
						}
						else
						{
							// STATUS tells receivers the reason: STALE, NOT_FOUND or ERROR_LOADING.
							Intent broadcast = new Intent();
							broadcast.setAction("com.obritra.Adan.beautiful.Audio74999.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries whichever status loadPlaylist set last.
							broadcast.putExtra("com.obritra.Adan.beautiful.PlaylistManager.extra.STATUS", this.status.name());
							broadcast.putExtra("com.obritra.Adan.beautiful.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcast);
						}
					}
					else
					{
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else
				{
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}

			else if ( "com.obritra.Adan.beautiful.Audio74999.PlaylistManager.action.EXPAND".equals(action) )
			{
				// Set before the target check, so isExpanding is true for the whole job, even one
				// that fails at once.
				this.setStatus(PlaylistStatus.EXPANDING);

				// Expand the current playlist
				final Playlist target = currentPlaylist;

				if ( target != null )
				{
					final String playlistId = target.getId();

					// An absent extra gives id 0, and Resources.getStringArray throws
					// Resources.NotFoundException when the id names no resource.
					final int filesResId = intent.getIntExtra("com.obritra.Adan.beautiful.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.obritra.Adan.beautiful.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent
							.getIntExtra("com.obritra.Adan.beautiful.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent
							.getIntExtra("com.obritra.Adan.beautiful.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					final String filename = intent.getStringExtra("com.obritra.Adan.beautiful.PlaylistManager.extra.FILENAME");
					final boolean saveAfterExpanding;

					// A null filename passes because "".equals(null) is false. savePlaylist later
					// rejects it with ERROR_SAVING.
					if ( !"".equals(filename) && intent
							.getBooleanExtra("com.obritra.Adan.beautiful.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) )
					{
						saveAfterExpanding = true;
					}
					else
					{
						saveAfterExpanding = false;
					}

					Playlist full = null;

					// A cancel that arrived before expansion started: no builder is made, and the
					// job ends with this one cancellation.
					if ( cancelled )
					{
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, target.getId());
						return;
					}
					else if ( target != null )
					{
						Resources resources = getResources();

						if ( resources != null )
						{
							expander = new PlaylistBuilder( target.getId(), target.getTitle() );

							if ( expander != null )
							{
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);

								// The id and title go to the constructor, and the other fields are
								// copied from the current playlist. The tracks come from the four
								// parallel resource arrays.
								full = expander.setName(target.getName())
										.setGenre(target.getGenre())
										.setDescription(target.getDescription())
										.setServer(target.getServer())
										.addTracksFromArrays(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}

					// If the expansion was cancelled while running, report it as cancelled
					if ( expander != null && expander.isCancelled() )
					{
						// Checked before full, so a cancelled build is never published even if
						// build returned a playlist.
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if ( full != null )
					{
						// Saving after this moves the status on to SAVING and then SAVED or
						// ERROR_SAVING.
						this.setStatus(PlaylistStatus.EXPANDED);

						if ( full != null )
						{
							Intent broadcast = new Intent();
							broadcast.setAction("com.obritra.Adan.beautiful.Audio74999.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = full;
							broadcast.putExtra("com.obritra.Adan.beautiful.PlaylistManager.extra.PLAYLIST_ID", full.getId());
							sendBroadcast(broadcast);
						}

						// Save the full expanded playlist if OK to do so
						// (Save only succeeds if the expansion succeeds)
						if ( saveAfterExpanding )
						{
							// Called after the EXPANDED broadcast, so receivers learn of the
							// expansion before the file is written.
							savePlaylist(full, filename);
						}
					}
					else
					{
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}

			else if ( "com.obritra.Adan.beautiful.Audio74999.PlaylistManager.action.SAVE".equals(action) )
			{

				// Set even when there is no current playlist, just before it is replaced by
				// ERROR_SAVING.
				this.setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("com.obritra.Adan.beautiful.PlaylistManager.extra.FILENAME");

				if ( currentPlaylist != null )
				{
					savePlaylist(currentPlaylist, filename);
				}
				else
				{
					this.setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}

			else if ( "com.obritra.Adan.beautiful.Audio74999.PlaylistManager.action.CANCEL".equals(action) )
			{
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Called on the main thread for each intent before it is queued, so CANCEL takes effect while
	 * a job is still running on the worker.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if ( intent != null )
		{
			final String action = intent.getAction();

			if ( "com.obritra.Adan.beautiful.Audio74999.PlaylistManager.action.CANCEL".equals(action) )
			{
				// Read by the worker after loadPlaylist and before an expansion starts.
				cancelled = true;

				// Any running store needs to auto-cancel too

				if ( store != null )
				{
					store.state = PlaylistLoadState.CANCELLED;
				}

				// Any running expander needs to auto-cancel too
				if ( expander != null )
				{
					expander.cancel();
				}

				// Stop the playlist manager service
				stopSelf();
			}
		}

		// A CANCEL intent is still queued by super and later reaches the empty CANCEL branch in
		// onHandleIntent.
		int superCommand = super.onStartCommand(intent, flags, startId);

		return superCommand;
	}
}
