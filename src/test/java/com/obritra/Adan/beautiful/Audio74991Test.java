package com.obritra.Adan.beautiful;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.time.Duration;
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

/** Audio74991 started from its manifest entry, with the real services bound and started. */
@RunWith(RobolectricTestRunner.class)
public class Audio74991Test {
    private static final String BASE = "http://127.0.0.1:18991";
    private final ScreenHarness h = new ScreenHarness();
    private HttpServer server;
    private int listRequests;
    private volatile boolean listMissing;
    private ActivityController<Audio74991> controller;
    private Audio74991 screen;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18991), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            listRequests += path.equals("/list.m3u") ? 1 : 0;
            byte[] body = (path.equals("/list.m3u") ? "#EXTM3U\n#EXTINF:120,Adan of Fajr\n" + BASE + "/fajr.ogg\n"
                    + "#EXTINF:-1,Adan radio\n" + BASE + "/radio\n" : path.equals("/7.html")
                    ? "<body>7,1,20,50,5,128,Adan of Isha</body>" : "OggS not really audio").getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
            exchange.sendResponseHeaders(listMissing ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void start() throws Exception {
        controller = h.start(Audio74991.class);
        screen = controller.get();
    }

    /** Starts the screen on the test overlay's expandable list and waits for its expansion. */
    private void startRemote() throws Exception {
        start();
        h.await(() -> screen.playlist != null);
    }

    private View view(int id) {
        return screen.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void click(int id) throws Exception {
        view(id).performClick();
        h.idle();
    }

    private void menu(int id) throws Exception {
        shadowOf(screen).clickMenuItem(id);
        h.idle();
    }

    /** Whether the action bar shows the refresh item's progress view (a ProgressBar without id). */
    private static boolean spinning(View view) {
        if (view instanceof ProgressBar) {
            return view.getId() == View.NO_ID && view.isShown();
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (spinning(((ViewGroup) view).getChildAt(i))) {
                return true;
            }
        }
        return false;
    }

    private void playRow(int row) throws Exception {
        shadowOf(screen.getListView()).performItemClick(row);
        h.idle();
    }

    /** Long-presses a row and picks the context menu entry titled by title. */
    private void context(int row, int title) throws Exception {
        ListView list = screen.getListView();
        list.getChildAt(row).performLongClick();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (screen.getString(title).equals(((MenuItem) items.getItemAtPosition(i)).getTitle().toString())) {
                shadowOf(items).performItemClick(i);
                h.idle();
                return;
            }
        }
        fail("no context entry " + screen.getString(title));
    }

    private String toast() {
        return ShadowToast.getTextOfLatestToast().toString();
    }

    private AlertDialog trackInfo() throws Exception {
        h.await(() -> screen.showingTrackInfo);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private String info(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void opensWithItsTrackListBackgroundAndControls() throws Exception {
        start();
        ListView list = screen.getListView();
        assertEquals(2, list.getCount());
        assertEquals("Adan of Asr", ((TextView) list.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());
        assertEquals("Adan of Maghrib", ((TextView) list.getChildAt(1).findViewById(android.R.id.text1)).getText().toString());
        assertNotNull(((ImageView) view(R.id.background_image)).getDrawable());
        assertSame(h.audioService, screen.audioService);
        assertSame(screen.playlist, h.audioService.getPlaylist());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        assertEquals(View.GONE, view(R.id.pause).getVisibility());
        assertFalse(view(R.id.seekbar).isEnabled());
    }

    @Test
    public void playsPausesSkipsAndStopsThroughTheService() throws Exception {
        start();
        playRow(0);
        assertEquals(PlayerState.Playing, h.audioService.getState());
        assertEquals("Adan of Asr", text(R.id.track_title));
        assertEquals(View.GONE, view(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        ListView list = screen.getListView();
        TextView current = list.getAdapter().getView(0, null, list).findViewById(android.R.id.text1);
        assertEquals(Typeface.BOLD, current.getTypeface().getStyle());

        click(R.id.pause);
        assertEquals(PlayerState.Paused, h.audioService.getState());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        click(R.id.play);
        assertEquals(PlayerState.Playing, h.audioService.getState());
        click(R.id.next);
        assertEquals("Adan of Maghrib", text(R.id.track_title));
        assertEquals(1, screen.playlist.getCurrentIndex());
        click(R.id.prev);
        assertEquals("Adan of Asr", h.audioService.getNowPlayingText());

        menu(R.id.stop);
        assertEquals(PlayerState.Stopped, h.audioService.getState());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void seekBarSeeksAndTheTimeBlinksWhilePaused() throws Exception {
        start();
        playRow(1);
        SeekBar bar = (SeekBar) view(R.id.seekbar);
        assertTrue(bar.isEnabled());
        assertEquals(10000, bar.getMax());
        assertEquals("0:10", text(R.id.time_total));
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 4000, true);
        h.idle();
        assertEquals(4000, h.audioService.getPosition());
        assertEquals("0:04", text(R.id.time_current));

        click(R.id.pause);
        View time = view(R.id.time_current);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, time.getVisibility());
        click(R.id.play);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void shuffleAndRepeatFromTheIndicatorsAndTheMenu() throws Exception {
        start();
        click(R.id.indicator_shuffle_box);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), toast());
        assertEquals(PlayOrder.SHUFFLE, h.audioService.getPlaylistMode());
        assertEquals(R.drawable.ic_indicator_shuffle_on, indicator(R.id.indicator_shuffle));
        int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        RepeatMode[] modes = {RepeatMode.ONE_TRACK, RepeatMode.ALL_TRACKS, RepeatMode.OFF};
        int[] icons = {R.drawable.ic_indicator_repeat_one, R.drawable.ic_indicator_repeat_all, R.drawable.ic_indicator_repeat_off};
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat_box);
            assertEquals(screen.getString(toasts[i]), toast());
            assertEquals(modes[i], h.audioService.getRepeatMode());
            assertEquals(icons[i], indicator(R.id.indicator_repeat));
        }

        menu(R.id.repeat_mode_all);
        assertEquals(RepeatMode.ALL_TRACKS, screen.playlist.getRepeatMode());
        assertEquals(R.drawable.ic_indicator_repeat_all, indicator(R.id.indicator_repeat));
        menu(R.id.shuffle_mode_off);
        assertEquals(PlayOrder.SEQUENTIAL, screen.playlist.getPlaylistMode());
        assertEquals(R.drawable.ic_indicator_shuffle_off, indicator(R.id.indicator_shuffle));
    }

    private int indicator(int id) {
        return shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void trackInfoShowsThePackagedTracksTags() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor afd = h.app.getAssets().openFd("Audio74991/adan_1.ogg");
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Muezzin");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2016");
        start();
        context(0, R.string.audio_context_menu_track_info);
        AlertDialog dialog = trackInfo();
        assertEquals("Adan of Asr", info(dialog, R.id.title_text));
        assertEquals("Muezzin", info(dialog, R.id.artist_text));
        assertEquals("2016", info(dialog, R.id.year_text));
        assertNull(info(dialog, R.id.album_text));
        assertNull(info(dialog, R.id.shoutcast_text));
    }

    @Test
    @Config(qualifiers = "mcc999")
    public void trackInfoOfARemoteFile() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(BASE + "/fajr.ogg", new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "Adhan collection");
        startRemote();
        context(0, R.string.audio_context_menu_track_info);
        AlertDialog dialog = trackInfo();
        assertEquals("Adan of Fajr", info(dialog, R.id.title_text));
        assertEquals("Adhan collection", info(dialog, R.id.album_text));
        assertEquals(BASE + "/fajr.ogg", info(dialog, R.id.description_text));
    }

    @Test
    @Config(qualifiers = "mcc999")
    public void trackInfoOfALiveStreamShowsItsServersStatus() throws Exception {
        startRemote();
        context(1, R.string.audio_context_menu_track_info);
        AlertDialog dialog = trackInfo();
        String newLine = System.getProperty("line.separator");
        assertEquals("Adan radio" + newLine + newLine + "Adan of Isha", info(dialog, R.id.title_text));
        assertTrue(info(dialog, R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));
        assertTrue(info(dialog, R.id.shoutcast_text).contains(screen.getString(R.string.metadata_bitrate, 128)));
        assertNull(info(dialog, R.id.artist_text));
    }

    @Test
    public void ringtoneNotificationAndAlarmReachSetRingtoneService() throws Exception {
        start();
        int[] entries = {R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound,
                R.string.audio_context_menu_alarm_sound};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int i = 0; i < 3; i++) {
            context(1, entries[i]);
            int type = types[i];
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
        startRemote();
        context(1, R.string.audio_context_menu_ringtone);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.ringtone)), toast());
        assertNull(shadowOf(h.app).peekNextStartedService());
    }

    @Test
    public void shareCarriesTheListeningToTextOfTheCurrentTrack() throws Exception {
        start();
        playRow(1);
        menu(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(screen.getString(R.string.listening_to, "Adan of Maghrib"), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void goesToTheCurrentTrack() throws Exception {
        start();
        menu(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), toast());
        playRow(1);
        screen.getListView().setSelection(0);
        menu(R.id.goto_current_track);
        assertEquals(1, screen.getListView().getSelectedItemPosition());
    }

    @Test
    @Config(qualifiers = "mcc999")
    public void refreshExpandsThroughThePlaylistManagerAndTheSpinnerFollows() throws Exception {
        startRemote();
        assertEquals(1, listRequests);
        assertEquals(2, screen.getListView().getCount());
        assertEquals(TrackType.STREAM, screen.playlist.getItem(1).getType());
        View decor = screen.getWindow().getDecorView();
        assertFalse(spinning(decor));

        assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
        assertTrue(spinning(decor));
        h.await(() -> !spinning(decor));
        assertEquals(2, listRequests);
        assertEquals("Adan of Fajr", screen.playlist.getItem(0).getTitle());
    }

    @Test
    @Config(qualifiers = "mcc999")
    public void cacheEntriesReachTheBoundCacheService() throws Exception {
        startRemote();
        assertSame(h.cacheService, screen.audioCacheService);
        String uri = BASE + "/fajr.ogg";
        context(0, R.string.audio_context_menu_download);
        h.await(() -> h.cacheService.isCached(uri));
        h.await(() -> screen.isTrackCached(uri));

        context(0, R.string.audio_context_menu_delete_download);
        h.await(() -> !h.cacheService.isCached(uri));
        assertFalse(new File(h.cacheService.getFilePath(uri)).exists());
        // the cache refresh follows the player: the playing remote file is marked as streaming
        playRow(0);
        h.await(() -> h.cacheService.getStatus(uri) == CacheState.STREAMING);
    }

    @Test
    public void recreationKeepsTheTrackInfoDialogStatusTextAndListPosition() throws Exception {
        start();
        playRow(1);
        menu(R.id.goto_current_track);
        context(0, R.string.audio_context_menu_track_info);
        trackInfo();

        controller.recreate();
        h.idle();
        screen = controller.get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Adan of Asr", info(dialog, R.id.title_text));
        assertEquals("Adan of Maghrib", text(R.id.track_title));
        assertEquals(1, screen.getListView().getSelectedItemPosition());
    }

    @Test
    public void aboutFromTheOptionsMenuShowsTheAboutDialog() throws Exception {
        start();
        menu(R.id.about);
        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        assertEquals(screen.getString(R.string.about_dialog_title, screen.getString(R.string.app_name)),
                shadowOf((AlertDialog) about).getTitle().toString());
    }

    @Test
    @Config(qualifiers = "mcc999")
    public void skippingWithoutAPlaylistShowsItsToast() throws Exception {
        listMissing = true;
        start();
        h.await(() -> Audio74991_PlaylistManager.readStatus(screen) == PlaylistStatus.ERROR_EXPANDING);
        assertNull(screen.playlist);
        click(R.id.next);
        assertEquals(screen.getString(R.string.error_no_playlist), toast());
    }
}
