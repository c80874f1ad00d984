package com.obritra.Adan.beautiful;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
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
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Audio74995 as the app starts it, on the real AudioService and AudioCacheService. The remote
 * cases run on the track arrays of values-mcc999 (an asset and an .m3u with a remote file and a
 * live stream), served on 127.0.0.1:18995.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio74995Test {
    private static final String REMOTE = "http://127.0.0.1:18995/";
    private ScreenHarness harness;
    private AudioService audio;
    private ActivityController<Audio74995> controller;
    private Audio74995 screen;
    private HttpServer server;

    @Before
    public void setUp() {
        harness = new ScreenHarness();
        audio = harness.audioService;
    }

    @After
    public void tearDown() {
        if (server != null) server.stop(0);
    }

    private void open() throws Exception {
        controller = harness.start(Audio74995.class);
        screen = controller.get();
    }

    /** Serves the remote tracks and opens the screen once the manager has expanded and saved its list. */
    private void openRemote() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18995), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            byte[] body = path.equals("/list.m3u") ? "#EXTM3U\n#EXTINF:10,Adan of Makkah\nadan.ogg\n#EXTINF:-1,Adan Radio\nlive\n".getBytes()
                    : path.equals("/7.html") ? "<html><body>12,1,40,100,9,128,Muezzin - Fajr</body></html>".getBytes()
                    : Files.readAllBytes(Paths.get("src/main/assets/Audio74995/adan_1.ogg"));
            ex.getResponseHeaders().set("Content-Type", path.endsWith(".ogg") ? "audio/ogg" : "text/plain");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        open();
        harness.await(() -> Audio74995_PlaylistManager.readStatus(screen) == PlaylistStatus.SAVED && !spinning());
        assertEquals(3, screen.getListAdapter().getCount());
    }

    private View row(int position) {
        ListView list = screen.getListView();
        shadowOf(list).populateItems();
        return list.getChildAt(position);
    }

    private void play(int position) throws Exception {
        screen.getListView().performItemClick(row(position), position, position);
        harness.idle();
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        harness.idle();
    }

    private void menu(int id) throws Exception {
        shadowOf(screen).clickMenuItem(id);
        harness.idle();
    }

    /** Long-presses the row and picks the context menu item with that title. */
    private void contextItem(int position, int titleRes) throws Exception {
        assertTrue(screen.getListView().showContextMenuForChild(row(position)));
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (screen.getString(titleRes).equals(items.getItem(i).toString())) {
                shadowOf(menu).clickOnItem(i);
                harness.idle();
                return;
            }
        }
        fail("no context item " + screen.getString(titleRes));
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private String text(int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private boolean playShown() {
        return screen.findViewById(R.id.play).getVisibility() == View.VISIBLE
                && screen.findViewById(R.id.pause).getVisibility() == View.GONE;
    }

    private boolean bold(int position) {
        TextView title = (TextView) row(position).findViewById(android.R.id.text1);
        return title.getTypeface() != null && title.getTypeface().getStyle() == Typeface.BOLD;
    }

    private int icon(int id) {
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** The refresh item's progress action view in the action bar. */
    private boolean spinning() {
        return hasSpinner(screen.getWindow().getDecorView());
    }

    private static boolean hasSpinner(View view) {
        if (view.getClass() == ProgressBar.class) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasSpinner(((ViewGroup) view).getChildAt(i))) return true;
            }
        }
        return false;
    }

    private Dialog trackInfo(int position) throws Exception {
        contextItem(position, R.string.audio_context_menu_track_info);
        harness.await(() -> screen.showingTrackInfo);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void opensWithItsTrackListBackgroundAndControls() throws Exception {
        open();
        String[] titles = screen.getResources().getStringArray(R.array.Audio74995_track_titles);
        assertEquals(titles.length, screen.getListAdapter().getCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], text(row(i), android.R.id.text1));
        }
        assertEquals(R.drawable.audio74995_background_image, icon(R.id.background_image));
        assertTrue(playShown());
        assertTrue(screen.findViewById(R.id.seekbar).isShown());
        assertEquals(screen.playlist, audio.getPlaylist());
    }

    @Test
    public void playsPausesSkipsAndStopsFollowingTheService() throws Exception {
        open();
        play(0);
        assertEquals(PlayerState.Playing, audio.getState());
        assertFalse(playShown());
        assertTrue(bold(0));
        click(R.id.pause);
        assertEquals(PlayerState.Paused, audio.getState());
        assertTrue(playShown());
        click(R.id.play);
        assertEquals(PlayerState.Playing, audio.getState());
        click(R.id.next);
        assertEquals("Adan of Al-Aqsa", text(R.id.track_title));
        assertTrue(bold(1));
        assertFalse(bold(0));
        click(R.id.prev);
        assertTrue(bold(0));
        menu(R.id.stop);
        assertEquals(PlayerState.Stopped, audio.getState());
        assertTrue(playShown());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void seekBarSeeksAndTimeBlinksWhilePaused() throws Exception {
        open();
        play(0);
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 4000, true);
        harness.idle();
        assertEquals(4000, audio.getPosition());
        assertEquals("0:04", text(R.id.time_current));
        assertEquals("0:10", text(R.id.time_total));
        click(R.id.pause);
        View time = screen.findViewById(R.id.time_current);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void shuffleAndRepeatFromIndicatorsAndMenu() throws Exception {
        open();
        click(R.id.indicator_shuffle_box);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), toast());
        assertEquals(PlayOrder.SHUFFLE, audio.getPlaylistMode());
        assertEquals(R.drawable.ic_indicator_shuffle_on, icon(R.id.indicator_shuffle));
        click(R.id.indicator_shuffle_box);
        assertEquals(screen.getString(R.string.audio_shuffle_is_off), toast());
        assertEquals(PlayOrder.SEQUENTIAL, audio.getPlaylistMode());
        assertEquals(R.drawable.ic_indicator_shuffle_off, icon(R.id.indicator_shuffle));
        int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        RepeatMode[] modes = {RepeatMode.ONE_TRACK, RepeatMode.ALL_TRACKS, RepeatMode.OFF};
        int[] icons = {R.drawable.ic_indicator_repeat_one, R.drawable.ic_indicator_repeat_all, R.drawable.ic_indicator_repeat_off};
        for (int i = 0; i < modes.length; i++) {
            click(R.id.indicator_repeat_box);
            assertEquals(screen.getString(toasts[i]), toast());
            assertEquals(modes[i], audio.getRepeatMode());
            assertEquals(icons[i], icon(R.id.indicator_repeat));
        }
        menu(R.id.repeat_mode_all);
        assertEquals(RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        assertEquals(R.drawable.ic_indicator_repeat_all, icon(R.id.indicator_repeat));
        menu(R.id.shuffle_mode_on);
        assertEquals(PlayOrder.SHUFFLE, audio.getPlaylistMode());
        assertEquals(R.drawable.ic_indicator_shuffle_on, icon(R.id.indicator_shuffle));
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
        assertEquals("Adan of Madinah", text(info.getWindow().getDecorView(), R.id.title_text));
        assertEquals("Muezzin", text(info.getWindow().getDecorView(), R.id.artist_text));
        assertEquals("Madinah", text(info.getWindow().getDecorView(), R.id.album_text));
        assertEquals("2016", text(info.getWindow().getDecorView(), R.id.year_text));
        assertEquals("The call to prayer: Adan of Madinah.", text(info.getWindow().getDecorView(), R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_heading).getVisibility());
    }

    @Test
    @Config(qualifiers = "mcc999")
    public void trackInfoOfARemoteFile() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(REMOTE + "adan.ogg", new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Muezzin of Makkah");
        openRemote();
        Dialog info = trackInfo(1);
        assertEquals("Adan of Makkah", text(info.getWindow().getDecorView(), R.id.title_text));
        assertEquals("Muezzin of Makkah", text(info.getWindow().getDecorView(), R.id.artist_text));
        ((AlertDialog) info).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        harness.idle();
        assertFalse(screen.showingTrackInfo);
    }

    @Test
    @Config(qualifiers = "mcc999")
    public void trackInfoOfALiveStream() throws Exception {
        openRemote();
        Dialog info = trackInfo(2);
        String eol = System.getProperty("line.separator");
        assertEquals("Adan Radio" + eol + eol + "Muezzin - Fajr", text(info.getWindow().getDecorView(), R.id.title_text));
        assertTrue(text(info.getWindow().getDecorView(), R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online) + eol));
        assertEquals(View.GONE, info.findViewById(R.id.artist_heading).getVisibility());
    }

    @Test
    @Config(qualifiers = "mcc999")
    public void ringtoneNotificationAndAlarmReachSetRingtoneServiceButNotForALiveStream() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        openRemote();
        int[] items = {R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound, R.string.audio_context_menu_alarm_sound};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int i = 0; i < types.length; i++) {
            int type = types[i];
            contextItem(0, items[i]);
            harness.await(() -> RingtoneManager.getActualDefaultRingtoneUri(screen, type) != null);
        }
        contextItem(2, R.string.audio_context_menu_alarm_sound);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)), toast());
    }

    @Test
    public void shareCarriesTheListeningToText() throws Exception {
        open();
        play(0);
        menu(R.id.share);
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(screen.getString(R.string.listening_to, "Adan of Madinah"), send.getStringExtra(Intent.EXTRA_TEXT));
        contextItem(1, R.string.audio_context_menu_share);
        send = shadowOf(screen).getNextStartedActivity();
        assertEquals(screen.getString(R.string.listening_to, "Adan of Al-Aqsa"), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void goesToTheCurrentTrack() throws Exception {
        open();
        menu(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), toast());
        play(1);
        menu(R.id.goto_current_track);
        assertEquals(1, screen.getListView().getSelectedItemPosition());
    }

    @Test
    @Config(qualifiers = "mcc999")
    public void refreshExpandsThroughThePlaylistManagerWithTheSpinner() throws Exception {
        openRemote();
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertEquals("com.obritra.Adan.beautiful.Audio74995.PlaylistManager.action.EXPAND",
                shadowOf(harness.app).peekNextStartedService().getAction());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(spinning());
        harness.await(() -> !spinning());
        assertEquals(3, screen.getListAdapter().getCount());
    }

    @Test
    @Config(qualifiers = "mcc999")
    public void cacheItemsReachTheBoundCacheServiceForARemoteFile() throws Exception {
        openRemote();
        String uri = REMOTE + "adan.ogg";
        contextItem(1, R.string.audio_context_menu_download);
        harness.await(() -> harness.cacheService.isCached(uri));
        assertEquals(new File("src/main/assets/Audio74995/adan_1.ogg").length(), new File(harness.cacheService.getFilePath(uri)).length());
        contextItem(1, R.string.audio_context_menu_delete_download);
        harness.await(() -> !new File(harness.cacheService.getFilePath(uri)).exists());
        play(1); // the cache refresh follows the player: the playing remote file is marked as streaming
        harness.await(() -> harness.cacheService.getStatus(uri) == CacheState.STREAMING);
    }

    @Test
    public void recreationKeepsTrackInfoStatusAndListPosition() throws Exception {
        open();
        play(1);
        menu(R.id.goto_current_track);
        trackInfo(0);
        controller.recreate();
        harness.idle();
        screen = controller.get();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Adan of Madinah", text(info.getWindow().getDecorView(), R.id.title_text));
        assertEquals("Adan of Al-Aqsa", text(R.id.track_title));
        assertEquals(1, screen.getListView().getSelectedItemPosition());
    }

    @Test
    public void aboutFromTheOptionsMenu() throws Exception {
        open();
        menu(R.id.about);
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(about.isShowing());
        assertEquals(screen.getString(R.string.about_dialog_title, screen.getString(R.string.app_name)), shadowOf(about).getTitle());
    }

    @Test
    @Config(qualifiers = "mcc999")
    public void skippingBeforeThePlaylistHasLoadedShowsNoPlaylist() throws Exception {
        open();
        screen.findViewById(R.id.next).performClick();
        assertEquals(screen.getString(R.string.error_no_playlist), toast());
    }
}
