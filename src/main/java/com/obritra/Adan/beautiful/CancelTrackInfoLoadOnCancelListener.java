package com.obritra.Adan.beautiful;

import android.content.DialogInterface;

/**
 * Listener class to cancel metadata loading when dialog dismissed
 */
final class CancelTrackInfoLoadOnCancelListener implements DialogInterface.OnCancelListener
{
	final Audio74990 audio;

	CancelTrackInfoLoadOnCancelListener(Audio74990 audio) {
		this.audio = audio;
	}

	@Override
	public final void onCancel(final DialogInterface dialog) {
		// With no task set, nothing happens, and the loading dialog is not removed either.
		if (audio.loadTask != null) {
			// Passing true interrupts the task's thread if it is already running.
			audio.loadTask.cancel(true);
			// Clear task references
			audio.clearInfoTasks();
			// Clear previous metadata
			audio.clearMetadata();
			// Dismiss loading metadata dialog
			audio.removeDialog(3);
		}
	}
}
