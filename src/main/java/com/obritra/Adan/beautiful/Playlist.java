/*
 * Holds metadata copied from a PlaylistBuilder plus the mutable playback position. next() and
 * previous() both go through moveBy, which walks playOrder(): identity order in SEQUENTIAL, the
 * order list in SHUFFLE, with wraparound only under ALL_TRACKS. currentIndex holds an item index,
 * not a position in the play order, so switching modes keeps the same current track.
 */
package com.obritra.Adan.beautiful;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of a screen with the current track, play order, repeat mode and player state. The
 * screen and the playback service hold the same instance. Indexes are item indexes; shuffling
 * changes only the play order, a permutation of the indexes, which next() and previous() follow
 * in SHUFFLE mode.
 */
class Playlist {

	private final String id, name, title, description, genre, server, category, type, image, options;
	private final long timestamp;
	private final List<AudioItem> items;
	/** Item indexes in shuffled play order. */
	private final List<Integer> order = new ArrayList<Integer>();
	/**
	 * -1 means no current track; setCurrentIndex accepts any value, and getCurrentItem, next and
	 * previous treat an out-of-range index the same way as -1.
	 */
	private int currentIndex = -1;
	private PlayOrder playlistMode;
	private RepeatMode repeatMode;
	private PlayerState playerState = PlayerState.Stopped;

	/**
	 * The items list is kept as given rather than copied; order starts as 0..n-1, so the play
	 * order stays unshuffled until shuffle() runs.
	 */
	Playlist(PlaylistBuilder builder, List<AudioItem> items) {
		id = builder.id;
		name = builder.name;
		title = builder.title;
		description = builder.description;
		genre = builder.genre;
		server = builder.server;
		category = builder.category;
		type = builder.type;
		image = builder.image;
		options = builder.options;
		timestamp = builder.timestamp;
		playlistMode = builder.playlistMode;
		repeatMode = builder.repeatMode;
		this.items = items;
		for (int i = 0; i < items.size(); i++) {
			order.add(i);
		}
	}

	/**
	 * True when a track of the resource arrays is a remote playlist, to be expanded by the
	 * playlist manager.
	 */
	static boolean isExpandable(Context context, int typesResId, int filesResId) {
		// True when any entry of the types array equals "playlist" exactly, case included.
		return Arrays.asList(context.getResources().getStringArray(typesResId)).contains("playlist");
	}

	/**
	 * Called before a screen compares its playlist with the service's; nothing to prepare.
	 */
	static void beginSync() {
	}

	/**
	 * True when the other playlist has the same source (id).
	 */
	boolean matches(Playlist other) {
		// TextUtils.equals counts two null ids as equal, so two playlists without ids match.
		return other != null && TextUtils.equals(id, other.id);
	}

	boolean isEqualTo(Object other) {
		return this == other;
	}

	/**
	 * True when the other playlist has the same source but is another instance, which then
	 * replaces this one.
	 */
	boolean syncWith(Playlist other) {
		return other != this && matches(other);
	}

	/**
	 * Compares the order lists whatever the mode, so two unshuffled playlists of the same size
	 * always have the same order.
	 */
	boolean hasSameOrder(Playlist other) {
		return other != null && order.equals(other.order);
	}

	AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	boolean isCurrentIndex(int index) {
		return isValidIndex(index) && index == currentIndex;
	}

	/**
	 * @return the current item index, -1 for none
	 */
	int getCurrentIndex() {
		return currentIndex;
	}

	void setCurrentIndex(int index) {
		currentIndex = index;
	}

	int size() {
		return items.size();
	}

	int indexOf(AudioItem item) {
		return items.indexOf(item);
	}

	/**
	 * Returns the first match; a null uri matches an item whose URI is null.
	 */
	int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (TextUtils.equals(uri, items.get(i).getUri())) {
				return i;
			}
		}
		return -1;
	}

	String getUri(int index) {
		AudioItem item = getItem(index);
		return (item != null) ? item.getUri() : null;
	}

	List<AudioItem> getItems() {
		// Returns the list itself; items added through it do not extend the order list.
		return items;
	}

	/**
	 * @return the directory part of the id ("Audio74990/playlist_..." gives "Audio74990"), where
	 *         the assets are; "" when the id has none
	 */
	String getFolder() {
		// lastIndexOf finds the last slash, so "a/b/c" yields "a/b"; without a slash, max(-1, 0)
		// makes this substring(0, 0); a null id yields null.
		return (id != null) ? id.substring(0, Math.max(id.lastIndexOf('/'), 0)) : null;
	}

	/**
	 * Moves to the next track in play order. With RepeatMode.ONE_TRACK the track stays current
	 * when the reason is not MANUAL; with ALL_TRACKS the last track is followed by the first.
	 * Without a current track the first in play order becomes current.
	 *
	 * @return true when there is a current track to play; false at the end of the list (or when it
	 *         is empty), the current index then unchanged
	 */
	boolean next(AdvanceReason reason) {
		// Repeating one track applies only while a track is current; with no current track, moveBy
		// picks the first in play order even under ONE_TRACK.
		if (repeatMode == RepeatMode.ONE_TRACK && reason != AdvanceReason.MANUAL && isValidIndex(currentIndex)) {
			return true;
		}
		return moveBy(1);
	}

	/**
	 * Moves to the previous track in play order; with ALL_TRACKS the first is preceded by the
	 * last. Without a current track the first in play order becomes current.
	 *
	 * @return true when the current track changed; false at the start of the list (or when it is
	 *         empty), the current index then unchanged
	 */
	boolean previous() {
		return moveBy(-1);
	}

	private boolean moveBy(int step) {
		int count = items.size();
		if (count == 0) {
			return false;
		}
		// Position in play order, not item index. Example: SHUFFLE with order [2, 0, 1] and
		// currentIndex 0 gives indexOf 1, step 1 gives position 2, and currentIndex becomes 1.
		int position = isValidIndex(currentIndex) ? playOrder().indexOf(currentIndex) + step : 0;
		if (position < 0 || position >= count) {
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			// Adding count before the modulo keeps the result non-negative: with 3 items, -1
			// becomes 2 and 3 becomes 0.
			position = (position + count) % count;
		}
		currentIndex = playOrder().get(position);
		return true;
	}

	private List<Integer> playOrder() {
		// SHUFFLE returns the field itself; SEQUENTIAL builds a fresh 0..n-1 list on every call.
		if (playlistMode == PlayOrder.SHUFFLE) {
			return order;
		}
		List<Integer> sequence = new ArrayList<Integer>(items.size());
		for (int i = 0; i < items.size(); i++) {
			sequence.add(i);
		}
		return sequence;
	}

	/**
	 * Shuffles the play order, the current track first; item indexes stay as they are.
	 */
	void shuffle() {
		// Integer.valueOf makes remove() drop the value currentIndex rather than the element at
		// that position. Example: [3, 0, 2, 1] with currentIndex 2 becomes [3, 0, 1], then [2, 3,
		// 0, 1].
		Collections.shuffle(order);
		if (isValidIndex(currentIndex)) {
			order.remove(Integer.valueOf(currentIndex));
			order.add(0, currentIndex);
		}
	}

	void setPlaylistMode(PlayOrder mode) {
		playlistMode = mode;
	}

	PlayOrder getPlaylistMode() {
		return playlistMode;
	}

	void setRepeatMode(RepeatMode mode) {
		repeatMode = mode;
	}

	RepeatMode getRepeatMode() {
		return repeatMode;
	}

	void setPlayerState(PlayerState state) {
		playerState = state;
	}

	PlayerState getPlayerState() {
		return playerState;
	}

	String getId() {
		return id;
	}

	String getName() {
		return name;
	}

	String getTitle() {
		return title;
	}

	String getDescription() {
		return description;
	}

	String getGenre() {
		return genre;
	}

	String getServer() {
		return server;
	}

	String getCategory() {
		return category;
	}

	String getType() {
		return type;
	}

	String getImage() {
		return image;
	}

	String getOptions() {
		return options;
	}

	long getTimestamp() {
		return timestamp;
	}
}
