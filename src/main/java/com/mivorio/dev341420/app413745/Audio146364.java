/*
 * Shows a list of audio tracks and drives a bound playback service from it: the control buttons,
 * row clicks and context menu send action intents to the service, and a local broadcast receiver
 * feeds the service's state, position and now-playing text back into the seek bar, time labels,
 * title and play/pause buttons. The list is either built at once from resource arrays or, when
 * those arrays make it expandable, delivered by a separate playlist manager service that loads,
 * expands and saves a JSON file and answers with broadcasts. Shuffle and repeat modes live in a
 * named preferences file and are copied onto both the local list and the service's list. Binding
 * and receiver registration happen in onStart and are undone in onStop, so every service call
 * first checks for null. Track info, ringtone, share and cache actions hang off the row context
 * menu, with dialog 3 fetching track details and dialog 2 showing them.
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
import android.content.res.Resources;
import android.graphics.PorterDuff;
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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as click listener for the player buttons and as the adapter's host for row clicks and row
 * context menus. The list held in playlist is the one the adapter draws and the one pushed into
 * the service whenever playback starts from here.
 */
public class Audio146364 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter2.AdapterHost, PlaylistAdapter2.AdapterDataListener {
    private static boolean featureEnabled = true;
    /**
     * Taken from the binder in onServiceConnected and cleared in onDestroy, but not in
     * onServiceDisconnected. Every use guards against null because the connection callback arrives
     * some time after onStart asks to bind.
     */
    private AudioService audioService;
    private LocalBroadcastManager broadcastManager;
    private boolean cacheBound;
    /**
     * Filled only when cacheConnection connects; the context-menu cache actions fall back to
     * starting the cache service with an intent while it is null.
     */
    private AudioCacheService audioCacheService;
    /**
     * Track info dialog contents, together with the fields below up to trackInfoDescription:
     * written by the fetch callbacks, read by onPrepareDialog for dialog 2, and round-tripped
     * through the saved state so a recreated activity can redraw the same dialog at the same
     * scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details dialog 3 is fetching; set by the track-info context entry, cleared when a
     * result or error arrives, and saved so that onCreate treats a restored activity as being in
     * the middle of a fetch.
     */
    AudioItem pendingTrackItem;
    /**
     * Running fetch for pendingTrackItem; cancelled from the progress dialog's cancel listener and
     * from onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose statistics download produced the empty result. isNewHtml
     * refuses to download that URI again, and onMetadataLoaded then shows the title alone. Marked
     * volatile; written from the download listener and read in isNewHtml.
     */
    volatile String lastBadHtml;
    /**
     * True when the track arrays describe a list the manager must build. It selects the manager
     * path in onCreate and gates the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both the playlist and the service exist; onCreate resets it to
     * false and each consumer clears it after one use.
     */
    private boolean autoPlayPending;
    private View trackInfoView;
    /**
     * Together with serviceBinding, keeps onStart from binding twice: binding sets serviceBinding,
     * the connection callback sets serviceBound, and onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Set while the activity hands over a non-configuration instance and reset in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item as captured by the last onCreateOptionsMenu, or null when the refresh
     * action was removed; showRefreshMenu and hideRefreshMenu swap its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that the refresh spinner was requested before a menu item existed, so
     * onCreateOptionsMenu can apply it later. Saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Keeps the refresh action in the options menu; set for expandable playlists and saved across
     * recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be on screen. Its OK button and cancel clear it, and
     * onCreate uses the restored value to pick the playlist's maximum age.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    /**
     * Stays -1 until onCreate fills it from ResourceUtil.getActivityId; it is later handed to
     * ResourceUtil.getActivityName to build the fallback share text.
     */
    int themeColor = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so fast mode toggles replace the message instead of queueing
     * several.
     */
    private Toast toast = null;
    /**
     * Gates for the ringtone, notification, alarm and share context entries, checked both when the
     * menu is built and when an entry is chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Puts the share action in the action bar; when false the share item is removed from the
     * options menu.
     */
    private boolean shareMenuShown = true;
    /**
     * Fetch results are posted through this handler before they remove dialog 3 or show dialog 2.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none. Whichever of
     * onServiceConnected or refreshPlaylistAdapter first has both playlist and service consumes it
     * and resets it to -1.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Connection to the playback service: on connect it adopts or seeds the service playlist, runs
     * any pending auto-play, and refreshes the player controls.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service whose get may return null, so every
            // later step checks audioService.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // Refreshing first draws the controls from the service's current state, before the
            // playlist is reconciled below.
            refreshPlayerUi();
            // A service already paused on this list starts the blinking time label, the same as a
            // Paused broadcast would.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            // Reconciliation: a non-empty service list equal by isSamePlaylist replaces the local
            // one, so both hold one object; an empty or missing service list is seeded with the
            // local one; a different non-empty list is left alone.
            if (playlist != null && audioService != null) {
                Playlist availablePlaylist = audioService.getPlaylist();
                if (availablePlaylist != null && availablePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(availablePlaylist)) {
                        playlist = availablePlaylist;
                        audioService.playerType = 0;
                        audioService.setUseCache(false);
                        // The adapter is pointed at the adopted object so it reads the same list
                        // the service advances.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(availablePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setUseCache(false);
                }
                // An explicit index wins over the generic request for track 0; both flags are
                // cleared so the auto-play runs once.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Indicators are redrawn with the stored modes now that the service is known.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference, so
            // isPlayingCurrentPlaylist can still report true until the next bind.
            serviceBound = false;
        }
    };
    private CacheSource cacheLoader;
    /**
     * Connection to the cache service: on connect it records the service, selects the shared cache
     * file, then merges in this activity's own cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.setActiveCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio146364_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Disconnect drops the flag and the loader but keeps audioCacheService.
            cacheBound = false;
            cacheLoader = null;
        }
    };
    /**
     * Background cache reconciliation; onStop cancels it.
     */
    private CacheSyncTask cacheTask;
    /**
     * The receivers double as registration flags: onStart registers only those that are null with
     * the local broadcast manager, and onStop unregisters and nulls them.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Static and shared by all instances; isParentReachable asks it about the material parent.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    /**
     * Last text passed to setTrackTitle, kept even when no title view exists. Saved across
     * recreation and compared against the no_track string to decide whether the title may be
     * replaced or cleared.
     */
    private String statusText;
    private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Phase of the blink: each tick applies the current phase to the time label and then flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Drives the blinking elapsed-time label while paused; stopTitleBlink stops it and forces the
     * label visible so it is not left hidden.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Polls the service position once a second. It re-posts itself only while isPlaying, so
     * pausing or stopping ends the loop without any explicit removal. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int current = audioService.getPosition();
                    if (current != -1) {
                        seekBar.setProgress(current);
                        setCurrentTimeText(TimeFormatter.formatTime(current));
                    } else {
                        seekBar.setProgress(current);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    /**
     * Ringtone request waiting on a permission: pendingRequestType holds the kind, 1 ringtone, 2
     * notification or 3 alarm, which is also used as the permission request code, and
     * pendingRingtoneType holds the row index. -1 means nothing pending, and every path clears
     * both together.
     */
    private int pendingRequestType = -1;
    private int pendingRingtoneType = -1;
    private int toolbarColor;
    /**
     * Icon tints; applyThemeColors replaces both from the toolbar theme or from the swatch.
     */
    private int activeIconColor = -536870913;
    private int inactiveIconColor = -536870913;
    /**
     * Found lazily by onCreate and updatePlayPauseButtons and kept for later calls.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int textColor) {
        // A primary color of -1 means the swatch has none, leaving the control bar's background
        // unchanged. The text color is always applied to the icons, and -1 there sends
        // applyThemeColors to the theme.
        if (primaryColor != -1) {
            this.toolbarColor = primaryColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    public void onClick(View view) {
        // Dispatches by view id; a click on any other id does nothing.
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // The service gets this activity's list before the play intent, so the index
                    // extra refers to it; without a playlist the index sent is 0.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    Intent startIntent = new Intent(audioService.getPlayAction(), null, Audio146364.this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    startIntent.putExtra("com.mivorio.dev341420.app413745.extra.TRACK_INDEX", trackIndex);
                    startIntent.putExtra("com.mivorio.dev341420.app413745.extra.PLAYER_TYPE", 0);
                    startService(startIntent);
                    String eventType = getAnalyticsEventName();
                    String activityTitle = getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                // Pause and stop go straight to the service whatever list it is playing.
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio146364.this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio146364.this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (viewId == R.id.prev) {
                // With the service on this list, skipping is the service's job. Otherwise only the
                // local cursor moves and the list is redrawn so the highlighted row follows,
                // without starting playback.
                if (isPlayingCurrentPlaylist()) {
                    Intent skipPrevIntent = new Intent(audioService.getPreviousAction(), null, Audio146364.this, audioService.getClass());
                    startService(skipPrevIntent);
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
                if (isPlayingCurrentPlaylist()) {
                    Intent skipNextIntent = new Intent(audioService.getNextAction(), null, Audio146364.this, audioService.getClass());
                    startService(skipNextIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so the toggle turns it off.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting each new
                // mode.
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Shows exactly one of play and pause: pause only when the flag says playing and the service's
     * list is this one, so music from another list leaves play visible here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean match = playing && isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (match) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (match) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the service and the playlist exist and the service holds the same list by
     * isSamePlaylist.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Lower-cases the type and appends a suffix, yielding audio_event.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the player controls, restores the track-info and menu state, then obtains the
        // playlist either directly from the arrays or through the manager; the service itself is
        // bound later, in onStart.
        super.onCreate(savedInstanceState);
        // Needed before onStart registers the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio146364_activity_title);
        // The controls are inflated from a stub; -1 keeps the inflated root's own id, and an
        // inflate that returns null hides the stub.
        ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.music_controls);
            controlStub.setInflatedId(-1);
            if (controlStub.inflate() == null) {
                controlStub.setVisibility(View.GONE);
            }
        }
        // Every control is wired to onClick, which dispatches by id.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size tells the list that adapter changes do not alter its own size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeColor == -1) {
            themeColor = ResourceUtil.getActivityId(this, getClass().getName());
        }
        boolean hasTrackInfo;
        // Restores everything onSaveInstanceState wrote, so the keys here must match those used
        // there exactly. hasTrackInfo also becomes true when a fetch was in progress, which sets
        // the playlist's maximum age below.
        if (savedInstanceState != null) {
            hasTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = hasTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                hasTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // A saved title is shown at once, before the service reconnects.
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            hasTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no auto-play track; the index is consumed after the service connects or the
            // playlist arrives.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // When the manager is neither loading nor expanding, an expandable list is loaded from the
        // saved file by the service, and a fixed list is built here from the track arrays.
        if (!Audio146364_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio146364_track_types, R.array.Audio146364_track_files);
            if (this.playlistExpandable) {
                needRefreshAction = true;
                // forceLoad is false when dialog 2 was showing or its fetch was pending at save
                // time.
                boolean forceLoad = !showingTrackInfo && !hasTrackInfo;
                // Maximum age of the saved playlist: one day, or none while track info is being restored
                loadPlaylist(forceLoad ? 86400000L : 0L);
            } else {
                // Fixed list: built from the four arrays with the same id string expandPlaylist
                // uses, taking the stored shuffle and repeat modes, then handed straight to the
                // adapter.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio146364/playlist_1";
                Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, R.array.Audio146364_track_files, R.array.Audio146364_track_titles, R.array.Audio146364_track_descriptions, R.array.Audio146364_track_types);
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.className = getClass().getName();
                playlist = trackBuilder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // The manager is already busy, so no new load is started here. Only a fresh launch
            // recomputes expandability, since a restored one read it from the saved state.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio146364_track_types, R.array.Audio146364_track_files);
                needRefreshAction = this.playlistExpandable;
            }
            // An expansion in flight shows the refresh spinner, deferred through progressWhenReady
            // if the menu does not exist yet.
            if (Audio146364_PlaylistManager.isExpanding(this)) {
                showRefreshMenu();
            }
        }
        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 makes applyThemeColors take its colors from the toolbar theme until the swatch
        // arrives.
        applyThemeColors(-1);
    }

    private void loadPlaylist(long maxAgeMillis) {
        // Asks the manager to load the saved JSON file if it is no older than maxAgeMillis; the
        // answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts an
        // expansion.
        Intent intent = new Intent("com.mivorio.dev341420.app413745.Audio146364.PlaylistManager.action.LOAD", null, this, Audio146364_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev341420.app413745.PlaylistManager.extra.FILENAME", "Audio146364_playlist.json");
        intent.putExtra("com.mivorio.dev341420.app413745.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void applyThemeColors(int primaryColor) {
        // Derives two icon tints and applies them: active from the argument or, for -1, from the
        // toolbar theme's primary color; inactive from the theme's secondary color with active as
        // its fallback. Without a toolbar theme the active tint keeps its earlier value and
        // inactive equals it.
        int toolbarTheme;
        if (primaryColor == -1) {
            toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                int primaryColor2 = ThemeUtils.getPrimaryColor(ThemeUtils.wrapTheme(this, toolbarTheme));
                this.activeIconColor = primaryColor2;
            }
        } else {
            this.activeIconColor = primaryColor;
        }
        // Inactive starts equal to active so it has a value even when no toolbar theme is set.
        this.inactiveIconColor = this.activeIconColor;
        toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.inactiveIconColor = ThemeUtils.getSecondaryColor(ThemeUtils.wrapTheme(this, toolbarTheme), this.activeIconColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.activeIconColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.activeIconColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start in the inactive tint; their update methods switch to active for
        // enabled modes.
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.activeIconColor);
        }
    }

    /**
     * Creates the adapter on first use or swaps the playlist into the existing one, restores the
     * saved scroll position, then runs any pending auto-play once the service is present.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio146364));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            restoreListPosition();
            if (playlist != null && audioService != null) {
                if (autoPlayTrackIndex >= 0) {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    boolean playingCurrent = playlist.isSamePlaylist(currentPlaylist);
                    // Precedence: stopped always plays; paused plays only when paused on another
                    // list; a service that is playing is never interrupted. Example: service
                    // paused on this list with index 3 requested, nothing starts, yet the index is
                    // still cleared below.
                    if (audioService.isStopped() || audioService.isPaused() && !playingCurrent) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                } else if (!autoPlayPending) {
                    return;
                } else {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    boolean playingCurrent = playlist.isSamePlaylist(currentPlaylist);
                    if (audioService.isStopped() || audioService.isPaused() && !playingCurrent) {
                        playTrack(0);
                    }
                }
                // Reached after either request, so the generic request is consumed even if the
                // service was busy.
                autoPlayPending = false;
            }
        }
    }

    private void restoreListPosition() {
        // Scrolls to the row index saveListState stored in this activity's private preferences,
        // row 0 if none.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            // No completely visible row gives -1, stored as 0. The playback state and current
            // index are stored alongside, and commit writes synchronously before onPause returns.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void requestRingtonePermission(int ringtoneType, int index) {
        // Storage step of setting a ringtone: records the request, then sets it at once if storage
        // writing is granted; otherwise asks, with the kind 1 to 3 as request code, so
        // onRequestPermissionsResult can finish it. Example: alarm on row 5 with permission
        // granted calls setRingtone(5, RingtoneManager.TYPE_ALARM).
        pendingRequestType = ringtoneType;
        pendingRingtoneType = index;
        boolean hasPermission = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if (!hasPermission) {
            boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // When a rationale is due, the system request is made only after the user accepts the
            // explanation dialog.
            if (showRationale) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // The request code is read back from the field, which holds the kind
                            // stored above unless another request has replaced it.
                            case Dialog.BUTTON_POSITIVE: {
                                int requestVal = pendingRequestType;
                                ActivityCompat.requestPermissions(Audio146364.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestVal);
                                break;
                            }
                            // Declining, or any other button, forgets the request, as does
                            // cancelling the dialog below.
                            case Dialog.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestType = -1;
                                pendingRingtoneType = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingRingtoneType = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        } else {
            // Kinds map to RingtoneManager types: 1 ringtone, 2 notification, 3 alarm. The pending
            // pair is cleared because no result is awaited.
            switch (ringtoneType) {
                case 1: {
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                    break;
            }
            pendingRequestType = -1;
            pendingRingtoneType = -1;
        }
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves both buttons, which it tells apart by the which argument; the
        // cancel listener covers dismissal by back press.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private void requestWriteSettingsPermission(int ringtoneType, int index) {
        // First step of setting a ringtone when the system-settings permission is missing: after
        // the user agrees, the system write-settings screen for this app opens, and its result,
        // under request code 50, resumes in onActivityResult.
        pendingRequestType = ringtoneType;
        pendingRingtoneType = index;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE: {
                        Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        settingsIntent.setData(Uri.parse("package:com.mivorio.dev341420.app413745"));
                        int requestCode = 50;
                        startActivityForResult(settingsIntent, requestCode);
                        break;
                    }
                    case Dialog.BUTTON_NEGATIVE:
                    default: {
                        pendingRequestType = -1;
                        pendingRingtoneType = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingRingtoneType = -1;
            }
        });
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio146364_activity_title);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the key material.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from a string array resource.
        Resources r = getResources();
        int id = R.array.activity_000_classes;
        String[] classNames = r.getStringArray(id);
        return classNames;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen: if writing is now allowed and a request is pending,
        // continue with the storage permission step; otherwise drop the request. Every request
        // code also reaches the superclass.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingRingtoneType != -1) {
                    requestRingtonePermission(pendingRequestType, pendingRingtoneType);
                }
            } else {
                pendingRequestType = -1;
                this.pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void showToast(String message) {
        // Null or empty messages are ignored; otherwise the single shared Toast gets the new text
        // and is shown again.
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

    private Playlist.ShuffleMode loadShuffleModePref() {
        // With preferences available the result is never null, because an absent key yields
        // SEQUENTIAL; a stored name that matches no constant makes valueOf throw
        // IllegalArgumentException.
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            String value = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(value);
        }
        return mode;
    }

    private SharedPreferences getPlayerPrefs() {
        // A named file rather than the per-activity getPreferences used for the list position, so
        // the modes are stored apart from it.
        String prefsName = "com.mivorio.dev341420.app413745.AudioActivity";
        int mode = MODE_PRIVATE;
        return getSharedPreferences(prefsName, mode);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Preference first; the playlist, the service and finally SEQUENTIAL are consulted only
        // when no preferences object was returned.
        Playlist.ShuffleMode mode = loadShuffleModePref();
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

    private void setShuffleMode(Playlist.ShuffleMode mode, String userMessage) {
        // Applies a shuffle mode everywhere: on the local list, reshuffling when turning on; on
        // the service's list; on the indicator; and in preferences. A null or empty message means
        // no toast, which the options menu uses.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // When isIdenticalTo says the service's list matches the local one, which was just
                // shuffled, it is not shuffled a second time.
                boolean sameAsUi = playlist != null ? servicePlaylist.isIdenticalTo(playlist) : false;
                if (!sameAsUi) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String preferenceName = "PLAYLIST_MODE";
                String enumName = mode.name();
                editor.putString(preferenceName, enumName);
                editor.commit();
            }
        }
        if (userMessage != null && userMessage.length() > 0) {
            showToast(userMessage);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode playMode) {
        // Only SHUFFLE gets the active tint; SEQUENTIAL and any other value reset the shuffle icon
        // and give it the inactive tint.
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (playMode) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    imageButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private Playlist.RepeatMode loadRepeatModePref() {
        // Same scheme as the shuffle preference, defaulting to OFF; an unknown stored name throws
        // in valueOf.
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            String value = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(value);
        }
        return mode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        // As with shuffle, the playlist, the service and OFF are fallbacks used only without a
        // preferences object.
        Playlist.RepeatMode mode = loadRepeatModePref();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String userMessage) {
        // Unlike shuffle, the service receives the mode through its own setter rather than a field
        // on its playlist; the local list, indicator and preferences follow, with a toast only for
        // a non-empty message.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String preferenceName = "REPEAT_MODE";
                String enumName = mode.name();
                editor.putString(preferenceName, enumName);
                editor.commit();
            }
        }
        if (userMessage != null && userMessage.length() > 0) {
            showToast(userMessage);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode playMode) {
        // OFF uses the plain repeat icon in the inactive tint, ONE_TRACK the repeat-one icon in
        // the active tint, ALL_TRACKS the plain icon in the active tint.
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (playMode) {
                case OFF: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int color = inactiveIconColor;
                    imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    int color = activeIconColor;
                    imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int color = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                    // This attribute-color filter is replaced at once by the active-tint filter
                    // set next.
                    imageView.setColorFilter(color);
                    int color2 = activeIconColor;
                    imageView.setColorFilter(color2, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    @Override
    public void onPause() {
        // The scroll position and playback snapshot are saved every time the activity leaves the
        // foreground.
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry's group id names the action and its item id carries the row position, which
        // onContextItemSelected decodes; nothing is added for an invalid position. Track info is
        // offered only when the row has an item, and the ringtone entry only on devices with
        // telephony.
        Playlist activePlaylist = playlist;
        if (activePlaylist != null && activePlaylist.isValidIndex(position)) {
            AudioItem item = activePlaylist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indexes are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        String analyticsEventName = getAnalyticsEventName();
        String activityTitleForAnalytics = getActivityTitleForAnalytics();
    }

    private void playTrack(int index) {
        // Moves the local cursor first; then, only if the adapter returns an item for the index
        // and the service exists, the local list is pushed into the service and the play intent is
        // sent with the index.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setUseCache(false);
            Intent startIntent = new Intent(audioService.getPlayAction(), null, Audio146364.this, audioService.getClass());
            startIntent.putExtra("com.mivorio.dev341420.app413745.extra.TRACK_INDEX", index);
            startService(startIntent);
            // Clearing titleView makes refreshPlayerUi rewrite the title from the service. If not
            // yet bound, the play intent doubles as the bind intent.
            titleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                int bindFlags = Context.BIND_AUTO_CREATE;
                bindService(startIntent, audioConnection, bindFlags);
            } else {
                refreshPlayerUi();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Unhandled items go to the superclass; the result is true if either side handled it.
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share: {
                // Share text, first choice: the service's now-playing text wrapped in listening_to
                // unless it is the no_track placeholder, with the stream URI appended for streams.
                // Example: text Song on a stream gives the wrapped Song, a space, then the URI.
                String nowPlayingText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String currentText = audioService.getNowPlayingText();
                    if (currentText != null && currentText.length() > 0 && !currentText.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, currentText);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isStream()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText = nowPlayingText + " ";
                        }
                        nowPlayingText = nowPlayingText + item1.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Second choice is the local list's current row through buildNowPlayingText;
                    // the last resort below is the activity name.
                    AudioItem audioItem = playlist.getCurrentItem();
                    nowPlayingText = buildNowPlayingText(audioItem);
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, ResourceUtil.getActivityName(this, themeColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio146364.this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                // Always answers with the no-current-track message.
                int toastMessageStringId = R.string.no_current_track;
                int duration = Toast.LENGTH_LONG;
                Toast.makeText(this, toastMessageStringId, duration).show();
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            }
            // Repeat items are handled only with a playlist; without one they fall to the
            // superclass.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                break;
            }
            case R.id.refresh: {
                saveListState();
                expandPlaylist();
                String analyticsEventName = getAnalyticsEventName();
                String activityTitleForAnalytics = getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the menu, then keeps or removes the share and refresh actions by their flags; a
        // spinner requested before the menu existed is applied now. The three-argument superclass
        // call finishes the menu.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuShown) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                int showAlways = MenuItem.SHOW_AS_ACTION_ALWAYS;
                shareItem.setShowAsAction(showAlways);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshMenu();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry matching the stored shuffle mode and the one for the repeat
        // mode, OFF being the default choice.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the ringtone kinds used by requestRingtonePermission, and only
        // the first grant result is checked. Example: code 3 granted sets the pending row as
        // TYPE_ALARM. The pending pair is cleared on every path, including codes passed to the
        // superclass.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        this.pendingRingtoneType = -1;
    }

    @Override
    public void onStart() {
        // Binds the service unless a bind is done or underway, registers the three receivers with
        // the local broadcast manager, and draws the controls from whatever state is known.
        super.onStart();
        // The default play mode is read again on every start.
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The bind intent names the START action; BIND_AUTO_CREATE creates the service if
            // needed.
            Intent startIntent = new Intent("com.mivorio.dev341420.app413745.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev341420.app413745.extra.PLAYER_TYPE", 0);
            int bindFlags = Context.BIND_AUTO_CREATE;
            bindService(startIntent, audioConnection, bindFlags);
        }
        if (audioReceiver == null) {
            // Service broadcasts: state, now-playing text, position, track change and error.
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
            // Manager broadcasts for load, failed load, save, expansion and error, handled by
            // PlaylistManagerReceiver.
            IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app413745.Audio146364.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev341420.app413745.Audio146364.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev341420.app413745.Audio146364.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev341420.app413745.Audio146364.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev341420.app413745.Audio146364.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        refreshPlayerUi();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        // Cancels the track-info fetch and drops the pending item and the service reference before
        // the superclass tears down.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onRestart() {
        // On return to a stopped activity, an expandable list is refreshed from the manager's last
        // status: EXPANDED triggers a new expansion, SAVED a load accepting a file up to one day
        // old, and any other status nothing.
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus eStatus = Audio146364_PlaylistManager.readStatus(this);
            if (eStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (eStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    private void refreshPlayerUi() {
        // The seek bar is looked up again each time because onStop clears the field. Without a
        // service playing this list, everything resets: seek bar off at 0, both times 0:00,
        // no_track title, play shown, blinking stopped and the list redrawn.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    return;
                }
                return;
            }
            // Service on this list: seek bar range from the duration, title from the service when
            // none is shown yet, times from position and duration with -1 shown as 0:00.
            this.seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                this.seekBar.setMax(audioService.getDuration());
                if (this.titleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                String displayText;
                int time = audioService.getPosition();
                if (time != -1) {
                    this.seekBar.setProgress(time);
                    displayText = TimeFormatter.formatTime(time);
                } else {
                    this.seekBar.setProgress(0);
                    displayText = "0:00";
                }
                setCurrentTimeText(displayText);
                int duration = audioService.getDuration();
                if (duration != -1) {
                    String totalTimeText = TimeFormatter.formatTime(duration);
                    setTotalTimeText(totalTimeText);
                } else {
                    setTotalTimeText("0:00");
                }
                // Starts the one-second updater while playing; from then on the updater reposts
                // itself.
                if (audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            // Only user drags seek, and only when the service plays this list; the elapsed label
            // follows the drag even when it plays another list.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.formatTime(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void setTrackTitle(String title) {
        // Records the text even when the view is missing, so saved state and later comparisons see
        // it; the view is found lazily.
        this.statusText = title;
        if (this.titleView == null) {
            this.titleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(title);
        }
    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onStop() {
        // Teardown mirrors onStart: save, cancel the cache task, unbind, unregister the receivers,
        // forget the views refreshPlayerUi looks up again, and drop the spinner.
        super.onStop();
        // The playlist is saved only when it is expandable and the manager is neither saving nor
        // expanding.
        if (playlistExpandable && !Audio146364_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding only when bound, then clearing both flags, lets the next onStart bind again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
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
        titleView = null;
        seekBar = null;
        hideRefreshMenu();
    }

    private void savePlaylist() {
        // The list travels through the manager's static slot rather than the intent, and is placed
        // there before SAVE is sent with the file name.
        Intent intent = new Intent("com.mivorio.dev341420.app413745.Audio146364.PlaylistManager.action.SAVE", null, this, Audio146364_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev341420.app413745.PlaylistManager.extra.FILENAME", "Audio146364_playlist.json");
        Audio146364_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows track details prepared in the track-info fields; dialog 3 is the
        // indeterminate wait while they are fetched. Other ids go to the superclass.
        Dialog dialog;
        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                int viewId = R.layout.audio_track_info;
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its fields and scroll view.
                this.trackInfoView = inflater.inflate(viewId, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                dialog = builder.setCancelable(true)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Closing either way marks the dialog as no longer shown, so a
                                // recreated activity does not restore it.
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
                break;
            }
            case 3: {
                dialog = new ProgressDialog(this);
                ProgressDialog progress = (ProgressDialog) dialog;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the wait stops the fetch and removes the dialog, so it is rebuilt
                // next time.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Preparing dialog 3 starts the fetch for pendingTrackItem; preparing dialog 2 fills its
        // views. The fetch paths finish on the handler, which removes dialog 3 and, on success,
        // shows dialog 2.
        super.onPrepareDialog(id, dialog);
        if (id == 3) {
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                // Live streams fetch listener statistics from their URI, unless that URI last
                // produced empty statistics, in which case the title is shown without any
                // download.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingTrackItem = item;
                        Downloader.DownloadListener listener = new Downloader.DownloadListener() {
                            @Override
                            public final void onDownloadComplete(StreamStats stats) {
                                // Empty statistics mark the URI so a later request skips the
                                // download.
                                if (stats == StreamStats.empty()) {
                                    lastBadHtml = item.uri;
                                }
                                onMetadataLoaded(item, stats);
                            }

                            @Override
                            public final void onDownloadError(String url, int code) {
                                // The empty statistics that follow an error are handled above.
                            }
                        };
                        Downloader task = new Downloader(listener);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    } else {
                        onMetadataLoaded(item, StreamStats.empty());
                    }
                } else {
                    pendingTrackItem = item;
                    // Files read their tags; the listener turns a null result into empty fields
                    // and falls back to the row title when the tag title is empty.
                    TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public final void onTrackInfo(TrackInfo trackInfo) {
                            // A file whose tags could not be read shows no tags.
                            final String title = trackInfo != null ? trackInfo.title : null;
                            final String album = trackInfo != null ? trackInfo.album : null;
                            final String artist = trackInfo != null ? trackInfo.artist : null;
                            final String year = trackInfo != null ? trackInfo.year : null;
                            pendingTrackItem = null;
                            trackInfoTask = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                        trackInfoAlbum = album;
                                        trackInfoArtist = artist;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };
                    // Asset paths are joined to the playlist's folder when it is set; folder music
                    // and file a.mp3 give music/a.mp3. A failure to open ends the wait with an
                    // error toast.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String path = item.uri;
                            String folder = playlist.folder;
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            // openFd needs an asset stored uncompressed; any IOException,
                            // including a missing file, reaches the catch below.
                            AssetFileDescriptor fd = getAssets().openFd(path);
                            task.execute(fd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        int msgId = R.string.error_getting_track_info;
                                        int duration = Toast.LENGTH_LONG;
                                        Toast.makeText(Audio146364.this, msgId, duration).show();
                                    }
                                });
                            }
                        }
                    } else {
                        // Other files read their tags from the URI.
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            } else if (handler != null) {
                // No item to fetch: the wait closes with an error toast.
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                        int msgId = R.string.error_getting_track_info;
                        int duration = Toast.LENGTH_LONG;
                        Toast.makeText(Audio146364.this, msgId, duration).show();
                    }
                });
            }
        } else if (id == 2) {
            // Each section, artist, album, year, stream statistics and description, shows its
            // heading, line and text only when its value is non-empty; an empty title shows the
            // no-title text instead.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleTextView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    String title = this.trackInfoTitle;
                    if (title == null || title.length() <= 0) {
                        title = getString(R.string.track_has_no_title);
                    }
                    titleTextView.setText(title);
                }

                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                boolean showArtist = this.trackInfoArtist != null && this.trackInfoArtist.length() > 0;
                if (showArtist) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                boolean showAlbum = this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0;
                if (showAlbum) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                boolean showYear = this.trackInfoYear != null && this.trackInfoYear.length() > 0;
                if (showYear) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                boolean showShoutCast = this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0;
                if (showShoutCast) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                boolean showDescription = this.trackInfoDescription != null && this.trackInfoDescription.length() > 0;
                if (showDescription) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Scrolling is posted so it runs after the new text is laid out; the
                            // offset comes from the saved state, or is 0 after a fresh fetch.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    int scrollY = trackInfoScrollY;
                                    scrollView.scrollTo(0, scrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    private boolean isNewHtml(String url) {
        // True for any non-null URI other than the one that last returned empty statistics; null
        // is never new.
        return url != null && !url.equals(lastBadHtml);
    }

    private void onMetadataLoaded(final AudioItem item, final StreamStats stats) {
        // Builds stream info on the handler: without statistics the title alone; with them, the
        // song below the item title after two line separators, plus lines for status, listeners,
        // peak, maximum and bitrate. Example: title Radio and song Tune give Radio, a blank line,
        // then Tune. Tag fields are blanked for streams.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    String title;
                    String shoutcast = "";

                    if (stats == null || stats == StreamStats.empty()) {
                        title = item.title;
                    } else {
                        String sep = System.getProperty("line.separator");
                        title = stats.getSongTitle().length() > 0 ? item.title + sep + sep + stats.getSongTitle() : item.title;

                        // A nonzero status means online.
                        String status = getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);

                        String meta = status + sep + getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners);
                        meta += sep + getString(R.string.metadata_peak_listeners, stats.peakListeners);
                        meta += sep + getString(R.string.metadata_max_listeners, stats.maxListeners);
                        meta += sep + getString(R.string.metadata_bitrate, stats.bitrate);
                        shoutcast = meta;
                    }

                    trackInfoTitle = title;
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Decodes the entry built by onCreateItemContextMenu: the item id is the row, the group id
        // the action. Entries with id -1 and unknown groups go to the superclass; every other
        // group reports handled.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
            // Ringtone kinds: the write-settings permission comes first, then the storage one;
            // with both in place the ringtone is set at once.
            case 1: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            }
            case 2: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            }
            case 3: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            }
            // Shares the row's text from buildNowPlayingText, falling back to the activity name; a
            // missing item or playlist is toasted instead.
            case 4: {
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String text = buildNowPlayingText(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, ResourceUtil.getActivityName(this, themeColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            }
            // Track info: the item is stored and dialog 3 shown, whose preparation starts the
            // fetch.
            case 6: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }
            // Download and play, only for remote non-stream items: a play intent for this row and
            // list, carrying a pending intent that reloads the saved playlist, is wrapped in a
            // pending intent given to the cache service as its autoplay intent. Each pending
            // intent takes its own request code from RequestCodes.next.
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist loadedPlaylist = playlist;
                        String title = audioItem.title;

                        Intent playIntent = new Intent("com.mivorio.dev341420.app413745.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev341420.app413745.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev341420.app413745.extra.PLAYER_TYPE", 0);
                        if (loadedPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev341420.app413745.extra.PLAYLIST_ID", loadedPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev341420.app413745.extra.PLAYLIST_MANAGER_PREFIX", Audio146364_PlaylistManager.getActionPrefix());
                        if (!(title == null || title.isEmpty())) {
                            playIntent.putExtra("com.mivorio.dev341420.app413745.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio146364_PlaylistManager.createLoadIntent(this, "Audio146364_playlist.json");
                        int loadRequestCode = RequestCodes.next();
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, loadRequestCode, loadIntent, 0);
                        playIntent.putExtra("com.mivorio.dev341420.app413745.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                            } else {
                                // Without a bound cache service the same request goes out as a
                                // DOWNLOAD intent with the autoplay extras.
                                Intent downloadIntent = new Intent("com.mivorio.dev341420.app413745.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev341420.app413745.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev341420.app413745.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev341420.app413745.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }

                            String eventName = getAnalyticsEventName();
                            String activityTitle = getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Download only, under the same item rules, without an autoplay intent.
            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadWithAutoplay(audioItem.uri, false);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev341420.app413745.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev341420.app413745.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev341420.app413745.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            }
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            // Both entries play the row the same way a click does.
            case 14:
            case 15: {
                playTrack(position);
                String eventName = getAnalyticsEventName();
                String activityTitle = getActivityTitleForAnalytics();
                break;
            }
            // Pause and stop act only when the service plays this list and the row is its current
            // track.
            case 16: {
                boolean updatePlaylist = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                if (updatePlaylist) {
                    audioService.playerType = 0;
                    audioService.setUseCache(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio146364.this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            }
            case 17: {
                boolean updatePlaylist = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                if (updatePlaylist) {
                    audioService.playerType = 0;
                    audioService.setUseCache(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio146364.this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }
            // Restart from the beginning: the current track seeks to 0 and its stored progress
            // resets; for other rows only the stored progress resets, which needs the cache
            // service. The list redraws when something changed.
            case 18: {
                boolean changed = false;
                if (audioService != null && playlist != null) {
                    boolean updatePlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (updatePlaylist) {
                        audioService.playerType = 0;
                        audioService.setUseCache(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes the cached copy, directly or through a DELETE intent.
            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.dev341420.app413745.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev341420.app413745.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    private String buildNowPlayingText(AudioItem item) {
        // Builds a share line from a row: the title with a parenthesised list of artist, album and
        // year, each only when non-empty, then the URI for streams; an untitled row uses its URI.
        // Example: title T, artist A, year 1999 gives T (A, 1999); album B alone gives T (B). The
        // result is always wrapped in listening_to.
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.date;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details += artist;
                        if (hasAlbum) {
                            details += ", " + album;
                        }
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details += year;
                        }
                    } else {
                        details += album;
                        if (hasYear) {
                            details += ", " + year;
                        }
                    }
                    title = details + ")";
                }
                if (item.isStream()) {
                    text = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    text = title;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                text = item.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }

    private boolean hasTelephony() {
        // Phone type 0 is PHONE_TYPE_NONE; a missing manager counts as having telephony.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != 0;
    }

    private void setRingtone(int index, int ringtoneType) {
        // Checks storage, playlist, index and item in that order, toasting the first failure. Live
        // streams are refused, and a phone ringtone, type 1, is refused without telephony while
        // notification and alarm sounds are allowed. The work itself goes to SetRingtoneService
        // with the item, folder and type.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                boolean valid = playlist.isValidIndex(index);
                if (valid) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        boolean success = hasTelephony();
                        if (success) {
                            success = true;
                        } else {
                            success = ringtoneType != 1;
                        }
                        if (success) {
                            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                            ringtoneIntent.putExtra("com.mivorio.dev341420.app413745.SetRingtoneService.AUDIO_ITEM", item);
                            ringtoneIntent.putExtra("com.mivorio.dev341420.app413745.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            ringtoneIntent.putExtra("com.mivorio.dev341420.app413745.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(ringtoneIntent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        String ringtoneName = getRingtoneTypeName(ringtoneType);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneName), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String ringtoneName = getRingtoneTypeName(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneName), Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int ringtoneType) {
        // Maps RingtoneManager types to display names; any other value throws
        // IllegalArgumentException.
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                resId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                resId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                resId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return getString(resId);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean canWriteSettings() {
        // Before Android M there is no runtime check, so writing counts as allowed.
        int currentapiVersion = Build.VERSION.SDK_INT;
        boolean allowed;
        if (currentapiVersion >= Build.VERSION_CODES.M) {
            allowed = Settings.System.canWrite(this);
        } else {
            allowed = true;
        }
        return allowed;
    }

    private boolean isCachedFileAvailable(String fileName) {
        // True only for a non-empty name whose path, as resolved by the cache service, exists on
        // disk.
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    // Moves the service over to the reloaded playlist while keeping the track that is currently playing
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a service or a new list nothing happens; without a service list the new list is
        // simply installed.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();
                // When isEqualTo matches the UI playlist, the index recovery below is skipped.
                // Otherwise a service playlist other than the reloaded one makes the
                // method return, and the service keeps its own list.
                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Recovery: the service list's index is trusted only if the item there is the
                    // service's current item; otherwise that item is looked up in the new list by
                    // item, then by URI. Example: a track at index 4 that sits at 6 after
                    // reloading is found at 6.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.isSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's own current index.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new list takes over the service's playback state before it replaces the
                // service's list.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    private void stopTitleBlink() {
        // Stops blinking and forces the label visible, so a label hidden mid-blink reappears.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void showRefreshMenu() {
        // With a refresh item the action view becomes the progress layout; without one the request
        // is stored in progressWhenReady for onCreateOptionsMenu.
        boolean animate = false;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            animate = true;
        }
        progressWhenReady = !animate;
    }

    private void hideRefreshMenu() {
        // Restores the normal refresh icon and drops any deferred request.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressWhenReady = false;
    }

    private void expandPlaylist() {
        // Starts a rebuild by the manager: a list built from the fixed id and current modes goes
        // into its static slot, and the intent names the four track arrays and the file and asks
        // for a save after expanding. The spinner stays until PLAYLIST_EXPANDED or an
        // ERROR_EXPANDING error arrives.
        Intent intent = new Intent("com.mivorio.dev341420.app413745.Audio146364.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio146364_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio146364/playlist_1";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Audio146364_PlaylistManager.setCurrentPlaylist(builder.build());
        int filesResId = R.array.Audio146364_track_files;
        intent.putExtra("com.mivorio.dev341420.app413745.PlaylistManager.extra.FILES_RES_ID", filesResId);
        int titlesResId = R.array.Audio146364_track_titles;
        intent.putExtra("com.mivorio.dev341420.app413745.PlaylistManager.extra.TITLES_RES_ID", titlesResId);
        int descriptionsResId = R.array.Audio146364_track_descriptions;
        intent.putExtra("com.mivorio.dev341420.app413745.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptionsResId);
        int typesResId = R.array.Audio146364_track_types;
        intent.putExtra("com.mivorio.dev341420.app413745.PlaylistManager.extra.TRACK_TYPES_RES_ID", typesResId);
        intent.putExtra("com.mivorio.dev341420.app413745.PlaylistManager.extra.FILENAME", "Audio146364_playlist.json");
        intent.putExtra("com.mivorio.dev341420.app413745.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshMenu();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The scroll offset is read from the live dialog only while it is shown. The keys must
        // match the reads in onCreate.
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            AudioItem pendingItem = pendingTrackItem;
            String key = "GettingTrackInfo";
            outState.putParcelable(key, pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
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
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is handing over an instance; onPause clears the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Mirrors playback service broadcasts into the controls; every broadcast is ignored unless the
     * service is playing this activity's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            RecyclerView.Adapter adapter;
            if ("com.mivorio.dev341420.app413745.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev341420.app413745.extra.STATE");
                intent.getIntExtra("com.mivorio.dev341420.app413745.extra.PLAYER_TYPE", 0);
                // The state extra must name a PlaybackState constant; a missing or unknown name
                // makes valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing: new title, pause button, blinking off, position reset to 0:00.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    // Stopped: position reset, play button, blinking off, and a shown title
                    // cleared to empty while the no_track text is kept.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // Playing: full refresh, which also starts the one-second updater.
                    case Playing: {
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    }
                    // Paused: play button and a blinking elapsed time.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }
                    default:
                        break;
                }

                // Every state change redraws the list so the rows follow.
                adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev341420.app413745.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates move the seek bar and elapsed time directly; a missing extra
                // means 0.
                if (seekBar != null) {
                    String timeText;
                    String key = "com.mivorio.dev341420.app413745.extra.SEEK_POSITION";
                    int position = intent.getIntExtra(key, 0);
                    seekBar.setProgress(position);
                    timeText = TimeFormatter.formatTime(position);
                    setCurrentTimeText(timeText);
                }
            } else if ("com.mivorio.dev341420.app413745.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text shows no_track; a stopped service with a real title showing clears
                // the title instead of setting the new text.
                String nowPlaying = intent.getStringExtra("com.mivorio.dev341420.app413745.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev341420.app413745.broadcast.ERROR".equals(action)) {
                String msgName = "com.mivorio.dev341420.app413745.extra.ERROR_MESSAGE";
                String message = intent.getStringExtra(msgName);
                // Error messages replace the title; a missing message changes nothing.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reconciles cache records with the rows on a background thread. activity must be assigned
     * before execute, since it is dereferenced without a check.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio146364 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean updated = false;
            // Nothing is done without a playlist or a bound cache service. The two network policy
            // checks decide whether cached files may be used and whether queued downloads may
            // start.
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean cachingAllowed = NetworkPolicy.isCacheReadable();
                boolean queuedAllowed = NetworkPolicy.isAutoDownloadAllowed();
                if (activity.audioService != null) {
                    boolean playingCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // currentTrack is AudioItem.empty() when the service plays another list;
                    // currentPlaying is then always combined with playingCurrent, which is false,
                    // so no row gets a live state below.
                    AudioItem currentTrack = playingCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean currentPlaying = item.isSameAs(currentTrack);
                            if (activity.audioCacheService.isCached(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A pinned record loses its pin once caching is disallowed or its
                                // file is gone; a downloaded unpinned record is pinned if the file
                                // is usable, otherwise reset to NONE.
                                if (cacheItem.pinned) {
                                    if (!(cachingAllowed && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setPinned(uri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingAllowed && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setPinned(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued remote non-stream items are downloaded when policy
                                // allows; a record still marked playing or streaming for a row
                                // that is not the service's current one is set to STOPPED.
                                if (queuedAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadWithAutoplay(item.uri, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) &&
                                        (!playingCurrent || !currentPlaying)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }

                            // The current row's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; in any other state it is left
                            // alone.
                            if (playingCurrent && currentPlaying) {
                                CacheItem.CacheState stateToSet;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        stateToSet = CacheItem.CacheState.STREAMING;
                                    } else {
                                        stateToSet = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    stateToSet = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setStatus(uri, stateToSet);
                                updated = true;
                            }
                        }
                    }
                } else {
                    // Without the service only the pin rules run: pinned records with a usable
                    // file and unpinned ones not DOWNLOADED are skipped, and every other cached
                    // record changes.
                    int count = activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isCached(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.pinned) {
                                    if (cachingAllowed && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setPinned(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cachingAllowed && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setPinned(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                updated = true;
                            }
                        }
                    }
                }
            }
            return updated;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Redraws the list once, after the background work, if any record changed and the task
            // was not cancelled.
            Boolean updated = (Boolean) result;
            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Receives both ringtone outcomes and takes no action on either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev341420.app413745.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev341420.app413745.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do
            }
        }
    }

    /**
     * Handles the manager's answers: a loaded or expanded list replaces the local one and is
     * reconciled with the service, a failed load starts an expansion, and an expansion error hides
     * the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev341420.app413745.Audio146364.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the local list is replaced: the service gets the new list
                // afterwards if it had none or held the old local one.
                boolean mustRestartAudioService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // The stored modes override whatever the loaded list carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio146364_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist runs before refreshPlaylistAdapter, whose auto-play
                    // check compares against the service's list.
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
                    updateShuffleIndicator(oldShuffleMode);
                    Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                    updateRepeatIndicator(oldRepeatMode);
                    // A loaded list is saved straight back through the manager.
                    savePlaylist();
                    if (mustRestartAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    // Controls redraw, and a service paused on this list resumes blinking.
                    refreshPlayerUi();
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev341420.app413745.Audio146364.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file: the list is rebuilt from the arrays instead.
                expandPlaylist();
            } else if ("com.mivorio.dev341420.app413745.Audio146364.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same replacement as for a loaded list, without the save, since the expansion was
                // asked to save itself.
                boolean mustRestartAudioService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio146364_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
                    updateShuffleIndicator(oldShuffleMode);
                    Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                    updateRepeatIndicator(oldRepeatMode);
                    if (mustRestartAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }

                // The spinner goes away even when no list was delivered.
                hideRefreshMenu();
            } else if ("com.mivorio.dev341420.app413745.Audio146364.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev341420.app413745.Audio146364.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expansion error hides the spinner; a status name that matches no
                // PlaylistStatus constant makes valueOf throw.
                String statusName = intent.getStringExtra("com.mivorio.dev341420.app413745.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshMenu();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }
}
