/*
 * Defers one startActivity call: it keeps an activity and an intent together, so the code that
 * runs it later needs only a plain Runnable.
 */
package com.mivorio.dev341420.app413745;

import android.app.Activity;
import android.content.Intent;

/** Starts an intent from an activity when run; handed to AdLoader, which runs it after any interstitial. */
public class ActivityLauncher implements Runnable
{
    private final Activity activity;
    private final Intent intent;

    public ActivityLauncher(Activity activity, Intent intent)
    {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run()
    {
        activity.startActivity(intent);
    }
}
