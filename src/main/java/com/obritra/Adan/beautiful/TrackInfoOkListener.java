/*
 * Click handler for Audio74995's track info dialog. Together with TrackInfoCancelListener, it
 * leaves showingTrackInfo false however the dialog closes.
 */
package com.obritra.Adan.beautiful;

import android.content.DialogInterface;

/**
 * Any button clears showingTrackInfo; the which argument is ignored.
 */
final class TrackInfoOkListener implements DialogInterface.OnClickListener {
    final Audio74995 owner;
    TrackInfoOkListener(Audio74995 parent) {owner = parent;}
    @Override
    public final void onClick(DialogInterface dialog, int which) {owner.showingTrackInfo = false;}
};
