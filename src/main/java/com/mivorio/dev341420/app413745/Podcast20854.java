/*
 * Runs a track list screen. It gets its playlist either from a saved file through the playlist
 * manager service or, when no expansion is needed, straight from the track resource arrays, and
 * shows it in a RecyclerView. onStart binds the audio playback and cache services and registers
 * local receivers for their broadcasts and for the manager's; onStop saves state and undoes each
 * of these steps. The playlist field is the shared hub: manager broadcasts replace it, the service
 * connection may swap in the service's own copy, and the adapter, the service and a background
 * CacheSyncTask all read it. Loading runs LOAD, then NOT_LOADED leads to EXPAND, and the flow ends
 * in LOADED or EXPANDED; context actions and a dialog-driven track-info fetch sit on top.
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
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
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
import java.util.Date;

public class Podcast20854 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener,
        PlaylistAdapter2.AdapterHost, PlaylistAdapter2.AdapterDataListener {

    /**
     * The list view and its linear layout manager. savePlaybackState and restoreScrollPosition
     * also read the manager to store and restore the first visible row across visits.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Builds the playlist directly from the four parallel resource arrays (files, titles,
     * descriptions, types) when the list needs no expansion. It uses the same folder, expand mode
     * and class name that expandPlaylist gives the playlist manager, so both paths yield playlists
     * of the same shape. Repeat starts OFF and shuffle comes from currentShuffleMode.
     */
    private Playlist resourcePlaylist(Context context) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);

// The folder is joined to an asset item's uri when the info dialog opens that asset, and is passed
// to SetRingtoneService, so it has to match where the track assets sit.
builder.folder = "Podcast20854/podcast_playlist_12";

        builder = builder.fromResources(context,
                R.array.Podcast20854_track_files,
                R.array.Podcast20854_track_titles,
                R.array.Podcast20854_track_descriptions,
                R.array.Podcast20854_track_types);
        builder.expandMode = Playlist.ExpandMode.MANUAL;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;

// Same fully qualified name as the Podcast20854_Episode class that onItemClick and
// goto_current_track start.
builder.className = "com.mivorio.dev341420.app413745.Podcast20854_Episode";

        return builder.build();
    }

    /**
     * Static gate read by the context menu: when false, the download and download-and-play entries
     * are never added. Every instance of this screen shares it.
     */
    private static boolean showDownloadOptions = true;
    /**
     * Static, so one checker serves all instances; isParentReachable asks it with this screen's
     * category.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Builds share text for one item. A titled item gives its title, then a parenthesised list of
     * whichever of album, artist and date are non-empty, then a space and the uri. An untitled
     * item gives only its uri, and a null item gives nothing. Example: title "Ep 4", album
     * "Talks", no artist, a date present gives "Ep 4 (Talks, <formatted date>) " followed by the
     * uri.
     */
    private String buildTrackTitle(AudioItem item) {
        StringBuilder builder = new StringBuilder();
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                boolean hasAlbum, hasArtist, hasYear;
                String album = item.album;
                String artist = item.artist;
                String year = item.date;
                hasAlbum = (album != null) && (album.length() > 0);
                hasArtist = (artist != null) && (artist.length() > 0);
                hasYear = (year != null) && (year.length() > 0);
                builder.append(title);
                if (hasAlbum || hasArtist || hasYear) {
                    builder.append(" (");
                    if (hasAlbum) {
                        builder.append(album);
                        if (hasArtist) {
                            builder.append(", ").append(artist);
                        }
                        if (hasYear) {
                            // The raw date text goes through DateParser and is shown with
                            // DateUtils in an abbreviated, date-only form. The same conversion
                            // repeats in each branch below.
                            Date date = DateParser.parse(year);
                            builder.append(", ").append(
                                    DateUtils.formatDateTime(this, date.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                        }
                    } else if (hasArtist) {
                        builder.append(artist);
                        if (hasYear) {
                            Date date = DateParser.parse(year);
                            builder.append(", ").append(
                                    DateUtils.formatDateTime(this, date.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                        }
                    } else if (hasYear) {
                        Date date = DateParser.parse(year);
                        builder.append(DateUtils.formatDateTime(this, date.getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                    }
                    builder.append(")");
                }

                // With a non-empty title the builder is never empty here, so in this branch the
                // uri is always preceded by exactly one space.
                if (builder.length() > 0) {
                    builder.append(" ");
                }
                builder.append(item.uri);
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    builder.append(item.uri);
                }
            }
        }
        // The combined text is inserted into the listening_to format string; for a null item the
        // argument is an empty string.
        String result = getString(R.string.listening_to, builder.toString());

        return result;
    }

    /**
     * Second step of the ringtone flow, reached once write-settings access is available. The type
     * and track are stored first because the permission answer arrives later in
     * onRequestPermissionsResult, which reads pendingPermissionIndex. The ringtone type doubles as
     * the permission request code, so 1, 2 and 3 map back to RINGTONE_REQUEST_CODE,
     * NOTIFICATION_REQUEST_CODE and ALARM_SOUND_REQUEST_CODE.
     */
    private void requestStorageAndSetRingtone(int ringtoneType, int track) {
        pendingPermissionType = ringtoneType;
        pendingPermissionIndex = track;
        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) != PackageManager.PERMISSION_GRANTED) {
            boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // When the system says a rationale is due, the explanation dialog comes first and the
            // real request is made only from its OK button. Cancel, any other button or dismissing
            // the dialog resets both pending fields to -1.
            if (showRationale) {
                String rationale = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:    // Cancel
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:    // OK
                                // Uses pendingPermissionType rather than the parameter. Both hold
                                // the same value unless another request overwrote the field while
                                // the dialog was open.
                                ActivityCompat.requestPermissions(Podcast20854.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;

                            default:
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                    }
                };
                showPermissionDialog(rationale, listener, cancelListener);
            } else {
                // No rationale is needed, so the request goes out at once, with the pending fields
                // still set for the result callback.
                ActivityCompat.requestPermissions(Podcast20854.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {    // write permission granted
            // Permission is already held: 1, 2 and 3 become the RingtoneManager ringtone,
            // notification and alarm types, and any other value does nothing. The pending fields
            // are cleared either way, since no callback will follow.
            switch (ringtoneType) {
                case 1:
                    setAsRingtone(track, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtone(track, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionIndex = -1;
        }
    }

    /**
     * Holds an activity id from ResourceUtil.getActivityId, not a colour. The share fallbacks turn
     * it back into the screen's name with ResourceUtil.getActivityName.
     */
    int accentColor = -1;
    /**
     * Vertical scroll offset of the info dialog. It is saved with the instance state and reapplied
     * when the description section is shown.
     */
    int infoScrollY;

    /**
     * Text shown in the track info dialog. showTrackInfo or the tag callback fills these fields,
     * onPrepareDialog reads them, and they survive recreation through the saved state. A null or
     * empty value hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. Callbacks compare their item to this field by
     * reference and drop their result once it has changed or been cleared; this is how a cancel or
     * a newer request wins over late results.
     */
    AudioItem pendingInfoItem;
    /**
     * The running info fetch. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    TrackInfoTask infoTask;
    volatile String lastBadHtml;
    /**
     * True when the track arrays describe a playlist the playlist manager must expand. It decides
     * between loading from file and building from resources, and whether the list is saved on
     * stop.
     */
    private boolean playlistExpandable;
    /**
     * Asks for item 0 to be played once both the playlist and the audio service are ready;
     * refreshList or the service connection consumes it.
     */
    private boolean startPlaybackPending;
    private boolean configChanging;
    /**
     * Set when the refresh spinner was asked for before the options menu existed, so
     * onCreateOptionsMenu can start it later. It is saved with the instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh action stays in the options menu. onCreate sets it only for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog is open. Its OK and cancel handlers clear it, and it is saved so
     * a recreated activity reloads the playlist with max age 0.
     */
    boolean showingTrackInfo;

    /**
     * Overwritten in onStart from PodcastPreferences.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * One toast reused by setRepeatMode, so repeated taps change its text instead of creating
     * another toast each time.
     */
    private Toast toast = null;

    /**
     * onStart registers each receiver with the local broadcast manager only while its field is
     * null, and onStop unregisters it and nulls the field. A non-null field therefore means the
     * receiver is registered.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The refresh item from the latest options menu. It is null when that menu has no refresh
     * entry or has not been built yet, and showRefreshIcon checks it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Content view of the info dialog, kept so onPrepareDialog and onSaveInstanceState can find
     * its child views.
     */
    private View infoDialogView;

    /**
     * Handles the playlist manager's broadcasts. A loaded or expanded playlist replaces the field,
     * gets repeat OFF and the current shuffle mode, is synced with the audio service and redrawn.
     * A missing saved playlist triggers an expansion, and an expanding error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev341420.app413745.Podcast20854.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so it compares the service's list with
                // the old playlist. It is true when the service has no playlist or holds the same
                // one, and in that case the new playlist is handed over below.
                boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                Playlist loaded = Podcast20854_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Runs before refreshList so the new list shows the service's current index
                    // and playback state.
                    restorePlaylistState(loaded);

                    refreshList();
                    // Only the loaded case saves again; the expanded case relies on the
                    // SAVE_AFTER_EXPANDING extra sent by expandPlaylist.
                    savePlaylist();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    // Rebuilds the options menu so the go-to-current-track item reflects the new
                    // playlist.
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev341420.app413745.Podcast20854.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so the manager rebuilds the full list from
                // resources. The answer returns as PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            } else if ("com.mivorio.dev341420.app413745.Podcast20854.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                Playlist loaded = Podcast20854_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    restorePlaylistState(loaded);

                    refreshList();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // Runs even when the manager had no playlist to give, so the spinner started by
                // expandPlaylist stops in both cases.
                hideRefreshIcon();
            } else if ("com.mivorio.dev341420.app413745.Podcast20854.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev341420.app413745.Podcast20854.PlaylistManager.broadcast.ERROR".equals(action)) {
                String name = intent.getStringExtra("com.mivorio.dev341420.app413745.PlaylistManager.extra.STATUS");
                if (name != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant. Of the valid statuses, only ERROR_EXPANDING has an
                    // effect.
                    PlaylistStatus status = PlaylistStatus.valueOf(name);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshIcon();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands the loaded playlist to the audio service, keeping the service's current track and state.
    private void restorePlaylistState(Playlist loaded) {
        // Does nothing without a bound service or a loaded list. When the service has no playlist,
        // the loaded one is handed over as it is.
        if (audioService != null && loaded != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();
                // If the service's list is the activity's current playlist, no index search is
                // needed. Otherwise the service must be playing a version of the loaded list; if
                // it is not, the method returns and leaves the service untouched.
                if (! servicePlaylist.isEqualTo((Object) playlist)) {
                    if (! servicePlaylist.isSamePlaylist(loaded)) {
                        return;
                    }
                    // The service's index is trusted only if the item at that index is the one the
                    // service is actually playing. Otherwise the playing item is searched in the
                    // loaded list, first as an item and then by uri. Example: a playing item whose
                    // uri sits at position 5 of the loaded list gives index 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || ! AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loaded.indexOf(currentItem);
                            if (index == -1) {
                                index = loaded.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or an out-of-range index leaves the loaded list's own current
                    // index unchanged.
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state so the list rows and the context menu show
                // playing, paused or stopped correctly.
                loaded.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(loaded);
            audioService.playerType = 2;
        }
    }

    /**
     * Keeps the list in step with the cache service. Status and load events redraw the rows. A
     * deleted file that belongs to this playlist shows a toast, and a cache error message is shown
     * as a toast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev341420.app413745.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) { // Refresh list to show new cache status.
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev341420.app413745.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                        "com.mivorio.dev341420.app413745.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev341420.app413745.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(uri);
                    }
                }
            } else if ("com.mivorio.dev341420.app413745.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev341420.app413745.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (playlist != null) {
                        int index = playlist.indexOfUri(uri);
                        if (index != -1) {
                            Toast.makeText(Podcast20854.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if ("com.mivorio.dev341420.app413745.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev341420.app413745.extra.FILENAME");
                // Reacts only to the shared cache file or this screen's own cache file. Any
                // earlier sync is cancelled first, so only one CacheSyncTask runs at a time.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast20854_cache.dat"))) {
                    if (cacheSyncTask != null) cacheSyncTask.cancel(true);
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null) {
                        cacheSyncTask.execute();
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) { // Refresh list to show new cache status.
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev341420.app413745.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.mivorio.dev341420.app413745.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev341420.app413745.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast20854.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    private String statusText;

    /**
     * Reacts to playback broadcasts only while the service plays this playlist; otherwise every
     * action is ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (! isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev341420.app413745.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev341420.app413745.extra.STATE");
                intent.getIntExtra("com.mivorio.dev341420.app413745.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) { // Refresh list to show new player state.
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev341420.app413745.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek position extra defaults to 0, so a broadcast without it resets the bar
                // and the label to the start.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev341420.app413745.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    if (currentTimeView == null) {
                        // Looked up on first use and then cached; progressUpdater uses the same
                        // cached view.
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        String timeLabel = TimeFormatter.formatTime(seekPosition);
                        currentTimeView.setText(timeLabel);
                    }
                }
            } else if ("com.mivorio.dev341420.app413745.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev341420.app413745.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev341420.app413745.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev341420.app413745.extra.ERROR_MESSAGE");
                if (message != null) {
                    // A null message leaves the status text as it was.
                    setStatusText(message);
                }
            }
        }
    }

    /**
     * Stores the text so it survives recreation and shows it in the title view. The view is looked
     * up on first use, because onStop and playItemAt reset the cached reference.
     */
    private void setStatusText(String status) {
        statusText = status;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(status);
        }
    }

    /**
     * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts while the screen is
     * started.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev341420.app413745.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev341420.app413745.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    private CacheSource currentInfoLoader;

    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * serviceBound becomes true when the audio service connects. serviceBindRequested is set as
     * soon as a bind is asked for, so onStart does not bind twice while a connection is pending.
     * onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * cacheStarted and cacheConnected play the same roles for the cache service. When the cache is
     * already connected, onStart only reselects the cache files.
     */
    private boolean cacheStarted;
    private boolean cacheConnected;

    /**
     * Gate the ringtone, notification and alarm context actions, groups 1 to 3.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    /**
     * shareItemEnabled gates the per-item share entry and its action. shareActionEnabled decides
     * whether the toolbar share item is shown or removed.
     */
    private boolean shareItemEnabled = true;
    private boolean shareActionEnabled = true;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Set in onCreate, before onStart registers any receiver with it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * First step of the ringtone flow, used when the app may not modify system settings. It
     * explains the need, then sends the user to the system write-settings screen. The answer comes
     * back in onActivityResult with REQUEST_WRITE_SETTINGS, which continues to the storage step
     * only if access was granted.
     */
    private void requestWriteSettingsPermission(final int ringtoneType,
                                                final int track)
    {
        pendingPermissionType = ringtoneType;
        pendingPermissionIndex = track;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener permissionListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:    // Cancel
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:    // OK
                        // The package uri makes the settings screen open on this app's own entry.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev341420.app413745"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;

                    default:
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionIndex = -1;
            }
        };
        showPermissionDialog(message, permissionListener, cancelListener);
    }

    /**
     * Request code for the write-settings screen, kept apart from the permission request codes 1
     * to 3.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Managed dialog ids passed to showDialog and removeDialog.
     */
    private static final int DIALOG_VIEW_INFO = 2;
    private static final int DIALOG_GETTING_INFO = 3;

    /**
     * The ringtone type and track waiting on a permission answer; -1 means none. They are not
     * saved with the instance state, so after recreation both read -1.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionIndex = -1;

    /**
     * Central playlist shared by the list adapter, the audio service and the playlist manager.
     * Manager broadcasts replace it, and the service connection may swap in the service's own
     * instance when both are the same playlist.
     */
    private Playlist playlist;
    /**
     * Alternates on each blink tick.
     */
    private boolean blinkVisible;

    private int positionMarker = -536870913;
    private int durationMarker = -536870913;

    /**
     * Builds the two managed dialogs. The info dialog's view is only inflated here;
     * onPrepareDialog fills its contents each time the dialog is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_VIEW_INFO:
                infoDialogView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(infoDialogView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // Both ways of leaving the dialog clear the flag, so the saved
                                // state does not report it as open.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case DIALOG_GETTING_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops the fetch and clears pendingInfoItem, so a result that
                        // still arrives is ignored. Removing the dialog makes the next showDialog
                        // build a fresh one.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(DIALOG_GETTING_INFO);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_VIEW_INFO: {
                // The info dialog is filled only while showingTrackInfo is set. The artist, album,
                // year, stream and description sections below follow one rule: heading, divider
                // and text are shown when the text is non-empty and set to GONE otherwise, so
                // empty sections take no space.
                if (showingTrackInfo && infoDialogView != null) {
                    TextView titleView = ((TextView)infoDialogView.findViewById(R.id.title_text));
                    if (titleView != null) {
                        String title = trackInfoTitle;
                        // A missing title is replaced by the track_has_no_title string.
                        if (title == null || title.length() == 0) {
                            title = getString(R.string.track_has_no_title);
                        }
                        titleView.setText(title);
                    }
                    View heading, line;
                    TextView textView;
                    heading = infoDialogView.findViewById(R.id.artist_heading);
                    line = infoDialogView.findViewById(R.id.artist_line);
                    textView = ((TextView)infoDialogView.findViewById(R.id.artist_text));
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = infoDialogView.findViewById(R.id.album_heading);
                    line = infoDialogView.findViewById(R.id.album_line);
                    textView = (TextView) infoDialogView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = infoDialogView.findViewById(R.id.year_heading);
                    line = infoDialogView.findViewById(R.id.year_line);
                    textView = (TextView) infoDialogView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = infoDialogView.findViewById(R.id.shoutcast_heading);
                    line = infoDialogView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) infoDialogView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = infoDialogView.findViewById(R.id.description_heading);
                    line = infoDialogView.findViewById(R.id.description_line);
                    textView = (TextView) infoDialogView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the dialog lays out the new
                            // text. infoScrollY is 0 for a fresh dialog and holds the saved offset
                            // after recreation.
                            final ScrollView scrollView = (ScrollView) infoDialogView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, infoScrollY);
                                    }
                                });
                            }
                            // Returns rather than breaks; nothing follows the switch, so the
                            // effect is the same.
                            return;
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case DIALOG_GETTING_INFO:
                // With a pending item, the fetch depends on its type: live streams get stream
                // statistics, assets are read from the app's assets, and other items are fetched
                // remotely. With no pending item, for instance after a cancel, the dialog is
                // removed on a later handler pass.
                if (pendingInfoItem != null) {
                    final AudioItem item = pendingInfoItem;
                    if (item.type.isLiveStream()) {
                        // A live stream whose uri equals lastBadHtml skips the download and shows
                        // the dialog with empty stats at once.
                        if (isNewBadHtml(item.uri)) {
                            pendingInfoItem = item;
                            Downloader.DownloadListener callback = new Downloader.DownloadListener() {
                                @Override
                                public void onDownloadError(String url, int code) {
                                    // Both callbacks act only if this request is still the pending
                                    // one. An error still shows the dialog, filled with empty
                                    // stats.
                                    if (pendingInfoItem == item) {
                                        showTrackInfo(item, StreamStats.empty());
                                    }
                                }

                                @Override
                                public void onDownloadComplete(StreamStats stats) {
                                    if (pendingInfoItem == item) {
                                        showTrackInfo(item, stats);
                                    }
                                }
                            };
                            Downloader icyTask = new Downloader(callback);
                            infoTask = icyTask;
                            icyTask.execute(item.uri);
                        } else {
                            showTrackInfo(item, StreamStats.empty());
                        }
                    } else {
                        pendingInfoItem = item;
                        TrackInfoListener callback = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                // No tags: the dialog is filled from the item's own fields.
                                if (info == null) {
                                    if (pendingInfoItem == item) {
                                        showTrackInfo(item, StreamStats.empty());
                                    }
                                    return;
                                }
                                // Tag results replace the artist, album and year fields and clear
                                // the stream section; the description always comes from the item.
                                if (pendingInfoItem == item) {
                                    infoTask = null;
                                    pendingInfoItem = null;
                                    // The progress dialog is removed before the info dialog is
                                    // shown, so the two never stack.
                                    removeDialog(DIALOG_GETTING_INFO);
                                    trackInfoTitle = info.title;
                                    trackInfoAlbum = info.album;
                                    trackInfoArtist = info.artist;
                                    trackInfoYear = info.year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    infoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_VIEW_INFO);
                                }
                            }
                        };
                        // Asset items are opened through the AssetManager, prefixed by the
                        // playlist folder when one is set. Folder
                        // "Podcast20854/podcast_playlist_12" and uri "ep1.mp3" give
                        // "Podcast20854/podcast_playlist_12/ep1.mp3".
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            infoTask = assetTask;
                            try {
                                String assetName = item.uri;
                                String assetFolder = playlist.folder;
                                String filePath = assetName;
                                if (assetFolder != null && !"".equals(assetFolder)) {
                                    filePath = assetFolder + "/" + assetName;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(filePath);
                                assetTask.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingInfoItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, StreamStats.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                            infoTask = remoteTask;
                            remoteTask.execute(item.uri);
                        }
                    }
                } else {
                    // Posted to the UI handler so the removal happens after showDialog has
                    // finished preparing this dialog.
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_INFO);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Ends a fetch by clearing the task and the pending item at once, then swaps the progress
     * dialog for the info dialog. Posting keeps the dialog work on the handler's thread, whichever
     * thread the caller runs on.
     */
    private void showTrackInfo(final AudioItem item, final StreamStats stats) {
        infoTask = null;
        pendingInfoItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_INFO);

                    // Stats count as present only when non-null and not the object
                    // StreamStats.empty() returns; the comparison is by reference.
                    if (stats != null && stats != StreamStats.empty()) {
                        String shoutcast;
                        String eol = System.getProperty("line.separator");
                        String description = stats.getSongTitle();
                        String title = item.title;
                        // A non-empty current song is added under the item title after two line
                        // separators. Example: "Morning Show", a blank line, then "Song A".
                        if (description.length() > 0) {
                            title = item.title + eol + eol + stats.getSongTitle();
                        }
                        trackInfoTitle = title;

                        // Builds five lines of stream data: online or offline (any non-zero status
                        // counts as online), current and unique listeners, peak, maximum, then
                        // bitrate with no trailing separator.
                        shoutcast = getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol;
                        shoutcast = shoutcast + getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + eol;
                        shoutcast = shoutcast + getString(R.string.metadata_peak_listeners, stats.peakListeners) + eol;
                        shoutcast = shoutcast + getString(R.string.metadata_max_listeners, stats.maxListeners) + eol;
                        shoutcast = shoutcast + getString(R.string.metadata_bitrate, stats.bitrate);
                        trackInfoShoutcast = shoutcast;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // This path fills no tags, so these sections are blanked and therefore hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_VIEW_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * True for any non-null uri that differs from lastBadHtml; a null uri gives false.
     */
    private boolean isNewBadHtml(String uri) {
        return uri != null && ! uri.equals(lastBadHtml);
    }

    /**
     * Applies a repeat mode to the service and to the playlist, and stores its name under
     * REPEAT_MODE in a shared preferences file. The value is kept even when neither the service
     * nor the playlist exists, and commit writes synchronously. A null or empty message, as the
     * options menu passes, shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev341420.app413745.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * Both buttons share one listener, which tells OK from Cancel by the button constant. Back
     * presses and outside taps go to the cancel listener, so every way out can clear the pending
     * fields.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener permissionListener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        int negativeButton = android.R.string.cancel;
        int positiveButton = android.R.string.ok;
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(positiveButton, permissionListener)
                .setNegativeButton(negativeButton, permissionListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Maps request codes 1 to 3 back to the RingtoneManager types and retries with the stored
     * track only if the first result is a grant. Other codes go to the superclass. The pending
     * fields are cleared in every case, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_REQUEST_CODE: {
                // An empty result array, which the platform gives when the request was
                // interrupted, counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case NOTIFICATION_REQUEST_CODE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case ALARM_SOUND_REQUEST_CODE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
        }
        pendingPermissionType = -1;
        pendingPermissionIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the write-settings request is handled here. Access is checked with
        // canWriteSettings, and resultCode is not used. When access is granted and a request is
        // pending, the flow moves on to the storage permission step; otherwise the pending request
        // is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionIndex != -1) {
                    requestStorageAndSetRingtone(pendingPermissionType, pendingPermissionIndex);
                }
            } else {
                clearPendingPermission();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport buttons. Play hands this playlist to the service and starts at the
     * playlist's current index, or at 0 when there is no playlist. Pause and stop go straight to
     * the service.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev341420.app413745.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev341420.app413745.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    analyticsEvent();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service plays another playlist or none, previous and next only move
                // this list's cursor and redraw it, without starting playback. With no playlist a
                // toast is shown.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Screen rotation recorded in onCreate.
     */
    private int rotation = -1;
    /**
     * Created while the activity is constructed, so it posts to the main thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * These request codes equal the ringtone type values 1 to 3 used by
     * requestStorageAndSetRingtone and onContextItemSelected.
     */
    private final static int RINGTONE_REQUEST_CODE = 1;
    private final static int NOTIFICATION_REQUEST_CODE = 2;
    private final static int ALARM_SOUND_REQUEST_CODE = 3;
    /**
     * Track to start once both the playlist and the service are ready, taken from the
     * AutoPlayTrack intent extra. -1 means none, and it is reset after one use.
     */
    private int autoPlayTrack = -1;

    /* Custom adapter listener methods  */

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) return;

        Intent intent = new Intent(this, Podcast20854_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        // The detail screen gets the list through the playlist manager's static holder, so the
        // list must be stored before the launch; the intent carries only the index.
        Podcast20854_PlaylistManager.setLoadedPlaylist(playlist);
        ActivityLauncher launcher = new ActivityLauncher(this, intent);
        // The prepared launcher is handed to AdLoader.launchWithInterstitial, which performs the
        // start.
        AdLoader.launchWithInterstitial(this, launcher);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Title text reported for analytics, taken from the same resource as the toolbar title.
        return getResources().getString(R.string.Podcast20854_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        // Marks this as a list screen rather than a detail screen for the base class.
        return false;
    }

    private static String analyticsEvent() {
        return "Podcast".toLowerCase() + "_event";
    }

    private static final String ACTIVITY_003_CATEGORY = "material";

    @Override
    protected boolean isParentReachable() {
        // Asks the shared checker whether a parent screen can be reached for this screen's
        // category.
        return parentChecker.isReachable(this, ACTIVITY_003_CATEGORY);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Class names of the possible parent screens come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private int toolbarColor;

    @Override
    protected void onToolbarSwatchReady(int titleColor, int bgColor) {
        // -1 means no title colour was found, so the previous value is kept.
        if (titleColor != -1) {
            toolbarColor = titleColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /* Activity lifecycle events */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the list, restores the info-dialog and refresh state, then either starts loading
        // the playlist or, when the manager is already busy, waits for its broadcast. The
        // broadcast manager is fetched first because onStart registers receivers with it.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast20854_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes do not alter the RecyclerView's own size, so setHasFixedSize lets it skip
        // resizing itself when the adapter contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the screen's name id as not yet resolved.
        if (accentColor == -1) {
            accentColor = ResourceUtil.getActivityId(this, getClass().getName());
        }
        boolean haveSchedule = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
            // A saved pending item means an info fetch was in progress. It is kept, and it also
            // forces an immediate reload below.
            final AudioItem item = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (item != null) {
                haveSchedule = true;
                pendingInfoItem = item;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            infoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT);
            // The saved status text is shown again right away.
            if (statusText != null) {
                setStatusText(statusText);
            }

            // The refresh flags come back too, so a spinner for a load still in progress can be
            // shown once the menu exists.
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE);

        }

        Intent intent = getIntent();
        if (intent != null) {
            // Only AutoPlayTrack is used; it is -1 when absent.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        startPlaybackPending = false;
        // Loading starts only when the manager is not already loading or expanding, so recreating
        // the activity during a load does not start a second one.
        if (! Podcast20854_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast20854_track_types, R.array.Podcast20854_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Max age is 0 when the info dialog was open or a fetch was pending, otherwise
                // 86,400,000 ms (24 hours). The manager answers with PLAYLIST_LOADED or
                // PLAYLIST_NOT_LOADED.
                loadPlaylist(showingTrackInfo || haveSchedule ? 0 : 86400000L);
            } else {
                // A fixed list is ready at once, so the adapter is created now rather than after a
                // broadcast.
                playlist = resourcePlaylist(this);
                refreshList();
            }
        } else {
            // On a first start during a running load these flags have no saved values, so they are
            // worked out again from the resources.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this, R.array.Podcast20854_track_types, R.array.Podcast20854_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Podcast20854_PlaylistManager.isExpanding(this)) {
                // refreshMenuItem is still null in a new activity, so this only sets
                // startProgressWhenReady and onCreateOptionsMenu shows the spinner later.
                showRefreshIcon();
            }
        }
        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, adLayout);
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        // The rotation is stored only when a display is returned.
        if (d != null) {
            rotation = d.getRotation();
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Returns true for the actions handled here; anything else goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent;
        int id = item.getItemId();
        switch (id) {
            // Repeat choices apply only when a playlist exists; without one the item falls through
            // to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                break;

            case R.id.shuffle_mode_on:
                mode = Playlist.ShuffleMode.SHUFFLE;
                break;

            // Stop counts as handled even when no service is bound.
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            case R.id.goto_current_track:
                // Opens the detail screen for the current track only when the service plays this
                // playlist and a track is selected. Every other case, including no bound service,
                // ends in the no_current_track toast.
                if (playlist != null && audioService != null) {
                    boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentIndex = playlist.getCurrentIndex();
                    if (isPlaying && currentIndex != -1) {
                        intent = new Intent(this, Podcast20854_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentIndex);
                        Podcast20854_PlaylistManager.setLoadedPlaylist(playlist);
                        startActivity(intent);
                        handled = true;
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // Scroll position and playback state are saved before the list is rebuilt.
                savePlaybackState();
                expandPlaylist();
                analyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                handled = true;
                break;

            // Share text prefers the service's now-playing text, skipped when it equals the
            // no_track string, followed by the playing item's uri. Without a loaded track, the
            // text is built from this playlist's current item.
            case R.id.share:
                String title, text = "";
                if (audioService != null && audioService.hasTrack()) {
                    title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        if (! title.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else {
                    // A current index of -1 means no track is selected, so the text stays empty
                    // for the fallback below.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        text = buildTrackTitle(currentItem);
                    }
                }

                // If no track text could be built, the share text falls back to the
                // screen's name.
                if (text.length() == 0) {
                    String accentName = ResourceUtil.getActivityName(this, accentColor);
                    text = getString(R.string.listening_to, accentName);
                }

                // A generic ACTION_SEND with text/plain, so any app that accepts plain text can
                // receive it.
                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Asks the playlist manager to read the saved playlist file if it is no older than maxAge
     * milliseconds. The answer arrives as a broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev341420.app413745.Podcast20854.PlaylistManager.action.LOAD",
                null, this, Podcast20854_PlaylistManager.class);
        // Load, save, expand and the play intent's load request all use this same file name, so
        // they all refer to one stored playlist.
        intent.putExtra("com.mivorio.dev341420.app413745.PlaylistManager.extra.FILENAME", "Podcast20854_playlist.json");
        intent.putExtra("com.mivorio.dev341420.app413745.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Shuffle mode for playlists built or loaded here; resourcePlaylist, expandPlaylist and
     * PlaylistManagerReceiver all read it.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Rebuilds the playlist from the track resource arrays inside the playlist manager service. A
     * template playlist with this screen's folder, modes and class name is placed in the manager's
     * holder before the request is sent. The expanded list is saved to the playlist file and
     * announced by PLAYLIST_EXPANDED, which stops the spinner started here.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev341420.app413745.Podcast20854.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast20854_PlaylistManager.class);
        Playlist.ShuffleMode mode = currentShuffleMode();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
builder.folder = "Podcast20854/podcast_playlist_12";
        builder.expandMode = Playlist.ExpandMode.MANUAL;
        builder.shuffleMode = mode;
        builder.repeatMode = Playlist.RepeatMode.OFF;

builder.className = "com.mivorio.dev341420.app413745.Podcast20854_Episode";

        Podcast20854_PlaylistManager.setLoadedPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev341420.app413745.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast20854_track_files);
        intent.putExtra("com.mivorio.dev341420.app413745.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast20854_track_titles);
        intent.putExtra("com.mivorio.dev341420.app413745.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast20854_track_descriptions);
        intent.putExtra("com.mivorio.dev341420.app413745.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast20854_track_types);
        intent.putExtra("com.mivorio.dev341420.app413745.PlaylistManager.extra.FILENAME", "Podcast20854_playlist.json");
        intent.putExtra("com.mivorio.dev341420.app413745.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshIcon();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on return. A finished expansion is run again,
        // and a saved list is reloaded if it is no older than a day; other states are left to
        // broadcasts already under way.
        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus playlistStatus = Podcast20854_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change; onPause sets the flag back to false.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys for the saved instance state. LIST_INDEX, PLAYER_STATE and CURRENT_TRACK are used in
     * the activity's private preferences instead.
     */
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String LAST_BAD_HTML = "LastBad7Html";
    private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";
    private static final String CURRENT_TRACK = "currentTrack";
    private static final String PLAYER_STATE = "playerState";
    private static final String LIST_INDEX = "listIndex";

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Saved only while a fetch is pending; onCreate treats its presence as a reason to reload
        // with max age 0.
        if (pendingInfoItem != null) {
            savedInstanceState.putParcelable(GETTING_TRACK_INFO, pendingInfoItem);
        }
        savedInstanceState.putString(LAST_BAD_HTML, lastBadHtml);
        savedInstanceState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && infoDialogView != null) {
            View scrollView = infoDialogView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                infoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(TRACK_INFO_SCROLL_Y, infoScrollY);
            }
        }
        savedInstanceState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean(START_PROGRESS_WHEN_READY, startProgressWhenReady);
        savedInstanceState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(PLAYLIST_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(STATUS_TEXT, statusText);
    }

    @Override
    public void onStart() {
        // Binds to the audio service, starts and binds the cache service unless that is already
        // done, then registers the four local receivers; onStop undoes each of these.
        super.onStart();
        playerMode = PodcastPreferences.getDefaultPlayMode(this);

        // The request flag blocks a second bind while the first connection is still pending.
        if (! serviceBound && ! serviceBindRequested) {
            serviceBindRequested = true;
            Intent startIntent = new Intent("com.mivorio.dev341420.app413745.audio.action.START", null, this,
                    AudioService.class);
            // The player type 2 goes on the start intent; this screen sets the same value on the
            // service wherever it hands over a playlist.
            startIntent.putExtra("com.mivorio.dev341420.app413745.extra.PLAYER_TYPE", 2);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (! cacheConnected && ! cacheStarted) {
            cacheStarted = true;
            Intent startIntent = new Intent("com.mivorio.dev341420.app413745.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(startIntent);
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds it. BIND_IMPORTANT raises its priority while bound.
            bindService(startIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else {
            // Already connected: only the active cache and this screen's cache file are selected
            // again.
            if (cacheConnected && audioCacheService != null) {
                audioCacheService.setActiveCache("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast20854_cache.dat");
            }
        }
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app413745.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev341420.app413745.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev341420.app413745.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev341420.app413745.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev341420.app413745.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev341420.app413745.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev341420.app413745.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app413745.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev341420.app413745.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev341420.app413745.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev341420.app413745.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev341420.app413745.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app413745.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev341420.app413745.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app413745.Podcast20854.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev341420.app413745.Podcast20854.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev341420.app413745.Podcast20854.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev341420.app413745.Podcast20854.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev341420.app413745.Podcast20854.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * Creates the adapter on first use, or otherwise swaps in the current playlist and cache
     * source, then restores the scroll position. Once both playlist and service exist, it also
     * performs any deferred autoplay.
     */
    private void refreshList() {
        if (recyclerView != null) {
            // The adapter gets this activity as its click, context-menu and host listener, plus
            // the current cache service, which is still null if the cache has not connected yet.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast20854));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                    if (audioCacheService != null) {
                        adapter.setCacheSource(audioCacheService);
                    }
                }
            }

            restoreScrollPosition();

            if (playlist != null && audioService != null) {
                boolean isPlaying;
                if (autoPlayTrack >= 0) {
                    isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    // && binds tighter than ||, so playback starts when the service is stopped, or
                    // when it is paused on another playlist; a service paused on this playlist is
                    // left alone. autoPlayTrack is consumed either way.
                    if (audioService.isStopped() ||
                            audioService.isPaused() && ! isPlaying) {
                        playItemAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    startPlaybackPending = false;
                } else if (startPlaybackPending) {
                    isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                            audioService.isPaused() && ! isPlaying) {
                        playItemAt(0);
                    }
                    startPlaybackPending = false;
                }
            }
        }
    }

    /**
     * Scrolls to the row that savePlaybackState stored in the activity's private preferences, or
     * to row 0 if none was stored.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(LIST_INDEX, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Background pass that reconciles each playlist item's cache entry with the files on disk and
     * with the player. Changes go straight to the cache service, and the list is redrawn
     * afterwards only if something changed and the task was not cancelled. Cancellation is checked
     * before each item.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... separator) {
            boolean didUpdate = false;
            // The cache service field is copied to a local once, so the whole pass uses one
            // reference.
            AudioCacheService audioCacheService = Podcast20854.this.audioCacheService;
            if (playlist != null && audioCacheService != null) {
                // allowAutoCache feeds every fileExists test below. When it is false, files count
                // as missing, so pinned items are unpinned and downloaded items are reset to NONE.
                boolean allowAutoCache = NetworkPolicy.isCacheReadable();
                boolean allowDownload = NetworkPolicy.isAutoDownloadAllowed();
                // Without a player only the pin rules apply. A pinned entry whose file is missing
                // loses its pin, and an unpinned DOWNLOADED entry is pinned if its file exists or
                // reset to NONE if not.
                if (audioService == null)
                {
                    int count = playlist.size();
                    for (int i = 0; i < count && ! isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (audioCacheService.isCached(uri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                if (cacheItem.pinned) {
                                    // fileExists requires a readable cache, a non-empty file name,
                                    // and an existing file at the path the cache service gives for
                                    // that name.
                                    boolean fileExists = allowAutoCache && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (! fileExists) {
                                        audioCacheService.setPinned(uri, false);
                                        didUpdate = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = allowAutoCache && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (fileExists) {
                                        audioCacheService.setPinned(uri, true);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    didUpdate = true;
                                }
                            }
                        }
                    }
                } else {
                    // With a player, the same pin rules run, plus the queue and play-state rules.
                    // playingItem stays the empty item unless the service plays this playlist, so
                    // in that case no row matches it.
                    boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem playingItem = AudioItem.empty();
                    if (isPlaying) {
                        playingItem = audioService.getCurrentItem();
                    }
                    int count = playlist.size();
                    for (int i = 0; i < count && ! isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;
                            boolean itemPlaying = item.isSameAs(playingItem);
                            if (audioCacheService.isCached(uri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                if (cacheItem.pinned) {
                                    boolean fileExists = allowAutoCache && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (! fileExists) {
                                        audioCacheService.setPinned(uri, false);
                                        didUpdate = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = allowAutoCache && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (fileExists) {
                                        audioCacheService.setPinned(uri, true);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    didUpdate = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;
                                // Queued remote items that are not live streams start downloading,
                                // without autoplay, when NetworkPolicy allows it.
                                if (allowDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && ! item.type.isLiveStream()) {
                                        audioCacheService.downloadWithAutoplay(item.uri, false);
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING ||
                                        status == CacheItem.CacheState.STREAMING) {
                                    // Rows still marked PLAYING or STREAMING that are not the
                                    // service's current item are set to STOPPED. Example: the user
                                    // moved from item 2 to item 3, so item 2 becomes STOPPED and
                                    // item 3 is set below.
                                    if (! isPlaying || ! itemPlaying) {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        didUpdate = true;
                                    }
                                }
                            }
                            // The playing item's row is set to STREAMING or PLAYING while sound
                            // plays, or to PAUSED. In any other player state its status is left as
                            // it is. This runs whether or not the item had a cache entry.
                            if (isPlaying) {
                                if (itemPlaying) {
                                    CacheItem.CacheState status = null;
                                    if (audioService.isPlaying()) {
                                        status = audioService.isStreaming() ?
                                                CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                    } else if (audioService.isPaused()) {
                                        status = CacheItem.CacheState.PAUSED;
                                    }
                                    if (status != null) {
                                        audioCacheService.setStatus(uri, status);
                                        didUpdate = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService loader = audioCacheService;
            }
            return didUpdate;
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Redraws only after a completed run that changed at least one entry.
         */
        @Override
        protected void onPostExecute(Boolean didUpdate) {
            if (! isCancelled() && didUpdate) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Every place that starts a sync cancels the previous task first.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then
     * releases everything onStart set up. The cache save is requested before unbinding, while the
     * service reference is still set.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && ! Podcast20854_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        // The adapter stops using the cache before the service is unbound.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheSource((CacheSource) null);
        }

        AudioCacheService.requestSave(this, audioCacheService);
        if (cacheConnected) {
            unbindService(cacheConnection);
            cacheConnected = false;
            cacheStarted = false;
            audioCacheService = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped and looked up again on next use.
        titleView = null;
        seekBar = null;
        hideRefreshIcon();
    }

    /**
     * On connect, the service receives this playlist if it has none or an empty one. If it already
     * plays the same playlist, its instance replaces ours in the field and in the adapter, so both
     * share one cursor and state. A different playlist in the service is left untouched. A cache
     * sync and any pending autoplay follow, and the menu is rebuilt.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder's serviceRef holds the service instance; get() returns it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

if (servicePlaylist == null || servicePlaylist.size() == 0) {
    audioService.setPlaylist(playlist);
    audioService.playerType = 2;
    audioService.setUseCache(true);
} else if (playlist.isSamePlaylist(servicePlaylist)) {
    playlist = servicePlaylist;
    audioService.playerType = 2;
    audioService.setUseCache(true);
    RecyclerView.Adapter adapter = recyclerView.getAdapter();
    if (adapter != null) {
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
        playlistAdapter.setPlaylist(servicePlaylist);
    }
}

// A fresh sync runs now that the player state is known.
if (cacheSyncTask != null) cacheSyncTask.cancel(true);
cacheSyncTask = new CacheSyncTask();
if (cacheSyncTask != null) {
    cacheSyncTask.execute();
}

                // Unlike refreshList, playback here starts without checking the player state.
                if (autoPlayTrack >= 0) {
                    playItemAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlaybackPending = false;
                } else if (startPlaybackPending) {
                    playItemAt(0);
                    startPlaybackPending = false;
                }
            }
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The audioService field is not cleared here; onDestroy clears it.
            serviceBound = false;
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        // Saves the scroll row and playback state on every pause, so restoreScrollPosition can use
        // them on a later visit.
        savePlaybackState();

        configChanging = false;
    }

    @Override
    public void onDestroy() {
        // Cancels a running info fetch and clears the pending item, so a late callback finds no
        // match.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * When enabled, the share item is pinned to the toolbar with its icon; otherwise it is
     * removed. The refresh item is kept only for expandable playlists, and a spinner requested
     * earlier starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            int baseId = R.id.share;
            menu.removeItem(baseId);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshIcon();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The go-to-current-track item is visible only when the service plays this playlist and a
        // track is selected.
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean isPlaying = false;
            if (playlist != null && audioService != null) {
                isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                if (! isPlaying || currentIndex == -1) {
                    isPlaying = false;
                }
            }
            item.setVisible(isPlaying);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Builds the per-item context menu. The group id encodes the action and the item id carries
     * the list position, which onContextItemSelected reads back. Remote items not yet downloaded
     * get download, stream and transport entries; other items get play, transport and delete
     * entries.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Without a bound cache service, only the share entry can be added.
            if (audioCacheService != null) {
                // Download options apply to remote, non-local items that are not yet downloaded.
                // isPlaying here means this exact row is the service's current track.
                boolean showAddToCache = item != null && item.isRemote() && ! item.isLocalFile() && ! audioCacheService.isDownloaded(item.uri);
                boolean isPlaying = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                if (showAddToCache) {
                    boolean allowManualDownload = showDownloadOptions;
                    boolean canDownload = false;
                    if (allowManualDownload) {
                        String uri = item.uri;
                        if (audioCacheService != null) {
                            CacheItem.CacheState status = audioCacheService.getStatus(uri);
                            // Download is offered unless the item is already queued, downloading,
                            // downloaded or playing, and download-and-play is also hidden while it
                            // streams. Example: status NONE gives both entries, while STREAMING
                            // gives download only.
                            canDownload = status != CacheItem.CacheState.QUEUED &&
                                        status != CacheItem.CacheState.DOWNLOADING &&
                                        status != CacheItem.CacheState.DOWNLOADED &&
                                        status != CacheItem.CacheState.PLAYING;
                        }
                    }
                    if (canDownload) {
                        CacheItem.CacheState status = audioCacheService.getStatus(item.uri);
                        if (status != CacheItem.CacheState.STREAMING) {
                            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(12, position, 0, R.string.audio_context_menu_download);
                    }
                    boolean isDownloading = false;
                    String uri = item.uri;
                    if (audioCacheService != null) {
                        CacheItem.CacheState status = audioCacheService.getStatus(uri);
                        isDownloading = (status == CacheItem.CacheState.DOWNLOADING);
                    }
                    if (isDownloading) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }

                    boolean canStream = false;
                    String uri1 = item.uri;
                    if (audioCacheService != null) {
                        CacheItem.CacheState status = audioCacheService.getStatus(uri1);
                        // Streaming is offered unless the item is streaming, downloading,
                        // downloaded or playing.
                        canStream = status != CacheItem.CacheState.STREAMING &&
                                status != CacheItem.CacheState.DOWNLOADING &&
                                status != CacheItem.CacheState.DOWNLOADED &&
                                status != CacheItem.CacheState.PLAYING;
                    }
                    if (canStream) {
                        menu.add(14, position, 0, R.string.audio_context_menu_stream);
                    }

                    // Pause/Stop/Rewind
                    if (isPlaying && audioService.isPlaying()) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    // Rewind needs a position above 0 for the playing row, or for any other row a
                    // saved cache progress above 0.
                    if (isPlaying && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    // For local or downloaded items, the playlist's playback state decides the
                    // entries: play unless this row is already playing, pause while playing or
                    // preparing, and stop unless stopped.
                    AudioService.PlaybackState state = playlist.playbackState;
                    if (! isPlaying || state != AudioService.PlaybackState.Playing) {
                        menu.add(15, position, 0, R.string.audio_context_menu_play);
                    }
                    if (isPlaying) {
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }

                    // Delete Cache
                    if (item != null && audioCacheService.isDownloaded(item.uri)) {
                        menu.add(19, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            // Share is added for any valid row, even without a cache service.
            if (shareItemEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches context actions by group id, with the item id as the list position. Handled
     * groups return true; an item id of -1 or an unknown group goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getItemId() != -1) {
            switch (item.getGroupId()) {
                case 11:	// Download & Play
                    if (playlist != null) {
                        // The item id holds the row position that was set when the menu was built.
                        AudioItem playingItem = playlist.getItem(item.getItemId());
                        if (playingItem != null) {
                            boolean canDownload = playingItem.isRemote();
                            if (playingItem.type.isLiveStream()) {
                                canDownload = false;
                            }
                            if (canDownload) {
                                // Each download-and-play gets a new request code, so the system
                                // does not merge separate PendingIntents.
                                int requestCode = RequestCodes.next();
                                PendingIntent pendingIntent =
                                        buildPlayPendingIntent(this, playlist, item.getItemId(), playingItem.title, requestCode);
                                if (pendingIntent != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.startDownload(playingItem.uri, false, true, pendingIntent);
                                    } else {
                                        Intent downloadIntent = new Intent("com.mivorio.dev341420.app413745.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.mivorio.dev341420.app413745.extra.FROM_URI", playingItem.uri);
                                        downloadIntent.putExtra("com.mivorio.dev341420.app413745.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.mivorio.dev341420.app413745.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(downloadIntent);
                                    }
                                    analyticsEvent();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;

                case 12:	// Download
                    if (playlist != null) {
                        AudioItem playingItem = playlist.getItem(item.getItemId());
                        if (playingItem != null) {
                            boolean canDownload = playingItem.isRemote();
                            if (playingItem.type.isLiveStream()) {
                                canDownload = false;
                            }
                            if (canDownload) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadWithAutoplay(playingItem.uri, false);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev341420.app413745.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev341420.app413745.extra.FROM_URI", playingItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev341420.app413745.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                }
                            }
                        }
                    }
                    break;

                case 13:	// Cancel Download
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            AudioItem playingItem = playlist.getItem(item.getItemId());
                            if (playingItem != null) {
                                audioCacheService.cancelDownload(playingItem.uri);
                            }
                        }
                    }
                    break;

                // Stream uses the same path as Play.
                case 14:	// Play from Stream

                // Fall Through

                case 15:	// Play
                    playItemAt(item.getItemId());
                    analyticsEvent();
                    getActivityTitleForAnalytics();
                    break;

                case 16:	// Pause
                    // Pause and stop act only on the row that is the service's current track in
                    // this playlist.
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(item.getItemId())) {
                        // The service is set to player type 2 with cache use before the command,
                        // as at every other hand-over in this screen.
                        audioService.playerType = 2;
                        audioService.setUseCache(true);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;

                case 17:	// Stop
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(item.getItemId())) {
                        audioService.playerType = 2;
                        audioService.setUseCache(true);
                        Intent stopIntent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;

                // The playing row is sought to 0 and its saved progress reset; any other row only
                // has its saved progress reset. The list is redrawn when either happened.
                case 18:	// Rewind
                    boolean didRewind = false;
                    if (audioService != null && playlist != null) {
                        if (playlist != null &&
                                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(item.getItemId())) {
                            audioService.playerType = 2;
                            audioService.setUseCache(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getUri(item.getItemId()), 0);
                            }
                            didRewind = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getUri(item.getItemId()), 0);
                                didRewind = true;
                            }
                        }
                    }
                    if (didRewind) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                // Deletion goes to the cache service directly or, when it is unbound, as a DELETE
                // intent; the DELETED broadcast then shows a toast.
                case 19:	// Delete Downloaded File
                    if (playlist != null) {
                        AudioItem playingItem = playlist.getItem(item.getItemId());
                        if (playingItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(playingItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.mivorio.dev341420.app413745.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev341420.app413745.extra.FROM_URI", playingItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;

                // Ringtone, notification and alarm actions first need write-settings access, then
                // storage permission. The request code passed on is also the type that is later
                // mapped to a RingtoneManager constant.
                case 1:
                    if (canSetRingtone) {
                        if (canWriteSettings()) {
                            requestStorageAndSetRingtone(RINGTONE_REQUEST_CODE, item.getItemId());
                        } else {
                            requestWriteSettingsPermission(RINGTONE_REQUEST_CODE, item.getItemId());
                        }
                    }
                    break;

                case 2:
                    if (canSetNotification) {
                        if (canWriteSettings()) {
                            requestStorageAndSetRingtone(NOTIFICATION_REQUEST_CODE, item.getItemId());
                        } else {
                            requestWriteSettingsPermission(NOTIFICATION_REQUEST_CODE, item.getItemId());
                        }
                    }
                    break;

                case 3:
                    if (canSetAlarm) {
                        if (canWriteSettings()) {
                            requestStorageAndSetRingtone(ALARM_SOUND_REQUEST_CODE, item.getItemId());
                        } else {
                            requestWriteSettingsPermission(ALARM_SOUND_REQUEST_CODE, item.getItemId());
                        }
                    }
                    break;

                case 4:
                    Intent intent = null;
                    if (shareItemEnabled) {
                        if (playlist == null) {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        } else {
                            AudioItem playingItem = playlist.getItem(item.getItemId());
                            if (playingItem == null) {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            } else {
                                // Same fallback to the screen's name as the toolbar share.
                                String text = buildTrackTitle(playingItem);
                                if (text.length() == 0) {
                                    String accentName = ResourceUtil.getActivityName(this, accentColor);
                                    text = getString(R.string.listening_to, accentName);
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                            }
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                // Starts the info flow: the item is stored and the progress dialog shown, and that
                // dialog's onPrepareDialog starts the fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(item.getItemId());
                        if (selectedItem != null) {
                            pendingInfoItem = selectedItem;
                            showDialog(DIALOG_GETTING_INFO);
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Ends a ringtone request that will not continue.
     */
    private void clearPendingPermission() {
        pendingPermissionType = -1;
        pendingPermissionIndex = -1;
    }

    /**
     * Checks, in order, external storage, a playlist, a valid position, that the item is not a
     * live stream, and, for the ringtone type, a phone radio; each failure shows a toast.
     * Otherwise SetRingtoneService gets the item, the playlist folder and the type, and reports
     * back by broadcast.
     */
    private void setAsRingtone(int position, int ringtoneType) {
        if (isStorageMounted()) {
            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else {
                AudioItem playingItem = null;
                if (playlist.isValidIndex(position)) {
                    playingItem = playlist.getItem(position);
                }
                if (playingItem == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                } else {
                    if (playingItem.type.isLiveStream()) {
                        String error = getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType));
                        Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                    } else {
                        // A phone radio is required only for the ringtone type; notification and
                        // alarm sounds are allowed without one.
                        if (! hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev341420.app413745.SetRingtoneService.AUDIO_ITEM", playingItem);
                            intent.putExtra("com.mivorio.dev341420.app413745.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev341420.app413745.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                }
            }
        } else {
            String type = ringtoneTypeName(ringtoneType);
            String error = getString(R.string.unable_to_set_no_external_storage, type);
            Toast.makeText(this, error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only the three RingtoneManager types used in this screen; any other value throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int ringtoneType) {
        int id;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: id = R.string.ringtone; break;
            case RingtoneManager.TYPE_NOTIFICATION: id = R.string.notification_sound; break;
            case RingtoneManager.TYPE_ALARM: id = R.string.alarm_sound; break;
            default: throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(id);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Moves the playlist cursor, then plays the adapter's item at that index through the service.
     * Nothing is sent without an adapter item or a bound service. The cached title view is dropped
     * so it is looked up again.
     */
    private void playItemAt(int index) {
        if (playlist != null) {
            // The cursor moves even when nothing gets played, for example with no bound service.
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem currentItem = null;
        if (adapter != null) {
            currentItem = (AudioItem) adapter.getItem(index);
        }

        if (currentItem != null && audioService != null)
        {
            // The playlist is handed over on every play, so the service plays this screen's list.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setUseCache(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev341420.app413745.extra.TRACK_INDEX", index);
            if (audioCacheService != null) {
                // A saved progress of 0 or more is sent as the start position; a negative value
                // adds no seek extra.
                int position = audioCacheService.getProgress(currentItem.uri);
                if (position >= 0) {
                    intent.putExtra("com.mivorio.dev341420.app413745.extra.SEEK_TO", position);
                }
            }
            startService(intent);
            titleView = null;
            // If the service is not yet bound, the same play intent is used to bind, and the
            // connection callback then shares the playlist.
            if (! serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Shows the spinner in place of the refresh item when that item exists. Otherwise it sets
     * startProgressWhenReady so onCreateOptionsMenu shows the spinner later.
     */
    private void showRefreshIcon() {
        boolean delayShow = false;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
        } else {
            delayShow = true;
        }
        startProgressWhenReady = delayShow;
    }

    /**
     * Also clears the deferred flag, so a spinner requested before the menu existed will not
     * appear afterwards.
     */
    private void hideRefreshIcon() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * From VERSION_CODES.M on, writing system settings needs a user grant; earlier versions always
     * allow it.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    /**
     * Shared test for whether service commands and broadcasts concern this screen's playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    // True unless the device reports no phone radio.
    private boolean hasTelephony() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    /**
     * On connect, selects audio_cache.dat as the active cache, calls loadAndMerge with this
     * screen's cache file, turns on cache use if the service plays this playlist, gives the cache
     * to the adapter and starts a sync. On disconnect, the adapter loses its cache source.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheConnected = true;
            audioCacheService.setActiveCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast20854_cache.dat");

            if (audioService != null && playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setUseCache(true);
            }

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                ((PlaylistAdapter)adapter).setCacheSource(audioCacheService);
            }
            if (cacheSyncTask != null) cacheSyncTask.cancel(true);
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) {
                cacheSyncTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheConnected = false;
            currentInfoLoader = null;
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                ((PlaylistAdapter)adapter).setCacheSource((CacheSource) null);
            }
        }
    };
    /**
     * Builds the service intent that plays a given track of this screen's playlist; it is used as
     * a download's autoplay intent. It carries the playlist id, the manager action prefix, an
     * optional title and a nested PendingIntent for loading this screen's playlist file. Being
     * static, it needs no activity state.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int track, String title) {
        Intent intent = new Intent("com.mivorio.dev341420.app413745.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev341420.app413745.extra.TRACK_INDEX", track);
        intent.putExtra("com.mivorio.dev341420.app413745.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev341420.app413745.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.mivorio.dev341420.app413745.extra.PLAYLIST_MANAGER_PREFIX", Podcast20854_PlaylistManager.getActionPrefix());
        if (title != null && ! title.isEmpty()) {
            intent.putExtra("com.mivorio.dev341420.app413745.extra.TITLE", title);
        }

        String filename = "Podcast20854_playlist.json";
        Intent loadIntent = Podcast20854_PlaylistManager.createLoadIntent(context, filename);
        int resId = RequestCodes.next();
        // A fresh request code keeps this load PendingIntent from being merged with earlier ones.
        PendingIntent loadExtra = PendingIntent.getService(context, resId, loadIntent, 0);

        intent.putExtra("com.mivorio.dev341420.app413745.extra.PLAYLIST_LOAD_INTENT", loadExtra);
        return intent;
    }

    /**
     * Wraps the play intent in a service PendingIntent. The caller supplies a distinct request
     * code for each download.
     */
    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int track, String title, int requestCode) {
        Intent intent = buildPlayIntent(context, playlist, track, title);
        PendingIntent pendingIntent = PendingIntent.getService(context, requestCode, intent, 0);
        return pendingIntent;
    }

    // Toggles the current time label on each tick.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // The view is shown when blinkVisible was true before the flip and hidden otherwise,
            // then the flag flips. Nothing happens until the time view has been found.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = ! blinkVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and time label from the service position, then reposts itself every
     * 1000 ms while sound plays. Once playback stops the chain ends and must be posted again; with
     * no seek bar or no service it ends at once.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
             if (audioService != null) {
                 SeekBar seekBar = Podcast20854.this.seekBar;
                 if (seekBar != null) {
                     int position = audioService.getPosition();
                     // A position of -1 is passed to the bar unchanged, and the label shows 0:00.
                     if (position != -1) {
                         seekBar.setProgress(position);
                         if (currentTimeView == null) {
                             currentTimeView = (TextView)findViewById(R.id.time_current);
                         }
                         if (currentTimeView != null) {
                             String timeLabel = TimeFormatter.formatTime(position);
                             currentTimeView.setText(timeLabel);
                         }
                     } else {
                         seekBar.setProgress(position);
                         if (currentTimeView == null) {
                             currentTimeView = (TextView)findViewById(R.id.time_current);
                         }
                         if (currentTimeView != null) {
                             currentTimeView.setText("0:00");
                         }
                     }
                     boolean isPlaying = audioService.isPlaying();
                     if (isPlaying) {
                         seekBar.postDelayed(this, 1000);
                     }
                 }
             }
        }
    };
    /**
     * Only a read-write mount counts; MEDIA_MOUNTED_READ_ONLY and every other state give false.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    /**
     * Stores the current playlist in the manager's holder, then asks the manager to write it to
     * the playlist file. The PLAYLIST_SAVED reply needs no action.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev341420.app413745.Podcast20854.PlaylistManager.action.SAVE", null, this, Podcast20854_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev341420.app413745.PlaylistManager.extra.FILENAME", "Podcast20854_playlist.json");
        Podcast20854_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }
    /**
     * Records the first fully visible row, storing NO_POSITION as 0, plus the playlist's playback
     * state name and current index, in the activity's private preferences. commit writes
     * synchronously.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt(LIST_INDEX, firstVisibleItem);
                    if (playlist != null) {
                        // The stored state is the enum constant name of the playback state.
                        String playerState = playlist.playbackState.name();
                        edit.putString(PLAYER_STATE, playerState);
                        int currentIndex = playlist.getCurrentIndex();

                        edit.putInt(CURRENT_TRACK, currentIndex);
                    }
                    edit.commit();
                }
            }
        }
    }
}
