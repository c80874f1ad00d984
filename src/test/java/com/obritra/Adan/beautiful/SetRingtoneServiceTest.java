/*
 * Robolectric tests drive SetRingtoneService the way a screen does: setAs builds the intent
 * extras, starts the service, runs its intent handling on the test thread, and returns the action
 * of the newest broadcast. One test checks all three ringtone types. For each, the bundled asset
 * must be copied into the matching external storage folder at the same size, flagged in its
 * MediaStore row, and set as the system default. The other test checks that a missing asset ends
 * in the error broadcast instead.
 */
package com.obritra.Adan.beautiful;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import java.io.File;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * The extra keys and broadcast actions all begin with this prefix. The tests assume the
     * service uses these exact strings, so renaming a key on either side breaks every test here.
     */
    private static final String PREFIX = "com.obritra.Adan.beautiful.SetRingtoneService.";
    private final Application context = RuntimeEnvironment.getApplication();

    /** Sends the item as a screen's context menu does and runs the service on the intent. */
    private String setAs(AudioItem item, int type) {
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", item);
        // This folder name must match the assets subfolder, src/main/assets/Audio74990, which the
        // size check below reads directly.
        intent.putExtra(PREFIX + "AUDIO_FOLDER", "Audio74990");
        intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
        context.startService(intent);
        // Under Robolectric, startService only records the intent. Building the IntentService from
        // that recorded intent and calling handleIntent runs the work right here, so its broadcast
        // is sent before the next line.
        Robolectric.buildIntentService(SetRingtoneService.class, shadowOf(context).getNextStartedService())
                .create().handleIntent();
        List<Intent> sent = shadowOf(context).getBroadcastIntents();
        // Broadcasts pile up across calls in the loop, so only the last one belongs to this call.
        Intent broadcast = sent.get(sent.size() - 1);
        assertTrue(broadcast.hasCategory(Intent.CATEGORY_DEFAULT));
        return broadcast.getAction();
    }

    @Test
    public void eachTypeCopiesTheAssetAndBecomesTheDefault() {
        AudioItem item = new AudioItem("adan_1.ogg", "Adan of Fajr", "", TrackType.ASSET);
        // The three arrays are parallel: index i pairs a ringtone type with the folder its copy
        // must land in and the MediaStore flag column its row must set.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        for (int i = 0; i < types.length; i++) {
            assertEquals(PREFIX + "RINGTONE_SET", setAs(item, types[i]));
            // Reading the default back from system settings shows the service stored it; the URI
            // is then queried as a MediaStore row.
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, types[i]);
            Cursor row = context.getContentResolver().query(uri, new String[] {MediaStore.MediaColumns.DATA, flags[i]}, null, null, null);
            assertTrue(row.moveToFirst());
            File file = new File(row.getString(0));
            assertEquals(new File(Environment.getExternalStorageDirectory(), dirs[i]), file.getParentFile());
            // The asset path is relative to the working directory, so the test must run from the
            // module root. Matching lengths is how the copy is checked.
            assertEquals(new File("src/main/assets/Audio74990/adan_1.ogg").length(), file.length());
            // Column 1 is flags[i], so a value of 1 means the row is marked for this type only as
            // far as this check goes.
            assertEquals(1, row.getInt(1));
            row.close();
        }
    }

    @Test
    public void missingAssetBroadcastsError() {
        AudioItem item = new AudioItem("absent.ogg", "Absent", "", TrackType.ASSET);
        // The ERROR action still carries CATEGORY_DEFAULT, since setAs asserts that for every
        // broadcast.
        assertEquals(PREFIX + "ERROR", setAs(item, RingtoneManager.TYPE_ALARM));
    }
}
