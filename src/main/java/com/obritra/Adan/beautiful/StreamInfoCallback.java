/*
 * Receives loaded stream info for an item, fills the Audio74995 activity's track text fields from
 * it and from the item, then removes dialog 3 and shows dialog 2. With info, the current song is
 * appended to the title and a multi-line status text is built from listener counts and bitrate;
 * with null or empty info only the item's title and description are used. It also clears the
 * activity's infoTask and trackInfoItem before showing the dialog.
 */
package com.obritra.Adan.beautiful;

/** Callback for loading stream info */
final class StreamInfoCallback implements StreamInfoListener {
    final Audio74995 activity;
    final AudioItem item;
    StreamInfoCallback(Audio74995 parent, AudioItem audioItem) {
        activity = parent;
        item = audioItem;
    }

    @Override
    public final void onStreamInfo(StreamInfo info) {
        activity.removeDialog(3);

        //Update Activity fields
        activity.clearTrackInfo();

        // The comparison with StreamInfo.empty() is by reference, so that shared empty result
        // counts as no info.
        if (info != null && info != StreamInfo.empty()) {
            //Build shoutcast info
            String eol = System.getProperty("line.separator");
            // E.g. item title "Radio" and song "Hit" give "Radio", two line separators, then
            // "Hit"; an empty song title leaves just the item title.
            if (info.getSongTitle().length() > 0) {
                activity.trackTitle = item.getTitle() + eol + eol + info.getSongTitle();
            } else {
                activity.trackTitle = item.getTitle();
            }
            // Any non-zero status reads as online; each following line comes from its own format
            // resource, joined by the platform line separator.
            activity.trackShoutcast = (info.getStatus() != 0 ? activity.getString(R.string.metadata_status_online) : activity.getString(R.string.metadata_status_offline)) + eol +
                    activity.getString(R.string.metadata_current_listeners, new Object[]{info.getCurrentListeners(), info.getUniqueListeners()}) + eol +
                    activity.getString(R.string.metadata_peak_listeners, new Object[]{info.getPeakListeners()}) + eol +
                    activity.getString(R.string.metadata_max_listeners, new Object[]{info.getMaxListeners()}) + eol +
                    activity.getString(R.string.metadata_bitrate, new Object[]{info.getBitrate()});
        } else {
            activity.trackTitle = item.getTitle();
            activity.trackShoutcast = "";
        }
        // Artist, album and year are blank for streams whatever the info holds.
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackDescription = item.getDescription();

        //Show dialog
        activity.showingTrackInfo = true;
        activity.infoTask = null;
        activity.trackInfoItem = null;
        activity.showDialog(2); //Track info dialog
    }
};
