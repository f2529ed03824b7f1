/*
 * An IntentService that runs playlist load, expand and save requests one at a time on its worker
 * thread and reports each outcome as a LocalBroadcastManager broadcast. Every step is recorded as
 * a PlaylistStatus, both in the status field and in private SharedPreferences under NAME, so the
 * static readStatus helpers can report progress without a service reference. Loads and saves go
 * through a Playlist.PlaylistLoader held in playlistStore; expansion builds a
 * Playlist.PlaylistBuilder in playlistExpander from string-array resources. Cancel intents are
 * caught in onStartCommand on the main thread, and the volatile fields carry the flag to the
 * worker. The static currentPlaylist is shared state: loads and expansions set it, and expand and
 * save read it, so a playlist must be loaded or set before either runs.
 */
package com.mivorio.dev341420.app413745;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

@SuppressWarnings("WeakerAccess,unused")
public class Podcast37938_PlaylistManager extends IntentService
{
    /**
     * The name passed to the superclass names the IntentService worker thread.
     */
    public Podcast37938_PlaylistManager()
    {
        super("Podcast37938_PlaylistManager");
    }

    /**
     * Builds an explicit intent aimed at this service. Passing the age extra here keeps
     * onHandleIntent from falling back to its one-day default.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent result = new Intent(LOAD_ACTION, null, context, Podcast37938_PlaylistManager.class);

        result.putExtra(IntentExtraNames.FILENAME, filename);
        // A maximum age of zero means the saved playlist is never treated as stale.
        result.putExtra(IntentExtraNames.MAX_AGE_MILLISECS, 0L);

        return result;
    }

    /**
     * Returns the status that setStatus last persisted, or UNKNOWN when none is stored. A stored
     * string that is not a PlaylistStatus constant name makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper cw)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(NAME, Context.MODE_PRIVATE);

        if ((prefs != null) && prefs.contains(StatusNames.STATUS))
        {
            result = PlaylistStatus.valueOf(prefs.getString(StatusNames.STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    /**
     * Stores the playlist that EXPAND_ACTION and SAVE_ACTION work on. sendPlaylistLoad and
     * sendPlaylistExpand also set it, just before they broadcast.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Each of these checks rereads the persisted status rather than a field, so it reflects the
     * latest setStatus call. EXPANDING counts as true in both combined checks.
     */
    static boolean isExpanding(ContextWrapper cw)
    {
        boolean result;
        PlaylistStatus status = readStatus(cw);

        result = status == PlaylistStatus.EXPANDING;

        return result;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw)
    {
        boolean result;
        PlaylistStatus status = readStatus(cw);

        result = status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;

        return result;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw)
    {
        boolean result;
        PlaylistStatus status = readStatus(cw);

        result = status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;

        return result;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Every send method relies on this field, and onCreate runs before any intent is
        // delivered.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A loader that is saving is left untouched, while a pending or running load is marked
        // CANCELLED through its state field. The builder below is cancelled whatever the status.
        if (this.status != PlaylistStatus.SAVING)
        {
            if ((playlistStore != null) && (playlistStore.isPending() || playlistStore.isRunning()))
            {
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning()))
        {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (LOAD_ACTION.equals(action))
            {
                // LOADING is persisted before the file name is checked, so isLoadingOrExpanding
                // reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(IntentExtraNames.FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(IntentExtraNames.MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000); // Playlist are valid for a day then they must be refreshed.
                Playlist playlist = null;

                // A null or empty file name ends the request with ERROR_LOADING; for null, the
                // error broadcast carries no file name extra.
                if ( (filename != null) && (!"".equals(filename)) )
                {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendError(filename, null);
                    return;
                }

                // Checked after loadPlaylist returns. A cancel from onStartCommand, or from either
                // worker, overrides whatever status the load set, and any playlist it produced is
                // dropped.
                if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendError(filename, null);
                    return;
                }

                // A null result leaves the status loadPlaylist set, such as STALE, NOT_FOUND or
                // ERROR_LOADING, or LOADING when the loader failed without throwing. The
                // not-loaded broadcast carries that status.
                if (playlist != null)
                {
                    sendPlaylistLoad(filename, playlist);
                }
                else
                {
                    sendPlaylistNotLoaded(filename);
                }
            }
            else if (EXPAND_ACTION.equals(action))
            {
                // Expansion starts from currentPlaylist. Without one, the request ends with
                // ERROR_EXPANDING and an error broadcast that has neither a file name nor an id.
                setStatus(PlaylistStatus.EXPANDING);

                final Playlist srcplaylist = getCurrentPlaylist();
                String playlistID = null;
                Playlist playlist = null;

                if (srcplaylist != null)
                {
                    playlistID = srcplaylist.id;
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, null);
                    return;
                }

                // A missing extra yields id 0, which Resources.getStringArray rejects with
                // Resources.NotFoundException.
                final int filesresid = intent.getIntExtra(IntentExtraNames.FILES_RES_ID, 0);
                final int titlesresid = intent.getIntExtra(IntentExtraNames.TITLES_RES_ID, 0);
                final int descriptionsresid = intent.getIntExtra(IntentExtraNames.DESCRIPTIONS_RES_ID, 0);
                final int trackTypesresid = intent.getIntExtra(IntentExtraNames.TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(IntentExtraNames.FILENAME);
                // A save follows only when the flag extra is true and the file name is not empty.
                // A null name passes this test, and savePlaylist then ends with ERROR_SAVING.
                final boolean saveafterexpand = !"".equals(filename) && intent.getBooleanExtra(IntentExtraNames.SAVE_AFTER_EXPANDING, false);

                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendError(null, playlistID);
                }
                else if (srcplaylist != null)
                {
                    Resources resources = this.getResources();

                    if (resources != null)
                    {
                        // The builder goes into a field before the long addTracks call, so
                        // onStartCommand and onDestroy can cancel it mid-build.
                        playlistExpander = new Playlist.PlaylistBuilder(srcplaylist.id, srcplaylist.title);

                        if (playlistExpander != null)
                        {
                            // The four arrays are handed together to addTracks. The header fields
                            // are copied from the source, so the expanded playlist keeps its id,
                            // title and metadata.
                            final String[] files = resources.getStringArray(filesresid);
                            final String[] titles = resources.getStringArray(titlesresid);
                            final String[] descriptions = resources.getStringArray(descriptionsresid);
                            final String[] tracktypes = resources.getStringArray(trackTypesresid);

                            playlistExpander.description = srcplaylist.description;
                            playlistExpander.author = srcplaylist.author;
                            playlistExpander.imageUrl = srcplaylist.imageUrl;
                            playlistExpander.category = srcplaylist.category;

                            playlist = playlistExpander.addTracks(files, titles, descriptions, tracktypes).build();
                        }
                    }
                }

                // A builder cancelled during addTracks or build overrides any result.
                if ((playlistExpander != null) && (playlistExpander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendError(null, playlistID);
                    return;
                }

                if (playlist != null)
                {
                    // Order: EXPANDED is persisted and AudioService is told first.
                    // sendPlaylistExpand then replaces currentPlaylist with the expanded playlist,
                    // and an optional save writes it, moving the status through SAVING to SAVED.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null)
                    {
                        sendPlaylistExpand(playlist);
                    }

                    if (saveafterexpand)
                    {
                        savePlaylist(playlist, filename);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, playlistID);
                }
            }
            else if (SAVE_ACTION.equals(action))
            {
                // SAVING is set before the write, so onDestroy will not mark this loader
                // cancelled.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(IntentExtraNames.FILENAME));
            }
            else if (CANCEL_ACTION.equals(action))
            {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            // Cancel is handled here because onHandleIntent takes intents one at a time, so a
            // queued cancel would arrive only after the work it targets. The flag is never reset,
            // so load and expand intents still queued in this instance end as cancelled.
            if (CANCEL_ACTION.equals(action))
            {
                cancelled = true;

                if (playlistStore != null)
                {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (playlistExpander != null)
                {
                    playlistExpander.cancel();
                }

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Creates a fresh loader in playlistStore so it can be cancelled from the main thread. Returns
     * null on cancellation, loader failure, staleness, a missing file or an I/O error, each
     * leaving a different status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist result = null;

        playlistStore = new Playlist.PlaylistLoader();

        if (playlistStore != null)
        {
            long now;
            long age;
            try
            {
                // The clock is read before loading, so time spent reading the file does not add to
                // the age.
                now = System.currentTimeMillis();
                playlistStore.load(this, filename);

                if (!playlistStore.isCancelled() && !playlistStore.hasFailed())
                {
                    // Example: with a max age of 86,400,000 ms and a timestamp 25 hours old, age
                    // is 90,000,000, so the result is STALE. A timestamp in the future gives a
                    // negative age, which is also stale.
                    age = now - playlistStore.timestamp;

                    // The specified age will be exceeded.
                    if ((maxAgeMillisecs > 0) && (age < 0 || age > maxAgeMillisecs))
                    {
                        setStatus(PlaylistStatus.STALE);

                        return result;
                    }

                    // FRESH is set only once the playlist is obtained, and AudioService hears of
                    // it before onHandleIntent broadcasts.
                    result = playlistStore.getPlaylist(this);

                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(result);
                }
            }
            catch (FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Wraps the playlist in a new loader and writes it. On success it sets SAVED and broadcasts
     * the file name; a null playlist, a null or empty name, or an IOException sets ERROR_SAVING
     * and sends an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        boolean error = false; // Null list or empty string is error.

        if ( (playlist != null) && (filename != null) && (!"".equals(filename)) )
        {
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new Playlist.PlaylistLoader(playlist);

            if (playlistStore != null)
            {
                try
                {
                    playlistStore.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    sendPlaylistSaved(filename);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    error = true;
                }
            }
            else
            {
                return;
            }
        }
        else
        {
            error = true;
        }

        if (error)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendError(filename, null);
        }
    }

    /**
     * The field supplies the STATUS extra of the broadcasts, and the preference serves readStatus.
     * putStatus uses commit, which writes synchronously, so the value is stored when this returns.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        putStatus(StatusNames.STATUS, status);
    }

    private void sendPlaylistLoad(String filename, Playlist playlist)
    {
        if (playlist != null)
        {
            Intent i = new Intent();
            i.setAction(PLAYLIST_LOADED_ACTION);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is set before the broadcast goes out, so receivers that call
            // getCurrentPlaylist see the loaded playlist.
            setCurrentPlaylist(playlist);
            i.putExtra(IntentExtraNames.FILENAME, filename);
            i.putExtra(IntentExtraNames.PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(i);
        }
    }

    private void sendPlaylistExpand(Playlist playlist)
    {
        if (playlist != null)
        {
            Intent i = new Intent();
            i.setAction(PLAYLIST_EXPANDED_ACTION);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(playlist);
            i.putExtra(IntentExtraNames.PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(i);
        }
    }

    /**
     * The status extra lets receivers tell a stale playlist from a missing file or a read error.
     */
    private void sendPlaylistNotLoaded(String filename)
    {
        Intent i = new Intent();
        i.setAction(PLAYLIST_NOT_LOADED_ACTION);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(IntentExtraNames.STATUS, this.status.name());
        i.putExtra(IntentExtraNames.FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }

    private void sendPlaylistSaved(String filename)
    {
        Intent i = new Intent();
        i.setAction(PLAYLIST_SAVED_ACTION);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(IntentExtraNames.FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * The file name and id are added only when non-null, so receivers see them as absent rather
     * than null.
     */
    private void sendError(String filename, String playlistID)
    {
        Intent i = new Intent();
        i.setAction(ERROR_ACTION);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(IntentExtraNames.STATUS, this.status.name());
        if (filename != null)
        {
            i.putExtra(IntentExtraNames.FILENAME, filename);
        }
        if (playlistID != null)
        {
            i.putExtra(IntentExtraNames.PLAYLIST_ID, playlistID);
        }
        broadcastManager.sendBroadcast(i);
    }

    private void putStatus(String key, PlaylistStatus status)
    {
        // This is the same private preferences file that readStatus reads.
        SharedPreferences prefs = getSharedPreferences(NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEdit;

        if (prefs != null)
        {
            prefEdit = prefs.edit();

            if (prefEdit != null)
            {
                prefEdit.putString(key, status.name());
                prefEdit.commit();
            }
        }
    }

    private static class StatusNames
    {
        static final String STATUS = "STATUS";
    }

    /**
     * Keys for the intent extras. Senders and this service must use the same constants.
     */
    private static class IntentExtraNames
    {
        private static final String EXTRA_PREFIX = "com.mivorio.dev341420.app413745.PlaylistManager.extra.";

        static final String FILENAME = EXTRA_PREFIX + "FILENAME";
        static final String MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
        static final String FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
        static final String TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
        static final String DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
        static final String TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
        static final String SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
        static final String STATUS = EXTRA_PREFIX + "STATUS";
        static final String PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    }

    /**
     * Used as the SharedPreferences file name for the persisted status.
     */
    private static final String NAME = "com.mivorio.dev341420.app413745.Podcast37938.PlaylistManager";
    /**
     * getActionPrefix exposes this prefix, which all request and broadcast actions share.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev341420.app413745.Podcast37938.PlaylistManager.";

    // Actions.
    private static final String LOAD_ACTION = ACTION_PREFIX + "action.LOAD";
    private static final String EXPAND_ACTION = ACTION_PREFIX + "action.EXPAND";
    private static final String SAVE_ACTION = ACTION_PREFIX + "action.SAVE";
    private static final String CANCEL_ACTION = ACTION_PREFIX + "action.CANCEL";

    // Broadcasts:
    private static final String PLAYLIST_LOADED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_EXPANDED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_NOT_LOADED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ERROR_ACTION = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set in onStartCommand on the main thread and read by the worker thread.
     */
    private volatile boolean cancelled;

    /**
     * Static so the playlist outlives this instance, because an IntentService stops once its queue
     * is empty and a later expand or save runs in a new instance.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    /**
     * Replaced on the worker thread and read on the main thread for cancellation; both fields are
     * volatile for that reason.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistBuilder playlistExpander;
}
