/*
 * Binds Audio74998 to the cache service. On connect it stores the service, sets cacheServiceBound,
 * schedules the load of Audio74998_cache.dat and refreshes the cache states. On disconnect it
 * clears the flag and then tells the activity.
 */
package com.obritra.Adan.beautiful;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio74998_CacheServiceConnection implements ServiceConnection {
    
    final Audio74998 audio;

    Audio74998_CacheServiceConnection(final Audio74998 audio) {
        this.audio = audio;
    }

    @Override
    public final void onServiceConnected(final ComponentName name,
            final IBinder service) {
        // Obtain the service instance from the local binder.
        audio.audioCacheService = ((AudioCacheService) ((ServiceBinder) service)
                .getService());
        // This flag belongs to the cache service, not to the audio service.
        audio.cacheServiceBound = true;

        // Audio74998 loads its own cache file, separate from the file Audio75000 uses.
        audio.audioCacheService
                .scheduleLoad("Audio74998_cache.dat");
        // Runs with the service already stored and the flag already set.
        audio.refreshCacheStates();

    }

    @Override
    public final void onServiceDisconnected(final ComponentName name) {
        // Cleared before the callback, so onCacheServiceDisconnected sees the unbound state;
        // audioCacheService keeps its reference.
        audio.cacheServiceBound = false;
        // Lets the activity react to losing the cache service.
        audio.onCacheServiceDisconnected();
    }

}
