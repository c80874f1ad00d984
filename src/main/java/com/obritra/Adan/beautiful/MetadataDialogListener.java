package com.obritra.Adan.beautiful;

/**
 * Fills the activity's metadata fields from a stream info reply, then opens dialog 2.
 */
final class MetadataDialogListener implements StreamInfoListener {
    final Audio74990 activity;
    final AudioItem item;

    MetadataDialogListener(Audio74990 audio74990, AudioItem audioItem) {
        this.activity = audio74990;
        this.item = audioItem;
    }

    public final void onStreamInfoReceived(StreamInfo streamInfo) {
        // Dialog 3 is closed and the player service unbound before any field is touched.
        this.activity.removeDialog(3);
        this.activity.unbindPlayerService();
        // The empty marker is compared by identity, so only that exact instance or null counts as
        // no data.
        if (streamInfo == null || streamInfo == StreamInfo.empty()) {
            this.activity.metadataTitle = this.item.getName();
            this.activity.metadataInfo = "";
        } else {
            String lineSeparator = System.getProperty("line.separator");
            if (streamInfo.getSongTitle().length() > 0) {
                // The song title goes after a blank line, i.e. two separators.
                this.activity.metadataTitle = this.item.getName() + lineSeparator + lineSeparator + streamInfo.getSongTitle();
            } else {
                this.activity.metadataTitle = this.item.getName();
            }
            // Any nonzero status counts as online.
            this.activity.metadataInfo = new StringBuilder().append(streamInfo.getStreamStatus() != 0 ? this.activity.getString(R.string.metadata_status_online) : this.activity.getString(R.string.metadata_status_offline)).append(lineSeparator).append(this.activity.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(streamInfo.getCurrentListeners()), Integer.valueOf(streamInfo.getUniqueListeners())})).append(lineSeparator).append(this.activity.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(streamInfo.getPeakListeners())})).append(lineSeparator).append(this.activity.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(streamInfo.getMaxListeners())})).append(lineSeparator).append(this.activity.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(streamInfo.getBitrate())})).toString();
        }
        // These are always cleared, whichever branch ran.
        this.activity.metadataArtist = "";
        this.activity.metadataAlbum = "";
        this.activity.metadataGenre = "";
        this.activity.metadataUrl = this.item.getUrl();
        this.activity.refreshMetadata();
        // The ready flag is set only after refreshMetadata. The dialog is shown last, once every
        // field is filled.
        this.activity.metadataReady = true;
        this.activity.updateStatusViews();
        this.activity.showDialog(2);
    }
}
