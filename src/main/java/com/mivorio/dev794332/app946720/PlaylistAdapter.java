/*
 * The rows of a screen's playlist, each from the screen's own row layout: the track's title (bold
 * for the current track) and description. A tap goes to the screen's ItemClickListener; a long
 * press opens the row's context menu, which the screen's ContextMenuListener fills; the entries that
 * the screens handle by group (11 to 19: cache and playback of that track) follow, each only where
 * it would act.
 */
package com.mivorio.dev794332.app946720;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows are bound from the current playlist on every call, so a swapped or null playlist shows up
 * on the next bind.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

	public interface ItemClickListener {
		void onPlaylistItemClick(int position);
	}

	public interface ContextMenuListener {
		void populateContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final ItemClickListener clickListener;
	private final ContextMenuListener menuListener;
	private final int rowLayout;
	/**
	 * May be null; then the list has no rows and getItem returns null.
	 */
	private Playlist playlist;

	public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener, Playlist playlist, int rowLayout) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// The whole list is redrawn because the new playlist may differ in size and order from the
		// old one.
		notifyDataSetChanged();
	}

	public AudioItem getItem(int position) {
		return (playlist != null ? playlist.getItem(position) : null);
	}

	@Override
	public int getItemCount() {
		return (playlist != null ? playlist.size() : 0);
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// The parent is passed only for its layout parameters; RecyclerView attaches the row
		// itself, so attachToRoot must stay false.
		return new RowHolder(inflater.inflate(rowLayout, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		AudioItem item = getItem(position);
		holder.title.setText(item.title);
		// Rows are recycled, so NORMAL must be set explicitly; otherwise a row that once showed
		// the current track would stay bold.
		holder.title.setTypeface(null, playlist.isCurrentTrack(position) ? Typeface.BOLD : Typeface.NORMAL);
		holder.description.setText(item.description);
		// A null or empty description is hidden with GONE, so the row collapses to the title
		// alone.
		holder.description.setVisibility(item.description != null && item.description.length() > 0 ? View.VISIBLE : View.GONE);
	}

	class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;

		RowHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.row_title);
			description = (TextView) row.findViewById(R.id.row_description);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			// The position is read at tap time rather than at bind time, so a row that has shifted
			// since binding still reports its current place.
			clickListener.onPlaylistItemClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			int position = getAdapterPosition();
			// The screen's entries come first; every entry added below carries the row's position
			// as its item id, so a handler knows which track was chosen.
			menuListener.populateContextMenu(menu, position);
			AudioItem item = getItem(position);
			if (item == null) {
				return;
			}
			// Only the current track carries the playlist's playback state; any other row counts
			// as Stopped. For example, a paused current track that is not cacheable gets resume
			// (15), stop (17) and rewind (18), while any other non-cacheable row gets play (14)
			// alone.
			AudioService.PlaybackState state = playlist.isCurrentTrack(position) ? playlist.playbackState : AudioService.PlaybackState.Stopped;
			// All three download entries are added for every cacheable track, whether or not it is
			// already cached.
			if (item.isCacheable()) {
				menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
				menu.add(12, position, 0, R.string.audio_context_menu_download);
				menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
			}
			// Paused offers resume instead of play, and Playing offers neither.
			if (state == AudioService.PlaybackState.Paused) {
				menu.add(15, position, 0, R.string.audio_context_menu_resume);
			} else if (state != AudioService.PlaybackState.Playing) {
				menu.add(14, position, 0, R.string.audio_context_menu_play);
			}
			if (state == AudioService.PlaybackState.Playing) {
				menu.add(16, position, 0, R.string.audio_context_menu_pause);
			}
			if (state != AudioService.PlaybackState.Stopped) {
				menu.add(17, position, 0, R.string.audio_context_menu_stop);
			}
			// Rewind is offered while the track is playing or paused, and also for any cacheable
			// track even when it is stopped.
			if (state != AudioService.PlaybackState.Stopped || item.isCacheable()) {
				menu.add(18, position, 0, R.string.audio_context_menu_rewind);
			}
			if (item.isCacheable()) {
				menu.add(19, position, 0, R.string.audio_context_menu_delete);
			}
		}
	}
}
