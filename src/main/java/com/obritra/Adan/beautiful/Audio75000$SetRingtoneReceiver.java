package com.obritra.Adan.beautiful;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Utility class to receive events published by the {@link SetRingtoneService}.
 */
public class Audio75000$SetRingtoneReceiver extends BroadcastReceiver
{
    /** The activity that created this receiver. */
    final Audio75000 activity;

    public Audio75000$SetRingtoneReceiver(Audio75000 activity)
    {
        this.activity = activity;
    }

    /**
     * Broadcasts arrive on the main thread; the action is compared with SetRingtoneService's set
     * and error actions.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();

        if (!Audio75000.BROADCAST_RINGTONE_SET.equals(action))
        {
            Audio75000.BROADCAST_RINGTONE_ERROR.equals(action);
        }
    }
}
