/*
 * Declares a broadcast receiver that holds a reference to an activity; it does nothing with any
 * broadcast it receives.
 */
package com.obritra.Adan.beautiful;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio74995$AudioCacheServiceReceiver extends BroadcastReceiver {
    Audio74995 owner;

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
