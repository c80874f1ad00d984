/*
 * Saves the parcelled AUDIO_CACHE map into the private file named by the FILENAME extra, on the
 * IntentService worker thread, one request at a time. It then sends one broadcast that carries the
 * same filename.
 */
package com.obritra.Adan.beautiful;

import android.app.IntentService;
import android.content.Intent;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE map to the app-private file FILENAME and reports SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA_FILENAME = "com.obritra.Adan.beautiful.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = (AudioCacheMap) intent.getParcelableExtra("com.obritra.Adan.beautiful.extra.AUDIO_CACHE");
        // The reply starts as SAVED. An IOException from opening, writing or closing the file
        // turns it into ERROR, because the finally close is also inside the try.
        Intent reply = new Intent("com.obritra.Adan.beautiful.AudioCacheSaver.broadcast.SAVED");
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_FILENAME, filename);
        try {
            DataOutputStream out = new DataOutputStream(openFileOutput(filename, MODE_PRIVATE));
            try {
                map.writeTo(out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            reply.setAction("com.obritra.Adan.beautiful.AudioCacheSaver.broadcast.ERROR");
        }
        sendBroadcast(reply);
    }
}
