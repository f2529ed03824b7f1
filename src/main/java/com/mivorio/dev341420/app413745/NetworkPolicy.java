package com.mivorio.dev341420.app413745;

import android.os.Environment;

/** When the download cache may keep files. */
public final class NetworkPolicy
{
    private NetworkPolicy()
    {
    }

    /** True when external storage, which holds the cached files, is mounted. */
    public static boolean isAvailable()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
