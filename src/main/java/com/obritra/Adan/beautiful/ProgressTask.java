/*
 * Runs over Audio74995's playlist on a worker thread. For each item it compares the cache entry
 * against three sources: the caching and download settings, the file on disk, and what the bound
 * AudioService is playing. It clears stale downloaded flags, starts downloads for queued remote
 * items, stops stale playback states and copies the service's state onto its current track.
 * doInBackground reports whether any flag or state changed, and onPostExecute redraws on the main
 * thread only then. A cancel stops the loop before the next item.
 */
package com.obritra.Adan.beautiful;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Reconciles the cache state of each item of Audio74995's list with the network, the cached files
 * and the service's current track, and redraws the list when anything changed.
 */
final class ProgressTask extends AsyncTask<Void, Void, Boolean> {

    final Audio74995 player;

    ProgressTask(final Audio74995 player) {
        this.player = player;
    }

    @Override
    protected final Boolean doInBackground(final Void... voids) {
        boolean changed = false;
        // The three references are copied into locals once, so a field reassigned during the pass
        // does not change which objects this pass works on.
        final Playlist playlist = player.playlist;
        final AudioCacheService cache = player.cacheService;
        final AudioService service = player.audioService;

        // With no playlist or no cache service nothing is reconciled.
        if (playlist == null || cache == null) {
            return false;
        }

        // Read once, so every item is judged against the same values.
        final boolean keepCached = NetworkUtils.isCacheEnabled();
        final boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
        // Without the service, or while it plays another list, no item is its current track.
        final boolean playingList = service != null && playlist.matches(service.getPlaylist());
        final AudioItem current = playingList ? service.getCurrentItem() : AudioItem.empty();

        // The size is re-read on every step. Null items are skipped, not treated as uncached.
        for (int i = 0; i < playlist.size() && !isCancelled(); i++) {
            final AudioItem item = playlist.getItem(i);
            if (item == null) {
                continue;
            }

            final String uri = item.getUri();
            // currentTrack can only be true when playingList is, which needs a non-null service.
            // The branch below relies on that when it calls service without a null check.
            final boolean currentTrack = playingList && item.matches(current);

            if (cache.contains(uri)) {
                final CacheItem cacheItem = cache.getItem(uri);

                // A cached flag stays only while caching is allowed and the file is there.
                if (cacheItem.isDownloaded() && !(keepCached && player.isCached(uri))) {
                    cache.setDownloaded(uri, false);
                    changed = true;
                }

                final CacheState state = cacheItem.getState();

                if (service != null) {
                    // A QUEUED item with downloads not allowed falls to the else branch. That
                    // branch leaves it alone, since QUEUED is neither PLAYING nor STREAMING.
                    if (downloadAllowed && state == CacheState.QUEUED) {
                        // Packaged assets are never downloaded, because isLocal is true only for
                        // ASSET. Starting a download does not set changed, so it alone triggers no
                        // redraw.
                        if (item.isCacheable() && !item.getType().isLocal()) {
                            cache.startDownload(uri, false, false);
                        }
                    } else if ((state == CacheState.PLAYING || state == CacheState.STREAMING)
                            && !currentTrack) {
                        // Only the service's current track keeps a playback state.
                        cache.setStatus(uri, CacheState.STOPPED);
                        changed = true;
                    }
                }
            }

            // The current track takes the service's state; neither playing nor paused leaves it.
            if (currentTrack) {
                // changed is set even when the entry already held the same state, so while a track
                // plays every pass ends in a redraw.
                if (service.isPlaying()) {
                    cache.setStatus(uri, service.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING);
                    changed = true;
                } else if (service.isPaused()) {
                    cache.setStatus(uri, CacheState.PAUSED);
                    changed = true;
                }
            }
        }

        return changed;
    }

    @Override
    protected final void onPostExecute(final Boolean changed) {
        // A cancelled task never touches the adapter, and a pass that changed nothing skips the
        // redraw.
        if (!isCancelled() && changed) {
            final BaseAdapter adapter = (BaseAdapter) player.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
