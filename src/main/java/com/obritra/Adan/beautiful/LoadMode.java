/*
 * AUTOMATIC is the only mode and PlaylistBuilder's default.
 */
package com.obritra.Adan.beautiful;

/**
 * How a playlist is loaded.
 */
enum LoadMode {
	AUTOMATIC
}
