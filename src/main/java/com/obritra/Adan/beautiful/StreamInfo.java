/*
 * Immutable status of a live stream, built by TrackInfoAsyncTask from one status line. empty() is
 * a single shared all-zero instance with an empty title, and stands for a failed request.
 */
package com.obritra.Adan.beautiful;

/**
 * A live stream's status as its server reports it: online or not, listener counts, bitrate and
 * the song now playing.
 */
final class StreamInfo {
    /**
     * Because only this one instance exists, an identity check against empty() is reliable. A real
     * reply of all zeros is still a distinct object.
     */
    private static final StreamInfo EMPTY = new StreamInfo(0, 0, 0, 0, 0, 0, "");

    private final int status;
    private final int currentListeners;
    private final int uniqueListeners;
    private final int peakListeners;
    private final int maxListeners;
    private final int bitrate;
    private final String songTitle;

    /**
     * The parameter order differs from the order of the fields on the status line;
     * TrackInfoAsyncTask does the mapping.
     */
    StreamInfo(int status, int currentListeners, int uniqueListeners, int peakListeners,
            int maxListeners, int bitrate, String songTitle) {
        this.status = status;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /**
     * The result of a status request that failed. Listeners compare it by identity.
     */
    static StreamInfo empty() {
        // Always returns the same instance, so a failure never yields null.
        return EMPTY;
    }

    /**
     * 0 when the stream is offline.
     */
    int getStatus() {
        return status;
    }

    int getCurrentListeners() {
        return currentListeners;
    }

    int getUniqueListeners() {
        return uniqueListeners;
    }

    int getPeakListeners() {
        return peakListeners;
    }

    int getMaxListeners() {
        return maxListeners;
    }

    /**
     * In kbps.
     */
    int getBitrate() {
        // Example: the status line "12,1,40,100,9,128,Adan - Live" gives 128.
        return bitrate;
    }

    /**
     * Never null; empty when the server names no song.
     */
    String getSongTitle() {
        return songTitle;
    }
}
