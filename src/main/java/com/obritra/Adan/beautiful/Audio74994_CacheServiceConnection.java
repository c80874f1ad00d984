/*
 * Binds the Audio74994 activity to the cache service. On connect it stores the service, marks it
 * running, loads the cache file and starts the status task; on disconnect it clears the flag and
 * cancels that task.
 */
package com.obritra.Adan.beautiful;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

//Simple connection to cache service
final class Audio74994_CacheServiceConnection implements ServiceConnection {
    /**
     * Receives the cache service binding for its activity.
     */
    final Audio74994 owner;
    Audio74994_CacheServiceConnection(Audio74994 parent) {owner = parent;}
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
        // The binder must be a ServiceBinder. The cache file name is per activity, so each
        // activity loads its own data.
        owner.cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        owner.serviceRunning = true;

        //Load the cache data file
        owner.cacheService.scheduleLoad("Audio74994_cache.dat");
        // Started after scheduleLoad, so the status task begins only once loading has been
        // requested.
        owner.startCacheStatusTask();
    }
    @Override
    public final void onServiceDisconnected(ComponentName className) {
        // Only the flag changes; cacheService keeps its last value.
        owner.serviceRunning = false;
        owner.cancelCacheStatusTask();
    }
};
