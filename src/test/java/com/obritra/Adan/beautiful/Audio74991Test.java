/*
 * Drives the Audio74991 screen under Robolectric through a ScreenHarness that starts the activity,
 * exposes the bound audio and cache services and answers HTTP requests on a local port. setUp
 * installs the request handler before every test. Each test then calls start or startRemote, acts
 * through harness clicks, menus and context items, and asserts on views, service state, toasts and
 * dialogs. Tests under the mcc999 qualifier expect a playlist expanded from the served list.m3u.
 * Default tests expect the packaged two-track list. listRequests is the one piece of state the
 * handler and the tests share.
 */
package com.obritra.Adan.beautiful;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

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

/** Audio74991 started from its manifest entry, with the real services bound and started. */
@RunWith(RobolectricTestRunner.class)
public class Audio74991Test {
    /**
     * Must match the port given to h.serve in setUp. The served playlist links back through BASE,
     * so URIs the tests build from it equal the ones the screen reads.
     */
    private static final String BASE = "http://127.0.0.1:18991";
    private final ScreenHarness h = new ScreenHarness();
    /**
     * A field rather than a local, because the handler lambda has to increment it. JUnit 4 builds
     * a new instance per test method, so every test starts counting at 0.
     */
    private int listRequests;
    private ActivityController<Audio74991> controller;
    private Audio74991 screen;

    @Before
    public void setUp() throws Exception {
        // Runs before any test starts the screen, so storage already reads as mounted on the
        // screen's first lifecycle call.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Picks one of three bodies by path. /list.m3u gets a two-entry playlist, /7.html gets a
        // status body, and every other path, such as /fajr.ogg, gets placeholder bytes.
        h.serve(18991, path -> {
            // Counts only exact /list.m3u requests; any other path adds 0. The refresh test relies
            // on this to tell the first expansion from the second.
            listRequests += path.equals("/list.m3u") ? 1 : 0;
            // The second entry's -1 duration is what makes item 1 a TrackType.STREAM in the
            // refresh test and a live stream in the ringtone refusal test.
            return (path.equals("/list.m3u") ? "#EXTM3U\n#EXTINF:120,Adan of Fajr\n" + BASE + "/fajr.ogg\n"
                    + "#EXTINF:-1,Adan radio\n" + BASE + "/radio\n" : path.equals("/7.html")
                    ? "<body>7,1,20,50,5,128,Adan of Isha</body>" : "OggS not really audio").getBytes("UTF-8");
        });
    }

    @After
    public void tearDown() {
        // Runs even when a test fails, so the server started in setUp is always stopped.
        h.stopServer();
    }

    private void start() throws Exception {
        // The controller is kept so the recreation test can recreate the same activity; screen
        // must be re-read from it afterwards.
        controller = h.start(Audio74991.class);
        screen = controller.get();
    }

    /** Starts the screen on the test overlay's expandable list and waits for its expansion. */
    private void startRemote() throws Exception {
        start();
        // The expanded playlist arrives after start returns. Without this wait, remote tests would
        // read a null playlist or an empty list.
        h.await(() -> screen.playlist != null);
    }

    private View view(int id) {
        return screen.findViewById(id);
    }

    private AlertDialog trackInfo() throws Exception {
        // Waits on the screen's own flag before reading the latest dialog. Read any earlier,
        // ShadowDialog could return no dialog or an older one.
        h.await(() -> screen.showingTrackInfo);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void opensWithItsTrackListBackgroundAndControls() throws Exception {
        start();
        ListView list = screen.getListView();
        // Default qualifier: only the two packaged tracks, in resource order.
        assertEquals(2, list.getCount());
        assertEquals("Adan of Asr", ((TextView) list.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());
        assertEquals("Adan of Maghrib", ((TextView) list.getChildAt(1).findViewById(android.R.id.text1)).getText().toString());
        assertNotNull(((ImageView) view(R.id.background_image)).getDrawable());
        // The harness's service instance must be the one the screen bound. The playlist object is
        // shared with the service, which is why later tests may read modes from either side.
        assertSame(h.audioService, screen.audioService);
        assertSame(screen.playlist, h.audioService.getPlaylist());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        assertEquals(View.GONE, view(R.id.pause).getVisibility());
        // With nothing playing, the seek bar is disabled and only the play button shows.
        assertFalse(view(R.id.seekbar).isEnabled());
    }

    @Test
    public void playsPausesSkipsAndStopsThroughTheService() throws Exception {
        start();
        h.play(0);
        assertEquals(PlayerState.Playing, h.audioService.getState());
        assertEquals("Adan of Asr", h.text(R.id.track_title));
        assertEquals(View.GONE, view(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        ListView list = screen.getListView();
        // Builds a fresh row from the adapter instead of reading a child view, so the bold style
        // reflects the adapter's current-track check.
        TextView current = list.getAdapter().getView(0, null, list).findViewById(android.R.id.text1);
        assertEquals(Typeface.BOLD, current.getTypeface().getStyle());

        h.click(R.id.pause);
        assertEquals(PlayerState.Paused, h.audioService.getState());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        h.click(R.id.play);
        assertEquals(PlayerState.Playing, h.audioService.getState());
        h.click(R.id.next);
        assertEquals("Adan of Maghrib", h.text(R.id.track_title));
        // After next from row 0, the playlist index is 1; prev then returns the service's
        // now-playing text to row 0.
        assertEquals(1, screen.playlist.getCurrentIndex());
        h.click(R.id.prev);
        assertEquals("Adan of Asr", h.audioService.getNowPlayingText());

        h.menu(R.id.stop);
        assertEquals(PlayerState.Stopped, h.audioService.getState());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        // Stop through the options menu clears the title to an empty string and brings back the
        // play button.
        assertEquals("", h.text(R.id.track_title));
    }

    @Test
    public void seekBarSeeksAndTheTimeBlinksWhilePaused() throws Exception {
        start();
        h.play(1);
        SeekBar bar = (SeekBar) view(R.id.seekbar);
        assertTrue(bar.isEnabled());
        // 10000 and "0:10" describe the same duration: the bar's max is in milliseconds, 10000 ms
        // = 0:10.
        assertEquals(10000, bar.getMax());
        assertEquals("0:10", h.text(R.id.time_total));
        h.seek(4000);
        // A 500 ms tolerance absorbs playback moving on after the seek; 4000 ms shows as "0:04".
        assertEquals(4000, h.audioService.getPosition(), 500);
        assertEquals("0:04", h.text(R.id.time_current));

        h.click(R.id.pause);
        View time = view(R.id.time_current);
        // While paused, the current time blinks: hidden after 500 ms, shown again after the next
        // 500 ms.
        h.idleFor(500);
        assertEquals(View.INVISIBLE, time.getVisibility());
        h.idleFor(500);
        assertEquals(View.VISIBLE, time.getVisibility());
        h.click(R.id.play);
        h.idleFor(500);
        // Once play resumes, the blinking stops, so the time stays visible across what would have
        // been a hidden phase.
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void shuffleAndRepeatFromTheIndicatorsAndTheMenu() throws Exception {
        start();
        // One click on the indicator box shows a toast, switches the service to SHUFFLE and swaps
        // the icon.
        h.click(R.id.indicator_shuffle_box);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), h.toast());
        assertEquals(PlayOrder.SHUFFLE, h.audioService.getPlaylistMode());
        assertEquals(R.drawable.ic_indicator_shuffle_on, h.image(R.id.indicator_shuffle));
        h.cycleRepeat(() -> h.audioService.getRepeatMode());

        // These menu items set a mode directly instead of toggling it. The asserts read through
        // screen.playlist, which is the service's own playlist.
        h.menu(R.id.repeat_mode_all);
        assertEquals(RepeatMode.ALL_TRACKS, screen.playlist.getRepeatMode());
        assertEquals(R.drawable.ic_indicator_repeat_all, h.image(R.id.indicator_repeat));
        h.menu(R.id.shuffle_mode_off);
        assertEquals(PlayOrder.SEQUENTIAL, screen.playlist.getPlaylistMode());
        assertEquals(R.drawable.ic_indicator_shuffle_off, h.image(R.id.indicator_shuffle));
    }

    @Test
    public void trackInfoShowsThePackagedTracksTags() throws Exception {
        DataSource source = h.asset("Audio74991/adan_1.ogg");
        // Metadata is registered on the asset's data source before start, so the retriever returns
        // it when the dialog loads the tags. No album is registered, and a packaged track has no
        // server status, so both views stay null.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Muezzin");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2016");
        start();
        h.contextItem(0, R.string.audio_context_menu_track_info);
        AlertDialog dialog = trackInfo();
        assertEquals("Adan of Asr", h.shown(dialog, R.id.title_text));
        assertEquals("Muezzin", h.shown(dialog, R.id.artist_text));
        assertEquals("2016", h.shown(dialog, R.id.year_text));
        assertNull(h.shown(dialog, R.id.album_text));
        assertNull(h.shown(dialog, R.id.shoutcast_text));
    }

    @Test
    @Config(qualifiers = "mcc999")
    public void trackInfoOfARemoteFile() throws Exception {
        // The key must equal BASE + "/fajr.ogg" with an empty header map, which is the URI the
        // served playlist gives row 0.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(BASE + "/fajr.ogg", new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "Adhan collection");
        startRemote();
        h.contextItem(0, R.string.audio_context_menu_track_info);
        AlertDialog dialog = trackInfo();
        assertEquals("Adan of Fajr", h.shown(dialog, R.id.title_text));
        assertEquals("Adhan collection", h.shown(dialog, R.id.album_text));
        assertEquals("The call to prayer: Adan of Asr.", h.shown(dialog, R.id.description_text));
    }

    @Test
    @Config(qualifiers = "mcc999")
    public void trackInfoOfALiveStreamShowsItsServersStatus() throws Exception {
        startRemote();
        h.contextItem(1, R.string.audio_context_menu_track_info);
        AlertDialog dialog = trackInfo();
        String newLine = System.getProperty("line.separator");
        // The stream's title is joined as stream name, blank line, then the text after the last
        // comma of the served /7.html body.
        assertEquals("Adan radio" + newLine + newLine + "Adan of Isha", h.shown(dialog, R.id.title_text));
        assertTrue(h.shown(dialog, R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));
        // The bitrate line must carry 128, the value in the served status body.
        assertTrue(h.shown(dialog, R.id.shoutcast_text).contains(screen.getString(R.string.metadata_bitrate, 128)));
        assertNull(h.shown(dialog, R.id.artist_text));
    }

    @Test
    public void ringtoneNotificationAndAlarmReachSetRingtoneService() throws Exception {
        start();
        // Parallel arrays: entry i sets RingtoneManager type i.
        int[] entries = {R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound,
                R.string.audio_context_menu_alarm_sound};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int i = 0; i < 3; i++) {
            h.contextItem(1, entries[i]);
            int type = types[i];
            // The default URI is set asynchronously, so each iteration waits for it before
            // querying the title row it points to.
            h.await(() -> RingtoneManager.getActualDefaultRingtoneUri(h.app, type) != null);
            Cursor row = h.app.getContentResolver().query(RingtoneManager.getActualDefaultRingtoneUri(h.app, type),
                    new String[] {MediaStore.MediaColumns.TITLE}, null, null, null);
            assertTrue(row.moveToFirst());
            assertEquals("Adan of Maghrib", row.getString(0));
            row.close();
        }
    }

    @Test
    @Config(qualifiers = "mcc999")
    public void aLiveStreamIsRefusedAsRingtone() throws Exception {
        // Row 1 of the remote list is the -1-duration stream. It is refused with a toast, and no
        // service is started for it.
        startRemote();
        h.contextItem(1, R.string.audio_context_menu_ringtone);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.ringtone)), h.toast());
        assertNull(shadowOf(h.app).peekNextStartedService());
    }

    @Test
    public void shareCarriesTheListeningToTextOfTheCurrentTrack() throws Exception {
        start();
        h.play(1);
        h.menu(R.id.share);
        // The share intent carries the playing track (row 1), not a selected row.
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(screen.getString(R.string.listening_to, "Adan of Maghrib"), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void goesToTheCurrentTrack() throws Exception {
        start();
        h.menu(R.id.goto_current_track);
        // With nothing played yet, only a toast appears. After play(1), the selection is moved to
        // 0 so the menu's jump back to 1 can be seen.
        assertEquals(screen.getString(R.string.no_current_track), h.toast());
        h.play(1);
        screen.getListView().setSelection(0);
        h.menu(R.id.goto_current_track);
        assertEquals(1, screen.getListView().getSelectedItemPosition());
    }

    @Test
    @Config(qualifiers = "mcc999")
    public void refreshExpandsThroughThePlaylistManagerAndTheSpinnerFollows() throws Exception {
        startRemote();
        // startRemote's expansion fetched the list once. The refresh below must fetch it a second
        // time.
        assertEquals(1, listRequests);
        assertEquals(2, screen.getListView().getCount());
        assertEquals(TrackType.STREAM, screen.playlist.getItem(1).getType());
        assertFalse(h.spinning());

        assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
        // The spinner shows as soon as refresh is clicked and clears only when the new expansion
        // ends.
        assertTrue(h.spinning());
        h.await(() -> !h.spinning());
        assertEquals(2, listRequests);
        assertEquals("Adan of Fajr", screen.playlist.getItem(0).getTitle());
    }

    @Test
    @Config(qualifiers = "mcc999")
    public void cacheEntriesReachTheBoundCacheService() throws Exception {
        startRemote();
        assertSame(h.cacheService, screen.audioCacheService);
        String uri = BASE + "/fajr.ogg";
        h.contextItem(0, R.string.audio_context_menu_download);
        // The download completes asynchronously. Both the service's state and the screen's view of
        // it are awaited, since the screen learns of it separately.
        h.await(() -> h.cacheService.isCached(uri));
        h.await(() -> screen.isTrackCached(uri));

        h.contextItem(0, R.string.audio_context_menu_delete_download);
        h.await(() -> !h.cacheService.isCached(uri));
        // Deleting the download also removes the file at the cache path.
        assertFalse(new File(h.cacheService.getFilePath(uri)).exists());
        // the cache refresh follows the player: the playing remote file is marked as streaming
        h.play(0);
        h.await(() -> h.cacheService.getStatus(uri) == CacheState.STREAMING);
    }

    @Test
    public void recreationKeepsTheTrackInfoDialogStatusTextAndListPosition() throws Exception {
        // The state to survive recreation: row 1 playing, the list selected on it, and the info
        // dialog for row 0 open.
        start();
        h.play(1);
        h.menu(R.id.goto_current_track);
        h.contextItem(0, R.string.audio_context_menu_track_info);
        trackInfo();

        controller.recreate();
        // The harness is idled before the screen is re-read, so the recreated activity has
        // restored the dialog and the list.
        h.idle();
        screen = controller.get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Adan of Asr", h.shown(dialog, R.id.title_text));
        assertEquals("Adan of Maghrib", h.text(R.id.track_title));
        assertEquals(1, screen.getListView().getSelectedItemPosition());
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
    @Config(qualifiers = "mcc999")
    public void skippingWithoutAPlaylistShowsItsToast() throws Exception {
        // Set before start, so the very first playlist request fails. The screen then records
        // ERROR_EXPANDING and keeps a null playlist, and next reports that no playlist exists.
        h.status = 404;
        start();
        h.await(() -> Audio74991_PlaylistManager.readStatus(screen) == PlaylistStatus.ERROR_EXPANDING);
        assertNull(screen.playlist);
        h.click(R.id.next);
        assertEquals(screen.getString(R.string.error_no_playlist), h.toast());
    }

    @Test
    @Config(qualifiers = "mcc996")
    public void recreationWhileAnAssetsInfoLoadsShowsItBeforeThePlaylistArrives() throws Exception {
        startRemote();
        // Under mcc996, the harness's recreateWhileInfoLoads must still return row 0's packaged
        // title, which is shown before any playlist arrives.
        assertEquals("Adan of Asr", h.recreateWhileInfoLoads(0));
    }
}
