/*
 * Backs a ListView with a Playlist: count and items come from the playlist, setPlaylist swaps it
 * and refreshes, and getView reuses convertView and marks the current row in bold.
 */
package com.obritra.Adan.beautiful;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * The rows of a playlist screen: title in android.R.id.text1, description in android.R.id.text2,
 * the current track's title in bold. Positions are playlist indexes.
 */
class PlaylistAdapter extends BaseAdapter {

	private final LayoutInflater inflater;
	private final int rowLayoutResId;
	private Playlist playlist;

	PlaylistAdapter(Context context, Playlist playlist, int rowLayoutResId) {
		inflater = LayoutInflater.from(context);
		this.playlist = playlist;
		this.rowLayoutResId = rowLayoutResId;
	}

	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// A null playlist shows an empty list, so getView is never asked for a row.
		return (playlist != null) ? playlist.size() : 0;
	}

	@Override
	public AudioItem getItem(int position) {
		return (playlist != null) ? playlist.getItem(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// rowLayoutResId must contain TextViews with the ids text1 and text2; otherwise
		// findViewById returns null and setText throws.
		View row = (convertView != null) ? convertView : inflater.inflate(rowLayoutResId, parent, false);
		AudioItem item = getItem(position);
		TextView title = (TextView) row.findViewById(android.R.id.text1);
		TextView description = (TextView) row.findViewById(android.R.id.text2);
		title.setText(item.getTitle());
		// Both typefaces are set every time because a recycled row may still be bold from the
		// track that was current earlier.
		title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
		description.setText(item.getDescription());
		return row;
	}
}
