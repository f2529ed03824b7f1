/*
 * Describes one track in the download cache: its state, its file and whether it is pinned. Each
 * state maps to a string resource that gives its on-screen label.
 */
package com.mivorio.dev341420.app413745;

import android.content.Context;

/** The download cache's record of one track. */
public class CacheItem
{
    /**
     * States run from nothing cached, through download, to playback, plus cancelled and error.
     * Each state holds the resource id of its label.
     */
    public enum CacheState
    {
        NONE(R.string.status_none),
        QUEUED(R.string.status_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.status_downloaded),
        READY(R.string.status_ready),
        PLAYING(R.string.status_playing),
        STREAMING(R.string.status_streaming),
        PAUSED(R.string.status_paused),
        STOPPED(R.string.status_stopped),
        CANCELLED(R.string.status_cancelled),
        ERROR(R.string.status_error);

        private final int label;

        CacheState(int label)
        {
            this.label = label;
        }

        public String getLabel(Context context)
        {
            // The label is resolved through the given Context each time, so it follows that
            // Context's current resources and locale.
            return context.getString(label);
        }
    }

    /**
     * A new record is NONE, with an empty fileName and pinned false.
     */
    public CacheState state = CacheState.NONE;
    /** Name of the cached file, empty when there is none. */
    public String fileName = "";
    /** Kept in the cache: the file was downloaded on purpose. */
    public boolean pinned;

    /** The record of a track the cache does not hold. */
    public static CacheItem empty()
    {
        // Each call returns a new instance, so one caller's changes never reach the records held
        // by others.
        return new CacheItem();
    }
}
