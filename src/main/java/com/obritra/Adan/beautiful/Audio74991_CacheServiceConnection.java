/*
 * Connects the audio activity to the cache service. On connect it stores the service, loads the
 * activity's cache file and refreshes the item states; on disconnect it clears the flag and the
 * cache tasks.
 */
package com.obritra.Adan.beautiful;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio74991_CacheServiceConnection implements ServiceConnection
{
	final Audio74991 audio;

	Audio74991_CacheServiceConnection(Audio74991 audio) {
		this.audio = audio;
	}

	@Override
	public final void onServiceConnected(ComponentName className, IBinder service) {
		// Init audio cache provider
		audio.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
		// Set before the load is scheduled and cleared on disconnect, so it is true only while
		// connected.
		audio.forceRefresh = true;
		// Load cached audio data
		audio.audioCacheService.scheduleLoad("Audio74991_cache.dat");
		// Refresh the cache states of the playlist items
		audio.refreshCacheStates();
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		// Disconnect clears the flag first and then the tasks, the reverse of the connect order.
		audio.forceRefresh = false;
		// Cleanup current audio cache tasks
		audio.clearCacheTasks();
	}
}
