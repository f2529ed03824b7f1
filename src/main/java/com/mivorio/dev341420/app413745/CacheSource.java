/*
 * Looks up a track's cache state and saved position by its key, and notifies a callback when a
 * key's state changes.
 */
package com.mivorio.dev341420.app413745;

/** Where the download cache state of a track can be looked up, by the track's uri. */
public interface CacheSource
{
    CacheItem.CacheState getStatus(String key);

    /** The saved playback position in milliseconds, or -1 when there is no cache. */
    int getProgress(String key);

    interface StatusCallback
    {
        void onStatusChanged(String key, CacheItem.CacheState state);
    }
}
