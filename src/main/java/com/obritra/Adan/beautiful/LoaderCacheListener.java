/*
 * Builds the ServiceCacheListener for the service field of the given loader receiver.
 */
package com.obritra.Adan.beautiful;

/**
 * The listener of a map the loader replaced the service's map with.
 */
final class LoaderCacheListener extends ServiceCacheListener {
    LoaderCacheListener(AudioCacheService.AudioCacheLoaderReceiver receiver) {
        super(receiver.service);
    }
}
