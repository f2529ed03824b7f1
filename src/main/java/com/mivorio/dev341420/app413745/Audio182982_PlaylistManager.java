/*
 * An IntentService that loads, expands and saves playlists one intent at a time on its worker
 * thread, and reports results through LocalBroadcastManager. Each step's status is written both to
 * a field and to a private SharedPreferences entry, so other components can query it through the
 * static readStatus helpers. A load reads a file with Playlist.PlaylistLoader, rejects stale
 * results, stores the playlist in a static field and hands it to AudioService. An expand rebuilds
 * that stored playlist from four string-array resources named in the intent and can save the
 * result, while a save writes the stored playlist. Cancel intents are acted on in onStartCommand
 * on the main thread, which raises a volatile flag and marks the active loader or builder
 * cancelled.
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

public class Audio182982_PlaylistManager extends IntentService
{
    private static final String packagePrefix = "com.mivorio.dev341420.app413745.Audio182982";
    private static final String actionPrefix = packagePrefix + ".PlaylistManager.";

    private static final String actionLoad = actionPrefix + "action.LOAD";
    private static final String actionExpand = actionPrefix + "action.EXPAND";
    private static final String actionSave = actionPrefix + "action.SAVE";
    private static final String actionCancel = actionPrefix + "action.CANCEL";
    
    private static final String broadcastPrefix = actionPrefix + "broadcast.";
    
    /**
     * Extra keys use a prefix without the Audio182982 segment, so they differ from the action
     * prefix; senders and receivers must use these exact strings.
     */
    private static final String extraPrefix = "com.mivorio.dev341420.app413745.PlaylistManager.extra.";
    private static final String extraFilename = extraPrefix + "FILENAME";
    private static final String extraMaxAgeMillisecs = extraPrefix + "MAX_AGE_MILLISECS";
    private static final String extraStatus = extraPrefix + "STATUS";
    private static final String extraPlaylistId = extraPrefix + "PLAYLIST_ID";
    private static final String extraFilesResId = extraPrefix + "FILES_RES_ID";
    private static final String extraTitlesResId = extraPrefix + "TITLES_RES_ID";
    private static final String extraDescriptionsResId = extraPrefix + "DESCRIPTIONS_RES_ID";
    private static final String extraTrackTypesResId = extraPrefix + "TRACK_TYPES_RES_ID";
    private static final String extraSaveAfterExpanding = extraPrefix + "SAVE_AFTER_EXPANDING";
    
    /**
     * Name of the SharedPreferences file holding the last status under statusKey; readStatus and
     * saveStatus must agree on both.
     */
    private static final String prefGroupKeyPrefix = packagePrefix + ".PlaylistManager";
    private static final String statusKey = "STATUS";

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because onStartCommand and onDestroy reach the active loader or builder from the
     * main thread while onHandleIntent runs on the worker.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Raised by a cancel intent in onStartCommand and read by the worker in the load and expand
     * branches.
     */
    private volatile boolean cancelled;

    /**
     * Static, so the last loaded or expanded playlist outlives this service instance and is shared
     * with every caller of getCurrentPlaylist in the process.
     */
    private static Playlist currentPlaylist;

    public Audio182982_PlaylistManager()
    {
        super("Audio182982_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, whereas a load intent without
     * this extra falls back to 86400000 ms (24 hours) in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(actionLoad, null, context, Audio182982_PlaylistManager.class);
        intent.putExtra(extraFilename, filename);
        intent.putExtra(extraMaxAgeMillisecs, 0L);
        return intent;
    }

    /**
     * Every status change is persisted, so readStatus in another component sees the same sequence
     * of states as this instance.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        saveStatus(statusKey, status);
    }

    private Playlist loadPlaylist(String filename, long maxMillisAgeAllowed)
    {
        Playlist playlist = null;
        // Kept in the field rather than a local so a cancel arriving on the main thread can mark
        // this loader cancelled mid-load.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null)
        {
            try
            {
                // Taken before load, so the age is measured from the moment loading started.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // stop if loading was cancelled or failed
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed())
                {
                    // playlist not loaded
                    return playlist;
                }
                // check if playlist is stale
                long amendTime = now - playlistLoader.timestamp;
                // A non-positive limit disables the check. Example: with a limit of 86400000, a
                // timestamp of 1000 and now at 90000000, amendTime is 89999000, which exceeds the
                // limit and gives STALE; a timestamp later than now gives a negative amendTime and
                // is also treated as stale.
                if (maxMillisAgeAllowed > 0
                        && (amendTime < 0 || amendTime > maxMillisAgeAllowed))
                {
                    // Returning null makes onHandleIntent broadcast PLAYLIST_NOT_LOADED carrying
                    // STALE as the status.
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                // build the playlist
                playlist = playlistLoader.getPlaylist(this);
                // Status becomes FRESH before AudioService receives the playlist.
                setStatus(PlaylistStatus.FRESH);

                // hand the loaded playlist to the audio service
                AudioService.onPlaylistLoaded(playlist);
            }
            catch(FileNotFoundException fileNFE)
            {
                // FileNotFoundException extends IOException, so this clause has to come before the
                // general one to set NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException ioe)
            {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    /**
     * Returns UNKNOWN when no status has been stored; a stored string that is not a PlaylistStatus
     * constant name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        // read shared prefs to see what status is
        SharedPreferences managerPrefs = contextWrapper.getSharedPreferences(prefGroupKeyPrefix, Context.MODE_PRIVATE);
        // get last saved status
        if (managerPrefs != null && managerPrefs.contains(statusKey))
        {
            playlistStatus = PlaylistStatus.valueOf(managerPrefs
                    .getString(statusKey, PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }
    
    /**
     * broadcastPrefix is this prefix plus "broadcast.", so callers can derive the result action
     * names such as PLAYLIST_LOADED from it.
     */
    public static String getActionPrefix()
    {
        return actionPrefix;
    }
    
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(broadcastPrefix + "PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(extraFilename, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so the status is persisted before the calling step goes on.
     */
    private void saveStatus(String keyName, PlaylistStatus status)
    {
        // save the status to shared prefs
        SharedPreferences managerPrefs = getSharedPreferences(prefGroupKeyPrefix, Context.MODE_PRIVATE);
        if (managerPrefs != null)
        {
            SharedPreferences.Editor editor = managerPrefs.edit();
            if (editor != null)
            {
                editor.putString(keyName, status.name());
                editor.commit();
            }
        }
    }

    /**
     * A null playlist or a null or empty filename ends in ERROR_SAVING and an ERROR broadcast.
     * Otherwise a new loader wrapping the playlist replaces the field, and because status is
     * SAVING while it runs, onDestroy leaves it alone.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // save the playlist
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null)
            {
                try
                {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    broadcastPlaylistSaved(filename);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
            else
            {
                return;
            }
        }
        else
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status rather than the field, so they work from any
     * component holding a ContextWrapper.
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.LOADING
                || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING
                || playlistStatus == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every broadcast helper relies on this manager, so no broadcast can be sent before
        // onCreate has run.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        if (status != PlaylistStatus.SAVING)
        {
            // not saving
            if (playlistLoader != null
                    && (playlistLoader.isPending() || playlistLoader.isRunning()))
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null
                && (playlistExpander.isPending() || playlistExpander.isRunning()))
            playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            // LOADING is recorded before the filename is checked, so an empty name moves the
            // status from LOADING straight to ERROR_LOADING.
            if (actionLoad.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(extraFilename);
                final long maxMillisAgeAllowed = intent.getLongExtra(extraMaxAgeMillisecs,
                        86400000L);
                if (filename == null || "".equals(filename))
                {
                    // invalid filename
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // load playlist
                Playlist playlist = loadPlaylist(filename, maxMillisAgeAllowed);

                // check whether loading was cancelled
                if (cancelled
                        || (playlistLoader != null && playlistLoader.isCancelled())
                        || (playlistExpander != null && playlistExpander.isCancelled()))
                {
                    // Taken when the cancel flag is set, or when the loader or a builder left in
                    // the field by an earlier expand is marked cancelled; it wins even if
                    // loadPlaylist returned a playlist.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // On success the playlist becomes the shared current playlist, and the broadcast
                // carries both the filename and the playlist id.
                if (playlist != null)
                {
                    // broadcast the loaded playlist id
                    if (playlist != null)
                    {
                        final Intent messageIntent = new Intent();
                        messageIntent.setAction(broadcastPrefix + "PLAYLIST_LOADED");
                        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(playlist);
                        messageIntent.putExtra(extraFilename, filename);
                        messageIntent.putExtra(extraPlaylistId, playlist.id);
                        broadcastManager.sendBroadcast(messageIntent);
                    }
                }
                else
                {
                    // Broadcast an error if unable to load playlist
                    final Intent errorIntent = new Intent();
                    // The status extra is whatever loadPlaylist left, such as STALE, NOT_FOUND or
                    // ERROR_LOADING, or still LOADING when the loader reported failure without
                    // throwing.
                    errorIntent.setAction(broadcastPrefix + "PLAYLIST_NOT_LOADED");
                    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    errorIntent.putExtra(extraStatus, status.name());
                    errorIntent.putExtra(extraFilename, filename);
                    broadcastManager.sendBroadcast(errorIntent);
                    return;
                }
            }

            else if (actionExpand.equals(action))
            {
                // Expansion always works on the stored current playlist, so a load or expand must
                // have succeeded earlier in this process.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = getCurrentPlaylist();
                if (playlist != null)
                {
                    String playlistId = playlist.id;
                    Playlist expandedPlaylist = null;

                    // An absent extra yields 0, which getStringArray rejects with
                    // Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(extraFilesResId, 0);
                    final int titlesResId = intent.getIntExtra(extraTitlesResId, 0);
                    final int descriptionsResId = intent.getIntExtra(extraDescriptionsResId, 0);
                    final int trackTypesResId = intent.getIntExtra(extraTrackTypesResId, 0);

                    final String filename = intent.getStringExtra(extraFilename);
                    // Only an empty string turns saving off; a null filename still passes this
                    // test, and savePlaylist then answers it with ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(extraSaveAfterExpanding, false);

                    // if playlist expansion has been cancelled
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    }
                    else if (playlist != null)
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            // The builder keeps the id and title and copies author, album,
                            // imageUrl and description, but its tracks come only from the four
                            // resource arrays.
                            playlistExpander = new Playlist.PlaylistBuilder(playlist.id,
                                playlist.title);
                            if (playlistExpander != null)
                            {
                                String[] files = resources
                                        .getStringArray(filesResId);
                                String[] titles = resources
                                        .getStringArray(titlesResId);
                                String[] descriptions = resources
                                        .getStringArray(descriptionsResId);
                                String[] trackTypes = resources
                                        .getStringArray(trackTypesResId);
                                // A local copy, so the builder being configured stays the same
                                // even if the volatile field is reassigned.
                                Playlist.PlaylistBuilder expander = playlistExpander;
                                expander.author = playlist.author;
                                expander.album = playlist.album;
                                expander.imageUrl = playlist.imageUrl;
                                expander.description = playlist.description;
                                expandedPlaylist = expander
                                        .addTracks(files, titles,
                                                descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Checked after building, so a cancel that arrives while the arrays are being
                    // added turns the result into CANCELLED_EXPANDING.
                    if (playlistExpander != null && playlistExpander.isCancelled())
                    {
                        // expanding playlist has been cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null)
                    {
                        // continue with expanded playlist
                        setStatus(PlaylistStatus.EXPANDED);

                        // hand the playlist to the audio service
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        // broadcast the expanded playlist id
                        if (expandedPlaylist != null)
                        {
                            final Intent messageIntent = new Intent();
                            messageIntent.setAction(broadcastPrefix + "PLAYLIST_EXPANDED");
                            messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(expandedPlaylist);
                            messageIntent.putExtra(extraPlaylistId, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(messageIntent);
                        }
                        
                        // Saving comes after the EXPANDED broadcast, so listeners see the expanded
                        // playlist before the status moves on to SAVING.
                        if (saveAfterExpanding)
                        {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else
                    {
                        // error expanding playlist
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    // error expanding playlist
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }

            else if (actionSave.equals(action))
            {
                // savePlaylist sets SAVING again once it has checked its arguments, so this line
                // only makes the status visible before the lookup.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getCurrentPlaylist();
                final String filename = intent.getStringExtra(extraFilename);
                savePlaylist(playlist, filename);
            }

            else if (actionCancel.equals(action))
            {
                // cancellation is handled in onStartCommand
            }

        }
    }

    /**
     * Runs on the main thread before the intent joins the worker queue, so a cancel takes effect
     * at once instead of waiting behind the job it is meant to stop. The intent is still passed to
     * super, which queues it for onHandleIntent, where the cancel branch does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (actionCancel.equals(action))
            {
                cancelled = true;
                if (playlistLoader != null)
                {
                    // The loader is cancelled by setting its state directly, while the builder is
                    // cancelled through its cancel method.
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null)
                {
                    playlistExpander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels any builder still pending
                // or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The status extra reports the status at the moment of sending; filename and playlist id are
     * added only when non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(broadcastPrefix + "ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(extraStatus, status.name());
        if (filename != null)
            intent.putExtra(extraFilename, filename);
        if (playlistId != null)
            intent.putExtra(extraPlaylistId, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

}
