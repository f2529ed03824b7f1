package com.mivorio.dev341420.app413745;

import android.app.Activity;

/**
 * Stand-in for the ad service (not rebuilt here): no ad is ever shown.
 */
public final class AdLoader
{
    private AdLoader()
    {
    }

    public static void onActivityStopped(Activity activity)
    {
    }
}
