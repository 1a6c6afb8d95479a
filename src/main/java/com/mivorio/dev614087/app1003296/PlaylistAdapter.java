/*
 * RecyclerView adapter over a Playlist that can be swapped or be null. Each RowHolder binds the
 * title, an optional description and an optional state icon, which appears only on the playlist's
 * current index. Clicks and context-menu creation are forwarded to the listeners with the row's
 * adapter position. Row layouts may leave out row_description and row_state, because binding
 * checks for both.
 */
package com.mivorio.dev614087.app1003296;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of an audio page's playlist: title, description and, on the current track, the player state.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

	public interface ListClickListener {
		void onListItemClick(int position);
	}

	public interface ContextMenuListener {
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final ListClickListener clickListener;
	private final ContextMenuListener menuListener;
	private final int rowLayoutResId;
	private Playlist playlist;

	public PlaylistAdapter(Context context, ListClickListener clickListener, ContextMenuListener menuListener, Playlist playlist, int rowLayoutResId) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayoutResId = rowLayoutResId;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Refreshes the whole list, since the new playlist can differ in size and in current
		// track.
		notifyDataSetChanged();
	}

	public AudioItem getItem(int position) {
		// Gives null for an out-of-range position or a missing playlist, which onBindViewHolder
		// renders as empty text.
		return playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new RowHolder(inflater.inflate(rowLayoutResId, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		AudioItem item = getItem(position);
		// Falls back to the uri when the title is empty: a title "" with uri "a.mp3" shows a.mp3.
		String title = item == null ? "" : item.title.length() > 0 ? item.title : item.uri;
		String description = item == null ? "" : item.description;
		holder.title.setText(title);
		if (holder.description != null) {
			holder.description.setText(description);
			// An empty description is set to GONE so the row takes no extra height.
			holder.description.setVisibility(description.length() > 0 ? View.VISIBLE : View.GONE);
		}
		if (holder.state != null) {
			boolean current = playlist != null && playlist.isCurrentIndex(position);
			// Visibility is set on every bind, so a recycled view that used to be the current row
			// does not keep its icon.
			holder.state.setVisibility(current ? View.VISIBLE : View.GONE);
			if (current)
				holder.state.setImageResource(stateIcon(playlist.playerState));
		}
	}

	private static int stateIcon(AudioService.PlaybackState state) {
		// Preparing shows the play icon just like Playing; every state not listed shows the stop
		// icon.
		switch (state) {
		case Playing:
		case Preparing:
			return R.drawable.ic_play_arrow_black_24dp;
		case Paused:
			return R.drawable.ic_pause_black_24dp;
		default:
			return R.drawable.ic_stop_black_24dp;
		}
	}

	final class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;
		final ImageView state;

		RowHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.row_title);
			description = (TextView) row.findViewById(R.id.row_description);
			state = (ImageView) row.findViewById(R.id.row_state);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View v) {
			// getAdapterPosition can be NO_POSITION (-1) while the list is changing, and the
			// listener receives it as is.
			if (clickListener != null)
				clickListener.onListItemClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			// Runs on long-press; the listener builds the menu for the row's adapter position,
			// which is subject to the same NO_POSITION case as onClick.
			if (menuListener != null)
				menuListener.onCreateItemContextMenu(menu, getAdapterPosition());
		}
	}
}
