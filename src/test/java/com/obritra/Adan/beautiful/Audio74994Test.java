package com.obritra.Adan.beautiful;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;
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
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Audio74994 as the app starts it, on the real AudioService and AudioCacheService. The mcc999 tests
 * run its track arrays' remote variant (a remote file, a live stream and a remote .m3u playlist)
 * against a loopback server.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio74994Test {
    private static final String HOST = "http://127.0.0.1:18994";
    private final ScreenHarness harness = new ScreenHarness();
    private ActivityController<Audio74994> controller;
    private Audio74994 screen;
    private HttpServer server;
    private volatile boolean serverFails;

    private void start() throws Exception {
        controller = harness.start(Audio74994.class);
        screen = controller.get();
    }

    /** Starts the screen on the remote tracks; its manager expands the .m3u into ten more files. */
    private void startRemote() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18994), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            StringBuilder body = new StringBuilder("#EXTM3U\n");
            for (int i = 1; i <= 10; i++) {
                body.append("#EXTINF:60,Adan ").append(i).append("\nadan").append(i).append(".mp3\n");
            }
            if (path.equals("/7.html")) {
                body = new StringBuilder("<html><body>12,1,40,100,9,128,Muezzin - Adan</body></html>");
            } else if (path.endsWith(".mp3")) {
                body = new StringBuilder("not really an mp3");
            }
            byte[] bytes = body.toString().getBytes("UTF-8");
            exchange.sendResponseHeaders(serverFails ? 500 : 200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        start();
        harness.await(() -> listCount() == 13 || serverFails);
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    private int listCount() {
        return screen.getListAdapter() == null ? 0 : screen.getListAdapter().getCount();
    }

    private TextView text(View parent, int id) {
        return (TextView) parent.findViewById(id);
    }

    private TextView text(Dialog dialog, int id) {
        return (TextView) dialog.findViewById(id);
    }

    /** The text of one of the screen's text views. */
    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private View row(int position) {
        // one frame, so that the list lays out its rows again
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        ListView list = screen.getListView();
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        harness.idle();
    }

    private void menu(int id) throws Exception {
        shadowOf(screen).clickMenuItem(id);
        harness.idle();
    }

    /** Long-presses the row and picks the context menu entry with that title. */
    private void contextMenu(int position, int title) throws Exception {
        assertTrue(screen.getListView().showContextMenuForChild(row(position)));
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        int i = 0;
        while (!items.getItemAtPosition(i).toString().equals(screen.getString(title))) {
            i++;
        }
        items.performItemClick(null, i, i);
        harness.idle();
    }

    private void playRow(int position) throws Exception {
        screen.getListView().performItemClick(row(position), position, position);
        harness.idle();
    }

    private boolean shows(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private int drawableOf(int id) {
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private boolean bold(int position) {
        TextView title = text(row(position), android.R.id.text1);
        return title.getTypeface() != null && title.getTypeface().getStyle() == Typeface.BOLD;
    }

    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private static boolean hasProgressBar(View view) {
        if (view.getClass() == ProgressBar.class && view.isShown()) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasProgressBar(((ViewGroup) view).getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    private Dialog trackInfo() throws Exception {
        harness.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void opensWithItsTracksBackgroundAndControls() throws Exception {
        start();
        String[] titles = screen.getResources().getStringArray(R.array.Audio74994_track_titles);
        assertEquals(titles.length, listCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], text(row(i), android.R.id.text1).getText().toString());
        }
        assertNotNull(((ImageView) screen.findViewById(R.id.background_image)).getDrawable());
        assertTrue(shows(R.id.play));
        assertFalse(shows(R.id.pause));
        assertFalse(screen.findViewById(R.id.seekbar).isEnabled());
        assertEquals(screen.playerService, harness.audioService);
        assertEquals(screen.cacheService, harness.cacheService);
    }

    @Test
    public void playsPausesSkipsAndStopsFollowingTheService() throws Exception {
        start();
        AudioService service = harness.audioService;
        playRow(0);
        assertTrue(service.isPlaying());
        assertEquals("Adan of Isha", service.getCurrentItem().getTitle());
        assertEquals("Adan of Isha", text(R.id.track_title));
        assertTrue(shows(R.id.pause));
        assertFalse(shows(R.id.play));
        assertTrue(bold(0));

        click(R.id.pause);
        assertTrue(service.isPaused());
        assertTrue(shows(R.id.play));
        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals("Adan of Isha", service.getCurrentItem().getTitle());

        click(R.id.next);
        assertEquals("Adan of Makkah", text(R.id.track_title));
        assertTrue(bold(1));
        assertFalse(bold(0));
        click(R.id.prev);
        assertEquals("Adan of Isha", service.getCurrentItem().getTitle());

        menu(R.id.stop);
        assertTrue(service.isStopped());
        assertTrue(shows(R.id.play));
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void seekBarSeeksAndTheTimeBlinksWhilePaused() throws Exception {
        start();
        playRow(1);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertTrue(seekBar.isEnabled());
        assertEquals(10000, seekBar.getMax());
        assertEquals("0:10", text(R.id.time_total));

        // the user drags the bar to 4 s
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4000, harness.audioService.getPosition());
        assertEquals("0:04", text(R.id.time_current));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertTrue(seekBar.getProgress() > 5000);
        assertEquals(TimeFormatter.format(seekBar.getProgress()), text(R.id.time_current));

        click(R.id.pause);
        View time = screen.findViewById(R.id.time_current);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        click(R.id.play);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void shuffleAndRepeatFromTheIndicatorsAndTheMenu() throws Exception {
        start();
        playRow(0);
        click(R.id.indicator_shuffle_box);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), toast());
        assertEquals(R.drawable.ic_indicator_shuffle_on, drawableOf(R.id.indicator_shuffle));
        assertEquals(PlayOrder.SHUFFLE, harness.audioService.getPlaylistMode());
        click(R.id.indicator_shuffle_box);
        assertEquals(screen.getString(R.string.audio_shuffle_is_off), toast());
        assertEquals(R.drawable.ic_indicator_shuffle_off, drawableOf(R.id.indicator_shuffle));

        int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        int[] icons = {R.drawable.ic_indicator_repeat_one, R.drawable.ic_indicator_repeat_all, R.drawable.ic_indicator_repeat_off};
        RepeatMode[] modes = {RepeatMode.ONE_TRACK, RepeatMode.ALL_TRACKS, RepeatMode.OFF};
        for (int i = 0; i < modes.length; i++) {
            click(R.id.indicator_repeat_box);
            assertEquals(screen.getString(toasts[i]), toast());
            assertEquals(icons[i], drawableOf(R.id.indicator_repeat));
            assertEquals(modes[i], harness.audioService.getRepeatMode());
        }

        menu(R.id.shuffle_mode_on);
        assertEquals(R.drawable.ic_indicator_shuffle_on, drawableOf(R.id.indicator_shuffle));
        assertEquals(PlayOrder.SHUFFLE, screen.playlist.getPlaylistMode());
        menu(R.id.repeat_mode_all);
        assertEquals(R.drawable.ic_indicator_repeat_all, drawableOf(R.id.indicator_repeat));
        assertEquals(RepeatMode.ALL_TRACKS, harness.audioService.getRepeatMode());
    }

    @Test
    public void trackInfoShowsThePackagedTracksTags() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor afd = harness.app.getAssets().openFd("Audio74994/adan_1.ogg");
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Muezzin");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2016");
        start();
        contextMenu(0, R.string.audio_context_menu_track_info);
        Dialog dialog = trackInfo();
        assertEquals("Adan of Isha", text(dialog, R.id.title_text).getText().toString());
        assertEquals("Muezzin", text(dialog, R.id.artist_text).getText().toString());
        assertEquals("2016", text(dialog, R.id.year_text).getText().toString());
        assertEquals(View.GONE, text(dialog, R.id.album_text).getVisibility());
        assertEquals("The call to prayer: Adan of Isha.", text(dialog, R.id.description_text).getText().toString());
    }

    @Test
    @Config(qualifiers = "mcc999")
    public void trackInfoOfARemoteFileAndOfALiveStream() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(HOST + "/remote.mp3", new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "Adhan");
        startRemote();
        contextMenu(1, R.string.audio_context_menu_track_info);
        Dialog dialog = trackInfo();
        assertEquals("Remote Adan", text(dialog, R.id.title_text).getText().toString());
        assertEquals("Adhan", text(dialog, R.id.album_text).getText().toString());
        dialog.dismiss();
        // Robolectric's showDialog prepares a managed dialog only when it creates it; a device prepares it each time.
        screen.removeDialog(Audio74994.DIALOG_TRACK_INFO);

        contextMenu(2, R.string.audio_context_menu_track_info);
        dialog = trackInfo();
        String nl = System.getProperty("line.separator");
        assertEquals("Live Adan" + nl + nl + "Muezzin - Adan", text(dialog, R.id.title_text).getText().toString());
        String status = text(dialog, R.id.shoutcast_text).getText().toString();
        assertTrue(status.startsWith(screen.getString(R.string.metadata_status_online)));
        assertTrue(status.endsWith(screen.getString(R.string.metadata_bitrate, 128)));
    }

    @Test
    public void ringtoneNotificationAndAlarmReachSetRingtoneService() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        start();
        int[] titles = {R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound,
                R.string.audio_context_menu_alarm_sound};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int i = 0; i < types.length; i++) {
            contextMenu(1, titles[i]);
            int type = types[i];
            harness.await(() -> RingtoneManager.getActualDefaultRingtoneUri(screen, type) != null);
        }
    }

    @Test
    @Config(qualifiers = "mcc999")
    public void liveStreamIsNoRingtone() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        startRemote();
        contextMenu(2, R.string.audio_context_menu_alarm_sound);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)), toast());
        assertEquals(null, shadowOf(harness.app).peekNextStartedService());
    }

    @Test
    public void shareCarriesTheCurrentTrack() throws Exception {
        start();
        playRow(1);
        menu(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(screen.getString(R.string.listening_to, "Adan of Makkah"), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void goToCurrentTrack() throws Exception {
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
    public void refreshExpandsThroughThePlaylistManagerWithTheSpinner() throws Exception {
        startRemote();
        View decor = screen.getWindow().getDecorView();
        assertFalse(hasProgressBar(decor));
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(hasProgressBar(decor));
        harness.await(() -> !hasProgressBar(decor));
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
        AudioCacheService cache = harness.cacheService;
        contextMenu(1, R.string.audio_context_menu_download);
        harness.await(() -> cache.getStatus(uri) == CacheState.DOWNLOADED);
        File file = new File(cache.getFilePath(uri));
        assertTrue(file.exists());
        contextMenu(1, R.string.audio_context_menu_delete_download);
        harness.await(() -> !cache.isCached(uri));
        assertFalse(file.exists());
    }

    @Test
    @Config(qualifiers = "mcc999")
    public void recreationKeepsTheTrackInfoDialogTheStatusAndTheListPosition() throws Exception {
        ShadowMediaPlayer.addException(DataSource.toDataSource(HOST + "/remote.mp3"), new IOException("unreachable"));
        startRemote();
        playRow(1);
        String error = screen.getString(R.string.unable_to_play, "Remote Adan");
        assertEquals(error, text(R.id.track_title));
        screen.getListView().setSelection(6);
        harness.idle();
        int first = screen.getListView().getFirstVisiblePosition();
        assertTrue(first > 0);
        contextMenu(first, R.string.audio_context_menu_track_info);
        String title = text(trackInfo(), R.id.title_text).getText().toString();

        controller.recreate();
        screen = controller.get();
        harness.await(() -> listCount() == 13);
        assertEquals(error, text(R.id.track_title));
        assertEquals(first, screen.getListView().getFirstVisiblePosition());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(title, text(dialog, R.id.title_text).getText().toString());
    }

    @Test
    public void aboutFromTheOptionsMenu() throws Exception {
        start();
        menu(R.id.about);
        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        assertEquals(screen.getString(R.string.about_dialog_title, screen.getString(R.string.app_name)),
                shadowOf((AlertDialog) about).getTitle().toString());
    }

    @Test
    @Config(qualifiers = "mcc999")
    public void nextWithoutAPlaylistTellsSo() throws Exception {
        serverFails = true;
        startRemote();
        harness.await(() -> Audio74994_PlaylistManager.readStatus(screen) == PlaylistStatus.ERROR_EXPANDING);
        assertEquals(0, listCount());
        click(R.id.next);
        assertEquals(screen.getString(R.string.error_no_playlist), toast());
    }
}
