/*
 * Runs the Audio74994 screen under Robolectric through a ScreenHarness that starts it, exposes its
 * bound audio and cache services, and can answer HTTP requests. Default tests use the packaged
 * tracks from resources. startRemote first installs a handler serving a ten-entry m3u, a status
 * page and placeholder mp3 bytes, then waits for the list to reach 13 rows or for the harness
 * status to read 500. Tests then act through clicks, options and context menus and assert on
 * views, service state, toasts and dialogs. stopServer ends the server after every test, including
 * those that never served.
 */
package com.obritra.Adan.beautiful;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Audio74994 as the app starts it; under mcc999 its remote tracks come from a loopback server. */
@RunWith(RobolectricTestRunner.class)
public class Audio74994Test {
    /**
     * Remote tracks and metadata data sources are keyed by URIs built from HOST, so it must match
     * the port passed to h.serve.
     */
    private static final String HOST = "http://127.0.0.1:18994";
    private final ScreenHarness h = new ScreenHarness();
    private ActivityController<Audio74994> controller;
    private Audio74994 screen;

    private void start() throws Exception {
        controller = h.start(Audio74994.class);
        screen = controller.get();
    }

    /** Starts the screen on the remote tracks; its manager expands the .m3u into ten more files. */
    private void startRemote() throws Exception {
        // Every path gets the m3u unless it is /7.html or ends in .mp3. For i = 3 the loop appends
        // "#EXTINF:60,Adan 3\nadan3.mp3\n". The relative names resolve against HOST, so index 12
        // becomes HOST + "/adan10.mp3".
        h.serve(18994, path -> {
            StringBuilder body = new StringBuilder("#EXTM3U\n");
            for (int i = 1; i <= 10; i++) {
                body.append("#EXTINF:60,Adan ").append(i).append("\nadan").append(i).append(".mp3\n");
            }
            if (path.equals("/7.html")) {
                body = new StringBuilder("<html><body>12,1,40,100,9,128,Muezzin - Adan</body></html>");
            } else if (path.endsWith(".mp3")) {
                body = new StringBuilder("not really an mp3");
            }
            return body.toString().getBytes("UTF-8");
        });
        start();
        // 13 rows = the three base remote rows plus the ten expanded entries, which is why "Adan
        // 1" lands at index 3. The 500 branch lets the error test return from here even though the
        // list never fills.
        h.await(() -> listCount() == 13 || h.status == 500);
    }

    @After
    public void stopServer() {
        h.stopServer();
    }

    private int listCount() {
        // Before a playlist arrives the adapter can be null, which counts as 0 rows.
        return screen.getListAdapter() == null ? 0 : screen.getListAdapter().getCount();
    }

    private Dialog trackInfo() throws Exception {
        // A dialog is accepted only once it is an AlertDialog with a title_text view, so the about
        // dialog or an earlier dialog is not mistaken for track info.
        h.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void opensWithItsTracksBackgroundAndControls() throws Exception {
        start();
        // Expected rows come straight from the resource array, so the check holds for any number
        // of packaged titles.
        String[] titles = screen.getResources().getStringArray(R.array.Audio74994_track_titles);
        assertEquals(titles.length, listCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], h.text(h.row(i), android.R.id.text1));
        }
        assertNotNull(((ImageView) screen.findViewById(R.id.background_image)).getDrawable());
        assertTrue(h.visible(R.id.play));
        assertFalse(h.visible(R.id.pause));
        assertFalse(screen.findViewById(R.id.seekbar).isEnabled());
        assertEquals(screen.playerService, h.audioService);
        assertEquals(screen.cacheService, h.cacheService);
    }

    @Test
    public void playsPausesSkipsAndStopsFollowingTheService() throws Exception {
        start();
        AudioService service = h.audioService;
        // Playing row 0 must update the service's current item, the title view, the button swap
        // and the bold row together.
        h.play(0);
        assertTrue(service.isPlaying());
        assertEquals("Adan of Isha", service.getCurrentItem().getTitle());
        assertEquals("Adan of Isha", h.text(R.id.track_title));
        assertTrue(h.visible(R.id.pause));
        assertFalse(h.visible(R.id.play));
        assertTrue(h.bold(0));

        h.click(R.id.pause);
        assertTrue(service.isPaused());
        assertTrue(h.visible(R.id.play));
        h.click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals("Adan of Isha", service.getCurrentItem().getTitle());

        // Next moves both the title and the bold style to row 1 and unbolds row 0.
        h.click(R.id.next);
        assertEquals("Adan of Makkah", h.text(R.id.track_title));
        assertTrue(h.bold(1));
        assertFalse(h.bold(0));
        h.click(R.id.prev);
        assertEquals("Adan of Isha", service.getCurrentItem().getTitle());

        h.menu(R.id.stop);
        assertTrue(service.isStopped());
        assertTrue(h.visible(R.id.play));
        assertEquals("", h.text(R.id.track_title));
    }

    @Test
    public void seekBarSeeksAndTheTimeBlinksWhilePaused() throws Exception {
        start();
        h.play(1);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertTrue(seekBar.isEnabled());
        assertEquals(10000, seekBar.getMax());
        assertEquals("0:10", h.text(R.id.time_total));

        h.seek(4000);
        assertEquals(4000, h.audioService.getPosition(), 500);
        assertEquals("0:04", h.text(R.id.time_current));
        // After 2000 ms more of playback the bar has passed 5000, proving it updates while
        // playing. The time text is the TimeFormatter form of that same progress.
        h.idleFor(2000);
        assertTrue(seekBar.getProgress() > 5000);
        assertEquals(TimeFormatter.format(seekBar.getProgress()), h.text(R.id.time_current));

        h.click(R.id.pause);
        View time = screen.findViewById(R.id.time_current);
        h.idleFor(500);
        // While paused, the time blinks: hidden after 500 ms, visible after the next 500 ms.
        assertEquals(View.INVISIBLE, time.getVisibility());
        h.idleFor(500);
        assertEquals(View.VISIBLE, time.getVisibility());
        // One more half-second puts resuming inside a blink cycle. After 1500 ms of playing, the
        // time must stay visible.
        h.idleFor(500);
        h.click(R.id.play);
        h.idleFor(1500);
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void shuffleAndRepeatFromTheIndicatorsAndTheMenu() throws Exception {
        start();
        h.play(0);
        h.click(R.id.indicator_shuffle_box);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), h.toast());
        assertEquals(R.drawable.ic_indicator_shuffle_on, h.image(R.id.indicator_shuffle));
        assertEquals(PlayOrder.SHUFFLE, h.audioService.getPlaylistMode());
        // A second click on the same box toggles shuffle back off, with its own toast and icon.
        h.click(R.id.indicator_shuffle_box);
        assertEquals(screen.getString(R.string.audio_shuffle_is_off), h.toast());
        assertEquals(R.drawable.ic_indicator_shuffle_off, h.image(R.id.indicator_shuffle));

        h.cycleRepeat(() -> h.audioService.getRepeatMode());

        // Menu items set shuffle on and repeat to all directly, whatever the indicators showed
        // before.
        h.menu(R.id.shuffle_mode_on);
        assertEquals(R.drawable.ic_indicator_shuffle_on, h.image(R.id.indicator_shuffle));
        assertEquals(PlayOrder.SHUFFLE, screen.playlist.getPlaylistMode());
        h.menu(R.id.repeat_mode_all);
        assertEquals(R.drawable.ic_indicator_repeat_all, h.image(R.id.indicator_repeat));
        assertEquals(RepeatMode.ALL_TRACKS, h.audioService.getRepeatMode());
    }

    @Test
    public void trackInfoShowsThePackagedTracksTags() throws Exception {
        // Tags must be registered on the asset's data source before start. With no album
        // registered, that view is hidden (GONE) rather than left empty.
        DataSource source = h.asset("Audio74994/adan_1.ogg");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Muezzin");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2016");
        start();
        h.contextItem(0, R.string.audio_context_menu_track_info);
        Dialog dialog = trackInfo();
        assertEquals("Adan of Isha", h.text(dialog, R.id.title_text));
        assertEquals("Muezzin", h.text(dialog, R.id.artist_text));
        assertEquals("2016", h.text(dialog, R.id.year_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.album_text).getVisibility());
        assertEquals("The call to prayer: Adan of Isha.", h.text(dialog, R.id.description_text));
    }

    @Test
    @Config(qualifiers = "mcc999")
    public void trackInfoOfARemoteFileAndOfALiveStream() throws Exception {
        // The key must equal HOST + "/remote.mp3", the URI of row 1 in the remote list.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(HOST + "/remote.mp3", new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "Adhan");
        startRemote();
        h.contextItem(1, R.string.audio_context_menu_track_info);
        Dialog dialog = trackInfo();
        assertEquals("Remote Adan", h.text(dialog, R.id.title_text));
        assertEquals("Adhan", h.text(dialog, R.id.album_text));
        dialog.dismiss();
        // Robolectric's showDialog prepares a managed dialog only when it creates it; a device prepares it each time.
        screen.removeDialog(Audio74994.DIALOG_TRACK_INFO);

        h.contextItem(2, R.string.audio_context_menu_track_info);
        dialog = trackInfo();
        String nl = System.getProperty("line.separator");
        // A live stream's title joins its name, a blank line and the text after the last comma of
        // the served /7.html body.
        assertEquals("Live Adan" + nl + nl + "Muezzin - Adan", h.text(dialog, R.id.title_text));
        String status = h.text(dialog, R.id.shoutcast_text);
        assertTrue(status.startsWith(screen.getString(R.string.metadata_status_online)));
        // The status ends with the bitrate line for 128, taken from the same served body.
        assertTrue(status.endsWith(screen.getString(R.string.metadata_bitrate, 128)));
    }

    @Test
    public void ringtoneNotificationAndAlarmReachSetRingtoneService() throws Exception {
        // Storage is mounted before start. Each context item then only waits until its ringtone
        // type has a default URI.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        start();
        int[] titles = {R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound,
                R.string.audio_context_menu_alarm_sound};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int i = 0; i < types.length; i++) {
            h.contextItem(1, titles[i]);
            int type = types[i];
            h.await(() -> RingtoneManager.getActualDefaultRingtoneUri(screen, type) != null);
        }
    }

    @Test
    @Config(qualifiers = "mcc999")
    public void liveStreamIsNoRingtone() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        startRemote();
        // Row 2 is the live stream, so the alarm sound is refused with a toast and no service is
        // started.
        h.contextItem(2, R.string.audio_context_menu_alarm_sound);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)), h.toast());
        assertEquals(null, shadowOf(h.app).peekNextStartedService());
    }

    @Test
    public void shareCarriesTheCurrentTrack() throws Exception {
        start();
        h.play(1);
        h.menu(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Share takes the playing track, row 1.
        assertEquals(screen.getString(R.string.listening_to, "Adan of Makkah"), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void goToCurrentTrack() throws Exception {
        start();
        h.menu(R.id.goto_current_track);
        // Before any playback, only a toast appears. The selection is then moved off row 1, so the
        // jump back can be seen.
        assertEquals(screen.getString(R.string.no_current_track), h.toast());
        h.play(1);
        screen.getListView().setSelection(0);
        h.menu(R.id.goto_current_track);
        assertEquals(1, screen.getListView().getSelectedItemPosition());
    }

    @Test
    @Config(qualifiers = "mcc999")
    public void refreshExpandsThroughThePlaylistManagerWithTheSpinner() throws Exception {
        startRemote();
        assertFalse(h.spinning());
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(h.spinning());
        h.await(() -> !h.spinning());
        // After refresh, the manager's stored status reads SAVED and the list holds 13 rows again.
        assertEquals(PlaylistStatus.SAVED, Audio74994_PlaylistManager.readStatus(screen));
        assertEquals(13, listCount());
        assertEquals("Adan 1", screen.playlist.getItem(3).getTitle());
        assertEquals(HOST + "/adan10.mp3", screen.playlist.getUri(12));
    }

    @Test
    @Config(qualifiers = "mcc999")
    public void cacheItemsReachTheBoundCacheService() throws Exception {
        startRemote();
        String uri = HOST + "/remote.mp3";
        AudioCacheService cache = h.cacheService;
        h.contextItem(1, R.string.audio_context_menu_download);
        // The download runs asynchronously until the cache reports DOWNLOADED. Delete then removes
        // the same file from disk.
        h.await(() -> cache.getStatus(uri) == CacheState.DOWNLOADED);
        File file = new File(cache.getFilePath(uri));
        assertTrue(file.exists());
        h.contextItem(1, R.string.audio_context_menu_delete_download);
        h.await(() -> !cache.isCached(uri));
        assertFalse(file.exists());
    }

    @Test
    @Config(qualifiers = "mcc999")
    public void recreationKeepsTheTrackInfoDialogTheStatusAndTheListPosition() throws Exception {
        // Every attempt to play remote.mp3 throws, so playing row 1 leaves the title showing the
        // unable_to_play text for "Remote Adan".
        ShadowMediaPlayer.addException(DataSource.toDataSource(HOST + "/remote.mp3"), new IOException("unreachable"));
        startRemote();
        h.play(1);
        String error = screen.getString(R.string.unable_to_play, "Remote Adan");
        assertEquals(error, h.text(R.id.track_title));
        // Selecting 6 and idling scrolls the list. The info dialog is opened on the first visible
        // row, so its title depends on the scroll position being restored.
        screen.getListView().setSelection(6);
        h.idle();
        int first = screen.getListView().getFirstVisiblePosition();
        assertTrue(first > 0);
        h.contextItem(first, R.string.audio_context_menu_track_info);
        String title = h.text(trackInfo(), R.id.title_text);

        controller.recreate();
        screen = controller.get();
        // The recreated screen expands its list again. Scroll position and dialog are checked only
        // after all 13 rows are back.
        h.await(() -> listCount() == 13);
        assertEquals(error, h.text(R.id.track_title));
        assertEquals(first, screen.getListView().getFirstVisiblePosition());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(title, h.text(dialog, R.id.title_text));
    }

    @Test
    public void aboutFromTheOptionsMenu() throws Exception {
        start();
        h.menu(R.id.about);
        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        assertEquals(screen.getString(R.string.about_dialog_title, screen.getString(R.string.app_name)),
                shadowOf((AlertDialog) about).getTitle().toString());
    }

    @Test
    @Config(qualifiers = "mcc999")
    public void nextWithoutAPlaylistTellsSo() throws Exception {
        // Set before startRemote, so every request fails. startRemote returns through its 500
        // branch, and the list stays at 0 rows.
        h.status = 500;
        startRemote();
        h.await(() -> Audio74994_PlaylistManager.readStatus(screen) == PlaylistStatus.ERROR_EXPANDING);
        assertEquals(0, listCount());
        h.click(R.id.next);
        assertEquals(screen.getString(R.string.error_no_playlist), h.toast());
    }

    @Test
    @Config(qualifiers = "mcc999")
    public void recreationWhileAnAssetsInfoLoadsShowsItBeforeThePlaylistArrives() throws Exception {
        startRemote();
        // recreateWhileInfoLoads(0) must still return row 0's packaged title, shown before the
        // remote playlist arrives.
        assertEquals("Adan of Isha", h.recreateWhileInfoLoads(0));
    }
}
