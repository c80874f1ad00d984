/*
 * TrackInfoListenerImpl treats a null info as no tags at all.
 */
package com.obritra.Adan.beautiful;

/**
 * Receives the tags a track-info task has read, on the main thread.
 */
interface TrackInfoListener {
    void onTrackInfoLoaded(TrackInfo info);
}
