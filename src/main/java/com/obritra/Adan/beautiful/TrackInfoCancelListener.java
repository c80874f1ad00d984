/*
 * Cancel handler on Audio74995's track info dialog. Together with TrackInfoOkListener, it leaves
 * showingTrackInfo false whether the dialog closes by a button or by cancel.
 */
package com.obritra.Adan.beautiful;

import android.content.DialogInterface;

/**
 * Clears showingTrackInfo when the dialog it is attached to is cancelled.
 */
final class TrackInfoCancelListener implements DialogInterface.OnCancelListener {
    final Audio74995 owner;
    TrackInfoCancelListener(Audio74995 parent) {owner = parent;}
    @Override
    public final void onCancel(DialogInterface dialog) {owner.showingTrackInfo = false;}
};
