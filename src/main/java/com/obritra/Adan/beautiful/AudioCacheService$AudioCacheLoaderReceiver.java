package com.obritra.Adan.beautiful;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Applies AudioCacheLoader results to the service. A result for any file other than loadingFile is
 * ignored as stale.
 */
public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver {
    final AudioCacheService service;

    public AudioCacheService$AudioCacheLoaderReceiver(AudioCacheService service) {
        super();
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.obritra.Adan.beautiful.AudioCacheLoader.broadcast.LOADED".equals(action)) {
            String filename = intent.getStringExtra("com.obritra.Adan.beautiful.extra.FILENAME");
            if (filename == null || !filename.equals(service.loadingFile)) return;

            // The loaded file becomes the one to save back later, before the next load and in
            // onDestroy.
            service.pendingSave = filename;
            service.cache = (AudioCacheMap) intent.getParcelableExtra("com.obritra.Adan.beautiful.extra.AUDIO_CACHE");
            if (filename.equals(service.pendingLoad)) {
                service.pendingLoad = "";
            }

            // The new map has no listener of its own. The old map, together with its listener, is
            // dropped.
            service.cache.setListener(new LoaderCacheListener(this));
            service.sendLoadedBroadcast(filename);
            service.loading = false;
            service.loadingFile = "";
        } else if ("com.obritra.Adan.beautiful.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
            String filename = intent.getStringExtra("com.obritra.Adan.beautiful.extra.FILENAME");
            if (filename == null || !filename.equals(service.loadingFile)) return;

            service.sendCancelledBroadcast(filename);
            service.loading = false;
            service.loadingFile = "";
        } else if ("com.obritra.Adan.beautiful.AudioCacheLoader.broadcast.ERROR".equals(action)) {
            String filename = intent.getStringExtra("com.obritra.Adan.beautiful.extra.FILENAME");
            if (filename == null || !filename.equals(service.loadingFile)) return;

            service.sendErrorBroadcast();
            service.loading = false;
            service.loadingFile = "";
        }
    }
}
