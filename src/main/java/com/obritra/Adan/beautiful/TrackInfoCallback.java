/*
 * Handles loaded tag info for an item by removing the GET_TRACK_INFO_REQUEST dialog, resetting and
 * refilling the activity's trackInfo fields, then showing DIALOG_TRACK_INFO. Title and description
 * come from the item; artist, album and year come from the tag, or are blank when it is null. The
 * last-info time is reset and the info tasks cleared before the dialog is shown.
 */
package com.obritra.Adan.beautiful;

/** Callback for loading track info */
final class TrackInfoCallback implements TrackInfoListener {
    final Audio74994 activity;
    final AudioItem item;
    TrackInfoCallback(Audio74994 parent, AudioItem audioItem) {
        activity = parent;
        item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo tag) {
        activity.removeDialog(Audio74994.GET_TRACK_INFO_REQUEST);

        //Update Activity fields
        activity.clearMetadata();
        activity.trackInfoTitle = item.getTitle();
        if (tag != null) {
            activity.trackInfoArtist = tag.getArtist();
            activity.trackInfoAlbum = tag.getAlbum();
            activity.trackInfoYear = tag.getYear();
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getDescription();
        activity.resetLastInfoTime();

        //Show dialog
        activity.showingTrackInfo = true;
        activity.clearInfoTasks();
        activity.showDialog(Audio74994.DIALOG_TRACK_INFO);
    }
};
