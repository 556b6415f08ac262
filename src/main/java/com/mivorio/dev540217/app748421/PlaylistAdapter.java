package com.mivorio.dev540217.app748421;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each in the screen's row layout. The current track is
 * highlighted and marked with the player's state. A tap on a row and the row's context menu reach
 * the screen with the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder>
{
	public interface ItemClickListener
	{
		void onItemClick(int position);
	}

	public interface ContextMenuListener
	{
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	private static final int CURRENT_ROW_COLOR = 0x303F51B5;

	private final LayoutInflater inflater;
	private final ItemClickListener clickListener;
	private final ContextMenuListener menuListener;
	private final int rowLayoutId;
	private Playlist playlist;

	public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
		Playlist playlist, int rowLayoutId)
	{
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayoutId = rowLayoutId;
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	/** @return the track at the position, or null when there is none */
	public AudioItem getItem(int position)
	{
		return playlist != null && position >= 0 && position < playlist.size() ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount()
	{
		return playlist == null ? 0 : playlist.size();
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		final RowHolder holder = new RowHolder(inflater.inflate(rowLayoutId, parent, false));

		// The holder's current position is reported; a row being removed reports -1, which the
		// screens ignore.
		holder.itemView.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				clickListener.onItemClick(holder.getAdapterPosition());
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
		{
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
			{
				menuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position)
	{
		AudioItem item = playlist.getItem(position);
		boolean current = playlist.isCurrentIndex(position);

		holder.title.setText(item.title == null || item.title.length() == 0 ? item.url : item.title);
		holder.state.setText(current ? stateMark(playlist.playbackState) : "");
		holder.itemView.setBackgroundColor(current ? CURRENT_ROW_COLOR : 0);
	}

	private static String stateMark(AudioService.PlaybackState state)
	{
		if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing)
			return "\u25B6";
		if (state == AudioService.PlaybackState.Paused)
			return "\u2016";
		return "\u2022";
	}

	static class RowHolder extends RecyclerView.ViewHolder
	{
		final TextView state;
		final TextView title;

		RowHolder(View row)
		{
			super(row);
			state = (TextView)row.findViewById(R.id.row_state);
			title = (TextView)row.findViewById(R.id.row_title);
		}
	}
}
