/*
 * Exercises Playlist, its builder and loader, and PlaylistAdapter2 under Robolectric. Playlists
 * are built from parallel arrays of uris, titles, descriptions and track type names passed to
 * PlaylistBuilder.addTracks and then build(). Feed entries are fetched from a PodcastHost that
 * serves files out of a temporary folder, and saved playlists go to the app's private files
 * through PlaylistLoader. The tests check that a save and load keeps every field, that a feed
 * expands into its episodes, that failures and cancellation give null, that the cursor moves by
 * the repeat and shuffle rules, and that the adapter renders rows and reports clicks.
 */
package com.mivorio.dev341420.app413745;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import com.mivorio.dev341420.app413745.stubs.PodcastHost;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
    /**
     * A fresh folder for each test, deleted afterwards, holds the files the PodcastHost serves.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * This is the Robolectric application, and save and load resolve file names against its
     * private files directory, as the getFileStreamPath check below shows.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Three tracks, one each of ASSET, STREAM and REMOTE, at indexes 0, 1 and 2. The four arrays
     * are read in parallel, so the n-th uri goes with the n-th title, description and type. No
     * host is started for the tests that use this, so build() must succeed for these types without
     * one.
     */
    private static Playlist.PlaylistBuilder threeTracks()
    {
        return new Playlist.PlaylistBuilder("Audio146210", "Songs").addTracks(
                new String[] { "a.mp3", "http://127.0.0.1:1/live", "http://127.0.0.1:1/c.mp3" },
                new String[] { "A", "Live", "C" },
                new String[] { "first", "stream", "third" },
                new String[] { "ASSET", "STREAM", "REMOTE" });
    }

    @Test
    public void savedPlaylistLoadsAgainWithItemsFieldsAndModes() throws Exception
    {
        Playlist.PlaylistBuilder builder = threeTracks();
        // Fields set directly on the builder are carried into the playlist by build(), as the
        // asserts on the loaded copy show.
        builder.author = "Me";
        builder.folder = "Audio146210/playlist_0";
        builder.className = "com.mivorio.dev341420.app413745.Audio146210";
        builder.maxId = "7";
        builder.showTrackList = true;
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        Playlist playlist = builder.build();
        // The cursor and item fields are changed after build, so the save must write the
        // playlist's live state and not the builder's.
        playlist.setCurrentIndex(2);
        AudioItem remote = playlist.getItem(2);
        remote.artist = "Band";
        remote.date = "Tue, 02 Jan 2024 10:00:00 GMT";
        remote.duration = 95;

        // Save and load use the same file name, and the loader created without a playlist can get
        // it only from that file.
        new Playlist.PlaylistLoader(playlist).save(context, "Audio146210_playlist.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "Audio146210_playlist.json");
        Playlist loaded = loader.getPlaylist(context);

        // When the loader reads the file, it records the file's modification time as timestamp.
        assertEquals(context.getFileStreamPath("Audio146210_playlist.json").lastModified(), loader.timestamp);
        // Both the identity check (isSamePlaylist) and the content check (isEqualTo) must hold
        // against the original.
        assertTrue(loaded.isSamePlaylist(playlist) && loaded.isEqualTo(playlist));
        assertEquals("Songs", loaded.title);
        assertEquals("Me", loaded.author);
        assertEquals("Audio146210/playlist_0", loaded.folder);
        assertEquals("com.mivorio.dev341420.app413745.Audio146210", loaded.className);
        assertEquals("7", loaded.maxId);
        // description was never set on the builder, so it stays null through the round trip
        // instead of becoming an empty string.
        assertNull(loaded.description);
        assertTrue(loaded.showTrackList);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        // The cursor at 2 and the metadata set on item 2 both survive the save and load.
        assertEquals(2, loaded.getCurrentIndex());
        AudioItem item = loaded.getCurrentItem();
        assertTrue(item.isSameAs(remote));
        assertEquals("C", item.title);
        assertEquals("third", item.description);
        assertEquals(AudioItem.TrackType.REMOTE, item.type);
        assertEquals("Band", item.artist);
        assertEquals("Tue, 02 Jan 2024 10:00:00 GMT", item.date);
        assertEquals(95, item.duration);
        // The other two tracks keep their types: index 0 is still an asset and index 1 is still a
        // live stream.
        assertTrue(loaded.getItem(0).isAsset() && loaded.getItem(1).type.isLiveStream());
    }

    @Test
    public void feedServedOnLoopbackExpandsIntoItsEpisodes() throws Exception
    {
        File root = folder.getRoot();
        // An RSS feed with two items whose enclosure URLs point back at the same host, so the
        // episodes are remote files. The first item gives itunes:duration as h:mm:ss and the
        // second as plain seconds, and only the first has an itunes:author.
        write(new File(root, "show.xml"), "<?xml version=\"1.0\"?>\n"
                + "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
                + "<title>The Show</title>"
                + "<item><title>One</title><description>First one</description>"
                + "<enclosure url=\"" + PodcastHost.url("one.mp3") + "\" type=\"audio/mpeg\" length=\"3\"/>"
                + "<pubDate>Mon, 01 Jan 2024 08:00:00 GMT</pubDate><itunes:duration>1:02:03</itunes:duration>"
                + "<itunes:author>Ann</itunes:author></item>"
                + "<item><title>Two</title><description>Second</description>"
                + "<enclosure url=\"" + PodcastHost.url("two.mp3") + "\" type=\"audio/mpeg\" length=\"3\"/>"
                + "<pubDate>Tue, 02 Jan 2024 08:00:00 GMT</pubDate><itunes:duration>95</itunes:duration></item>"
                + "</channel></rss>");
        PodcastHost host = new PodcastHost(root);
        host.start();
        // The host is stopped in finally, so a failing assert does not leave its port bound for
        // the next test.
        try
        {
            // The PODCAST entry is replaced in place by the feed's items while the ASSET entry
            // stays, so two entries give 3 items: Intro, One, Two. The title and description
            // passed for the feed entry are empty strings, not null.
            Playlist playlist = new Playlist.PlaylistBuilder("Podcast18296", null).addTracks(
                    new String[] { "intro.mp3", PodcastHost.url("show.xml") },
                    new String[] { "Intro", "Feed" },
                    new String[] { "", "" },
                    new String[] { "ASSET", "PODCAST" }).build();

            assertEquals(3, playlist.size());
            AudioItem one = playlist.getItem(1);
            assertEquals("One", one.title);
            assertEquals("First one", one.description);
            assertEquals(PodcastHost.url("one.mp3"), one.uri);
            assertEquals("Mon, 01 Jan 2024 08:00:00 GMT", one.date);
            // The value 1:02:03 parses as 1*3600 + 2*60 + 3 = 3723 seconds.
            assertEquals(3723, one.duration);
            assertEquals("Ann", one.artist);
            // Each episode takes the channel title as its album.
            assertEquals("The Show", one.album);
            assertTrue(one.isRemote() && !one.isStream());
            // A bare 95 is read as 95 seconds.
            assertEquals(95, playlist.getItem(2).duration);
            assertEquals("Tue, 02 Jan 2024 08:00:00 GMT", playlist.getItem(2).date);
        }
        finally
        {
            host.stop();
        }
    }

    @Test
    public void missingFileUnreadableFeedAndCancelTakeTheirErrorPaths() throws Exception
    {
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        try
        {
            // Loading a file that does not exist throws FileNotFoundException; the loader then
            // reports hasFailed and gives no playlist.
            loader.load(context, "missing_playlist.json");
            fail();
        }
        catch (FileNotFoundException expected)
        {
            assertTrue(loader.hasFailed());
            assertNull(loader.getPlaylist(context));
        }

        // Truncated XML with unclosed elements is served by the host. absent.xml is never written,
        // so the host has nothing to serve for it.
        write(new File(folder.getRoot(), "broken.xml"), "<rss><channel><item>");
        PodcastHost host = new PodcastHost(folder.getRoot());
        host.start();
        try
        {
            for (String feed : new String[] { "broken.xml", "absent.xml" })
            {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("P", "T").addTracks(
                        new String[] { PodcastHost.url(feed) }, new String[] { "" }, new String[] { "" },
                        new String[] { "PODCAST" });
                // Both an unparsable feed and an unavailable feed make build() return null. The
                // feed name is the assert message, so a failure shows which case broke.
                assertNull(feed, builder.build());
                // After a failed build the builder is neither running nor marked cancelled, so
                // failure stays distinct from cancellation.
                assertFalse(builder.isCancelled() || builder.isRunning());
            }
        }
        finally
        {
            host.stop();
        }

        Playlist.PlaylistBuilder cancelled = new Playlist.PlaylistBuilder("P", "T");
        // Cancelling before build() is enough to make build() return null, even when every track
        // is a plain asset.
        cancelled.cancel();
        assertNull(cancelled.addTracks(new String[] { "a.mp3" }, new String[] { "A" }, new String[] { "" },
                new String[] { "ASSET" }).build());
        assertTrue(cancelled.isCancelled());
    }

    @Test
    public void nextPreviousShuffleAndRepeatMoveTheCursor()
    {
        Playlist playlist = threeTracks().build();
        assertEquals(0, playlist.getCurrentIndex());

        // At index 0, previous() does not wrap while the repeat mode is at its default.
        playlist.previous();
        assertEquals(0, playlist.getCurrentIndex());
        playlist.next(Playlist.AdvanceMode.MANUAL);
        playlist.next(Playlist.AdvanceMode.MANUAL);
        // Without repeat, a manual next at the last track returns false and leaves the cursor at
        // 2.
        assertFalse(playlist.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK makes an automatic advance report success but stay on track 2.
        assertTrue(playlist.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(2, playlist.getCurrentIndex());
        // Under ONE_TRACK, previous() still moves back, from 2 to 1.
        playlist.previous();
        assertEquals(1, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Under ALL_TRACKS the automatic next moves from 1 to 2, and the manual next then wraps
        // from 2 to 0.
        playlist.next(Playlist.AdvanceMode.AUTOMATIC);
        playlist.next(Playlist.AdvanceMode.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());
        // previous() at 0 wraps to the last index, 2.
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());

        AudioItem current = playlist.getCurrentItem();
        // A snapshot of the items before shuffling, used to check that shuffle only reorders them.
        List<AudioItem> before = new ArrayList<AudioItem>();
        for (int i = 0; i < playlist.size(); i++)
        {
            before.add(playlist.getItem(i));
        }
        playlist.shuffle();
        // Shuffle keeps the same current item instance, so playback does not jump. Every earlier
        // item is still found and the size is unchanged.
        assertSame(current, playlist.getCurrentItem());
        for (AudioItem item : before)
        {
            assertTrue(playlist.indexOf(item) >= 0);
        }
        assertEquals(3, playlist.size());
    }

    @Test
    public void adapterShowsRowsAndHandsRowClicksToItsListener()
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<Integer> clicked = new ArrayList<Integer>();
        PlaylistAdapter.ItemClickListener clicks = new PlaylistAdapter.ItemClickListener()
        {
            @Override
            public void onItemClick(int position)
            {
                clicked.add(position);
            }
        };
        PlaylistAdapter.ContextMenuListener menus = new PlaylistAdapter.ContextMenuListener()
        {
            @Override
            public void onCreateItemContextMenu(ContextMenu menu, int position)
            {
            }
        };
        // In this cache stub only keys ending in c.mp3 (the third track) report DOWNLOADED; every
        // other key reports NONE, and progress is always zero.
        CacheSource cache = new CacheSource()
        {
            @Override
            public CacheItem.CacheState getStatus(String key)
            {
                return key.endsWith("c.mp3") ? CacheItem.CacheState.DOWNLOADED : CacheItem.CacheState.NONE;
            }

            @Override
            public int getProgress(String key)
            {
                return 0;
            }
        };
        Playlist playlist = threeTracks().build();
        // Index 1 is current, so only the second row should be activated.
        playlist.setCurrentIndex(1);
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        activity.setContentView(list);
        list.setAdapter(new PlaylistAdapter2(activity, clicks, menus, playlist, cache,
                R.layout.podcast_list_row_podcast18296));
        // The list is measured and laid out by hand at 480 by 800 pixels, which is enough for all
        // three rows to be created as children.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);

        assertEquals(3, list.getChildCount());
        View row = list.getChildAt(2);
        assertEquals("C", ((TextView) row.findViewById(R.id.row_title)).getText().toString());
        assertEquals("third", ((TextView) row.findViewById(R.id.row_description)).getText().toString());
        // A DOWNLOADED state shows as "Downloaded", while a NONE state leaves the status text
        // empty.
        assertEquals("Downloaded", ((TextView) row.findViewById(R.id.row_status)).getText().toString());
        assertEquals("", ((TextView) list.getChildAt(0).findViewById(R.id.row_status)).getText().toString());
        assertTrue(list.getChildAt(1).isActivated() && !row.isActivated());

        // The click reports the adapter position, 2, to the listener exactly once.
        row.performClick();
        assertEquals(1, clicked.size());
        assertEquals(2, (int) clicked.get(0));
    }

    /**
     * Writes the text as UTF-8 bytes, replacing any file already at that path.
     */
    private static void write(File file, String text) throws Exception
    {
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }
}
