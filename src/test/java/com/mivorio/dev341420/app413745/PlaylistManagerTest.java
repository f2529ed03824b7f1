/*
 * Runs thirteen playlist manager services, each found by class name, through their load, expand,
 * save and cancel jobs and their static status queries. It checks the broadcasts each job sends
 * and the status it stores. Jobs are intents with per-manager action names and shared extra keys.
 * They go straight to onHandleIntent on the test thread, and the main looper is then idled so
 * LocalBroadcastManager delivers their broadcasts to the receiver registered in setUp. received
 * keeps those broadcasts in order, and broadcasts() turns them into "NAME STATUS" strings. invoke
 * reaches the managers' static methods by reflection, matching on return type and argument count.
 */
package com.mivorio.dev341420.app413745;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev341420.app413745.stubs.PodcastHost;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The same jobs, run through each of the 13 managers' intents as the screens send them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest
{
    /**
     * Extra keys share this one prefix across all managers, while action and broadcast names use
     * prefix, which carries the manager's id.
     */
    private static final String EXTRA = "com.mivorio.dev341420.app413745.PlaylistManager.extra.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers()
    {
        List<Object[]> ids = new ArrayList<Object[]>();
        for (String id : new String[] { "Audio146210", "Audio146364", "Audio154153", "Audio180905", "Audio182832",
                "Audio182982", "Podcast18296", "Podcast20796", "Podcast20854", "Podcast20861", "Podcast37936",
                "Podcast37937", "Podcast37938" })
        {
            ids.add(new Object[] { id });
        }
        return ids;
    }

    private final String id;
    private final String prefix;
    private final String file;
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<Intent>();
    private final List<ServiceController<?>> services = new ArrayList<ServiceController<?>>();
    private Class<?> manager;

    public PlaylistManagerTest(String id)
    {
        this.id = id;
        // Example: for Audio146210 the prefix is
        // com.mivorio.dev341420.app413745.Audio146210.PlaylistManager. and the file is
        // Audio146210_playlist.json, so job("LOAD") gets the prefix plus action.LOAD.
        prefix = "com.mivorio.dev341420.app413745." + id + ".PlaylistManager.";
        file = id + "_playlist.json";
    }

    @Before
    public void setUp() throws Exception
    {
        // Each id maps to a class named id + "_PlaylistManager" in the app's package; start,
        // handle and invoke all work on it.
        manager = Class.forName("com.mivorio.dev341420.app413745." + id + "_PlaylistManager");
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR" })
        {
            filter.addAction(prefix + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context c, Intent intent)
            {
                received.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown()
    {
        for (ServiceController<?> service : services)
        {
            service.destroy();
        }
    }

    @Test
    public void loadReadsAFreshFileAndRejectsAStaleOrMissingOne() throws Exception
    {
        Playlist saved = tracks("Saved");
        new Playlist.PlaylistLoader(saved).save(context, file);
        IntentService service = start();

        handle(service, job("LOAD").putExtra(EXTRA + "FILENAME", file));
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), broadcasts());
        assertEquals(file, received.get(0).getStringExtra(EXTRA + "FILENAME"));
        assertEquals(id, received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        // The loaded playlist comes from the file, so it is compared by content with isEqualTo.
        assertTrue(current().isEqualTo(saved));
        assertEquals(PlaylistStatus.FRESH, status());
        received.clear();

        // Without a max age the limit is one day; the load intent for the service has none.
        context.getFileStreamPath(file).setLastModified(System.currentTimeMillis() - 25 * 3600 * 1000L);
        // 25 * 3600 * 1000 = 90,000,000 ms is past one day's 86,400,000. The plain LOAD job
        // therefore reports STALE, while the intent built by the manager's static Intent method
        // from context and file name still loads the file.
        handle(service, job("LOAD").putExtra(EXTRA + "FILENAME", file));
        handle(service, (Intent) invoke(Intent.class, "", context, file));
        // Deleting the file turns the same LOAD into NOT_FOUND, which is also the status left
        // stored.
        context.deleteFile(file);
        handle(service, job("LOAD").putExtra(EXTRA + "FILENAME", file));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED NOT_FOUND"),
                broadcasts());
        assertEquals(PlaylistStatus.NOT_FOUND, status());
    }

    @Test
    public void expandBuildsTheSeedFromTheArraysAndSavesAFileThatLoadsBack() throws Exception
    {
        PodcastHost host = new PodcastHost(new File("stubs/podcast-host"));
        host.start();
        try
        {
            Playlist.PlaylistBuilder seedBuilder = new Playlist.PlaylistBuilder(context);
            seedBuilder.id = id;
            Playlist seed = seedBuilder.build();
            // Each metadata field holds its own name, so a field copied into another shows.
            for (Field field : metadata())
            {
                field.set(seed, field.getName());
            }
            // This is the manager's one static void method with one argument; the seed passed here
            // is later read back by current(), as the cancel test's last check shows.
            invoke(void.class, "", seed);
            IntentService service = start();
            // The AudioService is created before the expand so that the later getPlaylist check
            // sees a service that is already running.
            ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
            services.add(audio);

            handle(service, expand().putExtra(EXTRA + "FILENAME", file).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
            assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts());
            assertEquals(id, received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
            assertEquals(PlaylistStatus.SAVED, status());
            Playlist expanded = current();
            Playlist fromArrays = new Playlist.PlaylistBuilder(id, "title").fromResources(context, array("files"),
                    array("titles"), array("descriptions"), array("types")).build();
            // Example: a Podcast id expects 2 tracks, an Audio id 3.
            assertEquals(id.startsWith("Podcast") ? 2 : 3, expanded.size());
            assertTrue(expanded.isEqualTo(fromArrays));
            // A running service without a playlist takes the expanded one, with its tracks.
            assertEquals(expanded, audio.get().getPlaylist());
            for (int i = 0; i < expanded.size(); i++)
            {
                assertEquals(fromArrays.getItem(i).title, expanded.getItem(i).title);
                assertEquals(fromArrays.getItem(i).description, expanded.getItem(i).description);
            }
            assertEquals("title", expanded.title);
            // Each String field must be null or hold its own name. A field that lost its value
            // passes, but one copied from another field fails with that field's name as the
            // message.
            for (Field field : metadata())
            {
                Object value = field.get(expanded);
                assertTrue(field.getName(), value == null || value.equals(field.getName()));
            }

            // Clearing the current playlist means the LOAD below can pass only by reading the
            // saved file back.
            invoke(void.class, "", (Object) null);
            received.clear();
            handle(service, job("LOAD").putExtra(EXTRA + "FILENAME", file));
            assertEquals(Arrays.asList("PLAYLIST_LOADED"), broadcasts());
            assertTrue(current().isEqualTo(expanded));
        }
        finally
        {
            host.stop();
        }
    }

    @Test
    public void jobsWithoutTheirPlaylistOrFileNameBroadcastTheirError() throws Exception
    {
        IntentService service = start();
        invoke(void.class, "", (Object) null);
        // With no current playlist, EXPAND fails with ERROR_EXPANDING, and that error broadcast
        // carries no playlist id. The SAVE and LOAD below have no FILENAME extra, giving
        // ERROR_SAVING and ERROR_LOADING.
        handle(service, expand().putExtra(EXTRA + "FILENAME", file));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());

        invoke(void.class, "", tracks("Unsaved"));
        handle(service, job("SAVE"));
        handle(service, job("LOAD"));
        assertEquals(Arrays.asList("ERROR ERROR_EXPANDING", "ERROR ERROR_SAVING", "ERROR ERROR_LOADING"), broadcasts());
        assertNull(received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
    }

    @Test
    public void cancelStopsTheServiceAndEndsTheJobsAfterIt() throws Exception
    {
        Playlist seed = tracks("Seed");
        new Playlist.PlaylistLoader(seed).save(context, file);
        invoke(void.class, "", seed);
        IntentService service = start();

        // CANCEL goes through onStartCommand instead of handle, the way a started service receives
        // it. The shadow then reports that the service stopped itself.
        service.onStartCommand(job("CANCEL"), 0, 1);
        assertTrue(shadowOf(service).isStoppedBySelf());
        handle(service, job("LOAD").putExtra(EXTRA + "FILENAME", file));
        handle(service, expand());
        // Only the first two broadcasts are checked. The second, from EXPAND, carries the
        // manager's id, and the current playlist is still the very same seed object.
        assertEquals(Arrays.asList("ERROR CANCELLED_LOADING", "ERROR CANCELLED_EXPANDING"), broadcasts().subList(0, 2));
        assertEquals(id, received.get(1).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(seed, current());
    }

    @Test
    public void statusQueriesAnswerFromTheStoredStatus() throws Exception
    {
        // Podcast20861 names its preferences file with the prefix's trailing dot.
        String preferences = id.equals("Podcast20861") ? prefix : prefix.substring(0, prefix.length() - 1);
        // In a fresh run nothing is stored yet, and that reads as UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, status());
        for (PlaylistStatus stored : new PlaylistStatus[] { PlaylistStatus.LOADING, PlaylistStatus.EXPANDING,
                PlaylistStatus.SAVING, PlaylistStatus.SAVED })
        {
            context.getSharedPreferences(preferences, Context.MODE_PRIVATE).edit().putString("STATUS", stored.name())
                    .commit();
            boolean expanding = stored == PlaylistStatus.EXPANDING;
            assertEquals(stored, status());
            // isExpanding is true only for EXPANDING, while the methods whose names contain
            // Loading and Saving also answer true during EXPANDING.
            assertEquals(expanding, invoke(boolean.class, "isExpanding", context));
            assertEquals(expanding || stored == PlaylistStatus.LOADING, invoke(boolean.class, "Loading", context));
            assertEquals(expanding || stored == PlaylistStatus.SAVING, invoke(boolean.class, "Saving", context));
        }
    }

    private Playlist tracks(String title)
    {
        return new Playlist.PlaylistBuilder(id, title).addTracks(new String[] { "tone.wav" }, new String[] { "Tone" },
                new String[] { "" }, new String[] { "ASSET" }).build();
    }

    private static List<Field> metadata()
    {
        // Every public String field of Playlist except id counts as metadata, so any such field is
        // covered by the expand test.
        List<Field> fields = new ArrayList<Field>();
        for (Field field : Playlist.class.getFields())
        {
            if (field.getType() == String.class && !field.getName().equals("id"))
            {
                fields.add(field);
            }
        }
        return fields;
    }

    private int array(String name)
    {
        // getIdentifier returns 0 when the manager has no such array, so a missing array reaches
        // the job as resource id 0.
        return context.getResources().getIdentifier(id + "_track_" + name, "array", context.getPackageName());
    }

    private Intent job(String action)
    {
        return new Intent(prefix + "action." + action);
    }

    private Intent expand()
    {
        return job("EXPAND").putExtra(EXTRA + "FILES_RES_ID", array("files"))
                .putExtra(EXTRA + "TITLES_RES_ID", array("titles"))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array("descriptions"))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", array("types"));
    }

    @SuppressWarnings("unchecked")
    private IntentService start()
    {
        // Only create() is run, so the IntentService's own worker never gets an intent; handle
        // delivers jobs instead.
        ServiceController<? extends Service> service = Robolectric.buildService((Class<? extends Service>) manager).create();
        services.add(service);
        return (IntentService) service.get();
    }

    /** Runs a job on this thread as the service's worker would, then delivers its broadcasts. */
    private void handle(IntentService service, Intent intent) throws Exception
    {
        Method onHandleIntent = manager.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(service, intent);
        // LocalBroadcastManager posts its deliveries to the main looper, so idling it is what
        // fills received.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Each broadcast's name, with the status it carries. */
    private List<String> broadcasts()
    {
        List<String> names = new ArrayList<String>();
        for (Intent intent : received)
        {
            String status = intent.getStringExtra(EXTRA + "STATUS");
            // Example: the action prefix + "broadcast.PLAYLIST_NOT_LOADED" with STATUS STALE
            // becomes "PLAYLIST_NOT_LOADED STALE"; a broadcast without STATUS is just its name.
            names.add(intent.getAction().substring((prefix + "broadcast.").length()) + (status != null ? " " + status : ""));
        }
        return names;
    }

    private PlaylistStatus status() throws Exception
    {
        return (PlaylistStatus) invoke(PlaylistStatus.class, "", context);
    }

    private Playlist current() throws Exception
    {
        return (Playlist) invoke(Playlist.class, "");
    }

    /** Calls the manager's static method with this return type, argument count and part of a name. */
    private Object invoke(Class<?> returns, String namePart, Object... args) throws Exception
    {
        // The first match is returned, and getDeclaredMethods has no fixed order. So with an empty
        // namePart, each return type and argument count used must pick out exactly one static
        // method.
        for (Method method : manager.getDeclaredMethods())
        {
            if (Modifier.isStatic(method.getModifiers()) && method.getReturnType() == returns
                    && method.getParameterTypes().length == args.length && method.getName().contains(namePart))
            {
                method.setAccessible(true);
                return method.invoke(null, args);
            }
        }
        throw new AssertionError("no static " + returns + " " + namePart + " in " + manager);
    }
}
