package com.mivorio.dev341420.app413745;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.mivorio.dev341420.app413745.stubs.StreamServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
    /**
     * Set only by the listeners. errorCode stays 0 unless onDownloadError ran, and the first test
     * relies on that.
     */
    private StreamStats stats;
    private String errorUrl;
    private int errorCode;
    private TrackInfo trackInfo;

    private final Downloader.DownloadListener statsListener = new Downloader.DownloadListener()
    {
        @Override
        public void onDownloadComplete(StreamStats s)
        {
            stats = s;
        }

        @Override
        public void onDownloadError(String url, int code)
        {
            errorUrl = url;
            errorCode = code;
        }
    };

    private final TrackInfoListener tagListener = new TrackInfoListener()
    {
        @Override
        public void onTrackInfo(TrackInfo info)
        {
            trackInfo = info;
        }
    };

    /** Runs the task to its end and delivers its result on the main thread. */
    private static void finish(AsyncTask<?, ?, ?> task) throws Exception
    {
        // get() blocks until the background work is done, but the result callback is queued on the
        // main looper; idling the looper runs that callback, and without this the fields would
        // stay unset.
        task.get();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void streamStatsReportTheServersOpenListenersAndSong() throws Exception
    {
        // Three audio bytes 1, 2, 3 at 128 kbit/s, so each tenth-of-a-second chunk is 128 * 1000 /
        // 8 / 10 = 1600 bytes cycling through them; room for 50 listeners.
        StreamServer server = new StreamServer(new byte[] {1, 2, 3}, 128, 50, "Blue, in Green");
        server.start();
        try (Socket first = new Socket("127.0.0.1", StreamServer.PORT);
                Socket second = new Socket("127.0.0.1", StreamServer.PORT))
        {
            String stream = "http://127.0.0.1:" + StreamServer.PORT + "/live";
            // Both connections must be counted before the status page is read, which is why the
            // test waits for audio on each one.
            listen(first);
            listen(second);

            finish(new Downloader(statsListener).execute(stream));
        }
        finally
        {
            server.stop();
        }

        assertEquals(0, errorCode);
        assertEquals(2, stats.currentListeners);
        assertEquals(1, stats.status);
        assertEquals(2, stats.peakListeners);
        assertEquals(50, stats.maxListeners);
        assertEquals(1, stats.uniqueListeners);
        assertEquals(128, stats.bitrate);
        assertEquals("Blue, in Green", stats.getSongTitle());
    }

    /** Asks for the stream and waits for its first audio byte, so the server counts the listener. */
    private static void listen(Socket socket) throws Exception
    {
        socket.getOutputStream().write("GET /live HTTP/1.0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
        InputStream in = socket.getInputStream();
        // Counts consecutive CR and LF bytes; four in a row is the blank line that ends the
        // response headers.
        for (int blank = 0; blank < 4; )
        {
            int c = in.read();
            blank = c == '\r' || c == '\n' ? blank + 1 : 0;
        }
        // The server registers the listener before it writes any audio, so receiving the first
        // byte, audio[0] = 1, shows this connection is counted.
        assertEquals(1, in.read());
    }

    @Test
    public void anUnreachableOrBadStatusPageTakesTheErrorPath() throws Exception
    {
        // A refused connection, a page without status numbers and a 404, paired by index with the
        // error codes the test expects.
        String[] answers = {
                null,
                "HTTP/1.0 200 OK\r\n\r\n<html><body>Not a status page</body></html>",
                "HTTP/1.0 404 Not Found\r\n\r\n"};
        int[] codes = {-2, -1, -3};
        for (int i = 0; i < answers.length; i++)
        {
            String stream = "http://127.0.0.1:" + answerOnce(answers[i]) + "/live";
            // Cleared so that assertSame shows each run delivered the empty stats again, not a
            // value left from an earlier run.
            stats = null;

            finish(new Downloader(statsListener).execute(stream));

            assertEquals(codes[i], errorCode);
            assertEquals(stream, errorUrl);
            assertSame(StreamStats.empty(), stats);
        }
    }

    /** A loopback port that answers one request with the given text, or nobody listens when null. */
    private static int answerOnce(final String answer) throws Exception
    {
        // Port 0 lets the system pick a free port; the backlog is 1 because only one request is
        // answered.
        final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        if (answer == null)
        {
            // Closing the socket before returning its port leaves nothing listening there, so a
            // connection to it is refused.
            server.close();
            return server.getLocalPort();
        }
        new Thread(() -> {
            try (ServerSocket s = server; Socket socket = s.accept())
            {
                // A single read is taken as the whole request; a short GET fits in it.
                socket.getInputStream().read(new byte[4096]);
                OutputStream out = socket.getOutputStream();
                // No Content-Length is sent, so the body ends when try-with-resources closes the
                // socket.
                out.write(answer.getBytes(StandardCharsets.ISO_8859_1));
            }
            catch (Exception e)
            {
                throw new RuntimeException(e);
            }
        }).start();
        return server.getLocalPort();
    }

    @Test
    public void tagsOfAnAssetAndOfAUrlReachTheListener() throws Exception
    {
        // Robolectric's default key of a file descriptor, and its closing of one, need reflection
        // into java.io that this JVM refuses.
        DataSource.setFileDescriptorTransform((fd, offset) -> fd.hashCode() + "@" + offset);
        File file = File.createTempFile("track", ".mp3");
        AssetFileDescriptor asset = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length())
        {
            @Override
            public void close()
            {
            }
        };
        // The key must come from the same FileDescriptor object and offset that the task passes,
        // because the transform above builds the key from them, e.g. the hash code followed by
        // "@0".
        DataSource assetSource = DataSource.toDataSource(asset.getFileDescriptor(), 0, file.length());
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_TITLE, "Intro");
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_ALBUM, "First");
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_GENRE, "Jazz");

        // The temp file is empty; every tag comes from the shadow's table for that key.
        finish(new AssetInfoTask(tagListener).execute(asset));

        assertEquals("Intro", trackInfo.title);
        assertEquals("The Band", trackInfo.artist);
        assertEquals("First", trackInfo.album);
        assertEquals("1999", trackInfo.year);
        assertEquals("Jazz", trackInfo.genre);

        String url = "http://127.0.0.1:18343/episode.mp3";
        // The shadow answers from its table, so nothing needs to listen on port 18343.
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Host");

        finish(new RemoteInfoTask(tagListener).execute(url));

        assertEquals("Host", trackInfo.artist);
        // No album was registered for this URL, so it reads back as null.
        assertNull(trackInfo.album);

        // A file that cannot be read gives null, which the screens show as "no tags".
        String broken = "http://127.0.0.1:18343/broken.mp3";
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken, new HashMap<String, String>()),
                new IllegalArgumentException("unreadable"));

        finish(new RemoteInfoTask(tagListener).execute(broken));

        // trackInfo still held the Host tags, so null here shows the listener was called again,
        // this time with null.
        assertNull(trackInfo);
    }
}
