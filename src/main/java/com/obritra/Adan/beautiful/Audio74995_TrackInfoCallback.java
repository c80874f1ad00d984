/*
 * Receives loaded tag data for a track in Audio74995. It closes loading dialog 3, then copies the
 * title, the tag fields and the description into the activity's fields. It then clears the request
 * references and opens track info dialog 2, which reads those fields.
 */
package com.obritra.Adan.beautiful;

/** Callback for loading track info */
final class Audio74995_TrackInfoCallback implements TrackInfoListener {
    final Audio74995 activity;
    final AudioItem item;
    Audio74995_TrackInfoCallback(Audio74995 parent, AudioItem audioItem) {
        activity = parent;
        item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo tag) {
        // Dialog 3 is closed before track info dialog 2 opens.
        activity.removeDialog(3);

        //Update Activity fields
        activity.clearTrackInfo();
        // The title comes from the item rather than the tag, so it is set even when the tag is
        // null.
        activity.trackTitle = item.getTitle();
        // A null tag leaves artist, album and year empty rather than null.
        if (tag != null) {
            activity.trackArtist = tag.getArtist();
            activity.trackAlbum = tag.getAlbum();
            activity.trackYear = tag.getYear();
        } else {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
        }
        // Shoutcast text is always blank for tagged tracks; only the stream callback fills it.
        activity.trackShoutcast = "";
        activity.trackDescription = item.getDescription();

        //Show dialog
        activity.showingTrackInfo = true;
        // showingTrackInfo is set before the dialog opens; the cancel and click listeners clear
        // it.
        activity.infoTask = null;
        // Clearing infoTask and this reference marks the request as finished before the dialog is
        // shown.
        activity.trackInfoItem = null;
        activity.showDialog(2); //Track info dialog
    }
};
