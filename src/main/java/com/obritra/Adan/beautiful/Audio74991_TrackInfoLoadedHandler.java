/*
 * Receives the metadata result, closes the loading dialog, refills the activity's track info
 * fields and opens the info dialog. Task references are cleared only after the fields are set,
 * just before the dialog shows.
 */
package com.obritra.Adan.beautiful;

/**
 * Listener class to handle loaded track metadata and show the track info dialog
 */
final class Audio74991_TrackInfoLoadedHandler implements TrackInfoListener
{
	final Audio74991 audio;
	final AudioItem item;

	/**
	 * Title and URL always come from the requested item; only artist, album and year come from the
	 * loaded metadata.
	 */
	Audio74991_TrackInfoLoadedHandler(Audio74991 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(final TrackInfo metadata) {
		// Dismiss loading metadata dialog
		audio.removeDialog(3);
		// Clear previous metadata
		audio.clearMetadata();
		// Update track metadata
		audio.trackInfoTitle = item.getTitle();
		// A null result still opens the dialog, with empty strings in place of artist, album and
		// year.
		if (metadata != null) {
			audio.trackInfoArtist = metadata.getArtist();
			audio.trackInfoAlbum = metadata.getAlbum();
			audio.trackInfoYear = metadata.getYear();
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// Shoutcast is always cleared; this handler never fills it.
		audio.trackInfoShoutcast = "";
		// Update URL
		audio.trackInfoDescription = item.getDescription();
		// Save last metadata update time
		audio.resetLastInfoTime();
		// Raised before showDialog, so the reset listeners have a flag to clear.
		audio.showingTrackInfo = true;
		// Cleanup task references
		audio.clearInfoTasks();
		// Show updated metadata
		audio.showDialog(2);
	}
}
