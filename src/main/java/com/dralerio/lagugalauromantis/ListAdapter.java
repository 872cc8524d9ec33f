/*
 * Turns the adapter's Playlist into rows: onCreateViewHolder inflates rowLayout and wires the
 * click and context-menu callbacks once per holder, and onBindViewHolder fills the holder's three
 * TextViews for a position. setPlaylist swaps the list and redraws every row; a null playlist
 * shows no rows.
 */
package com.dralerio.lagugalauromantis;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks in list order, one row each. A tap reports the row's index to the
 * ItemClickListener and a long press builds the row's context menu through the
 * ContextMenuListener. The current track's row shows the playlist's player state.
 */
public class ListAdapter extends RecyclerView.Adapter<ListAdapter.RowHolder> {

	public interface ItemClickListener {
		void onItemClicked(int index);
	}

	public interface ContextMenuListener {
		void onItemContextMenu(ContextMenu menu, int index);
	}

	static class RowHolder extends RecyclerView.ViewHolder {
		final TextView title;
		final TextView description;
		final TextView state;

		RowHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.row_title);
			description = (TextView) row.findViewById(R.id.row_description);
			state = (TextView) row.findViewById(R.id.row_state);
		}
	}

	private final LayoutInflater inflater;
	private final ItemClickListener clickListener;
	private final ContextMenuListener menuListener;
	private final int rowLayout;
	/**
	 * May be null; getItemCount then returns 0, so onBindViewHolder never runs without a playlist.
	 */
	private Playlist playlist;

	public ListAdapter(Context context, ItemClickListener clickListener,
			ContextMenuListener menuListener, Playlist playlist, int rowLayout) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Every row is rebound, since old and new lists are not compared.
		notifyDataSetChanged();
	}

	public Object getItem(int index) {
		return playlist != null ? playlist.getItem(index) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		final RowHolder holder = new RowHolder(inflater.inflate(rowLayout, parent, false));
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The position is read at click time, not captured at creation, because a holder
				// is reused for other rows.
				clickListener.onItemClicked(holder.getAdapterPosition());
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				// Same rule as the click: the index is the holder's position when the menu is
				// built.
				menuListener.onItemContextMenu(menu, holder.getAdapterPosition());
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		AudioItem item = playlist.getItem(position);
		// An empty or null title falls back to the track's uri, so a row never shows a blank
		// title.
		holder.title.setText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
		boolean hasDescription = item.description != null && item.description.length() > 0;
		holder.description.setText(hasDescription ? item.description : "");
		// GONE rather than INVISIBLE, so a row without a description takes no space for it.
		holder.description.setVisibility(hasDescription ? View.VISIBLE : View.GONE);
		// Only the current row shows a state, and only while the player is not Stopped; the text
		// is the enum constant's name.
		boolean showState = playlist.isCurrentIndex(position)
				&& playlist.playerState != AudioService.PlayerState.Stopped;
		holder.state.setText(showState ? playlist.playerState.name() : "");
		holder.state.setVisibility(showState ? View.VISIBLE : View.GONE);
	}
}
