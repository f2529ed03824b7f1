/*
 * Shows a podcast playlist in a RecyclerView, playing it through a bound AudioService and
 * downloading it through a bound AudioCacheService. onStart binds both services and registers four
 * local receivers; onStop saves state, unbinds the services and unregisters the receivers. The
 * list is either built from resource arrays or loaded and expanded by
 * Podcast37937_PlaylistManager, whose broadcasts replace the playlist, hand it to the audio
 * service and refresh the adapter. CacheSyncTask reconciles cache records with files on disk and
 * with the play state after each connection or cache load. Context-menu actions are keyed by group
 * ID, with the playlist position as the item ID.
 */
package com.mivorio.dev341420.app413745;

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
 * Serves as its adapters' click, context-menu, host and data listener; refreshAdapter passes this
 * activity three times when it creates PlaylistAdapter2.
 */
public class Podcast37937 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter2.AdapterHost, PlaylistAdapter2.AdapterDataListener {
    /**
     * Managed dialog IDs for showDialog. Showing DIALOG_GETTING_TRACK_INFO is what starts a
     * lookup, because onPrepareDialog launches the task for trackInfoItem. DIALOG_TRACK_INFO then
     * shows the collected fields.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Context-menu group IDs. Every item added in onCreateItemContextMenu uses the playlist
     * position as its item ID, so onContextItemSelected can tell actions apart only by group. Each
     * group value must therefore stay distinct from the others, including the ringtone groups 1 to
     * 3 and share at 4.
     */
    private static final int CONTEXT_MENU_DOWNLOAD_MENU = 11;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_STREAM = 14;
    private static final int CONTEXT_MENU_PLAY = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_REWIND = 18;
    private static final int CONTEXT_MENU_DELETE = 19;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    /**
     * Request codes for the storage permission request; onRequestPermissionsResult maps each one
     * back to a RingtoneManager type. REQUEST_CODE_SYSTEM_SETTINGS is used only with
     * startActivityForResult for the write-settings screen, and onActivityResult checks for it.
     */
    private static final int REQUEST_CODE_SET_RINGTONE = 1;
    private static final int REQUEST_CODE_SET_NOTIFICATION = 2;
    private static final int REQUEST_CODE_SET_ALARM = 3;
    private static final int REQUEST_CODE_SYSTEM_SETTINGS = 50;
    /**
     * These ringtone group IDs share the values 1 to 3 with the request codes above. They travel
     * through different channels, menu groups on one side and permission or activity results on
     * the other, so the overlap does not mix them.
     */
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_ALARM = 3;
    /**
     * Names passed to the playlist manager and to the cache service. The playlist file is the one
     * the manager loads, expands and saves. The cache file is merged into the active cache each
     * time the cache service connects, and on each onStart while it is still bound.
     */
    private static final String FILENAME_PLAYLIST = "Podcast37937_playlist.json";
    private static final String FILENAME_CACHE = "Podcast37937_cache.dat";
    /**
     * Preference keys written by saveListState into this activity's private preferences.
     * restoreListScroll reads PREF_LIST_INDEX back to scroll the list to the row that was first
     * fully visible.
     */
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    /**
     * Bundle keys written by onSaveInstanceState and read in onCreate. The string values are what
     * gets stored, so renaming a value loses any state saved under the old key. savePreferences
     * also reuses the track-info keys as preference keys.
     */
    private static final String SAVE_STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String SAVE_STATE_LAST_BAD_HTML = "LastBad7Html";
    private static final String SAVE_STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SAVE_STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String SAVE_STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String SAVE_STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String SAVE_STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String SAVE_STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String SAVE_STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String SAVE_STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String SAVE_STATE_STATUS_TEXT = "StatusText";
    private static final String SAVE_STATE_SHOW_REFRESH_PROGRESS = "StartProgressWhenActionReady";
    private static final String SAVE_STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String SAVE_STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Gates the download menu entries in onCreateItemContextMenu.
     */
    private static boolean downloadEnabled = true;
    /**
     * Both are set in onCreate. The receivers, the connections and onStop read recyclerView
     * without a null check, so they rely on onCreate having run first.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Resource ID of the activity's name, used for the fallback share text. It is -1 until
     * onCreate looks it up from the class name.
     */
    int fallbackNameRes = -1;
    /**
     * Each receiver field is non-null exactly while its receiver is registered. onStart creates
     * and registers one only when the field is null, and onStop unregisters it and clears the
     * field, so repeated starts never register a receiver twice.
     */
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * The ringtone request that is waiting for a permission, held as a request code and a playlist
     * position; -1 in both means nothing is pending. Every deny, cancel and completion path resets
     * both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * needRefreshAction decides whether the refresh menu item is kept. playlistExpandable says the
     * list comes from the playlist manager rather than being built directly from resource arrays.
     * Both are saved in instance state.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    /**
     * Read again from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is created lazily and reused, so a new message replaces the text of one already
     * showing instead of queuing another.
     */
    private Toast toast = null;
    private int defaultFlagsWide = -536870913;
    private int defaultFlagsNarrow = -536870913;
    /**
     * cacheBindRequested stops onStart from binding again while a bind is in flight. After
     * unbinding, onStop clears both flags and cacheService, so the next onStart binds afresh.
     */
    private AudioCacheService cacheService;
    private CacheSource cacheSource;
    private boolean cacheBound;
    private boolean cacheBindRequested;
    /**
     * Same pattern as the cache fields. onStop clears audioBound and audioBindRequested, but
     * audioService itself is cleared only in onDestroy.
     */
    private AudioService audioService;
    private boolean audioBound = false;
    private boolean audioBindRequested = false;
    /**
     * At most one sync task is kept: every place that starts one cancels the previous task first,
     * and onStop cancels the task and clears the field.
     */
    private CacheSyncTask cacheTask;
    /**
     * Gate the ringtone, notification and alarm context actions; each action runs only while its
     * flag is true. All three start false.
     */
    private boolean ringtonePermissionPending = false;
    private boolean notificationPermissionPending = false;
    private boolean alarmPermissionPending = false;
    /**
     * View references are looked up lazily with findViewById. onStop clears seekBar and
     * trackTitleView, and the updater and the receivers skip their work while a view is null.
     */
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    /**
     * shareEnabled gates the share entry of the item context menu and its handler. showShareAction
     * decides whether the options menu keeps the share action.
     */
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Last toolbar color reported by onToolbarSwatchReady; a reported -1 leaves it unchanged.
     */
    private int toolbarColor;
    private boolean blinkOn = false;
    /**
     * Created with the no-argument constructor while the activity is constructed on the main
     * thread, so runnables posted to it run on the main Looper. showTrackInfo relies on this to
     * touch dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate; it is -1 until then.
     */
    private int rotation = -1;
    /**
     * The list on screen. It is replaced wholesale when the playlist manager reports a load or
     * expansion. On service connect it is swapped for the service's own instance when both are the
     * same playlist.
     */
    private Playlist playlist;
    /**
     * Last text put in the track title view. It is saved so onCreate can show it again after
     * recreation.
     */
    private String statusText;
    /**
     * Inflated in onCreateDialog for DIALOG_TRACK_INFO and filled by onPrepareDialog each time the
     * dialog is shown.
     */
    private View trackInfoView;
    /**
     * Values shown by the track-info dialog. showTrackInfo or the lookup helpers fill them,
     * clearTrackInfo empties them, and they are saved and restored across recreation. A null or
     * empty value hides that section of the dialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; non-null means a lookup is pending. It is saved as a
     * Parcelable so onCreate can tell that a lookup was in progress and reload the playlist with a
     * zero max age.
     */
    AudioItem trackInfoItem;
    /**
     * The running lookup. Cancelling the progress dialog or destroying the activity cancels it.
     */
    TrackInfoTask infoTask;
    /**
     * Compared against item URIs by isNewBadHtml. Because the field is volatile, a write from
     * another thread is visible to the next read on the main thread.
     */
    volatile String lastBadHtml;
    /**
     * True from showTrackInfo until the dialog is confirmed or cancelled. onPrepareDialog fills
     * the view, and onSaveInstanceState records its scroll, only while this is true.
     */
    boolean showingTrackInfo;
    /**
     * Links this activity to AudioService. On connect it aligns the playlist between the activity
     * and the service, restarts the cache sync and carries out any auto-play requested by the
     * launching intent.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName arg0, IBinder binder) {
            // The binder exposes the service through serviceRef. A null result leaves audioService
            // null; the check below then skips all playlist work, but the service is still marked
            // as bound.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            audioBound = true;
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // An absent or empty service playlist simply receives ours. A non-empty one that
                // is the same playlist replaces our instance, so both sides share one object and
                // the adapter shows the service's current index and state. A service playing a
                // different playlist is left untouched.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setUseCache(true);
                } else {
                    if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;
                        audioService.playerType = 2;
                        audioService.setUseCache(true);
                        PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }
                // The sync task restarts now that the service's play state is known, so the
                // current item's cache state can be corrected.
                if (cacheTask != null) cacheTask.cancel(true);
                cacheTask = new CacheSyncTask();
                if (cacheTask != null) {
                    cacheTask.execute();
                }
                // A track index from the launching intent takes priority over autoPlayPending.
                // Both are consumed here, so a later reconnect does not start playback again.
                // Example: AutoPlayTrack 3 plays index 3 and resets the field to -1.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Rebuilds the options menu so goto_current_track reflects whether the service now
            // plays this playlist.
            supportInvalidateOptionsMenu();
        }

        // Only the bound flag is cleared; audioService keeps its last value until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            audioBound = false;
        }
    };
    /**
     * Links this activity to AudioCacheService. On connect it loads the cache files, gives the
     * adapter its cache source and starts a sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName arg0, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // The active cache is chosen first, and FILENAME_CACHE is then merged into it.
            cacheService.setActiveCache("audio_cache.dat");
            cacheService.loadAndMerge(FILENAME_CACHE);
            // Caching is re-enabled on the audio service only when it is playing this same
            // playlist; a service playing another list is left as it is.
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setUseCache(true);
            }
            // The adapter reads the cache states of its rows from this source. refreshAdapter also
            // sets it when the adapter already exists.
            PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSource(cacheService);
            }
            if (cacheTask != null) cacheTask.cancel(true);
            cacheTask = new CacheSyncTask();
            if (cacheTask != null) {
                cacheTask.execute();
            }
        }

        // Rows lose their cache source here so they stop reading from a service that is gone. The
        // cacheService field keeps its reference until onStop.
        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheSource = null;
            PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSource((CacheSource) null);
            }
        }
    };
    /**
     * Each tick flips the current-time label between visible and invisible. The first tick, with
     * blinkOn false, hides it.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ?
                        View.VISIBLE:
                        View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Playlist position to play once both the list and the service are ready, taken from the
     * AutoPlayTrack extra; -1 means none.
     */
    private int autoPlayTrack = -1;
    /**
     * Requests that track 0 play once everything is ready; onCreate resets it to false.
     */
    private boolean autoPlayPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean configChanging;
    /**
     * Set when the refresh spinner is requested before the options menu exists;
     * onCreateOptionsMenu starts the spinner once refreshItem is found. It is saved in instance
     * state.
     */
    private boolean startProgressPending;
    private MenuItem refreshItem;
    /**
     * Copies the service position into the seek bar and the time label. It reposts itself every
     * 1000 ms only while the service reports playing, so the loop ends on its own after a pause or
     * stop. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText(TimeFormatter.formatTime(position));
                        }
                    } else {
                        seekBar.setProgress(position);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText("0:00");
                        }
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Wraps buildPlayIntent in a service PendingIntent. The caller passes a fresh
     * RequestCodes.next() value, because PendingIntents that differ only in their extras count as
     * the same one and would otherwise share the first track's extras.
     */
    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String filterTitle, int requestCode) {
        return PendingIntent.getService(context, requestCode, buildPlayIntent(context, playlist, trackIndex, filterTitle), 0);
    }

    /**
     * Builds a PLAY intent for AudioService. It carries the track index, player type 2, the
     * playlist id when there is a playlist, and the playlist manager's action prefix.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String filterTitle) {
        Intent intent = new Intent("com.mivorio.dev341420.app413745.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev341420.app413745.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev341420.app413745.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev341420.app413745.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.mivorio.dev341420.app413745.extra.PLAYLIST_MANAGER_PREFIX", Podcast37937_PlaylistManager.getActionPrefix());
        // The title extra is left out when the title is null or empty.
        if (filterTitle != null && !filterTitle.isEmpty()) {
            intent.putExtra("com.mivorio.dev341420.app413745.extra.TITLE", filterTitle);
        }
        // A second PendingIntent, which starts a playlist-manager load of FILENAME_PLAYLIST, is
        // attached under its own fresh request code. Whoever fires the play intent therefore also
        // holds a way to start that load.
        Intent loadIntent = Podcast37937_PlaylistManager.buildLoadIntent(context, FILENAME_PLAYLIST);
        intent.putExtra("com.mivorio.dev341420.app413745.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
        return intent;
    }

    /**
     * Builds the share text for one item. With a title, the text is the title, then album, artist
     * and a formatted date in parentheses when any of them is present, then a space and the URI.
     * With no title, it is the URI alone. Example: title "Ep 1", artist "Ann", no album or date
     * and URI "u" give "Ep 1 (Ann) u". The whole text is passed to R.string.listening_to.
     */
    private String describeNowPlaying(AudioItem item) {
        String description = "";

        if (item != null) {
            String itemTitle = item.title;

            if (itemTitle != null && itemTitle.length() > 0) {
                String albumName = item.album;
                String artistName = item.artist;
                String yearName = item.date;
                boolean hasAlbum = albumName != null && albumName.length() > 0;
                boolean hasArtist = artistName != null && artistName.length() > 0;
                boolean hasYear = yearName != null && yearName.length() > 0;

                // Inside the parentheses the parts are comma-separated, but a date with neither
                // album nor artist gets no leading comma. Example: album "A" and artist "B" give "
                // (A, B)".
                if (hasAlbum || hasArtist || hasYear) {
                    itemTitle += " (";
                    if (hasAlbum) {
                        itemTitle += albumName;
                        if (hasArtist) {
                            itemTitle += ", " + artistName;
                        }
                        // DateParser turns the stored date string into a Date. DateUtils then
                        // formats it in abbreviated form with the date shown.
                        if (hasYear) {
                            Date trackDate = DateParser.parse(yearName);
                            itemTitle += ", " + DateUtils.formatDateTime(this, trackDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (hasArtist) {
                        itemTitle += artistName;
                        if (hasYear) {
                            Date trackDate = DateParser.parse(yearName);
                            itemTitle += ", " + DateUtils.formatDateTime(this, trackDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (hasYear) {
                        Date trackDate = DateParser.parse(yearName);
                        itemTitle += DateUtils.formatDateTime(this, trackDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                    }

                    itemTitle += ")";
                }

                // The title is non-empty on this branch, so a space always separates it from the
                // URI.
                if (itemTitle.length() > 0) {
                    itemTitle += " ";
                }
                itemTitle += item.uri;
                description = itemTitle;
            } else {
                // With no title, a missing or empty URI leaves the description empty.
                itemTitle = item.uri;
                if (itemTitle != null && itemTitle.length() > 0) {
                    description = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, description);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast37937_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    /**
     * Lowercases "Podcast" and appends "_event", giving "podcast_event".
     */
    private static String getAnalyticsEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Records the request first, because the rationale dialog and onRequestPermissionsResult read
     * it back. Without WRITE_EXTERNAL_STORAGE it asks for the permission, through a rationale
     * dialog when the system says one should be shown, and the work resumes in
     * onRequestPermissionsResult. With the permission, the matching RingtoneManager type is
     * applied at once.
     */
    private void setRingtoneAfterPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored pendingRequestCode. It still holds this call's
                                // requestCode unless another request replaced it before OK was
                                // tapped.
                                ActivityCompat.requestPermissions(Podcast37937.this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                showPermissionRationale(
                        getString(R.string.file_save_permission_request),
                        listener,
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // Without a rationale the system prompt appears directly, and the answer arrives
                // in onRequestPermissionsResult under requestCode.
                ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        } else {
            // A request code other than the three ringtone codes does nothing, but the pending
            // values are still cleared below.
            switch (requestCode) {
                case REQUEST_CODE_SET_RINGTONE:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_CODE_SET_NOTIFICATION:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_CODE_SET_ALARM:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load FILENAME_PLAYLIST, passing maxAgeMillis as its
     * MAX_AGE_MILLISECS extra. The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast to playlistReceiver, and PLAYLIST_NOT_LOADED triggers an expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev341420.app413745.Podcast37937.PlaylistManager.action.LOAD", null, this, Podcast37937_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev341420.app413745.PlaylistManager.extra.FILENAME", FILENAME_PLAYLIST);
        intent.putExtra("com.mivorio.dev341420.app413745.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Applies the mode to the service and to the playlist when each is present, stores the mode's
     * enum name under REPEAT_MODE, and shows the message. A null message, which the options menu
     * passes, shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // This preference file is named after SoundBoardActivity rather than this class, so the
        // mode is stored in that file. commit writes synchronously.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev341420.app413745.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        showToastMessage(toastMessage);
    }

    /**
     * Ignores null or empty messages.
     */
    private void showToastMessage(String message) {
        if (message != null && message.length() > 0 && message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The same listener serves OK and Cancel and tells them apart by which. Dismissing the dialog
     * with back or an outside touch runs cancelListener instead.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog dlg = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        dlg.show();
    }

    /**
     * The dialog work is posted to handler, so it runs on the main thread whichever thread calls
     * this. The pending-lookup fields are cleared at once, before the post, so the lookup no
     * longer counts as pending.
     */
    void showTrackInfo(final AudioItem item, final StreamStats stats) {
        infoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            Runnable r = new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed rather than only dismissed, so Activity drops
                    // its cached instance and the next lookup builds a fresh one.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String shoutcastText = "";

                    // StreamStats.empty() is compared by identity, so only that exact instance or
                    // null counts as no statistics. With statistics, a non-empty song title goes
                    // under the item title, and status, listener, peak, maximum and bitrate lines
                    // fill the stream section.
                    if (stats != null && stats != StreamStats.empty()) {
                        String newline = System.getProperty("line.separator");
                        String nowPlaying = stats.getSongTitle();

                        // Example: item title "Radio" and song "X" give "Radio", two line
                        // separators, then "X". An empty song leaves just "Radio".
                        trackInfoTitle = (nowPlaying.length() > 0 ? item.title + newline + newline + nowPlaying : item.title);
                        shoutcastText = getString(stats.status != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline) + newline +
                                getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, stats.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, stats.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, stats.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcastText;
                    // Artist, album and year are blanked, so onPrepareDialog hides those sections
                    // on this path.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // The scroll is reset so the dialog opens at the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // The fields are set before showDialog because onPrepareDialog reads them when
                    // the dialog is shown.
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            };
            handler.post(r);
        }
    }

    /**
     * Called by the track-info helpers when a lookup has ended: the request and the values shown
     * for the last one are cleared.
     */
    void clearTrackInfo() {
        infoTask = null;
        trackInfoItem = null;
        trackInfoTitle = "";
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = "";
        trackInfoDescription = "";
    }

    /**
     * Called by the track-info helpers before the info dialog opens, which opens scrolled to the
     * top.
     */
    void trackFav() {
        trackInfoScrollY = 0;
    }

    /**
     * Stores the track-info values in this activity's preferences, under the instance-state keys.
     */
    void savePreferences() {
        getPreferences(MODE_PRIVATE).edit()
                .putString(SAVE_STATE_TRACK_INFO_TITLE, trackInfoTitle)
                .putString(SAVE_STATE_TRACK_INFO_ARTIST, trackInfoArtist)
                .putString(SAVE_STATE_TRACK_INFO_ALBUM, trackInfoAlbum)
                .putString(SAVE_STATE_TRACK_INFO_YEAR, trackInfoYear)
                .putString(SAVE_STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast)
                .putString(SAVE_STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription)
                .apply();
    }

    /**
     * True for any non-null URL that differs from lastBadHtml; a null URL gives false. In
     * onPrepareDialog, a live stream whose URI equals lastBadHtml skips the download and shows
     * empty statistics.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Stores the request, then shows an explanation and, on OK, opens the system page where the
     * user can let this package modify system settings. The outcome returns to onActivityResult
     * under REQUEST_CODE_SYSTEM_SETTINGS, which continues the request if access was granted.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // Show rationale and request permission.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the settings page on this app's own entry.
                        settingsIntent.setData(Uri.parse("package:com.mivorio.dev341420.app413745"));
                        startActivityForResult(settingsIntent, REQUEST_CODE_SYSTEM_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        showPermissionRationale(
                getString(R.string.write_settings_permission_request),
                listener,
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * On API 23 and later the write-settings grant is checked with Settings.System.canWrite; older
     * versions report true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ?
                Settings.System.canWrite(this) :
                true;
    }

    /**
     * Also records the text in statusText so it survives recreation.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Moves the playlist index first, then looks up the adapter row; with no row or no service,
     * only the index changes. Otherwise the service receives the playlist, player type 2 and
     * caching. The PLAY intent is then started, so the service keeps running without the binding,
     * and also bound when the activity is not yet bound.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioItem track = null;
        PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();

        if (adapter != null) {
            track = (AudioItem) adapter.getItem(position);
        }
        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setUseCache(true);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            intent.putExtra("com.mivorio.dev341420.app413745.extra.TRACK_INDEX", position);
            // A saved progress of 0 or more from the cache is sent as SEEK_TO, so playback resumes
            // there. A negative value means there is none, and the extra is left out.
            if (cacheService != null) {
                int position2 = cacheService.getProgress(track.uri);
                if (position2 >= 0) {
                    intent.putExtra("com.mivorio.dev341420.app413745.extra.SEEK_TO", position2);
                }
            }
            startService(intent);
            // Clearing the cached view makes the next setTrackTitle look it up again.
            trackTitleView = null;
            // Binding here lets the connection callback run the playlist sync and the cache sync
            // once the service connects.
            if (!audioBound) {
                audioBindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
     * the item is not a live stream, and, for TYPE_RINGTONE only, that the device has telephony.
     * Each failure shows a toast.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));

                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // A device without a phone radio can still take notification and alarm sounds;
                    // only the ringtone type is refused.
                    if (!isPhoneDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The item, the playlist folder and the type go to SetRingtoneService, whose
                    // RINGTONE_SET and ERROR actions SetRingtoneReceiver listens for.
                    Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);

                    setRingtoneIntent.putExtra("com.mivorio.dev341420.app413745.SetRingtoneService.AUDIO_ITEM", item);
                    setRingtoneIntent.putExtra("com.mivorio.dev341420.app413745.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    setRingtoneIntent.putExtra("com.mivorio.dev341420.app413745.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(setRingtoneIntent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String storageError = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));

            Toast.makeText(this, storageError, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only mount returns false.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Display name for the three RingtoneManager types. Any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Defaults to true when no TelephonyManager is available; otherwise any phone type except
     * PHONE_TYPE_NONE counts as a phone.
     */
    private boolean isPhoneDevice() {
        boolean isPhone = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        if (tm != null) {
            isPhone = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return isPhone;
    }

    /**
     * Opens the episode screen at the clicked position and ignores negative positions. AdLoader
     * starts the activity through an interstitial.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        Intent intent = new Intent(this, Podcast37937_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        // The playlist is handed over through the manager's static setter, not as an intent extra.
        Podcast37937_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.launchWithInterstitial(this, new ActivityLauncher(this, intent));
    }

    /**
     * Only the write-settings result is handled here. Access is re-checked with canWriteSettings
     * rather than read from resultCode. If access was granted and both pending values are set, the
     * request moves on to the storage-permission step; otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_SYSTEM_SETTINGS) {
            if (canWriteSettings()) {
                // If permission granted and the request code and track index are valid, do whatever was asked.
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneAfterPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * A color of -1 leaves the previous toolbar color in place.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int secondaryColor) {
        if (color != -1) {
            this.toolbarColor = color;
        }
    }

    /**
     * Previous and next go through the service when it is playing this playlist; otherwise only
     * the local index moves and the rows are redrawn. Play, pause and stop need a connected
     * service and do nothing without one.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();

            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    // Without a playlist, the play intent asks for index 0.
                    intent.putExtra("com.mivorio.dev341420.app413745.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev341420.app413745.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());

                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();

                // The playback order itself is not changed here.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    getString(R.string.audio_shuffle_is_off);
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * The item id is the playlist position set by onCreateItemContextMenu, and -1 is ignored. Groups
     * not handled here are passed to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Handle switch statement below on basis of the group id not the item id, because the item
        // id is of varying values.
        int id = item.getItemId();
        boolean handled = false;

        if (id != -1) {
            switch (item.getGroupId()) {
                case CONTEXT_MENU_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);

                        if (audioItem != null) {
                            trackInfoItem = audioItem;
                            // showDialog triggers onPrepareDialog, which starts the lookup for
                            // trackInfoItem, so the field must be set before this call.
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    handled = true;
                    break;

                case CONTEXT_MENU_RINGTONE:
                    // Acts only while the matching pending flag is true. An existing
                    // write-settings grant then goes straight to the storage check; a missing one
                    // is requested first. The notification and alarm cases below follow the same
                    // pattern.
                    if (ringtonePermissionPending) {
                        if (canWriteSettings()) {
                            setRingtoneAfterPermission(REQUEST_CODE_SET_RINGTONE, id);
                        } else {
                            requestWriteSettingsPermission(REQUEST_CODE_SET_RINGTONE, id);
                        }
                    }
                    handled = true;
                    break;

                case CONTEXT_MENU_NOTIFICATION:
                    if (notificationPermissionPending) {
                        if (canWriteSettings()) {
                            setRingtoneAfterPermission(REQUEST_CODE_SET_NOTIFICATION, id);
                        } else {
                            requestWriteSettingsPermission(REQUEST_CODE_SET_NOTIFICATION, id);
                        }
                    }
                    handled = true;
                    break;

                case CONTEXT_MENU_ALARM:
                    if (alarmPermissionPending) {
                        if (canWriteSettings()) {
                            setRingtoneAfterPermission(REQUEST_CODE_SET_ALARM, id);
                        } else {
                            requestWriteSettingsPermission(REQUEST_CODE_SET_ALARM, id);
                        }
                    }
                    handled = true;
                    break;

                // Builds share text for the chosen item. A missing playlist or item shows an error
                // toast instead, and nothing is shared.
                case CONTEXT_MENU_SHARE:
                    if (shareEnabled) {
                        int messageRes = 0;
                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem audioItemToShare = playlist.getItem(id);

                            if (audioItemToShare != null) {
                                String nowPlaying = describeNowPlaying(audioItemToShare);

                                // Falls back to the activity's name if the text came out empty.
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to, ResourceUtil.getActivityName(this, fallbackNameRes));
                                }
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                messageRes = R.string.error_could_not_get_selected_item;
                            }
                        } else {
                            messageRes = R.string.error_no_playlist;
                        }
                        if (messageRes != 0) {
                            Toast.makeText(this, messageRes, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    handled = true;
                    break;

                // Download-and-play: a play PendingIntent for this track is built first and handed
                // to the cache as the autoplay action. A bound service receives it directly;
                // without the binding, a DOWNLOAD intent with AUTOPLAY true carries it to the
                // service. Items that are not remote, or are live streams, are skipped.
                case CONTEXT_MENU_DOWNLOAD_MENU:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);

                        if (audioItem != null && audioItem.isRemote()) {
                            if (!audioItem.type.isLiveStream()) {
                                int requestCode = RequestCodes.next();
                                // The title passed here becomes the TITLE extra of the play
                                // intent.
                                PendingIntent playIntent = buildPlayPendingIntent(this, playlist, id, audioItem.title, requestCode);

                                if (playIntent != null) {
                                    if (cacheService != null) {
                                        cacheService.startDownload(audioItem.uri, false, true, playIntent);
                                    } else {
                                        Intent downloadIntent = new Intent("com.mivorio.dev341420.app413745.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);

                                        downloadIntent.putExtra("com.mivorio.dev341420.app413745.extra.FROM_URI", audioItem.uri);
                                        downloadIntent.putExtra("com.mivorio.dev341420.app413745.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.mivorio.dev341420.app413745.extra.AUTOPLAY_INTENT", playIntent);
                                        startService(downloadIntent);
                                    }
                                    getAnalyticsEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    handled = true;
                    break;

                // Download without playing: the same two routes as above, with AUTOPLAY false on
                // the intent route.
                case CONTEXT_MENU_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);

                        if (audioItem != null && audioItem.isRemote()) {
                            if (!audioItem.type.isLiveStream()) {
                                if (cacheService == null) {
                                    Intent downloadIntent = new Intent("com.mivorio.dev341420.app413745.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);

                                    downloadIntent.putExtra("com.mivorio.dev341420.app413745.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev341420.app413745.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                } else {
                                    cacheService.downloadWithAutoplay(audioItem.uri, false);
                                }
                            }
                        }
                    }
                    handled = true;
                    break;

                // Cancelling works only through the bound cache service.
                case CONTEXT_MENU_CANCEL_DOWNLOAD:
                    if (playlist != null & cacheService != null) {
                        AudioItem audioItem = playlist.getItem(id);

                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    handled = true;
                    break;

                // Deleting removes the cached copy. The DELETED broadcast then shows a toast if
                // the URI belongs to this playlist.
                case CONTEXT_MENU_DELETE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);

                        if (audioItem != null) {
                            if (cacheService == null) {
                                Intent deleteIntent = new Intent("com.mivorio.dev341420.app413745.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);

                                deleteIntent.putExtra("com.mivorio.dev341420.app413745.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            } else {
                                cacheService.deleteCache(audioItem.uri);
                            }
                        }
                    }
                    handled = true;
                    break;

                // Play and stream both go through playTrack.
                case CONTEXT_MENU_PLAY:
                case CONTEXT_MENU_STREAM:
                    playTrack(id);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;

                // Pause and stop act only when the service is playing this playlist and the chosen
                // row is its current track; other rows are ignored.
                case CONTEXT_MENU_PAUSE:
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(id)) {
                            audioService.playerType = 2;
                            audioService.setUseCache(true);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    handled = true;
                    break;

                case CONTEXT_MENU_STOP:
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(id)) {
                            audioService.playerType = 2;
                            audioService.setUseCache(true);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    handled = true;
                    break;

                // For the current track of this playlist, the service seeks to 0 and the saved
                // progress is reset. For any other row only the saved progress is reset, which
                // needs the cache service. The rows are redrawn when something changed.
                case CONTEXT_MENU_REWIND:
                    if (audioService != null && playlist != null) {
                        boolean refresh = false;

                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                            audioService.playerType = 2;
                            audioService.setUseCache(true);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress2(playlist.getUri(id), 0);
                            }
                            refresh = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setProgress2(playlist.getUri(id), 0);
                                refresh = true;
                            }
                        }
                        if (refresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
            }
        }
        // Groups not matched above are passed to the superclass.
        if (!handled) {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Sets up the list, restores the saved fields and reads the auto-play extra, then either
     * starts a playlist load or builds the list from resources. Services and receivers are left to
     * onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Used by onStart and onStop to register and unregister the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast37937_activity_title);

        // Set up the RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells RecyclerView that its own size does not depend on the adapter's contents.
        recyclerView.setHasFixedSize(true);

        // Instantiate a LayoutManager to plug into the RecyclerView
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Looked up once, from the class name.
        if (fallbackNameRes == -1) {
            fallbackNameRes = ResourceUtil.getActivityId(this, getClass().getName());
        }

        boolean gettingTrackInfo = false;

        // Restores the dialog and menu state saved by onSaveInstanceState. A non-null
        // trackInfoItem means a lookup was in progress.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SAVE_STATE_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(SAVE_STATE_LAST_BAD_HTML);
            // getParcelable returns null when the key was not saved, which is the case whenever no
            // lookup was pending.
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable(SAVE_STATE_GETTING_TRACK_INFO);
            gettingTrackInfo = trackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString(SAVE_STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(SAVE_STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(SAVE_STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(SAVE_STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(SAVE_STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(SAVE_STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(SAVE_STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(SAVE_STATE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressPending = savedInstanceState.getBoolean(SAVE_STATE_SHOW_REFRESH_PROGRESS);
            needRefreshAction = savedInstanceState.getBoolean(SAVE_STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(SAVE_STATE_PLAYLIST_EXPANDABLE);
        }

        Intent intent = getIntent();

        if (intent != null) {
            // An AutoPlayTrack extra names a position to play once the list and the service are
            // ready; -1 means none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play of track 0 is off on every creation.
        autoPlayPending = false;

        // When the manager is not already loading, an expandable list is loaded from file, and a
        // non-expandable one is built here synchronously and shown at once. When it is loading,
        // its broadcast will deliver the list, so only the flags and the spinner are set up.
        if (!Podcast37937_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast37937_track_types, R.array.Podcast37937_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Max age is 0 when a track-info dialog was showing or a lookup was pending, and
                // one day otherwise. Example: a recreation with trackInfoItem saved passes 0.
                loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0L : DateUtils.DAY_IN_MILLIS);
            } else {
                // The list is assembled from the files, titles, descriptions and types arrays in
                // manual expand mode.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                // The same id string that expandPlaylist uses.
                builder.id = "Podcast37937/podcast_playlist_8";
                builder = builder.fromResources(this, R.array.Podcast37937_track_files, R.array.Podcast37937_track_titles,
                        R.array.Podcast37937_track_descriptions, R.array.Podcast37937_track_types);
                builder.expandMode = Playlist.ExpandMode.MANUAL;
                builder.shuffleMode = getPlaybackOrder();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.className = "com.mivorio.dev341420.app413745.Podcast37937_Episode";
                playlist = builder.build();
                refreshAdapter();
            }
        } else {
            // On a fresh start the flags are computed here; after recreation the values restored
            // from the bundle are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast37937_track_types, R.array.Podcast37937_track_files);
                needRefreshAction = playlistExpandable;
            }
            // A running expansion shows the spinner, which is deferred through
            // startProgressPending if the menu is not built yet.
            if (Podcast37937_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // onDelayedAdLoad loads this ad again.
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Store the current display rotation.
        WindowManager manager = ((WindowManager) getSystemService(Context.WINDOW_SERVICE));
        Display display = manager.getDefaultDisplay();

        if (display != null) {
            rotation = display.getRotation();
        }
    }

    /**
     * Managed dialogs are created once per ID and kept by Activity until removeDialog. The
     * track-info content is filled in onPrepareDialog on each show, not here.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            // OK and cancel both clear showingTrackInfo, so onSaveInstanceState stops recording
            // the scroll and onCreate no longer treats the dialog as open.
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog dlg = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

                dialog = dlg;
                break;

            // Indeterminate spinner shown while a lookup runs.
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);

                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Back on the progress dialog cancels the running lookup and removes the dialog.
                // With no task running, nothing is reset.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progress;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops any lookup and drops the service reference; unbinding itself happens in onStop.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Inflates the list menu. Share is pinned to the action bar with an icon, or removed. Refresh
     * is kept only when needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (showShareAction) {
            MenuItem share_item = menu.findItem(R.id.share);

            if (share_item != null) {
                share_item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                share_item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed starts now that refreshItem is known.
            if (startProgressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Delegates to the superclass's three-argument overload, passing the inflater.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Unmatched items fall through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // Opens the episode screen for the current index when the service plays this playlist;
            // otherwise shows the no-current-track toast. Either way the item counts as handled.
            case R.id.goto_current_track:
                boolean playingThisPlaylist = false;

                if (playlist != null && audioService != null) {
                    playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                    int trackIndex = playlist.getCurrentIndex();

                    // -1 means the playlist has no current track.
                    if (playingThisPlaylist && trackIndex != -1) {
                        Intent intent = new Intent(this, Podcast37937_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", trackIndex);
                        Podcast37937_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        handled = true;
                    }
                }
                if (!handled) {
                    Toast.makeText(this, getString(R.string.no_current_track), Toast.LENGTH_LONG).show();
                    handled = true;
                }
                break;

            // The scroll position is saved before the expansion replaces the list, so
            // refreshAdapter can scroll back to it.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // Stop is sent only with a connected service, but the item counts as handled either
            // way.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(intent);
                }

                handled = true;
                break;

            case R.id.shuffle_mode_on:
            case R.id.shuffle_mode_off:
                // The playback order is fixed; these are left to the superclass.
                break;

            // The repeat entries are handled only when there is a playlist; without one they go to
            // the superclass. setRepeatMode gets a null message, so no toast appears.
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            // When the service has a track, the share text is listening_to around the now-playing
            // text, unless that text equals the no_track string, followed by a space and the
            // current URI. Example: text "Ep 3" and URI "u" give listening_to("Ep 3") + " u".
            // Otherwise the playlist's current item is described, and an empty result falls back
            // to the activity name.
            case R.id.share:
                String nowPlaying = "";

                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();

                    if (nowPlayingText != null && nowPlayingText.length() > 0 &&
                            !nowPlayingText.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, nowPlayingText);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = describeNowPlaying(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, ResourceUtil.getActivityName(this, fallbackNameRes));
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);

                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                handled = true;
                break;

            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                handled = true;
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Saves the list position and play state each time the activity leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        configChanging = false;
    }

    /**
     * For DIALOG_TRACK_INFO, fills the inflated view from the track-info fields. For
     * DIALOG_GETTING_TRACK_INFO, starts the lookup whose callbacks fill those fields.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Nothing is filled while showingTrackInfo is false or before the view is
                // inflated.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = null;
                    View heading, line;

                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // A null or empty title shows the track_has_no_title string instead.
                        String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle :
                                getString(R.string.track_has_no_title);

                        textView.setText(title);
                    }

                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each optional section (artist here; album, year, stream and description
                    // below) hides its heading, divider and text together when its value is null
                    // or empty, and shows all three with the text otherwise.
                    if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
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
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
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
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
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
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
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
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);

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
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new text has been laid
                                // out and the saved offset can be reached.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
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

            case DIALOG_GETTING_TRACK_INFO:
                // A live stream is fetched with Downloader unless its URI matches lastBadHtml, in
                // which case the info is shown with empty statistics. Other items go to
                // AssetInfoTask for assets and to RemoteInfoTask otherwise; each callback receives
                // this activity and the item.
                final AudioItem item = trackInfoItem;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewBadHtml(item.uri)) {
                            trackInfoItem = item;

                            DownloadTrackInfoListener listener = new DownloadTrackInfoListener(this, item);
                            Downloader downloader = new Downloader(listener);

                            infoTask = downloader;
                            downloader.execute(item.uri);
                        } else {
                            // Empty statistics show only the title and the description.
                            showTrackInfo(item, StreamStats.empty());
                        }
                    } else {
                        trackInfoItem = item;

                        TrackInfoCallback listener = new TrackInfoCallback(this, item);

                        // Asset lookups read a file descriptor from the app's assets. An
                        // IOException clears the pending lookup and posts ShowTrackInfoTask for
                        // the item instead.
                        if (item.isAsset()) {
                            AssetInfoTask playlistInfoTask = new AssetInfoTask(listener);
                            infoTask = playlistInfoTask;
                            try {
                                String filename = item.uri;
                                String assetFolder = playlist.folder;

                                // Asset paths are relative to playlist.folder when it is set.
                                // Example: folder "audio" and uri "a.mp3" give "audio/a.mp3".
                                if (assetFolder != null && !"".equals(assetFolder)) {
                                    filename = assetFolder + "/" + filename;
                                }

                                // openFd needs an asset that is stored uncompressed. A compressed
                                // asset also throws an IOException and takes the catch path.
                                AssetFileDescriptor fd = getAssets().openFd(filename);

                                playlistInfoTask.execute(fd);
                            }
                            catch (IOException ex) {
                                ex.printStackTrace();
                                infoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new ShowTrackInfoTask(this, item));
                                }
                            }
                        } else {
                            // Remote items are read from their URI.
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
                            infoTask = remoteInfoTask;
                            remoteInfoTask.execute(item.uri);
                        }
                    }
                } else {
                    // With no pending item, for example after the dialog comes back without one,
                    // the progress dialog closes with an error toast.
                    if (handler != null) {
                        handler.post(new TrackInfoErrorTask(this));
                    }
                }
                break;
        }
    }

    /**
     * goto_current_track is visible only when the service plays this playlist and the playlist has
     * a current index, the same test its handler uses.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);

        if (item != null) {
            boolean playingThisPlaylist = false;

            if (playlist != null && audioService != null) {
                playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                int trackIndex = playlist.getCurrentIndex();

                item.setVisible(playingThisPlaylist && trackIndex != -1);
            } else {
                item.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The track comes from pendingTrackIndex, stored before the request. A denied or empty result
     * does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_SET_RINGTONE: {
                // grantResults is empty when the request was interrupted, which counts as a denial
                // here.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case REQUEST_CODE_SET_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case REQUEST_CODE_SET_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // The pending pair is cleared after every result, including codes passed to the
        // superclass.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * When the user returns to an expandable list, ad content is refreshed and the manager's
     * stored status decides what happens. EXPANDED triggers a new expansion, SAVED a reload with a
     * one-day max age, and any other status nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Non-expandable lists are built from resources and need no reload.
        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Podcast37937_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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

    /**
     * Marks that the activity is being recreated for a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * trackInfoItem is written only when set, so onCreate reads null otherwise. The scroll offset
     * is read live from the dialog's ScrollView while the dialog is showing; otherwise no offset
     * is stored and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable(SAVE_STATE_GETTING_TRACK_INFO, trackInfoItem);
        }
        outState.putString(SAVE_STATE_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(SAVE_STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(SAVE_STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(SAVE_STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(SAVE_STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(SAVE_STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(SAVE_STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(SAVE_STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(SAVE_STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(SAVE_STATE_SHOW_REFRESH_PROGRESS, startProgressPending);
        outState.putBoolean(SAVE_STATE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(SAVE_STATE_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(SAVE_STATE_STATUS_TEXT, statusText);
    }

    /**
     * Binds AudioService with a START intent and player type 2, then starts and binds
     * AudioCacheService. The request flags prevent a second bind while one is pending. Registers
     * the four receivers when they are absent.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // audioBindRequested stays true until onStop unbinds a connected service, so onStart does
        // not bind again while a connection is pending.
        if (!audioBound && !audioBindRequested) {
            audioBindRequested = true;

            Intent intent = new Intent("com.mivorio.dev341420.app413745.audio.action.START", null, this, AudioService.class);

            intent.putExtra("com.mivorio.dev341420.app413745.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;

            Intent intent = new Intent("com.mivorio.dev341420.app413745.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);

            // Calling startService before bindService keeps the cache service running after onStop
            // unbinds it. BIND_IMPORTANT raises its importance while bound.
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && cacheService != null) {
            cacheService.setActiveCache("audio_cache.dat");
            cacheService.loadAndMerge(FILENAME_CACHE);
        }

        // LocalBroadcastManager receivers hear only broadcasts sent within this app's process
        // through the same manager.
        if (cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev341420.app413745.AudioCache.broadcast.DOWNLOADED");

            intentFilter.addAction("com.mivorio.dev341420.app413745.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev341420.app413745.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev341420.app413745.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev341420.app413745.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev341420.app413745.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev341420.app413745.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, intentFilter);
            }
        }
        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev341420.app413745.broadcast.STATE_CHANGED");

            audioFilter.addAction("com.mivorio.dev341420.app413745.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev341420.app413745.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev341420.app413745.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev341420.app413745.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter("com.mivorio.dev341420.app413745.SetRingtoneService.RINGTONE_SET");

            setRingtoneFilter.addAction("com.mivorio.dev341420.app413745.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, setRingtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev341420.app413745.Podcast37937.PlaylistManager.broadcast.PLAYLIST_LOADED");

            playlistFilter.addAction("com.mivorio.dev341420.app413745.Podcast37937.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev341420.app413745.Podcast37937.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev341420.app413745.Podcast37937.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev341420.app413745.Podcast37937.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, stops the sync, unbinds
     * both services and unregisters every receiver. The adapter loses its cache source before the
     * cache service is unbound, so rows no longer read from it afterwards.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Expandable lists are saved to FILENAME_PLAYLIST on each stop unless a save is already
        // running.
        if (playlistExpandable) {
            if (!Podcast37937_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds only when bound; a bind that is still pending keeps audioBindRequested set.
        if (audioBound) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
        }

        PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();

        if (adapter != null) {
            adapter.setCacheSource((CacheSource) null);
        }
        // A cache save is requested before the binding is released.
        AudioCacheService.requestSave(this, cacheService);
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            cacheService = null;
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

        // Views are dropped and the spinner is stopped.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Shuffle order used by the builders and by loaded playlists, and read by the shuffle
     * indicator. It returns SEQUENTIAL, the value it starts with.
     */
    private Playlist.ShuffleMode getPlaybackOrder() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Builds the item menu for a valid position. Without the cache service, only the header and
     * share appear. Remote items not yet downloaded get download, cancel, stream and transport
     * entries driven by their cache state. Other items get play, pause, stop, rewind and delete
     * entries driven by the playlist's state.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem audioItem = playlist.getItem(position);

        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // isCurrent is true only when the service plays this playlist and this row is its current
        // index, which also guarantees that audioService is non-null wherever isCurrent is tested.
        if (cacheService != null) {
            boolean isCurrent = false;

            if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                isCurrent = playlist.isCurrentIndex(position);
            }

            // Example: a remote episode in state NONE, not current and with no saved progress,
            // gets download and play, download, stream and share.
            if (audioItem != null && audioItem.isRemote() && !audioItem.isLocalFile() &&
                    !cacheService.isDownloaded(audioItem.uri)) {
                String url = audioItem.uri;

                if (downloadEnabled) {
                    boolean canDownload = false;

                    if (cacheService != null) {
                        CacheItem.CacheState cacheState = cacheService.getStatus(url);

                        // Downloads are offered only when the item is not already queued,
                        // downloading, downloaded or playing. Download-and-play is also withheld
                        // while the item is streaming.
                        if (cacheState != CacheItem.CacheState.QUEUED && cacheState != CacheItem.CacheState.DOWNLOADING &&
                                cacheState != CacheItem.CacheState.DOWNLOADED && cacheState != CacheItem.CacheState.PLAYING) {
                            canDownload = true;
                        }
                    }

                    if (canDownload) {
                        if (cacheService.getStatus(audioItem.uri) != CacheItem.CacheState.STREAMING) {
                            menu.add(CONTEXT_MENU_DOWNLOAD_MENU, position, 0, R.string.audio_context_menu_download_and_play);
                        }

                        menu.add(CONTEXT_MENU_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                    }
                }

                url = audioItem.uri;
                boolean isDownloading = false;

                if (cacheService != null) {
                    CacheItem.CacheState cacheState = cacheService.getStatus(url);

                    if (cacheState == CacheItem.CacheState.DOWNLOADING) {
                        isDownloading = true;
                    }
                }
                // Cancel appears only while the item is DOWNLOADING.
                if (isDownloading) {
                    menu.add(CONTEXT_MENU_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
                }

                url = audioItem.uri;
                boolean canStream = false;

                if (cacheService != null) {
                    CacheItem.CacheState cacheState = cacheService.getStatus(url);

                    // Stream is offered unless the item is streaming, downloading, downloaded or
                    // playing.
                    if (cacheState != CacheItem.CacheState.STREAMING && cacheState != CacheItem.CacheState.DOWNLOADING &&
                            cacheState != CacheItem.CacheState.DOWNLOADED && cacheState != CacheItem.CacheState.PLAYING) {
                        canStream = true;
                    }
                }
                if (canStream) {
                    menu.add(CONTEXT_MENU_STREAM, position, 0, R.string.audio_context_menu_stream);
                }

                // Pause needs the service to be playing this row. Stop needs it playing or paused,
                // and rewind additionally needs a position above 0. For other rows, rewind appears
                // when the cache holds saved progress above 0.
                if (isCurrent && audioService.isPlaying()) {
                    menu.add(CONTEXT_MENU_PAUSE, position, 0, R.string.audio_context_menu_pause);
                }

                if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(CONTEXT_MENU_STOP, position, 0, R.string.audio_context_menu_stop);
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(CONTEXT_MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    if (cacheService.getProgress(audioItem.uri) > 0) {
                        // A saved position exists; offer playing from the start of the file.
                        menu.add(CONTEXT_MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
                    }
                }
            } else {
                // In this branch the play state comes from the playlist's playbackState, not from
                // the service.
                AudioService.PlaybackState playerState = playlist.playbackState;

                // Play is offered unless this is the current row and the playlist state is
                // Playing. Example: the current row in the Paused state gets play, stop and
                // possibly rewind, but not pause.
                if (!isCurrent || playerState != AudioService.PlaybackState.Playing) {
                    menu.add(CONTEXT_MENU_PLAY, position, 0, R.string.audio_context_menu_play);
                }

                if (isCurrent) {
                    if (playerState == AudioService.PlaybackState.Playing || playerState == AudioService.PlaybackState.Preparing) {
                        menu.add(CONTEXT_MENU_PAUSE, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (playerState != AudioService.PlaybackState.Stopped) {
                        menu.add(CONTEXT_MENU_STOP, position, 0, R.string.audio_context_menu_stop);
                    }
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(CONTEXT_MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    if (cacheService.getProgress(audioItem.uri) > 0) {
                        // A saved position exists; offer playing from the start of the file.
                        menu.add(CONTEXT_MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
                    }
                }

                // Delete is offered only for items whose download is complete.
                if (audioItem != null && cacheService.isDownloaded(audioItem.uri)) {
                    menu.add(CONTEXT_MENU_DELETE, position, 0, R.string.audio_context_menu_delete);
                }
            }
        }

        // Share is added for any valid row when enabled, whether or not the cache service is
        // bound.
        if (shareEnabled) {
            menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Asks the playlist manager to rebuild the list from the four resource arrays and to save it
     * to FILENAME_PLAYLIST afterwards. The spinner runs until a PLAYLIST_EXPANDED or
     * ERROR_EXPANDING broadcast stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev341420.app413745.Podcast37937.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast37937_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        builder.id = "Podcast37937/podcast_playlist_8";

        builder.expandMode = Playlist.ExpandMode.MANUAL;
        builder.shuffleMode = getPlaybackOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.className = "com.mivorio.dev341420.app413745.Podcast37937_Episode";

        // The builder's id, modes and class name reach the manager through its static current
        // playlist, without the fromResources call that onCreate uses; the resource arrays travel
        // as intent extras.
        Podcast37937_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev341420.app413745.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast37937_track_files);
        intent.putExtra("com.mivorio.dev341420.app413745.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast37937_track_titles);
        intent.putExtra("com.mivorio.dev341420.app413745.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast37937_track_descriptions);
        intent.putExtra("com.mivorio.dev341420.app413745.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast37937_track_types);
        intent.putExtra("com.mivorio.dev341420.app413745.PlaylistManager.extra.FILENAME", FILENAME_PLAYLIST);
        // The manager is asked to save the expanded list to FILENAME_PLAYLIST, so the next
        // loadPlaylist can read it.
        intent.putExtra("com.mivorio.dev341420.app413745.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates PlaylistAdapter2 on first use; otherwise swaps in the current playlist and cache
     * source. It then restores the scroll and performs any pending auto-play. Without a connected
     * service the auto-play fields stay set, so the connect callback can act on them later.
     */
    private void refreshAdapter() {
        // Called after the playlist is loaded.
        if (recyclerView == null) {
            return;
        }

        // The adapter gets this activity as listener three times, plus the current playlist, the
        // cache service (which may still be null) and the row layout.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter2(this, this, this,
                    playlist, cacheService, R.layout.podcast_list_row_podcast37937));
        } else {
            PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (cacheService != null) {
                    adapter.setCacheSource(cacheService);
                }
            }
        }

        // The saved scroll is reapplied after every refresh, so a replaced list returns to the
        // last stored row.
        restoreListScroll();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // Auto-play starts only when the service is stopped, or paused on a different
                // playlist, so playback already under way is not replaced.
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // autoPlayTrack is consumed even when playback was not started.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrack(0);
                }
            } else {
                // With nothing to auto-play, autoPlayPending is left untouched.
                return;
            }

            autoPlayPending = false;
        }
    }

    /**
     * Scrolls to the saved first visible row, or to row 0 when nothing was saved.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int trackIndex = prefs.getInt(PREF_LIST_INDEX, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(trackIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, the playlist's playback state name and its current
     * index. commit writes synchronously, so the values are stored before onPause returns.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int trackIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            // Example: a list scrolled so that no row is fully visible stores 0.
            if (trackIndex == RecyclerView.NO_POSITION) {
                trackIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, trackIndex);
                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is connected and its playlist is the same playlist as this one.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Replaces the refresh item with the progress layout. With no menu item yet, the request is
     * kept in startProgressPending for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressPending = false;
        } else {
            startProgressPending = true;
        }
    }

    /**
     * Restores the refresh icon and drops any deferred start.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressPending = false;
    }

    /**
     * The playlist reaches the manager through its static setter, not the intent; only the file
     * name travels as an extra.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev341420.app413745.Podcast37937.PlaylistManager.action.SAVE", null, this, Podcast37937_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev341420.app413745.PlaylistManager.extra.FILENAME", FILENAME_PLAYLIST);
        Podcast37937_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands the given playlist to the audio service, keeping the service's current track when it
    // belongs to the same playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            // With no service playlist, the new one is simply handed over, with no index or state
            // copied.
            if (servicePlaylist != null) {
                Playlist.validate();
                // The service's index is kept when the item at that index in its own list matches
                // the service's current item. Otherwise the current item is searched for in the
                // new list. Example: index -1 with a current item found at 5 in the new list sets
                // the new list's index to 5.
                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    // A service playing a different playlist is left alone, and nothing is handed
                    // over.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int trackIndex = servicePlaylist.getCurrentIndex();

                    if (trackIndex == -1 || !AudioItem.isSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            // indexOf is tried first, with indexOfUri as the fallback.
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index of -1, or one out of range in the new list, leaves the new list's
                    // current index as it was.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The player state is copied even when isEqualTo() succeeded, so the list shows the
                // service's real state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // The service then receives the new list.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Registered in onStart for SetRingtoneService's two result actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev341420.app413745.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Needn't show anything when ringtone set successfully
            } else if ("com.mivorio.dev341420.app413745.SetRingtoneService.ERROR".equals(action)) {
                // Needn't take any action when error detected
            }
        }
    }

    /**
     * Reacts to player broadcasts for this playlist. A state change redraws the rows, a position
     * change updates the seek bar and time label, and an error puts its message in the title view.
     * Now-playing text and track changes cause no action.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                // Ignore broadcasts for other playlists.
                return;
            }
            if ("com.mivorio.dev341420.app413745.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev341420.app413745.extra.STATE");
                intent.getIntExtra("com.mivorio.dev341420.app413745.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev341420.app413745.broadcast.POSITION_CHANGED".equals(action)) {
                // Without a seek bar, the position update is dropped.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev341420.app413745.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.formatTime(seekPosition));
                    }
                }
            } else if ("com.mivorio.dev341420.app413745.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                return;
            } else if ("com.mivorio.dev341420.app413745.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            } else if ("com.mivorio.dev341420.app413745.broadcast.ERROR".equals(action)) {
                // A null message leaves the title unchanged.
                String errorMessage = intent.getStringExtra("com.mivorio.dev341420.app413745.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Reacts to cache broadcasts. A status change redraws the rows, a deletion of an item in this
     * playlist shows a toast, a load of either cache file restarts the sync and redraws, and an
     * error message is shown as a toast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev341420.app413745.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev341420.app413745.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev341420.app413745.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev341420.app413745.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && playlist != null) {
                    playlist.indexOfUri(uri);
                }
            } else if ("com.mivorio.dev341420.app413745.AudioCache.broadcast.DELETED".equals(action)) {
                // The toast appears only when the deleted URI belongs to this playlist.
                String uri = intent.getStringExtra("com.mivorio.dev341420.app413745.extra.FROM_URI");

                if (uri != null && uri.length() > 0 && playlist != null) {
                    int trackIndex = playlist.indexOfUri(uri);
                    if (trackIndex != -1) {
                        Toast.makeText(Podcast37937.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev341420.app413745.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev341420.app413745.extra.FILENAME");

                // Only the two cache files this activity uses trigger a sync.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals(FILENAME_CACHE))) {
                    if (cacheTask != null) cacheTask.cancel(true);
                    cacheTask = new CacheSyncTask();
                    if (cacheTask != null) {
                        cacheTask.execute();
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev341420.app413745.AudioCache.broadcast.CANCELLED".equals(action)) {
                return;
            } else if ("com.mivorio.dev341420.app413745.AudioCache.broadcast.ERROR".equals(action)) {
                // Empty or absent messages show nothing.
                String errorMessage = intent.getStringExtra("com.mivorio.dev341420.app413745.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast37937.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Adopts lists delivered by the playlist manager. A load or an expansion replaces the
     * playlist, resets repeat and shuffle, syncs the service, and refreshes the adapter and the
     * menu; a load is also saved back. A failed load starts an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev341420.app413745.Podcast37937.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean needPlaylistUpdate = true;

                // Decided before the playlist is replaced, so it compares the service's list with
                // the old one. No service, or a service on a different list, means the service is
                // not handed the new list here.
                if (audioService == null ||
                        (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    needPlaylistUpdate = false;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playbackOrder = getPlaybackOrder();

                // The manager hands the list over through its static current playlist; a null
                // there leaves everything unchanged.
                Playlist newPlaylist = Podcast37937_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playbackOrder;
                    // syncServicePlaylist runs after playlist already points at newPlaylist, so
                    // its isEqualTo() check compares the service's playlist with the new one.
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    // The loaded list is saved back to FILENAME_PLAYLIST through the manager.
                    savePlaylist();
                    if (needPlaylistUpdate) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev341420.app413745.Podcast37937.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A list that could not be loaded is rebuilt by an expansion, which also starts
                // the spinner.
                expandPlaylist();
            } else if ("com.mivorio.dev341420.app413745.Podcast37937.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean needPlaylistUpdate = true;

                if (audioService == null ||
                        (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    needPlaylistUpdate = false;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playbackOrder = getPlaybackOrder();

                Playlist newPlaylist = Podcast37937_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playbackOrder;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    if (needPlaylistUpdate) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }

                // The spinner stops on PLAYLIST_EXPANDED even when no list was delivered.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev341420.app413745.Podcast37937.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev341420.app413745.Podcast37937.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant, since valueOf throws
                // IllegalArgumentException for any other string. Only ERROR_EXPANDING stops the
                // spinner.
                String statusString = intent.getStringExtra("com.mivorio.dev341420.app413745.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Runs on a background thread and reconciles the cache records of this playlist's items with
     * the files on disk and with the service's play state. It returns whether any record changed,
     * and onPostExecute redraws the rows only in that case.
     */
    final class CacheSyncTask extends AsyncTask {
        public CacheSyncTask() {
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * playlist and audioService are read directly from the activity's fields while the task
         * runs.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            boolean dataChanged = false;
            // Read once, so that onStop clearing the field on the UI thread does not affect this run.
            final AudioCacheService cacheService = Podcast37937.this.cacheService;

            // With no playlist or no cache service there is nothing to reconcile, and false is
            // returned.
            if (playlist == null || (cacheService == null)) {
                if (playlist != null) {
                    AudioCacheService cache = cacheService;
                }
                return dataChanged;
            }

            // When isCacheReadable is false, every file check below fails, so pinned items are
            // unpinned and downloaded ones reset to NONE. isAutoDownloadAllowed decides whether
            // queued downloads restart.
            boolean removeAanyDeletedItems = NetworkPolicy.isCacheReadable();
            boolean resumeQueuedDownloads = NetworkPolicy.isAutoDownloadAllowed();

            // With a connected service the pass also corrects play states; the else branch runs
            // only the file checks.
            if (audioService != null) {
                boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // AudioItem.empty() stands in when another playlist is playing, so isSameAs() finds
                // no current item in this list.
                AudioItem currentItem = isPlayingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

                int count = playlist.size();

                // The loop stops early once the task is cancelled.
                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem item = playlist.getItem(i);
                    boolean isCurrentItem = false;

                    if (item != null) {
                        String uri = item.uri;
                        isCurrentItem = item.isSameAs(currentItem);

                        // A pinned item whose file is missing loses its pin. An unpinned
                        // DOWNLOADED item is pinned when its file exists and reset to NONE when it
                        // does not.
                        if (cacheService.isCached(uri)) {
                            CacheItem cacheItem = cacheService.getCacheItem(uri);

                            // A file counts as present only with a readable cache, a non-empty
                            // file name and an existing file at the cache service's path for that
                            // name. Example: an empty fileName counts as missing.
                            if (cacheItem.pinned) {
                                boolean isFileCached = removeAanyDeletedItems && cacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(cacheService.getFilePath(cacheItem.fileName)).exists();

                                if (!isFileCached) {
                                    cacheService.setPinned(uri, false);
                                    dataChanged = true;
                                }
                            } else {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isFileCached = removeAanyDeletedItems && cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(cacheService.getFilePath(cacheItem.fileName)).exists();

                                    if (isFileCached) {
                                        cacheService.setPinned(uri, true);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    dataChanged = true;
                                }
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;

                            // When allowed, queued items that are remote and not live restart
                            // their download without autoplay. A PLAYING or STREAMING record on
                            // any row other than the service's current item in this playlist is
                            // set to STOPPED.
                            if (resumeQueuedDownloads && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isRemote() && !item.type.isLiveStream()) {
                                    cacheService.downloadWithAutoplay(item.uri, false);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
                                // Example: a row left PLAYING after the service moved on to
                                // another track is set to STOPPED.
                                if (!isPlayingThisPlaylist || !isCurrentItem) {
                                    cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    dataChanged = true;
                                }
                            }
                        }

                        // The service's current item gets STREAMING or PLAYING while playing,
                        // chosen by isStreaming, or PAUSED while paused. A stopped service leaves
                        // the record as it is.
                        if (isPlayingThisPlaylist && isCurrentItem) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    dataChanged = true;
                                } else {
                                    cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    dataChanged = true;
                                }
                            } else if (audioService.isPaused()) {
                                cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                dataChanged = true;
                            }
                        }
                    }
                }
            } else {
                // Without a connected audio service, only the pin and file reconciliation runs,
                // and play states are not touched.
                int count = playlist.size();

                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem item = playlist.getItem(i);

                    if (item != null) {
                        String uri = item.uri;

                        if (cacheService.isCached(uri)) {
                            CacheItem cacheItem = cacheService.getCacheItem(uri);

                            if (cacheItem.pinned) {
                                boolean isFileCached = removeAanyDeletedItems && cacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(cacheService.getFilePath(cacheItem.fileName)).exists();

                                if (!isFileCached) {
                                    cacheService.setPinned(uri, false);
                                    dataChanged = true;
                                }
                            } else {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isFileCached = removeAanyDeletedItems && cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(cacheService.getFilePath(cacheItem.fileName)).exists();

                                    if (isFileCached) {
                                        cacheService.setPinned(uri, true);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            return dataChanged;
        }

        /**
         * Redraws the rows only when the background pass changed something and the task was not
         * cancelled.
         */
        @Override
        protected void onPostExecute(Object result) {
            // doInBackground returns a boolean on every path, so the autoboxed Boolean unboxes
            // here.
            boolean changed = (Boolean) result;

            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
