/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread, one queued intent
 * at a time, and reports each outcome through in-process local broadcasts. onHandleIntent
 * dispatches on the action: loading reads a file through a PlaylistLoader and checks its age,
 * expansion rebuilds the current playlist from four string-array resources with a PlaylistBuilder,
 * and saving writes a playlist through a PlaylistLoader. The static currentPlaylist is the handoff
 * point, because broadcasts carry only filenames and ids and receivers read the playlist itself
 * through getCurrentPlaylist. Every status change is also committed to private SharedPreferences,
 * which the static isLoading, isExpanding and isSaving helpers read from other components. A
 * cancel intent is acted on in onStartCommand on the main thread, which flags the worker through
 * volatile fields.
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

public class Podcast37937_PlaylistManager extends IntentService {
    /*
     * Constants
     */
    private static final String PREFIX = "com.mivorio.dev341420.app413745.Podcast37937.PlaylistManager.";
    private static final String PREFERENCES_NAME = "com.mivorio.dev341420.app413745.Podcast37937.PlaylistManager";
    // Actions handled by this service
    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    // Broadcasts sent by this service
    private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    // Extras
    private static final String EXTRA_PREFIX = "com.mivorio.dev341420.app413745.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    // Preference key of the persisted status
    private static final String KEY_STATUS = "STATUS";

    /**
     * Replaced by a successful load or expansion just before the matching broadcast is sent, and
     * by setCurrentPlaylist; expansion and saving both read it.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcaster;

    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy, on the
     * main thread, read it to cancel; it holds the loader of the last load or of the last save,
     * since savePlaylist reuses this field.
     */
    private volatile Playlist.PlaylistLoader playlistStore;

    private volatile Playlist.PlaylistBuilder playlistExpander;

    /**
     * In-memory copy of the last value given to setStatus; the broadcast methods read it to fill
     * EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only ever set to true, so once a cancel arrives, later loads and expansions handled by this
     * service instance report as cancelled.
     */
    private volatile boolean cancelled;


    /*
     * Public methods
     */

    static Intent buildLoadIntent(final Context context, final String filename) {
        // The zero max age written here turns off the staleness test in loadPlaylist, so a saved
        // file is accepted however old its timestamp; an intent without this extra gets one day
        // instead.
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast37937_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        return intent;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences config = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // With no stored status, as before the first setStatus, the result is UNKNOWN; a stored
        // value is turned back into an enum with valueOf, so it must be a PlaylistStatus name,
        // which is what persistStatus writes.
        if ((config != null) && config.contains(KEY_STATUS)) {
            String statusString = config.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusString);
        }

        return status;
    }

    public static String getActionPrefix() {
        return PREFIX;
    }

    /**
     * EXPANDING is reported by both isLoading and isSaving, matching an expansion that can end in
     * savePlaylist when EXTRA_SAVE_AFTER_EXPANDING is set.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /*
     * IntentService methods
     */

    public Podcast37937_PlaylistManager() {
        super("Podcast37937_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // IntentService calls this on the main thread as each intent arrives, before the intent is
        // queued, so a cancel reaches a load or expansion the worker is still running; the worker
        // reads these flags and the loader state afterwards.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistStore != null) {
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // stopSelf leads to onDestroy, which also asks a running or pending loader or builder
            // to stop.
            stopSelf();
        }
        // The cancel intent is still passed on and queued; onHandleIntent matches none of its
        // actions and does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Status SAVING skips this step because savePlaylist reuses playlistStore for writing;
        // otherwise a load that is running or pending is marked CANCELLED.
        if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isRunning() || playlistStore.isPending())) {
            // Request to stop the playlist load
            playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            // Request to stop the playlist expansion
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A missing or empty filename ends the request at once with ERROR_LOADING and an
                // error broadcast.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // With the one-day default, a file whose timestamp is 90,000,000 ms old
                    // exceeds 86,400,000, comes back null with status STALE, and listeners get
                    // PLAYLIST_NOT_LOADED carrying that status.
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Cancellation is checked after loading returns and wins over any result, even
                    // a loaded playlist; the builder is checked as well, since a cancel also flags
                    // a builder left from an earlier expansion.
                    if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // A null playlist covers stale, not found and failed reads; the status
                        // extra, still LOADING when the loader reported failure without an
                        // exception, tells them apart.
                        if (playlist == null) {
                            broadcastPlaylistNotLoaded(filename);
                        } else {
                            broadcastPlaylistLoaded(playlist, filename);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion always starts from the current playlist, set by an earlier load,
                // expansion or setCurrentPlaylist; with none the result is ERROR_EXPANDING.
                Playlist playlist = Podcast37937_PlaylistManager.getCurrentPlaylist();
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    // The id is kept before expansion so that error broadcasts can still name the
                    // playlist.
                    String playlistId = playlist.id;
                    // Each resource id is 0 when its extra is absent; expandPlaylist passes all
                    // four straight to getStringArray, so callers must supply ids of string-array
                    // resources.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String savePlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename turns saving off here; a missing one still passes,
                    // and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(savePlaylistFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist;
                    // A cancel that arrived before this point skips expansion and reports
                    // CANCELLED_EXPANDING at once.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        expandedPlaylist = null;
                    } else {
                        expandedPlaylist = expandPlaylist(playlist, filesResId, titlesResId, descriptionsResId, trackTypesResId);
                    }

                    // The builder's own cancel state is set by onStartCommand or onDestroy while
                    // expansion was running.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (expandedPlaylist == null) {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        } else {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService and listeners both receive the expanded playlist.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            broadcastPlaylistExpanded(expandedPlaylist);
                            // Saving takes expandedPlaylist directly, which
                            // broadcastPlaylistExpanded has just made the current playlist, and
                            // reports through the saved or error broadcast.
                            if (saveAfterExpanding) savePlaylist(expandedPlaylist, savePlaylistFilename);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever getCurrentPlaylist holds; with no playlist or no filename,
                // savePlaylist reports ERROR_SAVING.
                Playlist playlist = Podcast37937_PlaylistManager.getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
        }
    }

    /*
     * Private methods
     */

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        PlaylistStatus status;
        // Kept in the field rather than a local so a cancel on the main thread can mark this
        // loader CANCELLED while load runs.
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore == null) return playlist;
        try {
            // Taken before the read, so the age below is measured from when the request started,
            // not from when reading finished.
            final long now = System.currentTimeMillis();

            playlistStore.load(Podcast37937_PlaylistManager.this, filename);
            // A cancelled or failed load falls through and returns null without changing status;
            // onHandleIntent then chooses between CANCELLED_LOADING and a not-loaded broadcast.
            if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                long playlistAge = now - playlistStore.timestamp;
                // Only a positive max age enables the test, and a negative age, meaning a
                // timestamp in the future, also counts as stale. With a max of 3,600,000 ms and a
                // timestamp 3,700,000 ms old, the age exceeds the limit and the result is STALE
                // with no playlist.
                if (maxAgeMillisecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMillisecs)) {
                    // File was too stale to load - status = stale
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                playlist = playlistStore.getPlaylist(Podcast37937_PlaylistManager.this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService learns of the loaded playlist here, before onHandleIntent sends the
                // loaded broadcast.
                AudioService.onPlaylistLoaded(playlist);
            }
            // When loading was cancelled the status is left as it is so the caller knows
            return playlist;
        } catch (FileNotFoundException ignorable) {
            // FileNotFoundException is an IOException, so it must be caught first to be reported
            // as NOT_FOUND rather than ERROR_LOADING.
            status = PlaylistStatus.NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            status = PlaylistStatus.ERROR_LOADING;
        }

        setStatus(status);

        return playlist;
    }

    private Playlist expandPlaylist(Playlist playlist, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
        Playlist expandedPlaylist = null;

        if (playlist != null) {
            Resources res = getResources();
            if (res != null) {
                // The builder gets the source id and title, and is held in the field so a cancel
                // can reach it during addTracks and build.
                playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                if (playlistExpander != null) {
                    String[] out_files = res.getStringArray(filesResId);
                    String[] out_titles = res.getStringArray(titlesResId);
                    String[] out_descriptions = res.getStringArray(descriptionsResId);
                    String[] out_track_types = res.getStringArray(trackTypesResId);

                    // Only author, link, description and imageUrl are copied from the source; its
                    // own tracks are not passed to the builder, so the tracks come solely from the
                    // resource arrays.
                    playlistExpander.author = playlist.author;
                    playlistExpander.link = playlist.link;
                    playlistExpander.description = playlist.description;
                    playlistExpander.imageUrl = playlist.imageUrl;
                    expandedPlaylist = playlistExpander
                            .addTracks(out_files, out_titles, out_descriptions, out_track_types)
                            .build();
                }
            }
        }

        return expandedPlaylist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist and a null or empty filename are all rejected with ERROR_SAVING before
        // any write.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);

            // The new loader wraps the playlist and replaces playlistStore, so onDestroy sees this
            // saver and leaves it alone while status is SAVING.
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore == null) return;
            try {
                playlistStore.save(Podcast37937_PlaylistManager.this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * The field is set before persisting, so a broadcast sent right after carries the same status
     * that other components read from preferences.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus(KEY_STATUS, status);
    }

    private void persistStatus (String extra, PlaylistStatus status) {
        SharedPreferences config = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (config != null) {
            SharedPreferences.Editor edit = config.edit();
            if (edit != null) {
                edit.putString(extra, status.name());
                // commit writes synchronously on the worker thread, so the stored status is
                // current before any broadcast that follows.
                edit.commit();
            }
        }
    }

    private void broadcastPlaylistNotLoaded(final String filename) {
        Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status extra tells receivers whether the file was stale, not found or failed to
        // read.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistLoaded(final Playlist playlist, final String filename) {
        // The static playlist is replaced before sending because the broadcast carries only the
        // filename and id, and receivers read the playlist through getCurrentPlaylist.
        currentPlaylist = playlist;
        String playlistId = null;
        Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        if (playlist != null) {
            playlistId = playlist.id;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        String playlistId = null;
        Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Set before sendBroadcast for the same reason as in broadcastPlaylistLoaded.
        currentPlaylist = playlist;

        if (playlist != null) {
            playlistId = playlist.id;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(final String filename) {
        Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastError(final String filename, final String playlistId) {
        Intent intent = new Intent();
            intent.setAction(BROADCAST_ERROR);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status name lets a single error action distinguish loading, expanding and saving
            // errors and cancellations; filename and id are added only when non-null.
            intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if  (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }
}
