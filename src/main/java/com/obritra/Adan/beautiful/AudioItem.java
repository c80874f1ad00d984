/*
 * Holds one playlist track: a fixed uri, title, description and type, plus artist, album and year
 * that can be set later. It travels between screens and services as a Parcelable. Equality and
 * hashing use only uri, title and type, so setting metadata never changes which items match. The
 * type alone decides the asset, link and cacheable checks.
 */
package com.obritra.Adan.beautiful;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Arrays;

/**
 * One track of a playlist. The uri is the asset name inside the playlist folder, or a URL; it is
 * also the key of the download cache. Two items are equal when uri, title and type are, so items
 * read back from a saved playlist match the ones the service holds.
 */
class AudioItem implements Parcelable {

	/**
	 * Shared sentinel with a null type, so isAsset, isLink and isCacheable are all false for it.
	 */
	private static final AudioItem EMPTY = new AudioItem("", "", "", null);

	private final String uri;
	private final String title;
	private final String description;
	private final TrackType type;
	/**
	 * Mutable and left out of equals and hashCode.
	 */
	private String artist;
	private String album;
	private String year;

	AudioItem(String uri, String title, String description, TrackType type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	/**
	 * An item that matches no track, compared against when the service plays another playlist.
	 */
	static AudioItem empty() {
		return EMPTY;
	}

	/**
	 * Null-safe value equality.
	 */
	static boolean isSame(AudioItem a, AudioItem b) {
		return (a == b) || (a != null && a.equals(b));
	}

	boolean matches(AudioItem other) {
		return isSame(this, other);
	}

	String getUri() {
		return uri;
	}

	String getTitle() {
		return title;
	}

	String getDescription() {
		return description;
	}

	TrackType getType() {
		return type;
	}

	String getArtist() {
		return artist;
	}

	void setArtist(String artist) {
		this.artist = artist;
	}

	String getAlbum() {
		return album;
	}

	void setAlbum(String album) {
		this.album = album;
	}

	String getYear() {
		return year;
	}

	void setYear(String year) {
		this.year = year;
	}

	boolean isAsset() {
		return type == TrackType.ASSET;
	}

	/**
	 * True for a remote track, whose URL is shown in the share text.
	 */
	boolean isLink() {
		// A null type counts as neither asset nor link.
		return type != null && type != TrackType.ASSET;
	}

	/**
	 * True for a remote file, which can be downloaded to the cache.
	 */
	boolean isCacheable() {
		return type == TrackType.FILE;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof AudioItem)) {
			return false;
		}
		AudioItem other = (AudioItem) o;
		// TextUtils.equals treats two nulls as equal. The description and metadata are ignored.
		return TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title) && type == other.type;
	}

	@Override
	public int hashCode() {
		// Hashes the same three fields that equals compares, so equal items give equal hashes.
		return Arrays.hashCode(new Object[] { uri, title, type });
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		// The enum goes out by name, with null written as a null string, so createFromParcel can
		// map it back through valueOf.
		out.writeString(type != null ? type.name() : null);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// Reads in exactly the order writeToParcel wrote. Changing one order without the other
			// shifts every field after it.
			String uri = in.readString(), title = in.readString(), description = in.readString(),
					type = in.readString();
			// valueOf throws IllegalArgumentException for a name that is not a TrackType constant.
			AudioItem item = new AudioItem(uri, title, description, type != null ? TrackType.valueOf(type) : null);
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
