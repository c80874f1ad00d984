/*
 * Connects Audio74995 to the cache service. On connect it stores the service, marks it bound,
 * schedules the load of this activity's own cache file and refreshes the cache states shown in the
 * UI. On disconnect only the bound flag is cleared.
 */
package com.obritra.Adan.beautiful;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

//Simple connection to cache service
final class Audio74995_CacheServiceConnection implements ServiceConnection {
    final Audio74995 owner;
    Audio74995_CacheServiceConnection(Audio74995 parent) {owner = parent;}
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
        // The binder must be a ServiceBinder. The cache file name is per activity, so each
        // activity loads its own data.
        owner.cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        owner.cacheBound = true;

        //Load the cache data file
        owner.cacheService.scheduleLoad("Audio74995_cache.dat");
        // Runs with cacheService already stored and cacheBound already true.
        owner.refreshCacheStates();
    }
    @Override
    public final void onServiceDisconnected(ComponentName className) {
        // Only the flag changes; cacheService keeps its last value.
        owner.cacheBound = false;
    }
};
