/*
 * Broadcast receiver holding a package-visible reference to an Audio74991 screen in its activity
 * field; its onReceive does nothing with the intent.
 */
package com.obritra.Adan.beautiful;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio74991$AudioCacheServiceReceiver extends BroadcastReceiver {
    Audio74991 activity;

    @Override
    public void onReceive(Context context, Intent intent) {
    }

}
