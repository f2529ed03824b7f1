/*
 * Runs a podcast episode list screen. It shows a Playlist in a RecyclerView through
 * PlaylistAdapter2 and lets the user play, pause, download, rewind, share or inspect each episode,
 * or set it as a ringtone. The playlist either comes straight from resource arrays in onCreate or
 * is loaded and expanded by the Podcast18296_PlaylistManager service, whose results come back as
 * local broadcasts handled by PlaylistManagerReceiver. onStart binds AudioService and
 * AudioCacheService and registers four receivers; onStop saves state, unbinds the services and
 * unregisters the receivers, so the service fields are null outside that window and code elsewhere
 * checks them before use. Context menu entries carry the playlist position as their item id and
 * the action as their group. CacheSyncTask brings cached-file states in line with the player each
 * time a service connects or a cache file finishes loading.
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

/**
 * Acts as its own click listener for the transport buttons, and as the item-click and context-menu
 * listener for the rows. It is also host and data listener for PlaylistAdapter2, which is why
 * updateRecyclerAdapter passes this three times when creating the adapter.
 */
public class Podcast18296
        extends MivorioActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener,
        PlaylistAdapter2.AdapterHost,
        PlaylistAdapter2.AdapterDataListener
{
    // Context menu groups; the ringtone groups also serve as permission request codes
    private static final int RINGTONE_MENU_GROUP = 1;
    private static final int NOTIFICATION_MENU_GROUP = 2;
    private static final int ALARM_MENU_GROUP = 3;
    private static final int SHARE_MENU_GROUP = 4;
    private static final int SHOW_TRACK_DETAIL_MENU_GROUP = 6;
    /**
     * Groups 11 to 19 are the cache and playback actions that onCreateItemContextMenu adds. Each
     * MenuItem added there uses the playlist position as its item id, and onContextItemSelected
     * reads it back with getItemId to find the episode.
     */
    private static final int CACHE_DOWNLOAD_AND_PLAY_MENU_GROUP = 11;
    private static final int CACHE_DOWNLOAD_MENU_GROUP = 12;
    private static final int CACHE_CANCEL_DOWNLOAD_MENU_GROUP = 13;
    private static final int CACHE_STREAM_MENU_GROUP = 14;
    private static final int CACHE_PLAY_MENU_GROUP = 15;
    private static final int CONTROL_PAUSE_MENU_GROUP = 16;
    private static final int CONTROL_STOP_MENU_GROUP = 17;
    private static final int CONTROL_REWIND_MENU_GROUP = 18;
    private static final int CACHE_DELETE_MENU_GROUP = 19;

    /**
     * Ids for the activity's managed dialog API. onCreateDialog builds the dialog for each id
     * once, and onPrepareDialog fills or starts work for it each time showDialog is called.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen, checked in onActivityResult. It is kept
     * apart from the permission request codes 1 to 3 that the ringtone menu groups supply.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * audioCacheStarted is set as soon as onStart issues the start and bind, and audioCacheBound
     * only in the connection callback. A second onStart while the bind is still pending therefore
     * does not start and bind again.
     */
    private boolean audioCacheBound;
    private boolean audioCacheStarted;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * The one sync task that onStop cancels. Every place that starts a new sync first cancels
     * whatever task this field holds, then replaces it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of the track info dialog, kept so onPrepareDialog can fill its sections and
     * onSaveInstanceState can read the description's scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset and text sections of the track info dialog. The lookup callbacks fill them
     * before showDialog, and onSaveInstanceState and onCreate carry them across recreation so the
     * dialog can be shown again with the same content.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched. It is non-null while the progress dialog waits, and is
     * saved as a parcelable, so a recreated activity sees it again and the lookup starts anew when
     * the progress dialog is prepared.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running background lookup (Downloader, AssetInfoTask or RemoteInfoTask). The progress
     * dialog's cancel listener and onDestroy cancel it, and each completion path clears it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Stream URI that isDifferentFromLastBadHtml compares against. While it matches, a live
     * stream's info dialog opens with empty stats instead of starting a download. It is saved
     * under the key LastBad7Html.
     */
    volatile String lastBadHtml;

    /**
     * True when Playlist.isExpandable reports that the resource arrays need
     * Podcast18296_PlaylistManager to load or expand them. It gates the reload in onRestart and
     * the save in onStop.
     */
    private boolean playlistExpandable;
    private boolean autoPlayFirstTrack;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh animation was asked for before the refresh menu item existed, so
     * onCreateOptionsMenu can start it once the item is found.
     */
    private boolean refreshInProgress;
    /**
     * Whether the options menu keeps the refresh item. It follows playlistExpandable when the
     * activity starts fresh.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog should be on screen. The dialog's OK and cancel handlers
     * clear it, and onPrepareDialog fills the dialog only when it is set.
     */
    boolean showingTrackInfo;

    /**
     * Key for the repeat mode, stored as the enum constant's name.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Prefix of this screen's own cache file, "Podcast18296_cache.dat", which is merged into the
     * shared active cache whenever the cache service is ready.
     */
    private static final String CACHE_PREFIX = "Podcast18296";
    /**
     * JSON file of the playlist. It is used by load, save and expand requests and by the reload
     * PendingIntent attached to play intents.
     */
    private static final String sFileName = "Podcast18296_playlist.json";
    /**
     * Resource id of the activity's name, looked up once in onCreate while it is still -1. It is
     * used when a share text has nothing else to say.
     */
    int appNameResId = -1;
    /**
     * Static, so the value is shared by every instance of this activity. It gates the download
     * entries in the item context menu.
     */
    private static boolean downloadOptionsEnabled = true;
    /**
     * Pending ringtone request, with -1 meaning none. The request is stored before the
     * asynchronous permission steps so their callbacks can finish it, and cleared once the flow
     * ends or is refused.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    private Playlist playlist;
    private PlayerType playbackMode = PlayerType.STREAM;
    private Toast toast = null;
    private int pendingSeekValue = -536870913;
    private int pendingDurationValue = -536870913;
    /**
     * serviceBinding stops onStart and playTrack from binding again while a bind is in flight.
     * serviceBound is set in onServiceConnected and cleared on disconnect or unbind.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private CacheSource cacheSource;
    /**
     * Each ringtone menu group acts only while its flag is set.
     */
    private boolean ringtonePermissionNeeded = false;
    private boolean notificationPermissionNeeded = false;
    private boolean alarmPermissionNeeded = false;
    /**
     * shareContextMenuEnabled adds the per-item share entry and gates its handler.
     * shareMenuEnabled keeps or removes the toolbar share item.
     */
    private boolean shareContextMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Shared helper that isParentReachable asks whether a parent screen can be navigated to.
     */
    private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so callbacks from background lookups post
     * their dialog work through it to the UI thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Screen rotation recorded at the end of onCreate; it stays -1 when no display is available.
     */
    private int displayRotation = -1;
    /**
     * Track index from the AutoPlayTrack intent extra, with -1 meaning none. It is played once,
     * when both the playlist and the audio service are ready, and then reset.
     */
    private int autoPlayTrack = -1;
    private int toolbarSwatchColor;
    /**
     * Last status or error text shown in the title view. It is saved in the instance state so
     * onCreate can show it again.
     */
    private String statusText;

    /**
     * Wraps the play intent for the cache service's autoplay. Callers pass a fresh request code
     * from RequestCodes.next(), because PendingIntents that differ only in extras would otherwise
     * match one another and reuse the first one's extras.
     */
    static PendingIntent buildPlayPendingIntent(final Context context, final Playlist playlist,
            final int trackIndex, final String title, final int requestCode)
    {
        return PendingIntent.getService(context, requestCode, buildPlayIntent(context, playlist, trackIndex, title), 0);
    }
    
    private static Intent buildPlayIntent(final Context context, final Playlist playlist, final int trackIndex,
            final String title)
    {
        // Builds an AudioService PLAY intent that carries the track index, player type 2, the
        // playlist id when there is a playlist, the playlist manager's prefix, and a title only
        // when it is non-empty.
        final Intent intent = new Intent("com.mivorio.dev341420.app413745.audio.action.PLAY", null, context,
                AudioService.class);
        intent.putExtra("com.mivorio.dev341420.app413745.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev341420.app413745.extra.PLAYER_TYPE", 2);
        if (playlist != null)
            intent.putExtra("com.mivorio.dev341420.app413745.extra.PLAYLIST_ID", playlist.id);
        intent.putExtra("com.mivorio.dev341420.app413745.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast18296_PlaylistManager.getPrefix());
        if (title != null && title.isEmpty() == false)
            intent.putExtra("com.mivorio.dev341420.app413745.extra.TITLE", title);
        // Adds a PendingIntent that asks the playlist manager to load sFileName, so whoever fires
        // the play intent can also have the playlist reloaded. It gets its own fresh request code
        // for the same matching reason.
        final Intent loadPlaylistIntent = Podcast18296_PlaylistManager.createLoadIntent(context, sFileName);
        intent.putExtra("com.mivorio.dev341420.app413745.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context,
                RequestCodes.next(), loadPlaylistIntent, 0));
        return intent;
    }

    /**
     * Builds the share text "title (album, artist, date) uri", leaving out empty parts, and wraps
     * it in the listening_to string. Example: title "Intro", album "Season", no artist, no date,
     * uri "a.mp3" gives "Intro (Season) a.mp3". An empty title falls back to the URI alone, and a
     * null item gives the string with an empty argument.
     */
    private String buildListeningToText(final AudioItem item)
    {
        String text = "";
        if (item != null)
        {
            text = item.title;
            if (text != null && text.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.date;
                final boolean showAlbum = album != null && album.length() > 0;
                final boolean showArtist = artist != null && artist.length() > 0;
                final boolean showYear = year != null && year.length() > 0;
                // The parenthesised part is added only when at least one of album, artist or date
                // is present. Album comes first, then artist, then the date, each separated by a
                // comma.
                if (showAlbum || showArtist || showYear)
                {
                    text += " (";
                    if (showAlbum)
                    {
                        text += album;
                        if (showArtist)
                            text += ", " + artist;
                        if (showYear)
                        {
                            // The item's date string goes through DateParser and is shown as an
                            // abbreviated date without a time.
                            final Date date = DateParser.parse(year);
                            text += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    }
                    else if (showArtist)
                    {
                        text += artist;
                        if (showYear)
                        {
                            final Date date = DateParser.parse(year);
                            text += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    }
                    else if (showYear)
                    {
                        final Date date = DateParser.parse(year);
                        text += DateUtils.formatDateTime(this, date.getTime(),
                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                    }
                    text += ")";
                }

                // The URI follows after a single space, so a shared text always ends with the
                // episode link when the title is present.
                if (text.length() > 0)
                    text += " ";
                text += item.uri;
            }
            else
            {
                // Without a title the text is just the URI, or empty when the URI is null or
                // blank.
                text = item.uri;
                if (text == null || text.length() <= 0)
                    text = "";
                else
                    text = item.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Last step before setting a ringtone, run after the write-settings check. With storage write
     * permission granted, it sets the ringtone at once and clears the pending request. Without it,
     * it stores the request and asks for the permission, showing a rationale dialog first when the
     * platform says one is due.
     */
    private void setRingtoneAfterPermission(final int ringtoneType, final int trackIndex)
    {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED)
        {
            // Maps the menu group to the RingtoneManager type. A group outside 1 to 3 sets
            // nothing, but the pending request is still cleared.
            switch (ringtoneType)
            {
                case (RINGTONE_MENU_GROUP):
                {
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
                case (NOTIFICATION_MENU_GROUP):
                {
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
                case (ALARM_MENU_GROUP):
                {
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            // Reset after a direct success, so a later permission result cannot reuse this
            // request.
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
        else
        {
            // When a rationale is due, the permission is requested only after the user presses OK.
            // Cancel, the negative button or backing out all drop the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
                {
                    public void onClick(final DialogInterface dialog, final int which)
                    {
                        switch (which)
                        {
                            case (DialogInterface.BUTTON_POSITIVE):
                            {
                                // The pending group number is the request code, so
                                // onRequestPermissionsResult can tell which ringtone type to set.
                                ActivityCompat.requestPermissions(Podcast18296.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                            }
                            break;
                            default:
                            {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                            break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    public void onCancel(final DialogInterface dialogInterface)
                    {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request), okListener, cancelListener);
            }
            else
            {
                // No rationale needed; the group number goes straight through as the request code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        }
    }

    /**
     * Asks Podcast18296_PlaylistManager to load the saved playlist file. maxAgeMillis goes along
     * as an extra, and the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(final long maxAgeMillis)
    {
        final Intent intent = new Intent("com.mivorio.dev341420.app413745.Podcast18296.PlaylistManager.action.LOAD",
                null, this, Podcast18296_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev341420.app413745.PlaylistManager.extra.FILENAME", sFileName);
        // onCreate and onRestart pass 24 * 60 * 60 * 1000 = 86,400,000 ms here. onCreate passes 0
        // when it resumes an interrupted track info lookup or an open info dialog.
        intent.putExtra("com.mivorio.dev341420.app413745.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Completion path for live-stream info. The task fields are cleared on the calling thread,
     * then the posted runnable swaps the progress dialog for the info dialog.
     */
    private void showTrackInfo(final AudioItem item, final StreamStats stats)
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (uiHandler != null)
        {
            uiHandler.post(new Runnable()
            {
                public void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String description = "";
                    // StreamStats.empty() is compared by reference, so only the sentinel itself
                    // counts as no stats. In that case only the item's title and description are
                    // shown.
                    if (stats != null && stats != StreamStats.empty())
                    {
                        final String LS = System.getProperty("line.separator");
                        // Show live track name if it has changed
                        if (stats.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + LS + LS + stats.getSongTitle();
                        else
                            trackInfoTitle = item.title;
                        // A non-zero status shows the online text. Listener counts, peak, maximum
                        // and bitrate follow, one per line.
                        description += getString(stats.status != 0 ? R.string.metadata_status_online :
                                R.string.metadata_status_offline) + LS;
                        description += getString(R.string.metadata_current_listeners,
                                stats.currentListeners, stats.uniqueListeners) + LS;
                        description += getString(R.string.metadata_peak_listeners, stats.peakListeners) + LS;
                        description += getString(R.string.metadata_max_listeners, stats.maxListeners) + LS;
                        description += getString(R.string.metadata_bitrate, stats.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                    }
                    // Live streams have no tag data, so artist, album and year are blanked so that
                    // onPrepareDialog hides their sections.
                    trackInfoShoutcast = description;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLastBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies a repeat mode to the service and the playlist, persists it, and shows toastText when
     * it is non-empty. A null toastText, as from the options menu, changes the mode silently.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastText)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        // The mode is written under PREF_REPEAT_MODE in a named preferences file with commit,
        // which writes synchronously before returning.
        final SharedPreferences preferences =
                getSharedPreferences("com.mivorio.dev341420.app413745.SoundBoardActivity", 0);
        if (preferences != null)
        {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0)
        {
            if (toastText != null && toastText.length() > 0)
            {
                // One Toast instance is created lazily and reused, so each new message is set on
                // that same toast before it is shown.
                if (toast == null)
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                if (toast != null)
                {
                    toast.setText(toastText);
                    toast.show();
                }
            }
        }
    }
    
    /**
     * Handles the toolbar actions. Any item not handled here, or a repeat choice made while there
     * is no playlist, falls through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                if (playlist != null && audioService != null)
                {
                    Intent intent = null;
                    // Going to the current track needs the service to be playing this playlist and
                    // a current index. Otherwise a no_current_track toast is shown and the item
                    // still counts as handled.
                    final boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                    final int playlistIndex = playlist.getCurrentIndex();
                    if (isCurrentTrack && playlistIndex != -1)
                    {
                        handled = true;
                        // Go to details view positioned on the current item
                        intent = new Intent(this, Podcast18296_Episode.class);
                        // CLEAR_TOP reuses an episode screen already on the back stack instead of
                        // stacking another copy.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", playlistIndex);
                        // The playlist is handed to the manager before the launch, as in
                        // onItemClick, so the episode screen can pick it up with TRACK_INDEX.
                        Podcast18296_PlaylistManager.setCurrentPlaylist(playlist);
                    }
                    if (intent != null)
                        startActivity(intent);
                }
                if (handled == false)
                {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    handled = true;
                }
                break;
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                handled = true;
                break;
            case R.id.stop:
                // Stop is sent as an intent to the service's own stop action, so it works through
                // onStartCommand rather than a direct call.
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                handled = true;
                break;
            case R.id.refresh:
            {
                // Refresh saves the scroll position first, so updateRecyclerAdapter can restore it
                // after the expanded playlist replaces the adapter's data.
                saveListPosition();
                expandPlaylist();
                String eventName = getAnalyticsEventName();
                String activityTitle = getActivityTitleForAnalytics();
                handled = true;
            }
            break;
            case R.id.shuffle_mode_off:
            {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
            break;
            case R.id.shuffle_mode_on:
            {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            }
            break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share:
            {
                String text = "";
                // The share text prefers what the service reports as now playing, skipping the
                // no_track placeholder, and appends the current item's URI. Without a service
                // track it uses this playlist's current item.
                if (audioService != null && audioService.hasTrack())
                {
                    final String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            title.equals(getString(R.string.no_track)) == false)
                        text = getString(R.string.listening_to, title);
                    final AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null)
                    {
                        if (text.length() > 0)
                            text += " ";
                        text += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // Used when the service has no track but this playlist has a selected item.
                    text = buildListeningToText(playlist.getCurrentItem());
                }
                // Last resort: share the app's activity name.
                if (text.length() == 0)
                    text = getString(R.string.listening_to, ResourceUtil.getActivityName(this, appNameResId));
                final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
            }
            break;
        }
        // A false result lets the superclass handle the item, for example the home or up action.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Lower-cases the literal, giving "podcast_event".
     */
    private static String getAnalyticsEventName()
    {
        return "Podcast".toLowerCase() + "_event";
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Transport buttons. Play, pause and stop go to the service as intents. Previous and next go
     * to the service only while it is playing this playlist; otherwise they just move this
     * playlist's cursor and redraw the rows.
     */
    @Override
    public void onClick(final View view)
    {
        if (view != null)
        {
            final int id = view.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // The service is given this playlist before the play intent, so TRACK_INDEX
                    // refers to this list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    final Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    // The current index, or 0 when there is no playlist, chooses the track.
                    intent.putExtra("com.mivorio.dev341420.app413745.extra.TRACK_INDEX", playlist != null ?
                            playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev341420.app413745.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    String eventName = getAnalyticsEventName();
                    String activityTitle = getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            else if (id == R.id.prev)
            {
                // isPlaylistPlaying makes sure audioService is non-null before the service action
                // is read.
                if (isPlaylistPlaying())
                {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    // With no service on this playlist, only the local cursor moves, and
                    // notifyDataSetChanged redraws the highlighted row.
                    playlist.previous();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlaylistPlaying())
                {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    String message = getString(R.string.audio_shuffle_is_on);
                }
                else
                {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    String message = getString(R.string.audio_shuffle_is_off);
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                switch (repeatMode)
                {
                    case OFF:
                    {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    }
                    break;
                    case ONE_TRACK:
                    {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    }
                    break;
                    case ALL_TRACKS:
                    {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    }
                    break;
                }
            }
        }
    }

    /**
     * True only when the service is bound and holds a playlist that isSamePlaylist matches to this
     * one. The broadcast receiver and the previous and next buttons use it to ignore another
     * screen's playback.
     */
    private boolean isPlaylistPlaying()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }
    
    /**
     * Runs an item context menu choice. The item id is the playlist position given in
     * onCreateItemContextMenu, and the group id selects the action. An id of -1, or a group not
     * listed here, is left to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled = false;
        // i is a playlist index, not a menu resource id; every case below treats it as the
        // position.
        int i = item.getItemId();
        switch (i)
        {
            // Items added without an id carry -1 here.
            case -1:
            {
                // No item id, let the parent handle it
            }
            break;
            default:
            {
                handled = true;
                final int groupId = item.getGroupId();
                switch (groupId)
                {
                    case RINGTONE_MENU_GROUP:
                    {
                        // Ringtone actions first need the write-settings permission (API 23 and
                        // later). Then setRingtoneAfterPermission checks storage permission, so
                        // the user may see two permission steps in a row.
                        if (ringtonePermissionNeeded)
                        {
                            if (canWriteSettings())
                            {
                                setRingtoneAfterPermission(RINGTONE_MENU_GROUP, i);
                            }
                            else
                            {
                                requestWriteSettingsPermission(RINGTONE_MENU_GROUP, i);
                            }
                        }
                    }
                    break;
                    case NOTIFICATION_MENU_GROUP:
                    {
                        if (notificationPermissionNeeded)
                        {
                            if (canWriteSettings())
                            {
                                setRingtoneAfterPermission(NOTIFICATION_MENU_GROUP, i);
                            }
                            else
                            {
                                requestWriteSettingsPermission(NOTIFICATION_MENU_GROUP, i);
                            }
                        }
                    }
                    break;
                    case ALARM_MENU_GROUP:
                    {
                        if (alarmPermissionNeeded)
                        {
                            if (canWriteSettings())
                            {
                                setRingtoneAfterPermission(ALARM_MENU_GROUP, i);
                            }
                            else
                            {
                                requestWriteSettingsPermission(ALARM_MENU_GROUP, i);
                            }
                        }
                    }
                    break;
                    case SHARE_MENU_GROUP:
                    {
                        if (shareContextMenuEnabled)
                        {
                            Intent intent = null;
                            if (playlist != null)
                            {
                                // An index outside the playlist yields a null item and an error
                                // toast.
                                final AudioItem audioItem = playlist.getItem(i);
                                if (audioItem != null)
                                {
                                    String text = buildListeningToText(audioItem);
                                    if (text.length() == 0)
                                        text = getString(R.string.listening_to,
                                                ResourceUtil.getActivityName(this, appNameResId));
                                    intent = new Intent(android.content.Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                                }
                                else
                                {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null)
                                startActivity(intent);
                        }
                    }
                    break;
                    case SHOW_TRACK_DETAIL_MENU_GROUP:
                    {
                        if (playlist != null)
                        {
                            final int position = i;
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null)
                            {
                                // The lookup itself starts in onPrepareDialog of the progress
                                // dialog, which reads this field.
                                pendingTrackInfoItem = audioItem;
                                showDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        }
                    }
                    break;
                    case CACHE_DOWNLOAD_AND_PLAY_MENU_GROUP:
                    {
                        final int position = i;
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(position);
                            // Only remote, non-live items can be downloaded.
                            if (audioItem != null && audioItem.isRemote() && audioItem.type.isLiveStream() == false)
                            {
                                // A fresh request code keeps this autoplay PendingIntent apart
                                // from earlier ones for other tracks.
                                final int requestCode = RequestCodes.next();
                                final PendingIntent intent = buildPlayPendingIntent(this, playlist, position,
                                        audioItem.title, requestCode);
                                if (intent != null)
                                {
                                    // When the cache service is bound it is called directly.
                                    // Otherwise a DOWNLOAD intent carries the same URI and
                                    // autoplay PendingIntent, so the download happens either way.
                                    if (audioCacheService != null)
                                    {
                                        audioCacheService.startDownload(audioItem.uri, false, true, intent);
                                    }
                                    else
                                    {
                                        Intent downloadIntent = new Intent(
                                                "com.mivorio.dev341420.app413745.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.mivorio.dev341420.app413745.extra.FROM_URI",
                                                audioItem.uri);
                                        downloadIntent.putExtra("com.mivorio.dev341420.app413745.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.mivorio.dev341420.app413745.extra.AUTOPLAY_INTENT",
                                                intent);
                                        startService(downloadIntent);
                                    }
                                    String eventName = getAnalyticsEventName();
                                    String activityTitle = getActivityTitleForAnalytics();
                                }
                                else
                                {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                    case CACHE_DOWNLOAD_MENU_GROUP:
                        if (playlist != null)
                        {
                            final int position = i;
                            final AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null && audioItem.isRemote() && audioItem.type.isLiveStream() == false)
                            {
                                // Plain download, without autoplay. The bound service is used when
                                // available, otherwise a DOWNLOAD intent with AUTOPLAY false.
                                if (audioCacheService == null)
                                {
                                    Intent downloadIntent = new Intent(
                                            "com.mivorio.dev341420.app413745.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev341420.app413745.extra.FROM_URI",
                                            audioItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev341420.app413745.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                }
                                else
                                {
                                    audioCacheService.downloadWithAutoplay(audioItem.uri, false);
                                }
                            }
                        }
                        break;
                    case CACHE_CANCEL_DOWNLOAD_MENU_GROUP:
                        // Cancelling needs the bound cache service; without it the choice does
                        // nothing but still counts as handled.
                        if (playlist != null && audioCacheService != null)
                        {
                            final int position = i;
                            final AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null)
                            {
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                        break;
                    case CACHE_DELETE_MENU_GROUP:
                        if (playlist != null)
                        {
                            final int position = i;
                            final AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null)
                            {
                                // Deleting uses the bound service when available, otherwise a
                                // DELETE intent for the same URI.
                                if (audioCacheService == null)
                                {
                                    Intent intent = new Intent("com.mivorio.dev341420.app413745.AudioCache.action.DELETE",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev341420.app413745.extra.FROM_URI", audioItem.uri);
                                    startService(intent);
                                }
                                else
                                {
                                    audioCacheService.deleteCache(audioItem.uri);
                                }
                            }
                        }
                        break;
                    case CACHE_STREAM_MENU_GROUP:
                    case CACHE_PLAY_MENU_GROUP:
                    {
                        // Stream and play share one path; playTrack decides the seek position from
                        // the cache service's stored progress.
                        playTrack(i);
                        String eventName = getAnalyticsEventName();
                        String activityTitle = getActivityTitleForAnalytics();
                    }
                    break;
                    case CONTROL_PAUSE_MENU_GROUP:
                    {
                        final int position = i;
                        final Playlist playlist = this.playlist;
                        // Pause and stop act only on the service's current track of this playlist,
                        // so choosing them on a stale menu for another track does nothing.
                        boolean isCurrentTrack = audioService != null && playlist != null &&
                                playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (isCurrentTrack)
                        {
                            // Player type 2 and cache use are set again before the intent, as on
                            // every other path that drives the service from this screen.
                            audioService.playerType = 2;
                            audioService.setUseCache(true);
                            final Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                    case CONTROL_STOP_MENU_GROUP:
                    {
                        final int position = i;
                        final Playlist playlist = this.playlist;
                        boolean isCurrentTrack = audioService != null && playlist != null &&
                                playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (isCurrentTrack)
                        {
                            audioService.playerType = 2;
                            audioService.setUseCache(true);
                            final Intent intent = new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                    case CONTROL_REWIND_MENU_GROUP:
                    {
                        final int position = i;
                        final Playlist playlist = this.playlist;
                        if (audioService != null && playlist != null)
                        {
                            boolean needNotifyDataChange = false;
                            // For the playing track, the player seeks to 0 and the stored progress
                            // is reset as well. For another track only the stored progress entry
                            // is reset, when the cache service is bound. Either way the rows are
                            // redrawn so progress indicators update.
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                            {
                                audioService.playerType = 2;
                                audioService.setUseCache(true);
                                audioService.seekTo(0);
                                if (audioCacheService != null)
                                    audioCacheService.setProgress2(playlist.getUri(position), 0);
                                needNotifyDataChange = true;
                            }
                            else if (audioCacheService != null)
                            {
                                audioCacheService.setProgress2(playlist.getUri(position), 0);
                                needNotifyDataChange = true;
                            }
                            if (needNotifyDataChange)
                            {
                                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null)
                                    adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                    default:
                        // An unknown group gives the item back to the superclass.
                        handled = false;
                        break;
                }
            }
            break;
        }
        return handled || super.onContextItemSelected(item);
    }

    /**
     * Sets up the list, restores dialog and refresh state, and gets the playlist. An expandable
     * playlist is loaded asynchronously unless the manager is already busy. Other playlists are
     * built here from resource arrays. Playback setup then waits for the service connection and
     * playlist broadcasts.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast18296_activity_title);
        LinearLayout layout;

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The name resource is looked up once by class name, while the field still holds -1.
        if (appNameResId == -1)
            appNameResId = ResourceUtil.getActivityId(this, getClass().getName());
        boolean continuingPreviousInstance = false;
        // Restores the dialog, status and refresh state written by onSaveInstanceState; the keys
        // must stay in step with it.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            
            // A parcelable item means a lookup was interrupted. It also shortens the playlist load
            // below to a zero maximum age.
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null)
                continuingPreviousInstance = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // The restored status is shown right away; showStatusText finds the title view if
            // needed.
            if (statusText != null)
                showStatusText(statusText);

            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        final Intent i = getIntent();
        if (i != null)
        {
            // The intent may ask for one track to be played once the service and playlist are
            // ready.
            autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = i.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirstTrack = false;
        // If the manager is already loading or expanding, no new request is made; its broadcast
        // will deliver the playlist.
        if (Podcast18296_PlaylistManager.isLoadingOrExpanding(this))
        {
            
            // Expandability is computed only on a fresh start; after recreation the saved values
            // are kept.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast18296_track_types,
                        R.array.Podcast18296_track_files);
                needRefreshAction = playlistExpandable;
            }
            
            // An expansion in progress shows the refresh animation. If the menu is not built yet,
            // startRefreshAnimation defers it.
            if (Podcast18296_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
            
        }
        else
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast18296_track_types,
                    R.array.Podcast18296_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // Loads with a one-day maximum age (86,400,000 ms) on a normal start, but 0 when
                // resuming a track info lookup or an open info dialog.
                loadPlaylist(!(continuingPreviousInstance || showingTrackInfo) ? 24L * 60L * 60L * 1000L : 0L);
                // Continue again when playlist is loaded and audioService is ready ...
            }
            else
            {
                // A non-expandable playlist is built synchronously from the four resource arrays,
                // with manual expansion, sequential shuffle and repeat off, and is shown at once.
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Podcast18296/podcast_playlist_10";
                final Playlist.PlaylistBuilder loadedBuilder = builder.fromResources(this,
                        R.array.Podcast18296_track_files, R.array.Podcast18296_track_titles,
                        R.array.Podcast18296_track_descriptions, R.array.Podcast18296_track_types);
                loadedBuilder.expandMode = Playlist.ExpandMode.MANUAL;
                loadedBuilder.shuffleMode = getShuffleMode();
                loadedBuilder.repeatMode = Playlist.RepeatMode.OFF;
                loadedBuilder.className = "com.mivorio.dev341420.app413745.Podcast18296_Episode";
                playlist = loadedBuilder.build();
                updateRecyclerAdapter();
            }
        }

        // Volume keys on this screen control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, layout);
        final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm != null ? wm.getDefaultDisplay() : null;
        // Rotation stays -1 when the window manager or display is unavailable.
        if (display != null)
            displayRotation = display.getRotation();

    }

    /**
     * Builds the two managed dialogs once per id. The info dialog keeps its content view in
     * trackInfoView. The progress dialog can be cancelled to abort the lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                View view = inflater.inflate(R.layout.audio_track_info, null);
                // Stored so onPrepareDialog and onSaveInstanceState can reach the dialog's views
                // later.
                trackInfoView = view;
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(view)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener()
                                {
                                    public void onClick(final DialogInterface dialogInterface, int whichButton)
                                    {
                                        // OK and cancel both clear the flag, so a recreated
                                        // activity does not show the dialog again.
                                        showingTrackInfo = false;
                                    }
                                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialogInterface)
                            {
                                showingTrackInfo = false;
                            }
                        });
                if (builder != null)
                    dialog = builder.create();
            }
            break;
            case DIALOG_GETTING_TRACK_INFO:
            {
                // An indeterminate spinner shown while tag or stream data is fetched.
                dialog = new ProgressDialog(this);
                ProgressDialog progressDialog = (ProgressDialog) dialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public void onCancel(final DialogInterface dialogInterface)
                    {
                        // Cancel aborts the task and drops the pending item; if no task is set,
                        // nothing else happens.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
            }
            break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Inflates the toolbar menu. Share is kept only when shareMenuEnabled is set. Refresh is kept
     * only when needRefreshAction is set, and then a deferred refresh animation starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareMenuEnabled)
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
        {
            menu.removeItem(R.id.share);
        }
        // refreshMenuItem is what startRefreshAnimation and stopRefreshAnimation act on; it is
        // null whenever the refresh item was removed.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Starts an animation that was requested before the menu existed.
            // startRefreshAnimation then clears refreshInProgress, because the item is now
            // present.
            if (refreshInProgress)
                startRefreshAnimation();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Hands the inflated menu to the three-argument overload in MivorioActivity.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Called when a delayed ad may be loaded; it loads the content ad into the same layout that
     * onCreate used.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, layout);
    }

    /**
     * Cancels any running track info lookup so its callback cannot reach a destroyed activity, and
     * drops the service reference.
     */
    @Override
    public void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;
        super.onDestroy();
    }
    
    /**
     * Saves the list scroll position and current track on every pause.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        // Save position in the list
        saveListPosition();
        // Cleared here; onRetainCustomNonConfigurationInstance sets it again when a configuration
        // change retains the instance.
        retainingInstance = false;
    }

    /**
     * For the info dialog, copies the stored text fields into its views, hiding each section that
     * is empty. For the progress dialog, starts the right background lookup for
     * pendingTrackInfoItem, or closes the dialog when there is no item.
     */
    @Override
    protected void onPrepareDialog(int dialogId, final Dialog dialog)
    {
        super.onPrepareDialog(dialogId, dialog);
        if (dialogId == DIALOG_TRACK_INFO)
        {
            // The fields are copied only while the dialog is meant to be visible and its view
            // exists.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null)
                    titleTextView.setText(
                            trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                    trackInfoTitle : getString(R.string.track_has_no_title));
                // Artist, album, year, stream and description follow the same pattern: heading,
                // divider and text are shown when the value is non-empty, and all three are hidden
                // otherwise.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistDivider = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistDivider != null)
                        artistDivider.setVisibility(View.VISIBLE);
                    if (artistTextView != null)
                    {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistDivider != null)
                        artistDivider.setVisibility(View.GONE);
                    if (artistTextView != null)
                        artistTextView.setVisibility(View.GONE);
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumDivider = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumDivider != null)
                        albumDivider.setVisibility(View.VISIBLE);
                    if (albumTextView != null)
                    {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumDivider != null)
                        albumDivider.setVisibility(View.GONE);
                    if (albumTextView != null)
                        albumTextView.setVisibility(View.GONE);
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearDivider = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearDivider != null)
                        yearDivider.setVisibility(View.VISIBLE);
                    if (yearTextView != null)
                    {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearDivider != null)
                        yearDivider.setVisibility(View.GONE);
                    if (yearTextView != null)
                        yearTextView.setVisibility(View.GONE);
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastDivider != null)
                        shoutcastDivider.setVisibility(View.VISIBLE);
                    if (shoutcastTextView != null)
                    {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastDivider != null)
                        shoutcastDivider.setVisibility(View.GONE);
                    if (shoutcastTextView != null)
                        shoutcastTextView.setVisibility(View.GONE);
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionDivider != null)
                        descriptionDivider.setVisibility(View.VISIBLE);
                    if (descriptionTextView != null)
                    {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the text is laid out; restoring
                        // the saved offset earlier would clamp it to the old content height.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionDivider != null)
                        descriptionDivider.setVisibility(View.GONE);
                    if (descriptionTextView != null)
                        descriptionTextView.setVisibility(View.GONE);
                }
            }
        }
        else if (dialogId == DIALOG_GETTING_TRACK_INFO)
        {
            // Live streams fetch stream statistics, while files and remote episodes read tags;
            // both paths end by swapping in the info dialog.
            final AudioItem audioItem = pendingTrackInfoItem;
            if (audioItem != null)
            {
                if (audioItem.type.isLiveStream())
                {
                    // A URI equal to lastBadHtml skips the download and shows the dialog with
                    // empty stats.
                    if (isDifferentFromLastBadHtml(audioItem.uri))
                    {
                        pendingTrackInfoItem = audioItem;
                        // On error the dialog still opens, with empty stats: Downloader follows
                        // onDownloadError with onDownloadComplete(StreamStats.empty()).
                        Downloader.DownloadListener trackInfoListener = new Downloader.DownloadListener()
                        {
                            public void onDownloadComplete(final StreamStats streamStats)
                            {
                                showTrackInfo(audioItem, streamStats);
                            }

                            public void onDownloadError(final String url, final int code)
                            {
                            }
                        };

                        // Kept in trackInfoTask so cancel and onDestroy can stop it.
                        Downloader downloader = new Downloader(trackInfoListener);
                        trackInfoTask = downloader;
                        downloader.execute(new String[]{audioItem.uri});
                    }
                    else
                    {
                        // Empty stats make showTrackInfo show only the item's title and
                        // description.
                        showTrackInfo(audioItem, StreamStats.empty());
                    }
                }
                else
                {
                    // Files and remote episodes use the tag lookup.
                    pendingTrackInfoItem = audioItem;
                    TrackInfoListener trackInfoListener = new TrackInfoListener()
                    {
                        public void onTrackInfo(final TrackInfo trackInfo)
                        {
                            // No tags (null) is the error path. Otherwise, when uiHandler is null,
                            // the task fields are not cleared here.
                            if (trackInfo == null)
                                onTrackInfoError(null);
                            else if (uiHandler != null)
                            {
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                uiHandler.post(new Runnable()
                                {
                                    public void run()
                                    {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        trackInfoTitle = trackInfo.title != null && trackInfo.title.length() > 0 ?
                                                trackInfo.title : audioItem.title;
                                        trackInfoArtist = trackInfo.artist;
                                        trackInfoAlbum = trackInfo.album;
                                        trackInfoYear = trackInfo.year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = audioItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }

                        public void onTrackInfoError(final Throwable throwable)
                        {
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (uiHandler != null)
                            {
                                uiHandler.post(new Runnable()
                                {
                                    public void run()
                                    {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };

                    // Assets are opened from the APK with openFd and read by AssetInfoTask.
                    // Anything else is treated as a URI for RemoteInfoTask.
                    if (audioItem.isAsset())
                    {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoListener);
                        trackInfoTask = assetInfoTask;
                        try
                        {
                            final String uri = audioItem.uri;
                            String fileName;
                            // playlist must be non-null here; the item came from it.
                            final String subFolder = playlist.folder;
                            // Asset names are relative to the playlist's audio folder, if one is set
                            if (subFolder != null && !"".equals(subFolder))
                                fileName = subFolder + "/" + uri;
                            else
                                fileName = uri;
                            // Example: folder "audio" with uri "ep1.mp3" opens
                            // "audio/ep1.mp3". With no folder, the uri is used as the asset name.
                            AssetFileDescriptor assetFileDescriptor =
                                    getAssets().openFd(fileName);
                            assetInfoTask.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                        }
                        catch (IOException e)
                        {
                            // If the asset cannot be opened, the dialog still appears with the
                            // item's own title and description and empty tag fields.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (uiHandler != null)
                            {
                                uiHandler.post(new Runnable()
                                {
                                    public void run()
                                    {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        trackInfoTitle = audioItem.title;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = audioItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        // Remote episodes are read in the background from their URI.
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(trackInfoListener);
                        trackInfoTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[] { audioItem.uri });
                    }
                }
            }
            else if (uiHandler != null)
            {
                // No pending item, for example after a cancel: the progress dialog is removed on
                // the next loop pass.
                uiHandler.post(new Runnable()
                {
                    public void run()
                    {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Shows "go to current track" only under the same condition its handler checks: the service
     * plays this playlist and there is a current index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem gotoCurrentTrack = menu.findItem(R.id.goto_current_track);
        if (gotoCurrentTrack != null)
        {
            boolean visible = false;
            if (playlist != null && audioService != null)
            {
                final boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                final int playlistIndex = playlist.getCurrentIndex();
                visible = (isCurrentTrack && playlistIndex != -1);
            }
            gotoCurrentTrack.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Receives the storage permission answer for request codes 1 to 3, which are the ringtone
     * groups, and sets the pending ringtone only if the first result is granted. Other codes go to
     * the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case RINGTONE_MENU_GROUP:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case NOTIFICATION_MENU_GROUP:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case ALARM_MENU_GROUP:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after any result, granted or not, including codes handled
        // by the superclass.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Returning to the screen refreshes ads and, for expandable playlists, reacts to the manager's
     * saved status: EXPANDED expands again, SAVED reloads with a one-day maximum age, and any
     * other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdLoader.refresh();
            PlaylistStatus playlistStatus = Podcast18296_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED)
            {
                loadPlaylist(24L * 60L * 60L * 1000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Called during a configuration change, after onPause has cleared the flag, so
     * retainingInstance is true only when the instance is being retained.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog, status and refresh state that onCreate restores, under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Written only during a lookup; its presence is what makes onCreate treat the restart as a
        // continuation.
        if (pendingTrackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the info dialog is shown;
        // otherwise the last stored value is kept.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollerView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollerView != null)
            {
                trackInfoScrollY = scrollerView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // Saved under StartProgressWhenActionReady, so a pending refresh animation resumes once
        // the menu is rebuilt.
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Reads the default play mode, binds AudioService once, starts and binds AudioCacheService or
     * reloads its caches, and registers the four local receivers. Each registration happens only
     * while its field is null, and onStop nulls them, so a start–stop cycle registers each
     * receiver once.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        // Refreshed on each start, so a change in the preferences screen applies when the user
        // comes back.
        playbackMode = PodcastPreferences.getDefaultPlayMode(this);
        // The START action binding also carries player type 2. serviceBinding stays set until
        // onStop clears it after unbinding.
        if (serviceBound == false && serviceBinding == false)
        {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev341420.app413745.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev341420.app413745.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        // An existing bind just re-selects the shared cache file and merges this screen's file.
        // Otherwise the service is started, so it outlives the bind, and then bound.
        if (audioCacheBound || audioCacheStarted)
        {
            if (audioCacheBound && audioCacheService != null)
            {
                audioCacheService.setActiveCache("audio_cache.dat");
                audioCacheService.loadAndMerge(CACHE_PREFIX + "_cache.dat");
            }
        }
        else
        {
            // Marked at once so a repeated onStart before the connection arrives does not start
            // and bind twice.
            audioCacheStarted = true;
            Intent cacheIntent = new Intent("com.mivorio.dev341420.app413745.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, audioCacheServiceConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        }

        // Cache broadcasts drive row redraws, delete toasts, error toasts and a new sync after
        // cache files load.
        if (audioCacheReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app413745.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev341420.app413745.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev341420.app413745.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev341420.app413745.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev341420.app413745.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev341420.app413745.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev341420.app413745.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null)
                broadcastManager.registerReceiver(audioCacheReceiver, filter);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app413745.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev341420.app413745.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev341420.app413745.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev341420.app413745.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev341420.app413745.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app413745.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev341420.app413745.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev341420.app413745.Podcast18296.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev341420.app413745.Podcast18296.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev341420.app413745.Podcast18296.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev341420.app413745.Podcast18296.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev341420.app413745.Podcast18296.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, stops the
     * sync, unbinds both services and unregisters every receiver. The adapter loses its cache
     * source before the cache service reference is dropped.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        // Skipping the save while the manager is busy avoids overwriting a file it is about to
        // write.
        if (playlistExpandable && Podcast18296_PlaylistManager.isSavingOrExpanding(this) == false)
            savePlaylist();
        // The sync task reads service fields that are about to be cleared, so it is cancelled
        // first.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // Detaching the cache source stops rows from querying a service that is no longer bound.
        final PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
        if (adapter != null)
            adapter.setCacheSource((CacheSource) null);
        // Asks for the cache to be saved while the service reference is still set, before it is
        // nulled below.
        AudioCacheService.requestSave(this, audioCacheService);
        
        if (audioCacheBound)
        {
            unbindService(audioCacheServiceConnection);
            audioCacheBound = false;
            audioCacheStarted = false;
            audioCacheService = null;
        }
        
        // Receivers are unregistered and nulled so onStart registers fresh ones next time.
        if (audioCacheReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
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

        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Views are looked up again on the next use.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Opens the episode screen for a tapped row; negative positions, such as a row being removed,
     * are ignored.
     */
    @Override
    public final void onItemClick(final int position)
    {
        if (position < 0)
            return;

        final Intent intent = new Intent(this, Podcast18296_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);

        Podcast18296_PlaylistManager.setCurrentPlaylist(playlist);

        // The launch goes through the interstitial helper, which starts the prepared intent
        // itself.
        AdLoader.launchWithInterstitial(this, new ActivityLauncher(this, intent));

    }

    /**
     * A colour of -1 is ignored, keeping the previous swatch colour.
     */
    @Override
    protected void onToolbarSwatchReady(final int color, final int textColor)
    {
        if (color != -1)
            toolbarSwatchColor = color;
    }

    /**
     * Builds the per-episode menu from cache and player state. Remote episodes not yet downloaded
     * get download, cancel and stream entries; local or downloaded ones get play and delete. Both
     * get pause, stop and rewind as the state allows. Every entry uses the position as its id.
     * Without a bound cache service, only the header and share are added.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null)
                menu.setHeaderTitle(audioItem.title);
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (audioCacheService != null)
            {
                String uri;
                // This branch covers remote items that are not local files and not yet downloaded.
                if (audioItem != null && audioItem.isRemote() && !audioItem.isLocalFile()
                        && !audioCacheService.isDownloaded(audioItem.uri))
                {
                    if (downloadOptionsEnabled)
                    {
                        uri = audioItem.uri;
                        CacheItem.CacheState state;
                        // Download entries appear only when the item is not QUEUED, DOWNLOADING,
                        // DOWNLOADED or PLAYING. Example: a NONE or STOPPED item shows both; a
                        // QUEUED one shows neither.
                        final boolean showDownloadOptions = audioCacheService != null &&
                                (state = audioCacheService.getStatus(uri)) != CacheItem.CacheState.QUEUED &&
                                state != CacheItem.CacheState.DOWNLOADING &&
                                state != CacheItem.CacheState.DOWNLOADED &&
                                state != CacheItem.CacheState.PLAYING;
                        if (showDownloadOptions)
                        {
                            // Download-and-play is also left out while the item is STREAMING, but
                            // a plain download is still offered.
                            if (audioCacheService.getStatus(audioItem.uri) != CacheItem.CacheState.STREAMING)
                                menu.add(CACHE_DOWNLOAD_AND_PLAY_MENU_GROUP, position, 0,
                                        R.string.audio_context_menu_download_and_play);
                            menu.add(CACHE_DOWNLOAD_MENU_GROUP, position, 0,
                                    R.string.audio_context_menu_download);
                        }
                    }
                    uri = audioItem.uri;
                    // Cancel is offered only for an item in DOWNLOADING.
                    final boolean canCancelDownload = audioCacheService != null &&
                            audioCacheService.getStatus(uri) == CacheItem.CacheState.DOWNLOADING;
                    if (canCancelDownload)
                        menu.add(CACHE_CANCEL_DOWNLOAD_MENU_GROUP, position, 0,
                                R.string.audio_context_menu_cancel_download);
                    uri = audioItem.uri;
                    CacheItem.CacheState streamState;
                    // Streaming is offered unless the item is already STREAMING, DOWNLOADING,
                    // DOWNLOADED or PLAYING.
                    final boolean showStreamOption = audioCacheService != null &&
                            (streamState = audioCacheService.getStatus(uri)) != CacheItem.CacheState.STREAMING &&
                            streamState != CacheItem.CacheState.DOWNLOADING &&
                            streamState != CacheItem.CacheState.DOWNLOADED &&
                            streamState != CacheItem.CacheState.PLAYING;
                    if (showStreamOption)
                        menu.add(CACHE_STREAM_MENU_GROUP, position, 0,
                                R.string.audio_context_menu_stream);
                    // The current track here means the service's current index within this same
                    // playlist.
                    final boolean isCurrentTrack = audioService != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position);
                    if (isCurrentTrack && audioService.isPlaying())
                        menu.add(CONTROL_PAUSE_MENU_GROUP, position, 0,
                                R.string.audio_context_menu_pause);
                    // Stop is offered when the current track is playing or paused, and rewind too
                    // when the player position is past 0. For any other track, rewind appears when
                    // the cache service holds a progress above 0.
                    if (isCurrentTrack && (audioService.isPlaying() ||
                            audioService.isPaused()))
                    {
                        menu.add(CONTROL_STOP_MENU_GROUP, position, 0,
                                R.string.audio_context_menu_stop);
                        if (audioService != null &&
                                audioService.getPosition() > 0)
                            menu.add(CONTROL_REWIND_MENU_GROUP, position, 0,
                                    R.string.audio_context_menu_rewind);
                    }
                    else if (audioCacheService.getProgress(audioItem.uri) > 0)
                    {
                        // Reached when this item is not the one playing or paused but has saved
                        // progress.
                        menu.add(CONTROL_REWIND_MENU_GROUP, position, 0,
                                R.string.audio_context_menu_rewind);
                    }
                }
                else
                {
                    // For local or downloaded items the decisions below use the playlist's own
                    // playbackState, which the service sync copies in, rather than asking the
                    // service.
                    final boolean isCurrentTrack = audioService != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position);
                    final AudioService.PlaybackState playbackState = playlist.playbackState;
                    // Play is hidden only when this is the current track and it is Playing.
                    if (!isCurrentTrack || playbackState != AudioService.PlaybackState.Playing)
                        menu.add(CACHE_PLAY_MENU_GROUP, position, 0,
                                R.string.audio_context_menu_play);
                    if (isCurrentTrack)
                    {
                        if (playbackState == AudioService.PlaybackState.Playing ||
                                playbackState == AudioService.PlaybackState.Preparing)
                        {
                            menu.add(CONTROL_PAUSE_MENU_GROUP, position, 0,
                                    R.string.audio_context_menu_pause);
                        }
                        // Stop is offered in every state except Stopped, including Paused and
                        // Preparing.
                        if (playbackState != AudioService.PlaybackState.Stopped)
                            menu.add(CONTROL_STOP_MENU_GROUP, position, 0,
                                    R.string.audio_context_menu_stop);
                        if (audioService != null &&
                                audioService.getPosition() > 0)
                            menu.add(CONTROL_REWIND_MENU_GROUP, position, 0,
                                    R.string.audio_context_menu_rewind);
                    }
                    else
                    {
                        // Not the current track: rewind appears when a saved progress above 0
                        // exists.
                        final int seekPosition = audioCacheService.getProgress(audioItem.uri);
                        if (seekPosition > 0)
                        {
                            menu.add(CONTROL_REWIND_MENU_GROUP, position, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    }
                    // Delete is offered only for items whose file is already downloaded.
                    if (audioItem != null && audioCacheService.isDownloaded(audioItem.uri))
                        menu.add(CACHE_DELETE_MENU_GROUP, position, 0, R.string.audio_context_menu_delete);
                }
            }
            // Share is added for any valid index, with or without a cache service.
            if (shareContextMenuEnabled)
                menu.add(SHARE_MENU_GROUP, position, 0, R.string.audio_context_menu_share);
        }
    }
    
    @Override
    protected void onUserLeaveHint()
    {
    }
    
    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Asks the shared navigation helper with the "material" argument.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast18296_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }
    
    /**
     * Return from the system write-settings screen. If writing is now allowed, the stored ringtone
     * request continues to the storage permission step; otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                // Both parts of the request must still be set; a cancelled dialog will already
                // have reset them to -1.
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
                    setRingtoneAfterPermission(pendingRingtoneType, pendingTrackIndex);
            }
            else
            {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // Brings the cache entries of the playlist in line with the files on disk and the player state
    final class CacheSyncTask extends AsyncTask
    {
        public CacheSyncTask()
        {
        }

        /**
         * Walks the playlist in the background and updates cache entries. Pin flags follow whether
         * files are kept and present. Queued items may start auto-downloads. The service's current
         * track gets PLAYING, STREAMING or PAUSED, and other tracks left in PLAYING or STREAMING
         * become STOPPED. Returns whether anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] objects)
        {
            boolean changed = false;
            // A local copy of the field, so a concurrent null from onStop cannot change the
            // reference in the middle of the loop.
            final AudioCacheService audioCacheService = Podcast18296.this.audioCacheService;
            if (playlist != null && audioCacheService != null)
            {
                // Both network policy flags are read once per run.
                final boolean alwaysKeepFiles = NetworkPolicy.isCacheReadable();
                final boolean useAutoDownload = NetworkPolicy.isAutoDownloadAllowed();
                if (audioService != null)
                {
                    boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another playlist, the placeholder AudioItem.empty()
                    // is compared with each item instead of the service's current item.
                    AudioItem currentTrack = isCurrentTrack ?
                            audioService.getCurrentItem() : AudioItem.empty();
                    final int size = playlist.size();
                    // The loop checks isCancelled on each pass, so cancel(true) stops it between
                    // items.
                    for (int i = 0; i < size && !isCancelled(); ++i)
                    {
                        final AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null)
                        {
                            final String uri = audioItem.uri;
                            final boolean isThisTrack = audioItem.isSameAs(currentTrack);
                            if (audioCacheService.isCached(uri))
                            {
                                final CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                // A pinned entry stays pinned only while files are kept and its
                                // file exists on disk. Example: the keep policy is off, so the pin
                                // is removed.
                                if (cacheItem.pinned)
                                {
                                    if (!(alwaysKeepFiles && isCachedFilePresent(cacheItem.fileName)))
                                    {
                                        audioCacheService.setPinned(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // An unpinned downloaded entry becomes pinned if its file is
                                    // kept and present. Otherwise it falls back to NONE, and the
                                    // row shows it as not downloaded.
                                    if (alwaysKeepFiles && isCachedFilePresent(cacheItem.fileName))
                                    {
                                        audioCacheService.setPinned(uri, true);
                                    }
                                    else
                                    {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // The state is read from the same cacheItem fetched above.
                                final CacheItem.CacheState state = cacheItem.state;

                                // A QUEUED entry starts downloading without autoplay when the
                                // policy allows it, but only for remote, non-live items.
                                if (useAutoDownload && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (audioItem.isRemote() && audioItem.type.isLiveStream() == false)
                                        audioCacheService.downloadWithAutoplay(audioItem.uri, false);
                                }
                                else
                                {
                                    // A PLAYING or STREAMING mark on anything but the service's
                                    // current track is stale and becomes STOPPED.
                                    if (state == CacheItem.CacheState.PLAYING ||
                                            state == CacheItem.CacheState.STREAMING)
                                    {
                                        if (!isCurrentTrack || !isThisTrack)
                                        {
                                            audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                            }
                            // The service's actual state wins for its current track: STREAMING for
                            // a live stream, PLAYING otherwise, or PAUSED. A stopped player leaves
                            // the entry alone.
                            if (isCurrentTrack && isThisTrack)
                            {
                                if (audioService.isPlaying())
                                {
                                    final boolean isLive = audioService.isStreaming();
                                    audioCacheService.setStatus(uri,
                                            isLive ? CacheItem.CacheState.STREAMING :
                                                    CacheItem.CacheState.PLAYING);
                                    changed = true;
                                }
                                else if (audioService.isPaused())
                                {
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a bound audio service, only the pin and download pass runs; playback
                    // marks are left alone.
                    final int size = playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i)
                    {
                        final AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null)
                        {
                            final String uri = audioItem.uri;
                            if (audioCacheService.isCached(uri))
                            {
                                final CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                if (cacheItem.pinned)
                                {
                                    if (!(alwaysKeepFiles && isCachedFilePresent(cacheItem.fileName)))
                                    {
                                        audioCacheService.setPinned(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (alwaysKeepFiles && isCachedFilePresent(cacheItem.fileName))
                                    {
                                        audioCacheService.setPinned(uri, true);
                                    }
                                    else
                                    {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (playlist != null)
            {
                final AudioCacheService service = audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Redraws the rows when the run changed something and the task was not cancelled; a
         * cancelled run leaves the UI alone.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            if (isCancelled() == false)
            {
                if (changed && recyclerView != null)
                {
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * True only with a bound cache service and a non-empty name whose file exists at the path the
     * service gives for it.
     */
    private boolean isCachedFilePresent(final String fileName)
    {
        final AudioCacheService service = audioCacheService;
        return service != null && fileName != null && fileName.length() > 0
                && new File(service.getFilePath(fileName)).exists();
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        // Shuffle mode is fixed to sequential
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null)
        {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Attaches the playlist to the list, creating the adapter on first use or swapping its
     * playlist and cache source, then restores the scroll position. When the service is ready it
     * also handles autoplay: an explicit track first, otherwise track 0 only if autoPlayFirstTrack
     * is set.
     */
    private void updateRecyclerAdapter()
    {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null)
        {
            // The row layout and current cache service are fixed at creation; later calls update
            // the adapter through its setters instead of rebuilding it.
            recyclerView.setAdapter(new PlaylistAdapter2(this, this, this, playlist, audioCacheService,
                    R.layout.podcast_list_row_podcast18296));
        }
        else
        {
            final PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null)
                    adapter.setCacheSource(audioCacheService);
            }
        }
        // Restoring after each data change keeps the saved position instead of jumping to the top.
        restoreListPosition();
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                final boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Autoplay runs when the service is stopped, or paused on another playlist, since
                // && binds tighter than ||. Example: paused on this same playlist, so the track is
                // not restarted.
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist)
                    playTrack(autoPlayTrack);
                // The requested track is consumed whether or not it played, so it is tried once.
                autoPlayTrack = -1;
            }
            else
            {
                // Without a first-track autoplay request this returns early, leaving the flag as
                // it is.
                if (!autoPlayFirstTrack)
                    return;
                final boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist)
                    playTrack(0);
            }
            autoPlayFirstTrack = false;
        }
    }

    /**
     * The scroll index is stored in the activity's own preferences under listIndex, with 0 when
     * missing.
     */
    private void restoreListPosition()
    {
        final SharedPreferences preferences = this.getPreferences(0);
        if (preferences != null)
        {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }
    
    /**
     * Stores the first fully visible row, plus the playback state and current index when there is
     * a playlist.
     */
    private void saveListPosition()
    {
        if (layoutManager != null) 
        {
            // -1 means no row is fully visible, for example with an empty list or a row taller
            // than the screen; 0 is stored instead.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) 
                index = 0;
            final SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null)
            {
                final SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);
                    if (playlist != null)
                    {
                        // Stored as the enum name next to the current track index.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * System settings writes need a runtime grant only from API 23; earlier versions always allow
     * them.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= 23)
        {
            return Settings.System.canWrite(this);
        }
        else
        {
            return true;
        }
    }

    /**
     * A missing telephony manager counts as having a radio, so setting a ringtone is not blocked
     * on that basis.
     */
    private boolean hasCellularRadio()
    {
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    
    /**
     * The ringtone flow needs shared storage mounted for writing.
     */
    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Hands the current playlist to the manager before the SAVE request, so the manager has it
     * when the service runs.
     */
    private void savePlaylist()
    {
        final Intent intent = new Intent("com.mivorio.dev341420.app413745.Podcast18296.PlaylistManager.action.SAVE",
                null, this, Podcast18296_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev341420.app413745.PlaylistManager.extra.FILENAME", sFileName);
        Podcast18296_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to build the full playlist from the four resource arrays and save it
     * afterwards. The seed playlist set first carries the folder, modes and episode class name
     * used in onCreate. The result arrives as PLAYLIST_EXPANDED or an ERROR broadcast.
     */
    private void expandPlaylist()
    {
        final Intent intent = new Intent("com.mivorio.dev341420.app413745.Podcast18296.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast18296_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Podcast18296/podcast_playlist_10";
        builder.expandMode = Playlist.ExpandMode.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.className = "com.mivorio.dev341420.app413745.Podcast18296_Episode";
        // The manager reads this seed playlist, so it is set before the request is started.
        Podcast18296_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev341420.app413745.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast18296_track_files);
        intent.putExtra("com.mivorio.dev341420.app413745.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast18296_track_titles);
        intent.putExtra("com.mivorio.dev341420.app413745.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast18296_track_descriptions);
        intent.putExtra("com.mivorio.dev341420.app413745.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast18296_track_types);
        intent.putExtra("com.mivorio.dev341420.app413745.PlaylistManager.extra.FILENAME", sFileName);
        // Asks the manager to write sFileName once expansion succeeds, so the next start can load
        // it instead of expanding again.
        intent.putExtra("com.mivorio.dev341420.app413745.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The animation stops when PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        startRefreshAnimation();
    }

    /**
     * Swaps the refresh item for a progress view. Without the item yet, it records a pending start
     * that onCreateOptionsMenu honours; with the item, the pending flag ends up false.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
        // Start it later if the menu item is not available yet
        refreshInProgress = refreshMenuItem == null;
    }
    
    /**
     * Restores the refresh icon and clears any pending start.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null); 
        refreshInProgress = false;
    }

    /**
     * Stores the ringtone request and explains why write-settings access is needed. OK opens the
     * system screen for this app, whose result arrives in onActivityResult. Cancel or the negative
     * button drops the request.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, final int trackIndex)
    {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
        {
            public void onClick(final DialogInterface dialog, final int which)
            {
                switch (which)
                {
                    case (DialogInterface.BUTTON_POSITIVE):
                    {
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the settings page for this app directly, instead
                        // of the full list.
                        intent.setData(Uri.parse("package:com.mivorio.dev341420.app413745"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                    }
                    break;
                    default:
                    {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                    break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            public void onCancel(final DialogInterface dialogInterface)
            {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request), okListener,
                cancelListener);
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; backing
     * out goes to the cancel listener.
     */
    private void showPermissionDialog(final String showMessage,
            final DialogInterface.OnClickListener clickListener,
            final DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setMessage(showMessage)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);
        if (builder != null)
            builder.create().show();
    }

    /**
     * Keeps the text so onSaveInstanceState can store it, and looks up the title view lazily
     * because onStop and playTrack null it.
     */
    private void showStatusText(final String text)
    {
        statusText = text;
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(text);
    }

    /**
     * False for a null URI or one equal to lastBadHtml.
     */
    private boolean isDifferentFromLastBadHtml(final String uri)
    {
        return uri != null && !uri.equals(lastBadHtml);
    }

    // Hands the given playlist to the audio service, keeping the service's current track selected
    private void syncWithServicePlaylist(final Playlist newPlaylist)
    {
        // Does nothing without a bound service or a new playlist. With no playlist in the service,
        // the new one is handed over directly.
        if (audioService != null && newPlaylist != null)
        {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                // Called before any comparison between the two playlists.
                Playlist.validate();
                // If the service playlist differs from this screen's playlist and is a different
                // playlist altogether, the service is left untouched.
                if (!servicePlaylist.isEqualTo(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;
                    // The service's own index is kept if its item still matches what the service
                    // plays. Otherwise the playing item is searched for in the new list, by
                    // identity first and then by URI.
                    int currentTrackIndex = servicePlaylist.getCurrentIndex();
                    if (currentTrackIndex == -1 ||
                            !AudioItem.isSame(servicePlaylist.getItem(currentTrackIndex),
                                    audioService.getCurrentItem()))
                    {
                        final AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null)
                        {
                            // Example: the service index 3 now points to another item, and the
                            // playing item sits at 5 in the new list, so index 5 is used.
                            currentTrackIndex = newPlaylist.indexOf(currentTrack);
                            if (currentTrackIndex == -1)
                                currentTrackIndex = newPlaylist.indexOfUri(currentTrack.uri);
                        }
                        else
                        {
                            currentTrackIndex = -1;
                        }
                    }
                    // An unmatched item gives -1, so the new playlist keeps its own current index.
                    if (newPlaylist.isValidIndex(currentTrackIndex))
                        newPlaylist.setCurrentIndex(currentTrackIndex);
                }
                // Copies the service's playback state so the rows show the right play or pause
                // state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // The service then plays from this screen's playlist object.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Connection to AudioService. On connect it decides which playlist object both sides share,
     * starts a fresh cache sync, runs any pending autoplay and refreshes the menu.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The binder holds a reference to the service instance, so it can be called directly
            // within this process.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                // If the service already has a non-empty playlist that is this same playlist, the
                // activity adopts the service's object so both see one current index and state. An
                // empty or missing service playlist is replaced by this one. A different non-empty
                // playlist is left alone.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setUseCache(true);
                        PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setUseCache(true);
                }
                // A new sync task replaces the field, and the earlier one is cancelled, so onStop
                // cancels the one that may still run.
                if (cacheSyncTask != null) cacheSyncTask.cancel(true);
                // A fresh sync replaces any running one, since the player state it reads has just
                // become available.
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null)
                    cacheSyncTask.execute();
                // A requested track wins over first-track autoplay, and both are consumed here.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirstTrack = false;
                } else if (autoPlayFirstTrack) {
                    playTrack(0);
                    autoPlayFirstTrack = false;
                }
            }
            // The menu is rebuilt so "go to current track" reflects the service now being bound.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; serviceBinding stays set, so onStart does not bind again
            // until onStop resets it.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. On connect it selects the shared cache file, merges this
     * screen's file, gives the adapter the cache source and starts a fresh sync.
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            audioCacheBound = true;

            // The same two files are handled by the LOADED branch of the cache receiver.
            audioCacheService.setActiveCache("audio_cache.dat");
            audioCacheService.loadAndMerge(CACHE_PREFIX + "_cache.dat");
            if (audioService != null)
            {
                if (playlist != null)
                {
                    final Playlist servicePlaylist = audioService.getPlaylist();
                    boolean isSamePlaylist = playlist.isSamePlaylist(servicePlaylist);
                    if (isSamePlaylist)
                        audioService.setUseCache(true);
                }
            }

            // Rows read download and progress state through this source.
            PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setCacheSource(audioCacheService);

            if (cacheSyncTask != null) cacheSyncTask.cancel(true);
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null)
                cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            // Rows stop reading from the lost service.
            audioCacheBound = false;
            cacheSource = null;
            final PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setCacheSource((CacheSource) null);
        }
    };

    /**
     * Each tick flips the current-time label between visible and invisible, starting with
     * invisible, and does nothing until that view has been looked up.
     */
    private BlinkTimer titleBlinkTimer = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                int blinkMode = blinkVisible ? View.VISIBLE : View.INVISIBLE;
                currentTimeView.setVisibility(blinkMode);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the player position into the seek bar and time label. While the service is playing it
     * runs again after 1000 ms; once playback stops it does not reschedule.
     */
    private Runnable progressUpdater = new Runnable()
    {
        public void run()
        {
            if (audioService != null && seekBar != null)
            {
                final int position = audioService.getPosition();
                // -1 from getPosition is shown as "0:00".
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    if (currentTimeView == null)
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    if (currentTimeView != null)
                        currentTimeView.setText(TimeFormatter.formatTime(position));
                }
                else
                {
                    seekBar.setProgress(position);
                    if (currentTimeView == null)
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    if (currentTimeView != null)
                        currentTimeView.setText("0:00");
                }
                // Rescheduling on the seek bar ties the loop to that view's queue.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * Receives player broadcasts, but only acts on them while the service plays this screen's
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        public AudioServiceReceiver() { }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Broadcasts about another playlist's playback are dropped, so this screen's rows and
            // seek bar are not changed by them.
            if (!isPlaylistPlaying())
                return;
            if ("com.mivorio.dev341420.app413745.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev341420.app413745.extra.STATE");
                intent.getIntExtra("com.mivorio.dev341420.app413745.extra.PLAYER_TYPE", 0);
                // A state change redraws every row so the play and pause marks follow the player.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev341420.app413745.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The seek bar and time label follow the broadcast position, with 0 when the
                    // extra is missing.
                    final int position = intent.getIntExtra("com.mivorio.dev341420.app413745.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    if (currentTimeView == null)
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    if (currentTimeView != null)
                        currentTimeView.setText(TimeFormatter.formatTime(position));
                }
            }
            else if ("com.mivorio.dev341420.app413745.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev341420.app413745.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev341420.app413745.broadcast.ERROR".equals(action)) {
                // Player errors replace the title text and are kept in statusText for recreation.
                String errorText = intent.getStringExtra("com.mivorio.dev341420.app413745.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    showStatusText(errorText);
                }
            }
        }
    }

    /**
     * Receives cache service broadcasts: status changes redraw rows, deletions and errors show
     * toasts, and cache file loads trigger a new sync.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        public AudioCacheServiceReceiver() { }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.mivorio.dev341420.app413745.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev341420.app413745.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev341420.app413745.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                final String uri = intent.getStringExtra("com.mivorio.dev341420.app413745.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && playlist != null)
                    playlist.indexOfUri(uri);
            }
            else if ("com.mivorio.dev341420.app413745.AudioCache.broadcast.DELETED".equals(action))
            {
                final String uri = intent.getStringExtra("com.mivorio.dev341420.app413745.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && playlist != null)
                {
                    // The deletion toast appears only when the deleted URI belongs to this
                    // playlist.
                    final int playlistIndex = playlist.indexOfUri(uri);
                    if (playlistIndex != -1)
                        Toast.makeText(Podcast18296.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            }
            else if ("com.mivorio.dev341420.app413745.AudioCache.broadcast.LOADED".equals(action))
            {
                final String fileName = intent.getStringExtra("com.mivorio.dev341420.app413745.extra.FILENAME");
                // Only the shared file and this screen's own cache file count; loads of other
                // screens' files are ignored.
                if (fileName != null &&
                        (fileName.equals("audio_cache.dat") ||
                        fileName.equals(CACHE_PREFIX + "_cache.dat")))
                {
                    if (cacheSyncTask != null) cacheSyncTask.cancel(true);
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null)
                        cacheSyncTask.execute();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev341420.app413745.AudioCache.broadcast.CANCELLED".equals(action))
            {
            }
            else if ("com.mivorio.dev341420.app413745.AudioCache.broadcast.ERROR".equals(action))
            {
                // Empty error messages are not shown.
                final String errorMessage =
                        intent.getStringExtra("com.mivorio.dev341420.app413745.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0)
                    Toast.makeText(Podcast18296.this, errorMessage, Toast.LENGTH_LONG).show();
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.mivorio.dev341420.app413745.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev341420.app413745.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives playlist manager results. A loaded or expanded playlist replaces the current one
     * and is synced with the service. A missing saved playlist starts an expansion. An expansion
     * error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.mivorio.dev341420.app413745.Podcast18296.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Worked out before the playlist field is replaced, so it compares the service
                // with the old playlist: true when the service has no playlist or plays the same
                // one.
                boolean isCurrentPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager's current playlist is the one it just loaded; a null result leaves
                // everything unchanged.
                Playlist tempPlaylist = Podcast18296_PlaylistManager.getCurrentPlaylist();
                if (tempPlaylist != null)
                {
                    playlist = tempPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Repeat and shuffle are reset to OFF and sequential before syncing with the
                    // service.
                    syncWithServicePlaylist(playlist);
                    updateRecyclerAdapter();
                    // The loaded playlist is saved again straight away; the expanded branch below
                    // does not do this.
                    savePlaylist();
                    // If the service was on the old playlist or had none, it now plays from the
                    // new object.
                    if (isCurrentPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            }
            else if ("com.mivorio.dev341420.app413745.Podcast18296.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action))
            {
                // When no saved playlist could be loaded, it is built from the resources instead.
                expandPlaylist();
            }
            else if ("com.mivorio.dev341420.app413745.Podcast18296.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action))
            {
                final boolean isCurrentPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist tempPlaylist = Podcast18296_PlaylistManager.getCurrentPlaylist();
                if (tempPlaylist != null)
                {
                    playlist = tempPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    updateRecyclerAdapter();
                    if (isCurrentPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // Stopped even when the manager returned no playlist.
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev341420.app413745.Podcast18296.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action))
            {
            }
            else if ("com.mivorio.dev341420.app413745.Podcast18296.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusText = intent.getStringExtra("com.mivorio.dev341420.app413745.PlaylistManager.extra.STATUS");
                if (statusText != null)
                {
                    // Enum.valueOf needs the extra to be an exact PlaylistStatus constant name.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusText);
                    switch (playlistStatus)
                    {
                        case ERROR_EXPANDING:
                        {
                            stopRefreshAnimation();
                        }
                        break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Makes position current and, when the adapter has an item there and the service is set, sends
     * a PLAY intent for it. The intent resumes from the stored progress and binds the service if
     * no bind exists yet.
     */
    private void playTrack(final int position)
    {
        if (playlist != null)
            playlist.setCurrentIndex(position);
        PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
        // The item comes from the adapter, so a position outside its data gives no item and
        // nothing is played.
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (audioItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setUseCache(true);
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev341420.app413745.extra.TRACK_INDEX", position);
            if (audioCacheService != null)
            {
                final int seekPosition = audioCacheService.getProgress(audioItem.uri);
                // A stored progress of 0 or more becomes SEEK_TO, so a rewound track starts at 0.
                if (seekPosition >= 0)
                    intent.putExtra("com.mivorio.dev341420.app413745.extra.SEEK_TO", seekPosition);
            }
            startService(intent);
            // Cleared so showStatusText looks the view up again after playback changes.
            titleView = null;
            // The same play intent binds the service when it is not yet bound, so
            // onServiceConnected can finish setup.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks storage, playlist, index and item type, then asks SetRingtoneService to do the work;
     * each failure shows its own toast. Live streams are refused. A phone ringtone also needs a
     * cellular radio, while notification and alarm sounds do not.
     */
    private void setRingtone(final int trackIndex, final int ringtoneType)
    {
        if (isExternalStorageMounted())
        {
            final Playlist playlist = this.playlist;
            if (playlist != null)
            {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackIndex))
                    audioItem = playlist.getItem(trackIndex);
                if (audioItem != null)
                {
                    if (audioItem.type.isLiveStream())
                    {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // Example: on a device with phone type NONE, TYPE_RINGTONE is refused but
                        // TYPE_ALARM goes ahead.
                        if (hasCellularRadio() || ringtoneType != RingtoneManager.TYPE_RINGTONE)
                        {
                            final Intent intent = new Intent(this,
                                    SetRingtoneService.class);
                            // The service gets the item, the playlist's audio folder and the
                            // RingtoneManager type; its result comes back as a RINGTONE_SET or
                            // ERROR broadcast.
                            intent.putExtra("com.mivorio.dev341420.app413745.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.mivorio.dev341420.app413745.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.mivorio.dev341420.app413745.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            startService(intent);
                        }
                        else
                        {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for error messages.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int resId;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                // Only the three RingtoneManager types handled by setRingtone are valid here.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }
}
