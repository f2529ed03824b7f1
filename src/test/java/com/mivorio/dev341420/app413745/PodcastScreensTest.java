/*
 * Drives each Podcast variant's list and episode screens through Robolectric the way a user would,
 * with taps, context menus and option items. Results are checked on AudioService,
 * AudioCacheService, started intents, toasts and the visible texts. setUp starts the podcast host
 * and an AndroidHost and takes both services from it. Every test opens screens through helpers
 * that record their controllers in screens and call run() after each action, so the asserts come
 * after android.run(). tearDown closes the recorded screens, destroys both services and stops the
 * host. Context menu entries are identified by group id on list rows and by item id on the episode
 * controls.
 */
package com.mivorio.dev341420.app413745;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.mivorio.dev341420.app413745.stubs.PodcastHost;

import java.io.File;
import java.net.BindException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * The jobs of the Podcast list and episode screens, driven as a user drives them, for every Podcast
 * variant: AndroidHost plays the system's part for the services, the podcast host serves the
 * variants' feed on this machine. A variant joins by adding its Variant to variants().
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PodcastScreensTest
{
    /** What a test needs to know of a variant. */
    public static final class Variant
    {
        /**
         * The list activity that every test starts first.
         */
        final Class<? extends Activity> list;
        /**
         * The episode activity expected as the target of row taps and goto actions.
         */
        final Class<? extends Activity> episode;
        /**
         * The service the list screen must start during setup, matched by class name.
         */
        final Class<? extends Service> manager;
        /**
         * String resource id of the title expected on the list's toolbar.
         */
        final int title;
        /** The list's share text names the artist before the album. */
        final boolean artistFirst;

        public Variant(Class<? extends Activity> list, Class<? extends Activity> episode,
                Class<? extends Service> manager, int title, boolean artistFirst)
        {
            this.list = list;
            this.episode = episode;
            this.manager = manager;
            this.title = title;
            this.artistFirst = artistFirst;
        }

        @Override
        public String toString()
        {
            // Used as the parameter name, so each run is labelled with the list activity's simple
            // name.
            return list.getSimpleName();
        }
    }

    /**
     * Each Object[] holds one Variant, passed to the constructor; the name pattern labels runs
     * with Variant.toString().
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> variants()
    {
        // Podcast20796, Podcast20861 and Podcast37938 put the artist before the album in the
        // list's share text; the other variants put the album first.
        return Arrays.asList(new Object[][] {
                { new Variant(Podcast18296.class, Podcast18296_Episode.class, Podcast18296_PlaylistManager.class,
                        R.string.Podcast18296_activity_title, false) },
                { new Variant(Podcast20796.class, Podcast20796_Episode.class, Podcast20796_PlaylistManager.class,
                        R.string.Podcast20796_activity_title, true) },
                { new Variant(Podcast20854.class, Podcast20854_Episode.class, Podcast20854_PlaylistManager.class,
                        R.string.Podcast20854_activity_title, false) },
                { new Variant(Podcast37936.class, Podcast37936_Episode.class, Podcast37936_PlaylistManager.class,
                        R.string.Podcast37936_activity_title, false) },
                { new Variant(Podcast20861.class, Podcast20861_Episode.class, Podcast20861_PlaylistManager.class,
                        R.string.Podcast20861_activity_title, true) },
                { new Variant(Podcast37938.class, Podcast37938_Episode.class, Podcast37938_PlaylistManager.class,
                        R.string.Podcast37938_activity_title, true) },
                { new Variant(Podcast37937.class, Podcast37937_Episode.class, Podcast37937_PlaylistManager.class,
                        R.string.Podcast37937_activity_title, false) },
        });
    }

    /**
     * Prefix of the intent extra keys carried by the downloader broadcasts and cancel intents.
     */
    private static final String EXTRA = "com.mivorio.dev341420.app413745.extra.";
    /**
     * These must equal the episode URIs in the feed the host serves, because the tests compare
     * them with the player's current item and the cache records.
     */
    private static final String EPISODE_1 = "http://localhost:18341/episode1.wav";
    private static final String EPISODE_2 = "http://localhost:18341/episode2.wav";
    /**
     * Row titles, in feed order.
     */
    private static final String TITLE_1 = "Episode 1: Low tone";
    private static final String TITLE_2 = "Episode 2: High tone";

    private final Variant v;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Serves the files under stubs/podcast-host, a path relative to the test's working directory.
     */
    private final PodcastHost podcastHost = new PodcastHost(new File("stubs/podcast-host"));
    /**
     * Holds every controller a test builds, so tearDown can close each one even when an assert
     * fails first.
     */
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<ActivityController<? extends Activity>>();
    private AndroidHost android;
    private AudioService audio;
    private AudioCacheService cache;
    /**
     * The most recently started list, kept so tests can drive its lifecycle or close it.
     */
    private ActivityController<? extends Activity> listController;

    public PodcastScreensTest(Variant v)
    {
        this.v = v;
    }

    @Before
    public void setUp() throws Exception
    {
        // External storage is reported as mounted before any screen or service is created.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every media source reports a 1000 ms duration and no preparation delay, which is why the
        // episode screen shows a total time of 0:01.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Background work of AsyncTasks runs at once; their results still come through the looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Other test runs on this machine may hold the host's port for a while.
        for (int i = 0; ; i++)
        {
            try
            {
                podcastHost.start();
                break;
            }
            catch (BindException e)
            {
                // Up to 601 attempts 100 ms apart, about a minute in all, before the BindException
                // is rethrown.
                if (i == 600)
                {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
        // The services come from the same AndroidHost that run() drives, so tests read their state
        // directly.
        android = new AndroidHost();
        audio = android.service(AudioService.class);
        cache = android.service(AudioCacheService.class);
    }

    @After
    public void tearDown()
    {
        // Screens and services left running would keep their receivers in the process-wide
        // LocalBroadcastManager.
        for (ActivityController<? extends Activity> screen : screens)
        {
            screen.close();
        }
        audio.onDestroy();
        cache.onDestroy();
        podcastHost.stop();
        // Registers null under the cache file name that these tests' downloader broadcasts carry,
        // so no registration from this test reaches the next one.
        AudioCacheService.registerCache("audio_cache.dat", null);
    }

    private void run() throws Exception
    {
        // Called after every action, so the state asserted afterwards includes whatever
        // android.run() processes.
        android.run();
    }

    private Activity startList() throws Exception
    {
        // setup() takes the activity through create, start and resume. The controller is recorded
        // before run(), so it is still closed if run() throws.
        listController = Robolectric.buildActivity(v.list).setup();
        screens.add(listController);
        run();
        return listController.get();
    }

    /** The episode screen as a tap on a row of the list opens it. */
    private Activity openEpisode(Activity list, int row) throws Exception
    {
        // The tap yields a start intent recorded by the shadow. The episode screen is then built
        // from that intent, so it sees the same extras a real start would deliver.
        row(list, row).performClick();
        ActivityController<? extends Activity> episode =
                Robolectric.buildActivity(v.episode, shadowOf(list).getNextStartedActivity()).setup();
        screens.add(episode);
        run();
        return episode.get();
    }

    private static RecyclerView recycler(Activity list)
    {
        // Lays the list out 800 pixels high, which gives room for both rows, before any lookup.
        return layOut(list, 800);
    }

    private static View row(Activity list, int position)
    {
        // findViewByPosition returns null for a position that is not laid out, so this relies on
        // the 800-pixel layout from recycler().
        return recycler(list).getLayoutManager().findViewByPosition(position);
    }

    /** Each row as "title|cache status". */
    private static List<String> rows(Activity list)
    {
        // Only laid-out children are read. An episode with no cache state has an empty status,
        // which gives "title|".
        RecyclerView recycler = recycler(list);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < recycler.getChildCount(); i++)
        {
            rows.add(text(recycler.getChildAt(i), R.id.row_title) + "|" + text(recycler.getChildAt(i), R.id.row_status));
        }
        return rows;
    }

    private static String text(View parent, int id)
    {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The context menu a long press on the view opens. */
    private static ContextMenu contextMenu(Activity activity, View view)
    {
        // ContextMenuBuilder is the framework's own menu implementation. createContextMenu fills
        // it through the view's registered context-menu callbacks, as a long press would.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        view.createContextMenu(menu);
        return menu;
    }

    /** The entries of a context menu: their groups on the list, their ids on the episode screen. */
    private static List<Integer> entries(ContextMenu menu, boolean groups)
    {
        List<Integer> entries = new ArrayList<Integer>();
        for (int i = 0; i < menu.size(); i++)
        {
            entries.add(groups ? menu.getItem(i).getGroupId() : menu.getItem(i).getItemId());
        }
        // Sorted, so asserts compare the entries without depending on the order they were added.
        Collections.sort(entries);
        return entries;
    }

    private static MenuItem entry(Activity list, int row, int group)
    {
        ContextMenu menu = contextMenu(list, row(list, row));
        for (int i = 0; i < menu.size(); i++)
        {
            // Returns the first entry in the group; if none matches, the failure message lists
            // every group present.
            if (menu.getItem(i).getGroupId() == group)
            {
                return menu.getItem(i);
            }
        }
        throw new AssertionError("No entry " + group + " in " + entries(menu, true));
    }

    private void pickInRow(Activity list, int row, int group) throws Exception
    {
        // The pick goes to the activity's onContextItemSelected, as the framework would deliver a
        // long-press choice, and run() then lets its effects complete.
        list.onContextItemSelected(entry(list, row, group));
        run();
    }

    private void pickOnControls(Activity episode, int id) throws Exception
    {
        // The controls' context menu is opened on the play button and searched by item id, not
        // group.
        MenuItem item = contextMenu(episode, episode.findViewById(R.id.play)).findItem(id);
        assertNotNull("No entry " + id, item);
        episode.onContextItemSelected(item);
        run();
    }

    private void select(Activity activity, int id) throws Exception
    {
        // A RoboMenuItem carries only the id, which is all onOptionsItemSelected dispatches on.
        activity.onOptionsItemSelected(new RoboMenuItem(id));
        run();
    }

    /** The options menu as the toolbar shows it. */
    private static Menu toolbarMenu(Activity activity)
    {
        // Invalidation is handled on the main looper. Idling for 100 ms lets the toolbar menu be
        // rebuilt and prepared, so item visibility matches the current state.
        activity.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    private static String sharedText(Activity activity)
    {
        // Consumes the next started activity, which must be an ACTION_SEND, and returns its text.
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    private String shareStart(String title)
    {
        // The list's share text opens with the title and then the artist and album in the
        // variant's order. Tests check only this start and the ending URI.
        return "Listening to " + title + (v.artistFirst ? " (Mivorio, Test Tones, " : " (Test Tones, Mivorio, ");
    }

    // ------------------------------------------------------------------ list screen

    @Test
    public void playlistIsExpandedFromTheFeedAndSavedThenLoadedFromTheFile() throws Exception
    {
        listController = Robolectric.buildActivity(v.list).setup();
        screens.add(listController);
        // The manager service must already be started by setup(), before run() processes anything.
        assertEquals(v.manager.getName(), shadowOf(app).peekNextStartedService().getComponent().getClassName());
        run();
        Activity list = listController.get();
        assertEquals(app.getString(v.title), ((Toolbar) list.findViewById(R.id.toolbar)).getTitle().toString());
        // Two rows in feed order, each with an empty status because nothing is cached.
        assertEquals(Arrays.asList(TITLE_1 + "|", TITLE_2 + "|"), rows(list));

        // Without the podcast host only the saved file can give the playlist.
        listController.close();
        // Closing and then running lets the list finish its shutdown work before the host goes
        // away.
        run();
        // With the host stopped, the second start can get the same rows only from the saved file.
        podcastHost.stop();
        assertEquals(Arrays.asList(TITLE_1 + "|", TITLE_2 + "|"), rows(startList()));
    }

    @Test
    public void refreshExpandsTheFeedAgainWhileTheSpinnerTurns() throws Exception
    {
        Activity list = startList();
        MenuItem refresh = toolbarMenu(list).findItem(R.id.refresh);
        // The item is taken from the toolbar menu, so its action view is the real one. Between
        // selection and run() the item shows an action view as the spinner, and after run() the
        // action view is gone.
        list.onOptionsItemSelected(refresh);
        assertNotNull(refresh.getActionView());
        run();
        assertNull(refresh.getActionView());
        // The refreshed playlist still has both episodes.
        assertEquals(2, rows(list).size());
    }

    @Test
    public void shareSendsTheCurrentTheChosenOrThePlayingEpisode() throws Exception
    {
        Activity list = startList();
        // With nothing playing or chosen, share sends the first episode.
        select(list, R.id.share);
        String text = sharedText(list);
        assertTrue(text, text.startsWith(shareStart(TITLE_1)) && text.endsWith(") " + EPISODE_1));

        // Group 4 on row 1 shares that row's episode at once, in the same long form.
        pickInRow(list, 1, 4);
        text = sharedText(list);
        assertTrue(text, text.startsWith(shareStart(TITLE_2)) && text.endsWith(") " + EPISODE_2));

        // Once row 1 plays through group 14, the toolbar share sends the playing episode in the
        // short form: title and URI, with nothing in parentheses.
        pickInRow(list, 1, 14);
        select(list, R.id.share);
        assertEquals("Listening to " + TITLE_2 + " " + EPISODE_2, sharedText(list));
    }

    @Test
    public void rowTapOpensTheEpisodeThroughTheInterstitial() throws Exception
    {
        Activity list = startList();
        row(list, 1).performClick();
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(v.episode.getName(), open.getComponent().getClassName());
        // The tapped row's position travels in TRACK_INDEX, and the intent must carry
        // FLAG_ACTIVITY_CLEAR_TOP.
        assertEquals(1, open.getIntExtra("TRACK_INDEX", -1));
        assertTrue((open.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void gotoCurrentTrackOpensThePlayingEpisodeOrSaysThereIsNone() throws Exception
    {
        Activity list = startList();
        // Group 14 plays row 1, which makes it the player's current track.
        pickInRow(list, 1, 14);
        select(list, R.id.goto_current_track);
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(v.episode.getName(), open.getComponent().getClassName());
        assertEquals(1, open.getIntExtra("TRACK_INDEX", -1));

        // Another screen's playlist goes to the player.
        audio.setPlaylist(new Playlist.PlaylistBuilder("other", "Other").build());
        select(list, R.id.goto_current_track);
        // The player's current track now belongs to another playlist, so the list shows the
        // no_current_track toast and starts no activity.
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(list).getNextStartedActivity());
    }

    @Test
    public void menuSetsRepeatStopsThePlayerAndOpensPreferences() throws Exception
    {
        Activity list = startList();
        // Something is played first so that stop has a running player to act on.
        pickInRow(list, 0, 14);
        select(list, R.id.repeat_mode_all);
        // The repeat choice must reach the player, not just be stored on the screen.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        select(list, R.id.stop);
        assertTrue(audio.isStopped());
        select(list, R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void rowMenuDownloadsAnEpisodeAndPlaysIt() throws Exception
    {
        Activity list = startList();
        // A row with no cache state offers groups 4, 11, 12 and 14.
        assertEquals(Arrays.asList(4, 11, 12, 14), entries(contextMenu(list, row(list, 0)), true));
        // Group 11 downloads row 0 and then plays it, and the row's status changes to downloaded.
        pickInRow(list, 0, 11);
        assertTrue(cache.isDownloaded(EPISODE_1));
        assertTrue(audio.isPlaying());
        assertEquals(EPISODE_1, audio.getCurrentItem().uri);
        assertEquals(TITLE_1 + "|" + app.getString(R.string.status_downloaded), rows(list).get(0));
    }

    @Test
    public void rowMenuDownloadsOffersPlayAndDeletesTheDownload() throws Exception
    {
        Activity list = startList();
        // Group 12 downloads row 1 without starting playback.
        pickInRow(list, 1, 12);
        assertTrue(cache.isDownloaded(EPISODE_2));
        assertFalse(audio.isPlaying());
        // Once the episode is downloaded, the row offers 4, 15 and 19 instead of the download
        // entries.
        assertEquals(Arrays.asList(4, 15, 19), entries(contextMenu(list, row(list, 1)), true));

        // The path is taken before the delete, to check that the file itself is gone and not only
        // the record.
        String file = cache.getFilePath(EPISODE_2);
        pickInRow(list, 1, 19);
        assertFalse(new File(file).exists());
        assertFalse(cache.isDownloaded(EPISODE_2));
        assertEquals(app.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rowMenuCancelsARunningDownload() throws Exception
    {
        Activity list = startList();
        // Only the cache record is set to DOWNLOADING and no download runs, so the menu is judged
        // by the record alone.
        cache.setStatus(EPISODE_2, CacheItem.CacheState.DOWNLOADING);
        // A downloading row offers only groups 4 and 13.
        assertEquals(Arrays.asList(4, 13), entries(contextMenu(list, row(list, 1)), true));
        // No run() here: the cancel intent is read straight from the started-services queue.
        list.onContextItemSelected(entry(list, 1, 13));
        Intent cancel = shadowOf(app).getNextStartedService();
        assertEquals(FileDownloader.class.getName(), cancel.getComponent().getClassName());
        assertEquals("com.mivorio.dev341420.app413745.FileDownloader.action.CANCEL", cancel.getAction());
        assertEquals(EPISODE_2, cancel.getStringExtra(EXTRA + "FROM_URI"));
    }

    @Test
    public void rowMenuStreamsPausesRewindsAndStops() throws Exception
    {
        Activity list = startList();
        pickInRow(list, 0, 14);
        assertTrue(audio.isPlaying());
        assertEquals(EPISODE_1, audio.getCurrentItem().uri);
        // After half a second of playback, the row offers 16, 17 and 18 among its entries.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(entries(contextMenu(list, row(list, 0)), true).containsAll(Arrays.asList(16, 17, 18)));

        // Group 16 pauses playback, 18 sets both the player position and the saved progress back
        // to 0, and 17 stops the player.
        pickInRow(list, 0, 16);
        assertTrue(audio.isPaused());
        pickInRow(list, 0, 18);
        assertEquals(0, audio.getPosition());
        assertEquals(0, cache.getProgress(EPISODE_1));
        pickInRow(list, 0, 17);
        assertTrue(audio.isStopped());
    }

    @Test
    public void cacheRecordsAreBroughtInLineWithFilesAndPlayerOnReturn() throws Exception
    {
        Activity list = startList();
        // These records do not match reality: a downloaded state with no file on disk, and a
        // playing state with nothing playing.
        cache.setStatus(EPISODE_1, CacheItem.CacheState.DOWNLOADED);
        cache.setStatus(EPISODE_2, CacheItem.CacheState.PLAYING);
        // Leaving the list and coming back runs the checks that bring the records in line with the
        // files and the player.
        listController.pause().stop().restart().start().resume();
        run();
        // The first file is not on disk, and nothing plays the second.
        assertEquals(CacheItem.CacheState.NONE, cache.getStatus(EPISODE_1));
        assertEquals(CacheItem.CacheState.STOPPED, cache.getStatus(EPISODE_2));
        assertEquals(TITLE_2 + "|" + app.getString(R.string.status_stopped), rows(list).get(1));
    }

    @Test
    public void refreshKeepsTheListsPlaceForTheNextStart() throws Exception
    {
        Activity list = startList();
        // The height of one row, measured in the full 800-pixel layout.
        int rowHeight = row(list, 0).getHeight();
        // A list one row high, scrolled to the second row.
        RecyclerView recycler = layOut(list, rowHeight);
        // The layout params pin the same one-row height for any layout pass the window makes
        // later.
        recycler.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, rowHeight));
        // Scrolled so that row 1 is the only fully visible row.
        recycler.scrollToPosition(1);
        layOut(list, rowHeight);
        // The refresh and then the close must leave the list's place stored for the next start.
        select(list, R.id.refresh);
        listController.close();
        run();

        // A new list screen, held to the same one-row height both before and after run() fills it.
        listController = Robolectric.buildActivity(v.list).setup();
        screens.add(listController);
        recycler = layOut(listController.get(), rowHeight);
        recycler.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, rowHeight));
        run();
        layOut(listController.get(), rowHeight);
        // The new screen opens on the row the old one was showing.
        assertEquals(1, ((LinearLayoutManager) recycler.getLayoutManager()).findFirstCompletelyVisibleItemPosition());
    }

    private static RecyclerView layOut(Activity list, int height)
    {
        // Measured at exactly 480 pixels wide and the given height, then laid out at those bounds.
        // RecyclerView creates children only for the rows that fit.
        RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, height);
        return recycler;
    }

    // ------------------------------------------------------------------ episode screen

    @Test
    public void episodeShowsTitlePositionDateDescriptionAndDuration() throws Exception
    {
        Activity episode = openEpisode(startList(), 1);
        View screen = episode.getWindow().getDecorView();
        assertEquals(TITLE_2, text(screen, R.id.title_text));
        // Index 1 of two tracks is shown as "2 of 2".
        assertEquals("2 of 2", text(screen, R.id.track_text));
        assertTrue(text(screen, R.id.date_text).length() > 0);
        assertEquals("One second at 880 Hz.", text(screen, R.id.description_text));
        // The 1000 ms from the media info provider is shown as 0:01.
        assertEquals("0:01", text(screen, R.id.time_total));
    }

    @Test
    public void playStreamsOrDownloadsFirstByThePreferredMode() throws Exception
    {
        Activity list = startList();
        Activity episode = openEpisode(list, 0);
        // In the default STREAM mode, play starts streaming at once and the pause button replaces
        // play.
        episode.findViewById(R.id.play).performClick();
        run();
        assertTrue(audio.isPlaying());
        assertEquals(EPISODE_1, audio.getCurrentItem().uri);
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, episode.findViewById(R.id.play).getVisibility());

        // commit() writes synchronously, so the next episode screen already reads DOWNLOAD.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        episode = openEpisode(list, 1);
        // In DOWNLOAD mode the first tap only downloads and the status shows downloaded; the
        // second tap then plays.
        episode.findViewById(R.id.play).performClick();
        run();
        assertTrue(cache.isDownloaded(EPISODE_2));
        assertEquals(app.getString(R.string.status_downloaded), text(episode.getWindow().getDecorView(), R.id.status_text));
        episode.findViewById(R.id.play).performClick();
        run();
        assertEquals(EPISODE_2, audio.getCurrentItem().uri);
        assertTrue(audio.isPlaying());
    }

    @Test
    public void pauseAndSeekBarKeepTheResumePosition() throws Exception
    {
        Activity list = startList();
        Activity episode = openEpisode(list, 0);
        episode.findViewById(R.id.play).performClick();
        run();
        episode.findViewById(R.id.pause).performClick();
        run();
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());

        SeekBar seekBar = (SeekBar) episode.findViewById(R.id.seekbar);
        // The listener is called as for a user drag to 500 ms, with fromUser true, and idling lets
        // the seek reach both the player and the cache record.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 500, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(500, audio.getPosition());
        assertEquals(500, cache.getProgress(EPISODE_1));

        // After another episode played, this one comes back at its resume position.
        pickInRow(list, 1, 14);
        episode = openEpisode(list, 0);
        // Reopening the episode shows its resume position, 500, and play continues from there, so
        // the position is at least 500.
        assertEquals(500, ((SeekBar) episode.findViewById(R.id.seekbar)).getProgress());
        episode.findViewById(R.id.play).performClick();
        run();
        assertEquals(EPISODE_1, audio.getCurrentItem().uri);
        assertTrue(audio.getPosition() >= 500);
    }

    @Test
    public void statusLineKeepsThePlaybackStateWhileThePositionMoves() throws Exception
    {
        // A 60-second track, so 3 seconds of playback stays far from its end.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        Activity episode = openEpisode(startList(), 0);
        episode.findViewById(R.id.play).performClick();
        run();
        assertEquals(app.getString(R.string.status_playing), text(episode.getWindow().getDecorView(), R.id.status_text));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Three seconds of position updates leave the status at playing instead of overwriting it.
        assertEquals(app.getString(R.string.status_playing), text(episode.getWindow().getDecorView(), R.id.status_text));
        // The saved progress follows the position and reaches at least 2000 ms after 3 seconds.
        assertTrue(cache.getProgress(EPISODE_1) >= 2000);
    }

    @Test
    public void downloadProgressIsShownUntilTheDownloadIsCancelled() throws Exception
    {
        Activity episode = openEpisode(startList(), 0);
        // The downloader's broadcasts for a download in progress.
        fromDownloader(new Intent(FileDownloader.BROADCAST_DOWNLOADING).putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "audio_cache.dat"));
        // Reports 3 MiB of 8 MiB: 3L << 20 is 3145728 bytes and 8L << 20 is 8388608 bytes.
        fromDownloader(new Intent(FileDownloader.BROADCAST_PROGRESS).putExtra(EXTRA + "PROGRESS_BYTES", 3L << 20)
                .putExtra(EXTRA + "TOTAL_BYTES", 8L << 20));
        ProgressBar bar = (ProgressBar) episode.findViewById(R.id.download_progress);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // The bar must stand at exactly three eighths of its maximum; comparing cross-multiplied
        // values avoids rounding from integer division.
        assertEquals(3 * bar.getMax(), 8 * bar.getProgress());
        assertTrue(text(episode.getWindow().getDecorView(), R.id.status_text).startsWith("Downloading"));

        // The toolbar offers cancel while the download is shown as running.
        assertTrue(toolbarMenu(episode).findItem(R.id.cancel_download).isVisible());
        episode.onOptionsItemSelected(new RoboMenuItem(R.id.cancel_download));
        // The cancel request goes to the downloader and names the first episode's URI.
        Intent cancel = shadowOf(app).getNextStartedService();
        assertEquals("com.mivorio.dev341420.app413745.FileDownloader.action.CANCEL", cancel.getAction());
        assertEquals(EPISODE_1, cancel.getStringExtra(EXTRA + "FROM_URI"));
        // The downloader's cancelled broadcast hides the bar and sets the status line to
        // cancelled.
        fromDownloader(new Intent(FileDownloader.BROADCAST_CANCELLED));
        assertEquals(View.GONE, bar.getVisibility());
        assertEquals(app.getString(R.string.status_cancelled), text(episode.getWindow().getDecorView(), R.id.status_text));
    }

    /** A broadcast of the file downloader about the first episode. */
    private void fromDownloader(Intent broadcast)
    {
        // Every broadcast carries the DEFAULT category and the first episode's URI as FROM_URI.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA + "FROM_URI", EPISODE_1);
        LocalBroadcastManager.getInstance(app).sendBroadcast(broadcast);
        // LocalBroadcastManager delivers through the main looper, so idling it delivers the
        // broadcast before the caller's asserts run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void controlsMenuDownloadsAndPlaysThenDeletes() throws Exception
    {
        Activity episode = openEpisode(startList(), 0);
        // A fresh episode's controls offer items 11, 12 and 14.
        assertEquals(Arrays.asList(11, 12, 14), entries(contextMenu(episode, episode.findViewById(R.id.play)), false));
        pickOnControls(episode, 11);
        assertTrue(cache.isDownloaded(EPISODE_1));
        assertTrue(audio.isPlaying());
        List<Integer> entries = entries(contextMenu(episode, episode.findViewById(R.id.play)), false);
        // After item 11 has downloaded and played the episode, the controls offer 16, 17 and 19
        // and no longer offer 12.
        assertTrue(entries.toString(), entries.containsAll(Arrays.asList(16, 17, 19)) && !entries.contains(12));

        // Item 19 deletes the download, and the status line then reads deleted.
        pickOnControls(episode, 19);
        assertFalse(cache.isDownloaded(EPISODE_1));
        assertEquals(app.getString(R.string.status_deleted), text(episode.getWindow().getDecorView(), R.id.status_text));
    }

    @Test
    public void optionsMenuDownloadsDeletesSharesAndOpensPreferences() throws Exception
    {
        // Another episode plays while this one downloads.
        Activity list = startList();
        // Row 1 plays for half a second before episode 0 opens.
        pickInRow(list, 1, 14);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Activity episode = openEpisode(list, 0);
        Menu menu = toolbarMenu(episode);
        // Before the download, download is shown while cancel and delete are hidden.
        assertTrue(menu.findItem(R.id.download).isVisible());
        assertFalse(menu.findItem(R.id.cancel_download).isVisible() || menu.findItem(R.id.delete).isVisible());
        select(episode, R.id.download);
        assertTrue(cache.isDownloaded(EPISODE_1));
        // The other episode kept playing while this one downloaded, and this one has no saved
        // progress.
        assertTrue(audio.getPosition() > 0);
        assertEquals(0, cache.getProgress(EPISODE_1));
        menu = toolbarMenu(episode);
        // After the download, the menu shows delete in place of download.
        assertFalse(menu.findItem(R.id.download).isVisible());
        assertTrue(menu.findItem(R.id.delete).isVisible());
        select(episode, R.id.delete);
        assertFalse(cache.isDownloaded(EPISODE_1));

        select(episode, R.id.share);
        String text = sharedText(episode);
        // The episode screen's share text puts the artist before the album in every variant,
        // unlike the list's shareStart, and it includes the publication date.
        assertEquals("Listening to " + TITLE_1 + " (Mivorio, Test Tones, Jan 1, 2024) " + EPISODE_1, text);
        select(episode, R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(episode).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void optionsMenuGoesToThePlayingTrackRewindsAndStops() throws Exception
    {
        Activity list = startList();
        pickInRow(list, 1, 14);
        Activity episode = openEpisode(list, 0);
        // With row 1 playing, episode 0's toolbar offers goto_current_track.
        assertTrue(toolbarMenu(episode).findItem(R.id.goto_current_track).isVisible());
        // Goto shows the playing episode on the screen that is already open, whose title becomes
        // TITLE_2.
        select(episode, R.id.goto_current_track);
        assertEquals(TITLE_2, text(episode.getWindow().getDecorView(), R.id.title_text));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        episode.findViewById(R.id.pause).performClick();
        run();
        // Rewind and stop are applied to a paused player, and rewind brings the position to 0.
        select(episode, R.id.rewind);
        assertEquals(0, audio.getPosition());
        select(episode, R.id.stop);
        assertTrue(audio.isStopped());
    }

    @Test
    public void episodeFollowsThePlayerToTheNextTrack() throws Exception
    {
        Activity episode = openEpisode(startList(), 0);
        episode.findViewById(R.id.play).performClick();
        run();
        // The service's next action is delivered as a start command with start id 2.
        audio.onStartCommand(new Intent(audio.getNextAction()), 0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        View screen = episode.getWindow().getDecorView();
        // The screen follows the player to index 1.
        assertEquals(TITLE_2, text(screen, R.id.title_text));
        assertEquals("2 of 2", text(screen, R.id.track_text));

        // A track change of another playlist leaves the episode where it is.
        audio.setPlaylist(new Playlist.PlaylistBuilder("other", "Other").build());
        // The broadcast names index 0 after the player has switched to another playlist. The open
        // episode screen keeps showing the second episode, so it must check which playlist
        // changed.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(AudioService.BROADCAST_TRACK_CHANGED)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(AudioService.EXTRA_TRACK_INDEX, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(TITLE_2, text(screen, R.id.title_text));
    }
}
