/*
 * PlaylistBuilder and PlaylistStorage move through these; MISSING marks a file that was never
 * saved.
 */
package com.obritra.Adan.beautiful;

/**
 * Lifecycle of a playlist load, save or expansion running on a worker thread.
 */
enum PlaylistLoadState {
	PENDING, RUNNING, DONE, FAILED, MISSING, CANCELLED
}
