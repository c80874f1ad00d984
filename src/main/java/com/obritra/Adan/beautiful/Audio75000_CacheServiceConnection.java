/*
 * Binds Audio75000 to the cache service. On connect it stores the service, sets
 * cacheServiceConnected, schedules the load of Audio75000_cache.dat and refreshes the cache
 * states. On disconnect it clears both the flag and the service reference.
 */
package com.obritra.Adan.beautiful;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio75000_CacheServiceConnection implements ServiceConnection {
    
    final Audio75000 audio;

    Audio75000_CacheServiceConnection(final Audio75000 audio) {
        this.audio = audio;
    }

    @Override
    public final void onServiceConnected(final ComponentName name,
            final IBinder service) {
        // Obtain the service instance from the local binder.
        audio.audioCacheService = ((AudioCacheService) ((ServiceBinder) service)
                .getService());
        // This flag belongs to the cache service, not to the audio service.
        audio.cacheServiceConnected = true;

        // Audio75000 loads its own cache file, separate from the file Audio74998 uses.
        audio.audioCacheService
                .scheduleLoad("Audio75000_cache.dat");
        audio.currentPlaylistIndex();
        // Runs with the service already stored and the flag already set.
        audio.refreshCacheStates();

    }

    @Override
    public final void onServiceDisconnected(final ComponentName name) {
        // Unlike this activity's audio service connection, this one also nulls the reference, so
        // code using audioCacheService must check for null after a disconnect.
        audio.cacheServiceConnected = false;
        // Lets the activity react to losing the cache service before the index is refreshed.
        audio.audioCacheService = null;
        audio.currentPlaylistIndex();
    }

}
