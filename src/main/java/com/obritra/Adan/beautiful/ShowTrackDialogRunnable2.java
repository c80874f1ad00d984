package com.obritra.Adan.beautiful;

/**
 * Shows Audio75000's dialog 2 with only the title and description when a packaged track cannot
 * be read.
 */
final class ShowTrackDialogRunnable2 implements Runnable {

    final Audio75000 audio;
    final AudioItem item;

    ShowTrackDialogRunnable2(final Audio75000 audio, final AudioItem item) {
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

        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
