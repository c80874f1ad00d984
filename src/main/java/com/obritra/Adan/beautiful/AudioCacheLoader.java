/*
 * Runs on IntentService's worker thread, one intent at a time. It reads the file named by
 * EXTRA_FILENAME with AudioCacheMap.readFrom and broadcasts either LOADED with the map or ERROR
 * without it. The reply always echoes the filename, so a receiver can match it to its request.
 */
package com.obritra.Adan.beautiful;

import android.app.IntentService;
import android.content.Intent;

import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map from the app-private file FILENAME and sends it back in a LOADED broadcast.
 * A file that does not exist yet loads as an empty map.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_FILENAME = "com.obritra.Adan.beautiful.extra.FILENAME";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        Intent reply = new Intent();
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_FILENAME, filename);
        try {
            AudioCacheMap map;
            try {
                DataInputStream in = new DataInputStream(openFileInput(filename));
                try {
                    map = AudioCacheMap.readFrom(in);
                } finally {
                    in.close();
                }
            } catch (FileNotFoundException e) {
                map = new AudioCacheMap();
            }
            reply.setAction("com.obritra.Adan.beautiful.AudioCacheLoader.broadcast.LOADED");
            reply.putExtra("com.obritra.Adan.beautiful.extra.AUDIO_CACHE", map);
        } catch (IOException e) {
            reply.setAction("com.obritra.Adan.beautiful.AudioCacheLoader.broadcast.ERROR");
        }
        sendBroadcast(reply);
    }
}
