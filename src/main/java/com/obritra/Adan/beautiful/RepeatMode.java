/*
 * Switches read these constants through SwitchMapHolder.REPEAT_MODE, which gives each one a fixed
 * case number.
 */
package com.obritra.Adan.beautiful;

/**
 * How a playlist goes on at its end: OFF stops, ONE_TRACK plays the same track again when it
 * completes, ALL_TRACKS wraps around.
 */
enum RepeatMode {
	OFF, ONE_TRACK, ALL_TRACKS
}
