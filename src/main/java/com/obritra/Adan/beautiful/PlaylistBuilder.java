/*
 * Collects metadata and tracks through chained setters; build() then turns them into a Playlist on
 * a worker thread. Tracks of type PLAYLIST are downloaded by fetchEntries, parsed as m3u or, after
 * a "[playlist]" line, as pls, and replaced in place by their entries, while other tracks pass
 * through unchanged. A failure in addTracksFromArrays is recorded in state, so build() later
 * returns null.
 */
package com.obritra.Adan.beautiful;

import android.content.Context;
import android.content.res.Resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Builds a Playlist: the screens from an id and the track resource arrays, the playlist managers
 * from a playlist's items and metadata plus the resource arrays. build() fetches every "playlist"
 * track (an .m3u or .pls file over HTTP) and puts its entries in its place; it runs on the
 * managers' worker thread, which may cancel() it from the main thread.
 */
class PlaylistBuilder {

	/**
	 * Example: "#EXTINF:-1 tvg-id=x,Morning News" gives length "-1" and title "Morning News";
	 * [^,]* skips attributes up to the first comma.
	 */
	private static final Pattern EXTINF = Pattern.compile("(?i)#EXTINF:\\s*(-?\\d+)[^,]*,(.*)");
	/**
	 * Example: "Title3=Evening" gives key "Title", entry 3 and value "Evening"; keys match in any
	 * case.
	 */
	private static final Pattern PLS_LINE = Pattern.compile("(?i)(File|Title|Length)(\\d+)=(.*)");
	/**
	 * Applied separately to connecting and to reading in fetchEntries.
	 */
	private static final int TIMEOUT_MILLIS = 15000;

	String id, name, title, description, genre, server, category, type, image, options;
	long timestamp;
	PlayOrder playlistMode = PlayOrder.SEQUENTIAL;
	RepeatMode repeatMode = RepeatMode.OFF;
	private LoadMode loadMode = LoadMode.AUTOMATIC;
	private String owner;
	private final List<AudioItem> items = new ArrayList<AudioItem>();
	private volatile PlaylistLoadState state = PlaylistLoadState.PENDING;
	/**
	 * Set from the main thread by cancel() and polled by build() on the worker thread, hence
	 * volatile.
	 */
	private volatile boolean cancelled;

	PlaylistBuilder(Context context) {
	}

	PlaylistBuilder(String id, String name) {
		this.id = id;
		this.name = name;
	}

	PlaylistBuilder setId(String id) {
		this.id = id;
		return this;
	}

	/**
	 * Adds the tracks of four parallel string arrays: files, titles, descriptions and track types.
	 */
	PlaylistBuilder setTracks(Context context, int filesResId, int titlesResId, int descriptionsResId,
			int typesResId) {
		Resources res = context.getResources();
		return addTracksFromArrays(res.getStringArray(filesResId), res.getStringArray(titlesResId),
				res.getStringArray(descriptionsResId), res.getStringArray(typesResId));
	}

	/**
	 * Adds one track per file; a type not named in TrackType makes build() fail.
	 */
	PlaylistBuilder addTracksFromArrays(String[] files, String[] titles, String[] descriptions, String[] types) {
		try {
			for (int i = 0; i < files.length; i++) {
				// Locale.US fixes the upper-casing, so " stream " becomes STREAM on any device; an
				// unknown type name, or a titles, descriptions or types array shorter than files,
				// throws and is recorded as FAILED.
				items.add(new AudioItem(files[i], titles[i], descriptions[i],
						TrackType.valueOf(types[i].trim().toUpperCase(Locale.US))));
			}
		} catch (RuntimeException e) {
			// Items added before the failing one stay in the list, but build() returns null for a
			// FAILED builder anyway.
			state = PlaylistLoadState.FAILED;
		}
		return this;
	}

	PlaylistBuilder withItems(List<AudioItem> tracks) {
		items.addAll(tracks);
		return this;
	}

	PlaylistBuilder setLoadMode(LoadMode mode) {
		loadMode = mode;
		return this;
	}

	PlaylistBuilder setPlaylistMode(PlayOrder mode) {
		playlistMode = mode;
		return this;
	}

	PlaylistBuilder setRepeatMode(RepeatMode mode) {
		repeatMode = mode;
		return this;
	}

	/**
	 * The class name of the activity the playlist belongs to.
	 */
	PlaylistBuilder setOwner(String className) {
		owner = className;
		return this;
	}

	PlaylistBuilder setName(String name) {
		this.name = name;
		return this;
	}

	PlaylistBuilder setTitle(String title) {
		this.title = title;
		return this;
	}

	PlaylistBuilder setDescription(String description) {
		this.description = description;
		return this;
	}

	PlaylistBuilder setGenre(String genre) {
		this.genre = genre;
		return this;
	}

	PlaylistBuilder setServer(String server) {
		this.server = server;
		return this;
	}

	PlaylistBuilder setCategory(String category) {
		this.category = category;
		return this;
	}

	PlaylistBuilder setType(String type) {
		this.type = type;
		return this;
	}

	PlaylistBuilder setImage(String image) {
		this.image = image;
		return this;
	}

	PlaylistBuilder setOptions(String options) {
		this.options = options;
		return this;
	}

	PlaylistBuilder setTimestamp(long timestamp) {
		this.timestamp = timestamp;
		return this;
	}

	void cancel() {
		cancelled = true;
	}

	boolean isCancelled() {
		return cancelled;
	}

	boolean isPending() {
		return state == PlaylistLoadState.PENDING;
	}

	boolean isRunning() {
		return state == PlaylistLoadState.RUNNING;
	}

	boolean isDone() {
		return state == PlaylistLoadState.DONE;
	}

	/**
	 * @return the playlist, its "playlist" tracks replaced by their entries and its order shuffled
	 *         in SHUFFLE mode; null when a track or a fetch failed or the build was cancelled
	 */
	Playlist build() {
		// FAILED is never cleared, so a builder that failed once always returns null.
		if (state == PlaylistLoadState.FAILED) {
			return null;
		}
		state = PlaylistLoadState.RUNNING;
		List<AudioItem> tracks = new ArrayList<AudioItem>();
		try {
			for (AudioItem item : items) {
				// Checked between tracks only: a fetch that has already started runs to its end,
				// up to the timeouts, before cancellation is seen.
				if (cancelled) {
					return null;
				}
				if (item.getType() == TrackType.PLAYLIST) {
					tracks.addAll(fetchEntries(item));
				} else {
					tracks.add(item);
				}
			}
		} catch (IOException e) {
			state = PlaylistLoadState.FAILED;
			return null;
		} catch (RuntimeException e) {
			state = PlaylistLoadState.FAILED;
			return null;
		}
		// Checked again because cancel() may arrive during the last fetch.
		if (cancelled) {
			return null;
		}
		Playlist playlist = new Playlist(this, tracks);
		// No track is current yet, so shuffle() permutes the whole order.
		if (playlistMode == PlayOrder.SHUFFLE) {
			playlist.shuffle();
		}
		state = PlaylistLoadState.DONE;
		return playlist;
	}

	/**
	 * Fetches an .m3u or .pls playlist; its entries take the playlist track's description, and its
	 * title where they have none. An entry without a length, or of length -1, is a live stream.
	 */
	private static List<AudioItem> fetchEntries(AudioItem playlistTrack) throws IOException {
		URL url = new URL(playlistTrack.getUri());
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setConnectTimeout(TIMEOUT_MILLIS);
		connection.setReadTimeout(TIMEOUT_MILLIS);
		// entry number -> { location, title, length }; m3u entries are numbered in file order
		Map<Integer, String[]> entries = new TreeMap<Integer, String[]>();
		try {
			// Any status other than 200 becomes an IOException, which fails the whole build.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
			}
			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
			// An EXTINF title and length wait here until the next location line uses them; a
			// second EXTINF before that line overwrites the first.
			String[] info = new String[3];
			boolean isPls = false;
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				line = line.trim();
				Matcher extinf = EXTINF.matcher(line), pls = PLS_LINE.matcher(line);
				// Every line after this one is read as pls; lines before it were already read as
				// m3u.
				if (line.equalsIgnoreCase("[playlist]")) {
					isPls = true;
				} else if (isPls) {
					if (pls.matches()) {
						Integer number = Integer.valueOf(pls.group(2));
						if (!entries.containsKey(number)) {
							entries.put(number, new String[3]);
						}
						String key = pls.group(1).toLowerCase(Locale.US);
						// File goes to slot 0, Title to slot 1, and the remaining key, which the
						// pattern limits to Length, to slot 2.
						entries.get(number)[key.equals("file") ? 0 : key.equals("title") ? 1 : 2] = pls.group(3).trim();
					}
				} else if (extinf.matches()) {
					info[1] = extinf.group(2).trim();
					info[2] = extinf.group(1);
				} else if (line.length() > 0 && !line.startsWith("#")) {
					info[0] = line;
					// m3u entries are keyed by entries.size(), giving 0, 1, 2 in file order; a
					// fresh info array keeps the next entry from sharing this one's title.
					entries.put(entries.size(), info);
					info = new String[3];
				}
			}
			reader.close();
		} finally {
			connection.disconnect();
		}
		List<AudioItem> tracks = new ArrayList<AudioItem>();
		for (String[] entry : entries.values()) {
			// A pls entry with a Title or Length but no File is dropped.
			if (entry[0] != null) {
				// A Length of "-1", or no length at all, gives STREAM; "240" gives FILE.
				boolean live = entry[2] == null || Long.parseLong(entry[2]) < 0;
				// new URL(url, location) resolves relative locations: "b.mp3" in a playlist at
				// /radio/a.m3u becomes /radio/b.mp3 on the same host.
				tracks.add(new AudioItem(new URL(url, entry[0]).toString(),
						(entry[1] != null && entry[1].length() > 0) ? entry[1] : playlistTrack.getTitle(),
						playlistTrack.getDescription(), live ? TrackType.STREAM : TrackType.FILE));
			}
		}
		return tracks;
	}
}
