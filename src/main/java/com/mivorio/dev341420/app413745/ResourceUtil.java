/*
 * getActivityId asks the PackageManager for the named screen's label resource, falling back to the
 * application's. getActivityName turns that id into text, so callers chain the two.
 */
package com.mivorio.dev341420.app413745;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

/** Names of the app's screens, taken from the labels the manifest gives them. */
public final class ResourceUtil
{
    private ResourceUtil()
    {
    }

    /** The string resource labelling the screen class; the app's label when it has none of its own. */
    public static int getActivityId(Activity activity, String className)
    {
        try
        {
            ActivityInfo info = activity.getPackageManager().getActivityInfo(new ComponentName(activity, className), 0);
            // labelRes is 0 when the manifest gives the screen a literal label or none, so that
            // case also falls through to the app's label.
            if (info.labelRes != 0)
            {
                return info.labelRes;
            }
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // Not a declared screen: the app's label names it.
        }
        // This may itself be 0, which getActivityName maps to an empty string.
        return activity.getApplicationInfo().labelRes;
    }

    /** The text of an id from getActivityId; empty for 0. */
    public static String getActivityName(Activity activity, int id)
    {
        // For example, 0 gives "" without a resource lookup, while any other id is read with
        // getString.
        return id != 0 ? activity.getString(id) : "";
    }
}
