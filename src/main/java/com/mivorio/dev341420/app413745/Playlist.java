/*
 * Holds an ordered track list with a cursor, moves the cursor according to the repeat mode, and
 * nests two jobs that produce playlists. PlaylistBuilder turns parallel resource arrays into
 * tracks, fetching and parsing an RSS feed for each PODCAST entry, and build() copies its fields
 * into a new Playlist with the cursor on the first track. PlaylistLoader writes a Playlist's
 * fields, modes, cursor and tracks as JSON to the app's private files and reads them back into a
 * new instance. Both jobs keep a volatile state that another thread may set to CANCELLED, and
 * their synchronized transitions leave a CANCELLED state as it is.
 */
package com.mivorio.dev341420.app413745;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a cursor (the current index) and the modes that move it. Built by
 * a PlaylistBuilder, written to and read from a JSON file by a PlaylistLoader.
 */
public class Playlist
{
    /**
     * Read by next and previous: ONE_TRACK holds the cursor only on an automatic advance, and
     * ALL_TRACKS wraps in both directions.
     */
    public enum RepeatMode
    {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /**
     * Stored and saved with the playlist; shuffle() reorders the tracks whatever this value is.
     */
    public enum ShuffleMode
    {
        SEQUENTIAL,
        SHUFFLE
    }

    /**
     * Carried from the builder to the playlist and through the JSON file by its constant name.
     */
    public enum ExpandMode
    {
        AUTOMATIC,
        MANUAL
    }

    /** Why the cursor advances: a user's request, or the end of the current track. */
    public enum AdvanceMode
    {
        MANUAL,
        AUTOMATIC
    }

    /**
     * Identity used by isSamePlaylist; build() falls back to className when the builder has no id.
     */
    public String id;
    public String title;
    public String description;
    public String author;
    public String imageUrl;
    public String link;
    public String category;
    public String copyright;
    public String album;
    public String genre;
    public String maxId;
    public String maxBeforeId;
    public String maxAfterId;
    public String errorText;
    public boolean allowFastForwardAndRewind;
    public boolean showTrackList;
    /** Asset folder of the ASSET tracks; empty or null means the asset root. */
    public String folder;
    /** Class name of the activity that owns this playlist. */
    public String className;
    public ExpandMode expandMode = ExpandMode.MANUAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /**
     * Not written by toJson, so a playlist read back from its file starts as Stopped.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * Only this class and its nested builder and loader add to the list, and shuffle reorders it
     * in place.
     */
    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * -1 means no current track; build sets 0 for a non-empty list, and fromJson restores the
     * saved value.
     */
    private int currentIndex = -1;

    /**
     * Instances come only from the nested builder and loader.
     */
    private Playlist()
    {
    }

    /** True when any entry of the resource arrays is a podcast feed that has to be expanded. */
    public static boolean isExpandable(Context context, int trackTypesRes, int trackFilesRes)
    {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(trackTypesRes);
        String[] files = resources.getStringArray(trackFilesRes);
        // The loop stops at the shorter array, so extra entries in either one are ignored; valueOf
        // throws IllegalArgumentException for a type name the enum lacks.
        for (int i = 0; i < types.length && i < files.length; i++)
        {
            // A PODCAST entry with an empty file does not count as expandable.
            if (AudioItem.TrackType.valueOf(types[i]) == AudioItem.TrackType.PODCAST && files[i].length() > 0)
            {
                return true;
            }
        }
        return false;
    }

    /** Called before a playlist is synchronised with the service; a playlist needs no preparation. */
    public static void validate()
    {
    }

    public int size()
    {
        return items.size();
    }

    /** The item at an index, or null outside the list. */
    public AudioItem getItem(int index)
    {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem()
    {
        // Null while the cursor is -1.
        return getItem(currentIndex);
    }

    /** The cursor, or -1 when the list is empty. */
    public int getCurrentIndex()
    {
        return currentIndex;
    }

    /** Moves the cursor; an index outside the list leaves it where it is. */
    public void setCurrentIndex(int index)
    {
        if (isValidIndex(index))
        {
            currentIndex = index;
        }
    }

    public boolean isValidIndex(int index)
    {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index)
    {
        return index == currentIndex;
    }

    /** Index of this very item object, or -1. */
    public int indexOf(AudioItem item)
    {
        return items.indexOf(item);
    }

    /** Index of the first item with this uri, or -1. */
    public int indexOfUri(String uri)
    {
        for (int i = 0; i < items.size(); i++)
        {
            // When uris repeat, the first match wins.
            if (items.get(i).uri.equals(uri))
            {
                return i;
            }
        }
        return -1;
    }

    /** The uri of the item at an index, or null outside the list. */
    public String getUri(int index)
    {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * Moves the cursor to the next track. The last track wraps to the first with ALL_TRACKS; at the
     * end of a track (AUTOMATIC) ONE_TRACK stays on it. Returns false when the cursor did not move
     * to a track to play, that is at the end of the list with repeat OFF or ONE_TRACK.
     */
    public boolean next(AdvanceMode mode)
    {
        if (items.isEmpty())
        {
            return false;
        }
        // Only an automatic advance with a current track holds the cursor; a user's next under
        // ONE_TRACK moves on as with OFF. Example: 3 tracks, cursor 1, ONE_TRACK: AUTOMATIC stays
        // on 1 and returns true, while MANUAL moves to 2.
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && currentIndex >= 0)
        {
            return true;
        }
        // From -1 this moves to 0, so next also starts playback at the first track.
        if (currentIndex < items.size() - 1)
        {
            currentIndex++;
            return true;
        }
        // Example with 3 tracks and the cursor on 2: ALL_TRACKS sets the cursor to 0, and any
        // other mode leaves it on 2 and returns false.
        if (repeatMode == RepeatMode.ALL_TRACKS)
        {
            currentIndex = 0;
            return true;
        }
        return false;
    }

    /** Moves the cursor to the previous track; the first wraps to the last with ALL_TRACKS. */
    public void previous()
    {
        // At index 0 without ALL_TRACKS, the cursor stays where it is and no result reports this.
        // Example: 3 tracks, cursor 0, ALL_TRACKS gives 2; from -1 ALL_TRACKS also gives 2.
        if (currentIndex > 0)
        {
            currentIndex--;
        }
        else if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty())
        {
            currentIndex = items.size() - 1;
        }
    }

    /** Puts the tracks in a random order in place; the current track stays the current one. */
    public void shuffle()
    {
        // The current object is taken before the reorder and found again afterwards; with no
        // current item the cursor stays -1.
        AudioItem current = getCurrentItem();
        Collections.shuffle(items);
        if (current != null)
        {
            currentIndex = items.indexOf(current);
        }
    }

    /** The same playlist, possibly in another version: both have the same id. */
    public boolean isSamePlaylist(Playlist other)
    {
        // Two null ids count as the same playlist.
        return other != null && (id == null ? other.id == null : id.equals(other.id));
    }

    /** The same playlist with the same tracks in the same order. */
    public boolean isEqualTo(Object other)
    {
        // Only ids and item uris, in order, are compared; titles, modes and the cursor are not.
        // This method does not override equals, so collections still compare playlists by
        // identity.
        if (!(other instanceof Playlist) || !isSamePlaylist((Playlist) other))
        {
            return false;
        }
        Playlist playlist = (Playlist) other;
        if (playlist.size() != size())
        {
            return false;
        }
        for (int i = 0; i < items.size(); i++)
        {
            if (!items.get(i).uri.equals(playlist.items.get(i).uri))
            {
                return false;
            }
        }
        return true;
    }

    /** Both name the same object. */
    public boolean isIdenticalTo(Playlist other)
    {
        return this == other;
    }

    /**
     * Reads a playlist from, or writes one to, a JSON file in the app's private files. The state
     * tells a cancelled or failed job; a cancel may come from another thread at any time.
     */
    public static class PlaylistLoader
    {
        /**
         * PENDING until a job starts, RUNNING during the read or write, then FINISHED or FAILED;
         * CANCELLED is set from outside and is kept by every transition.
         */
        public enum LoaderState
        {
            PENDING,
            RUNNING,
            FINISHED,
            FAILED,
            CANCELLED
        }

        /**
         * Public and volatile so another thread can store CANCELLED and the job's checks see it.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** Time of the last change of the file read, in milliseconds since the epoch. */
        public long timestamp;
        /**
         * Holds the input for save, and after load the result; getPlaylist hands it out only in
         * the FINISHED state.
         */
        private Playlist playlist;

        /** A loader that reads a playlist. */
        public PlaylistLoader()
        {
        }

        /** A loader that writes this playlist. */
        public PlaylistLoader(Playlist playlist)
        {
            this.playlist = playlist;
        }

        public boolean isCancelled()
        {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed()
        {
            return state == LoaderState.FAILED;
        }

        public boolean isRunning()
        {
            return state == LoaderState.RUNNING;
        }

        public boolean isPending()
        {
            return state == LoaderState.PENDING;
        }

        /**
         * Reads the file. A missing file throws FileNotFoundException, an unreadable one an
         * IOException; a cancel leaves the state CANCELLED and no playlist.
         */
        public void load(Context context, String fileName) throws IOException
        {
            // A loader cancelled before it starts reads nothing and throws nothing.
            if (!start())
            {
                return;
            }
            try
            {
                File file = context.getFileStreamPath(fileName);
                // lastModified gives 0 for a missing file; the open on the next line then throws
                // FileNotFoundException.
                timestamp = file.lastModified();
                // Decoded as UTF-8, the charset save encodes with.
                Reader reader = new InputStreamReader(context.openFileInput(fileName), "UTF-8");
                StringBuilder text = new StringBuilder();
                try
                {
                    char[] buffer = new char[8192];
                    // read returns -1 at the end of the stream, which ends the loop.
                    for (int n; (n = reader.read(buffer)) > 0; )
                    {
                        text.append(buffer, 0, n);
                    }
                }
                finally
                {
                    // Closed in finally so a read error does not leave the file open.
                    reader.close();
                }
                // After a cancel, fromJson may return a partial playlist; finish discards it
                // because the state is CANCELLED.
                Playlist read = fromJson(new JSONObject(text.toString()));
                finish(read);
            }
            catch (JSONException e)
            {
                // JSON errors are rethrown as IOException, so callers handle a single exception
                // type; the state becomes FAILED unless the job was cancelled.
                fail();
                throw new IOException("Not a playlist file: " + fileName, e);
            }
            catch (IOException e)
            {
                fail();
                throw e;
            }
        }

        /** The playlist read by load, or null if it was cancelled or failed. */
        public Playlist getPlaylist(Context context)
        {
            // A cancelled, failed, pending or still running load gives null.
            return state == LoaderState.FINISHED ? playlist : null;
        }

        /** Writes the playlist given to the constructor. */
        public void save(Context context, String fileName) throws IOException
        {
            // A cancelled loader writes nothing.
            if (!start())
            {
                return;
            }
            try
            {
                // The no-argument constructor leaves playlist null, so save on such a loader
                // fails.
                if (playlist == null)
                {
                    throw new IOException("No playlist to save");
                }
                // The whole JSON text is built before the file is opened, so a JSON error leaves
                // the existing file untouched.
                byte[] data = toJson(playlist).toString().getBytes("UTF-8");
                // MODE_PRIVATE replaces any earlier file of this name.
                OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try
                {
                    out.write(data);
                }
                finally
                {
                    out.close();
                }
                // The modification time is read back so timestamp matches the file just written.
                timestamp = context.getFileStreamPath(fileName).lastModified();
                // A cancel during the write leaves the file written but the state CANCELLED.
                finish(playlist);
            }
            catch (JSONException e)
            {
                fail();
                throw new IOException("Unable to write " + fileName, e);
            }
            catch (IOException e)
            {
                fail();
                throw e;
            }
        }

        /**
         * Synchronized with finish and fail so that each transition tests and sets the state in
         * one step.
         */
        private synchronized boolean start()
        {
            if (state == LoaderState.CANCELLED)
            {
                return false;
            }
            state = LoaderState.RUNNING;
            return true;
        }

        private synchronized void finish(Playlist result)
        {
            // A cancel that arrived during the work wins, and the result is dropped.
            if (state != LoaderState.CANCELLED)
            {
                playlist = result;
                state = LoaderState.FINISHED;
            }
        }

        private synchronized void fail()
        {
            if (state != LoaderState.CANCELLED)
            {
                state = LoaderState.FAILED;
            }
        }

        /**
         * Strings go through put, so a null field becomes JSON null and get reads it back as null.
         */
        private static JSONObject toJson(Playlist playlist) throws JSONException
        {
            JSONObject json = new JSONObject();
            put(json, "id", playlist.id);
            put(json, "title", playlist.title);
            put(json, "description", playlist.description);
            put(json, "author", playlist.author);
            put(json, "imageUrl", playlist.imageUrl);
            put(json, "link", playlist.link);
            put(json, "category", playlist.category);
            put(json, "copyright", playlist.copyright);
            put(json, "album", playlist.album);
            put(json, "genre", playlist.genre);
            put(json, "maxId", playlist.maxId);
            put(json, "maxBeforeId", playlist.maxBeforeId);
            put(json, "maxAfterId", playlist.maxAfterId);
            put(json, "errorText", playlist.errorText);
            put(json, "folder", playlist.folder);
            put(json, "className", playlist.className);
            json.put("allowFastForwardAndRewind", playlist.allowFastForwardAndRewind);
            json.put("showTrackList", playlist.showTrackList);
            // Modes are stored by constant name and restored with valueOf, so renaming a constant
            // breaks reading files written before the rename.
            json.put("expandMode", playlist.expandMode.name());
            json.put("repeatMode", playlist.repeatMode.name());
            json.put("shuffleMode", playlist.shuffleMode.name());
            // The cursor is saved, so a reload resumes on the same track.
            json.put("currentIndex", playlist.currentIndex);
            // Items keep their list order, which the saved cursor refers to.
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items)
            {
                JSONObject entry = new JSONObject();
                entry.put("title", item.title);
                entry.put("description", item.description);
                entry.put("uri", item.uri);
                entry.put("type", item.type.name());
                entry.put("album", item.album);
                entry.put("artist", item.artist);
                entry.put("date", item.date);
                entry.put("duration", item.duration);
                items.put(entry);
            }
            json.put("items", items);
            return json;
        }

        /**
         * Not static because it checks this loader's cancel state while it reads the items.
         */
        private Playlist fromJson(JSONObject json) throws JSONException
        {
            Playlist read = new Playlist();
            read.id = get(json, "id");
            read.title = get(json, "title");
            read.description = get(json, "description");
            read.author = get(json, "author");
            read.imageUrl = get(json, "imageUrl");
            read.link = get(json, "link");
            read.category = get(json, "category");
            read.copyright = get(json, "copyright");
            read.album = get(json, "album");
            read.genre = get(json, "genre");
            read.maxId = get(json, "maxId");
            read.maxBeforeId = get(json, "maxBeforeId");
            read.maxAfterId = get(json, "maxAfterId");
            read.errorText = get(json, "errorText");
            read.folder = get(json, "folder");
            read.className = get(json, "className");
            // getBoolean, getString and getInt throw JSONException for a missing key, so every key
            // that toJson writes must be present.
            read.allowFastForwardAndRewind = json.getBoolean("allowFastForwardAndRewind");
            read.showTrackList = json.getBoolean("showTrackList");
            read.expandMode = ExpandMode.valueOf(json.getString("expandMode"));
            read.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            read.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            JSONArray items = json.getJSONArray("items");
            // Checked per item, so a long list stops soon after a cancel.
            for (int i = 0; i < items.length() && !isCancelled(); i++)
            {
                JSONObject entry = items.getJSONObject(i);
                AudioItem item = new AudioItem(entry.getString("title"), entry.getString("description"),
                        entry.getString("uri"), AudioItem.TrackType.valueOf(entry.getString("type")));
                item.album = entry.getString("album");
                item.artist = entry.getString("artist");
                item.date = entry.getString("date");
                item.duration = entry.getInt("duration");
                read.items.add(item);
            }
            read.currentIndex = json.getInt("currentIndex");
            return read;
        }

        private static void put(JSONObject json, String key, String value) throws JSONException
        {
            json.put(key, value != null ? value : JSONObject.NULL);
        }

        /**
         * isNull is true both for a missing key and for JSON null, so both read as null.
         */
        private static String get(JSONObject json, String key) throws JSONException
        {
            return json.isNull(key) ? null : json.getString(key);
        }
    }

    /**
     * Builds a playlist from the four parallel resource arrays (files, titles, descriptions, track
     * types). A PODCAST entry is a feed URL: the builder fetches the feed and adds its episodes. A
     * cancel may come from another thread at any time; build() then returns null.
     */
    public static class PlaylistBuilder
    {
        /**
         * Copied into the playlist by build(), where a null id falls back to className.
         */
        public String id;
        public String title;
        public String description;
        public String author;
        public String imageUrl;
        public String link;
        public String category;
        public String copyright;
        public String album;
        public String genre;
        public String maxId;
        public String maxBeforeId;
        public String maxAfterId;
        public String errorText;
        public boolean allowFastForwardAndRewind;
        public boolean showTrackList;
        public String folder;
        public String className;
        public ExpandMode expandMode = ExpandMode.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        /**
         * Collected across addTracks calls and copied into the playlist by build.
         */
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Uses the loader's states: RUNNING while adding, FINISHED after build, FAILED on a feed
         * error, CANCELLED after cancel.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;
        /**
         * The connection of the feed being read, so that cancel on another thread can disconnect
         * it; null between feeds.
         */
        private volatile HttpURLConnection connection;

        /** A builder for a screen's own playlist. */
        public PlaylistBuilder(Context context)
        {
        }

        /** A builder for a new version of the playlist with this id and title. */
        public PlaylistBuilder(String id, String title)
        {
            this.id = id;
            this.title = title;
        }

        /**
         * The four arrays are matched by index, so their entries must be in the same order.
         */
        public PlaylistBuilder fromResources(Context context, int filesRes, int titlesRes,
                int descriptionsRes, int trackTypesRes)
        {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(trackTypesRes));
        }

        /** Adds one track per entry; a PODCAST entry adds the episodes of its feed. */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
                String[] trackTypes)
        {
            // A cancelled or failed builder adds nothing; after a successful call, another call
            // keeps appending.
            if (!setState(PlaylistLoader.LoaderState.RUNNING))
            {
                return this;
            }
            try
            {
                // The count comes from files; titles, descriptions and trackTypes need at least as
                // many entries, or an ArrayIndexOutOfBoundsException is thrown.
                for (int i = 0; i < files.length && !isCancelled(); i++)
                {
                    AudioItem.TrackType type = AudioItem.TrackType.valueOf(trackTypes[i]);
                    if (type == AudioItem.TrackType.PODCAST)
                    {
                        // The feed's episodes are inserted at this entry's position, between the
                        // neighbouring tracks.
                        addFeed(files[i]);
                    }
                    else
                    {
                        items.add(new AudioItem(titles[i], descriptions[i], files[i], type));
                    }
                }
            }
            catch (IOException e)
            {
                // A feed error makes build() return null and turns later addTracks calls into
                // no-ops. After a cancel, the disconnect also arrives here as an IOException, and
                // setState keeps the state CANCELLED.
                setState(PlaylistLoader.LoaderState.FAILED);
            }
            return this;
        }

        /** The playlist, or null if the build was cancelled or a feed could not be read. */
        public Playlist build()
        {
            // FINISHED is set before the copy, so a cancel arriving during the copy no longer
            // changes the result. build may be called again; each call gives a new Playlist with
            // the same tracks.
            if (!setState(PlaylistLoader.LoaderState.FINISHED))
            {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = id != null ? id : className;
            playlist.title = title;
            playlist.description = description;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.link = link;
            playlist.category = category;
            playlist.copyright = copyright;
            playlist.album = album;
            playlist.genre = genre;
            playlist.maxId = maxId;
            playlist.maxBeforeId = maxBeforeId;
            playlist.maxAfterId = maxAfterId;
            playlist.errorText = errorText;
            playlist.allowFastForwardAndRewind = allowFastForwardAndRewind;
            playlist.showTrackList = showTrackList;
            playlist.folder = folder;
            playlist.className = className;
            playlist.expandMode = expandMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // The AudioItem objects are shared with the builder, not copied.
            playlist.items.addAll(items);
            // The cursor starts on the first track, or at -1 when nothing was added.
            playlist.currentIndex = items.isEmpty() ? -1 : 0;
            return playlist;
        }

        /** Stops a running build, including a feed download in progress. */
        public void cancel()
        {
            // The state is written first so the loops checking isCancelled stop; the disconnect
            // makes a blocking read in addFeed fail.
            state = PlaylistLoader.LoaderState.CANCELLED;
            // Copied to a local because addFeed may set the field to null at any moment.
            HttpURLConnection running = connection;
            if (running != null)
            {
                running.disconnect();
            }
        }

        public boolean isCancelled()
        {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isRunning()
        {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        public boolean isPending()
        {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        /** Moves to a new state unless the build was cancelled or has failed. */
        private synchronized boolean setState(PlaylistLoader.LoaderState next)
        {
            // CANCELLED and FAILED are final: once either is set, no later call moves the build
            // on.
            if (state == PlaylistLoader.LoaderState.CANCELLED || state == PlaylistLoader.LoaderState.FAILED)
            {
                return false;
            }
            state = next;
            return true;
        }

        private void addFeed(String feedUrl) throws IOException
        {
            // openConnection does not connect yet, and the field is set before any network I/O, so
            // a cancel from here on can disconnect it.
            HttpURLConnection feed = (HttpURLConnection) new URL(feedUrl).openConnection();
            connection = feed;
            try
            {
                // Catches a cancel that came before the field was set, which the disconnect could
                // not reach.
                if (isCancelled())
                {
                    return;
                }
                // 15 seconds for connecting and for each read, so a stalled server fails the build
                // instead of blocking it.
                feed.setConnectTimeout(15000);
                feed.setReadTimeout(15000);
                // getResponseCode sends the request; any final status other than 200 fails the
                // feed and with it the build.
                int code = feed.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK)
                {
                    throw new IOException("HTTP " + code + " for " + feedUrl);
                }
                InputStream in = feed.getInputStream();
                try
                {
                    addEpisodes(in);
                }
                finally
                {
                    in.close();
                }
            }
            finally
            {
                // Cleared before the disconnect so a later cancel finds no connection to act on.
                connection = null;
                feed.disconnect();
            }
        }

        /**
         * Adds each RSS item that has an enclosure; the channel title becomes its album. A document
         * that is not a complete RSS feed is unreadable.
         */
        private void addEpisodes(InputStream in) throws IOException
        {
            try
            {
                // With namespaces processed, getName gives the local name and getNamespace the
                // URI, which tells plain RSS elements from extension ones.
                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
                // A null encoding lets the parser detect it from the document.
                parser.setInput(in, null);
                // Only a title seen outside any item is taken, and only the first one.
                String channelTitle = null;
                AudioItem episode = null;
                boolean complete = false;
                // A cancel stops parsing and also prevents the incomplete-feed error below.
                for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && !isCancelled(); event = parser.next())
                {
                    String name = parser.getName();
                    // Plain RSS elements have no namespace; duration and author come from the
                    // iTunes extension.
                    String namespace = parser.getNamespace();
                    boolean rss = namespace == null || namespace.length() == 0;
                    if (event == XmlPullParser.START_TAG)
                    {
                        // A new item start replaces any episode that has not reached its end tag.
                        if (rss && "item".equals(name))
                        {
                            // The empty uri lets the end tag detect an item without an enclosure.
                            episode = new AudioItem("", "", "", AudioItem.TrackType.REMOTE);
                        }
                        else if (episode == null)
                        {
                            if (rss && "title".equals(name) && channelTitle == null)
                            {
                                // nextText moves the parser to the title's end tag, so the loop's
                                // next event comes after it.
                                channelTitle = parser.nextText().trim();
                            }
                        }
                        else if (rss && "title".equals(name))
                        {
                            episode.title = parser.nextText().trim();
                        }
                        else if (rss && "description".equals(name))
                        {
                            episode.description = parser.nextText().trim();
                        }
                        else if (rss && "enclosure".equals(name))
                        {
                            String url = parser.getAttributeValue(null, "url");
                            // Only the url attribute is read; any other enclosure attributes are
                            // ignored.
                            episode.uri = url != null ? url.trim() : "";
                        }
                        else if (rss && "pubDate".equals(name))
                        {
                            episode.date = parser.nextText().trim();
                        }
                        else if (!rss && "duration".equals(name))
                        {
                            // A duration element in any namespace matches.
                            episode.duration = parseDuration(parser.nextText());
                        }
                        else if ("author".equals(name))
                        {
                            episode.artist = parser.nextText().trim();
                        }
                    }
                    else if (event == XmlPullParser.END_TAG && rss && "item".equals(name) && episode != null)
                    {
                        // Items without an enclosure URL are dropped. Example: a feed with three
                        // items, one of them missing its enclosure, adds two episodes.
                        if (episode.uri.length() > 0)
                        {
                            // Items that come before the channel title get an empty album.
                            episode.album = channelTitle != null ? channelTitle : "";
                            items.add(episode);
                        }
                        episode = null;
                    }
                    else if (event == XmlPullParser.END_TAG && rss && "rss".equals(name))
                    {
                        // The end tag of rss marks the document complete; a document that stops
                        // before it never sets this.
                        complete = true;
                    }
                }
                // A document that ends without an rss end tag, or is some other XML, fails here,
                // so the build does not keep a partial episode list.
                if (!complete && !isCancelled())
                {
                    throw new IOException("Not a complete podcast feed");
                }
            }
            catch (XmlPullParserException e)
            {
                // Malformed XML becomes an IOException, so addTracks handles it like any other
                // feed error.
                throw new IOException("Not a podcast feed", e);
            }
        }

        /** Seconds from "SS", "MM:SS" or "HH:MM:SS"; 0 when it is not a number. */
        static int parseDuration(String text)
        {
            // Each part multiplies the running total by 60 and adds itself. Example: "1:02:03"
            // gives (1*60+2)*60+3 = 3723, and "45" gives 45.
            int seconds = 0;
            try
            {
                for (String part : text.trim().split(":"))
                {
                    // A part that is not a number, or an empty string, makes parseInt throw, so
                    // "1:xx" returns 0 rather than a partial sum.
                    seconds = seconds * 60 + Integer.parseInt(part.trim());
                }
            }
            catch (NumberFormatException e)
            {
                return 0;
            }
            return seconds;
        }
    }
}
