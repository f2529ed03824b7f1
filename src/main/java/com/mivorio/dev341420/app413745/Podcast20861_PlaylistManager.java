/*
 * Loads, expands and saves a single playlist in the background, keeping it in a static field that
 * later requests read. Load, expand and save intents are queued and run one at a time on the
 * worker thread by onHandleIntent. Results go out as local broadcasts carrying a status name, file
 * name or playlist id. Each step records its status in a volatile field and in shared preferences,
 * which the static helpers read. Cancel intents act at once in onStartCommand by setting flags the
 * worker checks. Expand needs a playlist from a prior load or from setCurrentPlaylist.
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

/**
 * Async handling of playlists: loading, expanding and saving.
 */
public class Podcast20861_PlaylistManager extends IntentService {
    /**
     * Also used as the name of the shared-preferences file that holds the status, both when
     * writing and when reading it.
     */
    private static final String PLAYLIST_MANAGER_ACTION_PREFIX = "com.mivorio.dev341420.app413745.Podcast20861.PlaylistManager.";
    private static final String ACTION_LOAD = PLAYLIST_MANAGER_ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = PLAYLIST_MANAGER_ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = PLAYLIST_MANAGER_ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = PLAYLIST_MANAGER_ACTION_PREFIX + "action.CANCEL";

    private static final String EXTRA_FILENAME = "com.mivorio.dev341420.app413745.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MS = "com.mivorio.dev341420.app413745.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev341420.app413745.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev341420.app413745.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev341420.app413745.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev341420.app413745.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Honoured only when the expand intent's file name is not empty.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANSION = "com.mivorio.dev341420.app413745.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_STATUS = "com.mivorio.dev341420.app413745.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev341420.app413745.PlaylistManager.extra.PLAYLIST_ID";

    private static final String BROADCAST_PLAYLIST_LOADED = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Preference key under which the latest status name is stored.
     */
    private static final String STATUS = "STATUS";

    /**
     * Static, so it outlives a single service instance while the process lives; replaced only on a
     * successful load or expansion, and read by expand and save.
     */
    private static Playlist currentPlaylist = null;
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, the default maximum age when a load intent carries no
     * age extra.
     */
    private static final long MAX_RSS_AGE_MS = 24 * 60 * 60 * 1000;
    private LocalBroadcastManager broadcastManager;
    /**
     * Written on the main thread by onStartCommand and onDestroy but read on the worker thread,
     * hence volatile.
     */
    private volatile boolean cancelled = false;
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistBuilder expander = null;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public static String getActionPrefix() {
        return PLAYLIST_MANAGER_ACTION_PREFIX;
    }

    public Podcast20861_PlaylistManager() {
        super("Podcast20861_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            String action = intent.getAction();
            // IntentService runs queued intents one by one, so a cancel left for onHandleIntent
            // would only run after the work it is meant to stop; it is handled here instead.
            if(ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if(loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if(expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still queued, where onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // During a save the loader field holds the writer created by savePlaylist, so it is not
        // cancelled and the save can finish.
        if(status != PlaylistStatus.SAVING) {
            if(loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if(expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent != null) {
            final String action = intent.getAction();
            if(ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MS, MAX_RSS_AGE_MS);
                // A missing or empty name reports ERROR_LOADING; for a null name the broadcast
                // carries no file name extra.
                if(fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                Playlist playlist = loadPlaylist(fileName, maxAge);
                // Cancellation is checked after loading, so a cancelled load is reported as
                // CANCELLED_LOADING whatever loadPlaylist returned.
                if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                } else if(playlist == null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcastManager.sendBroadcast(broadcastIntent);
                } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Works on a local copy so the static field can change without affecting this
                // expansion.
                Playlist playlist = currentPlaylist;
                if(playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlist.id;
                // Ids default to 0 and are passed to getStringArray, which throws for an id that
                // does not exist, so callers must supply all four.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // With an empty name no save follows; a null name passes this test, and
                // savePlaylist then reports ERROR_SAVING.
                boolean saveToFile = !"".equals(fileName) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANSION, false) : false;
                Playlist expandedPlaylist = null;
                if(cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                } else if(playlist != null) {
                    Resources resources = getResources();
                    if(resources != null) {
                        // Kept in a field so a cancel or onDestroy can stop it while tracks are
                        // being added.
                        expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                        if(expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // Metadata comes from the loaded playlist; tracks come from the four
                            // parallel resource arrays.
                            expander.author = playlist.author;
                            expander.imageUrl = playlist.imageUrl;
                            expander.description = playlist.description;
                            expander.link = playlist.link;
                            expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancelled expander wins even when build returned a playlist.
                if((expander != null && expander.isCancelled()) ) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                } else if(expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // The audio service gets the expanded playlist before listeners are told.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Later SAVE requests will now write the expanded playlist.
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                        if(saveToFile) {
                            // Runs after the expanded broadcast and sends its own saved or error
                            // broadcast.
                            savePlaylist(expandedPlaylist, fileName);
                        }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Writes whatever the static playlist holds; if none was loaded, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(currentPlaylist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Returns the loaded playlist, or null after a cancel, a failure, a stale file or an I/O
     * error, setting the matching status first.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        loader = new Playlist.PlaylistLoader();
        if(loader != null) {
            try {
                // The time is taken before loading, so the time spent reading does not count
                // toward the age.
                long now = System.currentTimeMillis();
                loader.load(this, fileName);
                if(loader.isCancelled() || loader.hasFailed()) {
                    return null;
                } else {
                    // With maxAge 86,400,000 and a timestamp 25 hours old, age is 90,000,000, so
                    // the result is STALE; a timestamp in the future gives a negative age and is
                    // also stale, while maxAge of 0 or less skips the check.
                    long age = now - loader.timestamp;
                    if(maxAge > 0) {
                        if(age < 0 || age > maxAge) {
                            setStatus(PlaylistStatus.STALE);
                            return null;
                        }
                    }
                    Playlist playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
            } catch(FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch(IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        if(playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Reuses the loader field for writing, which is why onDestroy leaves it alone while
            // the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if(loader != null) {
                try {
                    loader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(fileName);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        }
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sends the status current at the time of the call; a null file name or id leaves that extra
     * out.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if(fileName != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if(playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The field feeds broadcast extras; the preference lets other components read the status via
     * getStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(STATUS, status);
    }

    private void putStatus(String name, PlaylistStatus status) {
        // Mode 0 is Context.MODE_PRIVATE.
        SharedPreferences preferences = getSharedPreferences(PLAYLIST_MANAGER_ACTION_PREFIX, 0);
        SharedPreferences.Editor editor = preferences != null ? preferences.edit() : null;
        if(editor != null) {
            editor.putString(name, status.name());
            // commit writes synchronously, so the status is stored before the next step runs.
            editor.commit();
        }
    }

    /**
     * Lets other code seed the playlist so an expand can run without a prior load.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast20861_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // A maximum age of 0 turns off the staleness check in loadPlaylist.
        intent.putExtra(EXTRA_MAX_AGE_MS, 0L);
        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the persisted name and returns UNKNOWN when none has been stored.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_ACTION_PREFIX, 0);
        return preferences != null && preferences.contains(STATUS) ? PlaylistStatus.valueOf(preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name())) : PlaylistStatus.UNKNOWN;
    }

    /**
     * Based on the last stored status, not on whether the service is running.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
}
