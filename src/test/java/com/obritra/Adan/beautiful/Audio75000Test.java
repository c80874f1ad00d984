/*
 * Drives the Audio75000 screen end to end under Robolectric: each test starts it, acts through its
 * list rows, buttons, options menu and context menu, and checks the views against the bound audio
 * and cache services kept by the ScreenHarness in h. Before every test a handler on port 18000
 * serves three answers: the packaged adan_1.ogg for /adan.ogg, a one-line page for /7.html, and a
 * two-entry M3U for any other path. Under the mcc999 qualifier the screen expands that M3U into a
 * three-item playlist: the packaged track, the remote file and the stream. The private helpers
 * build fresh menus and pick items so each test can reuse them in any order.
 */
package com.obritra.Adan.beautiful;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;

import java.io.File;
import java.nio.file.Files;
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
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Audio75000 started from its manifest entry with the real services; under mcc999 its second
 * track is a remote .m3u that a loopback server serves with a remote file and a live stream.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio75000Test {
    /**
     * Base URL of the handler below. The M3U's relative entries resolve against it, so the refresh
     * test expects REMOTE + "radio" as item 2.
     */
    private static final String REMOTE = "http://127.0.0.1:18000/";
    private ScreenHarness h;
    private ActivityController<Audio75000> controller;
    private Audio75000 screen;
    /**
     * Written from the serving thread and read on the test thread, hence volatile. It counts only
     * /list.m3u requests, so the refresh test can see one fetch at start and a second one after
     * refresh.
     */
    private volatile int listRequests;

    @Before
    public void startServer() throws Exception {
        h = new ScreenHarness();
        // The handler answers by path alone. Any path other than /adan.ogg and /7.html gets the
        // M3U, whose -1 duration marks "radio" as a stream of unknown length.
        h.serve(18000, path -> {
            listRequests += path.equals("/list.m3u") ? 1 : 0;
            // The /7.html body carries the bitrate 128 and the title "Muezzin - Adan" that
            // trackInfoOfALiveStream expects in the dialog.
            return path.equals("/adan.ogg") ? Files.readAllBytes(new File("src/main/assets/Audio75000/adan_1.ogg").toPath())
                    : path.equals("/7.html") ? "<html><body>12,1,40,100,9,128,Muezzin - Adan</body></html>".getBytes()
                    : "#EXTM3U\n#EXTINF:10,Remote Adan\nadan.ogg\n#EXTINF:-1,Radio Adan\nradio\n".getBytes();
        });
    }

    @After
    public void stopServer() {
        h.stopServer();
        // Clears the file-descriptor transform and the metadata registered under DataSource keys,
        // so the next test starts without them.
        DataSource.reset();
    }

    private void start() throws Exception {
        controller = h.start(Audio75000.class);
        screen = controller.get();
    }

    /** Starts the screen on the remote list and waits for its expansion. */
    private void startRemote() throws Exception {
        start();
        // Three items means the M3U entry has been replaced by its two tracks: index 0 is the
        // packaged track, 1 is adan.ogg and 2 is the radio stream.
        h.await(() -> screen.playlist != null && screen.playlist.size() == 3);
    }

    /**
     * Builds a new menu on each call and runs both create and prepare, so checked states and the
     * refresh action view reflect the screen's current state rather than a stale menu.
     */
    private Menu options() {
        MenuBuilder menu = new MenuBuilder(screen);
        screen.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        screen.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        return menu;
    }

    private Menu select(int id) throws Exception {
        Menu menu = options();
        // The item comes from a menu just built by options(), so a missing id gives a null item
        // rather than a failure here.
        screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(id));
        h.idle();
        return menu;
    }

    /** The row's context-menu item with this title, or one of the given group for the cache items. */
    private void context(int position, int title, int group) throws Exception {
        // Builds the context menu for one row the way a long press would, with the position used
        // both as the position and as the row id.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ListView list = screen.getListView();
        screen.onCreateContextMenu(menu, list, new AdapterView.AdapterContextMenuInfo(list, position, position));
        // For the cache items the test adds its own item in the given group, with the row position
        // as its item id, instead of searching for one by title. A non-null result skips the loop
        // below.
        MenuItem chosen = group != 0 ? menu.add(group, position, 0, "") : null;
        // The loop has no bound: if no item's title matches the string resource, getItem runs past
        // the last item and the test fails there.
        for (int i = 0; chosen == null; i++) {
            if (menu.getItem(i).getTitle().equals(screen.getString(title))) chosen = menu.getItem(i);
        }
        screen.onContextItemSelected(chosen);
        h.idle();
    }

    private Dialog trackInfo() throws Exception {
        // Both conditions are needed. The screen's flag tells that it considers the dialog open,
        // and the latest dialog being shown tells that the window is actually up, which matters
        // after recreation.
        h.await(() -> screen.showingTrackInfo && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void opensWithItsTracksBackgroundAndControls() throws Exception {
        start();
        String[] titles = screen.getResources().getStringArray(R.array.Audio75000_track_titles);
        ListView list = screen.getListView();
        // The row count and every row's text1 must match the Audio75000_track_titles array one to
        // one, in order.
        assertEquals(titles.length, list.getAdapter().getCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], h.text(list.getAdapter().getView(i, null, list), android.R.id.text1));
        }
        BitmapDrawable background = (BitmapDrawable) ((ImageView) screen.findViewById(R.id.background_image)).getDrawable();
        assertEquals(R.drawable.audio75000_background_image, shadowOf(background.getBitmap()).getCreatedFromResId());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
        assertFalse(screen.findViewById(R.id.seekbar).isEnabled());
        // The screen and the service must agree on the playlist as soon as the screen has started,
        // before anything is played.
        assertTrue(h.audioService.getPlaylist().matches(screen.playlist));
    }

    @Test
    public void playsPausesSkipsAndStopsFollowingTheService() throws Exception {
        start();
        h.play(1);
        assertTrue(h.audioService.isPlaying());
        assertEquals(1, h.audioService.getPlaylist().getCurrentIndex());
        assertEquals("Adan of Medina Dusk", h.text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        ListView list = screen.getListView();
        TextView row = (TextView) list.getAdapter().getView(1, null, list).findViewById(android.R.id.text1);
        // The playing row is shown in bold. Row 1 is checked because h.play(1) made it current.
        assertEquals(Typeface.BOLD, row.getTypeface().getStyle());

        h.click(R.id.pause);
        assertTrue(h.audioService.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        h.click(R.id.play);
        assertTrue(h.audioService.isPlaying());
        // From index 1, prev goes to row 0's title and next returns to index 1 with playback still
        // running.
        h.click(R.id.prev);
        assertEquals("Adan of Mecca Dawn", h.text(R.id.track_title));
        h.click(R.id.next);
        assertEquals(1, h.audioService.getPlaylist().getCurrentIndex());
        assertTrue(h.audioService.isPlaying());

        select(R.id.stop);
        assertTrue(h.audioService.isStopped());
        // After stop the title view is emptied and the play button is shown again.
        assertEquals("", h.text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void seekBarSeeksAndTheTimeBlinksWhilePaused() throws Exception {
        start();
        h.play(0);
        // The packaged track lasts 10 seconds, so the total reads "0:10" and the seek bar's max is
        // 10000 in milliseconds.
        assertEquals("0:10", h.text(R.id.time_total));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(10000, seekBar.getMax());
        h.seek(4000);
        // Allows 500 ms either way, because the service position keeps moving after the seek.
        assertEquals(4000, h.audioService.getPosition(), 500);
        assertEquals("0:04", h.text(R.id.time_current));

        h.click(R.id.pause);
        View time = screen.findViewById(R.id.time_current);
        // While paused the current time blinks on a 500 ms cycle: hidden after the first half
        // second and shown again after the next.
        h.idleFor(500);
        assertEquals(View.INVISIBLE, time.getVisibility());
        h.idleFor(500);
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void shuffleAndRepeatFromIndicatorsAndMenu() throws Exception {
        start();
        h.click(R.id.indicator_shuffle_box);
        assertEquals(PlayOrder.SHUFFLE, h.audioService.getPlaylistMode());
        assertEquals(R.drawable.ic_indicator_shuffle_on, h.image(R.id.indicator_shuffle));
        // Turning shuffle on from the indicator updates the service, swaps the icon and shows a
        // toast. Turning it off through the menu item reverts the playlist mode and the icon.
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), h.toast());
        select(R.id.shuffle_mode_off);
        assertEquals(PlayOrder.SEQUENTIAL, screen.playlist.getPlaylistMode());
        assertEquals(R.drawable.ic_indicator_shuffle_off, h.image(R.id.indicator_shuffle));

        h.cycleRepeat(() -> h.audioService.getRepeatMode());
        select(R.id.repeat_mode_all);
        assertEquals(RepeatMode.ALL_TRACKS, screen.playlist.getRepeatMode());
        // A menu rebuilt after the choice shows the repeat item checked, so onPreparePanel reads
        // the mode back.
        assertTrue(options().findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void trackInfoShowsAPackagedTracksTags() throws Exception {
        // Packaged assets are opened by file descriptor. This maps every descriptor to the key
        // "asset", so the tags added below are returned for whichever asset the dialog reads.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Muezzin");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_YEAR, "2016");
        start();
        context(0, R.string.audio_context_menu_track_info, 0);
        Dialog dialog = trackInfo();
        assertEquals("Adan of Mecca Dawn", h.text(dialog, R.id.title_text));
        assertEquals("Muezzin", h.text(dialog, R.id.artist_text));
        assertEquals("2016", h.text(dialog, R.id.year_text));
        // No album tag is registered, so the album line is hidden rather than shown empty.
        assertEquals(View.GONE, dialog.findViewById(R.id.album_text).getVisibility());
        assertEquals("The call to prayer: Adan of Mecca Dawn.", h.text(dialog, R.id.description_text));
    }

    @Test
    @Config(qualifiers = "mcc999")
    public void trackInfoOfARemoteFile() throws Exception {
        // The key pairs the remote URL with an empty header map. Only the album is registered, and
        // that is the field checked.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(REMOTE + "adan.ogg", new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "Adan Live");
        startRemote();
        context(1, R.string.audio_context_menu_track_info, 0);
        assertEquals("Adan Live", h.text(trackInfo(), R.id.album_text));
    }

    @Test
    @Config(qualifiers = "mcc999")
    public void trackInfoOfALiveStream() throws Exception {
        startRemote();
        context(2, R.string.audio_context_menu_track_info, 0);
        Dialog dialog = trackInfo();
        // For a stream the title joins the M3U name and the now-playing title from /7.html with
        // two line separators.
        assertEquals("Radio Adan" + System.lineSeparator() + System.lineSeparator() + "Muezzin - Adan", h.text(dialog, R.id.title_text));
        assertTrue(h.text(dialog, R.id.shoutcast_text).endsWith(screen.getString(R.string.metadata_bitrate, 128)));
    }

    @Test
    @Config(qualifiers = "mcc999")
    public void ringtoneReachesSetRingtoneServiceAndALiveStreamIsRefused() throws Exception {
        // External storage is marked as mounted before the screen starts, ahead of the ringtone
        // and alarm requests on row 0.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        startRemote();
        context(0, R.string.audio_context_menu_ringtone, 0);
        h.await(() -> RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE) != null);
        context(0, R.string.audio_context_menu_alarm_sound, 0);
        h.await(() -> RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM) != null);

        // Row 2 is the live stream. It is refused with a toast naming the sound type, and the
        // notification default is left unset.
        context(2, R.string.audio_context_menu_notification_sound, 0);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.notification_sound)), h.toast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void shareCarriesListeningToTheCurrentTrack() throws Exception {
        start();
        h.play(1);
        select(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text wraps the title of the track made current by h.play(1).
        assertEquals(screen.getString(R.string.listening_to, "Adan of Medina Dusk"), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void goesToTheCurrentTrack() throws Exception {
        start();
        select(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), h.toast());
        h.play(1);
        // Moving the selection away first and clearing earlier toasts makes the later assertions
        // show that the menu item moved the selection, with no toast this time.
        screen.getListView().setSelection(0);
        ShadowToast.reset();
        select(R.id.goto_current_track);
        assertEquals(1, screen.getListView().getSelectedItemPosition());
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    @Config(qualifiers = "mcc999")
    public void refreshExpandsThroughThePlaylistManagerWithTheSpinner() throws Exception {
        startRemote();
        assertEquals(1, listRequests);
        Menu menu = options();
        screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.refresh));
        // The refresh item shows an action view while the list is being expanded again. It is
        // cleared when expansion ends, which is what the await waits for.
        assertNotNull(menu.findItem(R.id.refresh).getActionView());
        h.await(() -> menu.findItem(R.id.refresh).getActionView() == null);
        assertEquals(2, listRequests);
        assertEquals(REMOTE + "radio", screen.playlist.getUri(2));
        assertEquals(PlaylistStatus.SAVED, Audio75000_PlaylistManager.getStatus(screen));
    }

    @Test
    @Config(qualifiers = "mcc999")
    public void cacheItemsReachTheBoundCacheService() throws Exception {
        startRemote();
        String uri = screen.playlist.getUri(1);
        // The screen must be bound to the same cache service instance that the harness exposes, or
        // the status checks below would read a different cache.
        assertSame(h.cacheService, screen.audioCacheService);
        // Group 12 is expected to end with the row's URI downloaded, and group 19 with it no
        // longer cached.
        context(1, 0, 12);
        h.await(() -> h.cacheService.getStatus(uri) == CacheState.DOWNLOADED);
        assertTrue(screen.isItemCached(uri));
        context(1, 0, 19);
        h.await(() -> !screen.isItemCached(uri));
    }

    @Test
    public void recreationKeepsTheTrackInfoDialogStatusAndListPosition() throws Exception {
        start();
        h.play(1);
        screen.getListView().setSelection(1);
        // Row 1 is playing and selected, while the info dialog is opened for row 0. The check
        // after recreation can then tell the dialog, the now-playing title and the selection
        // apart.
        context(0, R.string.audio_context_menu_track_info, 0);
        trackInfo();
        controller.recreate();
        // recreate() replaces the activity instance, so the field must be read again before the
        // checks.
        screen = controller.get();
        h.idle();
        assertEquals("Adan of Mecca Dawn", h.text(trackInfo(), R.id.title_text));
        assertEquals("Adan of Medina Dusk", h.text(R.id.track_title));
        assertEquals(1, screen.getListView().getSelectedItemPosition());
    }

    @Test
    public void aboutFromTheOptionsMenu() throws Exception {
        start();
        select(R.id.about);
        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        assertNotNull(about.findViewById(R.id.app_version));
    }

    @Test
    @Config(qualifiers = "mcc999")
    public void failedRemoteListLeavesNoPlaylistAndASkipSaysSo() throws Exception {
        // With an error status the list request fails, so expansion ends in ERROR_EXPANDING and
        // the screen has no playlist.
        h.status = 500;
        start();
        // the spinner the expansion shows goes with its error
        h.await(() -> Audio75000_PlaylistManager.getStatus(screen) == PlaylistStatus.ERROR_EXPANDING
                && options().findItem(R.id.refresh).getActionView() == null);
        assertNull(screen.playlist);
        // Skipping without a playlist only shows an error toast.
        h.click(R.id.next);
        assertEquals(screen.getString(R.string.error_no_playlist), h.toast());
    }

    @Test
    @Config(qualifiers = "mcc999")
    public void recreationWhileAnAssetsInfoLoadsShowsItBeforeThePlaylistArrives() throws Exception {
        startRemote();
        // The screen is recreated while row 0's info is loading, and the dialog must still show
        // that packaged track's title.
        assertEquals("Adan of Mecca Dawn", h.recreateWhileInfoLoads(0));
    }
}
