/*
 * Background pass that reconciles the cache service's per-URL records with the owner's playlist
 * and the player's state, then refreshes the owner's list if anything changed. doInBackground
 * clears stale downloaded flags, starts queued downloads and sets PLAYING, STREAMING, PAUSED or
 * STOPPED states, returning a Boolean dirty flag. onPostExecute runs on the UI thread and calls
 * notifyDataSetChanged only for a true flag on a task that was not cancelled. owner must be
 * assigned before execute, since every step dereferences it.
 */
package com.obritra.Adan.beautiful;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

//Updates cache status for each item in the playlist, and updates UI on post execute
final class CacheStatusTask extends AsyncTask {
    /**
     * Activity whose playlist, services and list adapter the task reads; assigned after
     * construction and read on the background thread.
     */
    Audio74994 owner;

    @Override
    protected final Object doInBackground(Object[] args) {
        // Set whenever a cache record is changed, so the UI refresh runs only when needed.
        boolean isDirty = false;
        // With no playlist or no cache service nothing is checked and the task returns false.
        if (owner.playlist != null && owner.cacheService != null)  {
            //Check cache settings
            boolean deleteCache = NetworkUtils.isCacheEnabled();
            // deleteCache holds isCacheEnabled(), so with caching off every downloaded flag is
            // cleared below; downloadCache gates the starting of queued downloads.
            boolean downloadCache = NetworkUtils.isDownloadAllowed();

            if (owner.playerService != null) {
                //Get current item
                boolean playlistMatch = owner.playlist.matches(owner.playerService.getPlaylist());
                // When the player uses another playlist, currentItem is AudioItem.empty();
                // currentMatch only matters where playlistMatch is true, so no entry is then
                // treated as current.
                AudioItem currentItem = playlistMatch ? owner.playerService.getCurrentItem() : AudioItem.empty();
                int count = owner.playlist.size();

                //Iterate through playlist and update etc.
                for (int i = 0; i < count && !isCancelled(); i++) {
                    // isCancelled() is checked before each item, so a cancel stops the pass
                    // between items; null entries are skipped.
                    AudioItem item = owner.playlist.getItem(i);
                    if (item != null) {
                        //Get ID and if matches currently playing item
                        String sourceUrl = item.getUri();
                        boolean currentMatch = item.matches(currentItem);

                        //Update stored item
                        if (owner.cacheService.contains(sourceUrl)) {
                            CacheItem cacheItem = owner.cacheService.getItem(sourceUrl);

                            //Check cached items
                            if (cacheItem.isDownloaded()) {
                                // The cached flag is cleared unless caching is allowed and
                                // the cached file of this URL exists.
                                if (!deleteCache || !owner.isTrackCached(sourceUrl)) {
                                    owner.cacheService.setDownloaded(sourceUrl, false);
                                    isDirty = true;
                                }
                            }

                            //Start queued caching or stop stale playback states
                            CacheState cacheState = cacheItem.getState();
                            // Queued items start downloading only when downloads are allowed;
                            // local or non-cacheable items stay queued.
                            if (downloadCache && cacheState == CacheState.QUEUED) {
                                if (item.isCacheable() && !item.getType().isLocal()) {
                                    //Start caching
                                    owner.cacheService.startDownload(item.getUri(), false, false);
                                }
                            } else if (cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) {
                                // A PLAYING or STREAMING record is stopped unless it is the
                                // player's current item in the same playlist; e.g. when the player
                                // moves from item 2 to item 3, item 2's record becomes STOPPED
                                // here and item 3's is set by the block below.
                                if (!playlistMatch || !currentMatch) {
                                    owner.cacheService.setStatus(sourceUrl, CacheState.STOPPED);
                                    isDirty = true;
                                }
                            }
                        }

                        //Update current file
                        if (playlistMatch && currentMatch) {
                            // setStatus is called here without the contains() check above, and
                            // isDirty is set on every pass while playing or paused, so the list
                            // refreshes each run; a player that is neither leaves the status as it
                            // was.
                            if (owner.playerService.isPlaying()) {
                                if (owner.playerService.isStreaming()) {
                                    owner.cacheService.setStatus(sourceUrl, CacheState.STREAMING);
                                    isDirty = true;
                                } else {
                                    owner.cacheService.setStatus(sourceUrl, CacheState.PLAYING);
                                    isDirty = true;
                                }
                            } else if (owner.playerService.isPaused()) {
                                owner.cacheService.setStatus(sourceUrl, CacheState.PAUSED);
                                isDirty = true;
                            }
                        }
                    }
                }
            } else {
                //Service not bound so just iterate through playlist and check file status
                int count = owner.playlist.size();
                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem item = owner.playlist.getItem(i);
                    if (item != null) {
                        //Get ID
                        String sourceUrl = item.getUri();

                        //Check cached items
                        if (owner.cacheService.contains(sourceUrl)) {
                            CacheItem cacheItem = owner.cacheService.getItem(sourceUrl);
                            if (cacheItem.isDownloaded()) {
                                if (!deleteCache || !owner.isTrackCached(sourceUrl)) {
                                    owner.cacheService.setDownloaded(sourceUrl, false);
                                    isDirty = true;
                                }
                            }
                        }
                    }
                }
            }
        }

        // Boxed because the raw AsyncTask signature returns Object; onPostExecute casts it back.
        return new Boolean(isDirty);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
        Boolean isDirty = (Boolean) result;
        // A cancelled task skips the refresh even if it already changed records.
        if (!isCancelled() && isDirty.booleanValue()) {
            // Cast to BaseAdapter because notifyDataSetChanged is declared there, not on
            // ListAdapter.
            BaseAdapter adapter = (BaseAdapter) owner.getListAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
        }
    }
}
