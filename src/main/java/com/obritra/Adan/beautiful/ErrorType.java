/*
 * Names the failed job: saving, loading or expanding a playlist.
 */
package com.obritra.Adan.beautiful;

/**
 * The playlist manager job that failed.
 */
enum ErrorType {
	ERROR_SAVING, ERROR_LOADING, ERROR_EXPANDING
}
