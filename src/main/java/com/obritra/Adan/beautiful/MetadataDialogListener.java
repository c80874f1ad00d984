/*
 * Fills the activity's track-info fields from the stream info of one AudioItem, then shows dialog
 * 2. When the info is null or the shared empty instance, the title is the item title alone and the
 * status text is empty. Otherwise the current song is appended to the title, and a five-line
 * status block is built from string resources. Artist, album and year are always cleared, and the
 * description always comes from the item.
 */
package com.obritra.Adan.beautiful;

final class MetadataDialogListener implements StreamInfoListener {
    final Audio74990 activity;
    final AudioItem item;

    MetadataDialogListener(Audio74990 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    public final void onStreamInfo(StreamInfo streamInfo) {
        // Dialog 3 is closed and the old fields cleared before any field is filled.
        this.activity.removeDialog(3);
        this.activity.clearMetadata();
        // The empty instance is matched by reference, so only that exact object counts as empty,
        // not any other instance with blank fields.
        if (streamInfo == null || streamInfo == StreamInfo.empty()) {
            this.activity.trackInfoTitle = this.item.getTitle();
            this.activity.trackInfoShoutcast = "";
        } else {
            String lineSeparator = System.getProperty("line.separator");
            if (streamInfo.getSongTitle().length() > 0) {
                // Two separators leave a blank line; for example, title "Radio" with song "Tune"
                // gives "Radio\n\nTune" where line.separator is "\n".
                this.activity.trackInfoTitle = this.item.getTitle() + lineSeparator + lineSeparator + streamInfo.getSongTitle();
            } else {
                this.activity.trackInfoTitle = this.item.getTitle();
            }
            // A non-zero status reads as online and 0 as offline. The five lines are status,
            // current with unique listeners, peak, max and bitrate, joined by the separator with
            // none after the last.
            this.activity.trackInfoShoutcast = new StringBuilder().append(streamInfo.getStatus() != 0 ? this.activity.getString(R.string.metadata_status_online) : this.activity.getString(R.string.metadata_status_offline)).append(lineSeparator).append(this.activity.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(streamInfo.getCurrentListeners()), Integer.valueOf(streamInfo.getUniqueListeners())})).append(lineSeparator).append(this.activity.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(streamInfo.getPeakListeners())})).append(lineSeparator).append(this.activity.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(streamInfo.getMaxListeners())})).append(lineSeparator).append(this.activity.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(streamInfo.getBitrate())})).toString();
        }
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoDescription = this.item.getDescription();
        this.activity.resetLastInfoTime();
        // The ready flag is set only after resetLastInfoTime. The dialog is shown last, once every
        // field is filled.
        this.activity.showingTrackInfo = true;
        this.activity.clearInfoTasks();
        this.activity.showDialog(2);
    }
}
