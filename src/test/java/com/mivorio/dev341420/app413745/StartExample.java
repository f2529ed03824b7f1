package com.mivorio.dev341420.app413745;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivorio.dev341420.app413745.stubs.PodcastHost;
import com.mivorio.dev341420.app413745.stubs.StreamServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start example (README): starts the stand-in servers on loopback, then plays the host's part,
 * starting each launcher activity of the manifest and printing what its screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample
{
    @Test
    public void startLaunchers() throws Exception
    {
        // Relative path, resolved against the working directory the test runs in.
        PodcastHost podcastHost = new PodcastHost(new File("stubs/podcast-host"));
        // 64 kbit/s and at most 8 open stream connections; the stream repeats the bytes of
        // tone.wav.
        StreamServer streamServer = new StreamServer(Files.readAllBytes(new File("src/main/assets/tone.wav").toPath()),
                64, 8, "Mivorio test tone");
        podcastHost.start();
        streamServer.start();
        try
        {
            startLaunchers(new AndroidHost());
        }
        finally
        {
            podcastHost.stop();
            streamServer.stop();
        }
    }

    private static void startLaunchers(AndroidHost host) throws Exception
    {
        // Limited to this app's package, so only the launcher activities of its own manifest are
        // resolved.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0))
        {
            // asSubclass throws ClassCastException if a launcher entry names a class that is not
            // an Activity.
            Class<? extends Activity> type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
            // setup() drives the activity through create, start and resume, so its views exist
            // before they are printed.
            Activity activity = Robolectric.buildActivity(type).setup().get();
            host.run();
            System.out.println("== " + type.getSimpleName() + ": " + activity.getTitle());
            print(activity.getWindow().getDecorView(), "  ");
        }
    }

    /**
     * Walks the views depth-first and prints the text of each TextView that has any, buttons
     * included. An invisible or gone view hides its whole subtree, and the indent stays the same
     * at every depth.
     */
    private static void print(View view, String indent)
    {
        if (view.getVisibility() != View.VISIBLE)
        {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
        {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
