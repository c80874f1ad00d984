/*
 * Loading, expanding and saving each have their own error and cancelled values.
 */
package com.obritra.Adan.beautiful;

/**
 * Status of a playlist manager, stored and broadcast by name.
 */
enum PlaylistStatus {
	UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING, EXPANDING, EXPANDED,
	ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
