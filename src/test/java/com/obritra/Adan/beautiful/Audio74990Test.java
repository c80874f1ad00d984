/*
 * Robolectric tests that start Audio74990 through ScreenHarness with its real AudioService and
 * AudioCacheService bound. They drive it with clicks, options menu items and context menu items. A
 * loopback HTTP server on port 18990 serves the .m3u, the status page, and the packaged ogg for
 * every other path. setUp configures the server and the data-source transform; start and
 * startRemote wait until the services and the playlist exist; tearDown stops the server and resets
 * the transform.
 */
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
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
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
	/**
	 * Every path the server does not know returns this asset's bytes, so each remote file has the
	 * asset's length and plays for the same time.
	 */
	private static final File ASSET = new File("src/main/assets/Audio74990/adan_1.ogg");

	private ScreenHarness h;
	/**
	 * Number of extra entries in the served list. It is volatile so a change made by a test is
	 * seen the next time the handler builds the list; the refresh test raises it to 31.
	 */
	private volatile int extra = 30;
	private ActivityController<Audio74990> controller;
	private Audio74990 screen;

	@Before
	public void setUp() throws Exception {
		h = new ScreenHarness();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Every file-descriptor data source maps to the key "asset", so metadata added for that
		// key applies to any packaged track.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		h.serve(18990, path -> {
			// Two fixed entries, a 10-second remote file and a live stream with length -1, come
			// first. The extra files follow, each made unique by its query string.
			StringBuilder m3u = new StringBuilder("#EXTM3U\n#EXTINF:10,Remote Adan\n/adan.ogg\n#EXTINF:-1,Live Adan\n/live\n");
			for (int i = 0; i < extra; i++) {
				m3u.append("#EXTINF:10,Adan ").append(i).append("\n/adan.ogg?").append(i).append('\n');
			}
			// /7.html returns a status line whose song is "Adan - Live", which the stream info
			// test expects at the end of the title.
			return path.equals("/list.m3u") ? m3u.toString().getBytes("UTF-8")
					: path.equals("/7.html") ? "<body>12,1,40,100,9,128,Adan - Live</body>".getBytes("UTF-8")
					: Files.readAllBytes(ASSET.toPath());
		});
	}

	@After
	public void tearDown() {
		// Stopping the server and resetting the transform keeps one test's setup out of the next.
		h.stopServer();
		DataSource.reset();
	}

	private void start() throws Exception {
		controller = h.start(Audio74990.class);
		screen = controller.get();
		// Both services must be bound and the playlist loaded before any test step touches them.
		h.await(() -> screen.audioService != null && screen.cacheService != null && screen.playlist != null);
	}

	private void startRemote() throws Exception {
		start();
		// 3 + extra is the row count once the remote list is expanded: 33 with the default 30.
		h.await(() -> screen.getListAdapter().getCount() == 3 + extra);
	}

	private void context(int group, int position) throws Exception {
		// The RoboMenuItem id carries the row position and the group id selects the action; h.idle
		// then lets the work the selection queued run.
		RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(group);
		screen.onContextItemSelected(item);
		h.idle();
	}

	private void play(int position) throws Exception {
		h.play(position);
		// Waits until the service is playing the requested index, not just until the click is
		// handled.
		h.await(() -> h.audioService.isPlaying() && h.audioService.getPlaylist().isCurrentIndex(position));
	}

	private int visibility(int id) {
		return screen.findViewById(id).getVisibility();
	}

	/**
	 * The screen draws the current row in bold, so this tells which row it marks as playing.
	 */
	private boolean bold(int position) {
		View row = screen.getListAdapter().getView(position, null, screen.getListView());
		Typeface face = ((TextView) row.findViewById(android.R.id.text1)).getTypeface();
		return face != null && face.getStyle() == Typeface.BOLD;
	}

	private Dialog trackInfo() {
		// A created but hidden dialog 2 counts as absent, so waits on trackInfo() end only when it
		// is actually showing.
		Dialog dialog = shadowOf(screen).getDialogById(2);
		return (dialog != null && dialog.isShowing()) ? dialog : null;
	}

	@Test
	public void opensWithItsOwnTracksBackgroundAndControls() throws Exception {
		start();
		// Without the mcc999 qualifier, the screen lists its two packaged tracks.
		assertEquals(2, screen.getListAdapter().getCount());
		View row = screen.getListAdapter().getView(1, null, screen.getListView());
		assertEquals("Adan of Dhuhr", h.text(row, android.R.id.text1));
		assertEquals("The call to prayer: Adan of Dhuhr.", h.text(row, android.R.id.text2));
		assertEquals(R.drawable.audio74990_background_image, h.image(R.id.background_image));
		assertEquals(View.VISIBLE, visibility(R.id.play));
		assertEquals(View.GONE, visibility(R.id.pause));
		// Nothing is playing yet, so the seek bar starts disabled.
		assertFalse(screen.findViewById(R.id.seekbar).isEnabled());
	}

	/** The lifecycle reaches FallbackNetworkManager, whose networks are all off. */
	@Test
	public void lifecycleReachesTheAdManagerAndShowsNoAd() throws Exception {
		// Any value other than 1 would do here; the assertion below passes only if start resets
		// the index and searches once.
		ReflectionHelpers.setStaticField(FallbackNetworkManager.class, "currentFallbackIndex", 7);
		start();
		// reset to 0, then one search for a network in the content layout
		assertEquals(1, (int) ReflectionHelpers.getStaticField(FallbackNetworkManager.class, "currentFallbackIndex"));
		LinearLayout content = (LinearLayout) screen.findViewById(R.id.contentLayout);
		// A full background-and-return cycle must still leave only the list and the control bar in
		// the content layout, with no ad view added.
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
		assertEquals("Adan of Fajr", h.text(R.id.track_title));
		assertEquals(View.GONE, visibility(R.id.play));
		assertEquals(View.VISIBLE, visibility(R.id.pause));
		assertTrue(bold(0));
		h.click(R.id.next);
		// The skip is confirmed through the service's now-playing text rather than the index.
		h.await(() -> h.audioService.isPlaying() && "Adan of Dhuhr".equals(h.audioService.getNowPlayingText()));
		assertTrue(bold(1) && !bold(0));
		h.click(R.id.prev);
		h.await(() -> h.audioService.isPlaying() && "Adan of Fajr".equals(h.audioService.getNowPlayingText()));
		h.click(R.id.pause);
		h.await(() -> h.audioService.isPaused());
		assertEquals(View.VISIBLE, visibility(R.id.play));
		h.click(R.id.play);
		h.await(() -> h.audioService.isPlaying());
		assertEquals(View.VISIBLE, visibility(R.id.pause));
		h.menu(R.id.stop);
		h.await(() -> h.audioService.isStopped());
		assertEquals(View.VISIBLE, visibility(R.id.play));
		// Stopping resets the current time label to 0:00.
		assertEquals("0:00", h.text(R.id.time_current));
	}

	@Test
	public void seekBarSeeksAndTimeBlinksWhilePaused() throws Exception {
		start();
		play(1);
		SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
		// The bar's max is the track length in ms: the packaged 10-second track gives 10000, shown
		// as 0:10.
		assertEquals(10000, bar.getMax());
		assertEquals("0:10", h.text(R.id.time_total));
		h.seek(5000);
		// The check uses >= because playback keeps advancing after the seek.
		assertTrue(h.audioService.getPosition() >= 5000);
		assertEquals("0:05", h.text(R.id.time_current));
		h.click(R.id.pause);
		h.await(() -> h.audioService.isPaused());
		Set<Integer> seen = new HashSet<>();
		// Four samples 500 ms apart must see the paused time label both visible and invisible.
		for (int i = 0; i < 4; i++) {
			h.idleFor(500);
			seen.add(visibility(R.id.time_current));
		}
		assertEquals(Set.of(View.VISIBLE, View.INVISIBLE), seen);
	}

	@Test
	public void shuffleAndRepeatFromIndicatorsAndMenu() throws Exception {
		start();
		h.click(R.id.indicator_shuffle_box);
		assertEquals(screen.getString(R.string.audio_shuffle_is_on), h.toast());
		assertEquals(PlayOrder.SHUFFLE, screen.playlist.getPlaylistMode());
		assertEquals(R.drawable.ic_indicator_shuffle_on, h.image(R.id.indicator_shuffle));
		h.click(R.id.indicator_shuffle_box);
		assertEquals(screen.getString(R.string.audio_shuffle_is_off), h.toast());
		assertEquals(R.drawable.ic_indicator_shuffle_off, h.image(R.id.indicator_shuffle));
		h.cycleRepeat(() -> screen.playlist.getRepeatMode());
		h.menu(R.id.shuffle_mode_on);
		assertEquals(PlayOrder.SHUFFLE, screen.playlist.getPlaylistMode());
		h.menu(R.id.repeat_mode_all);
		assertEquals(RepeatMode.ALL_TRACKS, screen.playlist.getRepeatMode());
		assertEquals(R.drawable.ic_indicator_repeat_all, h.image(R.id.indicator_repeat));
	}

	@Test
	public void trackInfoShowsThePackagedTracksTags() throws Exception {
		// The tags are keyed to "asset", the key setUp's transform gives packaged tracks.
		DataSource asset = DataSource.toDataSource("asset");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Muezzin");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Adhan");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2016");
		start();
		context(6, 0);
		h.await(() -> trackInfo() != null);
		View info = trackInfo().getWindow().getDecorView();
		assertEquals("Adan of Fajr", h.text(info, R.id.title_text));
		assertEquals("Muezzin", h.text(info, R.id.artist_text));
		assertEquals("Adhan", h.text(info, R.id.album_text));
		assertEquals("2016", h.text(info, R.id.year_text));
		// A packaged track has no stream status, so the stream line stays hidden.
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
	}

	@Test
	public void ringtoneNotificationAndAlarmReachSetRingtoneService() throws Exception {
		start();
		// One context action for each ringtone type, on the packaged rows.
		context(1, 0);
		context(2, 1);
		context(3, 0);
		int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		// Each type is awaited separately, because SetRingtoneService handles the requests one
		// after another.
		for (int type : types) {
			h.await(() -> RingtoneManager.getActualDefaultRingtoneUri(h.app, type) != null);
		}
	}

	@Test
	public void shareCarriesTheCurrentTrack() throws Exception {
		start();
		play(1);
		h.menu(R.id.share);
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// The shared text names the track the service is playing.
		assertEquals("Listening to Adan of Dhuhr", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void aboutFromTheOptionsMenu() throws Exception {
		start();
		h.menu(R.id.about);
		// The about item opens dialog 0.
		assertTrue(shadowOf(screen).getDialogById(0).isShowing());
	}

	@Test
	@Config(qualifiers = "mcc999")
	public void contextActionBeforeThePlaylistArrivesShowsItsToast() throws Exception {
		// A 404 for the list keeps the remote playlist from loading, so playlist stays null.
		h.status = 404;
		controller = h.start(Audio74990.class);
		screen = controller.get();
		// start() is bypassed because it would wait for a playlist that never arrives.
		assertNull(screen.playlist);
		context(1, 0);
		assertEquals(screen.getString(R.string.error_no_playlist), h.toast());
	}

	@Test
	@Config(qualifiers = "mcc999")
	public void remoteFileAndStreamShowTheirInfoAndTheStreamIsNoRingtone() throws Exception {
		// Metadata keyed to FILE with empty headers applies to the remote file's data source.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(FILE, new HashMap<String, String>()),
				MediaMetadataRetriever.METADATA_KEY_ARTIST, "Remote Muezzin");
		startRemote();
		context(6, 1);
		// The artist check makes the wait cover the remote tag load as well, not just the dialog
		// appearing.
		h.await(() -> trackInfo() != null && "Remote Muezzin".equals(screen.trackInfoArtist));
		assertEquals("Remote Adan", h.text(trackInfo(), R.id.title_text));
		// Robolectric prepares a managed dialog only when it creates it
		screen.removeDialog(2);
		context(6, 2);
		// The stream's line comes from the /7.html status reply.
		h.await(() -> screen.trackInfoShoutcast.startsWith("Online"));
		View info = trackInfo().getWindow().getDecorView();
		// The title ends with the song from the status line.
		assertTrue(h.text(info, R.id.title_text).endsWith("Adan - Live"));
		assertEquals(View.VISIBLE, info.findViewById(R.id.shoutcast_text).getVisibility());
		context(1, 2);
		// A live stream cannot become a ringtone, and the toast names the ringtone type.
		assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.ringtone)), h.toast());
	}

	@Test
	@Config(qualifiers = "mcc999")
	public void cacheItemsOfARemoteFileReachTheBoundCacheService() throws Exception {
		startRemote();
		context(12, 1);
		// The cached file must match the asset's size, because the server sends the asset for this
		// path.
		h.await(() -> h.cacheService.isCached(FILE));
		assertEquals(ASSET.length(), new File(h.cacheService.getFilePath(FILE)).length());
		context(19, 1);
		// The removal action takes the file out of the cache again.
		h.await(() -> !h.cacheService.isCached(FILE));
	}

	@Test
	@Config(qualifiers = "mcc999")
	public void goToCurrentTrackScrollsToThePlayingRow() throws Exception {
		startRemote();
		h.menu(R.id.goto_current_track);
		// Before anything plays there is no current track, so the menu item only shows a toast.
		assertEquals(screen.getString(R.string.no_current_track), h.toast());
		play(25);
		// Clears the earlier toast so the null check below sees only what the second request
		// produced.
		ShadowToast.reset();
		h.menu(R.id.goto_current_track);
		// Row 25 must become the first visible row.
		h.await(() -> screen.getListView().getFirstVisiblePosition() == 25);
		assertNull(h.toast());
	}

	@Test
	@Config(qualifiers = "mcc999")
	public void refreshExpandsThroughTheManagerWithTheSpinner() throws Exception {
		startRemote();
		// The next fetch serves 31 extras, so a refresh that succeeds shows 34 rows.
		extra = 31;
		com.actionbarsherlock.view.MenuItem refresh = ReflectionHelpers.getField(screen, "refreshMenuItem");
		shadowOf(screen).clickMenuItem(R.id.refresh);
		// While refreshing, the menu item shows an action view, which is removed once the new list
		// is shown.
		assertNotNull(refresh.getActionView());
		h.await(() -> screen.getListAdapter().getCount() == 34);
		assertNull(refresh.getActionView());
	}

	@Test
	@Config(qualifiers = "mcc999")
	public void recreationWhileAnAssetsInfoLoadsShowsItBeforeThePlaylistArrives() throws Exception {
		startRemote();
		// Row 0 is a packaged track, so its info can show after recreation before the remote list
		// is loaded again.
		assertEquals("Adan of Fajr", h.recreateWhileInfoLoads(0));
	}

	@Test
	@Config(qualifiers = "mcc999")
	public void recreationKeepsTrackInfoStatusAndListPosition() throws Exception {
		// Makes playing /live fail, so the status text shows the unable_to_play message for it.
		ShadowMediaPlayer.addException(DataSource.toDataSource(HOST + "/live"), new IllegalArgumentException());
		startRemote();
		// Clicks row 2, the live stream entry.
		screen.getListView().performItemClick(null, 2, 2);
		String error = screen.getString(R.string.unable_to_play, "Live Adan");
		h.await(() -> error.equals(screen.statusText));
		// The selection, the status text and the open track info dialog are all set before
		// recreate, so each can be checked afterwards.
		screen.getListView().setSelection(20);
		context(6, 0);
		h.await(() -> trackInfo() != null);
		controller.recreate();
		screen = controller.get();
		// The new activity must reload all rows and restore row 20 as the first visible one.
		h.await(() -> screen.getListAdapter() != null && screen.getListAdapter().getCount() == 3 + extra && screen.getListView().getFirstVisiblePosition() == 20);
		assertEquals(error, h.text(R.id.track_title));
		// The dialog restored after recreation is taken as the latest dialog shown.
		Dialog restored = ShadowDialog.getLatestDialog();
		assertTrue(restored.isShowing());
		assertEquals("Adan of Fajr", h.text(restored, R.id.title_text));
	}
}
