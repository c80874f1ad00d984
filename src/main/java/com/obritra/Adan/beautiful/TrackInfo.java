/*
 * Immutable set of six tag strings built only through TrackMetadataBuilder. empty() shares one
 * instance whose tags are all null, so callers null-check each getter.
 */
package com.obritra.Adan.beautiful;

/**
 * A track's tags as its file gives them. Any of them may be null when the file lacks that tag.
 */
final class TrackInfo {
    /**
     * Built from a builder with nothing set, which is why every tag in it is null.
     */
    private static final TrackInfo EMPTY = new TrackMetadataBuilder().build();

    private final String title;
    private final String artist;
    private final String album;
    private final String year;
    /**
     * Kept as the text the retriever gave and never parsed here, so it may hold any string or
     * null.
     */
    private final String duration;
    private final String genre;

    TrackInfo(String title, String artist, String album, String year, String duration, String genre) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.duration = duration;
        this.genre = genre;
    }

    /**
     * The result of a load that read nothing: every tag null.
     */
    static TrackInfo empty() {
        return EMPTY;
    }

    String getTitle() {
        return title;
    }

    String getArtist() {
        return artist;
    }

    String getAlbum() {
        return album;
    }

    String getYear() {
        return year;
    }

    /**
     * Milliseconds, as text.
     */
    String getDuration() {
        return duration;
    }

    String getGenre() {
        return genre;
    }
}
