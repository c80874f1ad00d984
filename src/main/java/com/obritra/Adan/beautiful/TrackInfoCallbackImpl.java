package com.obritra.Adan.beautiful;

/**
 * Shows dialog 2 with artist, album and genre from TrackInfo; a null result leaves them empty.
 */
final class TrackInfoCallbackImpl implements TrackInfoListener {

    final Audio74999 audio;
    final AudioItem item;

    TrackInfoCallbackImpl(final Audio74999 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        audio.removeDialog(3);
        audio.dismissTrackInfoDialog();

        audio.infoTitle = item.getTitle();

        if (info != null) {
            audio.infoArtist = info.getArtist();
            audio.infoAlbum = info.getAlbum();
            audio.infoGenre = info.getGenre();
        } else {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoGenre = "";
        }

        // This path never carries stream details, so the field is always cleared.
        audio.infoStreamDetails = "";
        audio.infoDescription = item.getDescription();

        audio.prepareTrackInfoDialog();
        audio.infoDialogShowing = true;
        audio.resetTrackInfoFields();
        audio.showDialog(2);
    }
}
