/*
 * Binds Playlist entries to RecyclerView rows. The row count and each row's text come from the
 * current Playlist, and setPlaylist can swap it for a full rebind. The caller supplies the row
 * layout id. Each holder forwards taps and context-menu requests using its adapter position at the
 * moment of the event.
 */
package net.mivorio.dev524178.app498884;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per track of the playlist, in the screen's row layout (a title and a description
 * TextView). The current track is shown bold on a highlight. A tap goes to the
 * OnTrackClickListener, a long press opens the context menu that the OnTrackMenuListener fills.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackViewHolder> {

    public interface OnTrackClickListener {
        void onTrackClick(int position);
    }

    public interface OnTrackMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final OnTrackMenuListener menuListener;
    private final int rowLayout;
    private final int currentColor;
    /**
     * May be null: the count is then 0 and getItem returns null until a playlist is set.
     */
    private Playlist playlist;

    public TrackListAdapter(Context context, OnTrackClickListener clickListener, OnTrackMenuListener menuListener,
                            Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
        // Resolved once here, so binding does not look up the colour for every row.
        this.currentColor = ContextCompat.getColor(context, R.color.current_track_background);
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Refreshes the whole list, since the new playlist's size and order may differ completely.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        // Returns null instead of throwing, both for a null playlist and for a position outside
        // it.
        return (playlist != null && playlist.isValidIndex(position)) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is passed
        // only so the row's layout params resolve.
        return new TrackViewHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = getItem(position);
        // Binding happens only while getItemCount is above zero, and that requires a non-null
        // playlist.
        boolean current = playlist.isCurrentIndex(position);
        holder.title.setText(item != null ? item.title : null);
        // Typeface and background are set in both cases because holders are recycled; otherwise a
        // reused row would keep the previous current-track styling.
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item != null ? item.description : null);
        holder.itemView.setBackgroundColor(current ? currentColor : Color.TRANSPARENT);
    }

    class TrackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        TrackViewHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.title);
            description = (TextView) row.findViewById(R.id.description);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while a layout update is
            // pending, and it is passed on unchanged.
            clickListener.onTrackClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            menuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
