/*
 * Playlist starts Stopped; PlaylistStorage saves it with name() and restores it.
 */
package com.obritra.Adan.beautiful;

/**
 * State of the playback service. Mixed case because the names are sent in broadcasts and stored in
 * preferences, and read back with valueOf().
 */
enum PlayerState {
	Preparing, Playing, Paused, Stopped
}
