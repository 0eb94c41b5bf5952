/*
 * Binds a Playlist to a RecyclerView and passes taps and context-menu creation on a row to the
 * owner's two listeners, as the row's current adapter index. The adapter keeps only a reference to
 * the playlist: setPlaylist swaps it and rebinds everything, and a null playlist shows no rows.
 * Each row's marker and bold face come from isCurrentIndex at bind time, so a change of current
 * track shows only once the affected rows are bound again.
 */
package com.obvilin.arijitsinghbest2019;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per playlist item, showing its title. The current track is bold and marked. A tap
 * selects the track; a long press opens the track's context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

    public interface TrackClickListener {
        void onTrackSelected(int itemIndex);
    }

    public interface TrackLongClickListener {
        void onCreateTrackContextMenu(ContextMenu menu, int itemIndex);
    }

    /**
     * Assigning this field directly does not refresh the list; setPlaylist also notifies the
     * RecyclerView.
     */
    public Playlist playlist;
    private final LayoutInflater inflater;
    private final TrackClickListener clickListener;
    private final TrackLongClickListener longClickListener;

    public PlaylistAdapter(Context context, TrackClickListener clickListener,
            TrackLongClickListener longClickListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.longClickListener = longClickListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final TrackViewHolder holder =
                new TrackViewHolder(inflater.inflate(R.layout.audio_list_row, parent, false));
        // Listeners are attached once per holder and reused when the row is recycled, so the
        // position is read when the event happens, not captured at bind time.
        holder.itemView.setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View view) {
                int position = holder.getAdapterPosition();
                // NO_POSITION means the row is being removed or awaits layout after a data change;
                // the tap is then dropped.
                if (position != RecyclerView.NO_POSITION) {
                    clickListener.onTrackSelected(position);
                }
            }
        });
        // Items added here carry the action as group id and the track index as item id; the
        // activity's onContextItemSelected handles them.
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

            @Override
            public final void onCreateContextMenu(ContextMenu menu, View view,
                    ContextMenu.ContextMenuInfo menuInfo) {
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    longClickListener.onCreateTrackContextMenu(menu, position);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = playlist != null ? playlist.getItem(position) : null;
        String title = "";
        if (item != null) {
            // A null or empty title falls back to the uri, so a row for "song.mp3" with no title
            // shows "song.mp3".
            title = item.title != null && item.title.length() > 0 ? item.title : item.uri;
        }
        boolean current = playlist != null && playlist.isCurrentIndex(position);
        holder.titleView.setText(current ? "\u25B6 " + title : title);
        // Both faces are set because a recycled row may still be bold from an earlier bind.
        holder.titleView.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
    }

    static class TrackViewHolder extends RecyclerView.ViewHolder {

        final TextView titleView;

        TrackViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView;
        }
    }
}
