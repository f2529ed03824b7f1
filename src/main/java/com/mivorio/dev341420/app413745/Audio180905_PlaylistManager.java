/*
 * Does playlist work on the IntentService worker thread: LOAD reads a playlist file through a
 * PlaylistLoader, EXPAND builds a full playlist from the held one plus four string-array
 * resources, and SAVE writes the held playlist to a file. The held playlist lives in the static
 * loadedPlaylist, so EXPAND and SAVE act on what an earlier LOAD or EXPAND left there. Every step
 * records its progress through setStatus, which also persists it for the static status checks, and
 * results go out as local broadcasts. CANCEL is caught in onStartCommand on the main thread so it
 * can stop a task already running.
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

public class Audio180905_PlaylistManager extends IntentService {
    /**
     * The loader of the current LOAD, also reused for a save by savePlaylist; volatile because
     * onStartCommand and onDestroy read and cancel it on the main thread while onHandleIntent runs
     * on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Builder of the current EXPAND, cancelled from the main thread in the same way as loader.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by a CANCEL intent in onStartCommand; the LOAD branch checks it after loading and
     * expandPlaylist checks it before starting.
     */
    private volatile boolean cancelled;
    /**
     * Static so the playlist outlives a single service instance: EXPAND expands it, SAVE writes
     * it, and a successful LOAD or EXPAND replaces it.
     */
    private static Playlist loadedPlaylist;
    /**
     * In-memory copy of the last status given to setStatus, read when building the error and
     * not-loaded broadcasts; readStatus returns the persisted copy instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set in onCreate, which runs before any intent is handled, so every send below has an
     * instance.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * The name passed to super names the IntentService worker thread.
     */
    public Audio180905_PlaylistManager() {
        super("Audio180905_PlaylistManager");
    }

    /**
     * Builds an explicit LOAD intent for this service. The max-age extra is set to 0, and
     * loadPlaylist checks age only when the time-to-live is above 0, so a playlist loaded through
     * this intent is never judged stale; the 24-hour default in onHandleIntent applies only when
     * the extra is absent.
     */
    static Intent createLoadIntent(final Context ctx, final String fileName) {
        Intent loadPlaylistIntent;

        // Create Android intent to execute the service method.
        loadPlaylistIntent = new Intent(
                "com.mivorio.dev341420.app413745.Audio180905.PlaylistManager.action.LOAD", null,
                ctx, Audio180905_PlaylistManager.class);

        // Add parameters to the intent
        loadPlaylistIntent.putExtra("com.mivorio.dev341420.app413745.PlaylistManager.extra.FILENAME",
                fileName);
        loadPlaylistIntent.putExtra(
                "com.mivorio.dev341420.app413745.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        // Return intent
        return loadPlaylistIntent;
    }

    /**
     * Returns the loaded playlist, or null when the loader was cancelled or failed, or the file
     * was stale, missing or unreadable. Age is the start time minus loader.timestamp: a timestamp
     * of 1000, a start of 5000 and a time-to-live of 3000 give an age of 4000 and STALE, while a
     * time-to-live of 0 skips the check and gives FRESH. A negative age, with the timestamp after
     * the start, is also STALE. On a cancel or silent failure no status is set here, so the
     * caller's LOADING stays.
     */
    private Playlist loadPlaylist(final String fileName,
                                  final long timeToLiveMilliSecs) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load runs, so time spent loading does not count toward the age.
                final long currentTimeMilliSecs = System.currentTimeMillis();
                loader.load(this, fileName);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long playlistAgeMilliSecs =
                            currentTimeMilliSecs - loader.timestamp;
                    if (timeToLiveMilliSecs > 0 && (playlistAgeMilliSecs < 0 ||
                            playlistAgeMilliSecs > timeToLiveMilliSecs)) {
                        this.setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        // Set this playlist as the one to be used by Audio Service
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file gets its own status, apart from other read errors; the caller
                // then sends it in the PLAYLIST_NOT_LOADED broadcast.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private Playlist expandPlaylist(final Playlist source,
                                    final Resources res,
                                    final int fileNamesResId,
                                    final int fileTitlesResId,
                                    final int fileDescriptionsResId,
                                    final int fileTrackTypesResId) {
        Playlist playlist = null;

        if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            sendErrorBroadcast(null, source.id);
        } else if (source != null) {
            if (res != null) {
                expander = new Playlist.PlaylistBuilder(source.id, source.title);
                if (expander != null) {
                    // Each ID must name a string-array resource, or getStringArray throws
                    // Resources.NotFoundException; this includes the default 0 that onHandleIntent
                    // uses when an extra is absent.
                    final String[] fileNames = res.getStringArray(fileNamesResId);
                    final String[] fileTitles = res.getStringArray(fileTitlesResId);
                    final String[] fileDescriptions = res.getStringArray(fileDescriptionsResId);
                    final String[] fileTrackTypes = res.getStringArray(fileTrackTypesResId);
                    final Playlist.PlaylistBuilder builder = expander;
                    builder.description = source.description;
                    builder.imageUrl = source.imageUrl;
                    builder.author = source.author;
                    builder.copyright = source.copyright;
                    playlist = builder
                            .addTracks(fileNames, fileTitles, fileDescriptions,
                                    fileTrackTypes)
                            .build();
                }
            }
        }

        return playlist;
    }

    /**
     * Reads the status persisted by setStatus under the "STATUS" key of this service's preferences
     * file, opened in private mode (0), and gives UNKNOWN if none was written. It works from any
     * ContextWrapper, so callers need no reference to a running service. The stored string must be
     * a PlaylistStatus constant name, as writeStatus stores it, or valueOf throws
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        SharedPreferences pref;
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        pref = context.getSharedPreferences(
                "com.mivorio.dev341420.app413745.Audio180905.PlaylistManager", 0);
        if (pref != null &&
                pref.contains("STATUS")) {
            status = PlaylistStatus.valueOf(
                    pref.getString("STATUS",
                            PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Common start of the action and broadcast names used here; the extra keys begin differently.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev341420.app413745.Audio180905.PlaylistManager.";
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Sets the playlist that a later EXPAND or SAVE intent will act on.
     */
    static void setLoadedPlaylist(final Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * commit writes synchronously, so a readStatus call made after setStatus returns already sees
     * the new value.
     */
    private void writeStatus(final String key, final PlaylistStatus status) {
        SharedPreferences pref;

        pref = getSharedPreferences("com.mivorio.dev341420.app413745.Audio180905.PlaylistManager", 0);
        if (pref != null) {
            final SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * These checks read only the persisted status, so they reflect the last setStatus call even
     * when no service instance is running, and a task that ended in any final status reports
     * false.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status;

        status = readStatus(context);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * IntentService handles one intent at a time on its worker thread, so a queued CANCEL would
     * reach onHandleIntent only after the running LOAD or EXPAND ends. Catching it here on the
     * main thread sets the volatile cancel flags at once. The intent is still passed to super and
     * later reaches onHandleIntent, where the CANCEL branch does nothing.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null &&
                "com.mivorio.dev341420.app413745.Audio180905.PlaylistManager.action.CANCEL"
                        .equals(intent.getAction())) {
            // Try to stop loader
            cancelled = true;
            if (loader != null) {
                // The state is set directly; the LOAD branch reads it back through isCancelled.
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            // Stop expander if active
            if (expander != null) {
                expander.cancel();
            }

            // Schedule cleanup
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Cancels work still pending or running when the service is destroyed, except a loader in use
     * for a save: savePlaylist reuses the loader field, and status stays SAVING until the write
     * ends.
     */
    @Override
    public void onDestroy() {
        // Stop loader if active
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // Stop expander if active
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the worker thread and branches on the action. Each branch first sets a starting
     * status (LOADING, EXPANDING or SAVING) so the static checks can see work in progress, then
     * ends with a final status and a broadcast.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        Intent broadcastIntent;

        if (intent != null) {
            final String action = intent.getAction();

            if ("com.mivorio.dev341420.app413745.Audio180905.PlaylistManager.action.LOAD".equals(action)) {
                // Used only when the intent has no max-age extra.
                long maxTTLMilliSecs = 1000L * 60L * 60L * 24L;  // 24 hours

                // Initialise status and playlist ID (it'll initially be NULL)
                setStatus(PlaylistStatus.LOADING);

                final String fileName =
                        intent.getStringExtra("com.mivorio.dev341420.app413745.PlaylistManager.extra.FILENAME");
                // Use a default 24 hour TTL if none was given
                final long timeToLiveMilliSecs =
                        intent.getLongExtra("com.mivorio.dev341420.app413745.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                maxTTLMilliSecs);
                // A null or empty name skips loading and ends in ERROR_LOADING.
                if (fileName != null && !"".equals(fileName)) {
                    // Load the playlist
                    Playlist playlist = loadPlaylist(fileName, timeToLiveMilliSecs);
                    // Don't send load intent if cancelled message has been received
                    if (cancelled ||
                            loader != null && loader.isCancelled() ||
                            expander != null && expander.isCancelled()) {
                        // Any cancel signal wins over a loaded result: the playlist is neither
                        // stored nor broadcast, though loadPlaylist may already have passed it to
                        // AudioService.
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);

                        // Send broadcast to indicate we've aborted loading
                        sendErrorBroadcast(fileName, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            // Broadcast "playlist loaded" event
                            broadcastIntent =
                                    new Intent(
                                            "com.mivorio.dev341420.app413745.Audio180905.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored so a later EXPAND or SAVE acts on this playlist.
                            loadedPlaylist = playlist;
                            broadcastIntent.putExtra("com.mivorio.dev341420.app413745.PlaylistManager.extra.FILENAME",
                                    fileName);
                            broadcastIntent
                                    .putExtra("com.mivorio.dev341420.app413745.PlaylistManager.extra.PLAYLIST_ID",
                                            playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // If playlist is NULL on return from loadPlaylist then loading failed
                    } else {
                        // Send "file not loaded" broadcast
                        broadcastIntent =
                                new Intent(
                                        "com.mivorio.dev341420.app413745.Audio180905.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status loadPlaylist left, such as STALE or NOT_FOUND, or
                        // still LOADING when the loader failed without throwing.
                        broadcastIntent
                                .putExtra("com.mivorio.dev341420.app413745.PlaylistManager.extra.STATUS",
                                        status.name());
                        broadcastIntent.putExtra("com.mivorio.dev341420.app413745.PlaylistManager.extra.FILENAME",
                                fileName);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // No file name was given
                    this.setStatus(PlaylistStatus.ERROR_LOADING);

                    // Send broadcast to indicate we've aborted loading
                    sendErrorBroadcast(fileName, null);
                }

            } else if ("com.mivorio.dev341420.app413745.Audio180905.PlaylistManager.action.EXPAND".equals
                    (action)) {
                // Needs a playlist already held in loadedPlaylist; without one the branch ends in
                // ERROR_EXPANDING with an error broadcast that has no file name or ID.
                setStatus(PlaylistStatus.EXPANDING);

                String playlistId = null;
                String fileName = null;
                Playlist playlist = null;

                // Initialise resource IDs
                int fileNamesResId = 0;
                int fileTitlesResId = 0;
                int fileDescriptionsResId = 0;
                int fileTrackTypesResId = 0;

                // Expanding a cached playlist doesn't load. Instead we expand the loaded
                // playlist held in static loadedPlaylist
                final Playlist sourcePlaylist = loadedPlaylist;
                if (sourcePlaylist != null) {
                    // Read the playlist ID for use with "error" broadcasts
                    playlistId = sourcePlaylist.id;

                    // Get resource IDs
                    fileNamesResId = intent.getIntExtra(
                            "com.mivorio.dev341420.app413745.PlaylistManager.extra.FILES_RES_ID", 0);
                    fileTitlesResId = intent.getIntExtra(
                            "com.mivorio.dev341420.app413745.PlaylistManager.extra.TITLES_RES_ID", 0);
                    fileDescriptionsResId = intent.getIntExtra(
                            "com.mivorio.dev341420.app413745.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    fileTrackTypesResId = intent.getIntExtra(
                            "com.mivorio.dev341420.app413745.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    fileName = intent.getStringExtra(
                            "com.mivorio.dev341420.app413745.PlaylistManager.extra.FILENAME");
                    // !"".equals(fileName) is true for a null name, so a missing FILENAME with the
                    // save flag set still leads to savePlaylist, which then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(fileName) &&
                            intent.getBooleanExtra(
                                    "com.mivorio.dev341420.app413745.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                    false);

                    playlist = expandPlaylist(sourcePlaylist,
                            this.getResources(),
                            fileNamesResId,
                            fileTitlesResId,
                            fileDescriptionsResId,
                            fileTrackTypesResId);

                    // Don't send expanded intent if cancelled message has been received
                    if (expander != null && expander.isCancelled()) {
                        // Reached when a CANCEL called expander.cancel while building; any
                        // playlist built is discarded.
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        // Send broadcast to indicate we've aborted expanding
                        sendErrorBroadcast(null, playlistId);

                    } else if (playlist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);

                        // Set the new playlist to be available to the audio service
                        AudioService.onPlaylistExpanded(playlist);

                        // Send "expansion complete" broadcast event. Only send this value if no
                        // error occurred
                        if (playlist != null) {
                            // Broadcast "playlist expanded" event
                            broadcastIntent = new Intent(
                                    "com.mivorio.dev341420.app413745.Audio180905.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the source as the held one, so a
                            // later SAVE writes the expanded form.
                            loadedPlaylist = playlist;
                            broadcastIntent
                                    .putExtra("com.mivorio.dev341420.app413745.PlaylistManager.extra.PLAYLIST_ID",
                                            playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // Save the expanded playlist if we've been asked to
                        if (saveAfterExpanding) {
                            // Runs after the expanded broadcast; savePlaylist moves the status to
                            // SAVED or ERROR_SAVING and sends its own broadcast.
                            savePlaylist(playlist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    // Send broadcast to indicate we've aborted expanding
                    sendErrorBroadcast(null, null);
                }

            } else if ("com.mivorio.dev341420.app413745.Audio180905.PlaylistManager.action.SAVE".equals
                    (action)) {
                // SAVING is set before savePlaylist so onDestroy leaves the loader alone during
                // the write.
                setStatus(PlaylistStatus.SAVING);

                // Save the loaded playlist
                final Playlist playlist = loadedPlaylist;
                final String fileName =
                        intent.getStringExtra("com.mivorio.dev341420.app413745.PlaylistManager.extra.FILENAME");

                // A null held playlist or a null or empty name ends in ERROR_SAVING.
                savePlaylist(playlist, fileName);

            } else if ("com.mivorio.dev341420.app413745.Audio180905.PlaylistManager.action.CANCEL".equals
                    (action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Writes playlist to fileName through a new PlaylistLoader that wraps it, stored in loader.
     * saved stays false for a null playlist, a null or empty name, or an IOException, and each of
     * these ends in ERROR_SAVING with an error broadcast that carries fileName when it is not
     * null.
     */
    private void savePlaylist(final Playlist playlist,
                              final String fileName) {
        boolean saved = false;

        if (playlist != null && fileName != null && !"".equals(fileName)) {
            // Save the playlist
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, fileName);
                    saved = true;
                    // SAVED is set before the broadcast, so receivers that call readStatus already
                    // see it.
                    setStatus(PlaylistStatus.SAVED);

                    // Send "file saved" broadcast
                    sendSavedBroadcast(fileName);
                } catch (final IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);

            // Send broadcast to indicate we've failed to save
            sendErrorBroadcast(fileName, null);
        }
    }

    /**
     * Error broadcast shared by all failure paths. Receivers tell the cause apart by the status
     * extra, which is whatever setStatus stored last, so callers set the status first. The file
     * name and playlist ID extras are added only when not null.
     */
    private void sendErrorBroadcast(final String fileName,
                                    final String playlistId) {
        Intent broadcastIntent;

        broadcastIntent = new Intent(
                "com.mivorio.dev341420.app413745.Audio180905.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev341420.app413745.PlaylistManager.extra.STATUS",
                status.name());
        if (fileName != null) {
            broadcastIntent.putExtra("com.mivorio.dev341420.app413745.PlaylistManager.extra.FILENAME",
                    fileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.mivorio.dev341420.app413745.PlaylistManager.extra.PLAYLIST_ID",
                    playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void sendSavedBroadcast(final String fileName) {
        Intent broadcastIntent;

        // Send "file saved" broadcast
        broadcastIntent =
                new Intent(
                        "com.mivorio.dev341420.app413745.Audio180905.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev341420.app413745.PlaylistManager.extra.FILENAME",
                fileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Keeps the in-memory field, read by the broadcasts, and the persisted copy, read by
     * readStatus, in step; every status change in this class goes through here.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;

        this.writeStatus("STATUS", status);
    }
}
