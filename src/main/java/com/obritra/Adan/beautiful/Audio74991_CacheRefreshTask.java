/*
 * Walks the playlist off the main thread and brings each item's cache entry in line with the
 * settings and the player. Downloaded flags are cleared when caching is off or the track is not
 * cached, queued downloads are started, and play states follow the player service. The task reads
 * audio's playlist and both services directly and returns whether anything changed. onPostExecute
 * then redraws the list on the main thread, unless the task was cancelled.
 */
package com.obritra.Adan.beautiful;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Background task to refresh the cache states of the playlist items
 */
final class Audio74991_CacheRefreshTask extends AsyncTask<Object, Void, Object>
{
	/**
	 * Must be assigned before execute(); doInBackground reads it without a null check.
	 */
	Audio74991 audio;

	/**
	 * The params are unused; all input comes from the audio field.
	 */
	@Override
	protected final Object doInBackground(Object... params) {
		// Set only when a cache entry changes, so the list is redrawn only then.
		Boolean updateList = false;
		// Refresh audio information
		if (audio.playlist != null && audio.audioCacheService != null) {
			// Both settings are read once per run, so a change during the walk takes effect on the
			// next run.
			boolean enabled = NetworkUtils.isCacheEnabled();
			boolean allowed = NetworkUtils.isDownloadAllowed();
			// Refresh cached audios
			String id;
			AudioItem item;
			if (audio.audioService != null) {
				// When the service holds another playlist, playing is false and every PLAYING or
				// STREAMING entry is reset to STOPPED.
				boolean playing = audio.playlist.matches(audio.audioService.getPlaylist());
				AudioItem current = playing ? audio.audioService.getCurrentItem() : AudioItem.empty();
				int size = audio.playlist.size();
				// Cancellation is checked per item; entries already changed stay changed.
				for (int i = 0; i < size && !isCancelled(); ++i) {
					item = audio.playlist.getItem(i);
					if (item != null) {
						id = item.getUri();
						// Example: with the service playing this playlist at item 2, only item 2
						// has currentItem true, and items 0, 1 and 3 still marked PLAYING become
						// STOPPED.
						boolean currentItem = item.matches(current);
						// Update audio auto caching setting
						if (audio.audioCacheService.contains(id)) {
							CacheItem cacheItem = audio.audioCacheService.getItem(id);
							if (cacheItem.isDownloaded()) {
								// Reset audio caching setting if setting disabled
								if (!(enabled && audio.isTrackCached(id))) {
									audio.audioCacheService.setDownloaded(id, false);
									updateList = true;
								}
							}
							CacheState status = cacheItem.getState();
							// QUEUED items start only when downloads are allowed and the source is
							// not local.
							if (allowed && status == CacheState.QUEUED) {
								// Update audio download tasks
								if (item.isCacheable() && !item.getType().isLocal()) {
									audio.audioCacheService.startDownload(item.getUri(), false, false);
								}
							} else if (status == CacheState.PLAYING || status == CacheState.STREAMING) {
								// Update audio status
								if (!playing || !currentItem) {
									audio.audioCacheService.setStatus(id, CacheState.STOPPED);
									updateList = true;
								}
							}
						}
						// Runs even without a cache entry. A current item that is neither playing
						// nor paused keeps its status.
						if (playing && currentItem) {
							// Update status of currently selected audio
							if (audio.audioService.isPlaying()) {
								// STREAMING is chosen over PLAYING when the service reports both
								// playing and streaming.
								if (audio.audioService.isStreaming()) {
									audio.audioCacheService.setStatus(id, CacheState.STREAMING);
									updateList = true;
								} else {
									audio.audioCacheService.setStatus(id, CacheState.PLAYING);
									updateList = true;
								}
							} else if (audio.audioService.isPaused()) {
								audio.audioCacheService.setStatus(id, CacheState.PAUSED);
								updateList = true;
							}
						}
					}
				}
			} else {
				// Without a player service, only downloaded flags are checked; statuses and queued
				// downloads are left as they are.
				int size = audio.playlist.size();
				for (int i = 0; i < size && !isCancelled(); ++i) {
					item = audio.playlist.getItem(i);
					if (item != null) {
						id = item.getUri();
						// Update audio auto caching setting
						if (audio.audioCacheService.contains(id)) {
							CacheItem cacheItem = audio.audioCacheService.getItem(id);
							if (cacheItem.isDownloaded()) {
								// Reset audio caching setting if setting disabled
								if (!(enabled && audio.isTrackCached(id))) {
									audio.audioCacheService.setDownloaded(id, false);
									updateList = true;
								}
							}
						}
					}
				}
			}
		}
		// Boxed so the Object result type can carry it; onPostExecute casts it back.
		return new Boolean(updateList);
	}

	@Override
	protected final void onCancelled() {
		// Nothing to cleanup
	}

	@Override
	protected final void onPostExecute(Object result) {
		// The cast holds because doInBackground always returns a Boolean.
		Boolean updateList = (Boolean) result;
		// A cancelled task never redraws, even if entries changed.
		if (!isCancelled() && updateList) {
			// Update displayed list
			BaseAdapter adapter = (BaseAdapter) audio.getListAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}
}
