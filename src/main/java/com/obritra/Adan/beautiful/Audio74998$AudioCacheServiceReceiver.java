/*
 * Broadcast receiver with an Audio74998 field whose onReceive ignores every intent, so any
 * broadcast it gets leaves the activity unchanged.
 */
package com.obritra.Adan.beautiful;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio74998$AudioCacheServiceReceiver extends BroadcastReceiver 
{
    Audio74998 activity;
      
    @Override
    public void onReceive( Context aContext, Intent aIntent )
    {
      //--- Cache broadcasts need no handling here.
    }
  }
