/*
 * formatDuration converts seconds to milliseconds and reuses formatTime. The progress methods
 * format byte counts with the platform's file-size formatter into a caller's format string, and
 * toProgressUnits scales bytes for a ProgressBar.
 */
package com.mivorio.dev341420.app413745;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/** Clock texts for positions and durations, and texts and progress units for download sizes. */
public final class TimeFormatter
{
    private TimeFormatter()
    {
    }

    /** "m:ss", or "h:mm:ss" from one hour on; a negative time shows as 0:00. */
    public static String formatTime(long millis)
    {
        // Clamps negative values first, then truncates to whole seconds: 59,999 ms gives 59 s,
        // shown as "0:59".
        long seconds = Math.max(0, millis) / 1000;
        long hours = seconds / 3600;
        if (hours > 0)
        {
            // For example, 3,725,000 ms is 3725 s, which gives hours 1, minutes 62 % 60 = 2 and
            // seconds 5, shown as "1:02:05". Locale.US keeps the digits ASCII.
            return String.format(Locale.US, "%d:%02d:%02d", hours, (seconds / 60) % 60, seconds % 60);
        }
        // Minutes are not wrapped below an hour: 3599 s shows as "59:59".
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    /** As formatTime, for a duration given in seconds. */
    public static String formatDuration(long seconds)
    {
        return formatTime(seconds * 1000);
    }

    /** Fills format's two places with the sizes done and total, as "1.2 MB". */
    public static String formatProgress(Context context, long doneBytes, long totalBytes, String format)
    {
        // formatFileSize uses the context's locale and units, while the format string decides the
        // order and the surrounding text.
        return String.format(format, Formatter.formatFileSize(context, doneBytes), Formatter.formatFileSize(context, totalBytes));
    }

    /** Fills format's one place with the size done, for a download of unknown length. */
    public static String formatProgress(Context context, long doneBytes, String format)
    {
        return String.format(format, Formatter.formatFileSize(context, doneBytes));
    }

    /** A byte count in kilobytes, to fit a ProgressBar's int; progress and maximum keep their ratio. */
    public static int toProgressUnits(long bytes)
    {
        // Truncates: for example, 1,536,000 bytes gives 1500 units. Sizes below about 2 TiB fit in
        // an int.
        return (int) (bytes / 1024);
    }
}
