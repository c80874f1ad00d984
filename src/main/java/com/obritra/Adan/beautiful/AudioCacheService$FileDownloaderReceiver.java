package com.obritra.Adan.beautiful;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Mirrors FileDownloader progress into the cache item status and re-broadcasts it. URIs that are
 * not in the current map are ignored, for example items dropped when a load replaced the map.
 */
public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver {
    final private AudioCacheService service;

    public AudioCacheService$FileDownloaderReceiver(AudioCacheService service) {
        super();
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // This is a separate if, not part of the chain below. A DOWNLOADING action still matches
        // none of the later branches.
        if ("com.obritra.Adan.beautiful.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
            String from = intent.getStringExtra("com.obritra.Adan.beautiful.extra.FROM_URI");
            if (from == null || from.length() <= 0 || !service.cache.contains(from)) return;

            String to = intent.getStringExtra("com.obritra.Adan.beautiful.extra.TO_PATH");
            service.cache.setStatus(from, CacheState.DOWNLOADING);
            service.sendDownloadingBroadcast(from, to);
        }

        if ("com.obritra.Adan.beautiful.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
            String from = intent.getStringExtra("com.obritra.Adan.beautiful.extra.FROM_URI");
            if (from == null || from.length() <= 0 || !service.cache.contains(from)) return;
            String to = intent.getStringExtra("com.obritra.Adan.beautiful.extra.TO_PATH");
            // The downloaded flag is set before the status, so listeners notified of DOWNLOADED
            // already see the item as downloaded.
            service.cache.setDownloaded(from, true);
            service.cache.setStatus(from, CacheState.DOWNLOADED);
            boolean autoplay = intent.getBooleanExtra("com.obritra.Adan.beautiful.extra.AUTOPLAY", false);
            service.sendDownloadedBroadcast(from, to, autoplay);
        } else if ("com.obritra.Adan.beautiful.FileDownloader.broadcast.CANCELLED".equals(action)) {
            String from = intent.getStringExtra("com.obritra.Adan.beautiful.extra.FROM_URI");
            if (from == null || from.length() <= 0 || !service.cache.contains(from)) return;
            service.cache.setStatus(from, CacheState.CANCELLED);
        } else if ("com.obritra.Adan.beautiful.FileDownloader.broadcast.ERROR".equals(action)) {
            String from = intent.getStringExtra("com.obritra.Adan.beautiful.extra.FROM_URI");
            if (from == null || from.length() <= 0 || !service.cache.contains(from)) return;
            // The status is set to ERROR whether or not the downloader sent a message. The message
            // only decides which error broadcast goes out.
            service.cache.setStatus(from, CacheState.ERROR);
            String error = intent.getStringExtra("com.obritra.Adan.beautiful.extra.ERROR_MESSAGE");
            if (error != null && error.length() > 0) {
                service.sendErrorBroadcast(error);
            } else {
                service.sendErrorBroadcast();
            }
        }
    }
}
