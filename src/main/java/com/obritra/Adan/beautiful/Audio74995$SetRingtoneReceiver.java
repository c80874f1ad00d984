/*
 * Receives the ringtone service's result broadcasts for the owning activity, which registers it in
 * onStart for the RINGTONE_SET and ERROR actions. It reads the action but updates nothing for
 * either one.
 */
package com.obritra.Adan.beautiful;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio74995$SetRingtoneReceiver extends BroadcastReceiver {
    final Audio74995 owner;

    public Audio74995$SetRingtoneReceiver(Audio74995 activity) {
        super();
        this.owner = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if(!"com.obritra.Adan.beautiful.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.obritra.Adan.beautiful.SetRingtoneService.ERROR".equals(action);
        }
    }
}
