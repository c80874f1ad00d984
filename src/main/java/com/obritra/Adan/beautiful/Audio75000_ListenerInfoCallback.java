/*
 * Turns the answer to a stream info request for Audio75000 into the track info dialog. It closes
 * the loading dialog and builds the title and a multi-line statistics block from the StreamInfo.
 * It then copies the item description and opens dialog 2. All results go into the activity's
 * trackInfo fields, which are set before showDialog so the dialog can read them.
 */
package com.obritra.Adan.beautiful;

/**
 * Shows dialog 2 with stream listener statistics for Audio75000; artist, album and year are left
 * empty.
 */
final class Audio75000_ListenerInfoCallback implements StreamInfoListener {

    final Audio75000 audio;
    /** The currently selected audio track. */
    final AudioItem item;

    Audio75000_ListenerInfoCallback(final Audio75000 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(final StreamInfo info) {
        audio.removeDialog(3);
        // This also runs before any trackInfo field is rewritten.
        audio.dismissTrackInfoDialog();

        // Identity check: only the instance returned by StreamInfo.empty() counts as empty, and it
        // falls back to the plain title.
        if ((info != null) && (info != StreamInfo.empty())) {
            final String separator = System.getProperty("line.separator");

            if (info.getSongTitle().length() > 0) {
                // Non-empty metadata goes under the title after a blank line.
                audio.trackInfoTitle = item.getTitle() + separator + separator
                        + info.getSongTitle();
            } else {
                audio.trackInfoTitle = item.getTitle();
            }

            final StringBuilder metadata = new StringBuilder();
            // Starts as online, so only a status of exactly 0 switches it to offline.
            int resource = R.string.metadata_status_online;

            // Status 0 reads as offline; any other value reads as online.
            if (info.getStatus() == 0) {
                resource = R.string.metadata_status_offline;
            }

            // One line per statistic, separated by the platform line separator, with no separator
            // after the last one.
            metadata.append(audio.getString(resource)).append(separator);

            resource = R.string.metadata_current_listeners;
            // Current and unique listeners share one line through a two-argument string resource.
            metadata.append(audio
                    .getString(resource, info.getCurrentListeners(),
                            info.getUniqueListeners())).append(separator);

            resource = R.string.metadata_peak_listeners;
            metadata.append(
                    audio.getString(resource, info.getPeakListeners()))
                    .append(separator);

            resource = R.string.metadata_max_listeners;
            metadata.append(audio.getString(resource,
                    info.getMaxListeners())).append(separator);

            resource = R.string.metadata_bitrate;
            // Example: status 0 gives the offline line, then the listeners, peak, max and bitrate
            // lines, five lines in all.
            metadata.append(audio.getString(resource,
                    info.getBitrate()));

            audio.trackInfoShoutcast = metadata.toString();

        } else {
            audio.trackInfoTitle = item.getTitle();
            audio.trackInfoShoutcast = "";
        }

        // These three are always cleared on this path, whatever the stream reported.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoDescription = item.getDescription();

        audio.showingTrackInfo = true;
        // Runs after showingTrackInfo is set and before the dialog is shown.
        audio.resetTrackInfoFields();
        audio.showDialog(2);
    }
}
