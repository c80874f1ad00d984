/*
 * Single callback that receives the entry's uri and its resulting state.
 */
package com.obritra.Adan.beautiful;

/**
 * Told by AudioCacheMap when an entry's status or saved position changes.
 */
interface CacheListener {
    void onStatusChanged(String uri, CacheState state);
}
