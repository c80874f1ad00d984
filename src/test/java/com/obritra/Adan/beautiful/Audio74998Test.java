/*
 * Drives the Audio74998 screen through ScreenHarness h and checks views, toasts, dialogs and the
 * bound AudioService and cache service. setUp marks external storage mounted and starts a loopback
 * server on port 18998 for every test; serve builds each reply from the requested path. start
 * opens a screen and waits for rows and a bound audio service, and every test calls it before
 * acting. Under mcc999 the list gains 30 tracks expanded from a served m3u after three fixed rows.
 * tearDown clears DataSource state and stops the server.
 */
package com.obritra.Adan.beautiful;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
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
import android.widget.ListView;
import android.widget.SeekBar;

import java.io.File;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** Audio74998 as the app starts it; under mcc999 its remote tracks come from a loopback server. */
@RunWith(RobolectricTestRunner.class)
public class Audio74998Test {
    /**
     * Base of the remote URIs; its port must match the one passed to h.serve in setUp.
     */
    private static final String BASE = "http://127.0.0.1:18998/";
    /**
     * JUnit makes a new test instance per test, so each test gets its own harness.
     */
    private final ScreenHarness h = new ScreenHarness();
    private ActivityController<Audio74998> controller;
    private Audio74998 screen;

    @Before
    public void setUp() throws Exception {
        // Ringtone tests rely on mounted storage by default;
        // ringtoneWithoutExternalStorageOnlyToasts overrides it after start.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The server is started even for tests that never fetch anything remote.
        h.serve(18998, this::serve);
    }

    @After
    public void tearDown() {
        // DataSource keeps static state between tests, so the asset keys used in one test are
        // cleared before the next.
        DataSource.reset();
        h.stopServer();
    }

    /**
     * Builds the reply from the path alone, so every request for the same path gets the same
     * bytes.
     */
    private byte[] serve(String path) throws java.io.IOException {
        StringBuilder body = new StringBuilder();
        if (path.endsWith(".m3u")) {
            // Any .m3u path yields 30 sixty-second entries; for i = 1 the text is
            // "#EXTINF:60,Track 1" followed by t1.ogg.
            for (int i = 1; i <= 30; i++) {
                body.append("#EXTINF:60,Track ").append(i).append("\nt").append(i).append(".ogg\n");
            }
        } else {
            // The SHOUTcast status line of the live stream, or the bytes of a remote file.
            body.append(path.equals("/7.html") ? "<body>7,1,20,50,5,128,Adan live</body>" : "OggS remote adan");
        }
        // UTF-8 is fixed, so the bytes do not depend on the platform charset.
        return body.toString().getBytes("UTF-8");
    }

    /** Starts the screen and waits until its playlist is shown (after the expansion on mcc999). */
    private void start() throws Exception {
        controller = h.start(Audio74998.class);
        screen = controller.get();
        // Both conditions are needed: rows can appear before the audio service binds, and play or
        // seek before binding would reach no service.
        h.await(() -> screen.getListView().getCount() > 0 && screen.audioService != null);
    }

    private ListView list() {
        return screen.getListView();
    }

    private Dialog infoDialog() throws Exception {
        // The title view check waits until the dialog's content is built, not just until the
        // dialog exists.
        h.await(() -> screen.showingTrackInfo && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void opensWithItsTrackListBackgroundAndControls() throws Exception {
        start();
        // Without mcc999 only the two packaged rows are listed.
        assertEquals(2, list().getCount());
        assertEquals("Adan of Cairo", h.text(h.row(0), android.R.id.text1));
        assertEquals("Adan of Istanbul", h.text(h.row(1), android.R.id.text1));
        assertNotNull(((ImageView) screen.findViewById(R.id.background_image)).getDrawable());
        assertTrue(h.visible(R.id.play));
        assertFalse(h.visible(R.id.pause));
        // The seek bar stays disabled until something plays.
        assertFalse(screen.findViewById(R.id.seekbar).isEnabled());
    }

    @Test
    public void playPauseNextPreviousAndStopFollowTheService() throws Exception {
        start();
        // Playing row 1 makes it the playlist's current index, bolds it and puts its title in the
        // title bar.
        h.play(1);
        h.await(() -> h.audioService.isPlaying());
        assertEquals(1, h.audioService.getPlaylist().getCurrentIndex());
        assertTrue(h.visible(R.id.pause));
        assertFalse(h.visible(R.id.play));
        assertTrue(h.bold(1));
        assertEquals("Adan of Istanbul", h.text(R.id.track_title));

        h.click(R.id.pause);
        h.await(() -> h.audioService.isPaused());
        assertTrue(h.visible(R.id.play));
        h.click(R.id.play);
        h.await(() -> h.audioService.isPlaying());
        assertEquals(1, h.audioService.getPlaylist().getCurrentIndex());

        // Prev from row 1 goes back to row 0 and keeps playing, which the await checks together.
        h.click(R.id.prev);
        h.await(() -> h.audioService.getPlaylist().getCurrentIndex() == 0 && h.audioService.isPlaying());
        assertTrue(h.bold(0));
        assertFalse(h.bold(1));
        h.click(R.id.next);
        h.await(() -> h.audioService.getPlaylist().getCurrentIndex() == 1 && h.audioService.isPlaying());

        h.menu(R.id.stop);
        h.await(() -> h.audioService.isStopped());
        assertTrue(h.visible(R.id.play));
        assertFalse(h.visible(R.id.pause));
        // After stop the title bar is emptied rather than left on the last track.
        assertEquals("", h.text(R.id.track_title));
    }

    @Test
    public void seekBarSeeksAndTheTimeBlinksWhilePaused() throws Exception {
        start();
        // Play with no row chosen still starts playback.
        h.click(R.id.play);
        h.await(() -> h.audioService.isPlaying());
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertTrue(seekBar.isEnabled());
        // The seek bar's maximum is the duration in milliseconds, 10000 for the 0:10 track.
        assertEquals(10000, seekBar.getMax());
        assertEquals("0:10", h.text(R.id.time_total));

        h.seek(4000);
        assertEquals(4000, h.audioService.getPosition(), 500);
        assertEquals("0:04", h.text(R.id.time_current));

        h.click(R.id.pause);
        h.await(() -> h.audioService.isPaused());
        // While paused the time blinks on a 500 ms half period: hidden after 500 ms, shown after
        // the next 500 ms.
        h.idleFor(500);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        h.idleFor(500);
        assertTrue(h.visible(R.id.time_current));

        h.click(R.id.play);
        h.await(() -> h.audioService.isPlaying());
        // Once playing again, 1500 ms later the time is still visible, so the blinking has
        // stopped.
        h.idleFor(1500);
        assertTrue(h.visible(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromTheIndicatorsAndTheMenu() throws Exception {
        start();
        h.click(R.id.indicator_shuffle_box);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), h.toast());
        assertEquals(R.drawable.ic_indicator_shuffle_on, h.image(R.id.indicator_shuffle));
        assertEquals(PlayOrder.SHUFFLE, h.audioService.getPlaylistMode());
        // The menu turns shuffle off as well as the indicator does.
        h.menu(R.id.shuffle_mode_off);
        assertEquals(R.drawable.ic_indicator_shuffle_off, h.image(R.id.indicator_shuffle));
        assertEquals(PlayOrder.SEQUENTIAL, h.audioService.getPlaylistMode());

        h.cycleRepeat(() -> h.audioService.getRepeatMode());
        h.menu(R.id.repeat_mode_all);
        assertEquals(R.drawable.ic_indicator_repeat_all, h.image(R.id.indicator_repeat));
        assertEquals(RepeatMode.ALL_TRACKS, h.audioService.getRepeatMode());
    }

    @Test
    @Config(qualifiers = "mcc999")
    public void trackInfoShowsTagsOfAnAssetARemoteFileAndALiveStream() throws Exception {
        start();
        // The screen opens its own descriptor of the asset: tags are keyed by the asset's offset.
        DataSource asset = h.asset("Audio74998/adan_1.ogg");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Muezzin");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2016");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_GENRE, "Adhan");
        DataSource remote = DataSource.toDataSource(BASE + "adan.ogg", new HashMap<String, String>());
        // The remote file's tags are keyed by its URL with an empty header map.
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Remote album");

        h.contextItem(0, R.string.audio_context_menu_track_info);
        Dialog dialog = infoDialog();
        assertEquals("Adan of Cairo", h.shown(dialog, R.id.title_text));
        assertEquals("Muezzin", h.shown(dialog, R.id.artist_text));
        assertEquals("2016", h.shown(dialog, R.id.year_text));
        assertEquals("The call to prayer: Adan of Cairo.", h.shown(dialog, R.id.description_text));
        // button1 is the dialog's positive button; clicking it must also clear the screen's flag.
        dialog.getWindow().getDecorView().findViewById(android.R.id.button1).performClick();
        h.idle();
        assertFalse(screen.showingTrackInfo);

        // Robolectric prepares a managed dialog only when it creates it: each track opens on a new screen.
        start();
        h.contextItem(1, R.string.audio_context_menu_track_info);
        dialog = infoDialog();
        assertEquals("Remote Adan", h.shown(dialog, R.id.title_text));
        assertEquals("Remote album", h.shown(dialog, R.id.album_text));
        // A remote file is not a live stream, so it has no SHOUTcast text.
        assertNull(h.shown(dialog, R.id.shoutcast_text));
        start();
        h.contextItem(2, R.string.audio_context_menu_track_info);
        dialog = infoDialog();
        String nl = System.getProperty("line.separator");
        // The live title is the row title, a blank line, then the song from the status line,
        // joined with the platform separator.
        assertEquals("Live Adan" + nl + nl + "Adan live", h.shown(dialog, R.id.title_text));
        // The 128 in the served status line is shown through the bitrate string.
        assertTrue(h.shown(dialog, R.id.shoutcast_text).contains(screen.getString(R.string.metadata_bitrate, 128)));
        assertNull(h.shown(dialog, R.id.artist_text));
    }

    @Test
    @Config(qualifiers = "mcc999")
    public void ringtoneNotificationAndAlarmReachTheServiceButNotForALiveStream() throws Exception {
        start();
        int[] items = {R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound,
                R.string.audio_context_menu_alarm_sound};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int i = 0; i < types.length; i++) {
            int type = types[i];
            // Each item must set the default URI of its own type before the next item is tried.
            h.contextItem(0, items[i]);
            h.await(() -> RingtoneManager.getActualDefaultRingtoneUri(screen, type) != null);
        }
        // Row 2 is the live stream, so setting it as a ringtone only toasts.
        h.contextItem(2, R.string.audio_context_menu_ringtone);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.ringtone)), h.toast());
    }

    @Test
    public void shareCarriesTheListeningToTextOfTheCurrentTrack() throws Exception {
        start();
        h.play(1);
        h.await(() -> h.audioService.isPlaying());
        h.menu(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(screen.getString(R.string.listening_to, "Adan of Istanbul"), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    @Config(qualifiers = "mcc999")
    public void goToCurrentTrackShowsItsRowOrSaysThereIsNone() throws Exception {
        start();
        h.menu(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), h.toast());
        h.play(1);
        // The 33 rows under mcc999 let the list scroll so that row 25 is first; idleFor gives the
        // layout time to apply it.
        list().setSelection(25);
        h.idleFor(50);
        assertEquals(25, list().getFirstVisiblePosition());
        h.menu(R.id.goto_current_track);
        h.idleFor(50);
        // Going to the current track scrolls back so that playing row 1 is first and still bold.
        assertEquals(1, list().getFirstVisiblePosition());
        assertTrue(h.bold(1));
    }

    @Test
    @Config(qualifiers = "mcc999")
    public void refreshExpandsThroughThePlaylistManagerWithTheSpinner() throws Exception {
        start();
        // 33 = the three fixed rows plus the 30 expanded tracks, which start at position 3 with
        // Track 1.
        assertEquals(33, list().getCount());
        assertEquals("Track 1", ((AudioItem) list().getItemAtPosition(3)).getTitle());
        assertFalse(h.spinning());
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // The spinner shows as soon as refresh is clicked and stops once the manager has saved the
        // list.
        assertTrue(h.spinning());
        h.await(() -> !h.spinning());
        assertEquals(PlaylistStatus.SAVED, Audio74998_PlaylistManager.readStatus(screen));
        // A refresh expands the same m3u again and replaces the list, so the count stays at 33
        // instead of growing.
        assertEquals(33, list().getCount());
    }

    @Test
    @Config(qualifiers = "mcc999")
    public void cacheItemsReachTheBoundCacheServiceForARemoteTrack() throws Exception {
        start();
        String uri = BASE + "adan.ogg";
        // The cache service binds separately from the audio service, so download must wait for it.
        h.await(() -> screen.audioCacheService != null);
        h.contextItem(1, R.string.audio_context_menu_download);
        h.await(() -> h.cacheService.isCached(uri));
        File file = new File(h.cacheService.getFilePath(uri));
        assertTrue(file.exists());
        h.contextItem(1, R.string.audio_context_menu_delete_download);
        h.await(() -> !h.cacheService.isCached(uri));
        // Deleting the download clears the cached status and removes the same file.
        assertFalse(file.exists());
    }

    @Test
    @Config(qualifiers = "mcc999")
    public void recreationKeepsTheTrackInfoDialogStatusTextAndListPosition() throws Exception {
        start();
        h.play(0);
        h.await(() -> h.audioService.isPlaying());
        h.contextItem(1, R.string.audio_context_menu_track_info);
        infoDialog();
        // The list is scrolled after the dialog opens, so both the dialog and the scroll position
        // are saved at recreation.
        list().setSelection(20);
        h.idle();
        controller.recreate();
        screen = controller.get();
        // The new screen has to reload its rows before the dialog and position can be checked.
        h.await(() -> screen.getListView().getCount() > 0);
        Dialog dialog = infoDialog();
        assertEquals("Remote Adan", h.shown(dialog, R.id.title_text));
        // The title bar still names the track that plays (row 0), not the row whose info is shown.
        assertEquals("Adan of Cairo", h.text(R.id.track_title));
        assertEquals(20, list().getFirstVisiblePosition());
    }

    @Test
    public void aboutFromTheOptionsMenuShowsTheAboutDialog() throws Exception {
        start();
        h.menu(R.id.about);
        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        assertEquals(screen.getString(R.string.about_dialog_title, screen.getString(R.string.app_name)),
                shadowOf((AlertDialog) about).getTitle().toString());
    }

    @Test
    public void ringtoneWithoutExternalStorageOnlyToasts() throws Exception {
        start();
        // Storage is unmounted after start, so the screen opened with it mounted and only this
        // request sees it gone.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        h.contextItem(0, R.string.audio_context_menu_alarm_sound);
        assertEquals(screen.getString(R.string.unable_to_set_no_external_storage, screen.getString(R.string.alarm_sound)),
                h.toast());
        // The refusal must leave the alarm default unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));
    }

    @Test
    @Config(qualifiers = "mcc999")
    public void recreationWhileAnAssetsInfoLoadsShowsItBeforeThePlaylistArrives() throws Exception {
        start();
        // The returned text must be row 0's packaged title, shown while the remote playlist is
        // still loading.
        assertEquals("Adan of Cairo", h.recreateWhileInfoLoads(0));
    }
}
