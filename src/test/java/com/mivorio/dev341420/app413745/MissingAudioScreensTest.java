/*
 * Drives four playlist screens under Robolectric, one parameterized run per Screen, and checks the
 * rows they build from their string arrays and the track info dialog reached by long-pressing a
 * row. setUp builds and resumes the screen. Tests then act on rows through trackInfo and read the
 * result through info, infoText and showsInfo, which always look at the latest dialog. Every
 * action that sets off work in the screen is followed by host.run() or host.runUntil(...) before
 * anything is asserted. tearDown takes the screen down and destroys both audio services so nothing
 * carries over to the next run.
 */
package com.mivorio.dev341420.app413745;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.Resources;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mivorio.dev341420.app413745.stubs.StreamServer;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The jobs of the four Audio list screens that only list their playlist and offer track info:
 * Audio154153, Audio180905, Audio182832 and Audio182982.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class MissingAudioScreensTest
{
    /** One screen: its class, its title, its track arrays, and whether it shows the genre. */
    static final class Screen
    {
        /**
         * activity is the screen to build, title is a string resource id, and titles, descriptions
         * and types are array resource ids that the test's constructor resolves.
         */
        final Class<? extends Activity> activity;
        final int title;
        final int titles;
        final int descriptions;
        final int types;
        /** Whether its info dialog shows the genre where the others show the year. */
        final boolean showsGenre;

        Screen(Class<? extends Activity> activity, int title, int titles, int descriptions, int types,
                boolean showsGenre)
        {
            this.activity = activity;
            this.title = title;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            this.showsGenre = showsGenre;
        }

        /**
         * The simple class name is what the "{0}" pattern in the Parameters annotation puts in
         * each run's name.
         */
        @Override
        public String toString()
        {
            return activity.getSimpleName();
        }
    }

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens()
    {
        return Arrays.asList(new Object[][] {
                {new Screen(Audio154153.class, R.string.Audio154153_activity_title, R.array.Audio154153_track_titles,
                        R.array.Audio154153_track_descriptions, R.array.Audio154153_track_types, false)},
                {new Screen(Audio180905.class, R.string.Audio180905_activity_title, R.array.Audio180905_track_titles,
                        R.array.Audio180905_track_descriptions, R.array.Audio180905_track_types, false)},
                {new Screen(Audio182832.class, R.string.Audio182832_activity_title, R.array.Audio182832_track_titles,
                        R.array.Audio182832_track_descriptions, R.array.Audio182832_track_types, true)},
                {new Screen(Audio182982.class, R.string.Audio182982_activity_title, R.array.Audio182982_track_titles,
                        R.array.Audio182982_track_descriptions, R.array.Audio182982_track_types, true)},
        });
    }

    private final Screen screen;
    private final Application context = RuntimeEnvironment.getApplication();
    private final AndroidHost host = new AndroidHost();
    private final String[] titles;
    private final String[] descriptions;
    private final List<String> types;
    private ActivityController<? extends Activity> controller;
    private Activity activity;

    /**
     * The arrays are read from the application's resources before any activity exists, so the
     * tests compare the screen against its resources and not against what it loaded itself. types
     * is a List so a test can find the first row of a given type with indexOf, which gives -1 when
     * the screen has no such track.
     */
    public MissingAudioScreensTest(Screen screen)
    {
        this.screen = screen;
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        titles = resources.getStringArray(screen.titles);
        descriptions = resources.getStringArray(screen.descriptions);
        types = Arrays.asList(resources.getStringArray(screen.types));
    }

    @Before
    public void setUp() throws Exception
    {
        // setup() runs create, start, postCreate, resume and visible in that order.
        controller = Robolectric.buildActivity(screen.activity).setup();
        activity = controller.get();
        host.run();
    }

    @After
    public void tearDown()
    {
        // A screen or service left running would keep its receivers in the process-wide
        // LocalBroadcastManager.
        controller.pause().stop().destroy();
        host.service(AudioService.class).onDestroy();
        host.service(AudioCacheService.class).onDestroy();
    }

    private RecyclerView list()
    {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    private String text(View row, int id)
    {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Long-presses a row and picks its track info entry. */
    private void trackInfo(int position) throws Exception
    {
        // findViewHolderForAdapterPosition returns null for a row with no bound view holder, so
        // position must be a bound row; a -1 from indexOf also fails here.
        list().findViewHolderForAdapterPosition(position).itemView.performLongClick();
        host.run();
        android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        // Pinning the first menu entry to the track info string keeps clickOnItem(0) from silently
        // picking another action.
        assertEquals(context.getString(R.string.audio_context_menu_track_info), items.getItemAtPosition(0).toString());
        ((ShadowAlertDialog) shadowOf(menu)).clickOnItem(0);
        host.run();
    }

    private View info(int id)
    {
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    private String infoText(int id)
    {
        return ((TextView) info(id)).getText().toString();
    }

    private boolean showsInfo()
    {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // This is the condition runUntil waits on. A progress dialog may be the latest dialog
        // while a lookup runs, and only the info dialog has R.id.title_text, so this is true only
        // once the info dialog is up and showing.
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null;
    }

    @Test
    public void thePlaylistAppearsFromItsTrackArrays() throws Exception
    {
        assertEquals(context.getString(screen.title), activity.getTitle().toString());
        assertEquals(titles.length, list().getAdapter().getItemCount());
        // Checking the last row, not the first, shows that the whole array reached the adapter.
        View row = list().findViewHolderForAdapterPosition(titles.length - 1).itemView;
        assertEquals(titles[titles.length - 1], text(row, R.id.row_title));
        assertEquals(descriptions[titles.length - 1], text(row, R.id.row_description));
    }

    @Test
    public void trackInfoOfAStreamShowsItsServersStatistics() throws Exception
    {
        int stream = types.indexOf("STREAM");
        // The 128 given to the server reappears in the bitrate line and "Night Song" in the title,
        // which ties the dialog's text to this server.
        StreamServer server = new StreamServer(new byte[] {1, 2, 3}, 128, 50, "Night Song");
        server.start();
        try
        {
            trackInfo(stream);
            // getShownDialogs is searched because the progress dialog need not be the latest one
            // by now.
            assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog));
            host.runUntil(this::showsInfo);
        }
        finally
        {
            // Stopping in finally keeps the server from outliving a failed trackInfo or wait.
            server.stop();
        }
        String sep = System.getProperty("line.separator");
        // Example: for a stream row titled T, the title view must read T, two system line
        // separators, then Night Song.
        assertEquals(titles[stream] + sep + sep + "Night Song", infoText(R.id.title_text));
        String stats = infoText(R.id.shoutcast_text);
        assertTrue(stats, stats.startsWith(context.getString(R.string.metadata_status_online)));
        assertTrue(stats, stats.endsWith(context.getString(R.string.metadata_bitrate, 128)));
        assertEquals(View.GONE, info(R.id.artist_text).getVisibility());
    }

    /** Two screens show the genre in the year's place. */
    @Test
    public void trackInfoOfABundledFileShowsItsTags() throws Exception
    {
        // Every bundled file has these tags.
        DataSource.setFileDescriptorTransform((fd, offset) -> "bundled");
        // The transform above maps every opened file descriptor to the one key "bundled", so the
        // tags added here are what the retriever returns for any asset file.
        DataSource bundled = DataSource.toDataSource("bundled");
        ShadowMediaMetadataRetriever.addMetadata(bundled, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(bundled, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        ShadowMediaMetadataRetriever.addMetadata(bundled, MediaMetadataRetriever.METADATA_KEY_GENRE, "Jazz");
        int asset = types.indexOf("ASSET");
        trackInfo(asset);
        host.runUntil(this::showsInfo);
        assertEquals(titles[asset], infoText(R.id.title_text));
        assertEquals("The Band", infoText(R.id.artist_text));
        assertEquals(View.VISIBLE, info(R.id.artist_text).getVisibility());
        // With showsGenre the heading is the genre string and the value "Jazz"; otherwise it is
        // the year heading and "1999". All three tags are registered for every screen, so only the
        // chosen one may appear.
        assertEquals(context.getString(screen.showsGenre ? R.string.track_info_genre : R.string.track_info_year),
                infoText(R.id.year_heading));
        assertEquals(screen.showsGenre ? "Jazz" : "1999", infoText(R.id.year_text));
        assertEquals(descriptions[asset], infoText(R.id.description_text));
        assertEquals(View.GONE, info(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void aLookupThatFailsShowsTheFallbackOrTheErrorToast() throws Exception
    {
        // A bundled file that cannot be opened shows the track's own title and description only.
        int asset = types.indexOf("ASSET");
        ((AudioItem) ((PlaylistAdapter) list().getAdapter()).getItem(asset)).uri = "missing.wav";
        // The item was changed after its row was bound, so the row keeps its title while the
        // lookup gets a uri that cannot be opened.
        trackInfo(asset);
        // No runUntil is needed: the fallback dialog is already showing once trackInfo's own
        // host.run() has returned.
        assertTrue(showsInfo());
        assertEquals(titles[asset], infoText(R.id.title_text));
        assertEquals(View.GONE, info(R.id.artist_text).getVisibility());
        assertEquals(descriptions[asset], infoText(R.id.description_text));

        // The progress dialog with no track pending ends with the error toast.
        activity.showDialog(3);
        host.run();
        assertEquals(context.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
