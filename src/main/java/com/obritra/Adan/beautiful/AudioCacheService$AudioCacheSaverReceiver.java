package com.obritra.Adan.beautiful;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles AudioCacheSaver results. Saved, cancelled and error all end the save and then start a
 * load that was deferred behind it.
 */
public class AudioCacheService$AudioCacheSaverReceiver extends BroadcastReceiver {
    final private AudioCacheService service;

    public AudioCacheService$AudioCacheSaverReceiver(AudioCacheService service) {
        super();
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.obritra.Adan.beautiful.AudioCacheSaver.broadcast.SAVED".equals(action)) {
            String filename = intent.getStringExtra("com.obritra.Adan.beautiful.extra.FILENAME");
            if (filename == null || !filename.equals(service.savingFile)) return;

            service.sendSavedBroadcast(filename);
            service.saving = false;
            service.savingFile = "";
            // loadCache reads pendingLoad before it is cleared. Clearing it afterwards stops the
            // same load from running twice.
            if (service.pendingLoad != null && service.pendingLoad.length() > 0) {
                service.loadCache(service.pendingLoad);
                service.pendingLoad = "";
            }
        } else if ("com.obritra.Adan.beautiful.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
            String filename = intent.getStringExtra("com.obritra.Adan.beautiful.extra.FILENAME");
            if (filename == null || !filename.equals(service.savingFile)) return;

            service.sendCancelledBroadcast(filename);
            service.saving = false;
            service.savingFile = "";
            if (service.pendingLoad != null && service.pendingLoad.length() > 0) {
                service.loadCache(service.pendingLoad);
                service.pendingLoad = "";
            }
        } else if ("com.obritra.Adan.beautiful.AudioCacheSaver.broadcast.ERROR".equals(action)) {
            String filename = intent.getStringExtra("com.obritra.Adan.beautiful.extra.FILENAME");
            if (filename == null || !filename.equals(service.savingFile)) return;

            service.sendErrorBroadcast();
            service.saving = false;
            service.savingFile = "";
            if (service.pendingLoad != null && service.pendingLoad.length() > 0) {
                service.loadCache(service.pendingLoad);
                service.pendingLoad = "";
            }
        }
    }
}
