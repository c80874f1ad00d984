/*
 * Fills the track info fields of Audio74998 from loaded tag data and opens the dialog. It closes
 * dialog 3 and any open track info dialog first and takes the title and description from the item,
 * with no stream statistics. It then prepares the dialog, sets showingTrackInfo, resets the fields
 * and calls showDialog(2), in that order.
 */
package com.obritra.Adan.beautiful;

/**
 * Shows dialog 2 with artist, album and year from TrackInfo; a null result leaves them empty.
 */
final class TrackInfoCallbackImpl implements TrackInfoListener {

    final Audio74998 audio;
    final AudioItem item;

    TrackInfoCallbackImpl(final Audio74998 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(final TrackInfo info) {
        audio.removeDialog(3);
        audio.dismissTrackInfoDialog();

        audio.trackInfoTitle = item.getTitle();

        if (info != null) {
            audio.trackInfoArtist = info.getArtist();
            audio.trackInfoAlbum = info.getAlbum();
            audio.trackInfoYear = info.getYear();
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }

        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.getDescription();

        audio.prepareTrackInfoDialog();
        audio.showingTrackInfo = true;
        audio.resetTrackInfoFields();
        audio.showDialog(2);
    }
}
