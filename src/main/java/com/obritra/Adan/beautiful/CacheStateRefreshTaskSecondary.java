/*
 * Reconciles the cache entry of every playlist item in the background, step for step as
 * CacheStateRefreshTask does. It switches caching off where the flags or isCached refuse it,
 * starts queued remote downloads, replaces play marks on tracks that are no longer current with
 * STOPPED, and sets the current track's mark from the service state. A true result makes
 * onPostExecute ask the list adapter to redraw.
 */
package com.obritra.Adan.beautiful;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheStateRefreshTaskSecondary extends AsyncTask<Void, Void, Boolean> {

    /**
     * Assigned by the caller before execute and dereferenced without a check; it is shared by the
     * background step and the UI-thread step.
     */
    Audio74998 player;

    @Override
    protected final Boolean doInBackground(final Void... voids) {
        boolean buffering = false;
        // A missing playlist or cache service ends the run at once with false, whichever of the
        // two is missing.
        if (player.playlist == null || player.audioCacheService == null) {
            if (player.playlist != null) {
                if (player.audioCacheService != null) {
                    buffering = false;
                } else {
                    buffering = false;
                }
            } else {
                buffering = false;
            }
        } else {
            // Captured once, so the whole walk uses the same network flags even if the network
            // changes meanwhile.
            final boolean wifi = NetworkUtils.isCacheEnabled();
            final boolean cacheEnabled = NetworkUtils.isDownloadAllowed();

            if (player.audioService != null) {
                // If the service plays another playlist, the empty item stands in for the current
                // item, and no item gets a playing, streaming or paused mark.
                final boolean currentTrackWithinPlaylist = player.playlist
                        .matches(player.audioService.getPlaylist());
                AudioItem currentAudioItem;
                if (currentTrackWithinPlaylist) {
                    currentAudioItem = player.audioService.getCurrentItem();
                } else {
                    currentAudioItem = AudioItem.empty();
                }

                final int size = player.playlist.size();

                for (int i = 0; i < size; i++) {
                    // Polled before each item so a cancel ends the loop early.
                    if (isCancelled()) {
                        break;
                    }

                    final AudioItem item = player.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }

                    final String audioUrl = item.getUri();
                    final boolean currentTrack = item.matches(currentAudioItem);

                    if (player.audioCacheService.contains(audioUrl)) {

                        final CacheItem cacheItem = player.audioCacheService
                                .getItem(audioUrl);
                        if (cacheItem.isDownloaded()) {
                            // Caching continues only on Wi-Fi and for an item isCached
                            // accepts; otherwise it is switched off.
                            final boolean allowCaching = wifi
                                    && player.isCached(audioUrl);
                            if (!allowCaching) {
                                player.audioCacheService.setDownloaded(audioUrl, false);
                                buffering = true;
                            }
                        }

                        final CacheState state = cacheItem.getState();

                        // Downloads are started only for QUEUED entries of cacheable, non-local
                        // items while downloads are allowed; this alone never makes the result
                        // true.
                        if (cacheEnabled && state == CacheState.QUEUED) {

                            if (item.isCacheable()) {
                                if (!item.getType().isLocal()) {
                                    player.audioCacheService
                                            .startDownload(item.getUri(), false, false);
                                }
                            }

                        } else {

                            if (state == CacheState.PLAYING
                                    || state == CacheState.STREAMING) {
                                // Example: item 1 is marked STREAMING but the service's current
                                // track is item 3, so item 1 is set to STOPPED and the result
                                // becomes true. If the playlists differ, every PLAYING or
                                // STREAMING entry is stopped.
                                if (!currentTrackWithinPlaylist || !currentTrack) {
                                    player.audioCacheService.setStatus(audioUrl,
                                            CacheState.STOPPED);
                                    buffering = true;
                                }
                            }

                        }
                    }

                    // Does not depend on contains, so the current track's mark is set even without
                    // a cache entry. Streaming while playing gives STREAMING, plain playing gives
                    // PLAYING, paused gives PAUSED.
                    if (currentTrackWithinPlaylist && currentTrack) {

                        if (player.audioService.isPlaying()) {

                            if (player.audioService.isStreaming()) {
                                player.audioCacheService.setStatus(audioUrl,
                                        CacheState.STREAMING);
                                buffering = true;
                            } else {
                                player.audioCacheService.setStatus(audioUrl,
                                        CacheState.PLAYING);
                                buffering = true;
                            }

                        } else if (player.audioService.isPaused()) {
                            player.audioCacheService.setStatus(audioUrl,
                                    CacheState.PAUSED);
                            buffering = true;
                        }

                    }
                }
            } else {
                // Without a playback service only the downloaded flag is corrected; queued
                // downloads and play marks are left as they are.
                final int size = player.playlist.size();

                for (int i = 0; i < size; i++) {
                    if (isCancelled()) {
                        break;
                    }

                    final AudioItem item = player.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }

                    final String audioUrl = item.getUri();
                    if (player.audioCacheService.contains(audioUrl)) {

                        final CacheItem cacheItem = player.audioCacheService
                                .getItem(audioUrl);
                        if (cacheItem.isDownloaded()) {
                            final boolean allowCaching = wifi
                                    && player.isCached(audioUrl);
                            if (!allowCaching) {
                                player.audioCacheService.setDownloaded(audioUrl, false);
                                buffering = true;
                            }
                        }
                    }
                }
            }
        }

        return new Boolean(buffering);
    }

    @Override
    protected final void onCancelled(){
    }

    @Override
    protected final void onPostExecute(final Boolean buffering) {
        // The adapter is told about changes only when the walk changed something and the task was
        // not cancelled.
        if (!this.isCancelled() && buffering) {
            final BaseAdapter adapter = (BaseAdapter) player.getListAdapter();
            if(adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
