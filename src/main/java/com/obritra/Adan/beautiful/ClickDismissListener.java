/*
 * Any button click on the dialog clears the owner's showingTrackInfo flag; the which argument is
 * ignored.
 */
package com.obritra.Adan.beautiful;

import android.content.DialogInterface;

final class ClickDismissListener implements DialogInterface.OnClickListener {
    final Audio74994 owner;
    ClickDismissListener(Audio74994 parent) {owner = parent;}
    @Override
    public final void onClick(DialogInterface dialog, int which) {owner.showingTrackInfo = false;}
};
