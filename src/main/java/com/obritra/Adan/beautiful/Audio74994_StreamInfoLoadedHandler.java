/*
 * Handles the answer to a stream info request for Audio74994. It closes the loading dialog and
 * fills the activity's trackInfo fields from the stream statistics and the item, then opens the
 * track info dialog. The dialog reads those fields, so every one of them is written before
 * showDialog runs. A missing answer still opens the dialog, with only the item title and
 * description.
 */
package com.obritra.Adan.beautiful;

/**
 * Listener class to handle loaded stream info and show the track info dialog
 */
final class Audio74994_StreamInfoLoadedHandler implements StreamInfoListener
{
	final Audio74994 audio;
	final AudioItem item;

	Audio74994_StreamInfoLoadedHandler(Audio74994 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(final StreamInfo info) {
		// Dismiss loading metadata dialog
		audio.removeDialog(Audio74994.GET_TRACK_INFO_REQUEST);
		// Clear previous metadata
		audio.clearMetadata();
		// Update Shoutcast track metadata
		if (info != null && info != StreamInfo.empty()) {
			// Read once here and reused for every line break below.
			String newLine = System.getProperty("line.separator");
			// Holds the stream's song title; its length decides whether the title gets a second
			// part.
			String description = info.getSongTitle();
			// A blank line separates title and description; an empty description leaves the title
			// alone.
			if(description.length() > 0) {
				// For title "Radio" and song "Tune" this gives "Radio", two separators, then
				// "Tune".
				audio.trackInfoTitle = item.getTitle() + newLine + newLine + info.getSongTitle();
			} else {
				audio.trackInfoTitle = item.getTitle();
			}
			// Status 0 reads as offline and any other value as online. Lines are joined with the
			// platform line separator.
			audio.trackInfoShoutcast = (info.getStatus()==0?audio.getString(R.string.metadata_status_offline):audio.getString(R.string.metadata_status_online)) +
			newLine +
			audio.getString(R.string.metadata_current_listeners, info.getCurrentListeners(), info.getUniqueListeners()) +
			newLine +
			audio.getString(R.string.metadata_peak_listeners, info.getPeakListeners()) +
			newLine +
			audio.getString(R.string.metadata_max_listeners, info.getMaxListeners()) +
			newLine +
			audio.getString(R.string.metadata_bitrate, info.getBitrate());
		} else {
			// A null info and the empty() instance both land here, so the statistics block is
			// blank.
			audio.trackInfoTitle = item.getTitle();
			audio.trackInfoShoutcast = "";
		}
		// Streams never carry artist, album or year here.
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		// Update the description
		audio.trackInfoDescription = item.getDescription();
		// Save last metadata update time
		audio.resetLastInfoTime();
		// Set before clearInfoTasks and showDialog, so the flag is already true when the dialog
		// opens.
		audio.showingTrackInfo = true;
		// Cleanup task references
		audio.clearInfoTasks();
		// Show updated metadata
		audio.showDialog(Audio74994.DIALOG_TRACK_INFO);
	}
}
