/*
 * Receives the ring-tone service's RINGTONE_SET and ERROR broadcasts for an Audio74991 screen,
 * which registers it in onStart and unregisters it in onStop; it tells the two actions apart but
 * changes nothing on screen for either.
 */
package com.obritra.Adan.beautiful;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio74991$SetRingtoneReceiver extends BroadcastReceiver {
    final Audio74991 activity;

    public Audio74991$SetRingtoneReceiver(Audio74991 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.obritra.Adan.beautiful.SetRingtoneService.RINGTONE_SET".equals(action)) {
        } else if ("com.obritra.Adan.beautiful.SetRingtoneService.ERROR".equals(action)) {
        }
    }

}
