/*
 * Robolectric tests that drive AudioCacheService together with its worker IntentServices:
 * AudioCacheLoader, AudioCacheSaver and FileDownloader. Setup registers a local receiver that
 * records cache and downloader broadcasts, starts the service with audio_cache.dat loaded, and
 * starts a PodcastHost over a temporary folder. Each test sends a request, then pulls the worker
 * intent the service started and runs it by hand. It then waits for the expected broadcast and
 * checks the service's state and the files on disk. Teardown stops the host, destroys the service,
 * unregisters the receiver and clears the static cache registration, in that order.
 */
package com.mivorio.dev341420.app413745;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev341420.app413745.stubs.PodcastHost;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest
{
    /**
     * Prefix for extra keys; tests append names such as FROM_URI, TO_PATH or ERROR_MESSAGE to
     * build the full key.
     */
    private static final String EXTRA = "com.mivorio.dev341420.app413745.extra.";
    /**
     * Prefix for cache broadcast actions; the setup loop appends DOWNLOADED, ERROR, DELETED and
     * LOADED to it.
     */
    private static final String CACHE = "com.mivorio.dev341420.app413745.AudioCache.broadcast.";
    private static final String PLAY = "com.mivorio.dev341420.app413745.audio.action.PLAY";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Filled in arrival order whenever the main looper is idled, because LocalBroadcastManager
     * delivers through the main thread; await reads it from the end, so the newest match wins.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context c, Intent intent)
        {
            broadcasts.add(intent);
        }
    };
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private PodcastHost host;

    @Before
    public void startCacheService() throws Exception
    {
        // Set before the service is built, so storage reads as mounted from the service's first
        // call onward.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter(FileDownloader.BROADCAST_PROGRESS);
        filter.addAction(FileDownloader.BROADCAST_CANCELLED);
        for (String action : new String[] { "DOWNLOADED", "ERROR", "DELETED", "LOADED" })
        {
            filter.addAction(CACHE + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        // The cache is started before the host, so the loader intent it queues is the first
        // started service and is consumed there.
        startActiveCache();
        host = new PodcastHost(folder.getRoot());
        host.start();
    }

    @After
    public void stop()
    {
        host.stop();
        controller.destroy();
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        // Passing null resets the static registration for audio_cache.dat, so the next test does
        // not inherit this test's entries.
        AudioCacheService.registerCache("audio_cache.dat", null);
    }

    /** A new cache service with audio_cache.dat active, as a screen starts it. */
    private void startActiveCache() throws Exception
    {
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        service.setActiveCache("audio_cache.dat");
        // setActiveCache only queues an AudioCacheLoader intent; running it here makes the cache
        // contents ready before any test body runs.
        run(AudioCacheLoader.class, nextService());
    }

    private Intent nextService()
    {
        // Pops the oldest intent the shadow recorded from startService calls, or null when none is
        // left.
        return shadowOf(context).getNextStartedService();
    }

    /** Runs one request of an IntentService on its worker thread, then delivers the broadcasts. */
    private static void run(Class<? extends IntentService> type, Intent intent) throws Exception
    {
        // startCommand only posts the intent to the IntentService's own handler; idle then drains
        // that looper before the worker is destroyed.
        ServiceController<? extends IntentService> worker = Robolectric.buildService(type, intent).create().startCommand(0, 1);
        idle(worker.get());
        worker.destroy();
    }

    private static void idle(IntentService worker) throws Exception
    {
        // IntentService keeps its worker looper in a private framework field, so reflection is the
        // only way to reach it and wait for queued work.
        Field looper = IntentService.class.getDeclaredField("mServiceLooper");
        looper.setAccessible(true);
        shadowOf((Looper) looper.get(worker)).idle();
        // The main looper is idled after the worker, so broadcasts the worker sent are delivered
        // to the receiver.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The last broadcast of an action, waiting up to five seconds for it. */
    private Intent await(String action) throws InterruptedException
    {
        // 500 rounds of a 10 ms sleep give the five-second limit; each round first idles the main
        // looper so pending broadcasts reach the list.
        for (int i = 0; i < 500; i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            for (int j = broadcasts.size() - 1; j >= 0; j--)
            {
                if (action.equals(broadcasts.get(j).getAction()))
                {
                    return broadcasts.get(j);
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("No broadcast " + action);
    }

    private String serve(String name, String text) throws IOException
    {
        Files.write(new File(folder.getRoot(), name).toPath(), text.getBytes("UTF-8"));
        return PodcastHost.url(name);
    }

    @Test
    public void downloadRequestStoresTheFileInTheCacheAndStartsTheAutoplayIntent() throws Exception
    {
        String uri = serve("one.mp3", "ID3 episode one");
        // Request code 1 and FLAG_IMMUTABLE make a fixed service PendingIntent; when it is sent,
        // the shadow records it as a started service, which is checked at the end.
        PendingIntent play = PendingIntent.getService(context, 1,
                new Intent(PLAY).setPackage(context.getPackageName()), PendingIntent.FLAG_IMMUTABLE);
        // Start id 2 follows the id the controller used for creation.
        controller.withIntent(new Intent(AudioCacheService.ACTION_DOWNLOAD).putExtra(EXTRA + "FROM_URI", uri)
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", play)).startCommand(0, 2);
        // The service answers the download request by starting FileDownloader, whose intent is
        // taken and run here.
        run(FileDownloader.class, nextService());

        String path = service.getFilePath(uri);
        // The stored file must sit directly in the service's cache directory.
        assertEquals(new File(service.getCacheDirectory()), new File(path).getParentFile());
        assertEquals("ID3 episode one", new String(Files.readAllBytes(new File(path).toPath()), "UTF-8"));
        assertTrue(service.isDownloaded(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getStatus(uri));
        Intent downloaded = await(CACHE + "DOWNLOADED");
        assertEquals(uri, downloaded.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(path, downloaded.getStringExtra(EXTRA + "TO_PATH"));
        // The autoplay PendingIntent fired after the download, so the next started service is the
        // PLAY intent.
        assertEquals(PLAY, nextService().getAction());

        // A request for the cached copy starts no download and leaves the foreground.
        assertTrue(service.downloadWithAutoplay(uri, false));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void htmlAnswerIsRefusedWithAnError() throws Exception
    {
        String uri = serve("login.html", "<html><body>Sign in</body></html>");
        assertTrue(service.downloadWithAutoplay(uri, false));
        run(FileDownloader.class, nextService());

        assertEquals(CacheItem.CacheState.ERROR, service.getStatus(uri));
        assertFalse(service.isDownloaded(uri));
        assertFalse(new File(service.getFilePath(uri)).exists());
        // The error message must name the refused content type.
        assertTrue(await(CACHE + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));

        // The failed download of a cache that was switched away from still ends the foreground.
        shadowOf(context).clearStartedServices();
        service.downloadWithAutoplay(serve("page.html", "<html></html>"), false);
        // The downloader intent is taken before the active cache changes, so the download runs
        // against a cache that is no longer active.
        Intent download = nextService();
        service.setActiveCache("other_cache.dat");
        run(FileDownloader.class, download);
        assertTrue(shadowOf(service).isForegroundStopped());
        // Clears the registration the switch created, so later tests do not see other_cache.dat.
        AudioCacheService.registerCache("other_cache.dat", null);
    }

    @Test
    public void cancelledDownloadBroadcastsCancelledAndLeavesNoFile() throws Exception
    {
        // Sends 2.5 MiB of 3, more than the downloader reads at once, then waits for the cancel.
        final CountDownLatch cancelled = new CountDownLatch(1);
        // Port 0 lets the system choose a free loopback port; the test URL reads it back.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/long.mp3", new HttpHandler()
        {
            @Override
            public void handle(HttpExchange exchange) throws IOException
            {
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                // 3 << 20 is 3,145,728 bytes; 5 << 19 writes 2,621,440 of them now, and 1 << 19
                // adds the last 524,288 only after the latch opens or ten seconds pass.
                exchange.sendResponseHeaders(200, 3 << 20);
                OutputStream out = exchange.getResponseBody();
                out.write(new byte[5 << 19]);
                out.flush();
                try
                {
                    cancelled.await(10, TimeUnit.SECONDS);
                    out.write(new byte[1 << 19]);
                }
                catch (InterruptedException e)
                {
                    Thread.currentThread().interrupt();
                }
                exchange.close();
            }
        });
        server.start();
        try
        {
            String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/long.mp3";
            service.downloadWithAutoplay(uri, false);
            ServiceController<FileDownloader> downloader =
                    Robolectric.buildService(FileDownloader.class, nextService()).create().startCommand(0, 1);
            // The first progress broadcast shows the worker is blocked mid-download before more
            // requests are sent.
            await(FileDownloader.BROADCAST_PROGRESS);
            String queued = serve("queued.mp3", "ID3 queued episode");
            service.downloadWithAutoplay(queued, false);
            // The queued request goes to the busy downloader as start id 2, behind the running
            // download.
            downloader.withIntent(nextService()).startCommand(0, 2);
            service.cancelDownload(uri);
            // cancelDownload starts a cancel intent, which is delivered as start id 3 while the
            // first download still waits for data.
            downloader.withIntent(nextService()).startCommand(0, 3);
            // Releasing the server lets the blocked read finish, so the worker can see the cancel
            // and move on to the queued request.
            cancelled.countDown();
            idle(downloader.get());
            // The request queued behind the cancelled one still runs.
            assertEquals(queued, await(CACHE + "DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
            downloader.destroy();

            assertEquals(uri, await(FileDownloader.BROADCAST_CANCELLED).getStringExtra(EXTRA + "FROM_URI"));
            assertEquals(CacheItem.CacheState.CANCELLED, service.getStatus(uri));
            assertFalse(service.isDownloaded(uri));
            String path = service.getFilePath(uri);
            // A cancelled download must leave neither the final file nor its .part file.
            assertFalse(new File(path).exists() || new File(path + ".part").exists());

            // A cancel of whatever runs needs no extras at all.
            broadcasts.clear();
            // The intent carries only the cancel action, so the broadcast has no FROM_URI to echo
            // and the extra reads back as null.
            Robolectric.buildService(FileDownloader.class, new Intent(FileDownloader.ACTION_CANCEL)).create().startCommand(0, 1).destroy();
            assertNull(await(FileDownloader.BROADCAST_CANCELLED).getStringExtra(EXTRA + "FROM_URI"));
        }
        finally
        {
            // A delay of 0 stops the server at once, even when an assertion has failed.
            server.stop(0);
        }
    }

    @Test
    public void deleteRequestRemovesTheFileAndBroadcastsDeleted() throws Exception
    {
        String uri = serve("two.mp3", "ID3 episode two");
        service.downloadWithAutoplay(uri, false);
        run(FileDownloader.class, nextService());
        String path = service.getFilePath(uri);
        assertTrue(new File(path).exists());

        controller.withIntent(new Intent(AudioCacheService.ACTION_DELETE).putExtra(EXTRA + "FROM_URI", uri)).startCommand(0, 3);

        Intent deleted = await(CACHE + "DELETED");
        assertEquals(uri, deleted.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(path, deleted.getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isDownloaded(uri));
    }

    @Test
    public void savedCacheLoadsBackAndAnotherCacheFileMergesIntoIt() throws Exception
    {
        String kept = "http://127.0.0.1:1/kept.mp3";
        service.setStatus(kept, CacheItem.CacheState.DOWNLOADED);
        service.setPinned(kept, true);
        service.setProgress2(kept, 1234);
        // requestSave only starts AudioCacheSaver; running it writes the cache file that the
        // restart below reads.
        AudioCacheService.requestSave(context, service);
        run(AudioCacheSaver.class, nextService());

        // As after a restart: the cache is read from its file.
        controller.destroy();
        shadowOf(context).clearStartedServices();
        // Without this reset the new service would reuse the registered in-memory cache instead of
        // reading the saved file.
        AudioCacheService.registerCache("audio_cache.dat", null);
        startActiveCache();
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getStatus(kept));
        assertTrue(service.isDownloaded(kept));
        assertEquals(1234, service.getProgress(kept));

        String queued = "http://127.0.0.1:1/queued.mp3";
        // A separate map saved under another file name is the source that loadAndMerge reads into
        // the active cache.
        AudioCacheMap screenCache = new AudioCacheMap(16, null);
        screenCache.setStatus(queued, CacheItem.CacheState.QUEUED);
        screenCache.save(context, "Podcast18296_cache.dat");
        service.loadAndMerge("Podcast18296_cache.dat");
        run(AudioCacheLoader.class, nextService());

        assertEquals("Podcast18296_cache.dat", await(CACHE + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(CacheItem.CacheState.QUEUED, service.getStatus(queued));
        // The merge keeps existing entries: kept still has its progress of 1234 after queued is
        // added.
        assertEquals(1234, service.getProgress(kept));
        // Merged entries end up in the cache registered under the active name, not under the
        // merged file's name.
        assertTrue(AudioCacheService.getRegisteredCache("audio_cache.dat").contains(queued));
        // Polls up to 500 times at 10 ms for the merged source file to disappear before asserting
        // that it is gone.
        for (int i = 0; i < 500 && context.getFileStreamPath("Podcast18296_cache.dat").exists(); i++)
        {
            Thread.sleep(10);
        }
        assertFalse(context.getFileStreamPath("Podcast18296_cache.dat").exists());
    }
}
