/*
 * Playlist steps through item order for SEQUENTIAL and through its shuffled order list for
 * SHUFFLE.
 */
package com.obritra.Adan.beautiful;

/**
 * The order a playlist is played in; stored as its name under the PLAYLIST_MODE preference.
 */
enum PlayOrder {
	SEQUENTIAL, SHUFFLE
}
