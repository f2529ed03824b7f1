/*
 * Each test drives a real Audio146364 through Robolectric while AndroidHost stands in for the
 * system's service handling. Rows are found by their type's index in the track-type array.
 * contextMenu long-presses a row and clicks the entry whose text matches a string resource, and
 * the host runs after every step so service and background work settle before the assertions.
 */
package com.mivorio.dev341420.app413745;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * What Audio146364 does differently from the other Audio list screens;
 * its shared jobs are in AudioScreensTest.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio146364Test
{
    private final Application context = RuntimeEnvironment.getApplication();
    private final AndroidHost host = new AndroidHost();
    /**
     * The screen lists one track per entry of this array, in the same order, so an entry's index
     * is its row position.
     */
    private final List<String> types =
            Arrays.asList(context.getResources().getStringArray(R.array.Audio146364_track_types));
    private Audio146364 activity;

    @Before
    public void setUp() throws Exception
    {
        // setup() creates, starts and resumes the screen; host.run() then delivers the services it
        // started.
        activity = Robolectric.buildActivity(Audio146364.class).setup().get();
        host.run();
    }

    @After
    public void tearDown()
    {
        // The host's services would otherwise leave the cache registered for later tests.
        host.service(AudioService.class).onDestroy();
        host.service(AudioCacheService.class).onDestroy();
        AudioCacheService.registerCache("audio_cache.dat", null);
    }

    private AudioItem item(String type)
    {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // indexOf returns -1 for a type that is not in the array.
        return (AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(types.indexOf(type));
    }

    private void contextMenu(String type, int title) throws Exception
    {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Finds only rows that have been laid out; the long click reaches the adapter's
        // context-menu listener.
        list.findViewHolderForAdapterPosition(types.indexOf(type)).itemView.performLongClick();
        host.run();
        // The context menu is shown as an AlertDialog here, so its entries are read from the
        // dialog's list.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        // Entries are compared by their displayed text, and the first match is clicked.
        for (int i = 0; i < items.getCount(); i++)
        {
            if (items.getItemAtPosition(i).toString().equals(context.getString(title)))
            {
                ((ShadowAlertDialog) shadowOf(menu)).clickOnItem(i);
                host.run();
                return;
            }
        }
        throw new AssertionError("no context menu entry " + context.getString(title));
    }

    private boolean showsInfo()
    {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the track-info dialog has R.id.title_text, which tells it apart from the menu and
        // other dialogs.
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null;
    }

    /** This screen's shared text names the artist before the album and the date. */
    @Test
    public void shareNamesTheArtistFirst() throws Exception
    {
        AudioItem item = item("REMOTE");
        // Changes the adapter's own item, which is the object the share action reads.
        item.artist = "Ann";
        item.album = "Best";
        item.date = "1999";
        contextMenu("REMOTE", R.string.audio_context_menu_share);
        Intent send = shadowOf(activity).getNextStartedActivity();
        // Expected form: the title followed by "(artist, album, date)" inside the listening_to
        // text.
        assertEquals(context.getString(R.string.listening_to, item.title + " (Ann, Best, 1999)"),
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** This screen's track info: a bundled file that cannot be opened gives a toast; a stream whose statistics failed is not asked again. */
    @Test
    public void trackInfoFailuresGiveAToastOrAreRemembered() throws Exception
    {
        // A file name that is not bundled, so opening the asset fails.
        item("ASSET").uri = "missing.wav";
        contextMenu("ASSET", R.string.audio_context_menu_track_info);
        // contextMenu already ran the host, so the toast exists when this is read.
        assertEquals(context.getString(R.string.error_getting_track_info), ShadowToast.getTextOfLatestToast());
        assertFalse(showsInfo());

        InetAddress loopback = InetAddress.getLoopbackAddress();
        int port;
        // Binding to port 0 takes a free port, and closing the socket leaves nothing listening
        // there, so the first statistics request fails.
        try (ServerSocket free = new ServerSocket(0, 1, loopback))
        {
            port = free.getLocalPort();
        }
        item("STREAM").uri = "http://" + loopback.getHostAddress() + ":" + port + "/stream";
        contextMenu("STREAM", R.string.audio_context_menu_track_info);
        // The lookup runs on a background thread, so the host is run until the info dialog appears
        // even though the request failed.
        host.runUntil(this::showsInfo);
        ShadowDialog.getLatestDialog().dismiss();
        // The same port now listens, so a second statistics request would connect here.
        try (ServerSocket server = new ServerSocket(port, 1, loopback))
        {
            contextMenu("STREAM", R.string.audio_context_menu_track_info);
            host.runUntil(this::showsInfo);
            // Any request would have connected before the dialog appeared, so waiting 1 ms for
            // accept is enough.
            server.setSoTimeout(1);
            server.accept();
            // Raised only when accept returned a connection; this AssertionError is not caught by
            // the SocketTimeoutException handler below.
            throw new AssertionError("the failed stream was asked again");
        }
        catch (SocketTimeoutException expected)
        {
            // The info dialog opened without asking the server.
        }
    }
}
