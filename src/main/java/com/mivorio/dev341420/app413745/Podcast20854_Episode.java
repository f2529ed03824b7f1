/*
 * Shows one episode of a podcast playlist and controls its playback and offline caching through
 * two bound services, AudioService for playback and AudioCacheService for downloads, saved
 * positions and cache states. onStart loads the playlist, shows the track, binds both services and
 * registers three local broadcast receivers; onStop saves the cache, unbinds and unregisters them,
 * so the service fields are null outside that window and code guards them. User actions from the
 * play and pause buttons, context menu and toolbar reach the services as direct calls or intents.
 * The services answer with broadcasts, and the receivers act on them only when they concern the
 * displayed file. Those broadcasts drive the status text, seek bar, buttons and menu visibility.
 * playlist and trackIndex are the shared state that getCurrentFile and most helpers read.
 */
package com.mivorio.dev341420.app413745;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

public class Podcast20854_Episode extends MivorioActivity {
    /**
     * Stays -1 until onCreate resolves it from the activity name through
     * ResourceUtil.getActivityId; showTrack later passes it to ResourceUtil.getActivityName.
     */
    int analyticsId = -1;

    /**
     * Compile-time switch checked together with canDownload before the download entries are added
     * to the context menu, and before download items are shown in onPrepareOptionsMenu.
     */
    private static final boolean downloadEnabled = true;
    /**
     * Null until onStart, onCreate's intent path or onNewIntent loads it from
     * Podcast20854_PlaylistManager. When the bound AudioService already holds an equal playlist,
     * this field is replaced by the service's own instance, so later getCurrentIndex calls follow
     * the service.
     */
    private Playlist playlist;
    /**
     * Obtained in onCreate; the three receivers below are registered with it in onStart and
     * removed in onStop.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver field is non-null exactly while that receiver is registered. onStart registers
     * only when the field is null, and onStop unregisters and nulls it, so a second onStart cannot
     * register twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;

    // index of the displayed track, saved in the instance state
    private int trackIndex = -1;
    /**
     * Set in onCreateOptionsMenu and null before the toolbar menu is inflated, so
     * updateGotoTrackItem and onPrepareOptionsMenu skip it until then.
     */
    private MenuItem goToCurrentTrackItem;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable
     * queries it.
     */
    private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();
    /**
     * Not changed anywhere in this class; onCreateOptionsMenu pins the share item when it is true
     * and removes the item when it is false.
     */
    private boolean showShareOption = true;
    // used in buffering status message
    private TextView statusText;
    // download progress
    private ProgressBar downloadProgress;
    // seekbar
    private SeekBar seekBar;
    /**
     * Found lazily by setCurrentTimeText. startBlink does nothing while this is still null, so
     * blinking begins only after some time text has been set.
     */
    private TextView timeCurrentText;
    private TextView timeTotalText;
    // audio service
    private AudioService audioService;
    /**
     * serviceBound is true from onServiceConnected until onStop or a disconnect. serviceBinding is
     * set when bindService is requested, so onStart does not issue a second bind while the first
     * connection is pending.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    // audio cache service
    private AudioCacheService audioCacheService;
    /**
     * Same pairing as serviceBound and serviceBinding, for the AudioCacheService connection.
     */
    private boolean audioCacheBound;
    private boolean audioCacheBinding;
    // toolbar menu items
    private MenuItem downloadItem;
    /**
     * These are the toolbar items captured in onCreateOptionsMenu. updateMenuItems and
     * onPrepareOptionsMenu toggle their visibility from the cache state of the displayed file.
     */
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    // default play mode
    private PlayerType playbackMode = PlayerType.STREAM;
    // handler for delayed status updates
    private final Handler handler = new Handler();
    // play and pause buttons and views
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    /**
     * Initial tint, replaced when onCreate calls applyToolbarColor(-1) and the theme yields a
     * primary color, and again whenever onToolbarSwatchReady passes a title color.
     */
    private int tintColor = 0xDFFFFFFF;

    // click listeners
    private PlayClickListener playClickListener = new PlayClickListener();
    /**
     * Both listeners are created once and reused. updatePlaybackButtons moves one or the other
     * onto the buttons container, so tapping it pauses while playing and plays otherwise.
     */
    private PauseClickListener pauseClickListener = new PauseClickListener();

    // time blink toggle
    private boolean timeBlinkVisible;
    /**
     * Each tick applies the current timeBlinkVisible value and then flips it, so the current-time
     * text alternates between visible and invisible. startBlink forces the text visible when
     * blinking begins, and the timer is stopped on pause so the time stays steady.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentText != null) {
                timeCurrentText.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });
    /**
     * Holds the last swatch color passed to onToolbarSwatchReady; it is used to paint the music
     * controls and episode header backgrounds.
     */
    private int toolbarSwatchColor;
    /**
     * Polls the service once per second and moves the seek bar only when the service holds this
     * playlist and is on the displayed track. A position of 0 or less is shown as 0:00. It reposts
     * itself only while the service is playing, so a pause, a stop or a null service after onStop
     * ends the loop, and updateSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                boolean isPlaylistActive = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                boolean isThisTrack = isPlaylistActive && audioService.currentTrackIndex == trackIndex;
                if (isThisTrack) {
                    int pos = audioService.getPosition();
                    if (pos > 0) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.formatTime(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                // The repost depends only on the service playing, not on the track, so while
                // another track of the service plays the loop keeps running without touching this
                // seek bar.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * The seek bar is looked up on demand because onStop clears the field; later calls find the
     * view again.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Prefers the cache's own state and returns the caller's fallback only when the cache is
     * unbound or reports NONE. For example, syncWithService passes PLAYING, but for a downloaded
     * file the cache may report DOWNLOADED and that is what gets shown.
     */
    private CacheItem.CacheState resolveStatus(String file, CacheItem.CacheState fallback) {
        CacheItem.CacheState status = audioCacheService != null
                ? audioCacheService.getStatus(file)
                : CacheItem.CacheState.NONE;
        // If the cache doesn't know about this file yet (None state) or
        // audioCacheService is not available, fall back to the given status.
        if (status != CacheItem.CacheState.NONE) {
            return status;
        }
        return fallback;
    }

    /**
     * A color of -1 means no explicit color: the primary color of the toolbar theme overlay is
     * used, and if the theme attribute resolves to 0 the previous tintColor is kept. Any other
     * value becomes the tint directly. The tint is applied to the play and pause icons and to the
     * time, status, track and date texts.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int themeAttr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeAttr != 0) {
                tintColor = ThemeUtils.getPrimaryColor(ThemeUtils.wrapTheme(this, themeAttr));
            }
        } else {
            tintColor = color;
        }
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            // SRC_IN keeps the icon's shape, taken from its alpha, and fills it with the tint
            // color.
            playImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(tintColor);
        }
        TextView status = (TextView) findViewById(R.id.status_text);
        if (status != null) {
            status.setTextColor(tintColor);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(tintColor);
        }
        TextView track = (TextView) findViewById(R.id.track_text);
        if (track != null) {
            track.setTextColor(tintColor);
        }
        TextView dateView = (TextView) findViewById(R.id.date_text);
        if (dateView != null) {
            dateView.setTextColor(tintColor);
        }
    }
    
    /**
     * Starting the service before binding lets it keep playing after onStop unbinds. Only an
     * unbound activity binds here; an already bound one refreshes the seek bar and buttons right
     * away, because no onServiceConnected call will follow.
     */
    private void startAndBindService(Intent intent) {
        startService(intent);
        // Always ensure we are bound to the AudioService. If not bound, bind now.
        if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        } else {
            // already bound — make sure we reflect current service state in UI
            updateSeekBar();
        }
    }

    /**
     * Adds an item with group 0 and order 0 unless an item with that id already exists, so the
     * same id is never listed twice.
     */
    private static void addMenuItem(ContextMenu menu, int id, int titleResId) {
        if (menu.findItem(id) == null) {
            menu.add(0, id, 0, titleResId);
        }
    }

    /**
     * STOPPED and READY clear the text so idle tracks show no status; every other state shows its
     * localized label from getLabel.
     */
    private void setStatusText(CacheItem.CacheState status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (status == CacheItem.CacheState.STOPPED
                    || status == CacheItem.CacheState.READY) {
                // Hide status text for stopped and ready states
                statusText.setText("");
            } else {
                String statusDescription = status.getLabel(this);
                statusText.setText(statusDescription);
            }
        }
    }

    /**
     * Does nothing unless a playlist is loaded and trackIndex is valid. Local files, assets,
     * downloaded remote files and remote files in STREAM mode are sent to AudioService with a PLAY
     * intent. A remote file that is not downloaded and not in STREAM mode is queued with
     * AudioCacheService for download with autoplay, and nothing plays yet. Items that match none
     * of these branches start nothing.
     */
    private void startPlayback(PlayerType mode) {
        // Start or resume playback
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            // The playlist, player type 2 and cache use are pushed into a bound service before the
            // PLAY intent is sent, so the service resolves TRACK_INDEX against this playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setUseCache(true);
            }
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                if (audioItem.isLocalFile() || audioItem.isAsset()) {
                    // SEEK_TO carries the seek bar progress in milliseconds, and the same value is
                    // stored with setProgress2 so the cache remembers it. For example, a bar at
                    // 90000 asks for playback from 1:30.
                    Intent intent = new Intent("com.mivorio.dev341420.app413745.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev341420.app413745.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev341420.app413745.extra.PLAYER_TYPE", 2);
                    int seek = getSeekPosition();
                    intent.putExtra("com.mivorio.dev341420.app413745.extra.SEEK_TO", seek);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress2(audioItem.uri, seek);
                    }
                    setStatusText(CacheItem.CacheState.PLAYING);
                    startAndBindService(intent);
                } else if (!audioItem.isStream() && audioItem.isRemote()) {
                    // Allow both DOWNLOAD and STREAM modes
                    if (audioCacheService != null) {
                        if (audioCacheService.isDownloaded(audioItem.uri)) {
                            Intent intent = new Intent("com.mivorio.dev341420.app413745.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("com.mivorio.dev341420.app413745.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.mivorio.dev341420.app413745.extra.PLAYER_TYPE", 2);
                            int seek = getSeekPosition();
                            intent.putExtra("com.mivorio.dev341420.app413745.extra.SEEK_TO", seek);
                            audioCacheService.setProgress2(audioItem.uri, seek);
                            // Only show STREAMING if we are actively streaming this file
                            CacheItem.CacheState playState = (audioService != null &&
                                    isCurrentFile(audioService.getCurrentItem().uri) &&
                                    audioService.isStreaming()) ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                            setStatusText(playState);
                            startAndBindService(intent);
                        } else if (mode == PlayerType.STREAM) {
                            // Not downloaded, and streaming was requested
                            Intent intent = new Intent("com.mivorio.dev341420.app413745.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("com.mivorio.dev341420.app413745.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.mivorio.dev341420.app413745.extra.PLAYER_TYPE", 2);
                            int seek = getSeekPosition();
                            intent.putExtra("com.mivorio.dev341420.app413745.extra.SEEK_TO", seek);
                            audioCacheService.setProgress2(audioItem.uri, seek);
                            // Only show PLAYING if downloading/downloaded, otherwise STREAMING
                            CacheItem.CacheState playState = (audioService != null &&
                                    isCurrentFile(audioService.getCurrentItem().uri) &&
                                    audioService.isLocalPlayback()) ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING;
                            setStatusText(playState);
                            startAndBindService(intent);
                        } else {
                            // Not downloaded, and user requested cache/download
                            if (canDownload(audioItem.uri)) {
                                // Reached only when canDownload allows it, so a file that is
                                // already queued, downloading, downloaded or playing starts
                                // nothing. An empty or null uri is skipped silently. Missing
                                // external storage and a refused download each show a long toast,
                                // and the current seek position is stored first so autoplay can
                                // resume from it.
                                String streamUri = audioItem.uri;
                                if (streamUri != null && streamUri.length() > 0) {
                                    if (NetworkPolicy.isStorageAvailable()) {
                                        audioCacheService.setProgress2(audioItem.uri, getSeekPosition());
                                        boolean started = audioCacheService.downloadWithAutoplay(streamUri, true);
                                        if (!started) {
                                            Toast.makeText(this,
                                                    R.string.error_unable_to_start_download,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    } else {
                                        Toast.makeText(this,
                                                R.string.error_external_storage_not_available,
                                                Toast.LENGTH_LONG).show();
                                    }
                                }
                                // Do not start streaming
                            }
                        }
                    } else {
                        // A remote file can neither be checked for a download nor queued without
                        // the cache service, so the user gets an error toast instead.
                        Toast.makeText(this,
                                R.string.error_unable_to_access_cache,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }
    
    /**
     * Views are looked up once and kept. Exactly one of play and pause is visible at a time, and
     * the container's click listener is swapped to match the visible button.
     */
    private void updatePlaybackButtons(boolean isPlaying) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }
    
    /**
     * An unbound cache returns false. Otherwise download is refused only for QUEUED, DOWNLOADING,
     * DOWNLOADED and PLAYING, so states such as NONE, PAUSED, CANCELLED or ERROR allow it.
     */
    private boolean canDownload(String file) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheState status = audioCacheService.getStatus(file);
        return status != CacheItem.CacheState.QUEUED && status != CacheItem.CacheState.DOWNLOADING
                && status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING;
    }
    
    /**
     * Displays the item at itemTrackIndex and makes it the displayed track. If the playlist is
     * null or the index yields no item, nothing changes, trackIndex included. After filling the
     * texts it refreshes status, download progress, seek position, duration and menus, and syncs
     * with the service.
     */
    private void showTrack(int itemTrackIndex) {
        String itemDescription;
        String itemDateDescription;
        // display the specified track
        if(playlist != null) {
            AudioItem item = playlist.getItem(itemTrackIndex);
            if(item != null) {
                trackIndex = itemTrackIndex;
                String itemTitle = item.title;
                itemDescription = item.description;
                itemDateDescription = "";
                if (item.date != null && item.date.length() > 0) {
                    Date date = DateParser.parse(item.date);
                    Date now = new Date();
                    if (date != null) {
                        // A parsable date is shown relative to now with minute resolution and
                        // abbreviated units and month. A date the parser rejects is shown as the
                        // raw string.
                        itemDateDescription = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        itemDateDescription = item.date;
                    }
                }
                
                final String trackDescription;
                TextView artistText;
                TextView titleText = (TextView) findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(itemTitle);
                }
                TextView trackText = (TextView) findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null) {
                    // The position is one-based. Index 0 in a 12-item playlist passes 1 and 12 to
                    // the x_of_y string.
                    trackDescription = getString(R.string.x_of_y,
                            (trackIndex + 1), playlist.size());
                    if (trackText != null) {
                        trackText.setText(trackDescription);
                        trackText.setVisibility(View.VISIBLE);
                    }
                } else if (trackText != null) {
                    trackText.setVisibility(View.GONE);
                }
                TextView dateText = (TextView) findViewById(R.id.date_text);
                if (itemDateDescription != null && itemDateDescription.length() > 0) {
                    if (dateText != null) {
                        dateText.setText(itemDateDescription);
                        dateText.setVisibility(View.VISIBLE);
                    }
                } else if (dateText != null) {
                    dateText.setVisibility(View.GONE);
                }
                TextView descriptionText = (TextView) findViewById(R.id.description_text);
                if (descriptionText != null) {
                    if (itemDescription == null) {
                        itemDescription = getString(R.string.no_description);
                    }
                    descriptionText.setText(itemDescription);
                }
                TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                artistText = (TextView) findViewById(R.id.artist_text);
                String itemArtist = "";
                // With itemArtist set to the empty string, the else branch runs and the artist
                // heading, line and text are hidden.
                if (itemArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(itemArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }

                // The cache status is set first. The download progress bar is hidden unless this
                // file is downloading, and a positive saved position is restored onto the seek
                // bar.
                updateStatus(item.uri);
                if (getCacheStatus(item.uri) != CacheItem.CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }
                restoreSeekPosition(item.uri);

                // A duration of 0 or less leaves the previous maximum and total text unchanged. A
                // 1800 gives a total of 30:00 via formatDuration and a seek bar maximum of
                // 1,800,000.
                if (item.duration > 0) {
                    setTotalTimeText(TimeFormatter.formatDuration(item.duration));
                    if (getSeekBar() != null) {
                        // Seekbar progress is in milliseconds; audio duration is in seconds.
                        seekBar.setMax(item.duration * 1000);
                    }
                }
                
                // syncWithService runs last so that a live playback state from the service
                // overrides the cached status that updateStatus wrote above.
                updateGotoTrackItem();
                updateMenuItems();
                
                syncWithService();

                getActivityTitleForAnalytics();
                String activity = "Podcast (" + ResourceUtil.getActivityName(this, analyticsId) + ")";
            }
        }
    }

    /**
     * True only when the service is bound and holds the same playlist as this screen, whatever
     * track or state it is in.
     */
    private boolean isPlaylistActive()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }
    
    private boolean isDownloading(String file) {
        if (audioCacheService == null) {
            return false;
        }
        return audioCacheService.getStatus(file) == CacheItem.CacheState.DOWNLOADING;
    }
    
    /**
     * Compares against the playlist's own current index, not the service's currentTrackIndex used
     * by isCurrentTrackPlaying.
     */
    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }
    
    /**
     * Used for the cancel entries, which apply both before a download starts (QUEUED) and while it
     * runs (DOWNLOADING).
     */
    private boolean isQueuedOrDownloading(String file) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheState status = audioCacheService.getStatus(file);
        return status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING;
    }
    
    /**
     * True whenever the service holds this playlist at the displayed index, whether playing,
     * paused or stopped; callers that need the actual playing state also check isPlaying or
     * isPaused.
     */
    private boolean isCurrentTrackPlaying() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist())
                && audioService.currentTrackIndex == trackIndex;
    }
    
    /**
     * Handles the AudioService binding. If the binder yields no service the connection is ignored
     * and serviceBound stays false. Otherwise the seek bar is refreshed and the activity's
     * playlist is reconciled with the service's. With no playlist of its own, it adopts the
     * service's playlist when that playlist belongs to this activity.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            if(audioService == null) {
                return;
            }
            serviceBound = true;
            // update seek bar
            updateSeekBar();
            if (playlist != null) {
                // merge playlists if they are the same
                Playlist service_playlist = audioService.getPlaylist();
                // A null or empty service playlist, or a different one that is not preparing,
                // playing or paused, is replaced by this activity's playlist. An equal playlist is
                // adopted from the service. A different playlist in active use is left untouched,
                // so opening this screen never interrupts other playback.
                int service_playlistCount = service_playlist != null ? service_playlist.size() : 0;
                if ((service_playlist == null) || (service_playlistCount == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else if (playlist.isSamePlaylist(service_playlist)) {
                    // Taking the service's instance means the current index and playback state
                    // read later come from the object the service updates.
                    playlist = service_playlist;
                } else {
                    // Do not overwrite a different active playlist
                    if (service_playlist.playbackState != AudioService.PlaybackState.Preparing
                            && service_playlist.playbackState != AudioService.PlaybackState.Playing
                            && service_playlist.playbackState != AudioService.PlaybackState.Paused) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }
                // update menu items
                supportInvalidateOptionsMenu();
                // update status and download progress
                if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.playbackState == AudioService.PlaybackState.Paused) {
                    AudioItem item = playlist.getCurrentItem();
                    if (item != null && item.isSameAs(audioService.getCurrentItem())) {
                        stopBlink();
                    }
                }
            } else {
                // no playlist specified - load default
                Playlist service_playlist = audioService.getPlaylist();
                // Adopts the service's playlist only for player type 2 and only when its className
                // equals this class's name or this class's name contains its id. Otherwise the
                // screen stays empty rather than showing another activity's episode.
                if (service_playlist != null && service_playlist.size() > 0) {
                    // Ensure this service playlist belongs to this activity before showing UI
                    if (audioService.getPlayerType() == 2) {
                        String className2 = getClass().getName();
                        if (className2.equals(service_playlist.className) || className2.contains(service_playlist.id)) {
                            playlist = service_playlist;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        // Only the reference and bound flag are cleared; onStop resets serviceBinding.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
            audioService = null;
        }
    };
    
    /**
     * Handles the AudioCacheService binding. It selects the shared cache and merges this podcast's
     * cache file, then shows the displayed track's cached status and menus.
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            audioCacheBound = true;
            // load the cache data
            if (audioCacheService != null) {
                // The active cache is chosen before this podcast's cache file is merged into it,
                // so the merge lands in audio_cache.dat.
                audioCacheService.setActiveCache("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast20854_cache.dat");

                if (playlist != null) {
                    // get status for the current track
                    AudioItem item = playlist.getItem(trackIndex); 
                    if (item != null) {
                        updateStatus(item.uri);
                        // synchronize with audio service if the current track is being played
                        boolean restoreSeekBar = true;
                        // When the service is on this playlist and track, its live position,
                        // applied by updateSeekBar, takes precedence, so the saved position is not
                        // restored over it.
                        if (audioService != null) {
                            if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                                if (audioService.currentTrackIndex == trackIndex) {
                                    restoreSeekBar = false;
                                }                              
                            }
                        }
                        // restore saved position, if necessary
                        if (restoreSeekBar) {
                            restoreSeekPosition(item.uri);
                        }
                    }
                    // update the menu items in the toolbar menu with the correct visibility
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            audioCacheBound = false;
            audioCacheService = null;
        }
    };

    /**
     * A null or empty file never matches. That keeps broadcasts without a file from matching the
     * empty string getCurrentFile returns when no track is shown.
     */
    private boolean isCurrentFile(String file)
    {
        return file != null && file.length() > 0 && file.equals(getCurrentFile());        
    }
    
    /**
     * Reports NONE while the cache service is unbound, so callers treat an unknown file and an
     * unbound cache alike.
     */
    private CacheItem.CacheState getCacheStatus(String file) {
        return audioCacheService != null ? audioCacheService.getStatus(file) : CacheItem.CacheState.NONE;
    }

    private void pausePlayback() {
        // Pause if the current track is playing
        boolean isCurrentTrack = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
        // A no-op unless the service is on this playlist at the displayed index. The cache is
        // marked PAUSED before the PAUSE intent goes to the service through startService rather
        // than the binder.
        if (isCurrentTrack) {
            if (audioCacheService != null) {
                audioCacheService.setStatus(getCurrentFile(), CacheItem.CacheState.PAUSED);
            }
            // send a pause intent to the audio service
            Intent intent = new Intent("com.mivorio.dev341420.app413745.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }
    
    /**
     * Returns the seek bar progress in milliseconds, or 0 when the view is missing, so playback
     * and downloads then start from the beginning.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        } else {
            return 0;
        }
    }
    
    /**
     * Unlike setStatusText, shows arbitrary text such as buffering, download progress or error
     * messages.
     */
    private void setStatusMessage(String message) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(message);
        }
    }
    
    /**
     * Returns the uri of the displayed item, or the empty string when there is no playlist or
     * item; the broadcast filters compare against this value.
     */
    private String getCurrentFile() {
        String file = "";
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if(item != null) {
                file = item.uri;
            }
        }
        return file;
    }
    
    /**
     * With the cache unbound nothing changes, so the previous status text stays on screen.
     */
    private void updateStatus(String file) {
        if (audioCacheService != null) {
            CacheItem.CacheState status = audioCacheService.getStatus(file);
            setStatusText(status);
        }
    }
    
    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }        
    }
    
    /**
     * Only a positive saved position is applied. For example, a saved 125000 moves the bar to
     * 125000 and sets the time text from formatTime. A saved 0 or less leaves the bar where it is.
     */
    private void restoreSeekPosition(String file) {
        if (audioCacheService != null) {
            int savedPosition = audioCacheService.getProgress(file);
            if (savedPosition > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(savedPosition);
                    setCurrentTimeText(TimeFormatter.formatTime(savedPosition));
                }                                    
            }
        }
    }
    
    private void updateGotoTrackItem() {
        // show or hide go to current track option
        if (goToCurrentTrackItem != null) {
            // Offered only while the service plays this playlist and its current index differs
            // from the displayed one. The menu is invalidated only when visibility actually
            // changes, which avoids a redraw on every call.
            boolean newVisible = audioService != null && trackIndex != -1 && isPlaylistActive() && !isCurrentTrack();
            boolean currentVisible = goToCurrentTrackItem.isVisible();
            if (currentVisible != newVisible) {
                goToCurrentTrackItem.setVisible(newVisible);
                // redraw toolbar menu if the visibility changes
                supportInvalidateOptionsMenu();
            }
        }
    }
    
    private void setTotalTimeText(String text) {
        if (timeTotalText == null) {
            timeTotalText = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalText != null) {
            timeTotalText.setText(text);
        }        
    }
    
    /**
     * Shows download for a remote, not yet downloaded file whose state allows downloading, and
     * cancel while it is DOWNLOADING. Delete is shown for a remote file that is downloaded. With
     * the cache unbound or no playlist, all three are hidden.
     */
    private void updateMenuItems() {
        boolean invalidate = false;
        if (audioCacheService != null && playlist != null) {
            String file = getCurrentFile();
            // check if file can be downloaded and isn't already downloaded
            AudioItem audioItem = playlist.getItem(trackIndex);
            boolean canDownload = audioItem != null && audioItem.isRemote() && !audioCacheService.isDownloaded(file);
            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                boolean downloadVisible = canDownload && canDownload(file);
                if (visible != downloadVisible) {
                    downloadItem.setVisible(downloadVisible);
                    invalidate = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                // Here cancel depends on DOWNLOADING only, while onPrepareOptionsMenu also shows
                // it for QUEUED, so the two can disagree until the next menu preparation.
                boolean cancelVisible = canDownload && isDownloading(file);
                if (visible != cancelVisible) {
                    cancelDownloadItem.setVisible(cancelVisible);
                    invalidate = true;
                }
            }
            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                boolean deleteVisible = audioItem != null && audioItem.isRemote() && audioCacheService.isDownloaded(getCurrentFile());
                if (visible != deleteVisible) {
                    deleteItem.setVisible(deleteVisible);
                    invalidate = true;                
                }
            }
        } else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                invalidate = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                invalidate = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                invalidate = true;
            }
        }
        // One invalidation covers all three changes, and the menu is not redrawn when none
        // changed.
        if (invalidate) supportInvalidateOptionsMenu();        
    }
    
    private void setCurrentTimeText(String text)
    {
        if (timeCurrentText == null) {
            timeCurrentText = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentText != null) {
            timeCurrentText.setText(text);
        }
    }
    
    /**
     * Maps the service's playback state onto the buttons, blink, seek bar and status for a bound
     * service; without one nothing happens. The same mapping is repeated in AudioServiceReceiver
     * for STATE_CHANGED, so changes to one should be mirrored in the other.
     */
    private void syncWithService() {
        if(audioService != null)
        {
            updatePlaybackButtons(audioService.isPlaying());
            AudioService.PlaybackState state = audioService.getPlaybackState();            
            // Map the service's playback state to the status shown in the UI
            if (state == AudioService.PlaybackState.Playing) {
                // While playing, the seek bar follows the service, blinking runs and the status
                // prefers the cache state over PLAYING. Paused stops blinking and shows PAUSED.
                updateSeekBar();
                startBlink();
                CacheItem.CacheState syncState = resolveStatus(getCurrentFile(), CacheItem.CacheState.PLAYING);
                setStatusText(syncState);
            } else if (state == AudioService.PlaybackState.Paused) {
                stopBlink();
                setStatusText(CacheItem.CacheState.PAUSED);
            } else if (state == AudioService.PlaybackState.Stopped) {
                resetSeekBar();
                startBlink();
                CacheItem.CacheState syncState = resolveStatus(getCurrentFile(), CacheItem.CacheState.STOPPED);
                setStatusText(syncState);
            } else if (state == AudioService.PlaybackState.Preparing) {
                startBlink();
                // Preparing shows the buffering message only for remote items not in the cache. An
                // unbound cache counts as not downloaded.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isRemote()) {
                        if (audioCacheService == null || !audioCacheService.isDownloaded(item.uri)) {
                            // Only display buffering for items that aren't downloaded
                            setStatusMessage(getString(R.string.buffering));
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Puts the seek bar and the time text back to the start; the total time is left as it was.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    } 

    /**
     * Looks up the seek bar again and does nothing without a bound service. When the service is
     * prepared on this track, the bar takes the service's duration and position, and polling
     * starts if it is playing. Otherwise the bar shows the saved cache position. A fresh change
     * listener is installed each time, and the buttons show pause only while this track plays.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            // update seek bar with the total duration
            boolean isPlaylistActive = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
            boolean isThisTrack = isPlaylistActive && audioService.currentTrackIndex == trackIndex;

            if (audioService.isPrepared() && isThisTrack) {
                seekBar.setMax(audioService.getDuration());
                int pos = audioService.getPosition();
                if (pos > 0) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.formatTime(pos));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                // set the total time text
                int total = audioService.getDuration();
                setTotalTimeText(total > 0 ? TimeFormatter.formatTime(total) : "0:00");
                // start the timer to update the seek bar
                if (audioService.isPlaying()) {
                    // This schedules progressUpdater, which repeats once per second until playback
                    // stops.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                AudioItem audioItem = playlist != null ? playlist.getItem(trackIndex) : null;
                // restore saved progress from cache service when not active
                if (audioCacheService != null && audioItem != null) {
                    int savedPosition = audioCacheService.getProgress(audioItem.uri);
                    if (savedPosition > 0) {
                        seekBar.setProgress(savedPosition);
                        setCurrentTimeText(TimeFormatter.formatTime(savedPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                } else {
                    // Without the cache or an item, only the bar is reset; the time text keeps
                    // whatever it showed.
                    seekBar.setProgress(0);
                }
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags act. The service seeks only when it is on this track, but
                    // the time text and saved cache position are updated for any track. A drag on
                    // an idle track therefore sets where the next startPlayback begins.
                    if (fromUser && audioService != null) {
                        boolean isPlaylistActive = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isThisTrack = isPlaylistActive && audioService.currentTrackIndex == trackIndex;
                        if (isThisTrack) {
                            audioService.seekTo(progress);
                        }
                        // Always update UI for seek preview
                        setCurrentTimeText(TimeFormatter.formatTime(progress));
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(getCurrentFile(), progress);
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            // update playback buttons
            updatePlaybackButtons(audioService.isPlaying() && isThisTrack);
        }
    }

    private void stopBlink() {
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
    }

    private void startBlink() {
        // Blinking needs the time text view, which only setCurrentTimeText looks up; until then
        // the call does nothing.
        if (blinkTimer != null && timeCurrentText != null) {
            blinkTimer.start();
            timeCurrentText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Receives playback broadcasts from AudioService through the local broadcast manager while the
     * activity is started. It reacts to state changes, position updates, track changes and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A state change is applied only for player type 2 when the broadcast item equals the
            // playlist's current item and that index is the one displayed. Anything else resets
            // this screen to an idle display.
            if ("com.mivorio.dev341420.app413745.broadcast.STATE_CHANGED".equals(action)) {
                String networkPolicy = intent.getStringExtra("com.mivorio.dev341420.app413745.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev341420.app413745.extra.PLAYER_TYPE", 0);
                AudioItem item = intent.getParcelableExtra("com.mivorio.dev341420.app413745.extra.CURRENT_ITEM");
                // only update for this activity's current track
                if (playerType == 2 && (playlist != null) && (item != null) && playlist.getCurrentIndex() == trackIndex &&
                    item.isSameAs(playlist.getCurrentItem()))
                {
                    // The STATE extra must be a constant name of PlaybackState; Enum.valueOf
                    // throws on an unknown name and on null.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(networkPolicy);
                    updatePlaybackButtons(state == AudioService.PlaybackState.Playing);
                    if (state == AudioService.PlaybackState.Playing) {
                        updateSeekBar();
                        startBlink();
                        CacheItem.CacheState syncState = resolveStatus(getCurrentFile(), CacheItem.CacheState.PLAYING);
                        setStatusText(syncState);
                    } else if (state == AudioService.PlaybackState.Paused) {
                        stopBlink();
                        setStatusText(CacheItem.CacheState.PAUSED);
                    } else if (state == AudioService.PlaybackState.Stopped) {
                        resetSeekBar();
                        startBlink();
                        CacheItem.CacheState syncState = resolveStatus(getCurrentFile(), CacheItem.CacheState.STOPPED);
                        setStatusText(syncState);
                    } else if (state == AudioService.PlaybackState.Preparing) {
                        startBlink();
                        if (playlist != null) {
                            item = playlist.getItem(trackIndex);
                            if (item != null && item.isRemote()) {
                                if (audioCacheService == null || !audioCacheService.isDownloaded(item.uri)) {
                                    setStatusMessage(getString(R.string.buffering));
                                }                   
                            }
                        }
                    }
                    // Only a change to Playing can change whether the go-to-current-track item
                    // applies, so the check is skipped for other states.
                    if (AudioService.PlaybackState.valueOf(networkPolicy) == AudioService.PlaybackState.Playing) {
                        // update "go to current track" menu item
                        updateGotoTrackItem();
                    }
                } else {
                    // reset controls for another activity / file
                    resetSeekBar();
                    // The service is busy with another track or activity, so this screen shows a
                    // stopped display with the play button and a blinking time.
                    updatePlaybackButtons(false);
                    startBlink();
                }
            } else if ("com.mivorio.dev341420.app413745.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions are applied only for the displayed file. For example, a SEEK_POSITION
                // of 61000 moves the bar to 61000, sets formatTime's text and is saved in the
                // cache so it survives the activity.
                String uri = intent.getStringExtra("com.mivorio.dev341420.app413745.extra.FILE");
                if (isCurrentFile(uri)) {
                    int pos = intent.getIntExtra("com.mivorio.dev341420.app413745.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.formatTime(pos));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setProgress2(uri, pos);
                    }
                }
            } else if ("com.mivorio.dev341420.app413745.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // nothing to update
            } else if ("com.mivorio.dev341420.app413745.broadcast.TRACK_CHANGED".equals(action)) {
                int newTrackIndex = intent.getIntExtra("com.mivorio.dev341420.app413745.extra.TRACK_INDEX", -1);
                // The service moved to another track of this playlist. Follow it unless that
                // track is already displayed.
                if (newTrackIndex != trackIndex && isPlaylistActive()) {
                    // Follows the service to its new track only when the service holds this
                    // playlist; an index the playlist rejects leaves the screen unchanged inside
                    // showTrack.
                    showTrack(newTrackIndex);
                }
            } else if ("com.mivorio.dev341420.app413745.broadcast.ERROR".equals(action)) {
                // show the error status
                if (audioService != null) {
                    // The error state is shown only while the service is bound.
                    CacheItem.CacheState status = CacheItem.CacheState.ERROR;
                    setStatusText(status);
                }
            }
        }
    }

    /**
     * Receives AudioCacheService broadcasts and updates the status text, progress bar and menus
     * when they refer to the displayed file.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev341420.app413745.AudioCache.broadcast.LOADED".equals(action)) {
                // Only a load of the shared cache or of this podcast's cache file refreshes the
                // menus; other cache files are ignored.
                String filename = intent.getStringExtra("com.mivorio.dev341420.app413745.extra.FILENAME");
                // is this our cache manifest?
                if (filename != null &&
                        (filename.equals("audio_cache.dat") ||
                                filename.equals("Podcast20854_cache.dat"))) {
                    // update menu items
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev341420.app413745.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev341420.app413745.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile()))
                {
                    // update menu items
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev341420.app413745.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev341420.app413745.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev341420.app413745.extra.FROM_URI");
                // Both a finished download and a file that was already cached hide the progress
                // bar, refresh the menus and show DOWNLOADED. The state is then recorded in the
                // cache.
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
                    hideDownloadProgress();
                    updateMenuItems();
                    setStatusText(CacheItem.CacheState.DOWNLOADED);
                    if (uri != null && audioCacheService != null && playlist != null) {
                        // With the audio service on this track, the live player position is stored
                        // together with the DOWNLOADED state. Otherwise position stays -1 and only
                        // the state is written.
                        int position = -1;
                        if (isCurrentTrackPlaying()) {
                            position = audioService.getPosition();
                        }
                        if (position != -1) {
                            // store position and cache state
                            audioCacheService.setProgressAndStatus(uri, position, CacheItem.CacheState.DOWNLOADED);
                        } else {
                            audioCacheService.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
                        }
                    }
                }
            } else if ("com.mivorio.dev341420.app413745.AudioCache.broadcast.DELETED".equals(action)) {
                // The deleted message shows for 4.5 seconds, then is replaced by PLAYING or PAUSED
                // from the service, or by the cache state when the service is idle or unbound. A
                // toast confirms the deletion.
                String uri = intent.getStringExtra("com.mivorio.dev341420.app413745.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
                    setStatusMessage(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The delayed task reads the service fields when it runs, so if
                                // onStop cleared both meanwhile it only refreshes the menus, which
                                // then hides the download items.
                                if (audioService != null) {
                                    if (audioService.isPlaying()) setStatusText(CacheItem.CacheState.PLAYING);
                                    else if (audioService.isPaused()) setStatusText(CacheItem.CacheState.PAUSED);
                                    else if (audioCacheService != null) setStatusText(audioCacheService.getStatus(getCurrentFile()));
                                } else if (audioCacheService != null) setStatusText(audioCacheService.getStatus(getCurrentFile()));
                                // update menu items
                                updateMenuItems();
                            }
                        }, 4500);
                    }
                    Toast.makeText(Podcast20854_Episode.this,
                            context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev341420.app413745.AudioCache.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev341420.app413745.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
                    setStatusText(CacheItem.CacheState.CANCELLED);
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev341420.app413745.AudioCache.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev341420.app413745.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
                    // A non-empty error message from the cache is shown verbatim inside the
                    // error_message format; otherwise the generic ERROR label is used.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev341420.app413745.extra.ERROR_MESSAGE");
                    // update status text with error message
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setStatusText(CacheItem.CacheState.ERROR);
                    }
                    // update menu items
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev341420.app413745.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev341420.app413745.extra.FILE");
                if (file != null && file.length() > 0 && file.equals(getCurrentFile())) {
                    String statusName = intent.getStringExtra("com.mivorio.dev341420.app413745.extra.STATUS");
                    if (statusName != null) {
                        // The STATUS extra must name a CacheState constant; valueOf throws on any
                        // other name.
                        CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusName);
                        setStatusText(status);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Receives progress, cancel and error broadcasts from the file downloader for the displayed
     * file. It updates the status line, progress bar and menus.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev341420.app413745.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev341420.app413745.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile()))
                {
                    // Both extras default to 0. A total of 0 means an unknown size, so only the
                    // byte count is shown and the progress bar is left as it is.
                    long progress = intent.getLongExtra("com.mivorio.dev341420.app413745.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.mivorio.dev341420.app413745.extra.TOTAL_BYTES", 0);
                    // update status with number of bytes downloaded
                    if (total > 0) {
                        String progressText = TimeFormatter.formatProgress(context, progress, total,
                                context.getString(R.string.downloading_x_of_y_bytesize));
                        setStatusMessage(progressText);
                        // update the progress bar
                        int itemProgress = TimeFormatter.toProgressUnits(progress);
                        // Both counts go through toProgressUnits before reaching the bar. The bar
                        // stays visible while progress is below total and is hidden once they
                        // meet, for example 100 of 100.
                        int itemTotal = TimeFormatter.toProgressUnits(total);
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(itemTotal);
                            downloadProgress.setProgress(itemProgress);
                            downloadProgress.setVisibility(itemProgress < itemTotal ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        String progressText = TimeFormatter.formatProgress(context, progress, context.getString(R.string.downloading_x_bytesize));
                        setStatusMessage(progressText);
                    }
                    // update menu items
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev341420.app413745.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev341420.app413745.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
                    setStatusText(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev341420.app413745.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev341420.app413745.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev341420.app413745.extra.ERROR_MESSAGE");
                    // update status text with error message
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setStatusText(CacheItem.CacheState.ERROR);
                    }
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Plays in the mode read from preferences in onStart, so a changed default play mode applies
     * after returning to this screen.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
                startPlayback(playbackMode);
                getActivityTitleForAnalytics();
        }
    }
    
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast20854_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    /**
     * The possible parent activities come from a string array resource rather than being fixed in
     * code.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean isDetailActivity() {
        return true;
    }
    
    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the material style name.
        return navigationHelper.isReachable(this, "material");
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The ids match those added in onCreateContextMenu. They are 11 download and play, 12
        // download, 13 cancel, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind and 19 delete.
        switch (item.getItemId()) {
            case 18:
                // handle skip rewind
                if (isPlaylistActive()) {
                    // Seeks the service to 0 and clears the saved position of the playlist's
                    // current item, which may differ from the displayed one. The visible bar is
                    // reset only when the displayed track is the one the service is on.
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            audioCacheService.setProgress2(audioItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            case 16:
                // handle context menu pause
                if (isCurrentTrackPlaying()) {
                    pausePlayback();
                }
                return true;
            case 17:
                // handle context menu stop
                if (isPlaylistActive()) {
                    // STOP is sent whenever the service holds this playlist, even if it is on
                    // another track of it.
                    Intent intent = new Intent("com.mivorio.dev341420.app413745.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case 11:
                // handle download caching + play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // A fresh request code keeps this PendingIntent distinct from others the
                        // app creates, so its extras are not merged with or replaced by an earlier
                        // one. It is handed over so playback starts when the download completes.
                        int requestCode = RequestCodes.next();
                        PendingIntent playIntent = Podcast20854.buildPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
                        // enqueue or start download with autoplay immediately
                        if (audioCacheService != null) {
                            String uri = getCurrentFile();
                            audioCacheService.startDownload(uri, false, true, playIntent);
                        } else {
                            // With the cache unbound the same request goes as a DOWNLOAD intent
                            // carrying the uri, the autoplay flag and the play PendingIntent.
                            String uri = getCurrentFile();
                            Intent intent = new Intent("com.mivorio.dev341420.app413745.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev341420.app413745.extra.FROM_URI", uri);
                            intent.putExtra("com.mivorio.dev341420.app413745.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev341420.app413745.extra.AUTOPLAY_INTENT", playIntent);
                            startService(intent);
                        }
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            case 12:
                // handle download caching
                if (audioCacheService != null) {
                    String uri = getCurrentFile();
                    // Plain download: autoplay is false on both the direct call and the intent
                    // fallback.
                    audioCacheService.downloadWithAutoplay(uri, false);
                } else {
                    String uri = getCurrentFile();
                    Intent intent = new Intent("com.mivorio.dev341420.app413745.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev341420.app413745.extra.FROM_URI", uri);
                    intent.putExtra("com.mivorio.dev341420.app413745.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case 13:
                // handle cancel audio cache download
                if (audioCacheService != null) {
                    String uri = getCurrentFile();
                    // Cancelling needs the bound cache; unlike download and delete there is no
                    // intent fallback, so with the cache unbound nothing happens.
                    audioCacheService.cancelDownload(uri);
                }
                return true;
            case 19:
                // handle delete cached file
                if (audioCacheService != null) {
                    String uri = getCurrentFile();
                    audioCacheService.deleteCache(uri);
                } else {
                    Intent intent = new Intent("com.mivorio.dev341420.app413745.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    String uri = getCurrentFile();
                    intent.putExtra("com.mivorio.dev341420.app413745.extra.FROM_URI", uri);
                    startService(intent);
                }
                return true;
            // Streams regardless of the default mode, while play below uses the preferred mode.
            case 14:
                // handle context menu stream
                startPlayback(PlayerType.STREAM);
                getActivityTitleForAnalytics();
                return true;
            case 15:
                // handle context menu play
                startPlayback(playbackMode);
                getActivityTitleForAnalytics();
                return true;
        }
        return super.onContextItemSelected(item);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast20854_activity_title);
        // inflate the music controls
        ViewStub linearMusicControlsInclude = (ViewStub) findViewById(R.id.music_controls);
        // The episode controls layout is inflated into the stub. The inflated id of -1,
        // View.NO_ID, lets the inflated root keep its own id, and the stub is hidden if inflation
        // returns null.
        if (linearMusicControlsInclude != null) {
            linearMusicControlsInclude.setLayoutResource(R.layout.episode_controls);
            linearMusicControlsInclude.setInflatedId(-1);
            if (linearMusicControlsInclude.inflate() == null) {
                linearMusicControlsInclude.setVisibility(View.GONE);
            }
        }
        // set up play button
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        // Registering the play, pause and container views for a context menu makes a long press on
        // any of them open the menu built in onCreateContextMenu.
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        // set up pause button
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }
        if (analyticsId == -1) analyticsId = ResourceUtil.getActivityId(this, "com.mivorio.dev341420.app413745.Podcast20854");

        // restore app state
        if (savedInstanceState != null) {
            // restore state from savedInstanceState
            trackIndex = savedInstanceState.getInt("Track");
            // The restored index is also used by onStart, which shows that track once the playlist
            // is loaded.
            if (playlist != null) {
                // restore track
                if (trackIndex != -1) showTrack(trackIndex);    
            }
        }        
        // load track from intent if it wasn't included in a saved instance state
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int intentTrack = intent.getIntExtra("TRACK_INDEX", -1);
                // The playlist is reloaded from the manager before the intent's index is shown, so
                // the index refers to that list.
                playlist = Podcast20854_PlaylistManager.getLoadedPlaylist();
                showTrack(intentTrack);
            }
        }
        AdLoader.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        // Hardware volume keys adjust the music stream while this screen is in front, even when
        // nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Initialize toolbar/button tint from theme
        applyToolbarColor(-1);
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The menu is rebuilt on every long press from current state. Without a bound cache
        // service or a playlist it has only its title.
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) return;
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (audioCacheService != null && playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            // Remote files not yet downloaded offer download, cancel and stream entries plus pause
            // and stop for live playback. Other items offer play, pause and stop. Rewind and
            // delete are added in both cases when they apply.
            if (item != null && item.isRemote() && !audioCacheService.isDownloaded(getCurrentFile())) {
                if (downloadEnabled && canDownload(getCurrentFile())) {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }
                // cancel
                if (isQueuedOrDownloading(getCurrentFile())) {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }
                // stream (instead of download)
                String streamFile = getCurrentFile();
                CacheItem.CacheState status = audioCacheService != null ? audioCacheService.getStatus(streamFile) : CacheItem.CacheState.NONE;
                // Stream is offered unless the file is already streaming, downloading, downloaded,
                // playing or paused. A QUEUED or ERROR file still offers it.
                boolean canStream = status != CacheItem.CacheState.STREAMING &&
                                    status != CacheItem.CacheState.DOWNLOADING &&
                                    status != CacheItem.CacheState.DOWNLOADED &&
                                    status != CacheItem.CacheState.PLAYING &&
                                    status != CacheItem.CacheState.PAUSED;
                if (canStream) {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }
                // show context menu pause
                if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                // stop
                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);                        
                }
            } else if (audioService == null) {
                // play
                if (!(isCurrentTrackPlaying() && audioService.isPlaying())) {
                    // With no service, isCurrentTrackPlaying is false, so the condition holds and
                    // only play is offered.
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
            } else {
                if (!(isCurrentTrackPlaying() && audioService.isPlaying())) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
                // show context menu pause
                if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                // stop
                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);                      
                }
            }
            // rewind
            if (seekBar != null && seekBar.getProgress() > 0) {
                // Rewind appears only when the bar has moved past 0; a null bar after onStop hides
                // it.
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }
            // Delete depends only on the file being in the cache, so it also appears for
            // non-remote items the cache reports as downloaded.
            if (audioCacheService.isDownloaded(getCurrentFile())) {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }
    

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
       MenuInflater inflater = getMenuInflater();
       inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        // The items are kept so updateMenuItems and onPrepareOptionsMenu can change their
        // visibility later; before this call they are null and those methods skip them.
        goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        if (showShareOption) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);               
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }
    
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {        
        super.onDestroy();        
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            // A new intent keeps the current playlist if the manager has none loaded. An index of
            // -1, or a missing extra, leaves the displayed track unchanged.
            Playlist loadedPlaylist = Podcast20854_PlaylistManager.getLoadedPlaylist();
            if (loadedPlaylist != null) playlist = loadedPlaylist;
            // This local shadows the field; showTrack sets the field when the index is valid.
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1) showTrack(trackIndex);
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        // Download, delete, cancel, rewind and stop mirror the context menu actions of the same
        // names, including their intent fallbacks when the cache service is unbound.
        switch (item.getItemId()) {
            case R.id.download:
                // enqueue download from toolbar
                if (audioCacheService != null) {
                    String uri = getCurrentFile();
                    audioCacheService.downloadWithAutoplay(uri, false);
                } else {
                    String uri = getCurrentFile();
                    intent = new Intent("com.mivorio.dev341420.app413745.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev341420.app413745.extra.FROM_URI", uri);
                    intent.putExtra("com.mivorio.dev341420.app413745.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case R.id.delete:
                // handle menu item delete. delete the currently selected file.
                if (audioCacheService != null) {
                    String uri = getCurrentFile();
                    audioCacheService.deleteCache(uri);
                } else {
                    intent = new Intent("com.mivorio.dev341420.app413745.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    String uri = getCurrentFile();
                    intent.putExtra("com.mivorio.dev341420.app413745.extra.FROM_URI", uri);
                    startService(intent);
                }
                return true;
            case R.id.cancel_download:
                // handle menu item download cancel
                if (audioCacheService != null) {
                    String uri = getCurrentFile();
                    audioCacheService.cancelDownload(uri);
                }
                return true;
            case R.id.goto_current_track:
                // Jumps to the playlist's current track. If the playlist has no current track, or
                // no playlist is loaded, a long toast explains why.
                int playlistIndex = -1;
                int resourceString = -1;
                if (playlist != null) {
                    playlistIndex = playlist.getCurrentIndex();
                    if (playlistIndex != -1) {
                        showTrack(playlistIndex);
                        return true;
                    } else {
                        resourceString = R.string.no_current_track;
                    }
                } else {
                    resourceString = R.string.error_no_playlist;
                }
                Toast.makeText(this, resourceString, Toast.LENGTH_LONG).show();
                return true;
            case R.id.rewind:
                // handle skip rewind
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            audioCacheService.setProgress2(audioItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            case R.id.share:
                // Builds the text title, then artist, album and date in parentheses, then the uri.
                // With artist and album but no date this gives Title (Artist, Album) uri. With
                // only a parsable date it gives Title (date) uri, the date formatted with
                // abbreviated fields.
                String itemTitle = "";
                String toolbarTitle = getTitle().toString();
                if (playlist != null) {                    
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if(audioItem != null) {
                        itemTitle = audioItem.title;
                        String itemArtist = audioItem.artist;
                        String itemAlbum = audioItem.album;
                        String itemDate = audioItem.date;
                        boolean artistAvailable = false;
                        boolean albumAvailable = false;
                        boolean dateAvailable = false;
                        if (itemArtist != null && itemArtist.length() > 0) {
                            artistAvailable = true;
                        }
                        if (itemAlbum != null && itemAlbum.length() > 0) {
                            albumAvailable = true;
                        }
                        if (itemDate != null && itemDate.length() > 0) dateAvailable = true;
                        if (artistAvailable || albumAvailable || dateAvailable) {
                            itemTitle += " (";
                            if (artistAvailable) {
                                itemTitle += itemArtist;
                                if (albumAvailable) {
                                    itemTitle += ", " + itemAlbum;
                                }
                                if (dateAvailable) {
                                    Date parsedDate = DateParser.parse(itemDate);
                                    if (parsedDate != null) {
                                        itemTitle += ", " + DateUtils.formatDateTime(this,
                                                parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL
                                        );
                                    }
                                }
                            } else if (albumAvailable) {
                                itemTitle += itemAlbum;
                                if (dateAvailable) {
                                    Date parsedDate = DateParser.parse(itemDate);
                                    if (parsedDate != null) {
                                        itemTitle += ", " + DateUtils.formatDateTime(this,
                                                parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL
                                        );
                                    }
                                }
                            } else if (dateAvailable) {
                                Date dateField = DateParser.parse(itemDate);
                                if (dateField != null) {
                                    itemTitle += DateUtils.formatDateTime(this, dateField.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            itemTitle += ")";
                        }
                        itemTitle += " ";
                        itemTitle += audioItem.uri;
                    }
                }

                // Without a playlist the toolbar title is shared instead; either text is wrapped
                // in the listening_to string for a plain-text ACTION_SEND.
                String shareString = playlist != null ? itemTitle : toolbarTitle;
                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, shareString));
                startActivity(intent);
                return true;
            case R.id.stop:
                // handle toolbar menu stop
                if (isPlaylistActive()) {
                    intent = new Intent("com.mivorio.dev341420.app413745.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // ensure download menu item is set correctly when displayed
        // handle goto track menu
        if (goToCurrentTrackItem != null) {
            // The go-to item is shown while the service holds this playlist and its current index
            // is set and differs from the displayed track.
            boolean isPlaylistActive = playlist != null && audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
            if (isPlaylistActive) {
                int currentTrackIndex = playlist.getCurrentIndex();
                goToCurrentTrackItem.setVisible(currentTrackIndex != -1 && currentTrackIndex != trackIndex);
            } else {
                goToCurrentTrackItem.setVisible(false);
            }
        }
        // update download menu items
        if (downloadEnabled && audioCacheService != null && playlist != null) {
            // Same rules as updateMenuItems, except that cancel also shows for QUEUED files. This
            // runs on every menu preparation, so it corrects any visibility updateMenuItems left
            // behind.
            String uri = getCurrentFile();
            // check if file can be downloaded and isn't already downloaded
            AudioItem audioItem = playlist.getItem(trackIndex);
            boolean canDownload = audioItem != null && audioItem.isRemote() && !audioCacheService.isDownloaded(uri);
            if (downloadItem != null) {
                // show Download if enabled
                downloadItem.setVisible(canDownload && canDownload(uri));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(canDownload && isQueuedOrDownloading(uri));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(audioItem != null && audioItem.isRemote() && audioCacheService.isDownloaded(getCurrentFile()));
            }
        } else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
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
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under the same key onCreate reads, so recreation reopens the same track.
        outState.putInt("Track", trackIndex);
    }
    
    @Override
    public void onStart() {
        super.onStart();
        // The playlist comes from the manager on the first start; a restored trackIndex wins over
        // the intent's TRACK_INDEX.
        if(playlist == null) {
            playlist = Podcast20854_PlaylistManager.getLoadedPlaylist();
        }
        if (playlist != null) {
            // display current track
            if (trackIndex != -1) {
                // is this the restored activity
                showTrack(trackIndex);
            } else { 
                // otherwise use the track from the intent
                Intent intent = getIntent();
                if (intent != null) {
                    int index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) {
                        // update player state
                        showTrack(index);                    
                    }
                }
            }
        }
        // Read on every start so a changed default play mode applies after returning from
        // PodcastPreferences.
        playbackMode = PodcastPreferences.getDefaultPlayMode(this);
        if (!serviceBound && !serviceBinding) {
            // bind to the audio service
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev341420.app413745.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev341420.app413745.extra.PLAYER_TYPE", 2);
            // The audio service is only bound here, not started; startAndBindService starts it
            // when playback is requested so it can outlive this binding.
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!audioCacheBound && !audioCacheBinding) {
            audioCacheBinding = true;
            Intent intent = new Intent("com.mivorio.dev341420.app413745.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // The cache service is started before binding so it stays alive after onStop unbinds.
            // BIND_IMPORTANT raises its priority while bound. When it is already bound, the cache
            // files are selected and merged again here, because no new connection callback will do
            // it.
            startService(intent);
            bindService(intent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (audioCacheBound && audioCacheService != null) {
            audioCacheService.setActiveCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast20854_cache.dat");
        }
        // register receivers
        if (audioServiceReceiver == null) {
            // Local broadcasts reach only receivers in this process, and each filter lists exactly
            // the actions its receiver handles or ignores.
            IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app413745.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev341420.app413745.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev341420.app413745.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev341420.app413745.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev341420.app413745.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app413745.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev341420.app413745.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev341420.app413745.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev341420.app413745.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
        }
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app413745.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev341420.app413745.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev341420.app413745.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev341420.app413745.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev341420.app413745.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev341420.app413745.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);            
        }
        // This reattaches the seek bar and its listener; while the audio service is still binding
        // it does nothing, and onServiceConnected repeats it.
        updateSeekBar();        
    }
    
    @Override
    public void onStop()
    {
        super.onStop();
        // The cache is saved before unbinding, while audioCacheService still references the bound
        // instance.
        AudioCacheService.requestSave(this, audioCacheService);
        // unbind from service
        if (serviceBound) {
            // The service fields and flags are reset together so onStart binds afresh; with
            // audioService null, a pending progressUpdater ends on its next tick.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
            audioService = null;
        }
        // unbind from audio cache service
        if (audioCacheBound) {
            unbindService(audioCacheServiceConnection);
            audioCacheBound = false;
            audioCacheBinding = false;
            audioCacheService = null;
        }
        // unregister receivers
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        // clear references
        statusText = null;    
        // The cached views are dropped so the helpers look them up again after the next start.
        seekBar = null;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
        // A swatch of -1 leaves the music controls and header backgrounds as they are. The title
        // color always goes to applyToolbarColor, where -1 falls back to the theme's primary
        // color.
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarSwatchColor);
            }

            LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
            if (episodeHeader != null) {
                episodeHeader.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyToolbarColor(titleColor);
    }

    @Override
    protected void setContentView() {
        // The episode layout must contain the music_controls stub, which onCreate inflates with
        // the playback controls.
        setContentView(R.layout.audio_episode_main);
    }
}
