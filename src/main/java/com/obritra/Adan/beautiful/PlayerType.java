/*
 * With a single constant, every ordinal sent is zero.
 */
package com.obritra.Adan.beautiful;

/**
 * Kind of player; sent as its ordinal, so STREAM stays first.
 */
enum PlayerType {
	STREAM
}
