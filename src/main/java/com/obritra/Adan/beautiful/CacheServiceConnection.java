/*
 * Holds the binding to the cache service for Audio74990. On connect it stores the service, marks
 * the activity active, schedules a load of Audio74990_cache.dat and refreshes the cache states; on
 * disconnect it clears the flag and the service reference.
 */
package com.obritra.Adan.beautiful;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection implements ServiceConnection {
    final Audio74990 activity;

    CacheServiceConnection(Audio74990 activity) {
        this.activity = activity;
    }

    public final void onServiceConnected(ComponentName componentName, IBinder service) {
        // The binder must be a ServiceBinder wrapping an AudioCacheService; any other binder
        // throws ClassCastException.
        this.activity.cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        this.activity.active = true;
        this.activity.cacheService.scheduleLoad("Audio74990_cache.dat");
        this.activity.refreshCacheStates();
        Audio74990.isDebug();
    }

    public final void onServiceDisconnected(ComponentName componentName) {
        this.activity.active = false;
        this.activity.clearCacheService();
        Audio74990.isDebug();
    }
}
