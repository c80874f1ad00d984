package com.obritra.Adan.beautiful;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver for cache service broadcasts sent to {@link Audio74994}.
 */
public class Audio74994$AudioCacheServiceReceiver extends BroadcastReceiver {
	/** Activity that transfers audio files. */
	Audio74994 activity;

	/** {@inheritDoc} */
	@Override
	public void onReceive(Context context, Intent intent) {
		// Takes a local copy of the activity reference. Nothing in the activity is changed here.
		Audio74994 activity = this.activity;
	}
}
