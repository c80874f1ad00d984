/*
 * Runs Audio74990's manager service one intent at a time through Robolectric and records every
 * broadcast it sends. A loopback server on port 18997 answers .m3u paths with two entries and
 * other paths with one PLS entry. failPath makes one path answer 500, and onRequest runs code
 * mid-fetch. start clears the received list, runs one intent on a new service, idles the main
 * looper and returns the list. only asserts that the list holds exactly one broadcast of a given
 * name. The LOAD, EXPAND and SAVE cases depend on one another in order: expand, save, then load
 * from the same file.
 */
package com.obritra.Adan.beautiful;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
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
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.IntentServiceController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Audio74990's playlist manager, started by the intents its screen sends; its track arrays
 * (values-mcc997) name an .m3u and a .pls playlist that a loopback server serves. One case runs
 * Audio74991's manager, whose ERROR broadcast is received too.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "mcc997")
public class PlaylistManagerTest {

	/**
	 * This prefix is shared by the manager's actions and broadcasts: PM + "action." + name for
	 * actions and PM + "broadcast." + name for broadcasts.
	 */
	private static final String PM = "com.obritra.Adan.beautiful.Audio74990.PlaylistManager.";
	private static final String EXTRA = "com.obritra.Adan.beautiful.PlaylistManager.extra.";
	private static final String FILE = "Audio74990_playlist.json";
	private static final String PM74991 = "com.obritra.Adan.beautiful.Audio74991.PlaylistManager.";

	private final Application context = RuntimeEnvironment.getApplication();
	private final List<Intent> received = new ArrayList<Intent>();
	private HttpServer server;
	/**
	 * Both fields are written by the test thread and read by the server's threads, hence volatile.
	 */
	private volatile String failPath;
	private volatile Runnable onRequest;

	@Before
	public void setUp() throws Exception {
		server = ScreenHarness.bind(18997);
		server.createContext("/", (HttpExchange ex) -> {
			String path = ex.getRequestURI().getPath();
			if (onRequest != null)
				onRequest.run();
			byte[] body = (path.endsWith(".m3u") ? "#EXTM3U\n#EXTINF:123,One\none.mp3\n#EXTINF:-1,Radio\nradio\n"
					: "[playlist]\nFile1=two.mp3\nTitle1=Two\nLength1=200\nNumberOfEntries=1\n").getBytes("UTF-8");
			// Only the path equal to failPath gets a 500, and the body is sent anyway.
			ex.sendResponseHeaders(path.equals(failPath) ? 500 : 200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				received.add(intent);
			}
		};
		IntentFilter filter = new IntentFilter();
		// The five broadcasts of the 74990 manager are filtered in, plus the 74991 ERROR for the
		// case that runs that manager.
		for (String b : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" })
			filter.addAction(PM + "broadcast." + b);
		filter.addAction(PM74991 + "broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		context.registerReceiver(receiver, filter);
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	@Test
	public void expandsRemotePlaylistsSavesAndLoadsWithinMaxAge() throws Exception {
		// There is no saved file yet, so loading gives NOT_FOUND. 86400000 ms is one day.
		assertEquals("NOT_FOUND", only("PLAYLIST_NOT_LOADED", start(load(86400000L))).getStringExtra(EXTRA + "STATUS"));

		// SAVE_AFTER_EXPANDING makes a save follow the expansion, so the broadcasts are EXPANDED
		// and then SAVED.
		assertEquals(Arrays.asList(PM + "broadcast.PLAYLIST_EXPANDED", PM + "broadcast.PLAYLIST_SAVED"),
				actions(start(expand())));
		Playlist expanded = Audio74990_PlaylistManager.getCurrentPlaylist();
		List<String> uris = new ArrayList<String>();
		List<TrackType> types = new ArrayList<TrackType>();
		for (AudioItem item : expanded.getItems()) {
			uris.add(item.getUri());
			types.add(item.getType());
		}
		String base = "http://127.0.0.1:18997/";
		// The two M3U entries come in place of the first track and the PLS entry in place of the
		// second, all resolved against the server root.
		assertEquals(Arrays.asList(base + "one.mp3", base + "radio", base + "two.mp3"), uris);
		assertEquals(Arrays.asList(TrackType.FILE, TrackType.STREAM, TrackType.FILE), types);

		// the screen saves its list as it stands when it stops
		expanded.setCurrentIndex(2);
		expanded.setRepeatMode(RepeatMode.ALL_TRACKS);
		expanded.setPlaylistMode(PlayOrder.SHUFFLE);
		expanded.setPlayerState(PlayerState.Paused);
		// The save goes to the same file that load reads.
		Intent save = intent("SAVE");
		save.putExtra(EXTRA + "FILENAME", FILE);
		only("PLAYLIST_SAVED", start(save));

		// Clearing the current playlist means the load must come from the file.
		Audio74990_PlaylistManager.setCurrentPlaylist(null);
		only("PLAYLIST_LOADED", start(load(86400000L)));
		Playlist loaded = Audio74990_PlaylistManager.getCurrentPlaylist();
		// The loaded playlist is a new object that equals the saved one in id, items, index and
		// modes.
		assertNotSame(expanded, loaded);
		assertEquals(expanded.getId(), loaded.getId());
		assertEquals(expanded.getItems(), loaded.getItems());
		assertEquals(2, loaded.getCurrentIndex());
		assertEquals(RepeatMode.ALL_TRACKS, loaded.getRepeatMode());
		assertEquals(PlayOrder.SHUFFLE, loaded.getPlaylistMode());
		assertEquals(PlayerState.Paused, loaded.getPlayerState());

		Audio74990_PlaylistManager.setCurrentPlaylist(null);
		// After 2 ms the file is older than the 1 ms maximum age, so the load reports STALE and
		// leaves the current playlist null.
		Thread.sleep(2);
		assertEquals("STALE", only("PLAYLIST_NOT_LOADED", start(load(1L))).getStringExtra(EXTRA + "STATUS"));
		assertEquals(null, Audio74990_PlaylistManager.getCurrentPlaylist());
		// no maximum age
		only("PLAYLIST_LOADED", start(load(0L)));
	}

	@Test
	public void failedFetchIsAnExpandingError() {
		// The PLS fetch fails. The broadcast carries ERROR_EXPANDING, and readStatus gives the
		// same status afterwards.
		failPath = "/list.pls";
		Intent error = only("ERROR", start(expand()));
		assertEquals("ERROR_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio74990_PlaylistManager.readStatus(context));
	}

	@Test
	public void cancelStopsARunningExpansion() {
		// The service is created but not yet handling, so onStartCommand can be called on it while
		// the EXPAND runs.
		final IntentServiceController<Audio74990_PlaylistManager> controller = Robolectric
				.buildIntentService(Audio74990_PlaylistManager.class, expand()).create();
		// CANCEL arrives while the worker thread waits for the remote playlist
		onRequest = () -> controller.get().onStartCommand(intent("CANCEL"), 0, 2);
		// The EXPAND's fetch triggers onRequest, which delivers CANCEL with startId 2 during the
		// fetch.
		controller.handleIntent();
		// Idling the main looper delivers the queued broadcasts to the receiver.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("CANCELLED_EXPANDING", only("ERROR", received).getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void anExpansionAfterACancelIsOneCancellation() {
		// The 74991 manager gets a shell playlist, and its EXPAND intent carries no track extras.
		Audio74991_PlaylistManager.setCurrentPlaylist(new PlaylistBuilder(context).setId("Audio74991/playlist").build());
		IntentServiceController<Audio74991_PlaylistManager> controller = Robolectric.buildIntentService(
				Audio74991_PlaylistManager.class, new Intent(PM74991 + "action.EXPAND", null, context, Audio74991_PlaylistManager.class)).create();
		// CANCEL arrives before the EXPAND is handled, and the result is exactly one ERROR
		// carrying CANCELLED_EXPANDING.
		controller.get().onStartCommand(new Intent(PM74991 + "action.CANCEL", null, context, Audio74991_PlaylistManager.class), 0, 1);
		controller.handleIntent();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList(PM74991 + "broadcast.ERROR"), actions(received));
		assertEquals("CANCELLED_EXPANDING", received.get(0).getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio74991_PlaylistManager.readStatus(context));
	}

	private Intent intent(String action) {
		// An explicit intent to the manager class, with no data URI.
		return new Intent(PM + "action." + action, null, context, Audio74990_PlaylistManager.class);
	}

	private Intent load(long maxAge) {
		Intent i = intent("LOAD");
		i.putExtra(EXTRA + "FILENAME", FILE);
		// A maximum age of 0 means no maximum, as the last load in the first test shows.
		i.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
		return i;
	}

	/** As Audio74990.expandPlaylist: a shell playlist through the static setter, the track arrays as extras. */
	private Intent expand() {
		Audio74990_PlaylistManager.setCurrentPlaylist(new PlaylistBuilder(context)
				.setId("Audio74990/playlist_505278_503402_74990").build());
		Intent i = intent("EXPAND");
		i.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio74990_track_files);
		i.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio74990_track_titles);
		i.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio74990_track_descriptions);
		i.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio74990_track_types);
		i.putExtra(EXTRA + "FILENAME", FILE);
		// Without this flag no PLAYLIST_SAVED would follow PLAYLIST_EXPANDED.
		i.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		return i;
	}

	private List<Intent> start(Intent intent) {
		// The same list object is returned every time, so a later start also empties the list a
		// caller holds.
		received.clear();
		// A new service handles each intent, so nothing carries over in service instance state,
		// only in static state and files.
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
		// The list must hold exactly one intent, with that broadcast's action.
		assertEquals(Arrays.asList(PM + "broadcast." + broadcast), actions(intents));
		return intents.get(0);
	}
}
