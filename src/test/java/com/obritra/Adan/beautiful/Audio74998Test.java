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

import com.sun.net.httpserver.HttpExchange;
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

/**
 * Audio74998 started as the app starts it, with the real services bound and started. Tests under
 * mcc999 run on its remote track arrays: a remote file, a live stream and an .m3u of 30 files,
 * served by a loopback server.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio74998Test {
    private static final String BASE = "http://127.0.0.1:18998/";
    private final ScreenHarness harness = new ScreenHarness();
    private HttpServer server;
    private ActivityController<Audio74998> controller;
    private Audio74998 screen;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18998), 0);
        server.createContext("/", this::serve);
        server.start();
    }

    @After
    public void tearDown() {
        DataSource.reset();
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws java.io.IOException {
        String path = exchange.getRequestURI().getPath();
        StringBuilder body = new StringBuilder();
        if (path.endsWith(".m3u")) {
            for (int i = 1; i <= 30; i++) {
                body.append("#EXTINF:60,Track ").append(i).append("\nt").append(i).append(".ogg\n");
            }
        } else {
            // The SHOUTcast status line of the live stream, or the bytes of a remote file.
            body.append(path.equals("/7.html") ? "<body>7,1,20,50,5,128,Adan live</body>" : "OggS remote adan");
        }
        exchange.getResponseHeaders().set("Content-Type", path.endsWith(".ogg") ? "audio/ogg" : "text/plain");
        byte[] bytes = body.toString().getBytes("UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /** Starts the screen and waits until its playlist is shown (after the expansion on mcc999). */
    private void start() throws Exception {
        controller = harness.start(Audio74998.class);
        screen = controller.get();
        harness.await(() -> screen.getListView().getCount() > 0 && screen.audioService != null);
    }

    private ListView list() {
        return screen.getListView();
    }

    private View row(int position) {
        layout();
        ListView list = list();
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

    /** Runs the main looper past the next frame, so the list and the action bar are laid out. */
    private void layout() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private static boolean hasSpinner(View view) {
        if (view instanceof ProgressBar && ((ProgressBar) view).isIndeterminate()) {
            return view.isShown();
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (hasSpinner(((ViewGroup) view).getChildAt(i))) {
                return true;
            }
        }
        return false;
    }

    /** Long-presses a row and picks the context menu item with that title. */
    private void contextItem(int position, int titleRes) throws Exception {
        assertTrue(row(position).performLongClick());
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        String title = screen.getString(titleRes);
        for (int i = 0; i < items.getCount(); i++) {
            if (title.equals(items.getItemAtPosition(i).toString())) {
                items.performItemClick(null, i, i);
                harness.idle();
                return;
            }
        }
        throw new AssertionError("no context item " + title);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean visible(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private boolean rowIsBold(int position) {
        Typeface face = ((TextView) row(position).findViewById(android.R.id.text1)).getTypeface();
        return face != null && face.getStyle() == Typeface.BOLD;
    }

    private int drawableRes(int id) {
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private String toast() {
        return ShadowToast.getTextOfLatestToast().toString();
    }

    private Dialog infoDialog() throws Exception {
        harness.await(() -> screen.showingTrackInfo && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        return ShadowDialog.getLatestDialog();
    }

    private static String field(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void opensWithItsTrackListBackgroundAndControls() throws Exception {
        start();
        assertEquals(2, list().getCount());
        assertEquals("Adan of Cairo", ((TextView) row(0).findViewById(android.R.id.text1)).getText().toString());
        assertEquals("Adan of Istanbul", ((TextView) row(1).findViewById(android.R.id.text1)).getText().toString());
        assertNotNull(((ImageView) screen.findViewById(R.id.background_image)).getDrawable());
        assertTrue(visible(R.id.play));
        assertFalse(visible(R.id.pause));
        assertFalse(screen.findViewById(R.id.seekbar).isEnabled());
    }

    @Test
    public void playPauseNextPreviousAndStopFollowTheService() throws Exception {
        start();
        list().performItemClick(row(1), 1, 1);
        harness.await(() -> harness.audioService.isPlaying());
        assertEquals(1, harness.audioService.getPlaylist().getCurrentIndex());
        assertTrue(visible(R.id.pause));
        assertFalse(visible(R.id.play));
        assertTrue(rowIsBold(1));
        assertEquals("Adan of Istanbul", text(R.id.track_title));

        click(R.id.pause);
        harness.await(() -> harness.audioService.isPaused());
        assertTrue(visible(R.id.play));
        click(R.id.play);
        harness.await(() -> harness.audioService.isPlaying());
        assertEquals(1, harness.audioService.getPlaylist().getCurrentIndex());

        click(R.id.prev);
        harness.await(() -> harness.audioService.getPlaylist().getCurrentIndex() == 0 && harness.audioService.isPlaying());
        assertTrue(rowIsBold(0));
        assertFalse(rowIsBold(1));
        click(R.id.next);
        harness.await(() -> harness.audioService.getPlaylist().getCurrentIndex() == 1 && harness.audioService.isPlaying());

        menu(R.id.stop);
        harness.await(() -> harness.audioService.isStopped());
        assertTrue(visible(R.id.play));
        assertFalse(visible(R.id.pause));
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void seekBarSeeksAndTheTimeBlinksWhilePaused() throws Exception {
        start();
        click(R.id.play);
        harness.await(() -> harness.audioService.isPlaying());
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertTrue(seekBar.isEnabled());
        assertEquals(10000, seekBar.getMax());
        assertEquals("0:10", text(R.id.time_total));

        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
        harness.idle();
        assertEquals(4000, harness.audioService.getPosition());
        assertEquals("0:04", text(R.id.time_current));

        click(R.id.pause);
        harness.await(() -> harness.audioService.isPaused());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(visible(R.id.time_current));

        click(R.id.play);
        harness.await(() -> harness.audioService.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(visible(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromTheIndicatorsAndTheMenu() throws Exception {
        start();
        click(R.id.indicator_shuffle_box);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), toast());
        assertEquals(R.drawable.ic_indicator_shuffle_on, drawableRes(R.id.indicator_shuffle));
        assertEquals(PlayOrder.SHUFFLE, harness.audioService.getPlaylistMode());
        menu(R.id.shuffle_mode_off);
        assertEquals(R.drawable.ic_indicator_shuffle_off, drawableRes(R.id.indicator_shuffle));
        assertEquals(PlayOrder.SEQUENTIAL, harness.audioService.getPlaylistMode());

        int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        int[] icons = {R.drawable.ic_indicator_repeat_one, R.drawable.ic_indicator_repeat_all, R.drawable.ic_indicator_repeat_off};
        RepeatMode[] modes = {RepeatMode.ONE_TRACK, RepeatMode.ALL_TRACKS, RepeatMode.OFF};
        for (int i = 0; i < modes.length; i++) {
            click(R.id.indicator_repeat_box);
            assertEquals(screen.getString(toasts[i]), toast());
            assertEquals(icons[i], drawableRes(R.id.indicator_repeat));
            assertEquals(modes[i], harness.audioService.getRepeatMode());
        }
        menu(R.id.repeat_mode_all);
        assertEquals(R.drawable.ic_indicator_repeat_all, drawableRes(R.id.indicator_repeat));
        assertEquals(RepeatMode.ALL_TRACKS, harness.audioService.getRepeatMode());
    }

    @Test
    @Config(qualifiers = "mcc999")
    public void trackInfoShowsTagsOfAnAssetARemoteFileAndALiveStream() throws Exception {
        start();
        // The screen opens its own descriptor of the asset: tags are keyed by the asset's offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        android.content.res.AssetFileDescriptor afd = screen.getAssets().openFd("Audio74998/adan_1.ogg");
        DataSource asset = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Muezzin");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2016");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_GENRE, "Adhan");
        DataSource remote = DataSource.toDataSource(BASE + "adan.ogg", new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Remote album");

        contextItem(0, R.string.audio_context_menu_track_info);
        Dialog dialog = infoDialog();
        assertEquals("Adan of Cairo", field(dialog, R.id.title_text));
        assertEquals("Muezzin", field(dialog, R.id.artist_text));
        assertEquals("2016", field(dialog, R.id.year_text));
        assertEquals("The call to prayer: Adan of Cairo.", field(dialog, R.id.description_text));
        dialog.getWindow().getDecorView().findViewById(android.R.id.button1).performClick();
        harness.idle();
        assertFalse(screen.showingTrackInfo);

        // Robolectric prepares a managed dialog only when it creates it: each track opens on a new screen.
        start();
        contextItem(1, R.string.audio_context_menu_track_info);
        dialog = infoDialog();
        assertEquals("Remote Adan", field(dialog, R.id.title_text));
        assertEquals("Remote album", field(dialog, R.id.album_text));
        assertNull(field(dialog, R.id.shoutcast_text));
        start();
        contextItem(2, R.string.audio_context_menu_track_info);
        dialog = infoDialog();
        String nl = System.getProperty("line.separator");
        assertEquals("Live Adan" + nl + nl + "Adan live", field(dialog, R.id.title_text));
        assertTrue(field(dialog, R.id.shoutcast_text).contains(screen.getString(R.string.metadata_bitrate, 128)));
        assertNull(field(dialog, R.id.artist_text));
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
            contextItem(0, items[i]);
            harness.await(() -> RingtoneManager.getActualDefaultRingtoneUri(screen, type) != null);
        }
        contextItem(2, R.string.audio_context_menu_ringtone);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.ringtone)), toast());
    }

    @Test
    public void shareCarriesTheListeningToTextOfTheCurrentTrack() throws Exception {
        start();
        list().performItemClick(row(1), 1, 1);
        harness.await(() -> harness.audioService.isPlaying());
        menu(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(screen.getString(R.string.listening_to, "Adan of Istanbul"), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    @Config(qualifiers = "mcc999")
    public void goToCurrentTrackShowsItsRowOrSaysThereIsNone() throws Exception {
        start();
        menu(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), toast());
        list().performItemClick(row(1), 1, 1);
        list().setSelection(25);
        layout();
        assertEquals(25, list().getFirstVisiblePosition());
        menu(R.id.goto_current_track);
        layout();
        assertEquals(1, list().getFirstVisiblePosition());
        assertTrue(rowIsBold(1));
    }

    @Test
    @Config(qualifiers = "mcc999")
    public void refreshExpandsThroughThePlaylistManagerWithTheSpinner() throws Exception {
        start();
        assertEquals(33, list().getCount());
        assertEquals("Track 1", ((AudioItem) list().getItemAtPosition(3)).getTitle());
        View decor = screen.getWindow().getDecorView();
        assertFalse(hasSpinner(decor));
        menu(R.id.refresh);
        layout();
        assertTrue(hasSpinner(decor));
        harness.await(() -> !hasSpinner(decor));
        assertEquals(PlaylistStatus.SAVED, Audio74998_PlaylistManager.readStatus(screen));
        assertEquals(33, list().getCount());
    }

    @Test
    @Config(qualifiers = "mcc999")
    public void cacheItemsReachTheBoundCacheServiceForARemoteTrack() throws Exception {
        start();
        String uri = BASE + "adan.ogg";
        harness.await(() -> screen.audioCacheService != null);
        contextItem(1, R.string.audio_context_menu_download);
        harness.await(() -> harness.cacheService.isCached(uri));
        File file = new File(harness.cacheService.getFilePath(uri));
        assertTrue(file.exists());
        contextItem(1, R.string.audio_context_menu_delete_download);
        harness.await(() -> !file.exists());
        assertFalse(harness.cacheService.isCached(uri));
    }

    @Test
    @Config(qualifiers = "mcc999")
    public void recreationKeepsTheTrackInfoDialogStatusTextAndListPosition() throws Exception {
        start();
        list().performItemClick(row(0), 0, 0);
        harness.await(() -> harness.audioService.isPlaying());
        contextItem(1, R.string.audio_context_menu_track_info);
        infoDialog();
        list().setSelection(20);
        harness.idle();
        controller.recreate();
        screen = controller.get();
        harness.await(() -> screen.getListView().getCount() > 0);
        Dialog dialog = infoDialog();
        assertEquals("Remote Adan", field(dialog, R.id.title_text));
        assertEquals("Adan of Cairo", text(R.id.track_title));
        assertEquals(20, list().getFirstVisiblePosition());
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
    public void ringtoneWithoutExternalStorageOnlyToasts() throws Exception {
        start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        contextItem(0, R.string.audio_context_menu_alarm_sound);
        assertEquals(screen.getString(R.string.unable_to_set_no_external_storage, screen.getString(R.string.alarm_sound)),
                toast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));
    }
}
