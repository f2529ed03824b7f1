package com.mivorio.dev341420.app413745;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service (not rebuilt here): no ad is ever shown, and a launch that would
 * wait for an interstitial happens at once.
 */
public final class AdLoader
{
    private AdLoader()
    {
    }

    /** The banner slot stays empty. */
    public static void loadContentAd(Activity activity, LinearLayout layout)
    {
    }

    /** No interstitial: the launcher runs at once. */
    public static void launchWithInterstitial(Activity activity, ActivityLauncher launcher)
    {
        launcher.run();
    }

    public static void refresh()
    {
    }

    public static void onActivityStopped(Activity activity)
    {
    }
}
