/*
 * Callback of Audio75000's tag load. It closes dialog 3 and the track info dialog, fills the
 * screen's trackInfo fields from the item and the tags, then shows dialog 2.
 */
package com.obritra.Adan.beautiful;

/**
 * Shows Audio75000's dialog 2 with the artist, album and year a track's tags give; a null result
 * leaves them empty. Run as a Runnable, for a packaged track that cannot be read, it shows the
 * title and description alone.
 */
final class TrackInfoListenerImpl implements TrackInfoListener, Runnable {

    final Audio75000 audio;
    final AudioItem item;

    TrackInfoListenerImpl(final Audio75000 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        onTrackInfoLoaded(null);
    }

    @Override
    public final void onTrackInfoLoaded(final TrackInfo info) {
        // Both dialogs are closed before the fields change, so dialog 2 appears only once, with
        // the new values.
        audio.removeDialog(3);
        audio.dismissTrackInfoDialog();

        audio.trackInfoTitle = item.getTitle();

        if (info != null) {
            // Each tag may itself be null when the file lacks it; those nulls are stored as they
            // are, while a null info stores empty strings.
            audio.trackInfoArtist = info.getArtist();
            audio.trackInfoAlbum = info.getAlbum();
            audio.trackInfoYear = info.getYear();
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }

        // This path never carries stream details.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.getDescription();

        // The flag is set before showDialog(2), so it is already true while the dialog is built.
        audio.showingTrackInfo = true;
        audio.resetTrackInfoFields();
        audio.showDialog(2);
    }
}
