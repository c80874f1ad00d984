/*
 * isLocal is true only for ASSET, so FILE, STREAM and PLAYLIST count as remote. isLiveStream is
 * true only for STREAM.
 */
package com.obritra.Adan.beautiful;

/**
 * Kind of a track, as named in lower case in the *_track_types arrays: a packaged asset, a remote
 * file, a live stream, or a remote .m3u/.pls playlist that is expanded into its entries.
 */
enum TrackType {
	ASSET, FILE, STREAM, PLAYLIST;

	boolean isLiveStream() {
		return this == STREAM;
	}

	boolean isLocal() {
		return this == ASSET;
	}
}
