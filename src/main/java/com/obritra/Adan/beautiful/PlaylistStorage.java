/*
 * Turns a Playlist into JSON in a private file and back. A loading instance is made without a
 * playlist: load() parses the file into json and reads its save time, and readPlaylist() then
 * rebuilds a Playlist through PlaylistBuilder, so load must succeed first. state is shared with
 * the main thread, which may set CANCELLED during a load.
 */
package com.obritra.Adan.beautiful;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps a playlist as JSON in the app's private files for the playlist managers. load() reads the
 * file and its save time; readPlaylist() then rebuilds the playlist; save() writes one.
 */
class PlaylistStorage {

	/** Written on the main thread to cancel a load running on the worker thread. */
	volatile PlaylistLoadState state = PlaylistLoadState.PENDING;
	/** Save time of the file, in milliseconds. */
	long timestamp;
	/**
	 * Null for instances that only load; save() and isWriting() need it.
	 */
	private final Playlist playlist;
	/**
	 * Set by load() and read by readPlaylist(); until a load succeeds it is null, and readPlaylist
	 * then throws NullPointerException.
	 */
	private JSONObject json;

	PlaylistStorage() {
		this(null);
	}

	PlaylistStorage(Playlist playlist) {
		this.playlist = playlist;
	}

	/** Throws FileNotFoundException when no such file was saved. */
	void load(Context context, String file) throws IOException {
		state = PlaylistLoadState.RUNNING;
		try {
			InputStream in = context.openFileInput(file);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0;)
					bytes.write(buffer, 0, n);
			} finally {
				in.close();
			}
			json = new JSONObject(bytes.toString("UTF-8"));
			timestamp = json.getLong("timestamp");
			// Promoted only from RUNNING, so a CANCELLED set by the main thread during the read is
			// kept.
			if (state == PlaylistLoadState.RUNNING)
				state = PlaylistLoadState.DONE;
		} catch (FileNotFoundException e) {
			state = PlaylistLoadState.MISSING;
			// Rethrown after marking MISSING, so callers can tell a file that was never saved from
			// a broken one.
			throw e;
		} catch (JSONException e) {
			throw new IOException(e);
		} finally {
			// Any other exit while still RUNNING, such as a read error or a missing timestamp key,
			// ends as FAILED; MISSING and CANCELLED stay as they are.
			if (state == PlaylistLoadState.RUNNING)
				state = PlaylistLoadState.FAILED;
		}
	}

	Playlist readPlaylist(Context context) throws IOException {
		try {
			JSONArray array = json.getJSONArray("items");
			List<AudioItem> items = new ArrayList<AudioItem>();
			for (int i = 0; i < array.length(); i++) {
				JSONObject o = array.getJSONObject(i);
				// JSONObject.put with a null value removes the key, so fields that were null when
				// saved are absent from the file and come back as null through optString's
				// default.
				AudioItem item = new AudioItem(o.getString("uri"), o.optString("title", null),
						o.optString("description", null), TrackType.valueOf(o.getString("type")));
				item.setArtist(o.optString("artist", null));
				item.setAlbum(o.optString("album", null));
				item.setYear(o.optString("year", null));
				items.add(item);
			}
			// build() runs again, so any stored PLAYLIST track is fetched over the network, and a
			// SHUFFLE playlist gets a fresh random order because the order list is never saved.
			Playlist p = new PlaylistBuilder(json.getString("id"), json.optString("name", null))
					.setTitle(json.optString("title", null)).setDescription(json.optString("description", null))
					.setGenre(json.optString("genre", null)).setServer(json.optString("server", null))
					.setCategory(json.optString("category", null)).setType(json.optString("type", null))
					.setImage(json.optString("image", null)).setOptions(json.optString("options", null))
					.setTimestamp(json.getLong("created"))
					.setPlaylistMode(PlayOrder.valueOf(json.getString("playlistMode")))
					.setRepeatMode(RepeatMode.valueOf(json.getString("repeatMode"))).withItems(items).build();
			if (p != null) {
				// Restored after build, so the saved current track is not moved to the front of
				// the new shuffle order.
				p.setCurrentIndex(json.getInt("currentIndex"));
				p.setPlayerState(PlayerState.valueOf(json.getString("playerState")));
			}
			return p;
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	void save(Context context, String file) throws IOException {
		state = PlaylistLoadState.RUNNING;
		try {
			// The save time is set before writing and stays set even if the write then fails.
			timestamp = System.currentTimeMillis();
			JSONArray items = new JSONArray();
			for (AudioItem item : playlist.getItems())
				items.put(new JSONObject().put("uri", item.getUri()).put("title", item.getTitle())
						.put("description", item.getDescription()).put("type", item.getType().name())
						.put("artist", item.getArtist()).put("album", item.getAlbum()).put("year", item.getYear()));
			JSONObject o = new JSONObject().put("timestamp", timestamp).put("id", playlist.getId())
					.put("name", playlist.getName()).put("title", playlist.getTitle())
					.put("description", playlist.getDescription()).put("genre", playlist.getGenre())
					.put("server", playlist.getServer()).put("category", playlist.getCategory())
					.put("type", playlist.getType()).put("image", playlist.getImage())
					.put("options", playlist.getOptions()).put("created", playlist.getTimestamp())
					.put("currentIndex", playlist.getCurrentIndex())
					.put("playerState", playlist.getPlayerState().name())
					.put("playlistMode", playlist.getPlaylistMode().name())
					.put("repeatMode", playlist.getRepeatMode().name()).put("items", items);
			// MODE_PRIVATE replaces any earlier contents of the file.
			OutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE);
			try {
				out.write(o.toString().getBytes("UTF-8"));
			} finally {
				out.close();
			}
			state = PlaylistLoadState.DONE;
		} catch (JSONException e) {
			throw new IOException(e);
		} finally {
			if (state == PlaylistLoadState.RUNNING)
				state = PlaylistLoadState.FAILED;
		}
	}

	boolean isPending() {
		return state == PlaylistLoadState.PENDING;
	}

	boolean isRunning() {
		return state == PlaylistLoadState.RUNNING;
	}

	boolean isWriting() {
		// A loading instance has no playlist, so only a save in progress counts as writing.
		return playlist != null && isRunning();
	}

	boolean isCancelled() {
		return state == PlaylistLoadState.CANCELLED;
	}

	boolean isFailed() {
		return state == PlaylistLoadState.FAILED;
	}

	boolean isMissing() {
		return state == PlaylistLoadState.MISSING;
	}
}
