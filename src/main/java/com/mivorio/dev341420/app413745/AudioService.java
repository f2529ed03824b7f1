/*
 * Runs playback on the main thread. Start commands and the static playlist hooks all end up in
 * play, which releases the old MediaPlayer, sets up a new one and prepares it asynchronously;
 * PlayerListener then starts, advances or stops it. A PLAY for a playlist the service does not
 * hold sends the caller's load PendingIntent and waits, and the manager answers through
 * onPlaylistLoaded or onPlaylistExpanded, which post the playlist to the main thread. setState
 * mirrors each state into the shared playlist, broadcasts it, and runs a once-a-second position
 * broadcast while playing.
 */
package com.mivorio.dev341420.app413745;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of one playlist with MediaPlayer: bundled assets (the playlist's folder joined
 * to the item's uri), local files and URLs. Screens start it with the PLAY, PAUSE, STOP, NEXT and
 * PREVIOUS actions, bind to it to call it directly, and follow its local broadcasts. The playlist
 * is shared with the screens: the service keeps its current index and playback state up to date.
 */
public class AudioService extends Service
{
    public enum PlaybackState
    {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    private static final String PACKAGE = "com.mivorio.dev341420.app413745.";
    static final String ACTION_PLAY = PACKAGE + "audio.action.PLAY";
    static final String ACTION_PAUSE = PACKAGE + "audio.action.PAUSE";
    static final String ACTION_STOP = PACKAGE + "audio.action.STOP";
    static final String ACTION_NEXT = PACKAGE + "audio.action.NEXT";
    static final String ACTION_PREVIOUS = PACKAGE + "audio.action.PREVIOUS";
    static final String EXTRA_TRACK_INDEX = PACKAGE + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = PACKAGE + "extra.PLAYER_TYPE";
    static final String EXTRA_SEEK_TO = PACKAGE + "extra.SEEK_TO";
    static final String EXTRA_PLAYLIST_ID = PACKAGE + "extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PACKAGE + "extra.PLAYLIST_MANAGER_PREFIX";
    static final String EXTRA_TITLE = PACKAGE + "extra.TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PACKAGE + "extra.PLAYLIST_LOAD_INTENT";
    static final String BROADCAST_STATE_CHANGED = PACKAGE + "broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PACKAGE + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PACKAGE + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PACKAGE + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PACKAGE + "broadcast.ERROR";
    static final String EXTRA_STATE = PACKAGE + "extra.STATE";
    static final String EXTRA_CURRENT_ITEM = PACKAGE + "extra.CURRENT_ITEM";
    static final String EXTRA_SEEK_POSITION = PACKAGE + "extra.SEEK_POSITION";
    static final String EXTRA_FILE = PACKAGE + "extra.FILE";
    static final String EXTRA_NOW_PLAYING_TEXT = PACKAGE + "extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = PACKAGE + "extra.ERROR_MESSAGE";
    private static final long POSITION_INTERVAL_MILLIS = 1000;

    /** The running service, if any; the playlist hooks hand their playlist to it. */
    private static volatile AudioService instance;

    /** The player type of the screen that handed over the playlist: 0 Audio, 2 Podcast screens. */
    public volatile int playerType;
    /** Index of the current track in the playlist, -1 before the first track. */
    public volatile int currentTrackIndex = -1;
    /**
     * setState writes this together with the playlist's own copy.
     */
    public volatile PlaybackState playbackState = PlaybackState.Stopped;

    /**
     * Read into a local before each use, so one step works on a single playlist even if
     * setPlaylist swaps it meanwhile.
     */
    private volatile Playlist playlist;
    /**
     * Never null: it starts as the empty placeholder, and play replaces it with each new track.
     */
    private volatile AudioItem currentItem = AudioItem.empty();
    private volatile String nowPlayingText = "";
    /**
     * True when the current source is a network uri: not an asset, not a local file and not a
     * cached copy.
     */
    private volatile boolean streaming;
    private volatile boolean useCache;
    /**
     * Null whenever no track is loaded. release nulls it, which is how PlayerListener recognises
     * callbacks from a released player.
     */
    private MediaPlayer player;
    /** Position to start the track being prepared at, in ms; 0 or less starts at the beginning. */
    private int startPosition;

    /** A PLAY that waits for its playlist to be loaded by the playlist manager. */
    private boolean waitingForPlaylist;
    private String pendingPlaylistId;
    private int pendingIndex;
    private int pendingStartPosition;
    /**
     * Registered only while a wait with a manager prefix is pending; stopWaiting unregisters it.
     */
    private BroadcastReceiver loadFailedReceiver;

    private LocalBroadcastManager broadcastManager;
    /**
     * Posts to the main thread, so position updates run there whichever thread calls setState.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PlayerListener playerListener = new PlayerListener();

    private final Runnable positionUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            broadcastPosition(getPosition());
            // Reposts itself every second. release and setState remove it, so it stops with the
            // player.
            handler.postDelayed(this, POSITION_INTERVAL_MILLIS);
        }
    };

    /** A playlist manager has loaded this playlist; called on the manager's worker thread. */
    public static void onPlaylistLoaded(Playlist playlist)
    {
        offerPlaylist(playlist);
    }

    /**
     * A playlist manager has expanded a playlist into this one; called on the manager's worker
     * thread.
     */
    public static void onPlaylistExpanded(Playlist playlist)
    {
        offerPlaylist(playlist);
    }

    private static void offerPlaylist(final Playlist offered)
    {
        // Posted to the main thread, so playlistOffered runs in turn with the command handlers and
        // player callbacks instead of racing them from the manager's thread. instance is read only
        // when the task runs, so an offer that arrives after onDestroy is dropped.
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                AudioService service = instance;
                if (service != null && offered != null)
                {
                    service.playlistOffered(offered);
                }
            }
        });
    }

    /** The asset path of a bundled track: the folder joined to the name, or the name alone. */
    static String assetPath(String folder, String name)
    {
        // Example: folder "jazz" and name "a.mp3" give "jazz/a.mp3"; a null or empty folder gives
        // "a.mp3".
        return folder == null || folder.length() == 0 ? name : folder + "/" + name;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null intent or an unknown action does nothing. START_NOT_STICKY keeps Android from
        // recreating the service after it is killed.
        String action = intent != null ? intent.getAction() : null;
        Playlist p = playlist;
        if (ACTION_PLAY.equals(action))
        {
            handlePlay(intent);
        }
        else if (ACTION_PAUSE.equals(action))
        {
            // PAUSE acts only while playing. During Preparing it is ignored, and the track still
            // starts when ready.
            if (player != null && playbackState == PlaybackState.Playing)
            {
                player.pause();
                setState(PlaybackState.Paused);
            }
        }
        else if (ACTION_STOP.equals(action))
        {
            stopWaiting();
            stop();
            // stopSelf(startId) stops the service only if no later start command has arrived since
            // this one.
            stopSelf(startId);
        }
        else if (ACTION_NEXT.equals(action))
        {
            // next decides, in manual advance mode, whether there is a track to move to. When it
            // returns false nothing changes and playback goes on.
            if (p != null && p.next(Playlist.AdvanceMode.MANUAL))
            {
                play(p.getCurrentIndex(), 0);
            }
        }
        else if (ACTION_PREVIOUS.equals(action))
        {
            if (p != null && p.size() > 0)
            {
                // previous moves the playlist's current index, and the new track starts from its
                // beginning.
                p.previous();
                play(p.getCurrentIndex(), 0);
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        // Cleared first, so posted offers that run after this point find no service.
        instance = null;
        stopWaiting();
        release();
        // Drops any position update still queued.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Plays TRACK_INDEX of the playlist, from SEEK_TO if given. When the service holds no playlist,
     * or another one than PLAYLIST_ID, PLAYLIST_LOAD_INTENT is sent and the track plays once the
     * manager hands over the loaded playlist.
     */
    private void handlePlay(Intent intent)
    {
        Playlist p = playlist;
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        // Without TRACK_INDEX the playlist's current track is played; with no playlist the index
        // is -1.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, p != null ? p.getCurrentIndex() : -1);
        // -1 means no seek: play leaves a resumed track where it is, and onPrepared starts a new
        // track at the beginning.
        int seekTo = intent.getIntExtra(EXTRA_SEEK_TO, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // Example: if the service holds playlist "a" and PLAY names "b", then "b" is loaded first.
        // A PLAY that names no playlist uses whichever one is held.
        if (p == null || (playlistId != null && !playlistId.equals(p.id)))
        {
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null)
            {
                requestPlaylist(loadIntent, playlistId, index, seekTo,
                        intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX), intent.getStringExtra(EXTRA_TITLE));
            }
            // Without a load intent the request is dropped, and current playback is left as it
            // was.
            return;
        }
        play(index, seekTo);
    }

    private void requestPlaylist(PendingIntent loadIntent, String playlistId, int index, int seekTo,
            String managerPrefix, String title)
    {
        // Ending the previous wait first unregisters its receiver, so only the newest request can
        // fail or be fulfilled.
        stopWaiting();
        stop();
        // The requested title shows as the now-playing text while the playlist loads.
        setNowPlayingText(title != null ? title : "");
        waitingForPlaylist = true;
        pendingPlaylistId = playlistId;
        pendingIndex = index;
        pendingStartPosition = seekTo;
        if (managerPrefix != null)
        {
            // A load that fails ends the wait.
            loadFailedReceiver = new BroadcastReceiver()
            {
                @Override
                public void onReceive(Context context, Intent intent)
                {
                    playlistNotLoaded();
                }
            };
            // The manager's failure broadcasts are named from its prefix. With no prefix, a load
            // that never arrives leaves the service waiting until another command ends the wait.
            IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(managerPrefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastManager.registerReceiver(loadFailedReceiver, filter);
        }
        try
        {
            // The playlist comes back later through offerPlaylist, not as a result of this call.
            loadIntent.send();
        }
        catch (PendingIntent.CanceledException e)
        {
            playlistNotLoaded();
        }
    }

    private void playlistNotLoaded()
    {
        stopWaiting();
        setNowPlayingText("");
        broadcastError(getString(R.string.audio_error_loading_playlist));
    }

    private void stopWaiting()
    {
        waitingForPlaylist = false;
        if (loadFailedReceiver != null)
        {
            broadcastManager.unregisterReceiver(loadFailedReceiver);
            loadFailedReceiver = null;
        }
    }

    /**
     * A manager's playlist: it plays the track a PLAY waits for, or becomes the service's playlist
     * when it has none.
     */
    private void playlistOffered(Playlist offered)
    {
        if (waitingForPlaylist)
        {
            // An offer for another playlist, or one without the pending index, is ignored and the
            // wait goes on.
            if ((pendingPlaylistId == null || pendingPlaylistId.equals(offered.id)) && offered.isValidIndex(pendingIndex))
            {
                playlist = offered;
                play(pendingIndex, pendingStartPosition);
            }
        }
        else if (playlist == null)
        {
            // When no PLAY is waiting, an offer only fills an empty slot and never replaces the
            // playlist in use.
            playlist = offered;
        }
    }

    /** Plays a track of the playlist; the track already playing or paused only seeks and resumes. */
    private void play(int index, int seekTo)
    {
        // A direct play ends any pending wait, so a late offer does not start another track.
        stopWaiting();
        Playlist p = playlist;
        if (p == null || !p.isValidIndex(index))
        {
            return;
        }
        AudioItem item = p.getItem(index);
        p.setCurrentIndex(index);
        currentTrackIndex = index;
        // If the same track is already playing or paused, it only seeks and resumes. A track still
        // preparing does not count as prepared, so asking for it again restarts its preparation.
        if (player != null && isPrepared() && item.isSameAs(currentItem))
        {
            if (seekTo >= 0)
            {
                seekTo(seekTo);
            }
            if (playbackState == PlaybackState.Paused)
            {
                player.start();
                setState(PlaybackState.Playing);
            }
            return;
        }
        // The old player is released before currentItem changes, so any late callbacks from it
        // fail the mp != player check.
        release();
        currentItem = item;
        String source = item.isAsset() ? item.uri : playbackUri(item.uri);
        // Example: a remote uri with a downloaded copy gets the file path as its source, so
        // streaming is false. Without a copy the source equals the uri, so streaming is true.
        streaming = !item.isAsset() && !item.isLocalFile() && source.equals(item.uri);
        startPosition = seekTo;
        setNowPlayingText(item.title.length() > 0 ? item.title : item.uri);
        Intent trackChanged = new Intent(BROADCAST_TRACK_CHANGED);
        trackChanged.putExtra(EXTRA_TRACK_INDEX, index);
        // TRACK_CHANGED goes out before the Preparing state, so receivers know the new index when
        // the state arrives.
        send(trackChanged);
        setState(PlaybackState.Preparing);
        player = new MediaPlayer();
        player.setOnPreparedListener(playerListener);
        player.setOnCompletionListener(playerListener);
        player.setOnErrorListener(playerListener);
        try
        {
            if (item.isAsset())
            {
                // openFd throws an IOException for an asset it cannot open, such as a missing one,
                // and that ends in playFailed.
                AssetFileDescriptor asset = getAssets().openFd(assetPath(p.folder, item.uri));
                try
                {
                    player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
                }
                finally
                {
                    // MediaPlayer keeps its own handle once setDataSource returns, so the asset
                    // descriptor can be closed straight away.
                    asset.close();
                }
            }
            else
            {
                player.setDataSource(source);
            }
            // prepareAsync returns at once; PlayerListener.onPrepared starts playback later.
            player.prepareAsync();
        }
        catch (IOException e)
        {
            playFailed();
        }
        catch (RuntimeException e)
        {
            // setDataSource refuses a uri it cannot use.
            playFailed();
        }
    }

    private void playFailed()
    {
        String title = currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
        stop();
        broadcastError(getString(R.string.audio_error_playing, title));
    }

    private void stop()
    {
        release();
        // Stopped is broadcast only on a change, so repeated stops send no duplicate state.
        if (playbackState != PlaybackState.Stopped)
        {
            setState(PlaybackState.Stopped);
        }
        // currentItem is kept, so getCurrentItem still reports the last track after a stop.
        setNowPlayingText("");
    }

    private void release()
    {
        // Position ticks stop first, so none runs against a released player.
        handler.removeCallbacks(positionUpdater);
        if (player != null)
        {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState state)
    {
        playbackState = state;
        Playlist p = playlist;
        if (p != null)
        {
            // Screens that hold the same playlist object read its state from there.
            p.playbackState = state;
        }
        // Any state but Playing halts the position ticks. Playing restarts them, with a first tick
        // right away.
        handler.removeCallbacks(positionUpdater);
        if (state == PlaybackState.Playing)
        {
            handler.post(positionUpdater);
        }
        // Sent on every call, even when the state has not changed, along with the player type and
        // the current item.
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        intent.putExtra(EXTRA_CURRENT_ITEM, currentItem);
        send(intent);
    }

    private void setNowPlayingText(String text)
    {
        // Only a real change is broadcast. text must not be null, since equals is called on it.
        if (!text.equals(nowPlayingText))
        {
            nowPlayingText = text;
            Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
            send(intent);
        }
    }

    private void broadcastPosition(int position)
    {
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, position);
        intent.putExtra(EXTRA_FILE, currentItem.uri);
        send(intent);
    }

    private void broadcastError(String message)
    {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        send(intent);
    }

    private void send(Intent intent)
    {
        // Receivers must list CATEGORY_DEFAULT in their filters, as the failure receiver does.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /** The player's callbacks, on the main thread; those of a released player are ignored. */
    private class PlayerListener implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
            MediaPlayer.OnErrorListener
    {
        @Override
        public void onPrepared(MediaPlayer mp)
        {
            if (mp != player)
            {
                return;
            }
            // Example: SEEK_TO 30000 makes a new track start 30 seconds in; 0 or -1 start it at
            // the beginning.
            if (startPosition > 0)
            {
                mp.seekTo(startPosition);
            }
            mp.start();
            setState(PlaybackState.Playing);
        }

        /** Advances by the playlist's repeat mode: the next track, the same one, or none. */
        @Override
        public void onCompletion(MediaPlayer mp)
        {
            if (mp != player)
            {
                return;
            }
            // Released first, so the position ticks stop before the next track is set up.
            release();
            Playlist p = playlist;
            if (p != null && p.next(Playlist.AdvanceMode.AUTOMATIC))
            {
                play(p.getCurrentIndex(), 0);
            }
            else
            {
                stop();
            }
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra)
        {
            if (mp == player)
            {
                playFailed();
            }
            // Returning true marks the error as handled, so MediaPlayer does not also call
            // onCompletion, which would advance the playlist.
            return true;
        }
    }

    public Playlist getPlaylist()
    {
        return playlist;
    }

    /** Hands over the playlist to play from; playback does not start. */
    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
    }

    public boolean isPlaying()
    {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused()
    {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped()
    {
        return playbackState == PlaybackState.Stopped;
    }

    /** A track is loaded and ready: playing or paused. */
    public boolean isPrepared()
    {
        return playbackState == PlaybackState.Playing || playbackState == PlaybackState.Paused;
    }

    /** A track is being prepared, played or paused. */
    public boolean hasTrack()
    {
        return playbackState != PlaybackState.Stopped;
    }

    /** The current track comes from the network. */
    public boolean isStreaming()
    {
        return hasTrack() && streaming;
    }

    /** The current track comes from this device: a bundled asset or a local file. */
    public boolean isLocalPlayback()
    {
        return hasTrack() && !streaming;
    }

    public PlaybackState getPlaybackState()
    {
        return playbackState;
    }

    public int getPlayerType()
    {
        return playerType;
    }

    /** The current or last track; AudioItem.empty() before the first one. */
    public AudioItem getCurrentItem()
    {
        return currentItem;
    }

    public String getNowPlayingText()
    {
        return nowPlayingText;
    }

    /** Position in the current track in ms, -1 when no track is ready. */
    public int getPosition()
    {
        MediaPlayer mp = player;
        return mp != null && isPrepared() ? mp.getCurrentPosition() : -1;
    }

    /** Length of the current track in ms, -1 when unknown (no track ready, or a live stream). */
    public int getDuration()
    {
        MediaPlayer mp = player;
        int duration = mp != null && isPrepared() ? mp.getDuration() : -1;
        return duration > 0 ? duration : -1;
    }

    /** Moves the current track to a position in ms; a track still preparing starts there. */
    public void seekTo(int position)
    {
        if (player != null && isPrepared())
        {
            player.seekTo(position);
            // The new position is broadcast at once rather than at the next tick.
            broadcastPosition(position);
        }
        else if (playbackState == PlaybackState.Preparing)
        {
            // The position is kept for onPrepared. When stopped, the call does nothing.
            startPosition = position;
        }
    }

    public String getPlayAction()
    {
        return ACTION_PLAY;
    }

    public String getPauseAction()
    {
        return ACTION_PAUSE;
    }

    public String getStopAction()
    {
        return ACTION_STOP;
    }

    public String getNextAction()
    {
        return ACTION_NEXT;
    }

    public String getPreviousAction()
    {
        return ACTION_PREVIOUS;
    }

    /** With the cache in use, a track downloaded into the active cache plays from its file. */
    private String playbackUri(String uri)
    {
        // Only the map registered under "audio_cache.dat" is consulted. Example: a uri marked
        // downloaded there with path /x/a.mp3 plays from /x/a.mp3, while any other uri plays from
        // the network.
        AudioCacheMap cache = AudioCacheService.getRegisteredCache("audio_cache.dat");
        return (useCache && cache != null && cache.isDownloaded(uri)) ? cache.getFilePath(uri) : uri;
    }

    /** Whether the screen that plays wants its tracks' cached copies used. */
    public void setUseCache(boolean useCache)
    {
        this.useCache = useCache;
    }

    /** Repeat mode of the playlist, which decides what follows the end of a track. */
    public void setRepeatMode(Playlist.RepeatMode repeatMode)
    {
        Playlist p = playlist;
        if (p != null)
        {
            // With no playlist the mode is kept nowhere, and getRepeatMode then reports OFF.
            p.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode()
    {
        Playlist p = playlist;
        return p != null ? p.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode()
    {
        Playlist p = playlist;
        return p != null ? p.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
