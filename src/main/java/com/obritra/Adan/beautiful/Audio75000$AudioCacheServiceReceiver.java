package com.obritra.Adan.beautiful;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver for events published by the {@link AudioCacheService}.
 */
public class Audio75000$AudioCacheServiceReceiver extends BroadcastReceiver
{
    /** The activity this receiver belongs to. */
    Audio75000 activity;

    /**
     * Broadcasts reach this receiver on the main thread, like any registered receiver.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        Audio75000 outer = activity;
    }
}
