/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. Every state change goes through setStatus, which sets
 * the volatile field and also commits the status name to private SharedPreferences, so static
 * helpers such as getStatus and isLoadingOrExpanding can read it from any ContextWrapper. The last
 * loaded or expanded playlist is held in the static loadedPlaylist. EXPAND and SAVE read it, and
 * the loaded and expanded broadcast helpers replace it before sending. A CANCEL intent is acted on
 * in onStartCommand on the main thread: it flags and cancels the current loader or builder, and
 * the worker checks those flags after its work returns.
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

public class Podcast20854_PlaylistManager extends IntentService {

    /**
     * Shared by every instance and by callers through getLoadedPlaylist and setLoadedPlaylist;
     * null until a load or expand succeeds or setLoadedPlaylist is called.
     */
    private static Playlist loadedPlaylist = null;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * writes these fields from the worker thread.
     */
    private volatile PlaylistStatus status;
    /**
     * Set only by a CANCEL intent and never cleared in this class, so it stays true for the rest
     * of this instance's queued requests.
     */
    private volatile boolean cancelled;
    /**
     * The current load or save job; onStartCommand and onDestroy mark it cancelled by writing its
     * state field directly.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Builder of the current EXPAND request, cancelled by a CANCEL intent or by onDestroy.
     */
    private volatile Playlist.PlaylistBuilder expander;

    private LocalBroadcastManager broadcastManager;

    public Podcast20854_PlaylistManager() {
        super("Podcast20854_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Builds a LOAD request whose max age is 0, which loadPlaylist treats as no age limit, so any
     * readable file is accepted whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.mivorio.dev341420.app413745.Podcast20854.PlaylistManager.action.LOAD", null,
                context, Podcast20854_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev341420.app413745.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev341420.app413745.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
        return intent;
    }

    /**
     * Returns the playlist only when the loader neither failed nor was cancelled and the file is
     * fresh enough; otherwise it returns null and leaves the reason in status. Age is the request
     * start time minus the loader's timestamp: with start 10,000, timestamp 4,000 and maxAgeMillis
     * 5,000 the age is 6,000, so the status becomes STALE. A maxAgeMillis of 0 or less skips the
     * check, and a negative age counts as STALE when a limit is set. A failed or cancelled load
     * sets no status here, so LOADING from onHandleIntent remains.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Runs in IntentService worker thread

        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long startTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (!(loader.isCancelled() || loader.hasFailed())) {
                    long fileTime = loader.timestamp;
                    long playlistAge = startTime - fileTime;
                    if ((maxAgeMillis <= 0) || ((playlistAge >= 0) && (playlistAge <= maxAgeMillis))) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService receives the playlist here, before onHandleIntent
                        // broadcasts it and stores it in loadedPlaylist.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status last committed by setStatus in any instance, so it works without a running
     * service, and returns UNKNOWN when nothing is stored. A stored name that matches no
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                "com.mivorio.dev341420.app413745.Podcast20854.PlaylistManager", Context.MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains("STATUS"))) {
            String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN
                    .name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    /**
     * Broadcast actions are this prefix plus a suffix such as broadcast.PLAYLIST_LOADED, so
     * receivers can build the same strings.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev341420.app413745.Podcast20854.PlaylistManager.";
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename reports ERROR_SAVING without writing anything.
     * Otherwise the playlist is wrapped in a new loader that also becomes the loader field, and
     * because status is then SAVING, onDestroy leaves it alone.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Runs in IntentService worker thread
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Every status change goes through here, so the field read by the broadcast helpers and the
     * stored value read by getStatus stay in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", this.status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix()
                + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev341420.app413745.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so the stored status is in place before the broadcast that
     * follows a setStatus call.
     */
    private void saveStatus(String key, PlaylistStatus value) {
        // Runs in IntentService worker thread only
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev341420.app413745.Podcast20854.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before onHandleIntent runs, since every broadcast helper sends through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish when the service is destroyed; any other pending or
        // running loader job is marked CANCELLED.
        if ((status != PlaylistStatus.SAVING) && (loader != null)
                && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null)
                && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * IntentService queues intents and passes them here one per call, in order, on a single worker
     * thread.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs in IntentService worker thread
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev341420.app413745.Podcast20854.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent
                        .getStringExtra("com.mivorio.dev341420.app413745.PlaylistManager.extra.FILENAME");
                // If the extra is missing, the limit is 86,400,000 ms, which is 24 hours;
                // createLoadIntent always sets it to 0.
                final long maxAgeMillis = intent.getLongExtra(
                        "com.mivorio.dev341420.app413745.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked after the load returns and wins over a loaded
                    // result. A playlist loaded before CANCEL arrived is reported as
                    // CANCELLED_LOADING and is not stored in loadedPlaylist.
                    if (cancelled
                            || ((loader != null) && (loader.isCancelled()))
                            || ((expander != null) && (expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        broadcastPlaylistLoaded(filename, playlist);
                    } else {
                        // Reached when the file was stale, missing or unreadable or the loader
                        // failed; the broadcast carries the status name so receivers can tell
                        // which.
                        broadcastPlaylistNotLoaded(filename);
                    }
                }
            } else if ("com.mivorio.dev341420.app413745.Podcast20854.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                String playlistId = null;
                Playlist playlist = null;
                // Reads the shared playlist once, so the rest of this branch uses the same object
                // even if setLoadedPlaylist is called meanwhile.
                Playlist playlistToExpand = loadedPlaylist;
                if (playlistToExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    playlistId = playlistToExpand.id;
                    // The four resource ids name string arrays for the new tracks' files, titles,
                    // descriptions and track types. The expanded playlist keeps the loaded
                    // playlist's id, title, author, image URL, description and link, but takes its
                    // tracks only from these arrays.
                    final int filesResId = intent.getIntExtra(
                            "com.mivorio.dev341420.app413745.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra(
                            "com.mivorio.dev341420.app413745.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra(
                            "com.mivorio.dev341420.app413745.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra(
                            "com.mivorio.dev341420.app413745.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent
                            .getStringExtra("com.mivorio.dev341420.app413745.PlaylistManager.extra.FILENAME");
                    // A null filename passes the empty-string test, so with SAVE_AFTER_EXPANDING
                    // true, savePlaylist is still called and reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename))
                            && (intent.getBooleanExtra(
                            "com.mivorio.dev341420.app413745.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                    } else {
                        playlist = null;
                        if (playlistToExpand != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                expander = new Playlist.PlaylistBuilder(
                                        playlistToExpand.id, playlistToExpand.title);
                                if (expander != null) {
                                    String[] files = resources
                                            .getStringArray(filesResId);
                                    String[] titles = resources
                                            .getStringArray(titlesResId);
                                    String[] descriptions = resources
                                            .getStringArray(descriptionsResId);
                                    String[] trackTypes = resources
                                            .getStringArray(trackTypesResId);
                                    Playlist.PlaylistBuilder builder = expander;
                                    builder.author = playlistToExpand.author;
                                    builder.imageUrl = playlistToExpand.imageUrl;
                                    builder.description = playlistToExpand.description;
                                    builder.link = playlistToExpand.link;
                                    playlist = builder.addTracks(files, titles,
                                            descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // A CANCEL that reached the builder during the build wins over the built
                    // playlist.
                    if ((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist. The broadcast on the next
                        // line then replaces loadedPlaylist with the expanded one.
                        AudioService.onPlaylistExpanded(playlist);
                        broadcastPlaylistExpanded(playlist);
                        // The save runs after the expanded broadcast has stored this playlist in
                        // loadedPlaylist, so the file holds the same playlist receivers now see.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if ("com.mivorio.dev341420.app413745.Podcast20854.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent
                        .getStringExtra("com.mivorio.dev341420.app413745.PlaylistManager.extra.FILENAME");
                // Saves whatever loadedPlaylist holds now; if it is null, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(loadedPlaylist, filename);
            } else if ("com.mivorio.dev341420.app413745.Podcast20854.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL takes effect while the
     * worker is still busy with an earlier request. The CANCEL intent is still passed to super and
     * later reaches onHandleIntent, which does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null)
                && ("com.mivorio.dev341420.app413745.Podcast20854.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * loadedPlaylist is replaced before sending, so a receiver calling getLoadedPlaylist sees this
     * playlist; only its id goes in the intent.
     */
    private void broadcastPlaylistLoaded(final String filename,
                                         final Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();

            intent.setAction(getActionPrefix()
                    + "broadcast.PLAYLIST_LOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            loadedPlaylist = playlist;

            intent.putExtra("com.mivorio.dev341420.app413745.PlaylistManager.extra.FILENAME", filename);
            intent.putExtra("com.mivorio.dev341420.app413745.PlaylistManager.extra.PLAYLIST_ID",
                    playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(final String filename) {
        Intent intent = new Intent();

        intent.setAction(getActionPrefix()
                + "broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev341420.app413745.PlaylistManager.extra.STATUS", status.name());
        intent.putExtra("com.mivorio.dev341420.app413745.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(final Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(getActionPrefix()
                    + "broadcast.PLAYLIST_EXPANDED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            loadedPlaylist = playlist;
            intent.putExtra("com.mivorio.dev341420.app413745.PlaylistManager.extra.PLAYLIST_ID",
                    playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Carries the current status name so receivers can tell which operation failed and why; the
     * filename and playlist id extras are added only when non-null.
     */
    private void broadcastError(final String filename,
                                final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix()
                + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev341420.app413745.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.mivorio.dev341420.app413745.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev341420.app413745.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }
}
