/*
 * Drives the Audio74995 screen through ScreenHarness h and checks what it shows against the
 * AudioService state that h exposes. Each test builds a fresh harness in setUp, opens the screen
 * with open or openRemote, acts through h (clicks, menu and context items, seeks) and asserts on
 * views, toasts, dialogs and service state. Tests marked mcc999 serve the remote list, a SHOUTcast
 * status page and an audio file from a loopback server on port 18995. They wait for the playlist
 * manager to reach SAVED before touching rows. tearDown stops the server after every test,
 * including tests that never started one.
 */
package com.obritra.Adan.beautiful;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** Audio74995 as the app starts it; under mcc999 its remote tracks come from a loopback server. */
@RunWith(RobolectricTestRunner.class)
public class Audio74995Test {
    /**
     * Base of every remote URI the tests build; its port must match the one given to h.serve in
     * openRemote, or the tag and cache keys built from it name no served file.
     */
    private static final String REMOTE = "http://127.0.0.1:18995/";
    private ScreenHarness h;
    private AudioService audio;
    private ActivityController<Audio74995> controller;
    private Audio74995 screen;

    @Before
    public void setUp() {
        // A new harness for each test, so no dialog, toast or service state carries over from
        // another test.
        h = new ScreenHarness();
        audio = h.audioService;
    }

    @After
    public void tearDown() {
        h.stopServer();
    }

    /**
     * The controller is kept so that a test can recreate the screen and then read the new instance
     * from it.
     */
    private void open() throws Exception {
        controller = h.start(Audio74995.class);
        screen = controller.get();
    }

    /** Serves the remote tracks and opens the screen once the manager has expanded and saved its list. */
    private void openRemote() throws Exception {
        // Three paths are answered. The m3u holds two entries, Adan of Makkah (10 s, relative
        // adan.ogg) and Adan Radio (length -1, the live one). /7.html returns the status line
        // whose last field becomes the live title. Every other path, adan.ogg included, returns
        // the packaged ogg, so a download has the asset's exact length.
        h.serve(18995, path -> path.equals("/list.m3u") ? "#EXTM3U\n#EXTINF:10,Adan of Makkah\nadan.ogg\n#EXTINF:-1,Adan Radio\nlive\n".getBytes()
                : path.equals("/7.html") ? "<html><body>12,1,40,100,9,128,Muezzin - Fajr</body></html>".getBytes()
                : Files.readAllBytes(Paths.get("src/main/assets/Audio74995/adan_1.ogg")));
        open();
        // Both conditions are needed, because the list can be saved while the spinner still runs;
        // the three rows are the packaged track at 0 and the two m3u entries at 1 and 2.
        h.await(() -> Audio74995_PlaylistManager.readStatus(screen) == PlaylistStatus.SAVED && !h.spinning());
        assertEquals(3, screen.getListAdapter().getCount());
    }

    /**
     * True only when play is visible and pause is gone, so both buttons showing counts as a
     * failure.
     */
    private boolean playShown() {
        return screen.findViewById(R.id.play).getVisibility() == View.VISIBLE
                && screen.findViewById(R.id.pause).getVisibility() == View.GONE;
    }

    private Dialog trackInfo(int position) throws Exception {
        h.contextItem(position, R.string.audio_context_menu_track_info);
        // Waiting on the screen's flag first keeps the latest dialog from being one left over from
        // an earlier step.
        h.await(() -> screen.showingTrackInfo);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void opensWithItsTrackListBackgroundAndControls() throws Exception {
        open();
        String[] titles = screen.getResources().getStringArray(R.array.Audio74995_track_titles);
        // The row count must equal the title array exactly, so a track added to the list without a
        // title, or a title without a track, fails here.
        assertEquals(titles.length, screen.getListAdapter().getCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], h.text(h.row(i), android.R.id.text1));
        }
        assertEquals(R.drawable.audio74995_background_image, h.image(R.id.background_image));
        assertTrue(playShown());
        assertTrue(screen.findViewById(R.id.seekbar).isShown());
        // The screen's playlist must be the one handed to the service, which is what the play
        // controls act on.
        assertEquals(screen.playlist, audio.getPlaylist());
    }

    @Test
    public void playsPausesSkipsAndStopsFollowingTheService() throws Exception {
        open();
        // Playing row 0 has to flip the controls to pause and make that row bold.
        h.play(0);
        assertEquals(PlayerState.Playing, audio.getState());
        assertFalse(playShown());
        assertTrue(h.bold(0));
        h.click(R.id.pause);
        assertEquals(PlayerState.Paused, audio.getState());
        assertTrue(playShown());
        h.click(R.id.play);
        assertEquals(PlayerState.Playing, audio.getState());
        // Next from row 0 goes to row 1, and the bold marker moves with it.
        h.click(R.id.next);
        assertEquals("Adan of Al-Aqsa", h.text(R.id.track_title));
        assertTrue(h.bold(1));
        assertFalse(h.bold(0));
        h.click(R.id.prev);
        assertTrue(h.bold(0));
        // Stop must reset the elapsed time to 0:00 as well as show play again.
        h.menu(R.id.stop);
        assertEquals(PlayerState.Stopped, audio.getState());
        assertTrue(playShown());
        assertEquals("0:00", h.text(R.id.time_current));
    }

    @Test
    public void seekBarSeeksAndTimeBlinksWhilePaused() throws Exception {
        open();
        h.play(0);
        // 4000 ms is allowed 500 ms either way, because the player lands near the seek point
        // rather than on it.
        h.seek(4000);
        assertEquals(4000, audio.getPosition(), 500);
        assertEquals("0:04", h.text(R.id.time_current));
        // The packaged track is 10 s long, so the total reads 0:10.
        assertEquals("0:10", h.text(R.id.time_total));
        h.click(R.id.pause);
        View time = screen.findViewById(R.id.time_current);
        // While paused the elapsed time blinks on a 500 ms half period: invisible after the first
        // 500 ms, visible again after the next.
        h.idleFor(500);
        assertEquals(View.INVISIBLE, time.getVisibility());
        h.idleFor(500);
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void shuffleAndRepeatFromIndicatorsAndMenu() throws Exception {
        open();
        // The indicator box toggles shuffle and toasts each state; two clicks bring it back to
        // sequential.
        h.click(R.id.indicator_shuffle_box);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), h.toast());
        assertEquals(PlayOrder.SHUFFLE, audio.getPlaylistMode());
        assertEquals(R.drawable.ic_indicator_shuffle_on, h.image(R.id.indicator_shuffle));
        h.click(R.id.indicator_shuffle_box);
        assertEquals(screen.getString(R.string.audio_shuffle_is_off), h.toast());
        assertEquals(PlayOrder.SEQUENTIAL, audio.getPlaylistMode());
        assertEquals(R.drawable.ic_indicator_shuffle_off, h.image(R.id.indicator_shuffle));
        h.cycleRepeat(() -> audio.getRepeatMode());
        // The menu sets the repeat mode directly, whatever state cycleRepeat left it in.
        h.menu(R.id.repeat_mode_all);
        assertEquals(RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        assertEquals(R.drawable.ic_indicator_repeat_all, h.image(R.id.indicator_repeat));
        h.menu(R.id.shuffle_mode_on);
        assertEquals(PlayOrder.SHUFFLE, audio.getPlaylistMode());
        assertEquals(R.drawable.ic_indicator_shuffle_on, h.image(R.id.indicator_shuffle));
    }

    @Test
    public void trackInfoShowsThePackagedTracksTags() throws Exception {
        // Robolectric reads no tags from the file: the asset's descriptor is given these.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Muezzin");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Madinah");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_YEAR, "2016");
        open();
        Dialog info = trackInfo(0);
        assertEquals("Adan of Madinah", h.text(info, R.id.title_text));
        assertEquals("Muezzin", h.text(info, R.id.artist_text));
        assertEquals("Madinah", h.text(info, R.id.album_text));
        assertEquals("2016", h.text(info, R.id.year_text));
        assertEquals("The call to prayer: Adan of Madinah.", h.text(info, R.id.description_text));
        // A packaged track has no stream status, so the SHOUTcast section is hidden.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_heading).getVisibility());
    }

    @Test
    @Config(qualifiers = "mcc999")
    public void trackInfoOfARemoteFile() throws Exception {
        // The tags are keyed by the URL with an empty header map; the screen must open the remote
        // file with an equal source for the artist to appear.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(REMOTE + "adan.ogg", new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Muezzin of Makkah");
        openRemote();
        Dialog info = trackInfo(1);
        assertEquals("Adan of Makkah", h.text(info, R.id.title_text));
        assertEquals("Muezzin of Makkah", h.text(info, R.id.artist_text));
        ((AlertDialog) info).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        h.idle();
        assertFalse(screen.showingTrackInfo);
    }

    @Test
    @Config(qualifiers = "mcc999")
    public void trackInfoOfALiveStream() throws Exception {
        openRemote();
        Dialog info = trackInfo(2);
        String eol = System.getProperty("line.separator");
        // The live title is the playlist title, a blank line, then the song from the status page,
        // joined with the platform line separator.
        assertEquals("Adan Radio" + eol + eol + "Muezzin - Fajr", h.text(info, R.id.title_text));
        assertTrue(h.text(info, R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online) + eol));
        assertEquals(View.GONE, info.findViewById(R.id.artist_heading).getVisibility());
    }

    @Test
    @Config(qualifiers = "mcc999")
    public void ringtoneNotificationAndAlarmReachSetRingtoneServiceButNotForALiveStream() throws Exception {
        // External storage must read as mounted, or the ringtone items only toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        openRemote();
        int[] items = {R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound, R.string.audio_context_menu_alarm_sound};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        // items and types are paired by index, and each default URI must become non-null before
        // the next item is tried.
        for (int i = 0; i < types.length; i++) {
            int type = types[i];
            h.contextItem(0, items[i]);
            h.await(() -> RingtoneManager.getActualDefaultRingtoneUri(screen, type) != null);
        }
        // The live row is refused with a toast naming the sound kind, and no copy is attempted.
        h.contextItem(2, R.string.audio_context_menu_alarm_sound);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)), h.toast());
    }

    @Test
    public void shareCarriesTheListeningToText() throws Exception {
        open();
        h.play(0);
        h.menu(R.id.share);
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The options menu share uses the current track, while the context share below uses the
        // chosen row even though another one plays.
        assertEquals(screen.getString(R.string.listening_to, "Adan of Madinah"), send.getStringExtra(Intent.EXTRA_TEXT));
        h.contextItem(1, R.string.audio_context_menu_share);
        send = shadowOf(screen).getNextStartedActivity();
        assertEquals(screen.getString(R.string.listening_to, "Adan of Al-Aqsa"), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void goesToTheCurrentTrack() throws Exception {
        open();
        h.menu(R.id.goto_current_track);
        // Before anything plays, the menu item only toasts; after playing row 1 it selects that
        // row.
        assertEquals(screen.getString(R.string.no_current_track), h.toast());
        h.play(1);
        h.menu(R.id.goto_current_track);
        assertEquals(1, screen.getListView().getSelectedItemPosition());
    }

    @Test
    @Config(qualifiers = "mcc999")
    public void refreshExpandsThroughThePlaylistManagerWithTheSpinner() throws Exception {
        openRemote();
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // The refresh menu item has to start the manager with the EXPAND action.
        assertEquals("com.obritra.Adan.beautiful.Audio74995.PlaylistManager.action.EXPAND",
                shadowOf(h.app).peekNextStartedService().getAction());
        // Only after the main looper idles is the spinner shown.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(h.spinning());
        h.await(() -> !h.spinning());
        // Refreshing replaces the list rather than appending, so the count stays at 3.
        assertEquals(3, screen.getListAdapter().getCount());
    }

    @Test
    @Config(qualifiers = "mcc999")
    public void cacheItemsReachTheBoundCacheServiceForARemoteFile() throws Exception {
        openRemote();
        String uri = REMOTE + "adan.ogg";
        h.contextItem(1, R.string.audio_context_menu_download);
        h.await(() -> h.cacheService.isCached(uri));
        // The downloaded file must match the asset byte for byte in length, because the server
        // returns the asset for adan.ogg.
        assertEquals(new File("src/main/assets/Audio74995/adan_1.ogg").length(), new File(h.cacheService.getFilePath(uri)).length());
        h.contextItem(1, R.string.audio_context_menu_delete_download);
        // Deleting removes the file itself, not just its cached status.
        h.await(() -> !new File(h.cacheService.getFilePath(uri)).exists());
        h.play(1); // the cache refresh follows the player: the playing remote file is marked as streaming
        h.await(() -> h.cacheService.getStatus(uri) == CacheState.STREAMING);
    }

    @Test
    public void recreationKeepsTrackInfoStatusAndListPosition() throws Exception {
        open();
        h.play(1);
        h.menu(R.id.goto_current_track);
        trackInfo(0);
        controller.recreate();
        h.idle();
        screen = controller.get();
        // After recreation the info dialog must come back showing row 0, the title bar must still
        // show row 1 and the selection must stay on row 1.
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Adan of Madinah", h.text(info, R.id.title_text));
        assertEquals("Adan of Al-Aqsa", h.text(R.id.track_title));
        assertEquals(1, screen.getListView().getSelectedItemPosition());
    }

    @Test
    public void aboutFromTheOptionsMenu() throws Exception {
        open();
        h.menu(R.id.about);
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(about.isShowing());
        // The title is the about string formatted with the app name.
        assertEquals(screen.getString(R.string.about_dialog_title, screen.getString(R.string.app_name)), shadowOf(about).getTitle());
    }

    @Test
    @Config(qualifiers = "mcc999")
    public void skippingBeforeThePlaylistHasLoadedShowsNoPlaylist() throws Exception {
        // No server is started here, so the remote list cannot have loaded when next is clicked,
        // and the screen toasts instead of skipping.
        open();
        screen.findViewById(R.id.next).performClick();
        assertEquals(screen.getString(R.string.error_no_playlist), h.toast());
    }

    @Test
    @Config(qualifiers = "mcc999")
    public void recreationWhileAnAssetsInfoLoadsShowsItBeforeThePlaylistArrives() throws Exception {
        openRemote();
        // The value compared is row 0's packaged title, which has to appear while the remote
        // playlist is still loading.
        assertEquals("Adan of Madinah", h.recreateWhileInfoLoads(0));
    }
}
