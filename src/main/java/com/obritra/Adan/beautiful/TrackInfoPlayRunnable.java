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
        // and source come from the item.
        activity.removeDialog(3);

        //Update Activity fields
        Audio74994.access$4400(activity);
        Audio74994.access$5100(activity);
        activity.trackInfoTitle = item.getTitle();
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoSource = item.getSource();
        Audio74994.access$4800(activity);

        //Show dialog
        activity.showingTrackInfo = true;
        // The dismiss and cancel listeners clear this flag again.
        activity.showDialog(2); //Track info dialog
    }
};
