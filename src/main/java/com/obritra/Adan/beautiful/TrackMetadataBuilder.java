/*
 * Used in two ways: chained setters followed by build(), or read(), which fills every tag from a
 * MediaMetadataRetriever in one chain. read does not free the retriever, so release must be called
 * after it. Tags never set reach TrackInfo as null.
 */
package com.obritra.Adan.beautiful;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Collects the tags read from a track, then builds its TrackInfo. Unset tags stay null.
 */
final class TrackMetadataBuilder {
    private String title;
    private String artist;
    private String album;
    private String year;
    private String duration;
    private String genre;

    /**
     * Each setter returns this so calls chain; a second call to the same setter overwrites the
     * first value.
     */
    TrackMetadataBuilder title(String title) {
        this.title = title;
        return this;
    }

    TrackMetadataBuilder artist(String artist) {
        this.artist = artist;
        return this;
    }

    TrackMetadataBuilder album(String album) {
        this.album = album;
        return this;
    }

    TrackMetadataBuilder year(String year) {
        this.year = year;
        return this;
    }

    TrackMetadataBuilder duration(String duration) {
        this.duration = duration;
        return this;
    }

    TrackMetadataBuilder genre(String genre) {
        this.genre = genre;
        return this;
    }

    /**
     * Every call makes a new TrackInfo from the current fields, so the builder can go on being
     * changed afterwards without affecting earlier results.
     */
    TrackInfo build() {
        return new TrackInfo(title, artist, album, year, duration, genre);
    }

    /**
     * Reads the tags of the retriever's data source.
     */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        // Artist falls back to album artist (key 13) when key 2 is missing. Keys follow
        // MediaMetadataRetriever's METADATA_KEY constants.
        return new TrackMetadataBuilder().title(retriever.extractMetadata(7)).artist(retriever.extractMetadata(2) != null ? retriever.extractMetadata(2) : retriever.extractMetadata(13)).album(retriever.extractMetadata(1)).year(retriever.extractMetadata(8)).duration(retriever.extractMetadata(9)).genre(retriever.extractMetadata(6)).build();
    }

    /**
     * Frees the retriever; a failure to do so only gets logged.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            // release declares a checked IOException here; catching it lets callers free the
            // retriever without handling that exception themselves.
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
