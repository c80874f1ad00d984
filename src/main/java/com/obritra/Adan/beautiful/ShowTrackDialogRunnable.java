package com.obritra.Adan.beautiful;

/**
 * Shows dialog 2 with only the title and description, clearing every other field.
 */
final class ShowTrackDialogRunnable implements Runnable {
    
    final Audio74999 audio;
    /** The currently selected audio track. */
    final AudioItem item;

    ShowTrackDialogRunnable(final Audio74999 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {

        audio.removeDialog(3);
        audio.dismissTrackInfoDialog();

        // Here fields are reset before they are filled, whereas the callbacks reset them after
        // prepareTrackInfoDialog.
        audio.resetTrackInfoFields();

        audio.infoTitle = item.getTitle();
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoGenre = "";
        audio.infoStreamDetails = "";
        audio.infoDescription = item.getDescription();

        audio.prepareTrackInfoDialog();
        audio.infoDialogShowing = true;
        audio.showDialog(2);
    }

}
