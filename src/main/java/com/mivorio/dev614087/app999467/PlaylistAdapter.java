/*
 * Binds a Playlist to RecyclerView rows built from one row layout the caller passes in. The
 * adapter reads items, size and current index straight from the playlist it holds, and setPlaylist
 * swaps that playlist and redraws every row. Each RowHolder listens on its own row and forwards
 * taps and context menu requests, with the row's adapter position, to the two listeners given to
 * the constructor.
 */
package com.mivorio.dev614087.app999467;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * List rows of an audio screen's playlist. Each row shows the track's title and description and
 * marks the playlist's current track. A tap goes to the item listener, a long press opens the
 * row's context menu through the context listener.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface PlaylistItemListener {
        void onItemClick(int position);
    }

    public interface PlaylistItemContextListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final PlaylistItemListener itemListener;
    private final PlaylistItemContextListener contextListener;
    private final int rowLayout;
    /**
     * Not final, because setPlaylist replaces it. It may be null, which getItemCount treats as an
     * empty list, so onBindViewHolder is then never called.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, PlaylistItemListener itemListener, PlaylistItemContextListener contextListener, Playlist playlist, @LayoutRes int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.itemListener = itemListener;
        this.contextListener = contextListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws all rows, since the new playlist may differ in size, order and current track.
        notifyDataSetChanged();
    }

    public Object getItem(int position) {
        // Returns null for a null playlist or an index the playlist rejects, so callers may pass
        // any position.
        return playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing the parent with attachToRoot false gives the row its layout params from the
        // RecyclerView, which attaches the row itself.
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // A null or empty description hides its view with GONE, so the view takes no space in the
        // row.
        holder.description.setVisibility(item.description != null && item.description.length() > 0 ? View.VISIBLE : View.GONE);
        // Only the row at the playlist's current index is activated. The mark moves only when rows
        // are bound again, for example after setPlaylist.
        holder.currentMark.setActivated(position == playlist.getCurrentIndex());
    }

    final class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final View currentMark;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            currentMark = row.findViewById(R.id.row_current_mark);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition is read at tap time, so it reflects moves made since the row was
            // bound.
            itemListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            contextListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
