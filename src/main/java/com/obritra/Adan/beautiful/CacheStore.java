/*
 * Access to cache entries keyed by URI. It offers lookups, paths for the cache directory, finished
 * files and temporary files, setters for status, position, path and the downloaded flag, and one
 * listener slot.
 */
package com.obritra.Adan.beautiful;

/**
 * Cache entries keyed by the track URI. The directory method is not named getCacheDir, which
 * Context owns with another return type.
 */
interface CacheStore {
    boolean isCached(String uri);

    CacheItem getItem(String uri);

    CacheState getStatus(String uri);

    boolean contains(String uri);

    String getCacheDirPath();

    String getFilePath(String uri);

    String getTempPath(String uri);

    String createTempPath(String uri);

    void setListener(CacheListener listener);

    void setProgress(String uri, int progress);

    /**
     * Sets the position and status in one call.
     */
    void setProgressStatus(String uri, int progress, CacheState status);

    void setStatus(String uri, CacheState status);

    void setPath(String uri, String path);

    void setDownloaded(String uri, boolean downloaded);
}
