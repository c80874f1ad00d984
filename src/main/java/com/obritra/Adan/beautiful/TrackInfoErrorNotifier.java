package com.obritra.Adan.beautiful;

/** Shows the track info dialog without tag info */
final class TrackInfoErrorNotifier implements Runnable {
    final Audio74995 activity;
    final AudioItem item;
    TrackInfoErrorNotifier(Audio74995 parent, AudioItem audioItem) {
        activity = parent;
        item = audioItem;
    }

    @Override
    public final void run() {
        // Same field updates as the tag callback, except every tag field is blank; only the title
        // and description come from the item.
        activity.removeDialog(3);

        //Update Activity fields
        activity.clearTrackInfo();
        activity.infoTask = null;
        activity.trackInfoItem = null;
        activity.trackTitle = item.getTitle();
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackShoutcast = "";
        activity.trackDescription = item.getDescription();

        //Show dialog
        activity.showingTrackInfo = true;
        // The dismiss and cancel listeners clear this flag again.
        activity.showDialog(2); //Track info dialog
    }
};
