package com.obritra.Adan.beautiful;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Audio74990's playlist manager, started by the intents its screen sends. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

	private static final String PM = "com.obritra.Adan.beautiful.Audio74990.PlaylistManager.";
	private static final String EXTRA = "com.obritra.Adan.beautiful.PlaylistManager.extra.";
	private static final String FILE = "Audio74990_playlist.json";

	private final Context context = RuntimeEnvironment.getApplication();
	private final List<Intent> received = new ArrayList<Intent>();
	private final CountDownLatch requested = new CountDownLatch(1), released = new CountDownLatch(1);
	private HttpServer server;
	private String base;

	@Before
	public void setUp() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", (HttpExchange ex) -> {
			String path = ex.getRequestURI().getPath();
			String body = path.endsWith(".m3u") ? "#EXTM3U\n#EXTINF:123,One\n" + base + "/one.mp3\n#EXTINF:-1,Radio\n"
					+ base + "/radio\n" : "[playlist]\nFile1=" + base + "/two.mp3\nTitle1=Two\nLength1=200\nNumberOfEntries=1\n";
			if (path.startsWith("/slow")) {
				requested.countDown();
				try {
					released.await(10, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
			byte[] bytes = body.getBytes("UTF-8");
			ex.sendResponseHeaders(path.startsWith("/fail") ? 500 : 200, bytes.length);
			ex.getResponseBody().write(bytes);
			ex.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				received.add(intent);
			}
		};
		IntentFilter filter = new IntentFilter();
		for (String b : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" })
			filter.addAction(PM + "broadcast." + b);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		context.registerReceiver(receiver, filter);
	}

	@After
	public void tearDown() {
		released.countDown();
		server.stop(0);
	}

	@Test
	public void expandsRemotePlaylistsSavesAndLoadsWithinMaxAge() {
		assertEquals("NOT_FOUND", only("PLAYLIST_NOT_LOADED", start(load(86400000L))).getStringExtra(EXTRA + "STATUS"));

		Audio74990_PlaylistManager.setCurrentPlaylist(shell(base + "/list.m3u", base + "/list.pls"));
		assertEquals(Arrays.asList(PM + "broadcast.PLAYLIST_EXPANDED", PM + "broadcast.PLAYLIST_SAVED"),
				actions(start(expand())));
		Playlist expanded = Audio74990_PlaylistManager.getCurrentPlaylist();
		List<String> uris = new ArrayList<String>();
		List<TrackType> types = new ArrayList<TrackType>();
		for (AudioItem item : expanded.getItems()) {
			uris.add(item.getUri());
			types.add(item.getType());
		}
		assertEquals(Arrays.asList(base + "/one.mp3", base + "/radio", base + "/two.mp3", "adan_1.ogg", "adan_2.ogg"), uris);
		assertEquals(Arrays.asList(TrackType.FILE, TrackType.STREAM, TrackType.FILE, TrackType.ASSET, TrackType.ASSET), types);

		// the screen saves its list as it stands when it stops
		expanded.setCurrentIndex(2);
		expanded.setRepeatMode(RepeatMode.ALL_TRACKS);
		expanded.setPlaylistMode(PlayOrder.SHUFFLE);
		expanded.setPlayerState(PlayerState.Paused);
		Intent save = intent("SAVE");
		save.putExtra(EXTRA + "FILENAME", FILE);
		only("PLAYLIST_SAVED", start(save));

		Audio74990_PlaylistManager.setCurrentPlaylist(null);
		only("PLAYLIST_LOADED", start(load(86400000L)));
		Playlist loaded = Audio74990_PlaylistManager.getCurrentPlaylist();
		assertNotSame(expanded, loaded);
		assertEquals(expanded.getId(), loaded.getId());
		assertEquals(expanded.getItems(), loaded.getItems());
		assertEquals(2, loaded.getCurrentIndex());
		assertEquals(RepeatMode.ALL_TRACKS, loaded.getRepeatMode());
		assertEquals(PlayOrder.SHUFFLE, loaded.getPlaylistMode());
		assertEquals(PlayerState.Paused, loaded.getPlayerState());

		Audio74990_PlaylistManager.setCurrentPlaylist(null);
		assertEquals("STALE", only("PLAYLIST_NOT_LOADED", start(load(1L))).getStringExtra(EXTRA + "STATUS"));
		assertEquals(null, Audio74990_PlaylistManager.getCurrentPlaylist());
		// no maximum age
		only("PLAYLIST_LOADED", start(load(0L)));
	}

	@Test
	public void failedFetchIsAnExpandingError() {
		Audio74990_PlaylistManager.setCurrentPlaylist(shell(base + "/list.m3u", base + "/fail.pls"));
		Intent error = only("ERROR", start(expand()));
		assertEquals("ERROR_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
		assertEquals(Audio74990_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()),
				PlaylistStatus.ERROR_EXPANDING);
	}

	@Test
	public void cancelStopsARunningExpansion() throws Exception {
		Audio74990_PlaylistManager.setCurrentPlaylist(shell(base + "/slow.m3u"));
		final IntentServiceController<Audio74990_PlaylistManager> controller = Robolectric
				.buildIntentService(Audio74990_PlaylistManager.class, expand()).create();
		Thread worker = new Thread(controller::handleIntent);
		worker.start();
		requested.await(10, TimeUnit.SECONDS);
		controller.get().onStartCommand(intent("CANCEL"), 0, 2);
		released.countDown();
		worker.join(10000);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("CANCELLED_EXPANDING", only("ERROR", received).getStringExtra(EXTRA + "STATUS"));
	}

	private Playlist shell(String... uris) {
		List<AudioItem> items = new ArrayList<AudioItem>();
		for (String uri : uris)
			items.add(new AudioItem(uri, "Remote", "", TrackType.PLAYLIST));
		return new PlaylistBuilder("Audio74990/playlist_505278_503402_74990", "Audio74990").withItems(items).build();
	}

	private Intent intent(String action) {
		return new Intent(PM + "action." + action, null, context, Audio74990_PlaylistManager.class);
	}

	private Intent load(long maxAge) {
		Intent i = intent("LOAD");
		i.putExtra(EXTRA + "FILENAME", FILE);
		i.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
		return i;
	}

	private Intent expand() {
		Intent i = intent("EXPAND");
		i.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio74990_track_files);
		i.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio74990_track_titles);
		i.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio74990_track_descriptions);
		i.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio74990_track_types);
		i.putExtra(EXTRA + "FILENAME", FILE);
		i.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		return i;
	}

	private List<Intent> start(Intent intent) {
		received.clear();
		Robolectric.buildIntentService(Audio74990_PlaylistManager.class, intent).create().handleIntent();
		shadowOf(Looper.getMainLooper()).idle();
		return received;
	}

	private static List<String> actions(List<Intent> intents) {
		List<String> actions = new ArrayList<String>();
		for (Intent i : intents)
			actions.add(i.getAction());
		return actions;
	}

	private static Intent only(String broadcast, List<Intent> intents) {
		assertEquals(Arrays.asList(PM + "broadcast." + broadcast), actions(intents));
		return intents.get(0);
	}
}
