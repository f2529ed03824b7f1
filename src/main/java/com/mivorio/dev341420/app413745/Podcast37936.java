/*
 * Shows a podcast episode list in a RecyclerView and drives playback and downloads for it. It
 * binds to AudioService for playback and to AudioCacheService for download and cache state, and it
 * listens for local broadcasts from both services, from the playlist manager and from the ringtone
 * service. The playlist is either built at once from resource arrays or requested from
 * Podcast37936_PlaylistManager. In that case it comes back through the manager's static
 * loaded-playlist slot after a LOADED or EXPANDED broadcast. onStart binds and registers
 * receivers, and onStop saves, unbinds and unregisters them, so service fields are valid only
 * between those calls. Per-row context menus are built from cache and playback state, and
 * CacheSyncTask reconciles cache entries with files and with the current track in the background.
 */
package com.mivorio.dev341420.app413745;

import android.Manifest;
import android.annotation.TargetApi;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * The adapter interfaces let PlaylistAdapter2 call back into this activity: a row tap arrives in
 * onItemClick, and a long press arrives in onCreateItemContextMenu with the row position.
 */
public class Podcast37936 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener, PlaylistAdapter2.AdapterHost, PlaylistAdapter2.AdapterDataListener {
    /**
     * Static, so it is shared by every instance of this activity; when false, the download and
     * download-and-play entries are left out of the row context menu.
     */
    private static boolean showDownloadActions = true;
    /**
     * A single checker is shared across instances; isParentReachable asks it about the "material"
     * key.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Obtained in onCreate; the four receivers are registered through it in onStart and
     * unregistered in onStop, so they only hear broadcasts while the activity is started.
     */
    private LocalBroadcastManager localBroadcastManager;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * -1 means not yet looked up; onCreate resolves it from the class name, and the share paths
     * use it to build a fallback "listening to" text from the activity name.
     */
    int activityId = -1;
    private int toolbarColor;

    /**
     * This pair remembers a ringtone request while permission dialogs and system screens are open.
     * pendingRingtoneType holds a context-menu group id (1 to 3), not a RingtoneManager type, and
     * it also serves as the permission request code. -1 in either means nothing is pending, and
     * every path that ends the flow resets both.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra. Whichever of
     * onServiceConnected or refreshList first runs with both playlist and service available plays
     * it and resets the value to -1, so it plays at most once.
     */
    private int autoPlayTrack = -1;

    private Playlist playlist;
    /**
     * Decides how the playlist is obtained. When true, it goes through the manager service (load,
     * expand, save, and reload in onRestart). When false, it is built directly from resource
     * arrays in onCreate. The value is kept in instance state.
     */
    private boolean playlistExpandable;
    private boolean retainedForConfigChange;

    private int flagMaskA = ~(0x20000000);
    private int flagMaskB = ~(0x20000000);
    /**
     * True from onServiceConnected until the connection drops or onStop unbinds; onStop only calls
     * unbindService when this is set.
     */
    private boolean audioServiceBound = false;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Set as soon as a bind is issued, so onStart and playTrack do not bind twice while the first
     * connection is still pending; onStop clears it together with audioServiceBound.
     */
    private boolean audioBindRequested = false;
    private boolean audioCacheBound;
    /**
     * Guards onStart against starting and binding the cache service again while an earlier bind
     * has not connected yet; reset in onStop after unbinding.
     */
    private boolean audioCacheStarted;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheReceiver;
    /**
     * The ringtone, notification and alarm menu selections only act when their flag is true; all
     * three start out false.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * shareEnabled gates the per-row share entry and its handling; shareVisible decides whether
     * the toolbar share item is pinned as an action or removed from the menu.
     */
    private boolean shareEnabled = true;
    private boolean shareVisible = true;
    /**
     * Flipped by each blinkTimer tick and read at the next one to pick the visibility of the
     * current-time text.
     */
    private boolean blinkVisible = false;
    /**
     * Last text shown in the track title view, saved in instance state and shown again in onCreate
     * after recreation.
     */
    private String statusText;
    /**
     * Created once and reused by setRepeatMode, so quick repeated changes replace the shown text
     * instead of stacking toasts.
     */
    private Toast toast = null;
    /**
     * Created on the thread that builds the activity, the main thread, so runnables posted from
     * task callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * needRefreshAction keeps the refresh item in the menu. progressWhenActionReady remembers a
     * spinner request made before the menu item existed, so that onCreateOptionsMenu can apply it
     * later.
     */
    private MenuItem refreshMenuItem;
    private boolean needRefreshAction;
    private boolean progressWhenActionReady;
    /**
     * With the menu item present, its action view is swapped for the progress layout right away
     * and the deferred flag is cleared. Without it, only the flag is set, and onCreateOptionsMenu
     * calls this again once the item exists.
     */
    private void showRefreshAction() {
        boolean haveAction = false;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            haveAction = true;
        }
        progressWhenActionReady = !haveAction;
    }
    /**
     * Removes the spinner and drops any deferred request, so a menu rebuilt later does not bring
     * the spinner back.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressWhenActionReady = false;
    }

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSource currentTaskRef;
    /**
     * When true and no explicit autoPlayTrack is set, the first track is played once the service
     * and playlist are both ready; onCreate starts it at false.
     */
    private boolean autoPlayPending;

    /**
     * Display rotation recorded in onCreate; -1 means no display was available.
     */
    private int rotation = -1;

    private View trackInfoView;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private SeekBar seekBar;

    /**
     * On connection, this activity and the service agree on one playlist before anything plays. If
     * the service holds a non-empty playlist that is the same as ours, the service's instance is
     * adopted so both share its current index and playback state. If it holds a different one, it
     * is left alone. If it holds none, ours is handed over. The cache sync then reruns and any
     * pending autoplay starts.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            // The binder carries a reference to the service, which may yield null; everything
            // below is guarded by the null check on audioService.
            audioService = (AudioService) serviceBinder.serviceRef.get();
            audioServiceBound = true;
            if (Podcast37936.this.playlist != null) {
                if (audioService != null) {
                    Playlist existingPlaylist = audioService.getPlaylist();
                    // A non-empty service playlist that is not the same as ours is left in place,
                    // so the other playlist keeps playing; this screen then only displays and does
                    // not control it.
                    if (existingPlaylist != null && existingPlaylist.size() != 0) {
                        // the service already holds a playlist; use it if it is the same one
                        if (Podcast37936.this.playlist.isSamePlaylist(existingPlaylist)) {
                            Podcast37936.this.playlist = existingPlaylist;
                            // playerType is set to 2, the same value used everywhere this activity
                            // hands the service a playlist or a play intent, together with turning
                            // cache use on.
                            audioService.playerType = 2;
                            audioService.setUseCache(true);
                            PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(existingPlaylist);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                        audioService.setUseCache(true);
                    }
                    // The sync task is restarted now because which item the service is playing is
                    // only known after connecting; any earlier run is cancelled first so only one
                    // task is in flight.
                    if (loadTask != null) loadTask.cancel(true);
                    loadTask = new CacheSyncTask();
                    if (loadTask != null) {
                        loadTask.execute();
                    }
                    // An explicit track from the launch intent takes precedence over the generic
                    // pending autoplay, which starts at index 0; both flags are cleared so the
                    // request does not play again.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }
            // Rebuilding the options menu lets onPrepareOptionsMenu recompute whether "go to
            // current track" is visible now that the service is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            audioServiceBound = false;
        }
    };

    /**
     * On connection, the activity selects the shared cache file, merges this activity's own cache
     * file into it, hands the service to the adapter, and reruns the sync task. On disconnect, it
     * detaches the adapter from the service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            audioCacheBound = true;
            // The same two calls are repeated in onStart when the service is already bound, and a
            // LOADED broadcast naming either file triggers another sync.
            audioCacheService.setActiveCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast37936_cache.dat");
            // Cache use is switched on in the audio service only when the service is playing this
            // activity's playlist.
            if (audioService != null &&
                Podcast37936.this.playlist != null &&
                Podcast37936.this.playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setUseCache(true);
            }
            // The adapter reads download state from the cache service to draw rows; this reference
            // is cleared again on disconnect and in onStop.
            PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSource(audioCacheService);
            }
            if (loadTask != null) loadTask.cancel(true);
            loadTask = new CacheSyncTask();
            if (loadTask != null) {
                loadTask.execute();
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            audioCacheBound = false;
            currentTaskRef = null;
            PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSource(null);
            }
        }
    };

    // toggles the visibility of the current time text
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick shows the text if blinkVisible was true and hides it otherwise, then flips
            // the flag. Starting from false, the first tick hides the text and the second shows
            // it. Nothing happens until the time view has been looked up.
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Moves the seek bar and time text to the service's position. It reposts itself every 1000 ms
     * only while the service reports playing, so once playback stops the loop ends and must be
     * posted again to resume.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                // A position of -1 means the service has no position; the bar still receives -1
                // and the text is reset to "0:00". Otherwise, for example 75000 is formatted by
                // TimeFormatter.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatTime(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(Podcast37936.this.progressUpdater, 1000L);
                }
            }
        }
    };

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast37936_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    /**
     * Yields "podcast_event", since "Podcast" is lowercased before the suffix is appended.
     */
    private static String getAnalyticsEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Only the fully mounted state counts; a read-only mount or a removed card returns false,
     * which makes setRingtone refuse with a toast.
     */
    private static boolean isExternalStorageMounted() {
        boolean mounted = false;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            mounted = true;
        }
        return mounted;
    }

    /**
     * ringtoneType here is a RingtoneManager constant. The checks run in order: storage mounted,
     * playlist present, valid index, item found, item not a live stream, and for the ringtone type
     * a phone radio present. Only then is SetRingtoneService started with the item, the playlist
     * folder and the type; its outcome comes back as a broadcast to SetRingtoneReceiver.
     */
    private void setRingtone(final int position, final int ringtoneType) {
        if (isExternalStorageMounted()) {
        	if (playlist != null) {
        	    AudioItem item = null;
        	    if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
        	    }
        	    if (item != null) {
        	        if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                        		getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
        	        }
                    // Only the ringtone type needs telephony; notification and alarm sounds are
                    // still set on devices whose phone type is NONE.
                    if (!isPhoneTypeAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
        	        intent.putExtra("com.mivorio.dev341420.app413745.SetRingtoneService.AUDIO_ITEM", item);
        	        intent.putExtra("com.mivorio.dev341420.app413745.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        	        intent.putExtra("com.mivorio.dev341420.app413745.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        	        startService(intent);
        	    } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        	    }
        	} else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        	}
        } else {
            Toast.makeText(this,
            		getString(R.string.unable_to_set_no_external_storage,
            				getRingtoneTypeName(ringtoneType)),
                	Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names; any other value throws
     * IllegalArgumentException, so callers must pass one of those three constants.
     */
    private String getRingtoneTypeName(int type) {
        String name;
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            name = getString(R.string.ringtone);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            name = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_ALARM:
            name = getString(R.string.alarm_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return name;
    }

    /**
     * Takes a context-menu group id (1 to 3) and stores it with the row. Without the storage write
     * permission, it asks for it, first through a rationale dialog when the platform says one
     * should be shown, and uses the group id as the request code. If already granted, it maps the
     * group id to a RingtoneManager type, sets the ringtone at once and clears the pending pair.
     */
    private void startPermissionFlow(int ringtoneType, int position) {
    	pendingRingtoneType = ringtoneType;
    	pendingTrackIndex = position;
    	if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                		new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int btn) {
                        switch (btn) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // The request code is read from the field, which still holds the group
                            // id while the dialog is open; onRequestPermissionsResult switches on
                            // these same constants.
                            ActivityCompat
                                    .requestPermissions(Podcast37936.this,
                                    new String[] {
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                                    }, pendingRingtoneType);
                            break;
                        // showPermissionDialog wires the Cancel button to this same listener, so
                        // any button other than OK lands here and abandons the request.
                        default:
                        	pendingRingtoneType = -1;
                        	pendingTrackIndex = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dlg) {
                    	pendingRingtoneType = -1;
                    	pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[] {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, ringtoneType);
            }
        } else {
            // A group id other than the three ringtone groups falls through without action, but
            // the pending pair is still cleared below.
            switch (ringtoneType) {
            case CONTEXTMENU_RINGTONE_GROUP_ID:
                setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case CONTEXTMENU_NOTIFICATION_SOUND_GROUP_ID:
                setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case CONTEXTMENU_ALARM_SOUND_GROUP_ID:
                setRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
            }
        	pendingRingtoneType = -1;
        	pendingTrackIndex = -1;
        }
    }

    /**
     * The request code is the group id stored by startPermissionFlow. A grant maps it to the
     * RingtoneManager type and sets the ringtone for the pending row. A denial does nothing else.
     * The pending pair is cleared after any result, including request codes handed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
            int[] grantResults) {
        switch (requestCode) {
        case CONTEXTMENU_RINGTONE_GROUP_ID: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        }
        case CONTEXTMENU_NOTIFICATION_SOUND_GROUP_ID: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        }
        case CONTEXTMENU_ALARM_SOUND_GROUP_ID: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        }
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Stores the request, then explains why system-settings write access is needed. OK opens the
     * platform's manage-write-settings screen with request code 50, and onActivityResult picks the
     * flow up again from there.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int position) {
    	pendingRingtoneType = ringtoneType;
    	pendingTrackIndex = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
        		new DialogInterface.OnClickListener() {
            @TargetApi(Build.VERSION_CODES.M)
            public void onClick(DialogInterface dialog, int btn) {
                switch (btn) {
                case DialogInterface.BUTTON_POSITIVE:
                    // User accepted. Show request UI.
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // The settings screen is opened for the package named in this literal.
                    intent.setData(Uri.parse("package:" + "com.mivorio.dev341420.app413745"));
                    startActivityForResult(intent, 50);
                    break;
                default:
                	pendingRingtoneType = -1;
                	pendingTrackIndex = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dlg) {
            	pendingRingtoneType = -1;
            	pendingTrackIndex = -1;
            }
        });
    }

    /**
     * For request code 50, the result code is not trusted; write access is checked again directly.
     * If it was granted and a request is still pending, the flow continues into the storage
     * permission step. Otherwise the request is dropped.
     */
    @Override
    public void onActivityResult (int requestCode,
            int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    startPermissionFlow(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
            	pendingRingtoneType = -1;
            	pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Before Android M there is no runtime gate on writing system settings, so this reports true
     * there; from M on it asks Settings.System.canWrite.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean canWriteSettings() {
        boolean haveWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            haveWriteSettings = Settings.System.canWrite(this);
        }
        return haveWriteSettings;
    }

    /**
     * A missing TelephonyManager counts as available; only PHONE_TYPE_NONE, such as a tablet
     * without a radio, returns false.
     */
    private boolean isPhoneTypeAvailable() {
        TelephonyManager telMan = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telMan == null || telMan.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Both buttons share one click listener, which tells them apart by the button argument.
     * Dismissing with back or by touching outside goes to the cancel listener, so callers reset
     * their pending state in both places.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClick,
            DialogInterface.OnCancelListener onCancel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClick)
                .setNegativeButton(android.R.string.cancel, onClick)
                .setOnCancelListener(onCancel);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Each context-menu entry uses the group id to name the action and the item id to carry the
     * row position. The first three values also serve as permission request codes.
     */
    private static final int CONTEXTMENU_RINGTONE_GROUP_ID = 1;
    private static final int CONTEXTMENU_NOTIFICATION_SOUND_GROUP_ID = 2;
    private static final int CONTEXTMENU_ALARM_SOUND_GROUP_ID = 3;
    private static final int CONTEXTMENU_SHARE_GROUP_ID = 4;
    private static final int CONTEXTMENU_DETAILS_GROUP_ID = 6;
    private static final int CONTEXTMENU_CACHE_DOWNLOAD_AND_STREAM_GROUP_ID = 11;
    private static final int CONTEXTMENU_CACHE_DOWNLOAD_GROUP_ID = 12;
    private static final int CONTEXTMENU_CACHE_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXTMENU_CACHE_STREAM_GROUP_ID = 14;
    private static final int CONTEXTMENU_PLAY_GROUP_ID = 15;
    private static final int CONTEXTMENU_PAUSE_GROUP_ID = 16;
    private static final int CONTEXTMENU_STOP_GROUP_ID = 17;
    private static final int CONTEXTMENU_REWIND_GROUP_ID = 18;
    private static final int CONTEXTMENU_CACHE_DELETE_GROUP_ID = 19;

    /**
     * The single sync task in flight. Every restart cancels the previous one first, and onStop
     * cancels it and clears the field.
     */
    private Podcast37936.CacheSyncTask loadTask;

    /**
     * The header is the item's title, or a generic title when the item is null. Entries beyond
     * share are only added while the cache service is bound. A remote, non-local item not yet
     * downloaded gets download, stream and cancel entries plus playback controls from the
     * service's live state. Any other item gets controls from the playlist's recorded playback
     * state and a delete entry when downloaded.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
    	if (playlist != null) {
    	    if (playlist.isValidIndex(position)) {
        	    AudioItem item = playlist.getItem(position);
        	    if (item != null) {
            	    menu.setHeaderTitle(item.title);
        	    } else {
            	    menu.setHeaderTitle(R.string.audio_context_menu_title);
        	    }

        	    if (audioCacheService != null) {
            	    if (item != null && item.isRemote() && !item.isLocalFile() && !audioCacheService.isDownloaded(item.uri)) {
            		if (showDownloadActions) {
            		    String key = item.uri;
            	    	boolean canDownload = false;
            	    	if (audioCacheService != null) {
            	        	CacheItem.CacheState cacheState = audioCacheService.getStatus(key);
            	        	// Download is offered only in states other than queued, downloading,
            	        	// downloaded and playing. A STREAMING item still gets plain download,
            	        	// but not download-and-play, which is checked next.
            	        	if (cacheState != CacheItem.CacheState.QUEUED &&
            	        			cacheState != CacheItem.CacheState.DOWNLOADING &&
            	        			cacheState != CacheItem.CacheState.DOWNLOADED &&
            	        			cacheState != CacheItem.CacheState.PLAYING) {
            	        		canDownload = true;
            	        	}
            	    	}
            	    	if (canDownload) {
            	        	if (audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                    	        menu.add(CONTEXTMENU_CACHE_DOWNLOAD_AND_STREAM_GROUP_ID, position, 0,
                    	                R.string.audio_context_menu_download_and_play);
            	        	}
        	                menu.add(CONTEXTMENU_CACHE_DOWNLOAD_GROUP_ID, position, 0,
        	                		R.string.audio_context_menu_download);
            	    	}
            		}

            	    String key = item.uri;
            	    // Cancel is only offered while the state is exactly DOWNLOADING, so a queued
            	    // item shows no cancel entry.
            	    boolean isDownloading = false;
            	    if (audioCacheService != null) {
            	    	isDownloading = audioCacheService.getStatus(key) == CacheItem.CacheState.DOWNLOADING;
            	    }
            	    if (isDownloading) {
		                menu.add(CONTEXTMENU_CACHE_CANCEL_DOWNLOAD, position, 0,
		                		R.string.audio_context_menu_cancel_download);
            	    }

        		    String fileName = item.uri;
        	    	boolean canStream = false;
        	    	if (audioCacheService != null) {
        	        	CacheItem.CacheState cacheState = audioCacheService.getStatus(fileName);
        	        	// Stream is withheld while streaming, downloading, downloaded or playing,
        	        	// so a QUEUED item can still be streamed at once.
        	        	if (cacheState != CacheItem.CacheState.STREAMING &&
        	        			cacheState != CacheItem.CacheState.DOWNLOADING &&
        	        			cacheState != CacheItem.CacheState.DOWNLOADED &&
        	        			cacheState != CacheItem.CacheState.PLAYING) {
        	        		canStream = true;
        	        	}
        	    	}
        	        if (canStream) {
                        menu.add(CONTEXTMENU_CACHE_STREAM_GROUP_ID, position, 0,
                                R.string.audio_context_menu_stream);
        	        }
            	    // True when the service holds this playlist and this row is its current index;
            	    // whether it is actually playing is tested separately against the service
            	    // below.
            	    boolean currentItemIsPlaylistAndPlaying =
        			(audioService != null &&
        			playlist.isSamePlaylist(audioService.getPlaylist())) && playlist.isCurrentIndex(position);
            	    if (currentItemIsPlaylistAndPlaying && audioService.isPlaying()) {
            	        menu.add(CONTEXTMENU_PAUSE_GROUP_ID, position, 0,
            	                R.string.audio_context_menu_pause);
            	    }
            	    // Stop needs the current track to be playing or paused, and rewind
            	    // additionally needs a position above 0. A row that is not current but has
            	    // saved progress above 0 gets rewind so that progress can be reset.
            	    if (currentItemIsPlaylistAndPlaying && (audioService.isPlaying() || audioService.isPaused())) {
            	        menu.add(CONTEXTMENU_STOP_GROUP_ID, position, 0,
            	                R.string.audio_context_menu_stop);
            	        if (audioService != null && audioService.getPosition() > 0) {
                	        menu.add(CONTEXTMENU_REWIND_GROUP_ID, position, 0,
                	                R.string.audio_context_menu_rewind);
            	        }
            	    } else if (audioCacheService.getProgress(item.uri) > 0) {
            	        menu.add(CONTEXTMENU_REWIND_GROUP_ID, position, 0,
            	                R.string.audio_context_menu_rewind);
            	    }
            	    } else {
            	        boolean currentItemIsPlaylistAndPlaying =
                			(audioService != null &&
                			playlist.isSamePlaylist(audioService.getPlaylist())) && playlist.isCurrentIndex(position);
                	    // This branch reads the playback state recorded on the playlist, which
                	    // updatePlaylist copies from the service, not the service's live flags.
                	    AudioService.PlaybackState state = playlist.playbackState;
            	        // Play is shown unless this row is current and Playing. Pause is shown for
            	        // Playing and Preparing. Stop is shown for anything but Stopped, so a
            	        // current row while Preparing gets both play and pause.
            	        if (!currentItemIsPlaylistAndPlaying ||
            	        		state != AudioService.PlaybackState.Playing) {
            	            menu.add(CONTEXTMENU_PLAY_GROUP_ID, position, 0,
            	                    R.string.audio_context_menu_play);
            	        }
            	        if (currentItemIsPlaylistAndPlaying) {
            	        	if (state == AudioService.PlaybackState.Playing ||
            	        			state == AudioService.PlaybackState.Preparing) {
            	                menu.add(CONTEXTMENU_PAUSE_GROUP_ID, position, 0,
            	                        R.string.audio_context_menu_pause);
            	            }
            	            if (state != AudioService.PlaybackState.Stopped) {
                	            menu.add(CONTEXTMENU_STOP_GROUP_ID, position, 0,
                	                    R.string.audio_context_menu_stop);
            	            }
            	            if (audioService != null && audioService.getPosition() > 0) {
                    	        menu.add(CONTEXTMENU_REWIND_GROUP_ID, position, 0,
                    	                R.string.audio_context_menu_rewind);
                	        }
            	        } else if (audioCacheService.getProgress(item.uri) > 0) {
                	        menu.add(CONTEXTMENU_REWIND_GROUP_ID, position, 0,
                	                R.string.audio_context_menu_rewind);
            	        }
            	        // Delete appears only for items whose download is complete in the cache.
            	        if (item != null &&
            	        		audioCacheService.isDownloaded(item.uri)) {
                	        menu.add(CONTEXTMENU_CACHE_DELETE_GROUP_ID, position, 0,
                	                R.string.audio_context_menu_delete);
            	        }
            	    }
        	    }

        	    if (shareEnabled) {
        	        menu.add(CONTEXTMENU_SHARE_GROUP_ID, position, 0,
        	                R.string.audio_context_menu_share);
        	    }
    	    }
    	}
    }

    /**
     * The item id is the row position, and -1 or an unknown group goes to super. Every handled
     * group returns true, even when a disabled flag or a missing playlist means nothing was done.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	boolean useDefault = false;
    	int position = item.getItemId();
    	if (position != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case CONTEXTMENU_RINGTONE_GROUP_ID:
                    // The ringtone chain is write-settings access first, from Android M on, then
                    // the storage permission through startPermissionFlow, then setRingtone. Each
                    // step resumes the next from its callback.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            startPermissionFlow(CONTEXTMENU_RINGTONE_GROUP_ID, position);
                        } else {
                            requestWriteSettingsPermission(CONTEXTMENU_RINGTONE_GROUP_ID, position);
                        }
                    }
                    break;
                case CONTEXTMENU_NOTIFICATION_SOUND_GROUP_ID:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            startPermissionFlow(CONTEXTMENU_NOTIFICATION_SOUND_GROUP_ID, position);
                        } else {
                            requestWriteSettingsPermission(CONTEXTMENU_NOTIFICATION_SOUND_GROUP_ID, position);
                        }
                    }
                    break;
                case CONTEXTMENU_ALARM_SOUND_GROUP_ID:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            startPermissionFlow(CONTEXTMENU_ALARM_SOUND_GROUP_ID, position);
                        } else {
                            requestWriteSettingsPermission(CONTEXTMENU_ALARM_SOUND_GROUP_ID, position);
                        }
                    }
                    break;
                case CONTEXTMENU_SHARE_GROUP_ID:
                    if (shareEnabled) {
            	    	Intent intent = null;
            	        if (playlist != null) {
                    	    AudioItem audioItem = playlist.getItem(position);
                    	    if (audioItem != null) {
                    	        // The share text comes from buildListeningText, falling back to
                    	        // "listening to" plus the activity name when it is empty; no
                    	        // chooser is shown, the ACTION_SEND intent is started directly.
                    	        String share = buildListeningText(audioItem);
                    	        if (share.length() == 0) {
                    	            String listening = getString(R.string.listening_to,
                    	                    ResourceUtil.getActivityName(this, activityId));
                    	            share = listening;
                    	        }
                    			intent = new Intent(Intent.ACTION_SEND);
                    			intent.setType("text/plain");
                    			intent.putExtra(Intent.EXTRA_TEXT, share);
                    	    } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                    	    }
            	        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            	        }
            	        if (intent != null) {
                            startActivity(intent);
            	        }
                    }
                    break;
                case CONTEXTMENU_CACHE_DOWNLOAD_AND_STREAM_GROUP_ID:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null && item2.isRemote() && !item2.type.isLiveStream()) {
                            // Each pending intent gets a fresh request code, so the platform does
                            // not hand back or overwrite an earlier one with the same code for
                            // another track. The cache service holds it and is given autoplay, so
                            // it can start playback when the download finishes.
                            int requestCode = RequestCodes.next();
                            PendingIntent pendingIntent = Podcast37936.buildPlayPendingIntent(
                                    this, playlist, position, item2.title, requestCode);
                            if (pendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(item2.uri, false,
                                            true, pendingIntent);
                                } else {
                                    Intent intent2 = new Intent(
                                            "com.mivorio.dev341420.app413745.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    intent2.putExtra("com.mivorio.dev341420.app413745.extra.FROM_URI", item2.uri);
                                    intent2.putExtra("com.mivorio.dev341420.app413745.extra.AUTOPLAY", true);
                                    intent2.putExtra("com.mivorio.dev341420.app413745.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent2);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case CONTEXTMENU_CACHE_DOWNLOAD_GROUP_ID:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null && item2.isRemote() && !item2.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                // Plain download passes false; the unbound fallback sends the same
                                // DOWNLOAD action with AUTOPLAY false and no play intent.
                                audioCacheService.downloadWithAutoplay(item2.uri, false);
                            } else {
                                Intent intent2 = new Intent("com.mivorio.dev341420.app413745.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent2.putExtra("com.mivorio.dev341420.app413745.extra.FROM_URI", item2.uri);
                                intent2.putExtra("com.mivorio.dev341420.app413745.extra.AUTOPLAY", false);
                                startService(intent2);
                            }
                        }
                    }
            	    break;
                case CONTEXTMENU_CACHE_CANCEL_DOWNLOAD:
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            AudioItem item2 = playlist.getItem(position);
                            if (item2 != null) {
                                audioCacheService.cancelDownload(item2.uri);
                            }
                        }
                    }
            	    break;
                // Stream and play share one handler; playTrack hands the choice between network
                // and cached file to the services, with cache use turned on.
                case CONTEXTMENU_CACHE_STREAM_GROUP_ID:
                case CONTEXTMENU_PLAY_GROUP_ID:
                    playTrack(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case CONTEXTMENU_PAUSE_GROUP_ID:
            	    // Pause and stop act only on the service's current track of this same
            	    // playlist; a request for any other row is silently ignored. The command goes
            	    // to the service as a started intent built from its own action name.
            	    if (audioService != null &&
            	    		playlist != null &&
            	    		playlist.isSamePlaylist(audioService.getPlaylist()) &&
            	    		playlist.isCurrentIndex(position)) {
            	        audioService.playerType = 2;
            	        audioService.setUseCache(true);
                        startService(new Intent(audioService.getPauseAction(), null, this,
                        		audioService.getClass()));
                    }
                    break;
                case CONTEXTMENU_STOP_GROUP_ID:
            	    if (audioService != null &&
            	    		playlist != null &&
            	    		playlist.isSamePlaylist(audioService.getPlaylist()) &&
            	    		playlist.isCurrentIndex(position)) {
            	        audioService.playerType = 2;
            	        audioService.setUseCache(true);
                        startService(new Intent(audioService.getStopAction(), null, this,
                        		audioService.getClass()));
                    }
                    break;
                case CONTEXTMENU_REWIND_GROUP_ID:
	        	    // For the service's current track, playback seeks to 0 and the stored progress
	        	    // is reset. For any other row, only the stored progress is reset, which
	        	    // requires the cache service. playTrack sends that progress as SEEK_TO, so the
	        	    // next play starts from the beginning. Rows are redrawn only when something
	        	    // changed.
	        	    if (audioService != null && playlist != null) {
	                	boolean currentItemIsPlaylistAndPlaying =
	            			(audioService != null &&
	            			playlist.isSamePlaylist(audioService.getPlaylist()) &&
	            			playlist.isCurrentIndex(position));
	        	    	boolean needNotify = false;
	        	    	if (currentItemIsPlaylistAndPlaying) {
		        	        audioService.playerType = 2;
		        	        audioService.setUseCache(true);
		        	        audioService.seekTo(0);
		        	        if (audioCacheService != null) {
		        	        	audioCacheService.setProgress2(playlist.getUri(position), 0);
		        	        }
		        	        needNotify = true;
	        	    	} else {
		        	        if (audioCacheService != null) {
		        	        	audioCacheService.setProgress2(playlist.getUri(position), 0);
			        	        needNotify = true;
		        	        }
	                	}
	        	    	if (needNotify) {
	        	            RecyclerView.Adapter adapter = recyclerView.getAdapter();
	        	            if (adapter != null) {
	        	                adapter.notifyDataSetChanged();
	        	            }
	        	    	}
	        	    }
            	    break;
                // With the cache service bound, the cached file is deleted directly; otherwise a
                // DELETE intent with the URI is sent to the service. The DELETED broadcast later
                // shows a toast if the URI is in this playlist.
                case CONTEXTMENU_CACHE_DELETE_GROUP_ID:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(item2.uri);
                            } else {
                                Intent intent2 = new Intent("com.mivorio.dev341420.app413745.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent2.putExtra("com.mivorio.dev341420.app413745.extra.FROM_URI", item2.uri);
                                startService(intent2);
                            }
                        }
                    }
            	    break;
                // Only records the item and shows the progress dialog; onPrepareDialog for that
                // dialog starts the actual fetch and later swaps in the info dialog.
                case CONTEXTMENU_DETAILS_GROUP_ID:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            pendingTrack = item2;
                            showDialog(DIALOG_GETTING_TRACKINFO);
                        }
                    }
                    break;
                default:
                    useDefault = true;
                    break;
            }
    	} else {
    		useDefault = true;
    	}
    	return useDefault ? super.onContextItemSelected(item) : true;
    }

    /**
     * With a title, the text is the title, then an optional parenthesised list of album, artist
     * and formatted date, then a space and the URI. For example, title "Ep 1", album "Show" and no
     * artist gives "Ep 1 (Show, <date>) <uri>". Without a title, only the URI is used. The result
     * is always wrapped in the listening_to string, even when empty.
     */
    private String buildListeningText(AudioItem audioItem) {
        String listeningTo = "";
        if (audioItem != null) {
       	    String value;
       	    boolean hasAlbum = false;
       	    boolean hasArtist = false;
       	    boolean hasYear = false;
    	    value = audioItem.title;
    	    if (value != null && value.length() > 0) {
        	    listeningTo = audioItem.title;
        	    String album = audioItem.album;
       	    	if (album != null && album.length() > 0) {
       	    		hasAlbum = true;
       	    	}
        	    String artist = audioItem.artist;
       	    	if (artist != null && artist.length() > 0) {
       	    		hasArtist = true;
       	    	}
        	    String year = audioItem.date;
       	    	if (year != null && year.length() > 0) {
       	    		hasYear = true;
       	    	}
        	    if (hasAlbum || hasArtist || hasYear) {
            	    listeningTo += " (";
           	    	if (hasAlbum) listeningTo += album;
            	    if (hasArtist) {
            	    	if (hasAlbum) listeningTo +=  ", ";
            	    	listeningTo += artist;
            	    }
            	    if (hasYear) {
            	    	if (hasAlbum || hasArtist) listeningTo +=  ", ";
            	    	// The date string is parsed by DateParser and formatted as an abbreviated
            	    	// date in the device locale, so the shared text follows the user's locale.
            	    	Date date = DateParser.parse(year);
            	    	listeningTo += DateUtils.formatDateTime(this,
            	    			date.getTime(),
            	    			DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
            	    }
            	    listeningTo += ")";
        	    }
        	    // The title branch always has a non-empty title at this point, so the URI is
        	    // always separated from it by one space.
        	    if (listeningTo.length() > 0) listeningTo += " ";
        	    listeningTo += audioItem.uri;
    	    } else {
       	    	value = audioItem.uri;
            	if (value != null && value.length() > 0) {
            	    listeningTo = audioItem.uri;
            	}
    	    }
        }
    	listeningTo = getString(R.string.listening_to, listeningTo);
        return listeningTo;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport buttons and mode indicators of the player area. Play hands our
     * playlist to the service and starts at the playlist's current index, or 0 with no playlist.
     * Prev and next go to the service when it holds this playlist. Otherwise they only move our
     * own current index and redraw, so nothing starts playing.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
            	    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
            	    Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                    // The intent carries the index and player type as extras so the service starts
                    // the chosen track.
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev341420.app413745.extra.TRACK_INDEX", index);
                    intent.putExtra("com.mivorio.dev341420.app413745.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
        	    boolean currentItemIsPlaylist =
                	(audioService != null &&
        			playlist != null &&
        	    	playlist.isSamePlaylist(audioService.getPlaylist()));
                if (currentItemIsPlaylist) {
                    startService(new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass()));
                } else if (playlist != null) {
                	playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
        	    boolean currentItemIsPlaylist =
                	(audioService != null &&
        			playlist != null &&
        	    	playlist.isSamePlaylist(audioService.getPlaylist()));
                if (currentItemIsPlaylist) {
                    startService(new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass()));
                } else if (playlist != null) {
                	// MANUAL advance mode is used here for a user-driven skip.
                	playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
        		boolean wasShuffleOn = getShuffleMode() != Playlist.ShuffleMode.SEQUENTIAL;
        		String newShuffleModeText = "";
        		Playlist.ShuffleMode newShuffleMode;
        		if (wasShuffleOn) {
                	newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    newShuffleModeText = getString(R.string.audio_shuffle_is_off);
        		} else {
                	newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    newShuffleModeText = getString(R.string.audio_shuffle_is_on);
        		}
            } else if (viewId == R.id.indicator_repeat) {
        		Playlist.RepeatMode oldRepeatMode = Playlist.RepeatMode.OFF;
        		switch (oldRepeatMode) {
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
     * Sets up the list, restores the track-info state saved by onSaveInstanceState, reads the
     * autoplay index from the launching intent, and obtains the playlist. If the manager is idle,
     * an expandable playlist is requested from it and any other playlist is built from resource
     * arrays now. If the manager is already busy, this only restores flags and a spinner and waits
     * for its broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast37936_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (activityId == -1) {
            activityId = ResourceUtil.getActivityId(this, getClass().getName());
        }

        boolean haveTrackInfoInProgress = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // "LastBad" + 7 + "Html" concatenates to "LastBad7Html"; onSaveInstanceState builds
            // the key the same way, so the two must stay in step.
            lastBadHtml = savedInstanceState.getString("LastBad" + 7 + "Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pending track means an info fetch was interrupted by recreation; it
            // forces a fresh playlist load below.
            if (pendingTrack != null ) {
            	haveTrackInfoInProgress = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            progressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        if (!Podcast37936_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast37936_track_types,
                    R.array.Podcast37936_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, which fits in an int before
                // widening to long. A track-info dialog being shown or fetched switches it to 0.
                long maxAgeMilli = 24 * 60 * 60 * 1000;
                if (showingTrackInfo || haveTrackInfoInProgress)
                    maxAgeMilli = 0;
                loadPlaylistWithMaxAge(maxAgeMilli);
            } else {
	        	// A non-expandable playlist needs no manager round trip: it is built from the
	        	// resource arrays with the same folder, modes and episode class name that
	        	// expandPlaylist uses. refreshList then shows it at once.
	        	Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
	        	playlistBuilder.folder = "Podcast37936/podcast_playlist_3";
	        	playlistBuilder = playlistBuilder.fromResources(this,
			                R.array.Podcast37936_track_files,
			                R.array.Podcast37936_track_titles,
			                R.array.Podcast37936_track_descriptions,
			                R.array.Podcast37936_track_types);
		        playlistBuilder.expandMode = Playlist.ExpandMode.MANUAL;
		        playlistBuilder.shuffleMode = getShuffleMode();
		        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
		        playlistBuilder.className = "com.mivorio.dev341420.app413745.Podcast37936_Episode";
		        playlist = playlistBuilder.build();
                refreshList();
            }
        } else {
            // After recreation, the restored expandable and refresh flags are kept; only a fresh
            // start recomputes them. The spinner is shown again only while the manager is actually
            // expanding.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast37936_track_types,
                        R.array.Podcast37936_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Podcast37936_PlaylistManager.isExpanding(this)) {
            	showRefreshAction();
            }
        }

        // The hardware volume keys then adjust the music stream while this activity is in front,
        // even when nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // load ads
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation is read once here; if the window manager returns no display, the field
        // keeps its -1.
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (defaultDisplay != null)
            rotation = defaultDisplay.getRotation();
    }

    /**
     * The info dialog's inflated view is kept in trackInfoView so onPrepareDialog and
     * onSaveInstanceState can reach its fields. Both OK and cancel clear showingTrackInfo, so the
     * dialog is not reopened after recreation. The progress dialog's cancel stops the running
     * fetch and discards the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACKINFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dlg, int btn) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dlg) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case DIALOG_GETTING_TRACKINFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dlg) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_GETTING_TRACKINFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * For the info dialog, the text fields are filled from the trackInfo fields each time it is
     * shown. For the progress dialog, the fetch for pendingTrack starts here: live streams get
     * stream statistics, asset items are read through AssetInfoTask, and other items through
     * RemoteInfoTask. Each path ends in showTrackInfo. With no pending track, the progress dialog
     * is removed on a later loop pass.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACKINFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                showTrackInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
                showTrackInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
                showTrackInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
                showTrackInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text,
                        trackInfoShoutcast);
                // The saved scroll offset is restored only when the description section is
                // visible; the post defers the scroll until after layout so the view has its
                // height.
                if (showTrackInfoSection(R.id.description_heading, R.id.description_line, R.id.description_text,
                        trackInfoDescription)) {
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACKINFO) {
            final AudioItem item = pendingTrack;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A URI equal to lastBadHtml skips the network fetch and shows the dialog with
                    // empty statistics instead.
                    if (isNewHtml(item.uri)) {
                        pendingTrack = item;
                        Downloader.DownloadListener statsListener = new Downloader.DownloadListener() {
                            @Override
                            public void onDownloadComplete(StreamStats result) {
                                // A null result is shown as empty stats.
                                showTrackInfo(item, result instanceof StreamStats ? (StreamStats) result
                                        : StreamStats.empty(), null);
                            }

                            @Override
                            public void onDownloadError(String url, int code) {
                                // onDownloadComplete follows with empty stats.
                            }
                        };
                        Downloader statsTask = new Downloader(statsListener);
                        currentTask = statsTask;
                        // The task runs off the UI thread; its callback goes through
                        // showTrackInfo, which posts the UI work to the handler.
                        statsTask.execute(new String[] { item.uri });
                        return;
                    }
                    showTrackInfo(item, StreamStats.empty(), null);
                    return;
                }
                pendingTrack = item;
                TrackInfoListener infoListener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(TrackInfo result) {
                        showTrackInfo(item, null, result);
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(infoListener);
                    currentTask = assetTask;
                    try {
                        String fileName = item.uri;
                        String folder = playlist.folder;
                        // With the folder "Podcast37936/podcast_playlist_3" and the URI "ep1.mp3",
                        // the asset path is "Podcast37936/podcast_playlist_3/ep1.mp3". A null or
                        // empty folder uses the URI alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        // openFd throws for assets that cannot be opened as a file descriptor,
                        // such as compressed ones; the catch below still shows the dialog with
                        // title and description only.
                        assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        currentTask = null;
                        pendingTrack = null;
                        if (handler != null) {
                            // The dialog swap is posted rather than done inline because
                            // onPrepareDialog is still running for the progress dialog that
                            // showTrackInfo removes.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, null, null);
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteInfoTask remoteTask = new RemoteInfoTask(infoListener);
                currentTask = remoteTask;
                remoteTask.execute(new String[] { item.uri });
                return;
            }
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACKINFO);
                    }
                });
            }
        }
    }

    // shows a heading, line and text of the track info dialog when the value is not empty, else hides them
    private boolean showTrackInfoSection(int headingId, int lineId, int textId, String value) {
        // Returns true only when the value was shown and the text view exists; onPrepareDialog
        // uses that to decide whether to restore the scroll position.
        View heading = trackInfoView.findViewById(headingId);
        View line = trackInfoView.findViewById(lineId);
        TextView text = (TextView) trackInfoView.findViewById(textId);
        boolean visible = value != null && value.length() > 0;
        int visibility = visible ? View.VISIBLE : View.GONE;
        if (heading != null) {
            heading.setVisibility(visibility);
        }
        if (line != null) {
            line.setVisibility(visibility);
        }
        if (text != null) {
            if (visible) {
                text.setText(value);
            }
            text.setVisibility(visibility);
        }
        return visible && text != null;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The ad is loaded again after a delayed-load signal from the base class.
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * A running info fetch is cancelled so its callback does not post into a destroyed activity.
     * Service unbinding and receiver removal already happened in onStop.
     */
    @Override
    public void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Asks the manager to load the saved playlist JSON if it is no older than maxAge. The answer
     * arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the receiver expand the
     * playlist from resources instead.
     */
    private void loadPlaylistWithMaxAge(long maxAge) {
        Intent intent2 = new Intent("com.mivorio.dev341420.app413745.Podcast37936.PlaylistManager.action.LOAD", null,
        this, Podcast37936_PlaylistManager.class);
        intent2.putExtra("com.mivorio.dev341420.app413745.PlaylistManager.extra.FILENAME", "Podcast37936_playlist.json");
        intent2.putExtra("com.mivorio.dev341420.app413745.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent2);
    }

    /**
     * Opens the episode screen for the tapped row. The playlist is passed through the manager's
     * static slot, not the intent, and only the index goes as an extra. CLEAR_TOP reuses an
     * existing episode screen on the back stack, and the launch goes through AdLoader's
     * interstitial. Negative positions are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            Intent intent = new Intent(this, Podcast37936_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX",
                    position);
            Podcast37936_PlaylistManager.setLoadedPlaylist(playlist);
            ActivityLauncher launcher = new ActivityLauncher(this, intent);
            AdLoader.launchWithInterstitial(this, launcher);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int color1, int color2) {
        // -1 means the swatch had no colour, in which case the previous toolbar colour is kept.
        if (color1 != -1) {
            toolbarColor = color1;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Starts playback of the track with the provided index.
     *
     * @param trackIndex The index of the track to start playing.
     */
    private void playTrack(final int trackIndex) {
        // The index is set on our playlist before the item lookup, so the adapter and the service
        // see the chosen track as current.
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
        	// The item comes from the adapter, so before refreshList has installed one nothing
        	// plays even when the playlist exists.
        	item = (AudioItem) adapter.getItem(trackIndex);
        }

    	if (item != null && audioService != null) {
	        audioService.setPlaylist(playlist);
	        audioService.playerType = 2;
    	    audioService.setUseCache(true);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.mivorio.dev341420.app413745.extra.TRACK_INDEX", trackIndex);
            // Saved progress is passed as SEEK_TO so playback resumes where it stopped. Progress 0
            // is included, which is how a rewind makes the next play start from the start, while a
            // negative value sends no seek.
            if (audioCacheService != null) {
            	int progress = audioCacheService.getProgress(item.uri);
            	if (progress >= 0) {
            		intent.putExtra("com.mivorio.dev341420.app413745.extra.SEEK_TO", progress);
            	}
            }
            startService(intent);
            // Cleared so the next setStatusText looks the title view up again.
            trackTitleView = null;

            // If the service is not bound yet, the bind reuses the play intent and sets
            // audioBindRequested so onStart does not issue a second bind.
            if (!audioServiceBound) {
                audioBindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
    	}
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays and save it afterwards.
     * The template playlist put in the static slot carries the folder, modes and episode class,
     * while the arrays travel as resource ids in extras. The spinner stays up until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
	    Intent intent2 = new Intent("com.mivorio.dev341420.app413745.Podcast37936.PlaylistManager.action.EXPAND", null,
	    		getApplicationContext(), Podcast37936_PlaylistManager.class);
	    Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
	    playlistBuilder.folder = "Podcast37936/podcast_playlist_3";
	    playlistBuilder.expandMode = Playlist.ExpandMode.MANUAL;
	    playlistBuilder.shuffleMode = getShuffleMode();
	    playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
	    playlistBuilder.className = "com.mivorio.dev341420.app413745.Podcast37936_Episode";
        Podcast37936_PlaylistManager.setLoadedPlaylist(playlistBuilder.build());
        intent2.putExtra("com.mivorio.dev341420.app413745.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast37936_track_files);
        intent2.putExtra("com.mivorio.dev341420.app413745.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast37936_track_titles);
        intent2.putExtra("com.mivorio.dev341420.app413745.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast37936_track_descriptions);

        intent2.putExtra("com.mivorio.dev341420.app413745.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast37936_track_types);
        intent2.putExtra("com.mivorio.dev341420.app413745.PlaylistManager.extra.FILENAME", "Podcast37936_playlist.json");
        intent2.putExtra("com.mivorio.dev341420.app413745.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
	    startService(intent2);
	    showRefreshAction();
    }

    /**
     * The first call creates the adapter with the playlist, the cache service and the row layout;
     * later calls only swap the playlist and reattach a bound cache service. Then the scroll
     * position is restored and any pending autoplay is run once both playlist and service exist.
     */
    private void refreshList() {
    	if (recyclerView == null) return;
    	if (recyclerView.getAdapter() == null) {
        	recyclerView.setAdapter(
        			new PlaylistAdapter2(this,
                        this, this, playlist, audioCacheService,
                        R.layout.podcast_list_row_podcast37936));

        } else {
            PlaylistAdapter2 adapter2 = (PlaylistAdapter2) recyclerView.getAdapter();
            if (adapter2 != null) {
                adapter2.setPlaylist(playlist);
                if (audioCacheService != null) {
                	adapter2.setCacheSource(audioCacheService);
                }
            }
        }
        restoreScrollPosition();

        if (playlist != null && audioService != null) {
        	if (autoPlayTrack >= 0) {
                boolean isPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        	    // This reads as isStopped() || (isPaused() && !isPlaylist). A stopped service
        	    // always autoplays, and a paused one only when it is paused on another playlist.
        	    // In both cases the request is then cleared, even if nothing played.
        	    if (audioService.isStopped() || audioService.isPaused() && !isPlaylist) {
                    playTrack(autoPlayTrack);
        	    }
        	    autoPlayTrack = -1;
        	} else {
                if (!autoPlayPending) {
                    return;
                }
                boolean isPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isPlaylist) {
                    playTrack(0);
                }
        	}
            autoPlayPending = false;
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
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
     * Fixed at OFF, so each playlist delivered by the manager receiver starts with repeat off
     * regardless of the previous setting.
     */
    private static Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Applies the mode to the service and to our playlist, then saves its enum name under
     * "REPEAT_MODE" in the shared preferences file named here. commit writes it synchronously. The
     * toast is skipped for null or empty text, which is what the options-menu callers pass.
     */
    private void setRepeatMode(Playlist.RepeatMode mode,
            String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
    	if (playlist != null) {
            playlist.repeatMode = mode;
    	}
    	SharedPreferences preferences = getSharedPreferences("com.mivorio.dev341420.app413745.SoundBoardActivity",
    	        MODE_PRIVATE);
    	if (preferences != null) {
    	    SharedPreferences.Editor editor = preferences.edit();
    	    if (editor != null) {
    	        editor.putString("REPEAT_MODE", mode.name());
    	        editor.commit();
    	    }
    	}
        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    private void restoreScrollPosition() {
        // Reads the "listIndex" saved by savePlaybackState from this activity's private
        // preferences, defaulting to row 0 on first run.
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int index = settings.getInt("listIndex", 0);
            if (layoutManager != null)
            	layoutManager.scrollToPosition(index);
        }
    }

    /**
     * Stores the first completely visible row, using 0 when none is fully visible or the list is
     * empty, along with the playlist's playback state name and current index. onPause and the
     * refresh action call it, so the list reopens at the same place.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) index = 0;
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The dialog scroll offset is only captured while the info dialog is showing; otherwise no
     * offset is written and onCreate restores 0. Every string field is written even when null.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad" + 7 + "Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
	        if (trackInfoView != null) {
		        View scrollView = trackInfoView.findViewById(R.id.scrollview);
		        if (scrollView != null) {
		            trackInfoScrollY = scrollView.getScrollY();
		            outState.putInt("TrackInfoScrollY", trackInfoScrollY);
		        }
	        }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }
    
    @Override
    public void onPause() {
        super.onPause();
        savePlaybackState();
        // Reset on every pause; only onRetainCustomNonConfigurationInstance sets it back to true.
        retainedForConfigChange = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Only expandable playlists are refreshed on return from the background. An EXPANDED status
     * re-expands, and a SAVED status reloads the saved file with a one-day maximum age; other
     * statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Podcast37936_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMilli = 24 * 60 * 60 * 1000;
                loadPlaylistWithMaxAge(maxAgeMilli);
            }
    	}
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onStart() {
        super.onStart();

    	// The default play mode from preferences is read on every start, so a change made on the
    	// preferences screen applies when returning.
    	playerType = PodcastPreferences.getDefaultPlayMode(this);

        // The bind uses the START action with player type 2; onServiceConnected then reconciles
        // playlists and runs any pending autoplay.
        if ((!audioServiceBound && !audioBindRequested)) {
            audioBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev341420.app413745.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.mivorio.dev341420.app413745.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is both started and bound. Being started keeps it alive after onStop
        // unbinds, and BIND_ADJUST_WITH_ACTIVITY lets its process priority follow this activity's
        // visibility. When already bound, only the cache file selection is repeated.
        if (!audioCacheBound && !audioCacheStarted) {
            audioCacheStarted = true;
            final Intent intent = new Intent("com.mivorio.dev341420.app413745.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_ADJUST_WITH_ACTIVITY);
        } else {
            if (audioCacheBound &&
                    audioCacheService != null) {
                audioCacheService.setActiveCache("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast37936_cache.dat");
            }
        }

        // Each receiver is created and registered only when its field is null; onStop unregisters
        // it and nulls the field, so registration happens once per start/stop cycle.
        if (audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app413745.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev341420.app413745.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev341420.app413745.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev341420.app413745.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev341420.app413745.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev341420.app413745.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev341420.app413745.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(
                  audioCacheReceiver,
                  filter);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter2 = new IntentFilter("com.mivorio.dev341420.app413745.broadcast.STATE_CHANGED");
            filter2.addAction("com.mivorio.dev341420.app413745.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter2.addAction("com.mivorio.dev341420.app413745.broadcast.POSITION_CHANGED");
            filter2.addAction("com.mivorio.dev341420.app413745.broadcast.TRACK_CHANGED");
            filter2.addAction("com.mivorio.dev341420.app413745.broadcast.ERROR");
            filter2.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver =  new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
	            localBroadcastManager.registerReceiver(
	              audioServiceReceiver,
	              filter2);
            }
        }

        if (setRingtoneReceiver == null) {
	        IntentFilter filter3 = new IntentFilter("com.mivorio.dev341420.app413745.SetRingtoneService.RINGTONE_SET");
	        filter3.addAction("com.mivorio.dev341420.app413745.SetRingtoneService.ERROR");
	        filter3.addCategory(Intent.CATEGORY_DEFAULT);
	        setRingtoneReceiver = new SetRingtoneReceiver();
	        if (setRingtoneReceiver != null) {
	            localBroadcastManager.registerReceiver(
	              setRingtoneReceiver,
	              filter3);
	        }
        }

        if (playlistManagerReceiver == null) {
	        IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app413745.Podcast37936.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev341420.app413745.Podcast37936.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	        filter.addAction("com.mivorio.dev341420.app413745.Podcast37936.PlaylistManager.broadcast.PLAYLIST_SAVED");
	        filter.addAction("com.mivorio.dev341420.app413745.Podcast37936.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev341420.app413745.Podcast37936.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
	            localBroadcastManager.registerReceiver(
	              playlistManagerReceiver,
	              filter);
            }
        }
    }

    /**
     * Repeat items need a playlist and fall back to super without one. Go-to-track opens the
     * episode screen only for the service's current track of this playlist and otherwise toasts.
     * Share builds text from the service's now-playing text, from the playlist's current item, or
     * from the activity name, in that order. Refresh saves the scroll position and re-expands.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean useSuper = false;
        Intent intent = null;
        switch (item.getItemId()) {
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    useSuper = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    useSuper = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    useSuper = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass()));
                }
                break;
            case R.id.goto_current_track:
            	if (playlist != null &&
            			audioService != null) {
            		boolean isPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            		int currentTrack = playlist.getCurrentIndex();
            		if (isPlaylist && currentTrack != -1) {
            	        intent = new Intent(this, Podcast37936_Episode.class);
            	        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            	        intent.putExtra("TRACK_INDEX", currentTrack);
            	        Podcast37936_PlaylistManager.setLoadedPlaylist(playlist);
            	        startActivity(intent);
            	        break;
            		} else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            		}
            	} else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            	}
                break;
            case R.id.share:
        	    Intent intent2 = null;
        		String text = "";
        		if (audioService != null &&
        				audioService.hasTrack()) {
	        		String nowPlayingText = audioService.getNowPlayingText();
        	        // The service's "no track" placeholder text is not shared; only a real
        	        // now-playing text gets the listening_to wrapper.
        	        if (nowPlayingText != null &&
        	        		nowPlayingText.length() > 0 &&
        	        		!nowPlayingText.equals(getString(R.string.no_track))) {
        	            text = getString(R.string.listening_to, nowPlayingText);
        	        }
        	    	AudioItem item2 = audioService.getCurrentItem();
        	    	// The URI is appended after a space, or stands alone when there was no usable
        	    	// now-playing text.
        	    	if (item2 != null) {
        	    		if (text.length() > 0) text += " ";
        	            text += item2.uri;
        	    	}
        		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
            	    text = buildListeningText(playlist.getCurrentItem());
        	    }
        	    if (text.length() == 0) {
        	        String listening = getString(R.string.listening_to,
        	                ResourceUtil.getActivityName(this, activityId));
        	        text = listening;
        	    }
                intent2 = new Intent(Intent.ACTION_SEND);
                intent2.setType("text/plain");
                intent2.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent2);
                break;
            case R.id.refresh:
                savePlaybackState();
            	expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            default:
                useSuper = true;
        }
        return useSuper ? super.onOptionsItemSelected(item) : true;
    }

    /**
     * The share item is pinned as an always-shown action with its icon, or removed. The refresh
     * item is kept only when needRefreshAction is set, and a spinner requested before the menu
     * existed is applied now. The final super variant receives the inflater and the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareVisible) {
	        MenuItem menuItem = menu.findItem(R.id.share);
	        if (menuItem != null) {
	        	menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	            if (menuItem != null) {
	                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	                menuItem.setIcon(R.drawable.ic_share_black_24dp);
	            }
	        }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenActionReady) {
            	showRefreshAction();
            }
        } else {
        	refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Go-to-track is visible under the same conditions its handler checks: the service holds
        // this playlist and it has a current index other than -1.
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
        	boolean visible = false;
    		if (playlist != null &&
    				audioService != null) {
    		    boolean isPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
    		    int currentTrack = playlist.getCurrentIndex();
    		    if (isPlaylist && currentTrack != -1) {
                	visible = true;
                }
    		}
    		item.setVisible(visible);
    	}
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * An expandable playlist is saved unless the manager is already saving or expanding. Then the
     * sync task is cancelled, both services are unbound, the adapter is detached from the cache
     * and all four receivers are unregistered. Broadcasts sent while stopped are therefore missed;
     * onStart rebinds and reruns the sync.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable &&
                !Podcast37936_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        if (audioServiceBound) {
            unbindService(this.audioConnection);
            audioServiceBound = false;
            audioBindRequested = false;
        }
        PlaylistAdapter2 adapter2 = (PlaylistAdapter2) recyclerView.getAdapter();
        if (adapter2 != null) {
            adapter2.setCacheSource(null);
        }
        // Requested before the reference is cleared below, while this activity still holds the
        // bound cache service.
        AudioCacheService.requestSave(this, audioCacheService);
        if (audioCacheBound) {
            unbindService(this.cacheConnection);
            audioCacheBound = false;
            audioCacheStarted = false;
            audioCacheService = null;
        }
        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * Hands the current playlist to the manager through its static slot, then starts SAVE with the
     * JSON file name; the PLAYLIST_SAVED broadcast that follows needs no handling here.
     */
    private void savePlaylist() {
    	Intent intent2 = new Intent("com.mivorio.dev341420.app413745.Podcast37936.PlaylistManager.action.SAVE", null,
    	this, Podcast37936_PlaylistManager.class);
    	intent2.putExtra("com.mivorio.dev341420.app413745.PlaylistManager.extra.FILENAME", "Podcast37936_playlist.json");
    	Podcast37936_PlaylistManager.setLoadedPlaylist(playlist);
    	startService(intent2);
    }

    // hands the new playlist to the audio service, keeping the service's current track where possible
    private void updatePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();
                // When the service's playlist already equals the new one, its index is kept and
                // only the playback state is copied. A different, unrelated playlist makes the
                // method return without touching the service.
                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only while it still points at the item
                    // the service is playing. Otherwise the playing item is searched for in the
                    // new playlist by identity, then by URI. For example, if an expansion moved
                    // the playing episode from row 3 to row 5, the new playlist's current index
                    // becomes 5.
                    if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // A lookup that found nothing leaves -1, which fails the validity check, so
                    // the new playlist keeps whatever current index it had.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * These fields hold what the info dialog shows; showTrackInfo fills them, and
     * onSaveInstanceState and onCreate carry them across recreation.
     */
    boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
    /**
     * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int DIALOG_TRACKINFO = 2;
    private static final int DIALOG_GETTING_TRACKINFO = 3;
    int trackInfoScrollY;
	/**
	 * The item whose info is being fetched; it is kept in instance state and, when present after
	 * recreation, makes onCreate force a fresh playlist load.
	 */
	AudioItem pendingTrack;
	/**
	 * The running info fetch, cancelled by the progress dialog's cancel listener and in onDestroy,
	 * and cleared in showTrackInfo.
	 */
	TrackInfoTask currentTask;
	/**
	 * Compared against a live stream's URI in isNewHtml; a match skips fetching statistics.
	 */
	volatile String lastBadHtml;
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }
    /**
     * Task callbacks may arrive off the UI thread, so the task fields are cleared at once and all
     * view work is posted to the handler. The posted code removes the progress dialog, builds the
     * title and the stream statistics text, clears the tag fields when there are no tags, and
     * shows the info dialog from the top.
     */
    private void showTrackInfo(final AudioItem audioItem,
    		final StreamStats streamStats, final TrackInfo tags) {
        currentTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACKINFO);

                    String shoutCastInfo;
                    // Statistics are compared by reference with the object StreamStats.empty()
                    // returns, so that object and null both leave the statistics section empty.
                    if (streamStats == null || streamStats == StreamStats.empty()) {
                        trackInfoTitle = audioItem.title;
                        shoutCastInfo = "";
                    } else {
                        String lineSeparator = System.getProperty("line.separator");
                        if (streamStats.getSongTitle().length() > 0) {
                            // A title "Radio" with a song title "Tune" becomes "Radio", a blank
                            // line, then "Tune", using the platform line separator.
                            trackInfoTitle = audioItem.title +
                                    lineSeparator + lineSeparator +
                                    streamStats.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // A status other than 0 shows the online string; the other lines format
                        // the listener counts and the bitrate through string resources.
                        int online = streamStats.status;
                        shoutCastInfo = "" +
                                getString(online != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline) + lineSeparator +
                            getString(R.string.metadata_current_listeners,
                                    streamStats.currentListeners,
                                    streamStats.uniqueListeners) + lineSeparator +
                            getString(R.string.metadata_peak_listeners,
                                    streamStats.peakListeners) + lineSeparator +
                            getString(R.string.metadata_max_listeners,
                                    streamStats.maxListeners) + lineSeparator +
                            getString(R.string.metadata_bitrate,
                                    streamStats.bitrate);
                    }
                    trackInfoShoutcast = shoutCastInfo;
                    // Artist, album and year come from the tags, or are cleared so values from an
                    // earlier track do not show.
                    trackInfoArtist = tags != null ? tags.artist : "";
                    trackInfoAlbum = tags != null ? tags.album : "";
                    trackInfoYear = tags != null ? tags.year : "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACKINFO);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }
    /**
     * The view lookup is cached; playTrack and onStop clear the cached reference so the next call
     * finds the current view again.
     */
    private void setStatusText(String status) {
        statusText = status;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(status);
        }
    }

    /**
     * The looked-up view is cached in timeCurrentView, which blinkTimer also uses, so the timer
     * only acts after the first time text has been set.
     */
    private void setCurrentTimeText(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    /**
     * The path comes from the cache service; with no bound service, or a null or empty file name,
     * this returns false without touching the file system.
     */
    private boolean isCachedFileExisting(String fileName) {
        AudioCacheService audioCacheService = this.audioCacheService;
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Reconciles cache entries with files and playback state. A pinned entry stays pinned only if
     * the cache is readable and its file exists. An unpinned DOWNLOADED entry is pinned when its
     * file exists, otherwise reset to NONE. With the service bound, queued items may start
     * downloading, stale PLAYING or STREAMING marks become STOPPED, and the current track's state
     * is set from the service. It returns whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask<Object, Boolean, Boolean> {
        public CacheSyncTask() {
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Boolean doInBackground(Object... params) {
            // The reference is read once so the whole run uses one service even if onStop clears
            // the field meanwhile.
            final AudioCacheService audioCacheService = Podcast37936.this.audioCacheService;
            boolean invalidate = false;
            if (playlist != null &&
                audioCacheService != null) {
                boolean cacheOnly = NetworkPolicy.isCacheReadable();
                boolean autoDownload = NetworkPolicy.isAutoDownloadAllowed();
                if (audioService != null) {
	                boolean currentItemIsPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        	        // When the service is on another playlist, AudioItem.empty() is compared
        	        // instead, and the final state block is skipped because currentItemIsPlaylist
        	        // is false.
        	        AudioItem currentItem = currentItemIsPlaylist ?
        	        		audioService.getCurrentItem() :
        	        			AudioItem.empty();
                    int count = playlist.size();
                    // isCancelled is checked on each pass, so a restart or onStop stops the loop
                    // between items rather than after the whole list.
                    for (int i = 0; i < count &&
                        !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            boolean isCurrentlyPlaying = item.isSameAs(currentItem);
                            if (audioCacheService.isCached(key)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(key);
                                if (cacheItem.pinned) {
                                	// cacheOnly is part of the test, so while NetworkPolicy
                                	// reports the cache as not readable every pinned entry is
                                	// unpinned, even when its file exists.
                                	boolean exists = cacheOnly && isCachedFileExisting(cacheItem.fileName);
                                    if (!exists) {
                                    	audioCacheService.setPinned(key, false);
                                    	invalidate = true;
                                    }
                                } else {
                                    if (cacheItem.state ==
                                    	CacheItem.CacheState.DOWNLOADED) {
                                    	boolean markOverride = cacheOnly && isCachedFileExisting(cacheItem.fileName);
                                        if (markOverride) {
                                        	audioCacheService.setPinned(key, true);
                                        } else {
                                            audioCacheService.setStatus(key,
                                            		CacheItem.CacheState.NONE);
                                        }
                                        invalidate = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download allowed, a queued remote, non-live item is
                                // handed to the cache service without autoplay. Otherwise a
                                // PLAYING or STREAMING mark is reset to STOPPED unless the item is
                                // the service's current track on this playlist.
                                if (autoDownload &&
                                    state ==
                                    CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        audioCacheService.downloadWithAutoplay(item.uri, false);
                                    }
                                } else {
                                    // mark items the service isn't playing as stopped
                                    if ((state ==
                                        CacheItem.CacheState.PLAYING ||
                                        state ==
                                        CacheItem.CacheState.STREAMING) &&
                                        (!currentItemIsPlaylist || !isCurrentlyPlaying)) {
                                    	audioCacheService.setStatus(key,
                                        		CacheItem.CacheState.STOPPED);
                                        invalidate = true;
                                    }
                                }
                            }
	                        // The current track's mark follows the service: STREAMING or PLAYING
	                        // while playing, PAUSED when paused. In any other service state,
	                        // continue skips the change flag for this item.
	                        if (currentItemIsPlaylist &&
	                        	isCurrentlyPlaying) {
		                        if (audioService.isPlaying()) {
			                        if (audioService.isStreaming()) {
	                                    audioCacheService.setStatus(key,
	                                    		CacheItem.CacheState.STREAMING);
			                        } else {
	                                    audioCacheService.setStatus(key,
	                                    		CacheItem.CacheState.PLAYING);
			                        }
		                        } else if (audioService.isPaused()) {
	                                audioCacheService.setStatus(key,
	                                		CacheItem.CacheState.PAUSED);
		                        } else {
		                        	continue;
		                        }
		                        invalidate = true;
	                        }
                        }
                    }
                } else {
	                // Without the audio service, only the pin reconciliation runs; playback marks
	                // are left as they are until the service connects and a new sync runs.
	                int count = playlist.size();
	                for (int i = 0; i < count &&
	                    !isCancelled(); ++i) {
	                    AudioItem item = playlist.getItem(i);
	                    if (item != null) {
	                        String key = item.uri;
	                        if (audioCacheService.isCached(key)) {
	                            CacheItem cacheItem = audioCacheService.getCacheItem(key);
	                            if (cacheItem.pinned) {
	                            	boolean exists = cacheOnly && isCachedFileExisting(cacheItem.fileName);
	                                if (!exists) {
	                                	audioCacheService.setPinned(key, false);
	                                	invalidate = true;
	                                }
	                            } else {
	                                if (cacheItem.state ==
	                                	CacheItem.CacheState.DOWNLOADED) {
	                                	boolean markOverride = cacheOnly && isCachedFileExisting(cacheItem.fileName);
	                                    if (markOverride) {
	                                    	audioCacheService.setPinned(key, true);
	                                    } else {
	                                        audioCacheService.setStatus(key,
	                                        		CacheItem.CacheState.NONE);
	                                    }
	                                    invalidate = true;
	                                }
	                            }
	                        }
	                    }
	                }
                }
            }
            return invalidate;
        }

        @Override
        protected void onPostExecute(Boolean invalidate) {
            if (!isCancelled() &&
            	invalidate &&
                recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                	adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Wraps the play intent for AudioService; flags 0 means an existing pending intent with the
     * same request code and an equal intent is reused, which is why callers pass a fresh code.
     */
    static PendingIntent buildPlayPendingIntent(Context context,
            Playlist playlist, int trackIndex, String title, int requestCode) {
        Intent intent = buildPlayIntent(context, playlist, trackIndex, title);
        PendingIntent pendingIntent = PendingIntent.getService(context,
        		requestCode, intent, 0);
        return pendingIntent;
    }

    /**
     * Builds a PLAY intent for AudioService with the track index, player type 2, the playlist id
     * when known, the manager's action prefix, and the title when non-empty. It also carries a
     * pending intent that starts the manager's LOAD of the playlist JSON, with its own fresh
     * request code.
     */
    private static Intent buildPlayIntent(Context context,
            Playlist playlist, int trackIndex, String title) {
        Intent intent = new Intent("com.mivorio.dev341420.app413745.audio.action.PLAY",
                null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev341420.app413745.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev341420.app413745.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
        	intent.putExtra("com.mivorio.dev341420.app413745.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.mivorio.dev341420.app413745.extra.PLAYLIST_MANAGER_PREFIX",
        		Podcast37936_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.mivorio.dev341420.app413745.extra.TITLE", title);
        }
        Intent intent2 = Podcast37936_PlaylistManager.buildLoadIntent(context, "Podcast37936_playlist.json");
        PendingIntent pendingIntent2 = PendingIntent.getService(context,
        		RequestCodes.next(), intent2, 0);
        intent.putExtra("com.mivorio.dev341420.app413745.extra.PLAYLIST_LOAD_INTENT", pendingIntent2);
        return intent;
    }

    /**
     * Broadcasts are ignored unless the service holds this activity's playlist. A state change
     * redraws the rows, a position change moves the seek bar and time text, and an error message
     * is shown in the track title view.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, final Intent intent) {
            String action = intent.getAction();
	        if (!Podcast37936.this.isPlaylistActive()) {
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
                if (seekBar != null) {
                    int seekPosition = intent
                            .getIntExtra("com.mivorio.dev341420.app413745.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
                }
        	} else if ("com.mivorio.dev341420.app413745.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        	} else if ("com.mivorio.dev341420.app413745.broadcast.TRACK_CHANGED".equals(action)) {
        	} else if ("com.mivorio.dev341420.app413745.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev341420.app413745.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
		}
    }

    /**
     * Unlike the audio receiver, this one has no playlist filter. Status changes redraw the rows,
     * a deletion toasts only when the URI belongs to this playlist, and a LOADED broadcast for
     * either of this activity's two cache files reruns the sync. An error with a non-empty message
     * is toasted.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev341420.app413745.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
            	RecyclerView.Adapter adapter = recyclerView.getAdapter();
            	if (adapter != null) {
            		adapter.notifyDataSetChanged();
            	}
            } else if ("com.mivorio.dev341420.app413745.AudioCache.broadcast.DOWNLOADED".equals(action) ||
            		"com.mivorio.dev341420.app413745.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev341420.app413745.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(fromUri);
                    }
                }
            } else if ("com.mivorio.dev341420.app413745.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev341420.app413745.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null &&
                        playlist.indexOfUri(fromUri) != -1) {
                        Toast.makeText(Podcast37936.this, R.string.downloaded_file_deleted,
                            Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev341420.app413745.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev341420.app413745.extra.FILENAME");
                if (fileName != null &&
                	(fileName.equals("audio_cache.dat") ||
                		fileName.equals("Podcast37936_cache.dat"))) {
                    // A freshly loaded cache file can change every row's state, so any running
                    // sync is cancelled and a new one is started before the list is redrawn.
                    if (loadTask != null) loadTask.cancel(true);
                    loadTask = new CacheSyncTask();
                    if (loadTask != null) {
                        loadTask.execute();
                    }
                	RecyclerView.Adapter adapter = recyclerView.getAdapter();
                	if (adapter != null) {
                		adapter.notifyDataSetChanged();
                	}
                }
            } else if ("com.mivorio.dev341420.app413745.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.mivorio.dev341420.app413745.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev341420.app413745.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast37936.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
		}
    }

    /**
     * True only when the service is bound and holds a playlist that is the same as this
     * activity's.
     */
    private boolean isPlaylistActive() {
    	return audioService != null &&
    		playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev341420.app413745.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev341420.app413745.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * LOADED and EXPANDED replace our playlist with the manager's, apply the repeat and shuffle
     * modes, reconcile it with the service, and redraw. LOADED also saves it back. NOT_LOADED
     * falls back to expanding from resources. EXPANDED and an ERROR_EXPANDING status hide the
     * spinner. The ERROR status string is parsed with valueOf, which throws for a name that is not
     * a PlaylistStatus constant.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev341420.app413745.Podcast37936.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service against the
                // previous playlist; a service with no playlist also counts, and then receives the
                // new one below.
                boolean currentItemIsPlaylist =
            		audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Podcast37936_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updatePlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    // updatePlaylist leaves an unrelated service playlist alone; this hand-over
                    // also covers a service that had no playlist at all.
                    if (currentItemIsPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
	                supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev341420.app413745.Podcast37936.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            	expandPlaylist();
            } else if ("com.mivorio.dev341420.app413745.Podcast37936.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean currentItemIsPlaylist =
                		audioService != null &&
                		(audioService.getPlaylist() == null ||
                		audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Podcast37936_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updatePlaylist(playlist);
                    refreshList();
                    if (currentItemIsPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
	                supportInvalidateOptionsMenu();
                }
    	        // The spinner is hidden even when the manager delivered no playlist, so a failed
    	        // expansion does not leave it spinning.
    	        hideRefreshAction();
            } else if ("com.mivorio.dev341420.app413745.Podcast37936.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev341420.app413745.Podcast37936.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusMessage = intent.getStringExtra("com.mivorio.dev341420.app413745.PlaylistManager.extra.STATUS");
                if (statusMessage != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusMessage);
                	switch (status) {
                		case ERROR_EXPANDING:
                    		hideRefreshAction();
                    		break;
                		default:
                    		break;
                    }
                }
            }
        }
    }

}
