/*
 * Lets an advance handler tell user skips apart from automatic end-of-track moves.
 */
package com.obritra.Adan.beautiful;

/**
 * Why a playlist moves to the next track: the user asked for it, or the current track completed.
 */
enum AdvanceReason {
	MANUAL, COMPLETION
}
