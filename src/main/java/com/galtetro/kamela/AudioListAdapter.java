/*
 * Binds a Playlist to a RecyclerView. The count and every row are read from the playlist on
 * demand, so a changed playlist shows only after setPlaylist or another notify call. Each
 * ViewHolder registers itself as its row's click and context-menu listener and passes its adapter
 * position to the listeners given at construction. The current row shows the name of the
 * playlist's playerState, which AudioService keeps updated.
 */
package com.galtetro.kamela;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each: title, description, and on the current track the
 * player's state.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(int index);
    }

    public interface OnItemContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int index);
    }

    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener contextMenuListener;
    Playlist playlist;

    public AudioListAdapter(Context context, OnItemClickListener clickListener,
                            OnItemContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null playlist shows an empty list; no row is then bound, so onBindViewHolder needs no
        // null check.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.audio_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // An empty or null description hides the line, and GONE also gives up its space.
        holder.description.setVisibility(item.description != null && item.description.length() > 0 ? View.VISIBLE : View.GONE);
        // Visibility is set in both branches because rows are recycled; without the else, a reused
        // row would keep the state line of the current row it last showed.
        if (playlist.isCurrentIndex(position)) {
            // The enum name is shown as it stands, for example Playing.
            holder.state.setText(playlist.playerState.name());
            holder.state.setVisibility(View.VISIBLE);
        } else {
            holder.state.setVisibility(View.GONE);
        }
    }

    class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final TextView state;

        ViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.row_title);
            description = view.findViewById(R.id.row_description);
            state = view.findViewById(R.id.row_state);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is -1 for a row that is being removed, and the listener receives it as
            // it is.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // The menu is filled by the listener for the row's position, as with clicks.
            contextMenuListener.onCreateContextMenu(menu, getAdapterPosition());
        }
    }
}
