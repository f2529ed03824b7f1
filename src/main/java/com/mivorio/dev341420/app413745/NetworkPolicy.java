/*
 * Decides from the external storage state which storage jobs may run: downloads, deletes and
 * queued downloads need storage mounted for writing, while checking cached files also accepts
 * storage mounted read-only.
 */
package com.mivorio.dev341420.app413745;

import android.os.Environment;

/** When downloads, deletes and cache checks may run: they all need the external storage. */
public final class NetworkPolicy
{
    /**
     * No instances are made; every member is static.
     */
    private NetworkPolicy()
    {
    }

    /** Storage can be written: downloads may start and cached files may be deleted. */
    public static boolean isStorageAvailable()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Storage can at least be read, so cached files can be checked. */
    public static boolean isCacheReadable()
    {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /** Queued downloads are resumed only where they can be written. */
    public static boolean isAutoDownloadAllowed()
    {
        return isStorageAvailable();
    }
}
