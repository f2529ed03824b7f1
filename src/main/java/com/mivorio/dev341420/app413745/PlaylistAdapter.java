/*
 * Each bind reads one AudioItem from the playlist by position, fills whichever of the three text
 * views the row layout has, and marks the row active when it holds the playlist's current index.
 * With no playlist the list has zero rows, so no bind ever runs against a null playlist.
 * setPlaylist and setCacheSource swap the state and rebind every visible row. Each RowHolder is an
 * inner instance, so it reaches the adapter's two listeners directly and hands them the row's
 * position at the moment of the click or long press.
 */
package com.mivorio.dev341420.app413745;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each, in the row layout it is given: the title, the
 * description and, with a cache source, the track's download cache state. The current track's row
 * is activated. Row clicks and row context menus go to the listeners with the row's position.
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

    private final Context context;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayout;
    private Playlist playlist;
    private CacheSource cacheSource;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
            ContextMenuListener contextMenuListener, Playlist playlist, int rowLayout)
    {
        // Delegates with a null cache source, so rows show no cache state until setCacheSource
        // supplies one.
        this(context, itemClickListener, contextMenuListener, playlist, null, rowLayout);
    }

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
            ContextMenuListener contextMenuListener, Playlist playlist, CacheSource cacheSource,
            int rowLayout)
    {
        this.context = context;
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.cacheSource = cacheSource;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        // A full rebind, because the new playlist may differ in every position and in length.
        notifyDataSetChanged();
    }

    /** A null source hides the cache states. */
    public void setCacheSource(CacheSource cacheSource)
    {
        this.cacheSource = cacheSource;
        notifyDataSetChanged();
    }

    /** The AudioItem at a position, or null. */
    public Object getItem(int position)
    {
        // Returns whatever Playlist.getItem gives for the position; the position is not
        // range-checked here.
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount()
    {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // The parent is passed so the layout's params are resolved, but not attached, because the
        // RecyclerView adds the row itself.
        return new RowHolder(LayoutInflater.from(parent.getContext()).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position)
    {
        // Only reached when getItemCount is above zero, which needs a non-null playlist.
        AudioItem item = playlist.getItem(position);
        setText(holder.title, item.title);
        setText(holder.description, item.description);
        String status = "";
        // Only remote, non-stream tracks are looked up in the cache, so local files and live
        // streams always show an empty status.
        if (cacheSource != null && item.isRemote() && !item.isStream())
        {
            CacheItem.CacheState state = cacheSource.getStatus(item.uri);
            // An uncached track (NONE) keeps the empty status rather than a label.
            if (state != CacheItem.CacheState.NONE)
            {
                status = state.getLabel(context);
            }
        }
        // Set on every bind, even to "", so a recycled row never keeps the previous track's label.
        setText(holder.status, status);
        // Set both ways for the same reason: a recycled row that was current must be cleared.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }

    private static void setText(TextView view, String text)
    {
        // A row layout may leave out any of the three views; findViewById then gave null and the
        // text is skipped.
        if (view != null)
        {
            view.setText(text);
        }
    }

    public class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener
    {
        final TextView title;
        final TextView description;
        final TextView status;

        RowHolder(View row)
        {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            status = (TextView) row.findViewById(R.id.row_status);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view)
        {
            // The position is read at click time, so it reflects moves since the row was bound.
            itemClickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
        {
            contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
