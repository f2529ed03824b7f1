/*
 * Drives a podcast episode list screen: it builds or loads a playlist, shows it in a RecyclerView,
 * and controls playback and downloads through a bound audio service and a bound cache service.
 * onStart binds both services and registers four local broadcast receivers, and onStop saves,
 * unbinds and unregisters them, so the two must stay matched. Service connections, receivers and a
 * background CacheStatusTask all read and update the shared playlist, audioService and
 * audioCacheService fields, then redraw rows with notifyDataSetChanged. Playlists come from a
 * separate manager service through LOAD, EXPAND and SAVE intents, handed over through its static
 * current playlist, and results come back as broadcasts. In the row popup menu the group id
 * selects the action and the item id carries the row position.
 */
package com.mivorio.dev341420.app413745;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click, context-menu and adapter listener, so PlaylistAdapter2 calls back
 * into it for row taps and popup menus.
 */
public class Podcast37938 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter2.AdapterHost, PlaylistAdapter2.AdapterDataListener
{
    /**
     * Scroll offset of the track info dialog; onSaveInstanceState stores it and onPrepareDialog
     * applies it again after layout.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by the track info dialog, filled by setTrackInfo and carried across recreation
     * in the saved state bundle; a null or empty value hides that row of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Passed to ResourceUtil.getActivityName when building the fallback share text; onCreate
     * replaces the starting value on first creation.
     */
    int accentColor = 0xFFFFFFFF;
    /**
     * Ringtone group (1, 2 or 3) and row position of a request that waits on a permission answer;
     * -1 means nothing is pending. Every refusal, cancel or finished result clears both together.
     */
    private int pendingPermissionGroup = -1;
    private int pendingPermissionItem = -1;

    // -----------------------------------------
    // Inner classes
    // -----------------------------------------

    final class CacheStatusTask extends AsyncTask<Void, Void, Boolean>
    {
        /**
         * Runs off the UI thread and reconciles each cache record of the playlist with the files
         * on disk and, when the audio service is set, with the live playback state. It reads the
         * activity's playlist and service fields once at the start, so a later swap of those
         * fields does not affect a running pass. It returns true when any record changed, which
         * tells onPostExecute to redraw.
         */
        @Override
        protected Boolean doInBackground(final Void... params)
        {
            final Playlist pl = Podcast37938.this.playlist;
            final AudioCacheService svc = Podcast37938.this.audioCacheService;
            boolean updateDisplay = false;

            if (pl != null && svc != null)
            {
                // Both policies are read once per pass. Without a readable cache every pinned
                // record is unpinned and every downloaded one reset to NONE, because its file
                // cannot be confirmed.
                final boolean checkFiles = NetworkPolicy.isCacheReadable();
                final boolean autoDownload = NetworkPolicy.isAutoDownloadAllowed();
                final AudioService audio = Podcast37938.this.audioService;
                if (audio != null)
                {
                    // Playback states are only written when the service plays this same playlist;
                    // otherwise activeItem is the empty item, so no row can match it.
                    final boolean isCurrentlyPlaying =
                            pl.isSamePlaylist(audio.getPlaylist());
                    final AudioItem activeItem = isCurrentlyPlaying ?
                            audio.getCurrentItem() : AudioItem.empty();
                    final int itemCount = pl.size();

                    // isCancelled is checked before each item, so a cancel from onStop or from a
                    // restarted scan stops the loop early.
                    for (int i = 0; i < itemCount && !isCancelled(); ++i)
                    {
                        final AudioItem item = pl.getItem(i);
                        if (item == null)
                            continue;

                        final String url = item.uri;
                        final boolean isActiveTrack = item.isSameAs(activeItem);

                        if (svc.isCached(url))
                        {
                            final CacheItem cacheItem = svc.getCacheItem(url);
                            // A pinned record stays pinned only while its file can be found; for
                            // example, a pinned episode whose file was deleted is unpinned and the
                            // list is marked for a redraw.
                            if (cacheItem.pinned)
                            {
                                if (!(checkFiles && cachedFileExists(cacheItem.fileName)))
                                {
                                    svc.setPinned(url, false);
                                    updateDisplay = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // A DOWNLOADED record is promoted to pinned when its file exists,
                                // otherwise it falls back to NONE; either way the row changes, so
                                // the display is marked dirty.
                                if (checkFiles && cachedFileExists(cacheItem.fileName))
                                    svc.setPinned(url, true);
                                else
                                    svc.setStatus(url, CacheItem.CacheState.NONE);

                                updateDisplay = true;
                            }

                            // The state is read from the cacheItem fetched above. QUEUED items are
                            // started here when auto-download is allowed, except local items and
                            // live streams, which are not downloaded.
                            final CacheItem.CacheState currentStatus = cacheItem.state;
                            if (autoDownload && currentStatus == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isRemote() && !item.type.isLiveStream())
                                    svc.downloadWithAutoplay(item.uri, false);
                            }
                            else if (currentStatus == CacheItem.CacheState.PLAYING ||
                                    currentStatus == CacheItem.CacheState.STREAMING)
                            {
                                // A PLAYING or STREAMING mark left on a row that the service is no
                                // longer playing from this playlist is reset to STOPPED.
                                if (!isCurrentlyPlaying || !isActiveTrack)
                                {
                                    svc.setStatus(url, CacheItem.CacheState.STOPPED);
                                    updateDisplay = true;
                                }
                            }
                        }

                        // The active track's row is rewritten from the service on every pass,
                        // whether or not it is cached: STREAMING or PLAYING while playing, PAUSED
                        // when paused; in any other state the row is left alone and the flag is
                        // not set.
                        if (isCurrentlyPlaying && isActiveTrack)
                        {
                            if (audio.isPlaying())
                                svc.setStatus(url, audio.isStreaming() ?
                                        CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                            else if (audio.isPaused())
                                svc.setStatus(url, CacheItem.CacheState.PAUSED);
                            else
                                continue;

                            updateDisplay = true;
                        }
                    }
                }
                else
                {
                    // Without an audio service only the pin and file checks run; playback marks
                    // stay as they are.
                    final int itemCount = pl.size();
                    for (int i = 0; i < itemCount && !isCancelled(); ++i)
                    {
                        final AudioItem item = pl.getItem(i);
                        if (item == null)
                            continue;

                        final String url = item.uri;

                        if (svc.isCached(url))
                        {
                            final CacheItem cacheItem = svc.getCacheItem(url);
                            if (cacheItem.pinned)
                            {
                                // The file is still there, so nothing changes for this item and
                                // the dirty flag is not set.
                                if (checkFiles && cachedFileExists(cacheItem.fileName))
                                    continue;

                                svc.setPinned(url, false);
                            }
                            else
                            {
                                // Only DOWNLOADED records need a file check here; other unpinned
                                // states are skipped.
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;

                                if (checkFiles && cachedFileExists(cacheItem.fileName))
                                    svc.setPinned(url, true);
                                else
                                    svc.setStatus(url, CacheItem.CacheState.NONE);
                            }

                            updateDisplay = true;
                        }
                    }
                }
            }

            return updateDisplay;
        }

        /**
         * Runs on the UI thread and redraws only when the pass changed something and was not
         * cancelled, since a cancelled task has been replaced or the screen stopped.
         */
        @Override
        protected void onPostExecute(final Boolean updateDisplay)
        {
            if (!isCancelled() && updateDisplay && recyclerView != null)
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled()
        {
        }
    }

    /**
     * Handles audio service broadcasts registered in onStart. Every broadcast is dropped unless
     * the service is playing this screen's playlist, so playback from another list does not move
     * this screen's seek bar or status line.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();
            if (!isCurrentPlaylistPlaying())
                return;

            if ("com.mivorio.dev341420.app413745.broadcast.STATE_CHANGED".equals(action))
            {
                intent.getStringExtra("com.mivorio.dev341420.app413745.extra.STATE");
                intent.getIntExtra("com.mivorio.dev341420.app413745.extra.PLAYER_TYPE", 0);
                // Row icons depend on playback state, so any state change redraws every row.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev341420.app413745.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The position extra uses the same units as the seek bar progress and
                    // TimeFormatter; it is 0 when absent.
                    final int seekPosition = intent.getIntExtra(
                            "com.mivorio.dev341420.app413745.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
                }
            }
            else if ("com.mivorio.dev341420.app413745.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev341420.app413745.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev341420.app413745.broadcast.ERROR".equals(action))
            {
                // Errors go to the track title line through setStatusText, which also keeps the
                // text for the saved state.
                final String message = intent.
                        getStringExtra("com.mivorio.dev341420.app413745.extra.ERROR_MESSAGE");
                if (message != null)
                    setStatusText(message);
            }
        }
    }

    /**
     * Handles cache service broadcasts whichever playlist is playing, because cache records are
     * keyed by URI and not by playlist.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();
            if ("com.mivorio.dev341420.app413745.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev341420.app413745.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev341420.app413745.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                final String url = intent.getStringExtra("com.mivorio.dev341420.app413745.extra.FROM_URI");
                if (url != null && url.length() > 0 && playlist != null)
                    playlist.indexOfUri(url);
            }
            else if ("com.mivorio.dev341420.app413745.AudioCache.broadcast.DELETED".equals(action))
            {
                // The deletion toast appears only when the deleted URI belongs to this playlist;
                // indexOfUri returns -1 otherwise.
                final String url = intent.getStringExtra("com.mivorio.dev341420.app413745.extra.FROM_URI");
                if (url != null && url.length() > 0 && playlist != null &&
                        playlist.indexOfUri(url) != -1)
                    Toast.makeText(Podcast37938.this, R.string.downloaded_file_deleted,
                            Toast.LENGTH_LONG).show();
            }
            else if ("com.mivorio.dev341420.app413745.AudioCache.broadcast.LOADED".equals(action))
            {
                final String filename = intent.getStringExtra(
                        "com.mivorio.dev341420.app413745.extra.FILENAME");
                // Only the two cache files this screen selects in cacheServiceConnection trigger a
                // rescan: the shared audio_cache.dat and this screen's own file. The previous scan
                // is cancelled first, so it stops at its next item check instead of racing the new
                // one.
                if (filename != null && (filename.equals("audio_cache.dat") ||
                        filename.equals("Podcast37938_cache.dat")))
                {
                    if (cacheStatusTask != null) cacheStatusTask.cancel(true);
                    cacheStatusTask = new CacheStatusTask();
                    if (cacheStatusTask != null)
                        cacheStatusTask.execute();

                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev341420.app413745.AudioCache.broadcast.CANCELLED".equals(action))
            {
            }
            else if ("com.mivorio.dev341420.app413745.AudioCache.broadcast.ERROR".equals(action))
            {
                final String message = intent.
                        getStringExtra("com.mivorio.dev341420.app413745.extra.ERROR_MESSAGE");
                // Empty messages are ignored as well as null ones.
                if (message != null && message.length() > 0)
                    Toast.makeText(Podcast37938.this, message, Toast.LENGTH_LONG).show();
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();

            if ("com.mivorio.dev341420.app413745.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev341420.app413745.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Applies playlist manager results. LOADED and EXPANDED take the manager's static current
     * playlist, force repeat to OFF, sync it with the audio service and rebuild the adapter;
     * NOT_LOADED falls back to expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();
            if ("com.mivorio.dev341420.app413745.Podcast37938.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // restart is computed before the playlist field is replaced: it is true when the
                // service has no playlist or holds the old version of this one, so the new copy
                // should replace it in the service.
                final boolean restart = (audioService != null) &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().
                            isSamePlaylist(Podcast37938.this.playlist));
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist newPlaylist =
                    Podcast37938_PlaylistManager.getCurrentPlaylist();
                // A null current playlist leaves everything unchanged, including the menu.
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithService(playlist);

                    setupAdapter();
                    // Only the loaded path saves here; the expand request already asks the manager
                    // to save after expanding.
                    savePlaylist();

                    if (restart)
                    {
                        audioService.setPlaylist(playlist);
                        // Player type 2 is the value this screen uses in every play intent and
                        // service call it makes.
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            }
            else if ("com.mivorio.dev341420.app413745.Podcast37938.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No stored playlist was usable, so it is rebuilt through the EXPAND action, which
                // also starts the refresh spinner.
                refreshPlaylistFromResources();
            }
            else if ("com.mivorio.dev341420.app413745.Podcast37938.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                final boolean restart = (audioService != null) &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().
                            isSamePlaylist(Podcast37938.this.playlist));

                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist newPlaylist =
                    Podcast37938_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithService(playlist);

                    setupAdapter();

                    if (restart)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                // The expansion has finished, so the spinner stops whether or not a playlist came
                // back.
                hideRefreshMenuItem();
            }
            else if ("com.mivorio.dev341420.app413745.Podcast37938.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev341420.app413745.Podcast37938.PlaylistManager.broadcast.ERROR".equals(action))
            {
                final String status = intent.
                        getStringExtra("com.mivorio.dev341420.app413745.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // valueOf throws IllegalArgumentException for a status string that names no
                    // PlaylistStatus constant. Only ERROR_EXPANDING stops the refresh spinner;
                    // other errors leave it running.
                    switch (PlaylistStatus.valueOf(status))
                    {
                        case ERROR_EXPANDING:
                            hideRefreshMenuItem();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    // -----------------------------------------
    // UI Support
    // -----------------------------------------

    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The Bound flags are set in onServiceConnected, while the Started flags are set as soon as a
     * bind is requested, so onStart does not bind twice while a connection is still pending.
     * onStop resets both pairs.
     */
    private boolean audioServiceBound;
    private boolean audioCacheBound;
    private boolean audioServiceStarted = false;
    private boolean audioCacheStarted = false;
    /**
     * Each ringtone group in onContextItemSelected acts only when its flag is true.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    /**
     * shareEnabled gates the Share entry of the row menu; shareMenuVisible keeps the share button
     * in the toolbar.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Flipped by progressUpdater on each run to alternate the time label between visible and
     * invisible.
     */
    private boolean timeBlinkOn = false;
    /**
     * Created during field initialization on the thread that constructs the activity, the main
     * thread, so posted runnables run there; showTrackInfo relies on this to touch dialogs from
     * task callbacks.
     */
    private final Handler handler = new Handler();
    private LocalBroadcastManager broadcastManager;
    /**
     * At most one scan is kept: every place that starts one cancels the previous task first.
     */
    private CacheStatusTask cacheStatusTask;
    /**
     * Set when the activity is being recreated for a configuration change.
     */
    private boolean configurationChanging;
    private View trackInfoView;
    private int toolbarColor;
    /**
     * Screen rotation recorded in onCreate; -1 until a display is found.
     */
    private int displayRotation = -1;

    /* package */ boolean showingTrackInfo;
    /* package */ TrackInfoTask trackInfoTask;
    /* package */ volatile String lastBadHtml;
    /* package */ AudioItem pendingInfoItem;

    /**
     * Static, so one checker serves every instance of this screen; isParentReachable passes it
     * this activity.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Static and true, so download entries are offered in the row menu for every downloadable
     * item.
     */
    private static boolean showDownloadActions = true;

    /**
     * Saves the first fully visible row and, with a playlist, its playback state name and current
     * index in this activity's private preferences; restoreScrollPosition reads listIndex back
     * from the same file.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            // NO_POSITION comes back when no row is completely visible, for example when only
            // partial rows show; 0 is stored then.
            int topPosition =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topPosition == RecyclerView.NO_POSITION)
                topPosition = 0;

            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                final SharedPreferences.Editor editor =
                        prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", topPosition);
                    if (playlist != null)
                    {
                        editor.putString("playerState",
                                playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before the refresh
                    // action goes on to rebuild the playlist.
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when audioService is set and holds this same playlist. Receivers and the prev and
     * next buttons use it to decide whether to act through the service or only on the local
     * playlist.
     */
    private boolean isCurrentPlaylistPlaying()
    {
        return (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Before Android 6.0 (M) there is no runtime check, so writing system settings counts as
     * allowed; from M on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings()
    {
        boolean canCheck = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canCheck = Settings.System.canWrite(this);
        return canCheck;
    }

    /**
     * Returns true when the phone type is anything but NONE, and also when no TelephonyManager is
     * available; setAsRingtoneOrSound uses it to refuse ringtones on devices without phone calls.
     */
    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Returns false whenever the cache service is unbound or the name is null or empty, so callers
     * treat those cases as a missing file; otherwise the service resolves the name to a path.
     */
    private boolean cachedFileExists(final String fileName)
    {
        final AudioCacheService audioCacheService = this.audioCacheService;
        return audioCacheService != null && fileName != null && fileName.length() > 0 &&
                new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Finds the label on first use and keeps it; does nothing if the layout has no such view.
     */
    private void setCurrentTimeText(final String text)
    {
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);

        if (timeCurrentView != null)
            timeCurrentView.setText(text);
    }

    /**
     * Builds share text as the title, then artist, album and formatted date in parentheses joined
     * by commas, then the URI. Example: title Ep 1, album Show, no artist or date gives Ep 1
     * (Show), a space and the URI. With no title only the URI is used, and with neither the
     * description is empty; the result is always wrapped in the listening_to string.
     */
    private String describeTrack(final AudioItem item)
    {
        String description = "";

        if (item != null && item.title != null && item.title.length() > 0)
        {
            final String artist = item.artist;
            final String album = item.album;
            final String date = item.date;
            final boolean gotArtist  = artist != null && artist.length() > 0;
            final boolean gotAlbum  = album != null && album.length() > 0;
            final boolean gotDate    = date != null && date.length() > 0;

            description = item.title;
            if (gotArtist || gotAlbum || gotDate)
            {
                description += " (";
                if (gotArtist)
                {
                    description += artist;
                    if (gotAlbum)
                        description += ", " + album;
                    if (gotDate)
                        description += ", " + DateUtils.formatDateTime(this,
                                DateParser.parse(date).getTime(),
                                DateUtils.FORMAT_SHOW_DATE
                                    | DateUtils.FORMAT_ABBREV_ALL);
                }
                else if (gotAlbum)
                {
                    description += album;
                    if (gotDate)
                        description += ", " + DateUtils.formatDateTime(this,
                                DateParser.parse(date).getTime(),
                                DateUtils.FORMAT_SHOW_DATE
                                    | DateUtils.FORMAT_ABBREV_ALL);
                }
                else if (gotDate)
                    description += DateUtils.formatDateTime(this,
                            DateParser.parse(date).getTime(),
                            DateUtils.FORMAT_SHOW_DATE
                                | DateUtils.FORMAT_ABBREV_ALL);

                description += ")";
            }

            if (description.length() > 0)
                description += " ";

            description += item.uri;
        }
        else if (item != null && item.uri != null &&
                item.uri.length() > 0)
            description = item.uri;

        return getString(R.string.listening_to, description);
    }

    /**
     * Remembers the request in the pending fields so the permission and settings callbacks can
     * finish it later. With storage permission granted it acts at once; otherwise it asks, showing
     * an explanation first when the system says one is due. The request code is the group number 1
     * to 3, which onRequestPermissionsResult maps back.
     */
    private void checkStoragePermissionAndSet(final int ringtoneTypeToSet,
                                              final int trackToSet)
    {
        pendingPermissionGroup = ringtoneTypeToSet;
        pendingPermissionItem = trackToSet;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show an explanation to the user before asking again
                final String explanation = getString(R.string.file_save_permission_request);
                // OK requests the permission with the pending group as request code; Cancel or
                // dismissing the dialog clears the pending request, so no later callback acts on
                // it.
                showConfirmDialog(explanation, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Podcast37938.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionGroup);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionGroup = -1;
                                        pendingPermissionItem = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingPermissionGroup = -1;
                                pendingPermissionItem = -1;
                            }
                        });
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(Podcast37938.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneTypeToSet);
            }
        }
        else
        {
            // Map the request code to the ringtone type
            int type = -1;
            // Groups map to ringtone types 1, 2 and 4 (group 3 becomes 4), the same mapping
            // onRequestPermissionsResult uses; getRingtoneTypeName accepts only those types. An
            // unknown group does nothing but still clears the pending fields.
            switch (ringtoneTypeToSet)
            {
                case 1:
                    type = 1;
                    break;
                case 2:
                    type = 2;
                    break;
                case 3:
                    type = 4;
                    break;
                default:
                    break;
            }
            if (type != -1)
                setAsRingtoneOrSound(trackToSet, type);
            pendingPermissionGroup = -1;
            pendingPermissionItem = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the stored JSON playlist, giving maxAge in
     * milliseconds; the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * handled by PlaylistManagerReceiver.
     */
    private void refreshPlaylist(final long maxAge)
    {
        final Intent loadIntent = new Intent
                ("com.mivorio.dev341420.app413745.Podcast37938.PlaylistManager.action.LOAD",
                        null, this, Podcast37938_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev341420.app413745.PlaylistManager.extra.FILENAME",
                "Podcast37938_playlist.json");
        loadIntent.putExtra("com.mivorio.dev341420.app413745.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(loadIntent);
    }

    /**
     * Called from the info task listeners when a fetch ends. The task and pending item are cleared
     * at once, so onSaveInstanceState will not restart the fetch; the dialog swap is posted to the
     * handler so it runs on the UI thread after the callback returns.
     */
    private void showTrackInfo(final AudioItem item, final StreamStats stats, final TrackInfo tags)
    {
        trackInfoTask = null;
        pendingInfoItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Dialog 3 is the progress dialog and 2 the info dialog, both built in
                    // onCreateDialog; removeDialog discards the progress dialog, so a later
                    // showDialog(3) builds and prepares a fresh one.
                    removeDialog(3);
                    setTrackInfo(item, stats, tags);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog fields from the item plus either stream statistics or tags. Statistics
     * count only when non-null and not the shared empty instance; for example, a song title Live
     * Set gives the item title, a blank line, then Live Set.
     */
    private void setTrackInfo(final AudioItem item, final StreamStats stats, final TrackInfo tags)
    {
        if (stats != null && stats != StreamStats.empty())
        {
            final String newLine = System.getProperty("line.separator");
            if (stats.getSongTitle().length() > 0)
                trackInfoTitle = item.title + newLine + newLine +
                        stats.getSongTitle();
            else
                trackInfoTitle = item.title;

            // Five lines: online or offline by whether status is non-zero, current and unique
            // listeners, peak listeners, maximum listeners and bitrate.
            trackInfoShoutcast =
                    getString((stats.status != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline)) + newLine +
                    getString(R.string.metadata_current_listeners,
                            stats.currentListeners, stats.uniqueListeners) + newLine +
                    getString(R.string.metadata_peak_listeners,
                            stats.peakListeners) + newLine +
                    getString(R.string.metadata_max_listeners,
                            stats.maxListeners) + newLine +
                    getString(R.string.metadata_bitrate,
                            stats.bitrate);
        }
        else
        {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        // Artist, album and year come from the tags; without tags they are cleared, so
        // onPrepareDialog hides those rows.
        trackInfoArtist = tags != null ? tags.artist : "";
        trackInfoAlbum = tags != null ? tags.album : "";
        trackInfoYear = tags != null ? tags.year : "";
        trackInfoDescription = item.description;
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument; back or
     * an outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog (final String prompt,
                                         final DialogInterface.OnClickListener listener,
                                         final DialogInterface.OnCancelListener cancelListener)
    {
        final android.support.v7.app.AlertDialog.Builder builder =
                new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(prompt)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);

        final Dialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * True for any non-null string other than lastBadHtml; onPrepareDialog uses it to skip the
     * stream statistics download for that URI.
     */
    private boolean isNewHtml(final String html)
    {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Shows an explanation and, on OK, opens the system screen where the user can let this app
     * modify system settings. Request code 50 brings the user back to onActivityResult, which
     * resumes the pending ringtone request with the storage permission check.
     */
    private void requestWriteSettingsPermission(final int ringtoneTypeToSet,
                                                final int trackToSet)
    {
        pendingPermissionGroup = ringtoneTypeToSet;
        pendingPermissionItem = trackToSet;
        final String explanation = getString(R.string.write_settings_permission_request);
        showConfirmDialog(
                explanation,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent settingsIntent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                settingsIntent.setData(Uri.parse("package:com.mivorio.dev341420.app413745"));
                                startActivityForResult(settingsIntent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionGroup = -1;
                                pendingPermissionItem = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionGroup = -1;
                        pendingPermissionItem = -1;
                    }
                });
    }

    /**
     * Hands newPlaylist to the audio service while keeping the service's place. If the service
     * holds a different playlist, nothing is handed over. If it holds another version of this
     * playlist, its current track is carried over, by index or by search, and its playback state
     * copied before the service receives newPlaylist.
     */
    private void syncWithService(final Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            final Playlist currentPlaying = audioService.getPlaylist();
            if (currentPlaying != null)
            {
                Playlist.validate();
                // The comparison is against the playlist field; both callers assign newPlaylist to
                // that field before calling, so the two are the same object here.
                if (!currentPlaying.isEqualTo(playlist))
                {
                    if (!currentPlaying.isSamePlaylist(newPlaylist))
                        return;

                    int currTrack = currentPlaying.getCurrentIndex();
                    // Example: the service is on index 3, but the refreshed list gained an episode
                    // at the top; index 3 no longer holds the playing item, so it is found again
                    // by equality or by URI, say at index 4.
                    if (currTrack == -1 || !AudioItem.isSame(
                            currentPlaying.getItem(currTrack),
                            audioService.getCurrentItem()))
                    {
                        final AudioItem currentItem =
                                audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            currTrack = newPlaylist.indexOf(currentItem);
                            if (currTrack == -1)
                                currTrack = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                            currTrack = -1;
                    }
                    // An index of -1 or out of range leaves newPlaylist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(currTrack))
                        newPlaylist.setCurrentIndex(currTrack);
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Applies a repeat mode to the service and this playlist, stores it under REPEAT_MODE in a
     * shared preferences file, and shows message if it is non-empty. One Toast is reused, so
     * repeated taps replace its text instead of queueing new toasts.
     */
    private void setRepeatMode(final Playlist.RepeatMode newMode, final String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(newMode);
        if (playlist != null)
            playlist.repeatMode = newMode;

        final SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev341420.app413745.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            if (message != null && message.length() > 0)
            {
                if (toast == null)
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                if (toast != null)
                {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * Keeps text for onSaveInstanceState and shows it in the track title view, which is looked up
     * again when null because playTrack and onStop drop the reference.
     */
    private void setStatusText(final String text)
    {
        statusText = text;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * Makes newIndex current, gives this playlist to the service and starts playback there with a
     * play intent. The row comes from the adapter, which must be a PlaylistAdapter2; with no item
     * at that index nothing is sent. A saved progress of 0 or more is passed as SEEK_TO, so
     * playback resumes where the listener stopped.
     */
    private void playTrack(final int newIndex)
    {
        if (playlist != null)
            playlist.setCurrentIndex(newIndex);

        final PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
        final AudioItem oldItem = adapter != null ? (AudioItem) adapter.getItem(newIndex) : null;
        if (oldItem != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setUseCache(true);

                final Intent playIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev341420.app413745.extra.TRACK_INDEX", newIndex);
                if (audioCacheService != null)
                {
                    final int progress =
                            audioCacheService.getProgress(oldItem.uri);
                    if (progress >= 0)
                        playIntent.putExtra("com.mivorio.dev341420.app413745.extra.SEEK_TO", progress);
                }

                startService(playIntent);

                trackTitleView = null;

                // If the service is not bound yet, it is bound with the same intent;
                // onServiceConnected then completes the setup.
                if (!audioServiceBound)
                {
                    audioServiceStarted = true;
                    bindService(playIntent, audioServiceConnection, BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid row, not a live stream, and
     * telephony for ringtone type 1, each failure with its own toast. Otherwise the item, the
     * playlist folder and the type are sent to SetRingtoneService.
     */
    private void setAsRingtoneOrSound(final int selectedTrack, final int ringtoneType)
    {
        if (!(externalStorageMounted()))
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
        else if (playlist != null)
        {
            AudioItem selectedItem = null;
            if (playlist.isValidIndex(selectedTrack))
                selectedItem = playlist.getItem(selectedTrack);

            if (selectedItem != null)
            {
                if (selectedItem.type.isLiveStream())
                {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }

                if (!hasTelephony() && ringtoneType == 1)
                {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }
                // Set up the intent to start the set ringtone service
                final Intent setRingtoneIntent =
                        new Intent(this, SetRingtoneService.class);
                setRingtoneIntent.putExtra("com.mivorio.dev341420.app413745.SetRingtoneService.AUDIO_ITEM", selectedItem);
                setRingtoneIntent.putExtra("com.mivorio.dev341420.app413745.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                setRingtoneIntent.putExtra("com.mivorio.dev341420.app413745.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(setRingtoneIntent);
            }
            else
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps ringtone type 1, 2 or 4 to its display name for toasts; any other value throws
     * IllegalArgumentException, so callers must pass the mapped type, not group 3.
     */
    private String getRingtoneTypeName(final int type)
    {
        int result = R.string.ringtone;
        switch (type)
        {
            case 1:
                result = R.string.ringtone;
                break;

            case 2:
                result = R.string.notification_sound;
                break;

            case 4:
                result = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(result);
    }

    /**
     * Returns the shuffle mode for new playlists. result starts as SEQUENTIAL, and the fallback to
     * the playlist and then the service is taken only when it is null.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode result = Playlist.ShuffleMode.SEQUENTIAL;
        if (result == null)
        {
            if (playlist != null)
                result = playlist.shuffleMode;
            else if (audioService != null)
                result = audioService.getShuffleMode();
            else
                result = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return result;
    }

    /**
     * Lower-cases the activity type and appends _event, giving podcast_event.
     */
    private static String getAnalyticsEventName()
    {
        return ("Podcast".toLowerCase() + "_event");
    }

    // -----------------------------------------
    // Overrides
    // -----------------------------------------

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Scrolls to the row saved as listIndex by savePlaybackState, or to 0 when none was saved.
     */
    private void restoreScrollPosition()
    {
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            final int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Inflates the list menu. Share is pinned to the toolbar with an icon when shareMenuVisible,
     * else removed. The refresh entry exists only when needsRefresh; its reference is kept so the
     * spinner can be set, and a refresh started before the menu existed (progressVisible) shows
     * its spinner now.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareMenuVisible)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        if (needsRefresh)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressVisible)
                showRefreshMenuItem();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return (super.onCreateOptionsMenu(inflater, menu, true));
    }

    /**
     * Handles toolbar actions; anything not marked handled goes to the superclass. The repeat
     * entries count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        final int itemId = item.getItemId();
        boolean handled = false;

        switch (itemId)
        {
            case R.id.refresh:
                // The list position is saved before the playlist is rebuilt, so
                // restoreScrollPosition can return to it when the adapter is set up again.
                savePlaybackState();
                refreshPlaylistFromResources();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.preferences:
            {
                Intent i = new Intent(this, PodcastPreferences.class);
                startActivity(i);
                handled = true;
                break;
            }

            case R.id.stop:
            {
                if (audioService != null)
                {
                    final Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            }

            case R.id.share:
            {
                String shareText = "";
                // Share text prefers the service's now-playing text, skipped when it equals the
                // no_track string, followed by the current item's URI; next a description of this
                // playlist's current row; last a generic line with the activity name.
                if (audioService != null && audioService.hasTrack())
                {
                    // Include the current track
                    final String currentTrack = audioService.getNowPlayingText();
                    if (currentTrack != null && currentTrack.length() > 0 &&
                            !currentTrack.equals(getString(R.string.no_track)))
                        shareText = getString(R.string.listening_to, currentTrack);

                    // Include the current track URL
                    final AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null)
                    {
                        if (shareText.length() > 0)
                            shareText += " ";
                        shareText += currentItem.uri;
                    }

                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    shareText = describeTrack(playlist.getCurrentItem());
                }

                if (shareText.length() == 0)
                {
                    shareText =
                            getString(R.string.listening_to,
                                    ResourceUtil.getActivityName(this, accentColor));
                }

                {
                    Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                    startActivity(shareIntent);
                }
                handled = true;
                break;
            }

            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case R.id.shuffle_mode_off:
            {
                final Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }

            case R.id.shuffle_mode_on:
            {
                final Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }

            case R.id.goto_current_track:
            {
                // The episode screen opens only when the service plays this playlist and it has a
                // current index. The playlist is published through the manager's static field
                // because the intent carries only the index.
                if (playlist != null && audioService != null)
                {
                    final boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    final int currentTrack = playlist.getCurrentIndex();
                    if (isPlaying && currentTrack != -1)
                    {
                        Intent detailIntent = new Intent(this, Podcast37938_Episode.class);
                        detailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        detailIntent.putExtra("TRACK_INDEX", currentTrack);
                        Podcast37938_PlaylistManager.setCurrentPlaylist(playlist);

                        startActivity(detailIntent);
                    }
                    else
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                else
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            default:
            {
                break;
            }
        }

        return (handled || super.onOptionsItemSelected(item));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Shows the go-to-current-track entry under the same condition that action checks, so it
        // is hidden when nothing of this playlist is playing.
        final MenuItem currentTrack = menu.findItem(R.id.goto_current_track);

        if (currentTrack != null)
        {
            boolean enable = false;
            if (playlist != null && audioService != null)
            {
                final boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                final int theCurrentTrack = playlist.getCurrentIndex();
                if (isPlaying && theCurrentTrack != -1)
                    enable = true;
            }

            currentTrack.setVisible(enable);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onSaveInstanceState(final Bundle outState)
    {
        // Saves what onCreate needs to rebuild the screen: a pending info fetch, the info dialog
        // state with its texts and scroll offset, the refresh flags and the status line. Key
        // strings must match the reads in onCreate.
        super.onSaveInstanceState(outState);

        if (pendingInfoItem != null)
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog view only while it is open; otherwise no
        // offset is written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressVisible);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    // When the popup menu is about to be displayed.
    @Override
    public void onCreateItemContextMenu(final ContextMenu menu, final int position)
    {
        // Each entry's group id names the action and its item id is the row position, which
        // onContextItemSelected decodes. Rows outside the playlist get no menu at all.
        if (playlist == null || !playlist.isValidIndex(position))
            return;

        final AudioItem item = playlist.getItem(position);
        if (item != null)
            menu.setHeaderTitle(item.title);
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Playback and download entries need the cache service; without it only Share can appear.
        if (audioCacheService != null)
        {
            boolean playingThis = false;

            // Remote rows not yet downloaded get download and streaming entries; local, file or
            // already downloaded rows take the else branch with play and delete entries.
            if (item != null && item.isRemote() && !item.isLocalFile() &&
                    !audioCacheService.isDownloaded(item.uri))
            {
                // Item looks downloadable, and is not already available.
                if (showDownloadActions)
                {
                    // Offer downloading unless the item is already queued, downloading, downloaded or playing.
                    final CacheItem.CacheState cacheState =
                            (audioCacheService != null ?
                                    audioCacheService.getStatus(item.uri) : CacheItem.CacheState.NONE);
                    // canQueue is true when the item is already queued, downloading, downloaded or
                    // playing; downloads are offered only otherwise, and Download and Play also
                    // not while it streams.
                    final boolean canQueue = cacheState == CacheItem.CacheState.QUEUED ||
                            cacheState == CacheItem.CacheState.DOWNLOADING ||
                            cacheState == CacheItem.CacheState.DOWNLOADED ||
                            cacheState == CacheItem.CacheState.PLAYING;
                    final boolean canDownload = audioCacheService != null && !canQueue;
                    if (canDownload)
                    {
                        if (audioCacheService.getStatus(item.uri) !=
                                CacheItem.CacheState.STREAMING)
                        {
                            menu.add(11, position, 0,
                                    R.string.audio_context_menu_download_and_play);
                        }

                        menu.add(12, position, 0,
                                R.string.audio_context_menu_download);
                    }
                }

                final boolean canCancel =
                        (audioCacheService != null &&
                                audioCacheService.getStatus(item.uri) ==
                                        CacheItem.CacheState.DOWNLOADING);
                if (canCancel)
                    menu.add(13, position, 0,
                            R.string.audio_context_menu_cancel_download);

                final CacheItem.CacheState cacheState =
                        (audioCacheService != null ? audioCacheService.
                                getStatus(item.uri) : CacheItem.CacheState.NONE);
                // Stream is offered unless the item is already streaming, downloading, downloaded
                // or playing.
                final boolean canStream = audioCacheService != null &&
                        cacheState != CacheItem.CacheState.STREAMING &&
                        cacheState != CacheItem.CacheState.DOWNLOADING &&
                        cacheState != CacheItem.CacheState.DOWNLOADED &&
                        cacheState != CacheItem.CacheState.PLAYING;
                if (canStream)
                {
                    menu.add(14, position, 0,
                            R.string.audio_context_menu_stream);
                }

                // A row counts as playing only when the service holds this playlist and the row is
                // its current index.
                playingThis = (audioService != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position));
                if (playingThis && audioService.isPlaying())
                {
                    menu.add(16, position, 0,
                            R.string.audio_context_menu_pause);
                }

                if (playingThis && (audioService.isPlaying() || audioService.isPaused()))
                {
                    menu.add(17, position, 0,
                            R.string.audio_context_menu_stop);
                    // Rewind appears once the playing row has moved past 0; for other rows it
                    // appears when the cache holds saved progress above 0.
                    if (audioService != null && audioService.getPosition() > 0)
                        menu.add(18, position, 0,
                                R.string.audio_context_menu_rewind);
                }
                else
                {
                    final int progress =
                            audioCacheService.getProgress(item.uri);
                    if (progress > 0)
                        menu.add(18, position, 0,
                                R.string.audio_context_menu_rewind);
                }
            }
            else
            {
                playingThis = (audioService != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position));
                // For these rows the menu goes by the playlist's stored playbackState, which
                // syncWithService copies from the service.
                final AudioService.PlaybackState bestState =
                        playlist.playbackState;
                // Play is offered unless this row is already playing; Pause while playing or
                // preparing; Stop unless stopped.
                if (!playingThis || bestState != AudioService.PlaybackState.Playing)
                {
                    menu.add(15, position, 0,
                            R.string.audio_context_menu_play);
                }

                if (playingThis)
                {
                    if (bestState == AudioService.PlaybackState.Playing ||
                            bestState == AudioService.PlaybackState.Preparing)
                        menu.add(16, position, 0,
                                R.string.audio_context_menu_pause);
                    if (bestState != AudioService.PlaybackState.Stopped)
                        menu.add(17, position, 0,
                                R.string.audio_context_menu_stop);
                    if (audioService != null && audioService.getPosition() > 0)
                        menu.add(18, position, 0,
                                R.string.audio_context_menu_rewind);
                }
                else
                {
                    final int progress =
                            audioCacheService.getProgress(item.uri);
                    if (progress > 0)
                        menu.add(18, position, 0,
                                R.string.audio_context_menu_rewind);
                }

                // Delete appears only for rows whose file is in the cache.
                if (item != null && audioCacheService.isDownloaded(item.uri))
                    menu.add(19, position, 0,
                            R.string.audio_context_menu_delete);
            }
        }

        if (shareEnabled)
            menu.add(4, position, 0,
                    R.string.audio_context_menu_share);
    }

    private static boolean externalStorageMounted()
    {
        // Environment reports MEDIA_MOUNTED only when shared storage is readable and writable.
        return (Environment.MEDIA_MOUNTED.equals
                (Environment.getExternalStorageState()));
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().
                getStringArray(R.array.activity_000_classes);
    }

    // Called when the user acts upon a popup menu item.
    @Override
    public boolean onContextItemSelected(final MenuItem item)
    {
        // Item ids are row positions set in onCreateItemContextMenu; -1 is not a row and goes to
        // the superclass, as do unknown groups.
        final int position = item.getItemId();
        if (position == -1)
            return super.onContextItemSelected(item);

        final int groupId = item.getGroupId();
        boolean playingThis = false;
        Intent playbackActionIntent = null;

        // Pause and Stop only build an intent inside the switch; it is started after the switch
        // ends.
        switch (groupId)
        {
            // Show track info
            case 6:
            {
                // The item is stored and showDialog(3) shows the progress dialog, whose
                // onPrepareDialog starts the fetch for it.
                AudioItem infoItem = playlist != null ? playlist.getItem(position) : null;
                if (infoItem != null)
                {
                    pendingInfoItem = infoItem;
                    showDialog(3);
                }
                break;
            }

            // Set as ringtone
            case 1:
            {
                // Each ringtone group runs only when its flag allows it; without write-settings
                // access the user is first sent to the system screen, and the storage permission
                // is checked after that.
                if (canSetRingtone)
                {
                    if (canWriteSettings())
                        checkStoragePermissionAndSet(1, position);
                    else
                        requestWriteSettingsPermission(1, position);
                }

                break;
            }

            // Set as notification sound
            case 2:
            {
                if (canSetNotification)
                {
                    if (canWriteSettings())
                        checkStoragePermissionAndSet(2, position);
                    else
                        requestWriteSettingsPermission(2, position);
                }

                break;
            }

            // Set as alarm sound
            case 3:
            {
                if (canSetAlarm)
                {
                    if (canWriteSettings())
                        checkStoragePermissionAndSet(3, position);
                    else
                        requestWriteSettingsPermission(3, position);
                }

                break;
            }

            // Share
            case 4:
            {
                if (shareEnabled)
                {
                    Intent shareIntent = null;

                    if (playlist != null)
                    {
                        final AudioItem shareItem = playlist.getItem(position);
                        if (shareItem != null)
                        {
                            String shareTarget = describeTrack(shareItem);
                            if (shareTarget.length() == 0)
                            {
                                shareTarget = getString(R.string.listening_to,
                                        ResourceUtil.getActivityName(this, accentColor));
                            }

                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareTarget);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();

                    if (shareIntent != null)
                        startActivity(shareIntent);
                }
                break;
            }

            // Download and play
            case 11:
            {
                if (playlist != null)
                {
                    AudioItem downloadItem = playlist.getItem(position);
                    if (downloadItem != null && downloadItem.isRemote() &&
                            !downloadItem.type.isLiveStream())
                    {
                        // A fresh request code for this PendingIntent keeps it from matching an
                        // older one for another row, since PendingIntent matching ignores extras.
                        final int requestCode = RequestCodes.next();
                        final PendingIntent autoPlayIntent =
                                createPlayPendingIntent(this, playlist, position,
                                        downloadItem.title, requestCode);
                        if (autoPlayIntent != null)
                        {
                            // With the cache service bound the download starts directly; otherwise
                            // a DOWNLOAD intent with the same URI and auto-play extras starts the
                            // service and hands it autoPlayIntent.
                            if (audioCacheService != null)
                                audioCacheService.startDownload(downloadItem.uri,
                                        false, true, autoPlayIntent);
                            else
                            {
                                final Intent downloadIntent = new Intent
                                        ("com.mivorio.dev341420.app413745.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                downloadIntent.putExtra(
                                        "com.mivorio.dev341420.app413745.extra.FROM_URI",
                                        downloadItem.uri);
                                downloadIntent.putExtra(
                                        "com.mivorio.dev341420.app413745.extra.AUTOPLAY",
                                        true);
                                downloadIntent.
                                        putExtra("com.mivorio.dev341420.app413745.extra.AUTOPLAY_INTENT",
                                                autoPlayIntent
                                        );
                                startService(downloadIntent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }

                break;
            }

            // Queue download
            case 12:
            {
                if (playlist != null)
                {
                    AudioItem queueItem = playlist.getItem(position);
                    if (queueItem != null && queueItem.isRemote() &&
                            !queueItem.type.isLiveStream())
                    {
                        Intent downloadIntent = null;
                        // Queued without auto-play, either directly on the bound service or
                        // through a DOWNLOAD intent when it is unbound.
                        if (audioCacheService != null)
                        {
                            audioCacheService.downloadWithAutoplay(queueItem.uri,
                                    false);
                        }
                        else
                        {
                            downloadIntent =
                                    new Intent("com.mivorio.dev341420.app413745.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev341420.app413745.extra.FROM_URI",
                                    queueItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev341420.app413745.extra.AUTOPLAY",
                                    false);
                            startService(downloadIntent);
                        }
                    }
                }

                break;
            }

            // Cancel download
            case 13:
            {
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem cancelItem = playlist.getItem(position);
                    if (cancelItem != null)
                        audioCacheService.cancelDownload(cancelItem.uri);
                }

                break;
            }

            // Stream / play
            case 14:
            case 15:
            {
                // Stream and Play both go through playTrack, which starts the service at this row.
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }

            // Pause
            case 16:
            {
                // Pause and Stop act only on the row the service is playing from this playlist; on
                // any other row they do nothing.
                playingThis = (audioService != null &&
                        playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position));
                if (playingThis)
                {
                    audioService.playerType = 2;
                    audioService.setUseCache(true);
                    playbackActionIntent =
                            new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                }

                break;
            }

            // Stop
            case 17:
            {
                playingThis = (audioService != null &&
                        playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position));
                if (playingThis)
                {
                    audioService.playerType = 2;
                    audioService.setUseCache(true);
                    playbackActionIntent =
                            new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                }

                break;
            }

            // Rewind
            case 18:
            {
                // Rewind seeks the playing row to 0 and clears saved progress for its URI, so the
                // next play starts at the beginning; for other rows only the saved progress is
                // cleared, and only with the cache service bound.
                if (audioService != null && playlist != null)
                {
                    playingThis = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position);
                    boolean updateListView = false;
                    if (playingThis)
                    {
                        audioService.playerType = 2;
                        audioService.setUseCache(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setProgress2
                                    (playlist.getUri(position), 0);
                        updateListView = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress2
                                (playlist.getUri(position), 0);
                        updateListView = true;
                    }

                    if (updateListView)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }

                break;
            }

            // Delete download
            case 19:
            {
                if (playlist != null)
                {
                    AudioItem deleteItem = playlist.getItem(position);
                    if (deleteItem != null)
                    {
                        // Deletes through the bound service, or through a DELETE intent when it is
                        // unbound; the DELETED broadcast then shows the toast.
                        if (audioCacheService == null)
                        {
                            final Intent deleteIntent =
                                    new Intent("com.mivorio.dev341420.app413745.AudioCache.action.DELETE",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev341420.app413745.extra.FROM_URI",
                                    deleteItem.uri);
                            startService(deleteIntent);
                        }
                        else
                            audioCacheService.deleteCache(deleteItem.uri);
                    }
                }

                break;
            }

            default:
                return super.onContextItemSelected(item);
        }

        if (playbackActionIntent != null)
            startService(playbackActionIntent);

        return true;
    }

    /**
     * Creates the adapter on the first call, otherwise points the existing one at the current
     * playlist and cache service; then restores the scroll and handles pending autoplay. A
     * requested track, or track 0 for startPlaybackOnLoad, plays only when the service is stopped,
     * or paused on a different playlist, so a list that is playing is left alone.
     */
    private void setupAdapter()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter2
                    (
                            this, this, this, playlist,
                            audioCacheService, R.layout.podcast_list_row_podcast37938
                    ));
        }
        else
        {
            final PlaylistAdapter2 adapter = (PlaylistAdapter2)
                            recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null)
                    adapter.setCacheSource(audioCacheService);
            }
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                final boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playing))
                    playTrack(autoPlayTrack);

                // autoPlayTrack is consumed once tried, so a later rebuild does not play it again.
                autoPlayTrack = -1;
            }
            else if (startPlaybackOnLoad)
            {
                final boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playing))
                    playTrack(0);
            }

            // Cleared whenever a playlist and a service are present, even if nothing was played.
            startPlaybackOnLoad = false;
        }
    }

    /**
     * Installs a base playlist with this screen's folder, modes and detail class as the manager's
     * current playlist, then asks the manager to expand it from the track resource arrays and save
     * the result to the JSON file. The spinner starts at once; PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status stops it.
     */
    private void refreshPlaylistFromResources()
    {
        Intent expandIntent = new Intent("com.mivorio.dev341420.app413745.Podcast37938.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Podcast37938_PlaylistManager.class);
        Playlist.PlaylistBuilder plBuilder =
            new Playlist.PlaylistBuilder(Podcast37938.this);
        plBuilder.folder = "Podcast37938/podcast_playlist_16";
        plBuilder.expandMode = Playlist.ExpandMode.MANUAL;
        plBuilder.shuffleMode = getShuffleMode();
        plBuilder.repeatMode = Playlist.RepeatMode.OFF;
        plBuilder.className = "com.mivorio.dev341420.app413745.Podcast37938_Episode";
        Podcast37938_PlaylistManager.setCurrentPlaylist(plBuilder.build());
        expandIntent.putExtra("com.mivorio.dev341420.app413745.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast37938_track_files);
        expandIntent.putExtra("com.mivorio.dev341420.app413745.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast37938_track_titles);
        expandIntent.putExtra("com.mivorio.dev341420.app413745.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast37938_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev341420.app413745.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast37938_track_types);
        expandIntent.putExtra("com.mivorio.dev341420.app413745.PlaylistManager.extra.FILENAME",
                "Podcast37938_playlist.json");
        expandIntent.putExtra("com.mivorio.dev341420.app413745.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(expandIntent);
        showRefreshMenuItem();
    }

    private void showRefreshMenuItem()
    {
        // Sets the spinner when the menu item exists; otherwise progressVisible records that it
        // should start once onCreateOptionsMenu creates the item.
        boolean startProgress = true;
        if (refreshMenuItem != null)
        {
            startProgress = false;
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
        }

        progressVisible = startProgress;
    }

    private void hideRefreshMenuItem()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        progressVisible = false;
    }

    private void savePlaylist()
    {
        // The manager reads the playlist from its static current playlist, so that is set before
        // starting the SAVE intent, which carries only the file name.
        final Intent saveIntent =
            new Intent("com.mivorio.dev341420.app413745.Podcast37938.PlaylistManager.action.SAVE", null, this,
                    Podcast37938_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev341420.app413745.PlaylistManager.extra.FILENAME", "Podcast37938_playlist.json");

        Podcast37938_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    // -----------------------------------------
    // Manifest-declared callbacks
    // -----------------------------------------

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(final View v)
    {
        // Handles the player buttons. Play hands this playlist to the service and starts the
        // current row, or row 0 without a playlist. Prev and next go to the service when it plays
        // this playlist; otherwise they only move the playlist's current index and redraw.
        if (v == null)
            return;

        final int id = v.getId();

        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(this.playlist);
                audioService.playerType = 2;

                final Intent playIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev341420.app413745.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.mivorio.dev341420.app413745.extra.PLAYER_TYPE", 2);
                startService(playIntent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                final Intent pauseIntent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(pauseIntent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                final Intent stopIntent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(stopIntent);
            }
        }
        else if (id == R.id.prev)
        {
            if (isCurrentPlaylistPlaying())
            {
                final Intent prevIntent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                startService(prevIntent);
            }
            else if (playlist != null)
            {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            if (isCurrentPlaylistPlaying())
            {
                final Intent nextIntent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(nextIntent);
            }
            else if (playlist != null)
            {
                playlist.next(Playlist.AdvanceMode.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            final Playlist.ShuffleMode newMode;
            final String newModeName;
            final Playlist.ShuffleMode currentMode = getShuffleMode();
            if (currentMode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                newMode = Playlist.ShuffleMode.SHUFFLE;
                newModeName = getString(R.string.audio_shuffle_is_on);
            }
            else
            {
                newMode = Playlist.ShuffleMode.SEQUENTIAL;
                newModeName = getString(R.string.audio_shuffle_is_off);
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            final Playlist.RepeatMode newMode;
            final String newModeName;
            Playlist.RepeatMode currentMode = Playlist.RepeatMode.OFF;
            // Each case chooses the mode after currentMode in the order OFF, ONE_TRACK,
            // ALL_TRACKS, OFF, together with its toast text.
            switch (currentMode)
            {
                case OFF:
                    newMode = Playlist.RepeatMode.ONE_TRACK;
                    newModeName = getString(R.string.repeating_current_song);
                    break;

                case ONE_TRACK:
                    newMode = Playlist.RepeatMode.ALL_TRACKS;
                    newModeName = getString(R.string.repeating_all_songs);
                    break;

                case ALL_TRACKS:
                    newMode = Playlist.RepeatMode.OFF;
                    newModeName = getString(R.string.repeat_is_off);
                    break;

                default:
                    return;
            }

            setRepeatMode(newMode, newModeName);
        }
    }

    @Override
    public void onDelayedAdLoad()
    {
        // Reloads the content ad into the same layout onCreate used.
        super.onDelayedAdLoad();
        AdLoader.loadContentAd(this,
                (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(final ComponentName className,
                                       final IBinder boundService)
        {
            // The binder exposes the service through serviceRef. audioService stays set after a
            // disconnect; only the bound flag is cleared.
            audioService = (AudioService) ((ServiceBinder) boundService).serviceRef.get();
            audioServiceBound = true;

            // Adopt the service's playlist if it is the same one; otherwise
            // hand ours to the service only if it has none.
            if (playlist != null && audioService != null)
            {
                final Playlist boundPlaylist = audioService.getPlaylist();

                if (boundPlaylist == null || boundPlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setUseCache(true);
                }
                else if (playlist.isSamePlaylist(boundPlaylist))
                {
                    playlist = boundPlaylist;
                    audioService.playerType = 2;
                    audioService.setUseCache(true);
                    final PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(boundPlaylist);
                }

                // A new scan runs now that playback state is known, replacing any scan started
                // before the connection.
                if (cacheStatusTask != null) cacheStatusTask.cancel(true);
                cacheStatusTask = new CacheStatusTask();
                if (cacheStatusTask != null)
                    cacheStatusTask.execute();

                // A row requested by the launching intent wins over startPlaybackOnLoad; both are
                // consumed here, so setupAdapter will not play them again.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlaybackOnLoad = false;
                }
                else if (startPlaybackOnLoad)
                {
                    playTrack(0);
                    startPlaybackOnLoad = false;
                }

            }

            // Rebuilds the menu so the go-to-current-track entry reflects the service.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(final ComponentName componentName)
        {
            audioServiceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(final ComponentName className,
                                       final IBinder boundService)
        {
            // Selects the shared cache file and merges this screen's file into it;
            // AudioCacheServiceReceiver rescans when a LOADED broadcast names either file.
            audioCacheService = (AudioCacheService) ((ServiceBinder) boundService).serviceRef.get();
            audioCacheBound = true;
            audioCacheService.setActiveCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast37938_cache.dat");

            if (audioService != null && playlist != null && playlist.
                    isSamePlaylist(audioService.getPlaylist()))
                audioService.setUseCache(true);

            final PlaylistAdapter2 adapter = (PlaylistAdapter2)
                            recyclerView.getAdapter();
            if (adapter != null)
                adapter.setCacheSource(audioCacheService);

            if (cacheStatusTask != null) cacheStatusTask.cancel(true);
            cacheStatusTask = new CacheStatusTask();
            if (cacheStatusTask != null)
                cacheStatusTask.execute();
        }

        @Override
        public void onServiceDisconnected(final ComponentName componentName)
        {
            audioCacheBound = false;
            // Drops the adapter's cache source so rows stop reading from a service that has gone.
            cacheTaskHolder = null;
            final PlaylistAdapter2 adapter = (PlaylistAdapter2)
                    recyclerView.getAdapter();
            if (adapter != null)
                adapter.setCacheSource((CacheSource) null);
        }
    };

    // RecyclerView and LayoutManager instances
    protected RecyclerView recyclerView;
    /**
     * Used by savePlaybackState and restoreScrollPosition to read and set the top row.
     */
    protected LinearLayoutManager layoutManager;

    // Menu indicators and buttons
    private MenuItem refreshMenuItem;
    /**
     * progressVisible means a refresh spinner is wanted but the menu item did not exist yet;
     * needsRefresh keeps the refresh entry in the menu for expandable playlists. Both are saved
     * and restored with the instance state.
     */
    private boolean progressVisible;
    private boolean needsRefresh;

    /* package */ boolean showingTrackInfoUnused;

    private Playlist playlist;
    private boolean playlistExpandable;
    /**
     * startPlaybackOnLoad asks setup to play track 0; onCreate reads it from the intent and then
     * sets it to false.
     */
    private boolean startPlaybackOnLoad;

    // Used when we want to start playback after a list/matrix view activity launch
    private int autoPlayTrack = -1;

    private SeekBar seekBar;
    private TextView timeCurrentView;
    /**
     * Each run flips the current-time label between visible and invisible; how often it runs is up
     * to BlinkTimer.
     */
    private final BlinkTimer progressUpdater = new BlinkTimer(
            new Runnable()
            {
                @Override
                public void run()
                {
                    if (timeCurrentView != null)
                    {
                        timeCurrentView.setVisibility(timeBlinkOn ?
                                View.VISIBLE : View.INVISIBLE);
                        timeBlinkOn = !timeBlinkOn;
                    }
                }
            });

    /**
     * Shows the service position once and posts itself again 1000 ms later only while playing, so
     * the loop ends on pause or stop. A position of -1 shows 0:00.
     */
    private final Runnable seekBarUpdater =
            new Runnable()
            {
                @Override
                public void run()
                {
                    if (audioService != null)
                    {
                        if (seekBar != null)
                        {
                            final int seekPosition = audioService.getPosition();
                            if (seekPosition != -1)
                            {
                                seekBar.setProgress(seekPosition);
                                setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
                            }
                            else
                            {
                                seekBar.setProgress(seekPosition);
                                setCurrentTimeText("0:00");
                            }

                            if (audioService.isPlaying())
                                seekBar.postDelayed(seekBarUpdater, 1000);
                        }
                    }
                }
            };

    /**
     * Wraps the play intent in a service PendingIntent. With flags 0 an existing PendingIntent
     * with the same action, component and request code is returned with its old extras, so callers
     * pass a new code from RequestCodes.next for each use.
     */
    static PendingIntent createPlayPendingIntent(final Context context,
                                                         final Playlist playlist,
                                                         final int track,
                                                         final String title,
                                                         final int requestCode)
    {
        return PendingIntent.getService(context, requestCode, createPlayIntent(context, playlist,
                track, title), 0);
    }

    /**
     * Builds the PLAY intent for AudioService: row index, player type 2, the playlist id when
     * there is a playlist, the manager's action prefix and a non-empty title. It also embeds a
     * PendingIntent for the manager's load intent on the JSON playlist file, which the service can
     * fire to get the playlist loaded.
     */
    private static Intent createPlayIntent(final Context context, final Playlist playlist,
                                                 final int track, final String title)
    {
        final Intent playIntent = new Intent
                ("com.mivorio.dev341420.app413745.audio.action.PLAY", null, context, AudioService.class);
        playIntent.putExtra("com.mivorio.dev341420.app413745.extra.TRACK_INDEX", track);
        playIntent.putExtra("com.mivorio.dev341420.app413745.extra.PLAYER_TYPE", 2);
        if (playlist != null)
            playIntent.putExtra("com.mivorio.dev341420.app413745.extra.PLAYLIST_ID", playlist.id);

        playIntent.putExtra("com.mivorio.dev341420.app413745.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast37938_PlaylistManager.getActionPrefix());

        if (title != null && !title.isEmpty())
            playIntent.putExtra("com.mivorio.dev341420.app413745.extra.TITLE", title);

        final Intent loadIntent = Podcast37938_PlaylistManager.
                createLoadIntent(context, "Podcast37938_playlist.json");

        final PendingIntent loadPendingIntent = PendingIntent.getService
                (context, RequestCodes.next(), loadIntent, 0);
        playIntent.putExtra("com.mivorio.dev341420.app413745.extra.PLAYLIST_LOAD_INTENT",
                loadPendingIntent);

        return playIntent;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override public void onItemClick(int position)
    {
        // Opens the episode screen for the tapped row; negative positions are ignored. The
        // playlist goes through the manager's static field since the intent holds only the index,
        // and the launch goes through the interstitial ad helper.
        if (position < 0)
            return;

        Intent itemIntent = new Intent
            (this, Podcast37938_Episode.class);
        itemIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        itemIntent.putExtra("TRACK_INDEX", position);
        Podcast37938_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.launchWithInterstitial(this, new ActivityLauncher
            (this, itemIntent));
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getResources().getString(R.string.Podcast37938_activity_title);
    }

    @Override
    public void onActivityResult(int requestCode,
                                 int resultCode,
                                 Intent data)
    {
        // Returning from the system "modify system settings" screen
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingPermissionGroup != -1 && pendingPermissionItem != -1)
                    checkStoragePermissionAndSet(pendingPermissionGroup,
                            pendingPermissionItem);
            }
            else
            {
                pendingPermissionGroup = -1;
                pendingPermissionItem = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    // -----------------------------------------
    // Instance initialization...
    // -----------------------------------------

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        // Sets up the list, restores saved state, reads launch extras and then gets a playlist:
        // with the manager idle, an expandable playlist is requested from its file while a fixed
        // one is built from resources at once; with the manager busy, its broadcast will deliver
        // the playlist.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast37938_activity_title);

        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Improves performance when size of rows is constant:
        this.recyclerView.setHasFixedSize(true);

        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // The field starts at 0xFFFFFFFF, which is -1 as a 32-bit int. So on first creation this
        // check holds and the screen's name id is looked up.
        if (accentColor == -1)
            accentColor = ResourceUtil.getActivityId(this, getClass().getName());

        boolean restoredPendingItem = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingInfoItem = (AudioItem)
                    savedInstanceState.getParcelable("GettingTrackInfo");
            restoredPendingItem = pendingInfoItem != null;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // A restored status text is shown again right away.
            if (statusText != null)
                setStatusText(statusText);

            progressVisible = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent newIntent = getIntent();
        if (newIntent != null)
        {
            // AutoPlayTrack names a row to play once the service and playlist are ready; -1 means
            // none.
            autoPlayTrack = newIntent.getIntExtra("AutoPlayTrack", -1);
            startPlaybackOnLoad = newIntent.getBooleanExtra("fromNotification",
                false);
        }

        startPlaybackOnLoad = false;
        // isLoaded is true while the manager is loading or expanding; then its broadcast supplies
        // the playlist and no new request is made here.
        final boolean isLoaded = Podcast37938_PlaylistManager.isLoadingOrExpanding(this);

        if (!isLoaded)
        {
            // Expandable playlists get the refresh entry and are loaded from the stored JSON;
            // others are built directly from the resource arrays.
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Podcast37938_track_types, R.array.Podcast37938_track_files);

            if (playlistExpandable)
            {
                needsRefresh = true;

                // Accept a playlist up to a day old unless track info is being restored
                refreshPlaylist(!showingTrackInfo && !restoredPendingItem ?
                        86400000L : 0L);
            }
            else // Load from resources in this case
            {
                // Fixed playlists are built synchronously from the four resource arrays with the
                // same folder, modes and detail class as the expand path, so both kinds look alike
                // to the adapter.
                final Playlist.PlaylistBuilder baseBuilder =
                    new Playlist.PlaylistBuilder(Podcast37938.this);
                baseBuilder.folder = "Podcast37938/podcast_playlist_16";
                final Playlist.PlaylistBuilder plBuilder =
                    baseBuilder.fromResources(this, R.array.Podcast37938_track_files,
                            R.array.Podcast37938_track_titles,
                            R.array.Podcast37938_track_descriptions,
                            R.array.Podcast37938_track_types);
                plBuilder.expandMode = Playlist.ExpandMode.MANUAL;
                plBuilder.shuffleMode = getShuffleMode();
                plBuilder.repeatMode = Playlist.RepeatMode.OFF;
                plBuilder.className = "com.mivorio.dev341420.app413745.Podcast37938_Episode";
                playlist = plBuilder.build();
                setupAdapter();
            }
        }
        else
        {
            // After recreation the flags came from the bundle; only a fresh start computes them
            // here.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast37938_track_types, R.array.Podcast37938_track_files);
                needsRefresh = playlistExpandable;
            }

            // If an expansion is still running, the spinner starts, or is marked pending until the
            // menu exists.
            if (Podcast37938_PlaylistManager.isExpanding(this))
                showRefreshMenuItem();
        }

        // The hardware volume keys control the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout contentAdLayout =
                (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, contentAdLayout);

        final WindowManager windowManager =
                (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();
    }

    @Override
    protected Dialog onCreateDialog(final int id)
    {
        // Builds managed dialogs. 3 is an indeterminate progress dialog while track info is
        // fetched; cancelling it cancels the fetch and discards the dialog. 2 is the info dialog
        // inflated from audio_track_info; OK or cancel clear showingTrackInfo so it is not
        // reopened after recreation. onPrepareDialog fills or starts them each time they are
        // shown.
        Dialog dialog = null;

        switch (id)
        {
            // Progress while fetching track info
            case 3:
            {
                dialog = new ProgressDialog(this);
                final ProgressDialog progressDialog =
                        (ProgressDialog) dialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(final DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });

                break;
            }

            // Track info
            case 2:
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its rows and scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                final android.support.v7.app.AlertDialog.Builder builder =
                        new android.support.v7.app.AlertDialog.Builder(this).
                                setCancelable(true).
                                setView(trackInfoView).
                                setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        showingTrackInfo = false;
                                    }
                                }).
                                setOnCancelListener(new DialogInterface.OnCancelListener()
                                {
                                    @Override
                                    public void onCancel(DialogInterface dialog)
                                    {
                                        showingTrackInfo = false;
                                    }
                                });

                dialog = builder.create();
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onToolbarSwatchReady(final int light, final int dark)
    {
        // -1 means no light colour was found, and the previous toolbarColor is kept.
        if (light != -1)
            toolbarColor = light;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected  void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog)
    {
        // Runs on every showDialog. For dialog 2 each row is shown only when its text is
        // non-empty; for dialog 3 the fetch for pendingInfoItem starts.
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case 2:
                if (showingTrackInfo && trackInfoView != null)
                {
                    final TextView titleView = (TextView) trackInfoView.
                            findViewById(R.id.title_text);

                    // An empty title falls back to the track_has_no_title string instead of hiding
                    // the row.
                    if (titleView != null)
                        titleView.setText((trackInfoTitle != null &&
                                trackInfoTitle.length() > 0) ? trackInfoTitle
                                : getString(R.string.track_has_no_title));

                    View view = trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    // Each row has a heading, a separator line and a text view; all three are
                    // shown or set to GONE together, and missing views are skipped.
                    if (trackInfoArtist != null &&
                            trackInfoArtist.length() > 0)
                    {
                        if (view != null)
                            view.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (view != null)
                            view.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    view = trackInfoView.findViewById(R.id.album_heading);
                    final View albumLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null &&
                            trackInfoAlbum.length() > 0)
                    {
                        if (view != null)
                            view.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (view != null)
                            view.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    view = trackInfoView.findViewById(R.id.year_heading);
                    final View yearLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null &&
                            trackInfoYear.length() > 0)
                    {
                        if (view != null)
                            view.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (view != null)
                            view.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    view = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null &&
                            trackInfoShoutcast.length() > 0)
                    {
                        if (view != null)
                            view.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (view != null)
                            view.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    view = trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null &&
                            trackInfoDescription.length() > 0)
                    {
                        if (view != null)
                            view.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView)
                                    trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // The saved offset is applied in a posted runnable, so it runs
                                // after the text just set has been laid out.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (view != null)
                            view.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }

                break;

            case 3:
            {
                final AudioItem fetchItem = pendingInfoItem;
                if (fetchItem != null)
                {
                    // Live streams fetch stream statistics with Downloader, unless their URI
                    // equals lastBadHtml, in which case the dialog opens at once with the empty
                    // statistics.
                    if (fetchItem.type.isLiveStream())
                    {
                        if (isNewHtml(fetchItem.uri))
                        {
                            pendingInfoItem = fetchItem;
                            final Downloader.DownloadListener listener = new Downloader.DownloadListener()
                            {
                                @Override
                                public void onDownloadComplete(final StreamStats stats)
                                {
                                    showTrackInfo(fetchItem, stats, null);
                                }

                                @Override
                                public void onDownloadError(final String url, final int code)
                                {
                                    // onDownloadComplete follows with empty stats.
                                }
                            };
                            final Downloader task = new Downloader(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{fetchItem.uri});
                        }
                        else
                        {
                            showTrackInfo(fetchItem, StreamStats.empty(), null);
                        }
                    }
                    else
                    {
                        pendingInfoItem = fetchItem;
                        final TrackInfoListener listener = new TrackInfoListener()
                        {
                            @Override
                            public void onTrackInfo(final TrackInfo trackInfo)
                            {
                                showTrackInfo(fetchItem, null, trackInfo);
                            }
                        };

                        // Assets are opened at the playlist folder plus the URI; for example,
                        // folder Podcast37938/podcast_playlist_16 and ep1.mp3 give
                        // Podcast37938/podcast_playlist_16/ep1.mp3. Remote items are read by
                        // RemoteInfoTask from the URI.
                        if (fetchItem.isAsset())
                        {
                            final AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;
                            try
                            {
                                String filename = fetchItem.uri;
                                final String playlistFolder = playlist.folder;
                                if (playlistFolder != null &&
                                        !"".equals(playlistFolder))
                                    filename = playlistFolder + "/" + filename;
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                            }
                            catch (IOException e)
                            {
                                // If the asset cannot be opened, the info dialog still opens with
                                // only the item's own title and description.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingInfoItem = null;
                                if (handler != null)
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(3);
                                            setTrackInfo(fetchItem, null, null);
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                            }
                        }
                        else
                        {
                            final RemoteInfoTask task = new RemoteInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{fetchItem.uri});
                        }
                    }
                }
                else if (handler != null)
                {
                    // With no item to fetch, the progress dialog is removed in a posted runnable,
                    // after this prepare call returns.
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(3);
                        }
                    });
                }

                break;
            }
        }
    }

    @Override
    public void onDestroy()
    {
        // A running info fetch is cancelled and the references dropped as the activity is
        // destroyed.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult (final int requestCode,
                                            final String permissions[],
                                            final int[] grantResults)
    {
        // Request codes 1 to 3 are the ringtone groups and map to types 1, 2 and 4; a grant
        // continues with the pending row, while an empty result from a cancelled request does
        // nothing. The pending fields are cleared after every result, including other codes.
        int type = -1;
        switch (requestCode)
        {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0]  == PackageManager.PERMISSION_GRANTED)
                {
                    type = 1;
                    setAsRingtoneOrSound(pendingPermissionItem, type);
                }

                break;

            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0]  == PackageManager.PERMISSION_GRANTED)
                {
                    type = 2;
                    setAsRingtoneOrSound(pendingPermissionItem, type);
                }

                break;

            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0]  == PackageManager.PERMISSION_GRANTED)
                {
                    type = 4;
                    setAsRingtoneOrSound(pendingPermissionItem, type);
                }

                break;

            default:
                super.onRequestPermissionsResult
                    (requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionGroup = -1;
        pendingPermissionItem = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only expandable playlists are refreshed on return: after an expansion the playlist is
        // expanded again, after a save it is reloaded with a maximum age of 86400000 ms, one day.
        if (playlistExpandable)
        {
            AdLoader.refresh();

            final PlaylistStatus playlistStatus =
                Podcast37938_PlaylistManager.readStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED)
                refreshPlaylistFromResources();
            else if (playlistStatus == PlaylistStatus.SAVED)
                refreshPlaylist(86400000L);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the coming recreation is for a configuration change.
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onStart()
    {
        // Binds the services and registers the receivers; each step is guarded by its flag or null
        // field so repeated starts do not duplicate them, and onStop undoes all of them.
        super.onStart();

        // The default play mode is read from preferences on each start, so a change made in the
        // preferences screen applies on return.
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        if (!audioServiceBound && !audioServiceStarted)
        {
            audioServiceStarted = true;
            // The audio service is only bound here, and BIND_AUTO_CREATE creates it if needed;
            // play intents start it later.
            final Intent serviceIntent = new Intent
                    ("com.mivorio.dev341420.app413745.audio.action.START",
                            null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev341420.app413745.extra.PLAYER_TYPE", 2);
            bindService(serviceIntent, audioServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }

        if (!audioCacheBound && !audioCacheStarted)
        {
            audioCacheStarted = true;
            final Intent serviceIntent = new Intent
                    ("com.mivorio.dev341420.app413745.AudioCache.action.START", null,
                            getApplicationContext(),
                            AudioCacheService.class);
            // The cache service is both started and bound, so it outlives the binding;
            // BIND_ADJUST_WITH_ACTIVITY ties its importance to this activity's visibility.
            startService(serviceIntent);
            bindService(serviceIntent, cacheServiceConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_ADJUST_WITH_ACTIVITY);
        }
        else if (audioCacheBound && audioCacheService != null)
        {
            // Already bound: the active cache is selected again and this screen's file merged into
            // it.
            audioCacheService.setActiveCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast37938_cache.dat");
        }

        // Receivers go through LocalBroadcastManager, so only senders in this app's process reach
        // them.
        if (cacheReceiver == null)
        {
            final IntentFilter cacheServiceFilter =
                    new IntentFilter
                            ("com.mivorio.dev341420.app413745.AudioCache.broadcast.DOWNLOADED");
            cacheServiceFilter.addAction
                    ("com.mivorio.dev341420.app413745.AudioCache.broadcast.STATUS_CHANGE");
            cacheServiceFilter.addAction
                    ("com.mivorio.dev341420.app413745.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheServiceFilter.addAction
                    ("com.mivorio.dev341420.app413745.AudioCache.broadcast.DELETED");
            cacheServiceFilter.addAction
                    ("com.mivorio.dev341420.app413745.AudioCache.broadcast.LOADED");
            cacheServiceFilter.addAction
                    ("com.mivorio.dev341420.app413745.AudioCache.broadcast.CANCELLED");
            cacheServiceFilter.addAction
                    ("com.mivorio.dev341420.app413745.AudioCache.broadcast.ERROR");
            cacheServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null)
                broadcastManager.registerReceiver
                        (cacheReceiver, cacheServiceFilter);
        }

        if (audioServiceReceiver == null)
        {
            final IntentFilter serviceFilter =
                    new IntentFilter
                            ("com.mivorio.dev341420.app413745.broadcast.STATE_CHANGED");
            serviceFilter.addAction
                    ("com.mivorio.dev341420.app413745.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction
                    ("com.mivorio.dev341420.app413745.broadcast.POSITION_CHANGED");
            serviceFilter.addAction
                    ("com.mivorio.dev341420.app413745.broadcast.TRACK_CHANGED");
            serviceFilter.addAction
                    ("com.mivorio.dev341420.app413745.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver
                        (audioServiceReceiver, serviceFilter);
        }

        if (ringtoneReceiver == null)
        {
            final IntentFilter ringtoneFilter = new IntentFilter(
                    "com.mivorio.dev341420.app413745.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev341420.app413745.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver
                        (ringtoneReceiver, ringtoneFilter);
        }

        if (playlistReceiver == null)
        {
            final IntentFilter playlistFilter = new IntentFilter
                    ("com.mivorio.dev341420.app413745.Podcast37938.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev341420.app413745.Podcast37938.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev341420.app413745.Podcast37938.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev341420.app413745.Podcast37938.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev341420.app413745.Podcast37938.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver
                    (playlistReceiver, playlistFilter);
        }
    }

    @Override
    public void onStop()
    {
        // Saves the playlist when it is expandable and the manager is not already saving or
        // expanding, stops the scan, unbinds both services and unregisters all receivers. The
        // Started flags are reset so onStart binds again.
        super.onStop();

        if (playlistExpandable &&
            !Podcast37938_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheStatusTask != null)
        {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        if (audioServiceBound)
        {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceStarted = false;
        }

        PlaylistAdapter2 adapter =
                (PlaylistAdapter2) recyclerView.getAdapter();
        // The adapter's cache source is cleared before the cache service is unbound, so rows do
        // not read from it afterwards.
        if (adapter != null)
            adapter.setCacheSource((CacheSource) null);

        // The cache is asked to save before unbinding; audioCacheService may be null here if the
        // service never connected.
        AudioCacheService.requestSave(this, audioCacheService);

        if (audioCacheBound)
        {
            unbindService(cacheServiceConnection);
            audioCacheBound = false;
            audioCacheStarted = false;
            audioCacheService = null;
        }

        if (cacheReceiver != null)
        {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // View references are dropped; setStatusText finds the title view again when it is needed.
        trackTitleView = null;
        seekBar = null;

        hideRefreshMenuItem();
    }

    // -----------------------------------------
    // Activity-specific state
    // -----------------------------------------

    private TextView trackTitleView;
    /**
     * Last status line, saved in the instance state and shown again by onCreate.
     */
    private String statusText;

    /**
     * Starts as STREAM and is replaced from preferences in onStart.
     */
    private PlayerType playMode = PlayerType.STREAM;

    /**
     * Reused by setRepeatMode so each new message replaces the text shown.
     */
    private Toast toast = null;

    private CacheSource cacheTaskHolder;

    private int sentinelW = 0xdfffffff;
    private int sentinelX = 0xdfffffff;
}
