/*
 * An IntentService, so each request runs on its worker thread, one after another. The intent
 * carries the AudioItem, the asset folder and a RingtoneManager type, each under a PREFIX key. The
 * type picks both the public directory and which IS_* flag is true. On Android Q and later the
 * media store creates the file; before that the file is written into the public directory and
 * registered by path. The bytes are then copied, and the stored Uri becomes the default for that
 * type. Any exception is logged, and a broadcast is sent in every case, so a listener always
 * learns the outcome.
 */
package com.obritra.Adan.beautiful;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification sound or alarm: copies it (a packaged asset, or
 * a remote file by its URL) to the public directory of that type, adds it to the media store and
 * sets it with RingtoneManager. Broadcasts RINGTONE_SET, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {
    private static final String TAG = "SetRingtoneService";
    private static final String PREFIX = "com.obritra.Adan.beautiful.SetRingtoneService.";

    public SetRingtoneService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Without an AUDIO_ITEM extra, item.getUri() throws below, and the catch turns that into
        // an ERROR broadcast.
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A request with no type extra sets the ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String result = "ERROR";
        try {
            // Example: TYPE_ALARM picks DIRECTORY_ALARMS. Any type other than notification or
            // alarm falls to DIRECTORY_RINGTONES.
            String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
            String uri = item.getUri();
            // The file name is the uri's last path segment. A uri without '/' is used whole,
            // because lastIndexOf returns -1 and substring starts at 0.
            String name = uri.substring(uri.lastIndexOf('/') + 1);
            // Packaged assets are read from folder/uri in the APK's assets, and everything else is
            // fetched from its URL. Both feed the same copy loop.
            InputStream in = item.isAsset() ? getAssets().open(folder + "/" + uri) : new URL(uri).openStream();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.getTitle());
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri stored;
            OutputStream out;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Scoped storage: the media store creates the file in the public directory.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                stored = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                out = getContentResolver().openOutputStream(stored);
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                dir.mkdirs();
                File file = new File(dir, name);
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                out = new FileOutputStream(file);
                // This path opens the output file before the media store row is inserted; the Q
                // path inserts first and writes through the returned Uri.
                stored = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            }
            try {
                byte[] buffer = new byte[8192];
                // The copy moves 8 KB at a time until read returns -1 at the end of the stream.
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            } finally {
                // The finally block closes both streams even when the copy throws.
                out.close();
                in.close();
            }
            // A null insert result leaves result at ERROR, and no default is changed.
            if (stored != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, stored);
                result = "RINGTONE_SET";
            }
        } catch (Exception e) {
            Log.w(TAG, "Cannot set the track of type " + type, e);
        }
        // The action is PREFIX followed by RINGTONE_SET or ERROR.
        Intent broadcast = new Intent(PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(broadcast);
    }
}
