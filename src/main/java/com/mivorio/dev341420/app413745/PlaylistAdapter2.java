/*
 * Adds no behaviour to PlaylistAdapter: the constructor forwards every argument, and the two
 * nested interfaces declare no methods. A cache source bound later can still be set through the
 * inherited setCacheSource.
 */
package com.mivorio.dev341420.app413745;

import android.content.Context;

/**
 * The podcast lists' PlaylistAdapter: the same rows, built with the cache source from the start
 * (it may still be null while the cache service is not bound).
 */
public class PlaylistAdapter2 extends PlaylistAdapter
{
    /** Implemented by the screens that host a PlaylistAdapter2; it asks nothing of them. */
    public interface AdapterHost
    {
    }

    /** Implemented by the screens that give a PlaylistAdapter2 its data; it asks nothing of them. */
    public interface AdapterDataListener
    {
    }

    public PlaylistAdapter2(Context context, ItemClickListener itemClickListener,
            ContextMenuListener contextMenuListener, Playlist playlist, CacheSource cacheSource,
            int rowLayout)
    {
        super(context, itemClickListener, contextMenuListener, playlist, cacheSource, rowLayout);
    }
}
