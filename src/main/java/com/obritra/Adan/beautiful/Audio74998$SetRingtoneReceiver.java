/*
 * Receives the ringtone service's two result broadcasts, ringtone set and error, for an Audio74998
 * activity and takes no action on either; the activity passed in is kept for the receiver's
 * lifetime.
 */
package com.obritra.Adan.beautiful;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio74998$SetRingtoneReceiver extends BroadcastReceiver 
{
    final Audio74998 activity;
    
    public Audio74998$SetRingtoneReceiver(Audio74998 aActivity)
    {
      activity = aActivity;
    }
    
    @Override
    public void onReceive( Context aContext, Intent aIntent )
    {
      String action = aIntent.getAction();
      if ("com.obritra.Adan.beautiful.SetRingtoneService.RINGTONE_SET".equals(action))
      {
      }
      else if ("com.obritra.Adan.beautiful.SetRingtoneService.ERROR".equals(action))
      {
      }
    }

  }
