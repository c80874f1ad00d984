/*
 * Plain mutable record of one entry's path, state, downloaded flag and saved position. Its
 * package-private fields are written directly by the map that owns them.
 */
package com.obritra.Adan.beautiful;

/**
 * One cache entry. Only AudioCacheMap changes its fields, and never those of the shared empty item.
 */
final class CacheItem {
    /**
     * Shared default entry: state NONE, empty path, not downloaded, position 0.
     */
    private static final CacheItem EMPTY = new CacheItem();

    /** Where the downloaded file is (or is being) written; "" when none. */
    String path = "";
    CacheState state = CacheState.NONE;
    /** Set when the download finished; cleared when the file is deleted. */
    boolean downloaded;
    /** Saved play position; 0 resets it. */
    int progress;

    static CacheItem empty() {
        return EMPTY;
    }

    CacheState getState() {
        return state;
    }

    boolean isDownloaded() {
        return downloaded;
    }
}
