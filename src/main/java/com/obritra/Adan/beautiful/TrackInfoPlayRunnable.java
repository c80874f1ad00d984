package com.obritra.Adan.beautiful;

/** Shows the track info dialog without tag info */
final class TrackInfoPlayRunnable implements Runnable {
    final Audio74994 activity;
    final AudioItem item;
    TrackInfoPlayRunnable(Audio74994 parent, AudioItem audioItem) {
        activity = parent;
        item = audioItem;
    }

    @Override
    public final void run() {
        // Same field updates as the tag callback, except every tag field is blank; only the title
        // and description come from the item.
        activity.removeDialog(Audio74994.GET_TRACK_INFO_REQUEST);

        //Update Activity fields
        activity.clearMetadata();
        activity.clearInfoTasks();
        activity.trackInfoTitle = item.getTitle();
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getDescription();
        activity.resetLastInfoTime();

        //Show dialog
        activity.showingTrackInfo = true;
        // The dismiss and cancel listeners clear this flag again.
        activity.showDialog(Audio74994.DIALOG_TRACK_INFO);
    }
};
