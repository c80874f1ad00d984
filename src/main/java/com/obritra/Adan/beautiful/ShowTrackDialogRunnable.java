/*
 * Shows the track info dialog for the item with only its title and description, and clears artist,
 * album, year and stream text. It closes dialog 3 and any open track info dialog, then resets the
 * fields before filling them. Last, it prepares the dialog, sets showingTrackInfo and shows dialog
 * 2.
 */
package com.obritra.Adan.beautiful;

final class ShowTrackDialogRunnable implements Runnable {
    
    final Audio74998 audio;
    /** The currently selected audio track. */
    final AudioItem item;

    ShowTrackDialogRunnable(final Audio74998 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {

        audio.removeDialog(3);
        audio.dismissTrackInfoDialog();

        audio.resetTrackInfoFields();

        audio.trackInfoTitle = item.getTitle();
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.getDescription();

        audio.prepareTrackInfoDialog();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

}
