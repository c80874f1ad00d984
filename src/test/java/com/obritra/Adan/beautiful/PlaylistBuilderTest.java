/*
 * Tests how PlaylistBuilder expands playlist-type tracks into the entries they list. A loopback
 * server on a free port answers every path with the M3U text, or with the PLS text for paths
 * ending in .pls. Paths under /missing answer 404, and paths under /cancel cancel the builder
 * while it is fetching. expand builds a playlist from one kept item, one asset track and one
 * playlist track per path. The tests read the flattened items, and check that a failure or a
 * cancel gives null and halts later fetches.
 */
package com.obritra.Adan.beautiful;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The managers' builder chain expanding remote .m3u and .pls tracks from a loopback server. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistBuilderTest {

	/**
	 * The blank line is skipped. The EXTINF length 120 gives a FILE and -1 gives a STREAM.
	 * bare.mp3 has no EXTINF, so it takes its playlist's title and comes out as a STREAM. Relative
	 * names resolve against the playlist's folder, so /lists/a.m3u makes media/one.mp3 into
	 * base/lists/media/one.mp3.
	 */
	private static final String M3U = "#EXTM3U\n#EXTINF:120,One\nmedia/one.mp3\n\n#EXTINF:-1 logo=\"x\",Radio\n"
			+ "http://radio.invalid/live\nbare.mp3\n";
	/**
	 * The entries come after the File1 line even though File2 is listed first, so they are ordered
	 * by number. Length -1 gives a STREAM and 200 gives a FILE.
	 */
	private static final String PLS = "[playlist]\nNumberOfEntries=2\nFile2=two.mp3\nTitle2=Two\nLength2=200\n"
			+ "File1=http://radio.invalid/pls\nTitle1=Pls radio\nLength1=-1\nVersion=2\n";

	/**
	 * The server handles requests on its own threads, hence the synchronized list.
	 */
	private final List<String> requested = Collections.synchronizedList(new ArrayList<String>());
	private HttpServer server;
	private String base;
	private PlaylistBuilder builder;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			requested.add(path);
			if (path.startsWith("/cancel")) {
				// The cancel happens during the builder's fetch of this list.
				builder.cancel();
			}
			byte[] body = (path.endsWith(".pls") ? PLS : M3U).getBytes("UTF-8");
			exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		// The base is built from the port actually bound.
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private Playlist expand(String... paths) {
		// Index 0 holds the asset track, and path i goes at i + 1.
		String[] files = new String[paths.length + 1], titles = new String[paths.length + 1],
				types = new String[paths.length + 1];
		files[0] = "adan_1.ogg";
		titles[0] = "Adan";
		types[0] = "asset";
		for (int i = 0; i < paths.length; i++) {
			files[i + 1] = base + paths[i];
			titles[i + 1] = "List " + i;
			types[i + 1] = "playlist";
		}
		AudioItem kept = new AudioItem("http://radio.invalid/kept", "Kept", "saved", TrackType.STREAM);
		// The titles array is passed twice, so each track's description is its title, as in List 0
		// in the expected text.
		builder = new PlaylistBuilder("Audio74990/playlist", "name").withItems(Arrays.asList(kept))
				.setDescription("description").addTracksFromArrays(files, titles, titles, types);
		return builder.build();
	}

	@Test
	public void playlistTracksAreReplacedByTheirEntries() {
		Playlist playlist = expand("/lists/a.m3u", "/b.pls");
		assertTrue(builder.isDone());
		assertEquals("description", playlist.getDescription());
		StringBuilder entries = new StringBuilder();
		for (AudioItem item : playlist.getItems()) {
			entries.append(item.getTitle()).append(' ').append(item.getUri()).append(' ').append(item.getType())
					.append(' ').append(item.getDescription()).append('\n');
		}
		// The kept item comes first and the asset stays as it is. Each playlist track is replaced
		// in place by its entries, and all of them carry that track's description.
		assertEquals("Kept http://radio.invalid/kept STREAM saved\n"
				+ "Adan adan_1.ogg ASSET Adan\n"
				+ "One " + base + "/lists/media/one.mp3 FILE List 0\n"
				+ "Radio http://radio.invalid/live STREAM List 0\n"
				+ "List 0 " + base + "/lists/bare.mp3 STREAM List 0\n"
				+ "Pls radio http://radio.invalid/pls STREAM List 1\n"
				+ "Two " + base + "/two.mp3 FILE List 1\n", entries.toString());
	}

	@Test
	public void aFailedFetchOrACancelGivesNoPlaylist() {
		// /missing.pls gets a 404, so build returns null.
		assertNull(expand("/a.m3u", "/missing.pls"));
		assertNull(expand("/cancel.m3u", "/b.pls"));
		assertTrue(builder.isCancelled());
		// /b.pls is never asked for, so the cancel during /cancel.m3u stopped the expansion.
		assertEquals(Arrays.asList("/a.m3u", "/missing.pls", "/cancel.m3u"), requested);
	}
}
