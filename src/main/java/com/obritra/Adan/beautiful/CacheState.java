/*
 * Download steps and playback states share this one status enum.
 */
package com.obritra.Adan.beautiful;

/**
 * Status of a cache entry. Its name() goes out in the AudioCache STATUS_CHANGE broadcast.
 */
enum CacheState {
    NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
}
