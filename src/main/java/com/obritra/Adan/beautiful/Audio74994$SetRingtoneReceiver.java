package com.obritra.Adan.beautiful;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver for the broadcasts of {@link SetRingtoneService} sent to
 * {@link Audio74994}.
 */
public class Audio74994$SetRingtoneReceiver extends BroadcastReceiver {
	/**
	 * Creates a new instance using the specified activity.
	 * 
	 * @param activity
	 *            The activity.
	 */
	public Audio74994$SetRingtoneReceiver(Audio74994 activity) {
		this.activity = activity;
	}

	/** Activity that requested the ringtone. */
	final Audio74994 activity;

	/** {@inheritDoc} */
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Both actions registered in onStart arrive here. Neither one changes the activity or its
		// controls.
		if ("com.obritra.Adan.beautiful.SetRingtoneService.RINGTONE_SET".equals(action)) {
		} else if ("com.obritra.Adan.beautiful.SetRingtoneService.ERROR".equals(action)) {
		}
	}
}
