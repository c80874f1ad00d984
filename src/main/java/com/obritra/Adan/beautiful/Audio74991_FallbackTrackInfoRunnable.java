/*
 * Replaces the loading dialog with the info dialog, using only the item's own data. It runs the
 * same reset steps as the loaded handler, in a different order.
 */
package com.obritra.Adan.beautiful;

/**
 * Used when no metadata can be loaded. Shows the dialog with only the item's title and URL; every
 * other field is empty.
 */
final class Audio74991_FallbackTrackInfoRunnable implements Runnable
{
	final Audio74991 audio;
	final AudioItem item;

	Audio74991_FallbackTrackInfoRunnable(Audio74991 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Dismiss loading metadata dialog
		audio.removeDialog(3);
		// Clear previous metadata
		audio.clearMetadata();
		// Cleanup task references
		audio.clearInfoTasks();
		audio.trackInfoTitle = item.getTitle();
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.getDescription();
		// Save last metadata update time
		audio.resetLastInfoTime();
		// Raised just before the dialog opens; the reset listeners clear it when the dialog is
		// closed.
		audio.showingTrackInfo = true;
		// Show updated metadata
		audio.showDialog(2);
	}
}
