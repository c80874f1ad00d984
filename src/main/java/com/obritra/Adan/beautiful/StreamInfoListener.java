/*
 * TrackInfoAsyncTask calls onStreamInfo from onPostExecute, passing StreamInfo.empty() rather than
 * null when the read fails.
 */
package com.obritra.Adan.beautiful;

/**
 * Receives a live stream's status that TrackInfoAsyncTask has read, on the main thread.
 */
interface StreamInfoListener {
    void onStreamInfo(StreamInfo info);
}
