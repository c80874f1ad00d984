/*
 * Bridges AudioCacheMap status callbacks to the cache service's STATUS_CHANGE broadcast. Building
 * one also points the map's static cacheDir at an "audio" folder inside the service's cache
 * directory.
 */
package com.obritra.Adan.beautiful;

import java.io.File;

/**
 * Passes cache status changes on as the service's STATUS_CHANGE broadcast.
 */
class ServiceCacheListener implements CacheListener {
    private final AudioCacheService service;

    ServiceCacheListener(AudioCacheService service) {
        this.service = service;
        // The map has no Context of its own; it gets the service's cache folder here, where the
        // service first hands it a listener.
        AudioCacheMap.cacheDir = new File(service.getCacheDir(), "audio").getAbsolutePath();
    }

    @Override
    public void onStatusChanged(String uri, CacheState state) {
        // Each status change becomes exactly one broadcast carrying its uri and new state.
        service.sendStatusChangeBroadcast(uri, state);
    }
}
