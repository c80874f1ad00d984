package com.obritra.Adan.beautiful;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Audio74990 as the app starts it, with the real services. The remote tests (mcc999) expand the
 * screen's playlist from an .m3u a loopback server serves: a remote file, a live stream and 30 more
 * remote files.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio74990Test {
	private static final String HOST = "http://127.0.0.1:18990";
	private static final String FILE = HOST + "/adan.ogg";
	private static final File ASSET = new File("src/main/assets/Audio74990/adan_1.ogg");

	private ScreenHarness h;
	private HttpServer server;
	private volatile int extra = 30;
	private ActivityController<Audio74990> controller;
	private Audio74990 screen;

	@Before
	public void setUp() throws Exception {
		h = new ScreenHarness();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18990), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			StringBuilder m3u = new StringBuilder("#EXTM3U\n#EXTINF:10,Remote Adan\n/adan.ogg\n#EXTINF:-1,Live Adan\n/live\n");
			for (int i = 0; i < extra; i++) {
				m3u.append("#EXTINF:10,Adan ").append(i).append("\n/adan.ogg?").append(i).append('\n');
			}
			byte[] body = path.equals("/list.m3u") ? m3u.toString().getBytes("UTF-8")
					: path.equals("/7.html") ? "<body>12,1,40,100,9,128,Adan - Live</body>".getBytes("UTF-8")
					: Files.readAllBytes(ASSET.toPath());
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
	}

	@After
	public void tearDown() {
		server.stop(0);
		DataSource.reset();
	}

	private void start() throws Exception {
		controller = h.start(Audio74990.class);
		screen = controller.get();
		h.await(() -> screen.audioService != null && screen.cacheService != null && screen.playlist != null);
	}

	private void startRemote() throws Exception {
		start();
		h.await(() -> screen.getListAdapter().getCount() == 3 + extra);
	}

	private void click(int id) throws Exception {
		screen.findViewById(id).performClick();
		h.idle();
	}

	private void menu(int id) throws Exception {
		shadowOf(screen).clickMenuItem(id);
		h.idle();
	}

	private void context(int group, int position) throws Exception {
		RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(group);
		screen.onContextItemSelected(item);
		h.idle();
	}

	private void play(int position) throws Exception {
		screen.getListView().performItemClick(null, position, position);
		h.await(() -> h.audioService.isPlaying() && h.audioService.getPlaylist().isCurrentIndex(position));
	}

	private String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private int visibility(int id) {
		return screen.findViewById(id).getVisibility();
	}

	private boolean bold(int position) {
		View row = screen.getListAdapter().getView(position, null, screen.getListView());
		Typeface face = ((TextView) row.findViewById(android.R.id.text1)).getTypeface();
		return face != null && face.getStyle() == Typeface.BOLD;
	}

	private int icon(int id) {
		return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private Dialog trackInfo() {
		Dialog dialog = shadowOf(screen).getDialogById(2);
		return (dialog != null && dialog.isShowing()) ? dialog : null;
	}

	private void assertToast(String expected) {
		assertEquals(expected, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void opensWithItsOwnTracksBackgroundAndControls() throws Exception {
		start();
		assertEquals(2, screen.getListAdapter().getCount());
		View row = screen.getListAdapter().getView(1, null, screen.getListView());
		assertEquals("Adan of Dhuhr", text(row, android.R.id.text1));
		assertEquals("The call to prayer: Adan of Dhuhr.", text(row, android.R.id.text2));
		assertEquals(R.drawable.audio74990_background_image, icon(R.id.background_image));
		assertEquals(View.VISIBLE, visibility(R.id.play));
		assertEquals(View.GONE, visibility(R.id.pause));
		assertFalse(screen.findViewById(R.id.seekbar).isEnabled());
	}

	/** Issue 12: the lifecycle reaches FallbackNetworkManager, whose networks are all off. */
	@Test
	public void lifecycleReachesTheAdManagerAndShowsNoAd() throws Exception {
		ReflectionHelpers.setStaticField(FallbackNetworkManager.class, "currentFallbackIndex", 7);
		start();
		// reset to 0, then one search for a network in the content layout
		assertEquals(1, (int) ReflectionHelpers.getStaticField(FallbackNetworkManager.class, "currentFallbackIndex"));
		LinearLayout content = (LinearLayout) screen.findViewById(R.id.contentLayout);
		controller.pause().stop().restart().start().resume();
		h.idle();
		assertEquals(2, content.getChildCount());
		assertTrue(content.getChildAt(0) instanceof ListView);
		assertNotNull(content.getChildAt(1).findViewById(R.id.play));
		controller.pause().stop().destroy();
	}

	@Test
	public void playsPausesSkipsAndStopsFollowingTheService() throws Exception {
		start();
		play(0);
		assertEquals("Adan of Fajr", text(screen.getWindow().getDecorView(), R.id.track_title));
		assertEquals(View.GONE, visibility(R.id.play));
		assertEquals(View.VISIBLE, visibility(R.id.pause));
		assertTrue(bold(0));
		click(R.id.next);
		h.await(() -> h.audioService.isPlaying() && "Adan of Dhuhr".equals(h.audioService.getNowPlayingText()));
		assertTrue(bold(1) && !bold(0));
		click(R.id.prev);
		h.await(() -> h.audioService.isPlaying() && "Adan of Fajr".equals(h.audioService.getNowPlayingText()));
		click(R.id.pause);
		h.await(() -> h.audioService.isPaused());
		assertEquals(View.VISIBLE, visibility(R.id.play));
		click(R.id.play);
		h.await(() -> h.audioService.isPlaying());
		assertEquals(View.VISIBLE, visibility(R.id.pause));
		menu(R.id.stop);
		h.await(() -> h.audioService.isStopped());
		assertEquals(View.VISIBLE, visibility(R.id.play));
		assertEquals("0:00", text(screen.getWindow().getDecorView(), R.id.time_current));
	}

	@Test
	public void seekBarSeeksAndTimeBlinksWhilePaused() throws Exception {
		start();
		play(1);
		SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
		assertEquals(10000, bar.getMax());
		assertEquals("0:10", text(screen.getWindow().getDecorView(), R.id.time_total));
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 5000, true);
		h.idle();
		assertTrue(h.audioService.getPosition() >= 5000);
		assertEquals("0:05", text(screen.getWindow().getDecorView(), R.id.time_current));
		click(R.id.pause);
		h.await(() -> h.audioService.isPaused());
		Set<Integer> seen = new HashSet<>();
		for (int i = 0; i < 4; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			seen.add(visibility(R.id.time_current));
		}
		assertEquals(Set.of(View.VISIBLE, View.INVISIBLE), seen);
	}

	@Test
	public void shuffleAndRepeatFromIndicatorsAndMenu() throws Exception {
		start();
		click(R.id.indicator_shuffle_box);
		assertToast(screen.getString(R.string.audio_shuffle_is_on));
		assertEquals(PlayOrder.SHUFFLE, screen.playlist.getPlaylistMode());
		assertEquals(R.drawable.ic_indicator_shuffle_on, icon(R.id.indicator_shuffle));
		click(R.id.indicator_shuffle_box);
		assertToast(screen.getString(R.string.audio_shuffle_is_off));
		assertEquals(R.drawable.ic_indicator_shuffle_off, icon(R.id.indicator_shuffle));
		int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
		RepeatMode[] modes = {RepeatMode.ONE_TRACK, RepeatMode.ALL_TRACKS, RepeatMode.OFF};
		int[] icons = {R.drawable.ic_indicator_repeat_one, R.drawable.ic_indicator_repeat_all, R.drawable.ic_indicator_repeat_off};
		for (int i = 0; i < 3; i++) {
			click(R.id.indicator_repeat_box);
			assertToast(screen.getString(toasts[i]));
			assertEquals(modes[i], screen.playlist.getRepeatMode());
			assertEquals(icons[i], icon(R.id.indicator_repeat));
		}
		menu(R.id.shuffle_mode_on);
		assertEquals(PlayOrder.SHUFFLE, screen.playlist.getPlaylistMode());
		menu(R.id.repeat_mode_all);
		assertEquals(RepeatMode.ALL_TRACKS, screen.playlist.getRepeatMode());
		assertEquals(R.drawable.ic_indicator_repeat_all, icon(R.id.indicator_repeat));
	}

	@Test
	public void trackInfoShowsThePackagedTracksTags() throws Exception {
		DataSource asset = DataSource.toDataSource("asset");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Muezzin");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Adhan");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2016");
		start();
		context(6, 0);
		h.await(() -> trackInfo() != null);
		View info = trackInfo().getWindow().getDecorView();
		assertEquals("Adan of Fajr", text(info, R.id.title_text));
		assertEquals("Muezzin", text(info, R.id.artist_text));
		assertEquals("Adhan", text(info, R.id.album_text));
		assertEquals("2016", text(info, R.id.year_text));
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
	}

	@Test
	public void ringtoneNotificationAndAlarmReachSetRingtoneService() throws Exception {
		start();
		context(1, 0);
		context(2, 1);
		context(3, 0);
		int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		for (int type : types) {
			h.await(() -> RingtoneManager.getActualDefaultRingtoneUri(h.app, type) != null);
		}
	}

	@Test
	public void shareCarriesTheCurrentTrack() throws Exception {
		start();
		play(1);
		menu(R.id.share);
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Listening to Adan of Dhuhr", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void aboutFromTheOptionsMenu() throws Exception {
		start();
		menu(R.id.about);
		assertTrue(shadowOf(screen).getDialogById(0).isShowing());
	}

	@Test
	@Config(qualifiers = "mcc999")
	public void contextActionBeforeThePlaylistArrivesShowsItsToast() throws Exception {
		controller = h.start(Audio74990.class);
		screen = controller.get();
		assertNull(screen.playlist);
		context(1, 0);
		assertToast(screen.getString(R.string.error_no_playlist));
	}

	@Test
	@Config(qualifiers = "mcc999")
	public void remoteFileAndStreamShowTheirInfoAndTheStreamIsNoRingtone() throws Exception {
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(FILE, new HashMap<String, String>()),
				MediaMetadataRetriever.METADATA_KEY_ARTIST, "Remote Muezzin");
		startRemote();
		context(6, 1);
		h.await(() -> trackInfo() != null && "Remote Muezzin".equals(screen.trackInfoArtist));
		assertEquals("Remote Adan", text(trackInfo().getWindow().getDecorView(), R.id.title_text));
		// Robolectric prepares a managed dialog only when it creates it
		screen.removeDialog(2);
		context(6, 2);
		h.await(() -> screen.trackInfoShoutcast.startsWith("Online"));
		View info = trackInfo().getWindow().getDecorView();
		assertTrue(text(info, R.id.title_text).endsWith("Adan - Live"));
		assertEquals(View.VISIBLE, info.findViewById(R.id.shoutcast_text).getVisibility());
		context(1, 2);
		assertToast(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.ringtone)));
	}

	@Test
	@Config(qualifiers = "mcc999")
	public void cacheItemsOfARemoteFileReachTheBoundCacheService() throws Exception {
		startRemote();
		context(12, 1);
		h.await(() -> h.cacheService.isCached(FILE));
		assertEquals(ASSET.length(), new File(h.cacheService.getFilePath(FILE)).length());
		context(19, 1);
		h.await(() -> !h.cacheService.isCached(FILE));
	}

	@Test
	@Config(qualifiers = "mcc999")
	public void goToCurrentTrackScrollsToThePlayingRow() throws Exception {
		startRemote();
		menu(R.id.goto_current_track);
		assertToast(screen.getString(R.string.no_current_track));
		play(25);
		ShadowToast.reset();
		menu(R.id.goto_current_track);
		h.await(() -> screen.getListView().getFirstVisiblePosition() == 25);
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	@Config(qualifiers = "mcc999")
	public void refreshExpandsThroughTheManagerWithTheSpinner() throws Exception {
		startRemote();
		extra = 31;
		com.actionbarsherlock.view.MenuItem refresh = ReflectionHelpers.getField(screen, "refreshMenuItem");
		menu(R.id.refresh);
		assertNotNull(refresh.getActionView());
		h.await(() -> screen.getListAdapter().getCount() == 34);
		assertNull(refresh.getActionView());
	}

	@Test
	@Config(qualifiers = "mcc999")
	public void recreationKeepsTrackInfoStatusAndListPosition() throws Exception {
		ShadowMediaPlayer.addException(DataSource.toDataSource(HOST + "/live"), new IllegalArgumentException());
		startRemote();
		screen.getListView().performItemClick(null, 2, 2);
		String error = screen.getString(R.string.unable_to_play, "Live Adan");
		h.await(() -> error.equals(screen.statusText));
		screen.getListView().setSelection(20);
		context(6, 0);
		h.await(() -> trackInfo() != null);
		controller.recreate();
		screen = controller.get();
		h.await(() -> screen.getListAdapter() != null && screen.getListAdapter().getCount() == 3 + extra && screen.getListView().getFirstVisiblePosition() == 20);
		assertEquals(error, text(screen.getWindow().getDecorView(), R.id.track_title));
		Dialog restored = ShadowDialog.getLatestDialog();
		assertTrue(restored.isShowing());
		assertEquals("Adan of Fajr", text(restored.getWindow().getDecorView(), R.id.title_text));
	}
}
