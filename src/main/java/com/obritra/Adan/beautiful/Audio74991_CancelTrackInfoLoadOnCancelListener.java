/*
 * Cancel listener of the loading dialog: it stops the metadata task and undoes its partial state.
 * When infoTask is null it does nothing, and the dialog is not removed either.
 */
package com.obritra.Adan.beautiful;

import android.content.DialogInterface;

/**
 * Listener class to cancel metadata loading when dialog dismissed
 */
final class Audio74991_CancelTrackInfoLoadOnCancelListener implements DialogInterface.OnCancelListener
{
	final Audio74991 audio;

	Audio74991_CancelTrackInfoLoadOnCancelListener(Audio74991 audio) {
		this.audio = audio;
	}

	@Override
	public final void onCancel(final DialogInterface dialog) {
		// Cancel metadata load task
		if (audio.infoTask != null) {
			// Passing true interrupts the task's thread if it is already running.
			audio.infoTask.cancel(true);
			// Clear task references
			audio.clearInfoTasks();
			// Clear previous metadata
			audio.clearMetadata();
			// Dismiss loading metadata dialog
			audio.removeDialog(3);
		}
	}
}
