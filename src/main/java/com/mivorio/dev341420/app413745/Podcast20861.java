/*
 * Shows a podcast playlist in a RecyclerView and drives playback, downloads and ringtone setting
 * through separate Android services. The playlist is either built at once from four resource
 * arrays or requested from Podcast20861_PlaylistManager. The manager's load and expand results
 * come back as local broadcasts, and PlaylistManagerReceiver installs them, syncs them with
 * AudioService and pushes them into the adapter. onStart binds AudioService and AudioCacheService
 * and registers four receivers; onStop saves, unbinds and unregisters. Context-menu choices are
 * encoded as group id plus track index and turned into service commands, while CacheSyncTask
 * reconciles per-track cache states with disk and playback in the background.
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
 * Acts as its own click listener, context-menu listener and adapter host, so refreshAdapter passes
 * this instance three times when it builds the PlaylistAdapter2. Shared state such as playlist,
 * audioService and audioCacheService is written on the main thread by the service connections and
 * receivers, and CacheSyncTask reads it on a background thread.
 */
public class Podcast20861 extends MivorioActivity
    implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener,
    PlaylistAdapter2.AdapterHost,
    PlaylistAdapter2.AdapterDataListener
{
    /**
     * Wraps createPlayIntent in a service PendingIntent. With flags 0, Android returns an existing
     * PendingIntent whose Intent and request code match, and that one keeps its old extras.
     * Callers therefore pass a fresh RequestCodes.next() value so each track's index and title are
     * kept.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        Intent intent = createPlayIntent(context, playlist, trackIndex, title);
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * Builds the explicit PLAY command for AudioService. The playlist id is added only for a
     * non-null playlist and the title only when it is non-empty, so the service finds those extras
     * missing rather than null or blank. A nested PendingIntent lets the service start its own
     * load of PLAYLIST_FILE_NAME through the playlist manager; it takes its own fresh request code
     * so an older load intent is not reused.
     */
    private static Intent createPlayIntent(Context context,
                                           Playlist playlist,
                                           int trackIndex, 
                                           String title)
    {
        Intent intent = new Intent("com.mivorio.dev341420.app413745.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev341420.app413745.extra.TRACK_INDEX", trackIndex);
        // Player type 2 is the value this activity writes wherever it talks to AudioService, both
        // in intents and in the service's playerType field.
        intent.putExtra("com.mivorio.dev341420.app413745.extra.PLAYER_TYPE", 2);
        if (playlist != null)
            intent.putExtra("com.mivorio.dev341420.app413745.extra.PLAYLIST_ID", playlist.id);
        intent.putExtra("com.mivorio.dev341420.app413745.extra.PLAYLIST_MANAGER_PREFIX",
            Podcast20861_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty())
            intent.putExtra("com.mivorio.dev341420.app413745.extra.TITLE", title);
        Intent loadIntent = Podcast20861_PlaylistManager.createLoadIntent(context, PLAYLIST_FILE_NAME);
        int requestCode = RequestCodes.next();
        PendingIntent pendingLoadIntent = PendingIntent.getService(context, requestCode, loadIntent, 0);
        intent.putExtra("com.mivorio.dev341420.app413745.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);
        return intent;
    }

    /**
     * Request codes for the storage permission, which double as the sound kind passed as which to
     * setRingtone. onRequestPermissionsResult reads the returned code to know which kind to set,
     * so the three values must stay distinct.
     */
    private static final int RINGTONE_PERMISSION = 1;
    private static final int NOTIFICATION_PERMISSION = 2;
    private static final int ALARM_PERMISSION = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;

    /**
     * Cache file that onStart and the cache connection make active in AudioCacheService. A LOADED
     * broadcast naming it or ACTIVITY_CACHE_FILE_NAME starts a new cache sync.
     */
    private static final String CACHE_SOURCE_FILE_NAME = "audio_cache.dat";
    /**
     * Second cache file, merged into the active one each time the cache service is bound or found
     * already bound.
     */
    private static final String ACTIVITY_CACHE_FILE_NAME = "Podcast20861_cache.dat";
	/**
	 * File the playlist manager loads, expands into and saves; every load, expand and save intent
	 * sent from this class names it.
	 */
	private static final String PLAYLIST_FILE_NAME = "Podcast20861_playlist.json";

    /**
     * Folder key of every playlist built here. For asset tracks, onPrepareDialog puts the playlist
     * folder in front of the uri to open the asset.
     */
    private static final String PLAYLIST_KEY = "Podcast20861/podcast_playlist_13";

    /**
     * Text blocks of the track-info dialog. applyTrackInfo fills them, onPrepareDialog shows each
     * non-empty one and hides the empty ones, and onSaveInstanceState and onCreate carry them
     * across recreation.
     */
    String
        trackInfoTitle,
        trackInfoAlbum,
        trackInfoArtist,
        trackInfoYear,
        trackInfoShoutcast,
        trackInfoDescription;

    /**
     * Vertical scroll of the info dialog. It is captured in onSaveInstanceState while the dialog
     * is open, reset to 0 for freshly fetched info and reapplied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * Item whose info is being fetched. The track-info menu choice sets it, and onPrepareDialog
     * reads it to start the fetch. It is cleared once info is shown or the fetch is cancelled, and
     * it is saved as a parcelable so a recreated activity still knows about the running request.
     */
    AudioItem pendingTrackItem;
    
    /**
     * Background fetch feeding the info dialog, kept so that cancelling the progress dialog or
     * destroying the activity can cancel it.
     */
    TrackInfoTask trackInfoTask;
    private View trackInfoView;
    /**
     * True between bindService and onServiceConnected, so onStart and playTrack do not start a
     * second bind while one is in flight.
     */
    private boolean audioServiceConnecting = false;
    /**
     * Bound and in-flight flags for the cache service, with the same roles as audioServiceBound
     * and audioServiceConnecting; onStop resets both after unbinding.
     */
    private boolean audioCacheBound;
    private boolean audioCacheConnecting;
    private String statusText;
    private boolean retainedForConfigChange;
    /**
     * Set when the refresh spinner is requested before onCreateOptionsMenu has captured
     * refreshMenuItem; the menu then shows the spinner once it is built. Saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh menu item is kept; onCreate sets it only for an expandable playlist or
     * restores it from the saved state.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;

    /**
     * -1 until onCreate looks up this activity's id, which the fallback share text uses.
     */
    int screenId = -1;
    /**
     * Sound kind and track held across the settings screen and the permission prompts. -1 in both
     * means nothing is pending; refusals, cancels and permission results reset them.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    /**
     * True when the resource arrays describe a playlist that the manager must expand. It drives
     * the load in onCreate, the save in onStop, the refresh action and the reload in onRestart.
     */
    private boolean playlistExpandable;
    private int toolbarColor;

    /**
     * After the system write-settings screen, access is checked again and resultCode is not
     * consulted. If access was granted and a request is pending, setRingtone continues with the
     * storage-permission step; otherwise the pending pair is cleared.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case WRITE_SETTINGS_REQUEST:
                if (canWriteSettings()) {
                    if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                        setRingtone(pendingRingtoneType, pendingTrackIndex);
                    }
                }
                else {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Playlist shown in the list. When onServiceConnected finds the service holding the same
     * playlist, this field is pointed at the service's own instance, so both share one index and
     * one playback state.
     */
    private Playlist playlist;
    /**
     * Asks for track 0 to start once both the playlist and the service are ready, and is cleared
     * after one use; onCreate sets it to false.
     */
    private boolean playFirstOnConnect;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Bound AudioService, taken from the binder in onServiceConnected; null before the first
     * connection and after onDestroy.
     */
    private AudioService audioService;
    private boolean audioServiceBound = false;
    /**
     * Gate the ringtone, notification and alarm menu choices; each starts false.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean showShareContextItem = true;
    private boolean showShareMenuItem = true;
    /**
     * Static, so every instance of this activity shares the setting for whether download entries
     * appear in the context menu.
     */
    private static boolean showDownloadOptions = true;
    private CacheSource cacheSource;
    /**
     * Bound cache service. onStop sets it to null after unbinding, so readers on other threads
     * first copy it into a local.
     */
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Local broadcast manager obtained in onCreate; onStart and onStop register and unregister all
     * four receivers through it.
     */
    private LocalBroadcastManager broadcastManager;

    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private TextView trackTitleText;
    private TextView timeCurrentText;
    private SeekBar seekBar;
    /**
     * Default play mode, read from preferences in each onStart.
     */
    private PlayerType playMode = PlayerType.STREAM;
    /**
     * One Toast reused by setRepeatMode, so repeated taps replace the text on screen instead of
     * queuing new toasts.
     */
    private Toast toast = null;
	private boolean blinkVisible = false;
    private AudioServiceReceiver audioServiceReceiver;
    private CacheSyncTask cacheSyncTask;
    /**
     * Created together with the activity and therefore tied to the main looper; background
     * callbacks post their UI work through it.
     */
    private final Handler mainHandler = new Handler();
    private int displayRotation = -1;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none. Whichever of
     * onServiceConnected and refreshAdapter first sees both a playlist and a service uses it and
     * resets it to -1.
     */
    private int autoPlayTrack = -1;
    private int lastColorA = -536870913;
    private int lastColorB = -536870913;

    /**
     * One checker shared by all instances, used by isParentReachable.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * True only when the service is bound and holds the same playlist as this screen; the service
     * receiver and the prev and next buttons depend on it.
     */
    private boolean isPlaylistActive() {
        return audioService != null
            && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Applies the new mode to the service and the local playlist, then stores the mode's name
     * under REPEAT_MODE in a named preference file with a synchronous commit. A toast follows only
     * for a non-empty message: the options menu passes null and changes the mode silently, while
     * the repeat indicator passes text.
     */
    private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String toastMessage) {
        if (audioService != null)
            audioService.setRepeatMode(newRepeatMode);
        if (playlist != null)
            playlist.repeatMode = newRepeatMode;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev341420.app413745.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newRepeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage == null || toastMessage.length() <= 0)
            return;
        if (toastMessage != null && toastMessage.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    /**
     * Second step of setting a sound, after write-settings access is confirmed. It records the
     * kind and track, then needs WRITE_EXTERNAL_STORAGE. If a rationale is due it asks the user
     * first; otherwise it requests the permission at once, using the kind as request code so
     * onRequestPermissionsResult can finish the job. If the permission is already held, it maps
     * the kind to a RingtoneManager type, starts the work and clears the pending pair.
     */
    private void setRingtone(int which, int trackIndex) {
        pendingRingtoneType = which;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Inside this listener, which is the clicked button and hides the method
                // parameter, so the request code is read from pendingRingtoneType instead.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Podcast20861.this,
                                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRingtoneType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                // Back or a touch outside cancels the dialog without pressing a button, so the
                // pending pair is cleared here too.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    listener, cancelListener);
            }
            else {
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, which);
            }
        }
        else {
            // RINGTONE_PERMISSION maps to TYPE_RINGTONE, NOTIFICATION_PERMISSION to
            // TYPE_NOTIFICATION and ALARM_PERMISSION to TYPE_ALARM; any other value sets nothing.
            switch (which) {
                case RINGTONE_PERMISSION:
                    setRingtoneForTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_PERMISSION:
                    setRingtoneForTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_PERMISSION:
                    setRingtoneForTrack(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load PLAYLIST_FILE_NAME, passing the maximum age of the
     * saved file in milliseconds. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, and on PLAYLIST_NOT_LOADED PlaylistManagerReceiver expands the playlist from
     * resources.
     */
    private void loadPlaylistIfStale(long expirationTimeMillis) {
        Intent loadIntent = new Intent("com.mivorio.dev341420.app413745.Podcast20861.PlaylistManager.action.LOAD", null,
            Podcast20861.this, Podcast20861_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev341420.app413745.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        loadIntent.putExtra("com.mivorio.dev341420.app413745.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationTimeMillis);
        startService(loadIntent);
    }

    /**
     * Called from the fetch callbacks, so everything that touches dialogs runs in a Runnable
     * posted to the main handler. The task and pending item are cleared first, so a later save or
     * cancel does not start the fetch again. The posted step replaces the progress dialog with the
     * info dialog and scrolls it back to the top.
     */
    private void showTrackInfo(final AudioItem trackItem,
                               final StreamStats trackInfo, final TrackInfo tags)
    {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    applyTrackInfo(trackItem, trackInfo, tags);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadUrl(trackItem.uri);
                }
            });
        }
    }

    /**
     * Fills the fields read by onPrepareDialog. A null result and the shared
     * StreamStats.empty() instance, compared by identity, both give just the item title.
     * Otherwise the stream title is added after a blank line, so "Episode 4" and "Live set" give
     * "Episode 4\n\nLive set", and the five-line status block is built. Artist, album and year
     * come from the tags; without tags they are cleared, so those sections stay hidden.
     */
    private void applyTrackInfo(AudioItem trackItem,
                                StreamStats result, TrackInfo tags)
    {
        if (result == null || result == StreamStats.empty()) {
            trackInfoTitle = trackItem.title;
            trackInfoShoutcast = "";
        }
        else {
            String endl = System.getProperty("line.separator");
            trackInfoTitle = trackItem.title;
            if (result.getSongTitle().length() > 0)
                trackInfoTitle += endl + endl + result.getSongTitle();
            // Any non-zero status value counts as online.
            String status = getString(result.status != 0
                ? R.string.metadata_status_online
                : R.string.metadata_status_offline);
            String currentListeners = getString(R.string.metadata_current_listeners,
                result.currentListeners, result.uniqueListeners);
            String peakListeners = getString(R.string.metadata_peak_listeners,
                result.peakListeners);
            String maxListeners = getString(R.string.metadata_max_listeners,
                result.maxListeners);
            String bitrate = getString(R.string.metadata_bitrate,
                result.bitrate);
            trackInfoShoutcast = status + endl + currentListeners + endl
                + peakListeners + endl + maxListeners + endl
                + bitrate;
        }
        // Live streams arrive here with null tags and other tracks with null stats, so each path
        // fills only its own sections and the others stay empty and hidden.
        trackInfoArtist = tags != null ? tags.artist : "";
        trackInfoAlbum = tags != null ? tags.album : "";
        trackInfoYear = tags != null ? tags.year : "";
        trackInfoDescription = trackItem.description;
    }

    /**
     * One listener serves both buttons, so each caller's listener switches on the button code. The
     * cancel listener covers back and outside touches, which press no button.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Ids of the managed dialogs, built in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;

    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    /**
     * True while the info dialog is open; its OK button or a cancel clears it. It gates the
     * filling in onPrepareDialog, is saved across recreation, and makes onCreate load the playlist
     * with a zero maximum age.
     */
    boolean showingTrackInfo;

    /**
     * True for a non-null url that differs from the last one that failed. For example, after
     * stream A fails, lastBadUrl is A, so asking again for A skips the network and shows the title
     * only, while stream B is still fetched.
     */
    private boolean isNewBadUrl(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Written by the download error callback and read on the main thread, hence volatile; saved in
     * the instance state under the key LastBad7Html.
     */
    volatile String lastBadUrl;

    /**
     * Moves the playlist's current index first, so the list shows the choice even when no service
     * is bound. The item is taken from the adapter; without an adapter or an item, nothing is
     * started. With a service, the playlist is handed over and PLAY is sent with the index plus
     * any stored cache position, and a bind starts if none exists. Clearing trackTitleText makes
     * setStatusText look the view up again.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter2 adapter =
            (PlaylistAdapter2) recyclerView.getAdapter();
        AudioItem trackItem =
            adapter != null ? (AudioItem) adapter.getItem(trackIndex)
                : null;
        if (trackItem == null)
            return;
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setUseCache(true);
            Intent playIntent = new Intent(audioService.getPlayAction(), null,
                this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev341420.app413745.extra.TRACK_INDEX", trackIndex);
            // pick up any cached position information if this track is cached
            if (audioCacheService != null) {
                int pos = audioCacheService.getProgress(trackItem.uri);
                if (pos >= 0)
                    playIntent.putExtra("com.mivorio.dev341420.app413745.extra.SEEK_TO", pos);
            }
            startService(playIntent);
            trackTitleText = null;
            if (!audioServiceBound) {
                audioServiceConnecting = true;
                bindService(playIntent, audioServiceConnection,
                    Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Resolves a cache file name to a path through the cache service and tests whether that file
     * exists. Returns false when the service is missing or the name is null or empty. The field is
     * read once into a local because CacheSyncTask calls this off the main thread while onStop may
     * set the field to null.
     */
    private boolean isFileOnDisk(String filePath) {
        AudioCacheService audioCacheService = this.audioCacheService;
        boolean result = false;
        if (audioCacheService != null
            && filePath != null
            && filePath.length() > 0) {
            result = new File(audioCacheService.getFilePath(filePath)).exists();
        }
        return result;
    }
    
    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * holds an item, that the item is not a live stream and, for TYPE_RINGTONE only, that the
     * device has telephony. The first failed check shows a long toast. If all pass, the item,
     * folder and type go to SetRingtoneService, which reports back through broadcasts.
     */
    private void setRingtoneForTrack(int trackIndex, int rtype) {
        if (! isExternalStorageMounted()) {
            String message;
            message = getString(R.string.unable_to_set_no_external_storage,
                ringtoneTypeName(rtype));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
        else if (playlist == null) {
            Toast.makeText(this,
                R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else {
            AudioItem selectedItem = playlist.isValidIndex(trackIndex)
                ? playlist.getItem(trackIndex) : null;
            if (selectedItem == null) {
                Toast.makeText(this,
                    R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
                return;
            }
            else if (selectedItem.type.isLiveStream()) {
                String synopsis = getString(R.string.unable_to_set_live_stream,
                    ringtoneTypeName(rtype));
                Toast.makeText(this, synopsis, Toast.LENGTH_LONG).show();
                return;
            }
            else if (!isPhoneDevice() && rtype == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this,
                    R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
                return;
            }
            else {
                // fire up the service
                Intent setRingtoneIntent = new Intent(this,
                    SetRingtoneService.class);
                setRingtoneIntent.putExtra("com.mivorio.dev341420.app413745.SetRingtoneService.AUDIO_ITEM",
                    selectedItem);
                setRingtoneIntent.putExtra("com.mivorio.dev341420.app413745.SetRingtoneService.AUDIO_FOLDER",
                    playlist.folder);
                setRingtoneIntent.putExtra("com.mivorio.dev341420.app413745.SetRingtoneService.RINGTONE_TYPE",
                    rtype);
                startService(setRingtoneIntent);
                return;
            }
        }
    }

    /**
     * Maps the three RingtoneManager types to display names for the error toasts. Any other type
     * throws IllegalArgumentException, so callers pass only those three.
     */
    private String ringtoneTypeName(int type) {
        int stringId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId= R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException(
                    "Invalid type: " + String.valueOf(type));
        }
        return getString(stringId);
    }

    
    /**
     * Builds the lowercase event tag podcast_event.
     */
    private static String eventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Requests a rebuild of the playlist from the four resource arrays. Before the service starts,
     * a template playlist goes into the manager's static current playlist; it carries the folder
     * key, manual expansion, the current shuffle mode, repeat off and the episode class name. The
     * intent names the arrays and the output file and asks for a save afterwards. The refresh
     * spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent(
            "com.mivorio.dev341420.app413745.Podcast20861.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Podcast20861_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = PLAYLIST_KEY;
        builder.expandMode = Playlist.ExpandMode.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.className = "com.mivorio.dev341420.app413745.Podcast20861_Episode";
        Podcast20861_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.mivorio.dev341420.app413745.PlaylistManager.extra.FILES_RES_ID",
            R.array.Podcast20861_track_files);
        expandIntent.putExtra("com.mivorio.dev341420.app413745.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Podcast20861_track_titles);
        expandIntent.putExtra("com.mivorio.dev341420.app413745.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Podcast20861_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev341420.app413745.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Podcast20861_track_types);
        expandIntent.putExtra("com.mivorio.dev341420.app413745.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        expandIntent.putExtra("com.mivorio.dev341420.app413745.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshAction();
    }

    /**
     * Builds the adapter on first use; after that it only swaps in the current playlist and, when
     * bound, the cache service. The saved scroll position is reapplied on every refresh. When both
     * a playlist and a service exist, a pending auto-play request is served here.
     */
    private void refreshAdapter() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter2(this, this,
                this, playlist, audioCacheService,
                R.layout.podcast_list_row_podcast20861));
        }
        else {
            PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null)
                    adapter.setCacheSource(audioCacheService);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            // An explicit track from the launching intent wins over playFirstOnConnect. Playback
            // starts only if the service is stopped, or is paused on a different playlist. In
            // every case the request is used up, so it fires at most once.
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean playlistMatches =
                    playlist.isSamePlaylist(servicePlaylist);
                // For example, with autoPlayTrack 3 and the service paused on another playlist,
                // track 3 plays. If the service is already playing, nothing starts, but the
                // request is still cleared.
                if (audioService.isStopped()
                    || (audioService.isPaused() && !playlistMatches))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                playFirstOnConnect = false;
            }
            else if (playFirstOnConnect) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean playlistMatches =
                    playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped()
                    || (audioService.isPaused() && !playlistMatches))
                {
                    playTrack(0);
                }
                playFirstOnConnect = false;
            }
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else {
                if (audioService != null)
                    mode = audioService.getShuffleMode();
                else
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Scrolls to the first visible position that saveListPosition stored under listIndex in this
     * activity's preferences, or to 0 if none was saved.
     */
    private void restoreListPosition() {
        // listIndex is the position index of the first visible item
        int listIndex = 0;
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Runs from onPause and before a manual refresh, so a rebuilt list can return to the same
     * place. An empty list reports NO_POSITION, which is stored as 0. The playlist's playback
     * state name and current index are written with it, and commit writes synchronously.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // listIndex is the position index of the first completely visible item
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
                // empty list
                listIndex = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * Binds AudioService with a START intent unless it is already bound or binding.
     * AudioCacheService is both started and bound, so unbinding in onStop does not by itself end
     * it. If the cache service is already bound, its active cache is selected again and the
     * activity cache merged, as the connection callback does. Each receiver is registered only
     * when its field is null, and onStop unregisters it and nulls the field, so every onStart and
     * onStop pair stays balanced.
     */
    @Override
    public void onStart() {
        super.onStart();
        playMode = PodcastPreferences.getDefaultPlayMode(this);
        if (! audioServiceBound && ! audioServiceConnecting) {
            audioServiceConnecting = true;
            Intent startIntent = new Intent("com.mivorio.dev341420.app413745.audio.action.START",
                null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev341420.app413745.extra.PLAYER_TYPE", 2);
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (! audioCacheBound && ! audioCacheConnecting) {
            audioCacheConnecting = true;
            Intent startIntent = new Intent("com.mivorio.dev341420.app413745.AudioCache.action.START",
                null, getApplicationContext(), AudioCacheService.class);
            startService(startIntent);
            bindService(startIntent, audioCacheServiceConnection,
                Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (audioCacheBound) {
            if (audioCacheService != null) {
                audioCacheService.setActiveCache(CACHE_SOURCE_FILE_NAME);
                audioCacheService.loadAndMerge(ACTIVITY_CACHE_FILE_NAME);
            }
        }
        if (audioCacheServiceReceiver == null) {
            IntentFilter fromAudioCacheService =
                new IntentFilter("com.mivorio.dev341420.app413745.AudioCache.broadcast.DOWNLOADED");
            fromAudioCacheService.addAction("com.mivorio.dev341420.app413745.AudioCache.broadcast.STATUS_CHANGE");
            fromAudioCacheService.addAction("com.mivorio.dev341420.app413745.AudioCache.broadcast.ALREADY_IN_CACHE");
            fromAudioCacheService.addAction("com.mivorio.dev341420.app413745.AudioCache.broadcast.DELETED");
            fromAudioCacheService.addAction("com.mivorio.dev341420.app413745.AudioCache.broadcast.LOADED");
            fromAudioCacheService.addAction("com.mivorio.dev341420.app413745.AudioCache.broadcast.CANCELLED");
            fromAudioCacheService.addAction("com.mivorio.dev341420.app413745.AudioCache.broadcast.ERROR");
            fromAudioCacheService.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                broadcastManager.registerReceiver(audioCacheServiceReceiver,
                    fromAudioCacheService);
            }
        }
        if (audioServiceReceiver == null) {
            IntentFilter fromAudioService =
                new IntentFilter("com.mivorio.dev341420.app413745.broadcast.STATE_CHANGED");
            fromAudioService.addAction("com.mivorio.dev341420.app413745.broadcast.NOW_PLAYING_TEXT_CHANGED");
            fromAudioService.addAction("com.mivorio.dev341420.app413745.broadcast.POSITION_CHANGED");
            fromAudioService.addAction("com.mivorio.dev341420.app413745.broadcast.TRACK_CHANGED");
            fromAudioService.addAction("com.mivorio.dev341420.app413745.broadcast.ERROR");
            fromAudioService.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, fromAudioService);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter fromSetRingtoneService =
                new IntentFilter("com.mivorio.dev341420.app413745.SetRingtoneService.RINGTONE_SET");
            fromSetRingtoneService.addAction("com.mivorio.dev341420.app413745.SetRingtoneService.ERROR");
            fromSetRingtoneService.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver,
                    fromSetRingtoneService);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter playlistManager =
                new IntentFilter("com.mivorio.dev341420.app413745.Podcast20861.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManager.addAction("com.mivorio.dev341420.app413745.Podcast20861.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManager.addAction("com.mivorio.dev341420.app413745.Podcast20861.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManager.addAction("com.mivorio.dev341420.app413745.Podcast20861.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManager.addAction("com.mivorio.dev341420.app413745.Podcast20861.PlaylistManager.broadcast.ERROR");
            playlistManager.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistManager);
            }
        }
    }

    /**
     * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE counts as not one.
     * setRingtoneForTrack uses this to refuse TYPE_RINGTONE.
     */
    private boolean isPhoneDevice() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null
            || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * True only when the external storage state is MEDIA_MOUNTED; read-only and all other states
     * count as not mounted.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * If onCreateOptionsMenu has not yet captured the refresh item, only the flag is set and the
     * menu applies the spinner when it is built. Otherwise the item's action view becomes the
     * refresh_progress layout.
     */
    private void showRefreshAction() {
        if (refreshMenuItem == null)
            startProgressWhenReady = true;
        else {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        }
    }

    /**
     * Restores the plain refresh icon by clearing the action view and drops any deferred spinner
     * request.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        startProgressWhenReady = false;
    }
    
    /**
     * Undoes onStart. An expandable playlist is saved unless the manager is still saving or
     * expanding it. The adapter drops its cache source and a cache save is requested before the
     * cache service is unbound and its field nulled, so the adapter stops reading the service
     * first. Receivers are unregistered, cached views are dropped so the next use looks them up
     * again, and the spinner is hidden.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
           if (! Podcast20861_PlaylistManager.isSavingOrExpanding(this)) {
               savePlaylist();
           }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (audioServiceBound) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceConnecting = false;
        }
        PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
        if (adapter != null)
            adapter.setCacheSource((CacheSource) null);
        AudioCacheService.requestSave(this, audioCacheService);
        if (audioCacheBound) {
            unbindService(audioCacheServiceConnection);
            audioCacheBound = false;
            audioCacheConnecting = false;
            audioCacheService = null;
        }
        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleText = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * Publishes the playlist through the manager's static current playlist, then asks the manager
     * to write it to PLAYLIST_FILE_NAME.
     */
    private void savePlaylist() {
        Intent savePlaylistIntent =
            new Intent("com.mivorio.dev341420.app413745.Podcast20861.PlaylistManager.action.SAVE", null,
                this, Podcast20861_PlaylistManager.class);
        savePlaylistIntent.putExtra("com.mivorio.dev341420.app413745.PlaylistManager.extra.FILENAME",
            PLAYLIST_FILE_NAME);
        Podcast20861_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePlaylistIntent);
    }

    /**
     * Negative indices are ignored. Otherwise the episode detail screen opens on the tapped index;
     * the playlist is passed through the manager's static current playlist, and CLEAR_TOP brings
     * back a detail screen already in the task. The launch goes through AdLoader, so an
     * interstitial may come first.
     */
    @Override
    public void onItemClick(int trackIndex) {
        if (trackIndex < 0)
            return;
        // launch the detail activity
        Intent detailIntent = new Intent(this, Podcast20861_Episode.class);
        detailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        detailIntent.putExtra("TRACK_INDEX", trackIndex);
        Podcast20861_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.launchWithInterstitial(this, new ActivityLauncher(this, detailIntent));
    }

    /**
     * Each entry encodes the action as its group id and the track as its item id, which
     * onContextItemSelected decodes. Remote tracks not yet downloaded get entries based on their
     * cache state and the service's state. Local or downloaded tracks get entries based on the
     * playlist's playback state, plus Delete when downloaded. Without a bound cache service only
     * Share can appear. For example, a remote track in state NONE, not current in the service,
     * with saved progress, gets Download and play, Download, Stream, Rewind and Share.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist == null)
            return;
        if (!playlist.isValidIndex(trackIndex))
            return;
        boolean playlistIsCurrent = false;
        AudioItem   item = playlist.getItem(trackIndex);
        if (item != null)
            menu.setHeaderTitle(item.title);
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (audioCacheService != null) {
            if (item != null && item.isRemote()
                && !item.isLocalFile()
                && ! audioCacheService.isDownloaded(item.uri))
            {
                if (showDownloadOptions) {
                    CacheItem.CacheState status = audioCacheService.getStatus(item.uri);
                    // Download entries appear only when the track is not queued, downloading,
                    // downloaded or playing; Download and play is also left out while the track is
                    // streaming.
                    boolean canDownload = status != CacheItem.CacheState.QUEUED
                        && status != CacheItem.CacheState.DOWNLOADING
                        && status != CacheItem.CacheState.DOWNLOADED
                        && status != CacheItem.CacheState.PLAYING;
                    if (canDownload) {
                        if (audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                            menu.add(PLAY_AND_DOWNLOAD_GROUP, trackIndex, Menu.NONE,
                                R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(DOWNLOAD_GROUP, trackIndex, Menu.NONE, R.string.audio_context_menu_download);
                    }
                }
                // Cancel download appears only while a download is running.
                boolean showCancelDownload = audioCacheService != null
                    && audioCacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING;
                if (showCancelDownload) {
                    menu.add(CANCEL_DOWNLOAD_GROUP, trackIndex, Menu.NONE, R.string.audio_context_menu_cancel_download);
                }
                CacheItem.CacheState streamStatus;
                // The assignment inside the condition stores the status, so the later comparisons
                // reuse that one lookup.
                boolean showStream = audioCacheService != null
                    && (streamStatus = audioCacheService.getStatus(item.uri)) != CacheItem.CacheState.STREAMING
                    && streamStatus != CacheItem.CacheState.DOWNLOADING
                    && streamStatus != CacheItem.CacheState.DOWNLOADED
                    && streamStatus != CacheItem.CacheState.PLAYING;
                if (showStream)
                    menu.add(STREAM_GROUP, trackIndex, Menu.NONE, R.string.audio_context_menu_stream);
                // Current means the service holds this playlist and its current index is this
                // track; Pause, Stop and rewinding in the service all depend on it.
                playlistIsCurrent = audioService != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())
                    && playlist.isCurrentIndex(trackIndex);
                boolean showPause = playlistIsCurrent && audioService.isPlaying();
                if (showPause)
                    menu.add(PAUSE_GROUP, trackIndex, Menu.NONE, R.string.audio_context_menu_pause);
                if (playlistIsCurrent
                    && (audioService.isPlaying() || audioService.isPaused()))
                {
                    menu.add(STOP_GROUP, trackIndex, Menu.NONE, R.string.audio_context_menu_stop);
                    if (audioService != null && audioService.getPosition() > 0)
                        menu.add(REW_GROUP, trackIndex, Menu.NONE, R.string.audio_context_menu_rewind);
                }
                else if (audioCacheService.getProgress(item.uri) > 0)
                    menu.add(REW_GROUP, trackIndex, Menu.NONE, R.string.audio_context_menu_rewind);
            }
            else {
                playlistIsCurrent = audioService != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())
                    && playlist.isCurrentIndex(trackIndex);
                // This branch reads the playback state stored on the playlist, which
                // syncPlaylistWithService copies from the service, rather than asking the service
                // directly.
                AudioService.PlaybackState state = playlist.playbackState;
                if (state != AudioService.PlaybackState.Playing
                    || !playlistIsCurrent)
                {
                    menu.add(PLAY_GROUP, trackIndex, Menu.NONE, R.string.audio_context_menu_play);
                }
                if (playlistIsCurrent) {
                    if (state == AudioService.PlaybackState.Playing
                        || state == AudioService.PlaybackState.Preparing)
                    {
                        menu.add(PAUSE_GROUP, trackIndex, Menu.NONE, R.string.audio_context_menu_pause);
                    }
                    if (state != AudioService.PlaybackState.Stopped) {
                        menu.add(STOP_GROUP, trackIndex, Menu.NONE, R.string.audio_context_menu_stop);
                    }
                    if (audioService != null && audioService.getPosition() > 0)
                        menu.add(REW_GROUP, trackIndex, Menu.NONE, R.string.audio_context_menu_rewind);
                }
                else if (audioCacheService.getProgress(item.uri) > 0)
                    menu.add(REW_GROUP, trackIndex, Menu.NONE, R.string.audio_context_menu_rewind);
                // a downloaded item can be deleted
                if (item != null
                    && audioCacheService.isDownloaded(item.uri))
                {
                    menu.add(DELETE_GROUP, trackIndex, Menu.NONE,
                        R.string.audio_context_menu_delete);
                }
            }
        }
        if (showShareContextItem) {
            menu.add(SHARE_GROUP, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    /**
     * Item id -1 marks entries from other menus, which the superclass handles. For this menu the
     * group id selects the action and the item id is the track. Each case returns true even when
     * its preconditions fail and nothing happens.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            // this is not for us
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case TRACK_INFO_GROUP:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null) {
                        pendingTrackItem = selectedItem;
                        showDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
                break;
            case PLAY_AND_DOWNLOAD_GROUP:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null
                        && selectedItem.isRemote()
                        && ! selectedItem.type.isLiveStream())
                    {
                        // The pending PLAY intent goes to the cache service together with the
                        // download request. When the cache service is not bound, it is sent as
                        // AUTOPLAY_INTENT with AUTOPLAY true, so either way the cache service
                        // holds a ready play command for this track.
                        int requestCode = RequestCodes.next();
                        PendingIntent downloadIntent = createPlayPendingIntent(this, playlist,
                            trackIndex, selectedItem.title, requestCode);
                        if (downloadIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(selectedItem.uri,
                                    false, true, downloadIntent);
                            }
                            else {
                                Intent downloadCommand = new Intent("com.mivorio.dev341420.app413745.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                downloadCommand.putExtra("com.mivorio.dev341420.app413745.extra.FROM_URI", selectedItem.uri);
                                downloadCommand.putExtra("com.mivorio.dev341420.app413745.extra.AUTOPLAY", true);
                                downloadCommand.putExtra("com.mivorio.dev341420.app413745.extra.AUTOPLAY_INTENT", downloadIntent);
                                startService(downloadCommand);
                            }
                            eventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                            Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case DOWNLOAD_GROUP:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null
                        && selectedItem.isRemote()
                        && ! selectedItem.type.isLiveStream())
                    {
                        // When unbound, the request goes to the cache service as a DOWNLOAD intent
                        // with AUTOPLAY false; when bound, it is a direct call.
                        if (audioCacheService == null) {
                            Intent downloadCommand = new Intent("com.mivorio.dev341420.app413745.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            downloadCommand.putExtra("com.mivorio.dev341420.app413745.extra.FROM_URI", selectedItem.uri);
                            downloadCommand.putExtra("com.mivorio.dev341420.app413745.extra.AUTOPLAY", false);
                            startService(downloadCommand);
                        }
                        else {
                            audioCacheService.downloadWithAutoplay(selectedItem.uri, false);
                        }
                    }
                }
                break;
            case CANCEL_DOWNLOAD_GROUP:
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null)
                        audioCacheService.cancelDownload(selectedItem.uri);
                }

                break;
            case STREAM_GROUP:
                // fall through to PLAY_GROUP
            case PLAY_GROUP:
                playTrack(trackIndex);
                eventName();
                getActivityTitleForAnalytics();
                break;
            case PAUSE_GROUP:
                // Pause and stop act only when the service is playing this track from this same
                // playlist, so these entries cannot pause another screen's audio.
                if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())
                    && playlist.isCurrentIndex(trackIndex))
                {
                    audioService.playerType = 2;
                    audioService.setUseCache(true);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case STOP_GROUP:
                if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())
                    && playlist.isCurrentIndex(trackIndex))
                {
                    audioService.playerType = 2;
                    audioService.setUseCache(true);
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case REW_GROUP:
                if (audioService != null && playlist != null) {
                    boolean playlistIsCurrent =
                        playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackIndex);
                    boolean positionChanged = false;
                    // The current track is sought to 0 in the service and its saved cache position
                    // zeroed. Any other track only has its saved position zeroed, and only when
                    // the cache service is bound. In both cases the list is redrawn to show the
                    // reset.
                    if (playlistIsCurrent) {
                        audioService.playerType = 2;
                        audioService.setUseCache(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            String uri = playlist.getUri(trackIndex);
                            audioCacheService.setProgress2(uri, 0);
                        }
                        positionChanged = true;
                    }
                    else if (audioCacheService != null) {
                        String uri = playlist.getUri(trackIndex);
                        audioCacheService.setProgress2(uri, 0);
                        positionChanged = true;
                    }
                    if (positionChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            case DELETE_GROUP:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null) {
                        // Deletion follows the same pattern as downloading: an intent when the
                        // cache service is unbound, a direct call when it is bound.
                        if (audioCacheService == null) {
                            Intent deleteCommand = new Intent("com.mivorio.dev341420.app413745.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                            deleteCommand.putExtra("com.mivorio.dev341420.app413745.extra.FROM_URI", selectedItem.uri);
                            startService(deleteCommand);
                        }
                        else
                            audioCacheService.deleteCache(selectedItem.uri);
                    }
                }
                break;
            case RINGTONE_GROUP:
                // Settings-write access is needed first. Without it, requestWriteSettings asks for
                // access, and onActivityResult continues with setRingtone once access is granted.
                if (ringtoneEnabled) {
                    int which = RINGTONE_PERMISSION;
                    if (canWriteSettings())
                        setRingtone(which, trackIndex);
                    else
                        requestWriteSettings(which, trackIndex);
                }
                break;
            case NOTIFICATION_GROUP:
                if (notificationEnabled) {
                    int which = NOTIFICATION_PERMISSION;
                    if (canWriteSettings())
                        setRingtone(which, trackIndex);
                    else
                        requestWriteSettings(which, trackIndex);
                }
                break;
            case ALARM_GROUP:
                if (alarmEnabled) {
                    int which = ALARM_PERMISSION;
                    if (canWriteSettings())
                        setRingtone(which, trackIndex);
                    else
                        requestWriteSettings(which, trackIndex);
                }
                break;
            case SHARE_GROUP:
                if (showShareContextItem) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            String text = "";
                            // The share text comes from buildNowPlayingText; an empty result falls
                            // back to listening_to with this activity's name.
                            text = buildNowPlayingText(selectedItem);
                            if (text.length() == 0)
                                text = getString(R.string.listening_to, ResourceUtil.getActivityName(this, screenId));
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                        }
                        else
                            Toast.makeText(this,
                                R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if (shareIntent != null)
                        startActivity(shareIntent);
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Builds the share text: the title, then artist, album and formatted date in parentheses when
     * present, then the uri, all wrapped in the listening_to string. For example, title Ep 4,
     * album Series, no artist or date and uri ep4.mp3 give Ep 4 (Series) ep4.mp3. An item without
     * a title uses its uri alone.
     */
    private String buildNowPlayingText(AudioItem selectedItem) {
        String text = "";
        if (selectedItem != null
            && selectedItem.title != null
            && selectedItem.title.length() > 0)
        {
            text = selectedItem.title;
            String artist = selectedItem.artist;
            String album = selectedItem.album;
            String date = selectedItem.date;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasDate = date != null && date.length() > 0;
            if (hasArtist || hasAlbum || hasDate) {
                text += " (";
                if (hasArtist) {
                    text += artist;
                    if (hasAlbum) {
                        text += ", ";
                        text += album;
                    }
                    if (hasDate) {
                        // Dates are parsed by DateParser and formatted as an abbreviated date in
                        // the user's locale.
                        Date trackDate = DateParser.parse(date);
                        text += ", ";
                        int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL;
                        String formattedDate = DateUtils.formatDateTime(this, trackDate.getTime(), flags);
                        text += formattedDate;
                    }
                }
                else if (hasAlbum) {
                    text += album;
                    if (hasDate) {
                        Date trackDate = DateParser.parse(date);
                        text += ", ";
                        int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL;
                        String formattedDate = DateUtils.formatDateTime(this, trackDate.getTime(), flags);
                        text += formattedDate;
                    }
                }
                else if (hasDate) {
                    Date trackDate = DateParser.parse(date);
                    int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL;
                    String formattedDate = DateUtils.formatDateTime(this, trackDate.getTime(), flags);
                    text += formattedDate;
                }
                text += ")";
            }
            if (text.length() > 0)
                text += " ";
            text += selectedItem.uri;
        }
        else if (selectedItem != null
            && selectedItem.uri != null
            && selectedItem.uri.length() > 0)
        {
            text = selectedItem.uri;
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Below API 23 this reports true; from API 23 on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }


    /**
     * First step of setting a sound when settings-write access is missing. It records the kind and
     * track. OK opens the system write-settings screen for this package with
     * WRITE_SETTINGS_REQUEST, so onActivityResult can continue; Cancel, back or any other button
     * clears the pending pair.
     */
    private void requestWriteSettings(final int which, final int trackIndex) {
        pendingRingtoneType = which;
        pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int button) {
                switch (button) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev341420.app413745"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            listener, cancelListener);
    }

    /**
     * The request code is the sound kind that was passed to requestPermissions; a grant in the
     * first result sets that kind for pendingTrackIndex. Unknown codes go to the superclass. The
     * pending pair is cleared afterwards in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneForTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case NOTIFICATION_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneForTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case ALARM_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneForTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Each case either handles the item directly and sets handled, or leaves an intent that is
     * started at the end; unhandled items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent = null;
        switch (item.getItemId()) {
            case R.id.refresh:
                // Saving the scroll position first lets refreshAdapter restore it after the
                // expanded playlist arrives.
                saveListPosition();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                break;
            case R.id.goto_current_track:
                boolean serviceIsCurrent = false;
                int currentTrackIndex = -1;
                // The detail screen opens only when the service holds this playlist and a current
                // index is set; the break skips the no_current_track toast.
                if (playlist != null && audioService != null) {
                    serviceIsCurrent =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                    currentTrackIndex = playlist.getCurrentIndex();
                    if (serviceIsCurrent && currentTrackIndex != -1) {
                        intent = new Intent(this, Podcast20861_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                        intent.putExtra("TRACK_INDEX", currentTrackIndex);
                        Podcast20861_PlaylistManager.setCurrentPlaylist(playlist);
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
                handled = true;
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
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent =
                        new Intent(audioService.getStopAction(),
                            null, Podcast20861.this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.share:
                String text = "";
                // Sharing prefers the service's now-playing text, unless it is the no_track
                // placeholder, followed by the current item's uri. Without a track in the service
                // it uses the local playlist's current item, and with nothing at all it names this
                // activity.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingTitle = audioService.getNowPlayingText();
                    if (nowPlayingTitle != null && nowPlayingTitle.length() > 0
                        && ! nowPlayingTitle.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, nowPlayingTitle);
                    }
                    AudioItem nowPlayingItem = audioService.getCurrentItem();
                    if (nowPlayingItem != null) {
                        if (text.length() > 0)
                            text += " ";
                        text += nowPlayingItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (text.length() == 0)
                    text = getString(R.string.listening_to, ResourceUtil.getActivityName(this, screenId));
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                handled = true;
                break;
            default:
                break;
        }
        if (intent != null) {
            startActivity(intent);
            handled = true;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The info view is kept in trackInfoView so that onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll position. Both OK and cancel clear showingTrackInfo.
     * Cancelling the progress dialog cancels the fetch and removes the dialog, so the next
     * showDialog builds a fresh one and onPrepareDialog starts a new fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater =
                    LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            case DIALOG_TRACK_INFO_PROGRESS:
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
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
     * Go to current track is visible only when the service holds this playlist with a current
     * index set. The service connection and the playlist receiver call
     * supportInvalidateOptionsMenu to run this check again.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean enabled = false;
            if (playlist != null && audioService != null) {
                boolean serviceIsCurrent =
                    playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                if (serviceIsCurrent && currentTrackIndex != -1)
                    enabled = true;
            }
            item.setVisible(enabled);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Saves the scroll position on every pause, so restoreListPosition has a value after
     * recreation.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainedForConfigChange = false;
    }

    /**
     * When sharing is enabled, the share item is forced into the action bar with its icon;
     * otherwise it is removed. The refresh item is kept only when needRefreshAction is set; its
     * reference is stored for showRefreshAction, and a spinner requested earlier is applied now.
     * Without needRefreshAction the item is removed and the reference cleared.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu,
            menu);
        if (showShareMenuItem) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                showRefreshAction();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adParentLayout =
            (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, adParentLayout);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * For an expandable playlist, returning to the screen refreshes ads. If the manager reports
     * EXPANDED, the expansion runs again; if it reports SAVED, a reload is requested with a
     * one-day maximum age of 86400000 ms.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus playlistStatus = Podcast20861_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(86400000L);
            }
        }
    }

    /**
     * Cancels any running info fetch, then drops the pending item and the service reference before
     * the superclass tears down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Sets up the list, restores the saved dialog and refresh state, reads AutoPlayTrack and then
     * obtains the playlist. If the manager is already loading or expanding, the spinner shows
     * while it expands. Otherwise an expandable playlist is loaded from file, and a fixed one is
     * built straight from the four resource arrays and shown at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast20861_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (screenId == -1) {
            screenId = ResourceUtil.getActivityId(this, getClass().getName());
        }
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            // A saved pending item means a fetch was still running, so the restore counts as
            // showing track info.
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
                restoringTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setStatusText(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoringTrackInfo = false;
        }
        Intent activityIntent = getIntent();
        if (activityIntent != null) {
            autoPlayTrack = activityIntent.getIntExtra("AutoPlayTrack", -1);
            activityIntent.getBooleanExtra("fromNotification", false);
        }
        playFirstOnConnect = false;
        if (Podcast20861_PlaylistManager.isLoadingOrExpanding(this)) {
            // A restored instance already carries playlistExpandable and needRefreshAction, so
            // they are computed only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast20861_track_types,
                    R.array.Podcast20861_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Podcast20861_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        else {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Podcast20861_track_types,
                R.array.Podcast20861_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The maximum age is one day normally, but zero while the info dialog is open or
                // being restored.
                loadPlaylistIfStale(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = PLAYLIST_KEY;
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                    R.array.Podcast20861_track_files,
                    R.array.Podcast20861_track_titles,
                    R.array.Podcast20861_track_descriptions,
                    R.array.Podcast20861_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.MANUAL;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.className = "com.mivorio.dev341420.app413745.Podcast20861_Episode";
                playlist = resourceBuilder.build();
                refreshAdapter();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adParentLayout =
            (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, adParentLayout);
        // Records the display rotation at creation.
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();
    }

    /**
     * For the info dialog, each section is shown only when its text is non-empty, and an empty
     * title shows track_has_no_title instead. For the progress dialog, the fetch for
     * pendingTrackItem starts here. Live streams fetch stream stats unless their url failed last
     * time, asset tracks read tags from an asset file descriptor, and other tracks fetch remote
     * tags. Every failure path posts removal of the progress dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView)
                        trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        String text = trackInfoTitle;
                        if (text == null || text.length() <= 0)
                            text = getString(R.string.track_has_no_title);
                        titleText.setText(text);
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)
                        trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (artistText != null) artistText.setVisibility(View.GONE);
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)
                        trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (albumText != null) albumText.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)
                        trackInfoView.findViewById(R.id.year_text);
                    boolean hasDate = trackInfoYear != null && trackInfoYear.length() > 0;
                    if (hasDate) {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (yearText != null) yearText.setVisibility(View.GONE);
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)
                        trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)
                        trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                        }
                        else
                            return;
                    }
                    else {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                        return;
                    }
                    // Scrolling is posted so it runs after the dialog's layout; before layout
                    // there is no content height to scroll within.
                    final ScrollView scrollView = (ScrollView)
                        trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
                break;
            case DIALOG_TRACK_INFO_PROGRESS:
                final AudioItem trackItem = pendingTrackItem;
                if (trackItem != null) {
                    if (trackItem.type.isLiveStream()) {
                        if (isNewBadUrl(trackItem.uri)) {
                            pendingTrackItem = trackItem;
                            Downloader.DownloadListener callback = new Downloader.DownloadListener() {
                                @Override
                                public void onDownloadComplete(final StreamStats result) {
                                    showTrackInfo(trackItem, result, null);
                                }

                                @Override
                                public void onDownloadError(final String url, int code) {
                                    lastBadUrl = url;
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                        }
                                    });
                                }
                            };
                            // The downloader is stored as trackInfoTask so that cancelling the
                            // progress dialog can stop it; a failed url is remembered in
                            // lastBadUrl.
                            Downloader downloader = new Downloader(callback);
                            trackInfoTask = downloader;
                            downloader.execute(new String[] {trackItem.uri});
                        }
                        else {
                            // A url that failed last time is not fetched again; the dialog shows
                            // the title alone, through the shared empty stats.
                            showTrackInfo(trackItem, StreamStats.empty(), null);
                        }
                    }
                    else {
                        pendingTrackItem = trackItem;
                        TrackInfoListener callback = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(final TrackInfo info) {
                                if (info != null)
                                    showTrackInfo(trackItem, null, info);
                                else
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                        }
                                    });
                            }
                        };
                        if (trackItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            trackInfoTask = assetTask;
                            try {
                                String assetPath = trackItem.uri;
                                String folder = playlist.folder;
                                // Asset paths are relative to the playlist folder: folder
                                // Podcast20861/podcast_playlist_13 and uri ep1.mp3 open
                                // Podcast20861/podcast_playlist_13/ep1.mp3. A null or empty folder
                                // leaves the uri unchanged.
                                if (folder != null && !"".equals(folder)) {
                                    assetPath = folder + "/" + assetPath;
                                }
                                AssetFileDescriptor assetFd = getAssets().openFd(assetPath);
                                assetTask.execute(new AssetFileDescriptor[] {assetFd});
                            } catch (IOException e) {
                                // Opening the asset failed, so no task runs; the state is cleared
                                // and the progress dialog removed.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[] {trackItem.uri});
                        }
                    }
                }
                else {
                    // Nothing to fetch, so the progress dialog is removed.
                    if (mainHandler != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                            }
                        });
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Handles AudioService broadcasts only while the service holds this screen's playlist, so
     * events from another playlist leave the list untouched. State changes redraw the rows.
     * Position changes move the seek bar and time text, but only when a seek bar is set. Errors
     * that carry a message become the status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (! isPlaylistActive())
                return;
            if ("com.mivorio.dev341420.app413745.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev341420.app413745.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev341420.app413745.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev341420.app413745.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev341420.app413745.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
                }
            }
            else if ("com.mivorio.dev341420.app413745.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev341420.app413745.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev341420.app413745.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev341420.app413745.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setStatusText(errorMessage);
            }
        }
    }

    /**
     * On connect, the service instance is taken from the binder. If the service has no tracks, it
     * receives this playlist. If it holds the same playlist, this screen and its adapter adopt the
     * service's instance, so both share one index and state. A different non-empty playlist is
     * left playing. A cache sync then starts and any pending auto-play is served, and the menu is
     * rebuilt in every case.
     */
    private ServiceConnection audioServiceConnection =
        new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className,
                                           IBinder binder) {
                ServiceBinder serviceBinder =
                    (ServiceBinder) binder;
                audioService = (AudioService) serviceBinder.serviceRef.get();
                audioServiceBound = true;
                if (playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null
                        || servicePlaylist.size() == 0)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                        audioService.setUseCache(true);
                    }
                    else if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Because both now hold the same object, index changes made by either side
                        // are seen by the other.
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setUseCache(true);
                        PlaylistAdapter2 adapter = (PlaylistAdapter2)
                            recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                    startCacheSync();
                    // Served here when the service connects after the playlist is set;
                    // refreshAdapter covers the opposite order.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        playFirstOnConnect = false;
                    }
                    else if (playFirstOnConnect) {
                        playTrack(0);
                        playFirstOnConnect = false;
                    }
                }
                supportInvalidateOptionsMenu();
            }

            // Marks the service unbound when the connection is lost.
            @Override
            public void onServiceDisconnected(ComponentName arg0) {
                audioServiceBound = false;
            }
        };

    /**
     * Cancels any running sync before starting a new one. Only the newest task can redraw the
     * list, since a cancelled AsyncTask gets onCancelled instead of onPostExecute.
     */
    private void startCacheSync() {
        if (cacheSyncTask != null)
            cacheSyncTask.cancel(true);
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null)
            cacheSyncTask.execute(new Void[0]);
    }

    /**
     * Keeps the text so onSaveInstanceState can store it, and caches the title view on first use;
     * playTrack and onStop null that cache to force a fresh lookup.
     */
    private void setStatusText(String statusText) {
        this.statusText = statusText;
        if (trackTitleText == null)
            trackTitleText = (TextView) findViewById(R.id.track_title);
        if (trackTitleText != null)
            trackTitleText.setText(statusText);
    }

    /**
     * Does the same as the already-bound branch of onStart: it selects the active cache file and
     * merges the activity cache. It then lets the service use the cache if it holds this playlist,
     * hands the cache to the adapter and starts a sync.
     */
    private ServiceConnection audioCacheServiceConnection =
        new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className,
                                           IBinder binder)
            {
                ServiceBinder serviceBinder =
                    (ServiceBinder) binder;
                audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
                audioCacheBound = true;
                audioCacheService.setActiveCache(CACHE_SOURCE_FILE_NAME);
                audioCacheService.loadAndMerge(ACTIVITY_CACHE_FILE_NAME);
                if (audioService != null && playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (playlist.isSamePlaylist(servicePlaylist))
                        audioService.setUseCache(true);
                }
                PlaylistAdapter2 adapter = (PlaylistAdapter2)
                    recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setCacheSource(audioCacheService);
                startCacheSync();
            }

            // Detaches the cache from the adapter so the rows stop reading it.
            @Override
            public void onServiceDisconnected(ComponentName arg0) {
                audioCacheBound = false;
                cacheSource = null;
                PlaylistAdapter2 adapter = (PlaylistAdapter2)
                    recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setCacheSource((CacheSource) null);
            }
        };

    /**
     * Looks up the time view on first use and caches it.
     */
    private void setCurrentTimeText(String currentTimeText) {
        if (timeCurrentText == null)
            timeCurrentText = (TextView) findViewById(R.id.time_current);
        if (timeCurrentText != null) {
            timeCurrentText.setText(currentTimeText);
        }
    }

    /**
     * STATUS_CHANGE redraws the rows. DELETED shows a toast only when the uri belongs to this
     * playlist. LOADED starts a new sync and redraws only for this activity's two cache files.
     * ERROR shows its message when the message is non-empty.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev341420.app413745.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev341420.app413745.AudioCache.broadcast.DOWNLOADED".equals(action)
                || "com.mivorio.dev341420.app413745.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev341420.app413745.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    playlist.indexOfUri(fromUri);
                }
            }
            else if ("com.mivorio.dev341420.app413745.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev341420.app413745.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    int index = playlist.indexOfUri(fromUri);
                    if (index != -1) {
                        Toast.makeText(Podcast20861.this,
                            R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("com.mivorio.dev341420.app413745.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev341420.app413745.extra.FILENAME");
                if (fileName != null && (fileName.equals(CACHE_SOURCE_FILE_NAME)
                    || fileName.equals(ACTIVITY_CACHE_FILE_NAME)))
                {
                    startCacheSync();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev341420.app413745.AudioCache.broadcast.CANCELLED".equals(action)) {
                // nothing to do here
            }
            else if ("com.mivorio.dev341420.app413745.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev341420.app413745.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0)
                    Toast.makeText(Podcast20861.this, errorMessage, Toast.LENGTH_LONG).show();
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev341420.app413745.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev341420.app413745.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Adopts playlists that the manager has finished loading or expanding. Whether the service
     * should receive the new playlist is decided before the field is replaced, by comparing with
     * the old playlist; a service with no playlist counts as matching. A loaded playlist is saved
     * back after install. An expanded one was already saved by the manager on request, and its
     * arrival also ends the spinner. NOT_LOADED falls back to expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev341420.app413745.Podcast20861.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playlistIsCurrent = audioService != null
                    && (audioService.getPlaylist() == null
                    || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode newRepeatMode = getRepeatMode();
                Playlist.ShuffleMode newShuffleMode = getShuffleMode();
                Playlist loadedPlaylist =
                    Podcast20861_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = newShuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshAdapter();
                    // Saving right after install writes the loaded playlist, with the repeat and
                    // shuffle modes just applied, back to PLAYLIST_FILE_NAME.
                    savePlaylist();
                    if (playlistIsCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            }
            else if ("com.mivorio.dev341420.app413745.Podcast20861.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.mivorio.dev341420.app413745.Podcast20861.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistIsCurrent = audioService != null
                    && (audioService.getPlaylist() == null
                    || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode newRepeatMode = getRepeatMode();
                Playlist.ShuffleMode newShuffleMode = getShuffleMode();
                Playlist loadedPlaylist =
                    Podcast20861_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = newShuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshAdapter();
                    if (playlistIsCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                hideRefreshAction();
            }
            else if ("com.mivorio.dev341420.app413745.Podcast20861.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev341420.app413745.Podcast20861.PlaylistManager.broadcast.ERROR".equals(action)) {
                // STATUS must name a PlaylistStatus constant, since valueOf throws for any other
                // string; only ERROR_EXPANDING needs action, and it ends the spinner.
                String status = intent.getStringExtra("com.mivorio.dev341420.app413745.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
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


    /**
     * Each tick shows or hides the time text and flips blinkVisible; ticks do nothing until the
     * time view has been looked up.
     */
    private BlinkTimer blinkTimer =
        new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                if (timeCurrentText != null) {
                    timeCurrentText.setVisibility(
                        blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        });

    /**
     * Copies the service position to the seek bar and time text, showing 0:00 when the position is
     * -1. It then reschedules itself one second later for as long as the service is playing, and
     * stops when the seek bar or the service is missing.
     */
    private Runnable progressUpdater =
        new Runnable() {
            @Override
            public void run() {
                if (audioService == null  || seekBar == null)
                    return;
                int currentSeekPosition = audioService.getPosition();
                if (currentSeekPosition != -1) {
                    seekBar.setProgress(currentSeekPosition);
                    String text = "";
                    text = TimeFormatter.formatTime(currentSeekPosition);
                    setCurrentTimeText(text);
                } else {
                    seekBar.setProgress(currentSeekPosition);
                    setCurrentTimeText("0:00");
                }
                // update again in 1 second while playing
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        };

    /**
     * Runs on a background thread, matching each playlist item's cache entry against the disk and
     * against playback, and returns true when anything changed. NetworkPolicy.isCacheReadable
     * gates the disk checks. A pinned entry whose file cannot be confirmed is unpinned, and a
     * downloaded unpinned entry is pinned if its file exists or reset to NONE if not. The loops
     * stop early when cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Snapshot of the field, since onStop can set it to null on the main thread while this
            // runs.
            AudioCacheService cacheService = audioCacheService;
            if (playlist == null || cacheService == null) {
                if (playlist != null) {
                    AudioCacheService service = audioCacheService;
                }
                return false;
            }
            boolean updateUI = false;
            boolean onWifi = NetworkPolicy.isCacheReadable();
            boolean autoDownloadEnabled = NetworkPolicy.isAutoDownloadAllowed();
            if (audioService != null) {
                boolean playlistIsActive = playlist.isSamePlaylist(audioService.getPlaylist());
                // The service's current item is used for matching only when the service holds this
                // playlist; otherwise AudioItem.empty() is used.
                AudioItem currentTrack = playlistIsActive
                    ? audioService.getCurrentItem()
                    : AudioItem.empty();
                int count = playlist.size();
                for (int i = 0; i < count && ! isCancelled(); ++i) {
                    AudioItem item = playlist.getItem(i);
                    if (item == null)
                        continue;
                    String uri = item.uri;
                    boolean isCurrent = item.isSameAs(currentTrack);
                    if (cacheService.isCached(uri)) {
                        CacheItem cacheItem = cacheService.getCacheItem(uri);
                        // a pinned item must still be on disk; a downloaded one gets pinned if it is
                        if (cacheItem.pinned) {
                            // onWifi is false whenever the cache is not readable, and then every
                            // pinned entry is unpinned in that pass.
                            boolean isDownloaded = onWifi && isFileOnDisk(cacheItem.fileName);
                            if (! isDownloaded) {
                                cacheService.setPinned(uri, false);
                                updateUI = true;
                            }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            // In the same way, a downloaded entry is reset to NONE when the cache
                            // is not readable, even if its file exists.
                            boolean mustPin = onWifi && isFileOnDisk(cacheItem.fileName);
                            if (mustPin)
                                cacheService.setPinned(uri, true);
                            else
                                cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                            updateUI = true;
                        }
                        CacheItem.CacheState status = cacheItem.state;
                        // Queued entries start downloading when auto-download is allowed and the
                        // item is remote and not live. A playing or streaming entry that is no
                        // longer the current track becomes STOPPED.
                        if (autoDownloadEnabled && status == CacheItem.CacheState.QUEUED) {
                            if (item.isRemote() && ! item.type.isLiveStream())
                                cacheService.downloadWithAutoplay(item.uri, false);
                        }
                        else if (status == CacheItem.CacheState.PLAYING
                            || status == CacheItem.CacheState.STREAMING)
                        {
                            if (! playlistIsActive || ! isCurrent) {
                                cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                updateUI = true;
                            }
                        }
                    }
                    // The current track's state then follows the service: STREAMING or PLAYING
                    // while playing, PAUSED while paused. For example, if track 2 is current and
                    // streaming it becomes STREAMING, while an old PLAYING entry for track 0
                    // becomes STOPPED.
                    if (playlistIsActive && isCurrent) {
                        // the current item of the active playlist is playing, streaming or paused
                        if (audioService.isPlaying()) {
                            if (audioService.isStreaming())
                                cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                            else
                                cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                            updateUI = true;
                        }
                        else if (audioService.isPaused()) {
                            cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                            updateUI = true;
                        }
                    }
                }
            }
            else {
                // no audio service, so only the cache items are checked
                int count = playlist.size();
                for (int i = 0; i < count && ! isCancelled(); ++ i) {
                    AudioItem item = playlist.getItem(i);
                    if (item == null)
                        continue;
                    String uri = item.uri;
                    if (cacheService.isCached(uri)) {
                        CacheItem cacheItem = cacheService.getCacheItem(uri);
                        if (cacheItem.pinned) {
                            boolean isDownloaded = onWifi && isFileOnDisk(cacheItem.fileName);
                            if (! isDownloaded) {
                                cacheService.setPinned(uri, false);
                                updateUI = true;
                            }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean mustPin = onWifi && isFileOnDisk(cacheItem.fileName);
                            if (mustPin)
                                cacheService.setPinned(uri, true);
                            else
                                cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                            updateUI = true;
                        }
                    }
                }
            }
            return updateUI;
        }

        /**
         * Redraws only when something changed, the task was not cancelled and the list exists.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean updateUI = (Boolean) result;
            if (! isCancelled() && updateUI && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Type reported to the base class for analytics; the title comes from the activity title
     * string.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast20861_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static checker with the material key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A colour of -1 leaves the previous toolbar colour in place.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int swatchId) {
        if (color != -1)
            toolbarColor = color;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The keys must match those read in onCreate. The dialog scroll is captured only while the
     * info dialog shows, and the pending item is stored only while a fetch is running.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Marks that the instance is being kept for a configuration change; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    // from OnClickListener
    @Override
    public void onClick(View view) {
        if (view == null)
            return;
        int id = view.getId();
        String text = null;
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                Intent playIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
                int trackIndex = playlist != null
                    ? playlist.getCurrentIndex() : 0;
                playIntent.putExtra("com.mivorio.dev341420.app413745.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.mivorio.dev341420.app413745.extra.PLAYER_TYPE", 2);
                startService(playIntent);
                eventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent =
                    new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(pauseIntent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent =
                    new Intent(audioService.getStopAction(),
                        null, Podcast20861.this, audioService.getClass());
                startService(stopIntent);
            }
        }
        else if (id == R.id.prev) {
            if (isPlaylistActive()) {
                Intent prevIntent =
                    new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                startService(prevIntent);
            }
            else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (isPlaylistActive()) {
                Intent nextIntent =
                    new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(nextIntent);
            }
            else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                text = getString(R.string.audio_shuffle_is_on);
            }
            else {
                Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                text = getString(R.string.audio_shuffle_is_off);
            }
        }
        else if (id == R.id.indicator_repeat) {
            switch (getRepeatMode()) {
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

    private Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Hands a newly installed playlist to the service while keeping the playing position. When the
     * service holds a different copy of the same playlist, its current index is kept if it still
     * points at the playing item. Otherwise the playing item is looked up in the new playlist,
     * first by identity and then by uri, and set as current when found. The service's playback
     * state is then copied in. For example, if service index 5 no longer holds the playing item
     * and that item sits at 7 in the new list, 7 becomes current.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();
                if (! servicePlaylist.isEqualTo(playlist)) {
                    // A service playing another playlist keeps it, and nothing is handed over.
                    if (! servicePlaylist.isSamePlaylist(newPlaylist))
                        return;
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1
                        || ! AudioItem.isSame(servicePlaylist.getItem(index),
                                audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                            index = -1;
                    }
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Context-menu group ids, decoded in onContextItemSelected; each must stay unique.
     */
    private static final int RINGTONE_GROUP = 1;
    private static final int NOTIFICATION_GROUP = 2;
    private static final int ALARM_GROUP = 3;
    private static final int SHARE_GROUP = 4;
    private static final int TRACK_INFO_GROUP = 6;

    private static final int PLAY_AND_DOWNLOAD_GROUP = 11;
    private static final int DOWNLOAD_GROUP = 12;
    private static final int CANCEL_DOWNLOAD_GROUP = 13;
    private static final int STREAM_GROUP = 14;
    private static final int PLAY_GROUP = 15;
    private static final int PAUSE_GROUP = 16;
    private static final int STOP_GROUP = 17;
    private static final int REW_GROUP = 18;
    private static final int DELETE_GROUP = 19;

}
