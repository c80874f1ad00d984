/*
 * Checks Playlist and AudioItem behavior without any service. audio74990 builds the screen's
 * playlist from its resource arrays, and the default configuration gives two asset tracks. The
 * navigation test moves one playlist through the three repeat modes in sequence, so each step
 * starts from the index the step before left. The expandability test switches qualifiers to select
 * other arrays. The parcel test writes an AudioItem and reads it back.
 */
package com.obritra.Adan.beautiful;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** Playlist rules: navigation at the ends, shuffle, expandability; AudioItem through a Parcel. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	private final Context context = RuntimeEnvironment.getApplication();

	private Playlist audio74990() {
		// The part of the id before the slash becomes the folder, Audio74990.
		return new PlaylistBuilder(context).setId("Audio74990/playlist_505278_503402_74990")
				.setTracks(context, R.array.Audio74990_track_files, R.array.Audio74990_track_titles,
						R.array.Audio74990_track_descriptions, R.array.Audio74990_track_types)
				.setLoadMode(LoadMode.AUTOMATIC).setPlaylistMode(PlayOrder.SEQUENTIAL)
				.setRepeatMode(RepeatMode.OFF).setOwner("com.obritra.Adan.beautiful.Audio74990").build();
	}

	@Test
	public void screenBuildsItsTracksFromTheResourceArrays() {
		Playlist playlist = audio74990();
		assertEquals(2, playlist.size());
		assertEquals("Audio74990", playlist.getFolder());
		// -1 means there is no current track yet.
		assertEquals(-1, playlist.getCurrentIndex());
		AudioItem first = playlist.getItem(0);
		assertEquals("adan_1.ogg", first.getUri());
		assertEquals("Adan of Fajr", first.getTitle());
		// An asset track counts as local and is neither a link nor cacheable.
		assertTrue(first.isAsset() && first.getType().isLocal() && !first.isLink() && !first.isCacheable());
		assertEquals(1, playlist.indexOfUri("adan_2.ogg"));
		// A separately built item is found at 1, so indexOf does not require the same instance.
		assertEquals(1, playlist.indexOf(new AudioItem("adan_2.ogg", "Adan of Dhuhr", null, TrackType.ASSET)));
	}

	@Test
	public void nextAndPreviousAtTheEndsFollowTheRepeatMode() {
		Playlist playlist = audio74990();
		// without a current track the first becomes current
		assertTrue(playlist.next(AdvanceReason.MANUAL));
		assertEquals(0, playlist.getCurrentIndex());
		// OFF: stops at both ends, index unchanged
		assertFalse(playlist.previous());
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(playlist.next(AdvanceReason.MANUAL));
		assertEquals(1, playlist.getCurrentIndex());
		// With OFF, a completion at the last track reports false and keeps the index at 1.
		assertFalse(playlist.next(AdvanceReason.COMPLETION));
		assertEquals(1, playlist.getCurrentIndex());
		// ONE_TRACK: a completed track plays again; Next stops at the end
		playlist.setRepeatMode(RepeatMode.ONE_TRACK);
		// With ONE_TRACK, a completion keeps index 1 and reports true.
		assertTrue(playlist.next(AdvanceReason.COMPLETION));
		assertEquals(1, playlist.getCurrentIndex());
		assertFalse(playlist.next(AdvanceReason.MANUAL));
		// ALL_TRACKS: wraps both ways
		playlist.setRepeatMode(RepeatMode.ALL_TRACKS);
		assertTrue(playlist.next(AdvanceReason.COMPLETION));
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(playlist.previous());
		assertEquals(1, playlist.getCurrentIndex());
	}

	@Test
	public void shuffleChangesOnlyThePlayOrder() {
		String[] files = new String[20], types = new String[20];
		for (int i = 0; i < files.length; i++) {
			files[i] = "track" + i + ".ogg";
			types[i] = "asset";
		}
		// File names serve as titles and descriptions too.
		Playlist playlist = new PlaylistBuilder("Audio74990/list", "list")
				.addTracksFromArrays(files, files, files, types).build();
		Playlist sequential = new PlaylistBuilder("Audio74990/list", "list")
				.withItems(playlist.getItems()).build();
		// Two playlists over the same items in the same order match, sync and share an order.
		assertTrue(playlist.hasSameOrder(sequential) && playlist.matches(sequential) && playlist.syncWith(sequential));
		playlist.setCurrentIndex(7);
		playlist.setPlaylistMode(PlayOrder.SHUFFLE);
		playlist.shuffle();
		assertFalse(playlist.hasSameOrder(sequential));
		// Shuffling keeps every item at its index; only the play order changes.
		for (int i = 0; i < files.length; i++) {
			assertEquals(files[i], playlist.getUri(i));
		}
		// the play order visits every index once, starting after the current track
		Set<Integer> visited = new HashSet<Integer>(Arrays.asList(7));
		int moves = 0;
		// The loop ends when next reports no further track in the shuffled order.
		while (playlist.next(AdvanceReason.COMPLETION)) {
			visited.add(playlist.getCurrentIndex());
			moves++;
		}
		// Nineteen moves from index 7 reach the other 19 indices, making 20 distinct ones.
		assertEquals(files.length - 1, moves);
		assertEquals(files.length, visited.size());
		assertEquals(7, playlist.getItems().indexOf(playlist.getItem(7)));
	}

	@Test
	public void onlyAPlaylistTrackMakesTheListExpandable() {
		// asset, asset
		assertFalse(Playlist.isExpandable(context, R.array.Audio74990_track_types, R.array.Audio74990_track_files));
		// file, stream
		RuntimeEnvironment.setQualifiers("mcc998");
		assertFalse(Playlist.isExpandable(RuntimeEnvironment.getApplication(), R.array.Audio74990_track_types,
				R.array.Audio74990_track_files));
		// asset, playlist
		RuntimeEnvironment.setQualifiers("mcc999");
		assertTrue(Playlist.isExpandable(RuntimeEnvironment.getApplication(), R.array.Audio74990_track_types,
				R.array.Audio74990_track_files));
	}

	@Test
	public void audioItemSurvivesAParcel() {
		// An http URI makes the item a link and cacheable, and both survive the parcel.
		AudioItem item = new AudioItem("http://127.0.0.1/a.mp3", "A", "desc", TrackType.FILE);
		item.setArtist("artist");
		item.setAlbum("album");
		item.setYear("2001");
		Parcel parcel = Parcel.obtain();
		parcel.writeParcelable(item, 0);
		// Reading starts again from position 0, where writeParcelable began.
		parcel.setDataPosition(0);
		AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());
		parcel.recycle();
		assertTrue(AudioItem.isSame(item, copy) && copy.isCacheable() && copy.isLink());
		assertEquals("desc|artist|album|2001", copy.getDescription() + "|" + copy.getArtist() + "|"
				+ copy.getAlbum() + "|" + copy.getYear());
		// isSame is false against null, and the copy does not match the empty item.
		assertFalse(AudioItem.isSame(copy, null) || copy.matches(AudioItem.empty()));
	}
}
