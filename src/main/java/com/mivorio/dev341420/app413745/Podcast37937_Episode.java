/*
 * Shows one podcast episode from a playlist and drives its playback and offline caching through
 * two bound services. One is an audio service that plays tracks; the other is a cache service that
 * downloads files, tracks each URL's status and stores per-URL seek positions. onStart loads the
 * playlist, renders the selected track through showTrack, binds both services and registers three
 * local broadcast receivers, and onStop saves the cache, unbinds and unregisters them, so every
 * service field can be null outside that window and nearly every method checks for it. Service
 * callbacks and broadcasts all feed the same helpers (syncPlaybackState, updateSeekBar,
 * setStatusState, refreshMenuItems), which keep buttons, status line, seek bar and menus in step
 * with whichever service reported last.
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

import com.mivorio.dev341420.app413745.AudioService.PlaybackState;
import com.mivorio.dev341420.app413745.CacheItem.CacheState;

import java.util.Date;

public class Podcast37937_Episode extends MivorioActivity{

    /**
     * Static, so a single checker is shared by every instance of this screen; only
     * isParentReachable reads it.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * -1 means the id has not been looked up yet; onCreate resolves it once from the activity name
     * and leaves any other value alone.
     */
    int podcastId = -1;
    /**
     * Playlist whose items this screen shows. onStart and onNewIntent take it from the playlist
     * manager, and the audio connection swaps in the service's own instance when both describe the
     * same list, so the object can change while trackIndex stays meaningful.
     */
    private Playlist playlist;
    /**
     * Zero-based index of the displayed item, -1 before any track is shown. It is saved under
     * "Track", selects the item in every helper, and is compared with the service's current index
     * to decide whether the service is on this track.
     */
    private int trackIndex = -1;

    /**
     * When true the share item is pinned to the toolbar with its icon; when false it is removed
     * from the inflated options menu.
     */
    private boolean showShareOption = true;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private SeekBar seekBar;
    /**
     * Mode passed to startPlayback by the play button and the context-menu play entry; every
     * onStart replaces it with the preference default, so STREAM applies only before the first
     * start.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private AudioService audioService;
    /**
     * True only between a successful onServiceConnected and the next disconnect or onStop; the
     * paired requested flag marks a bind still in flight, so onStart does not call bindService
     * again before the first one connects.
     */
    private boolean serviceBound;
    private boolean serviceBindRequested;
    private AudioCacheService cacheService;
    /**
     * Same pair of flags for the cache service: bound once connected, requested from the bind call
     * until onStop clears both.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private TextView statusTextView;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    /**
     * Flipped on every blink tick; holds the visibility the current time label gets on the next
     * tick.
     */
    private boolean blinkOn;
    /**
     * Constructed with the activity on the thread that creates it, so its delayed runnables, such
     * as the status restore after a delete, run on that same thread.
     */
    private final Handler handler = new Handler();
    /**
     * Last dominant swatch color that was not -1; it is painted behind the controls and the
     * episode header.
     */
    private int headerColor;
    /**
     * Accent kept whenever applyAccentColor is asked for the theme color and the theme has no
     * toolbar theme to read from.
     */
    private int accentColor = 0xdfffffff;
    /**
     * Local (in-process) broadcast manager; all three receivers are registered and unregistered
     * through it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver reference is non-null only while registered: onStart creates and registers it
     * when null, and onStop unregisters and clears it, which limits registration to once per
     * start.
     */
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Found lazily and then cached; it is shown only while a download of the current file reports
     * progress below a known total.
     */
    private ProgressBar downloadProgress;
    /**
     * These menu item references are captured in onCreateOptionsMenu and stay null until the
     * options menu exists, so every helper that toggles them checks for null first.
     */
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem gotoTrackItem;
    private MenuItem deleteItem;
    /**
     * Static switch read by onPrepareOptionsMenu and onCreateContextMenu; when false, download
     * items are hidden from the options menu and left out of the context menu.
     */
    private static boolean downloadEnabled = true;

    /**
     * Lazily finds and caches the seek bar. onStop clears the field so the next call looks it up
     * again, and callers that then use the seekBar field directly rely on this call having filled
     * it.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Prefers the cache service's status for the URL over the supplied fallback; NONE from the
     * service, or no bound service, yields the fallback. For example, a track that is already on
     * disk reports DOWNLOADED, so the status line shows that instead of PLAYING.
     */
    private CacheState resolveCacheState(String url, CacheState fallback) {
        CacheState service = cacheService != null ? cacheService.getStatus(url) : CacheState.NONE;
        if (service != CacheState.NONE) {
            return service;
        }
        return fallback;
    }

    /**
     * An argument of -1 asks for the toolbar theme's primary color; if the theme attribute
     * resolves to 0 the previous accentColor stays. The chosen color tints the play and pause
     * icons in SRC_IN mode, which keeps each icon's shape and replaces its color, and it also
     * colors five text labels. Any of these views missing from the layout is skipped.
     */
    private void applyAccentColor(int color) {
        if (color == -1) {
            int themeToolbar = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeToolbar != 0) {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.wrapTheme(this, themeToolbar));
            }
        } else {
            accentColor = color;
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(accentColor);
        }
        TextView statusView = (TextView) findViewById(R.id.status_text);
        if (statusView != null) {
            statusView.setTextColor(accentColor);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(accentColor);
        }
        TextView trackText = (TextView) findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(accentColor);
        }
        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(accentColor);
        }
    }

    /**
     * Starts the service first so it keeps running on its own after this screen unbinds, then
     * binds only once. When already bound, onServiceConnected will not fire again, so the seek bar
     * is refreshed here instead.
     */
    private void startAndBindAudioService(Intent intent) {
        startService(intent);
        if (!serviceBound) {
            serviceBindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * Adds an entry only when its id is not already in the menu, so repeated calls for the same id
     * leave a single entry.
     */
    private static void addMenuItemIfAbsent(ContextMenu menu,
            int id, int titleResId) {
        if (menu.findItem(id) == null) {
            menu.add(Menu.NONE, id, Menu.NONE, titleResId);
        }
    }

    /**
     * STOPPED and READY clear the status line, and every other state shows the label CacheState
     * supplies for it. The text view is looked up lazily and cached until onStop clears it.
     */
    private void setStatusState(CacheState state) {
        if (statusTextView == null) {
            statusTextView = (TextView) findViewById(R.id.status_text);
        }
        if (statusTextView != null) {
            if (state == CacheState.STOPPED || state == CacheState.READY) {
                statusTextView.setText("");
            } else {
                statusTextView.setText(state.getLabel(this));
            }
        }
    }

    /**
     * Shows exactly one of the two buttons: playing=true shows pause and hides play. The
     * surrounding buttons area gets the listener for whichever action the visible button performs,
     * so a tap anywhere in it matches the icon.
     */
    private void setPlayPauseVisibility(boolean playing) {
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
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * False when no cache service is bound, and false while the URL is QUEUED, DOWNLOADING,
     * DOWNLOADED or PLAYING. Any other status, for example NONE or CANCELLED, allows a new
     * download.
     */
    private boolean canDownload(String url) {
        if (cacheService == null) {
            return false;
        }
        CacheState status = cacheService.getStatus(url);
        return status != CacheState.QUEUED
                && status != CacheState.DOWNLOADING
                && status != CacheState.DOWNLOADED
                && status != CacheState.PLAYING;
    }

    /**
     * Renders playlist item trackIndex, then brings the status line, seek bar, total time, menus
     * and play state up to date for it. If there is no playlist or the index resolves to no item,
     * nothing changes, this.trackIndex included, so the previous track stays on screen.
     */
    private void showTrack(int trackIndex) {
        if (playlist == null) {
            return;
        }
        AudioItem track = playlist.getItem(trackIndex);
        if (track == null) {
            return;
        }

        this.trackIndex = trackIndex;
        String title = track.title;
        String description = track.description;
        String artist = "";
        String dateStr = "";

        // A date the parser accepts becomes an abbreviated relative span measured against now at
        // minute resolution. An unparseable date is shown as its raw text, and a missing or empty
        // date hides the date line.
        if (track.date != null && track.date.length() > 0) {
            Date parsed = DateParser.parse(track.date);
            Date now = new Date();
            if (parsed != null) {
                dateStr = DateUtils.getRelativeTimeSpanString(
                        parsed.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
                        DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            } else {
                dateStr = track.date;
            }
        }

        TextView titleView = (TextView) findViewById(R.id.title_text);
        if (titleView != null) {
            titleView.setText(title);
        }

        TextView trackTextView = (TextView) findViewById(R.id.track_text);
        // The index is zero-based but the label is one-based: index 2 in a playlist of 10 items
        // formats x_of_y with 3 and 10.
        String trackDisplay = this.trackIndex != -1 && playlist != null
                ? getString(R.string.x_of_y, this.trackIndex + 1, playlist.size()) : null;
        if (trackDisplay != null) {
            if (trackTextView != null) {
                trackTextView.setText(trackDisplay);
                trackTextView.setVisibility(View.VISIBLE);
            }
        } else if (trackTextView != null) {
            trackTextView.setVisibility(View.GONE);
        }

        TextView dateView = (TextView) findViewById(R.id.date_text);
        if (dateStr != null && dateStr.length() > 0) {
            if (dateView != null) {
                dateView.setText(dateStr);
                dateView.setVisibility(View.VISIBLE);
            }
        } else if (dateView != null) {
            dateView.setVisibility(View.GONE);
        }

        TextView descView = (TextView) findViewById(R.id.description_text);
        if (descView != null) {
            // A null description shows the no_description string rather than an empty view.
            descView.setText(description != null ? description : getString(R.string.no_description));
        }

        TextView artistText = (TextView) findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artistView = (TextView) findViewById(R.id.artist_text);
        if (artist != null && artist.length() > 0) {
            if (artistText != null) {
                artistText.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.VISIBLE);
            }
            if (artistView != null) {
                artistView.setText(artist);
                artistView.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistText != null) {
                artistText.setVisibility(View.GONE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.GONE);
            }
            if (artistView != null) {
                artistView.setVisibility(View.GONE);
            }
        }

        String url = track.uri;
        // The status comes from the cache service. The download bar is hidden unless this URL is
        // downloading right now, so a bar left over from the previously shown track disappears.
        updateCacheState(url);
        if (getCacheState(url) != CacheState.DOWNLOADING) {
            hideDownloadProgress();
        }
        // A stored positive position for this URL moves the seek bar and time label; a position of
        // 0 leaves them as they were.
        restoreSavedProgress(url);
        // The duration is multiplied by 1000 to match the millisecond positions the seek bar uses,
        // so a duration of 90 gives a max of 90000. A zero or negative duration leaves the
        // previous max and total time in place.
        if (track.duration > 0) {
            String durationDisplay = TimeFormatter.formatDuration(track.duration);
            setTotalTime(durationDisplay);
            if (getSeekBar() != null) {
                seekBar.setMax(track.duration * 1000);
            }
        }
        // Menu visibility and play state depend on which track is shown, so they are refreshed
        // only after trackIndex has been updated.
        updateGotoTrackVisibility();
        refreshMenuItems();
        syncPlaybackState();
        getActivityTitleForAnalytics();
        new StringBuilder("Podcast (").append(ResourceUtil.getActivityName(this, podcastId)).append(")");
    }

    /**
     * True when the audio service is bound and holds the same playlist as this screen, whichever
     * track it is on.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Exactly DOWNLOADING; a queued download does not count here, unlike isQueuedOrDownloading.
     */
    private boolean isDownloading(String url) {
        if (cacheService == null) {
            return false;
        }
        return cacheService.getStatus(url) == CacheState.DOWNLOADING;
    }

    /**
     * Compares the index with the playlist's own current index rather than the service's, so it
     * works without a bound service.
     */
    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * Cancel entries use this check, so a download still waiting in the queue can be cancelled as
     * well as one that is running.
     */
    private boolean isQueuedOrDownloading(String url) {
        if (cacheService == null) {
            return false;
        }
        CacheState state = cacheService.getStatus(url);
        return state == CacheState.QUEUED || state == CacheState.DOWNLOADING;
    }

    /**
     * Stricter than isPlaylistActive: the service must also be on this screen's track index. It
     * does not say whether audio is actually playing, so callers test isPlaying or isPaused on
     * their own.
     */
    private boolean isPlayingCurrentTrack() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist())
                && audioService.currentTrackIndex == trackIndex;
    }

    /**
     * A null or empty file never matches, so a broadcast without a FILE extra cannot match the
     * empty string that getCurrentFileUrl returns when no item resolves.
     */
    private boolean isCurrentFile(String file) {
        String current = getCurrentFileUrl();
        return file != null && file.length() > 0 && file.equals(current);
    }

    /**
     * Returns NONE when the cache service is not bound.
     */
    private CacheState getCacheState(String url) {
        if (cacheService != null) {
            return cacheService.getStatus(url);
        }
        return CacheState.NONE;
    }

    /**
     * Pauses only when the service is on this exact track, so pausing on this screen never affects
     * another episode. The cache status is set to PAUSED before the PAUSE intent goes out, so the
     * stored status reflects the pause before the service's state broadcast arrives.
     */
    private void pausePlayback() {
        if (audioService == null || playlist == null) {
            return;
        }
        boolean playingCurrent = playlist.isSamePlaylist(audioService.getPlaylist())
                && audioService.currentTrackIndex == trackIndex;
        if (!playingCurrent) {
            return;
        }
        if (cacheService != null) {
            cacheService.setStatus(getCurrentFileUrl(), CacheState.PAUSED);
        }
        startService(new Intent("com.mivorio.dev341420.app413745.audio.action.PAUSE", null,
                getApplicationContext(), AudioService.class));
    }

    /**
     * Current seek bar progress in milliseconds, or 0 when the view is absent; startPlayback sends
     * this value as the start position.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }
        return 0;
    }

    private void setStatusText(String text) {
        if (statusTextView == null) {
            statusTextView = (TextView) findViewById(R.id.status_text);
        }
        if (statusTextView != null) {
            statusTextView.setText(text);
        }
    }

    /**
     * Returns "" instead of null when no item resolves. The broadcast handlers compare against it
     * only after requiring a non-empty incoming URI.
     */
    private String getCurrentFileUrl() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                return item.uri;
            }
        }
        return "";
    }

    /**
     * Leaves the status line unchanged while the cache service is not bound.
     */
    private void updateCacheState(String url) {
        if (cacheService != null) {
            CacheState status = cacheService.getStatus(url);
            setStatusState(status);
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
     * Only a positive saved position is applied, and it updates the seek bar and the time label
     * together.
     */
    private void restoreSavedProgress(String url) {
        if (cacheService != null) {
            int savedSeek = cacheService.getProgress(url);
            if (savedSeek > 0 && getSeekBar() != null) {
                seekBar.setProgress(savedSeek);
                setCurrentTime(TimeFormatter.formatTime(savedSeek));
            }
        }
    }

    /**
     * "Go to current track" shows only when the service holds this playlist and the playlist's
     * current index differs from the shown one. The menu is invalidated only when visibility
     * actually flips, so repeated calls do not rebuild it.
     */
    private void updateGotoTrackVisibility() {
        if (gotoTrackItem != null) {
            boolean wasVisible = gotoTrackItem.isVisible();
            boolean show = audioService != null && trackIndex != -1
                    && isPlaylistActive() && !isCurrentTrack();
            if (wasVisible != show) {
                gotoTrackItem.setVisible(show);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void setTotalTime(String text) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    /**
     * Without a cache service or playlist, all three download items are hidden. Otherwise download
     * shows for a remote item not on disk whose status allows a download, cancel shows while it is
     * downloading, and delete shows once it is on disk. Changes are gathered and the menu is
     * invalidated once at the end, only if anything changed.
     */
    private void refreshMenuItems() {
        if (cacheService == null || playlist == null) {
            boolean changed = false;
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                changed = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                changed = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                changed = true;
            }
            if (changed) {
                supportInvalidateOptionsMenu();
            }
            return;
        }

        String fileUrl = getCurrentFileUrl();
        AudioItem item = playlist.getItem(trackIndex);
        // Download and cancel both require a remote item that is not on disk yet; delete requires
        // the opposite.
        boolean hasRemoteUrl = item != null && item.isRemote() && !cacheService.isDownloaded(fileUrl);
        boolean changed = false;

        if (downloadItem != null) {
            boolean wasVisible = downloadItem.isVisible();
            boolean show = hasRemoteUrl && canDownload(fileUrl);
            if (wasVisible != show) {
                downloadItem.setVisible(show);
                changed = true;
            }
        }
        if (cancelDownloadItem != null) {
            boolean wasVisible = cancelDownloadItem.isVisible();
            boolean show = hasRemoteUrl && isDownloading(fileUrl);
            if (wasVisible != show) {
                cancelDownloadItem.setVisible(show);
                changed = true;
            }
        }
        if (deleteItem != null) {
            boolean wasVisible = deleteItem.isVisible();
            boolean show = item != null && item.isRemote() && cacheService.isDownloaded(fileUrl);
            if (wasVisible != show) {
                deleteItem.setVisible(show);
                changed = true;
            }
        }

        if (changed) {
            supportInvalidateOptionsMenu();
        }
    }

    private void setCurrentTime(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Reads the state from the bound service instead of waiting for a broadcast, with the same
     * mapping as the STATE_CHANGED handler. Playing refreshes the seek bar and status, Paused
     * stops blinking, Stopped resets the seek bar, and Preparing shows buffering for items that
     * need the network. With no service bound nothing changes.
     */
    private void syncPlaybackState() {
        if (audioService == null) {
            return;
        }

        setPlayPauseVisibility(audioService.isPlaying());
        PlaybackState state = audioService.getPlaybackState();
        if (state == PlaybackState.Playing) {
            updateSeekBar();
            startBlinking();
            // A cache status other than NONE, such as STREAMING or DOWNLOADED, is shown in place
            // of PLAYING.
            setStatusState(resolveCacheState(getCurrentFileUrl(), CacheState.PLAYING));
        } else if (state == PlaybackState.Paused) {
            stopBlinking();
            setStatusState(CacheState.PAUSED);
        } else if (state == PlaybackState.Stopped) {
            resetSeekBar();
            startBlinking();
            setStatusState(resolveCacheState(getCurrentFileUrl(), CacheState.STOPPED));
        } else if (state == PlaybackState.Preparing) {
            startBlinking();
            // Buffering text appears only for a remote item that must come over the network: one
            // that is not downloaded, or any remote item when no cache service can be asked.
            if (playlist != null) {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null && item.isRemote()
                        && (cacheService == null || !cacheService.isDownloaded(item.uri))) {
                    setStatusText(getString(R.string.buffering));
                }
            }
        }
    }

    /**
     * Sets progress to zero and the time label to "0:00"; the seek bar's max is not changed.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Always looks the seek bar up again, dropping any cached one, and returns early without a
     * bound service. If the service is not prepared or is on another track, this track's saved
     * position from the cache is shown. Otherwise the service's live position and duration are
     * used and, while it plays, progressTicker is scheduled one second later. Each call then
     * installs the drag listener and sets play or pause.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null || audioService == null) {
            return;
        }

        boolean playlistMatch = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
        boolean indexMatch = playlistMatch && audioService.currentTrackIndex == trackIndex;
        if (!audioService.isPrepared() || !indexMatch) {
            AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
            if (cacheService != null && item != null) {
                int savedSeek = cacheService.getProgress(item.uri);
                if (savedSeek > 0) {
                    seekBar.setProgress(savedSeek);
                    setCurrentTime(TimeFormatter.formatTime(savedSeek));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            } else {
                seekBar.setProgress(0);
            }
        } else {
            // Duration and position from the service share the seek bar's millisecond scale, the
            // same scale showTrack sets from duration.
            seekBar.setMax(audioService.getDuration());
            int pos = audioService.getPosition();
            if (pos > 0) {
                seekBar.setProgress(pos);
                setCurrentTime(TimeFormatter.formatTime(pos));
            } else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }

            int dur = audioService.getDuration();
            // A duration of 0, as reported before the player knows the length, shows "0:00" as the
            // total.
            String total = dur > 0 ? TimeFormatter.formatTime(dur) : "0:00";
            setTotalTime(total);
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressTicker, 1000);
            }
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Programmatic setProgress calls from the ticker and broadcasts also trigger this
                // callback, and the fromUser check keeps them from seeking back into the service.
                // A drag seeks the service only when it is on this track; in every case the
                // position is stored in the cache, so the next play starts there.
                if (fromUser && audioService != null) {
                    boolean samePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean sameIndex = samePlaylist && audioService.currentTrackIndex == trackIndex;
                    if (sameIndex) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTime(TimeFormatter.formatTime(progress));
                    if (cacheService != null) {
                        cacheService.setProgress2(getCurrentFileUrl(), progress);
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

        // Pause shows only when the service is playing this track; while it plays a different
        // episode this screen keeps the play button.
        boolean showPause = audioService.isPlaying() && indexMatch;
        setPlayPauseVisibility(showPause);
    }

    /**
     * Needs timeCurrentView to be cached already; until setCurrentTime has looked it up, nothing
     * starts. The label is set visible as blinking starts, so it does not begin hidden from an
     * earlier cycle.
     */
    private void startBlinking() {
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.start();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stops the ticks but leaves the label at whatever visibility the last tick set.
     */
    private void stopBlinking() {
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
    }

    /**
     * Does nothing for an index the playlist rejects. With a bound service it first hands over
     * this playlist and sets player type 2, the same value the STATE_CHANGED handler requires. The
     * item kind then selects a route: local or asset files play at once; remote non-stream items
     * play from the cache when downloaded, stream when the mode is STREAM, or otherwise download
     * with autoplay when a download is allowed.
     */
    private void startPlayback(PlayerType initialPlayerType) {
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setUseCache(true);
        }
        AudioItem item = playlist.getItem(trackIndex);
        if (item == null) {
            return;
        }
        String url = item.uri;
        // Local and asset items need neither the network nor the cache, so the seek position is
        // stored only when a cache service happens to be bound.
        if (item.isLocalFile() || item.isAsset()) {
            Intent playIntent = new Intent("com.mivorio.dev341420.app413745.audio.action.PLAY", null,
                    getApplicationContext(), AudioService.class);
            playIntent.putExtra("com.mivorio.dev341420.app413745.extra.TRACK_INDEX", trackIndex);
            playIntent.putExtra("com.mivorio.dev341420.app413745.extra.PLAYER_TYPE", 2);
            int seek = getSeekPosition();
            playIntent.putExtra("com.mivorio.dev341420.app413745.extra.SEEK_TO", seek);
            if (cacheService != null) {
                cacheService.setProgress2(url, seek);
            }
            setStatusState(CacheState.PLAYING);
            startAndBindAudioService(playIntent);
        } else if (!item.isStream() && item.isRemote()) {
            if (cacheService == null) {
                Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                return;
            }
            if (cacheService.isDownloaded(url)) {
                Intent playIntent = new Intent("com.mivorio.dev341420.app413745.audio.action.PLAY", null,
                        getApplicationContext(), AudioService.class);
                playIntent.putExtra("com.mivorio.dev341420.app413745.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.mivorio.dev341420.app413745.extra.PLAYER_TYPE", 2);
                int seek = getSeekPosition();
                playIntent.putExtra("com.mivorio.dev341420.app413745.extra.SEEK_TO", seek);
                cacheService.setProgress2(url, seek);
                // STREAMING is shown when the service is already streaming this same file, so the
                // label matches the running player rather than the downloaded copy.
                boolean streaming = audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
                        && audioService.isStreaming();
                setStatusState(streaming ? CacheState.STREAMING : CacheState.PLAYING);
                startAndBindAudioService(playIntent);
            } else if (initialPlayerType == PlayerType.STREAM) {
                Intent playIntent = new Intent("com.mivorio.dev341420.app413745.audio.action.PLAY", null,
                        getApplicationContext(), AudioService.class);
                playIntent.putExtra("com.mivorio.dev341420.app413745.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.mivorio.dev341420.app413745.extra.PLAYER_TYPE", 2);
                int seek = getSeekPosition();
                playIntent.putExtra("com.mivorio.dev341420.app413745.extra.SEEK_TO", seek);
                cacheService.setProgress2(url, seek);
                // The mirror case: a stream request shows PLAYING when the service is already
                // playing this file from local storage.
                boolean localPlaying = audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
                        && audioService.isLocalPlayback();
                setStatusState(localPlaying ? CacheState.PLAYING : CacheState.STREAMING);
                startAndBindAudioService(playIntent);
            } else if (canDownload(url)) {
                if (url != null && url.length() > 0) {
                    if (NetworkPolicy.isStorageAvailable()) {
                        int seek = getSeekPosition();
                        cacheService.setProgress2(url, seek);
                        boolean started = cacheService.downloadWithAutoplay(url, true);
                        if (!started) {
                            Toast.makeText(this, R.string.error_unable_to_start_download,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_external_storage_not_available,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Refreshes the live position while the service is on this track, and posts itself again every
     * 1000 ms only while the service plays, so pausing or stopping ends the chain. While the
     * service plays another track the chain keeps running but leaves this seek bar alone.
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            if (seekBar == null || audioService == null) {
                return;
            }
            if (audioService.isPlaying() || audioService.isPaused()) {
                boolean playlistMatch = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                boolean indexMatch = playlistMatch && audioService.currentTrackIndex == trackIndex;
                if (indexMatch) {
                    int pos = audioService.getPosition();
                    if (pos > 0) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.formatTime(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressTicker, 1000);
                }
            }
        }
    };

    /**
     * Plays with the mode taken from preferences in onStart.
     */
    private final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            startPlayback(playerType);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Pauses only when the service is on the shown track; see pausePlayback.
     */
    private final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Created once per instance and swapped onto the buttons area by setPlayPauseVisibility as the
     * play state changes.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    private ServiceConnection audioConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries the service through a reference that can return null; in that
            // case this screen stays unbound and nothing else is updated.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            if (audioService == null) {
                return;
            }
            serviceBound = true;
            updateSeekBar();
            // When both sides have a playlist and the lists are the same, the service's instance
            // replaces this one so both share indexes and state. A different list replaces the
            // service's only when the service is not preparing, playing or paused, so a running
            // episode from elsewhere is not interrupted.
            if (playlist != null) {
                Playlist existing = audioService.getPlaylist();
                if (existing != null && existing.size() != 0) {
                    if (playlist.isSamePlaylist(existing)) {
                        playlist = existing;
                    } else {
                        PlaybackState state = existing.playbackState;
                        if (state != PlaybackState.Preparing && state != PlaybackState.Playing
                                && state != PlaybackState.Paused) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                // The go-to-track item depends on the playlist match just settled, so the menu is
                // rebuilt.
                supportInvalidateOptionsMenu();

                // When the service is paused on this same track, the time label stops blinking.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex
                        && audioService.playbackState == PlaybackState.Paused) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem())) {
                        stopBlinking();
                    }
                }
            } else {
                // With no playlist of its own, the screen adopts the service's list only if it
                // holds items, was set for player type 2, and its className equals this class or
                // contains its id. It then shows the service's current track.
                Playlist current = audioService.getPlaylist();
                if (current != null && current.size() > 0
                        && audioService.getPlayerType() == 2) {
                    String className = Podcast37937_Episode.this.getClass().getName();
                    if (className.equals(current.className) || className.contains(current.id)) {
                        playlist = current;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        // The connection was lost; clearing the field makes every null check treat the service as
        // unbound until a new connection arrives.
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
            audioService = null;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Selects the shared active cache file and merges this podcast's file into it, then
        // applies status and menus for the shown track. The saved position is skipped when the
        // audio service is on this track, because updateSeekBar already shows its live position.
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            if (cacheService != null) {
                cacheService.setActiveCache("audio_cache.dat");
                cacheService.loadAndMerge("Podcast37937_cache.dat");
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        updateCacheState(currentItem.uri);
                        boolean playingCurrent = audioService != null
                                && playlist.isSamePlaylist(audioService.getPlaylist())
                                && audioService.currentTrackIndex == trackIndex;
                        if (!playingCurrent) {
                            restoreSavedProgress(currentItem.uri);
                        }
                    }
                    refreshMenuItems();
                }
            }
        }

        public void onServiceDisconnected(ComponentName arg0) {
            // Clearing the field makes cache-dependent helpers fall back to NONE or to intents
            // until a new connection arrives.
            cacheBound = false;
            cacheService = null;
        }
    };

    /**
     * Receives audio service broadcasts for state, position, track and error changes while the
     * screen is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev341420.app413745.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev341420.app413745.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev341420.app413745.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev341420.app413745.extra.CURRENT_ITEM");
                // Any state broadcast from another player type, for another item, or while this
                // playlist's current index is not the shown one resets the screen to an idle look:
                // zero seek bar, play button and a blinking time label.
                if (playerType != 2 || playlist == null || currentItem == null
                        || playlist.getCurrentIndex() != trackIndex
                        || !currentItem.isSameAs(playlist.getCurrentItem())) {
                    resetSeekBar();
                    setPlayPauseVisibility(false);
                    startBlinking();
                    return;
                }

                // valueOf needs the extra to be an exact PlaybackState name; a null or unknown
                // value throws instead of mapping to a state.
                PlaybackState s = PlaybackState.valueOf(state);
                setPlayPauseVisibility(s == PlaybackState.Playing);
                if (s == PlaybackState.Playing) {
                    updateSeekBar();
                    startBlinking();
                    setStatusState(resolveCacheState(getCurrentFileUrl(), CacheState.PLAYING));
                } else if (s == PlaybackState.Paused) {
                    stopBlinking();
                    setStatusState(CacheState.PAUSED);
                } else if (s == PlaybackState.Stopped) {
                    resetSeekBar();
                    startBlinking();
                    setStatusState(resolveCacheState(getCurrentFileUrl(), CacheState.STOPPED));
                } else if (s == PlaybackState.Preparing) {
                    startBlinking();
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null && item.isRemote()
                                && (cacheService == null || !cacheService.isDownloaded(item.uri))) {
                            setStatusText(getString(R.string.buffering));
                        }
                    }
                }

                // The go-to-track item is re-evaluated only when the new state is Playing.
                if (PlaybackState.valueOf(state) == PlaybackState.Playing) {
                    updateGotoTrackVisibility();
                }
            } else if ("com.mivorio.dev341420.app413745.broadcast.POSITION_CHANGED".equals(action)) {
                // Only positions for the shown file apply; they update both the view and the
                // cache, so the position is kept for the next visit.
                String file = intent.getStringExtra("com.mivorio.dev341420.app413745.extra.FILE");
                if (isCurrentFile(file)) {
                    int seek = intent.getIntExtra("com.mivorio.dev341420.app413745.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seek);
                        setCurrentTime(TimeFormatter.formatTime(seek));
                    }
                    if (cacheService != null) {
                        cacheService.setProgress2(file, seek);
                    }
                }
            } else if ("com.mivorio.dev341420.app413745.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev341420.app413745.broadcast.TRACK_CHANGED".equals(action)) {
                // Follows the service to its new track only while it plays this playlist; an index
                // equal to the shown one needs no redraw.
                int newIndex = intent.getIntExtra("com.mivorio.dev341420.app413745.extra.TRACK_INDEX", -1);
                if (isPlaylistActive() && newIndex != trackIndex) {
                    showTrack(newIndex);
                }
            } else if ("com.mivorio.dev341420.app413745.broadcast.ERROR".equals(action)) {
                // Errors change the status line only while the service is bound.
                if (audioService != null) {
                    setStatusState(CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Receives file downloader broadcasts; each branch acts only when the URI matches the shown
     * file.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev341420.app413745.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev341420.app413745.extra.FROM_URI");
                // Downloads of other files broadcast on the same actions, so only a non-empty URI
                // equal to the shown file is handled.
                if (fromUri != null && fromUri.length() > 0
                        && fromUri.equals(getCurrentFileUrl())) {
                    long progressBytes = intent.getLongExtra("com.mivorio.dev341420.app413745.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev341420.app413745.extra.TOTAL_BYTES", 0);
                    // With a known total, the bar gets max and progress in the same units and
                    // hides once they meet: 5 of 10 keeps it visible, 10 of 10 hides it. An
                    // unknown total (0) updates only the text.
                    if (totalBytes > 0) {
                        String status = TimeFormatter.formatProgress(context, progressBytes,
                                totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
                        setStatusText(status);
                        int progress = TimeFormatter.toProgressUnits(progressBytes);
                        int total = TimeFormatter.toProgressUnits(totalBytes);
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(total);
                            downloadProgress.setProgress(progress);
                            downloadProgress.setVisibility(progress < total ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        String status = TimeFormatter.formatProgress(context, progressBytes,
                                context.getString(R.string.downloading_x_bytesize));
                        setStatusText(status);
                    }
                    // Download state changes which menu items apply, so visibility is recomputed
                    // on every progress step.
                    refreshMenuItems();
                }
            } else if ("com.mivorio.dev341420.app413745.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev341420.app413745.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && fromUri.equals(getCurrentFileUrl())) {
                    setStatusState(CacheState.CANCELLED);
                    hideDownloadProgress();
                    refreshMenuItems();
                }
            } else if ("com.mivorio.dev341420.app413745.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev341420.app413745.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && fromUri.equals(getCurrentFileUrl())) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev341420.app413745.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusText(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setStatusState(CacheState.ERROR);
                    }
                    hideDownloadProgress();
                    refreshMenuItems();
                }
            }
        }
    }

    /**
     * Receives cache service broadcasts about loading, status changes, completed, deleted,
     * cancelled and failed downloads.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev341420.app413745.AudioCache.broadcast.LOADED".equals(action)) {
                String loadedFile = intent.getStringExtra("com.mivorio.dev341420.app413745.extra.FILENAME");
                // Only the two cache files this screen uses trigger a refresh; loads of other
                // files are ignored.
                if (loadedFile != null
                        && (loadedFile.equals("audio_cache.dat") || loadedFile.equals("Podcast37937_cache.dat"))) {
                    refreshMenuItems();
                }
            } else if ("com.mivorio.dev341420.app413745.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev341420.app413745.extra.FILE");
                if (file != null && file.length() > 0
                        && file.equals(getCurrentFileUrl())) {
                    String newStatus = intent.getStringExtra("com.mivorio.dev341420.app413745.extra.STATUS");
                    if (newStatus != null) {
                        // valueOf needs the extra to be an exact CacheState name; any other string
                        // throws.
                        CacheState status = CacheState.valueOf(newStatus);
                        setStatusState(status);
                        refreshMenuItems();
                    }
                }
            } else if ("com.mivorio.dev341420.app413745.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev341420.app413745.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && fromUri.equals(getCurrentFileUrl())) {
                    refreshMenuItems();
                }
            } else if ("com.mivorio.dev341420.app413745.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev341420.app413745.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev341420.app413745.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && fromUri.equals(getCurrentFileUrl())) {
                    // Completion hides the bar and switches menus from download to delete before
                    // the status is written.
                    hideDownloadProgress();
                    refreshMenuItems();
                    setStatusState(CacheState.DOWNLOADED);
                    if (cacheService != null && playlist != null) {
                        // The cache keeps the service's position with the DOWNLOADED status when
                        // the service is on this track; otherwise only the status changes.
                        int seekPosition = -1;
                        if (isPlayingCurrentTrack()) {
                            seekPosition = audioService.getPosition();
                        }
                        if (seekPosition != -1) {
                            cacheService.setProgressAndStatus(fromUri, seekPosition, CacheState.DOWNLOADED);
                        } else {
                            cacheService.setStatus(fromUri, CacheState.DOWNLOADED);
                        }
                    }
                }
            } else if ("com.mivorio.dev341420.app413745.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev341420.app413745.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && fromUri.equals(getCurrentFileUrl())) {
                    // Shows the deleted text for 4500 ms, then restores the real status: PLAYING
                    // or PAUSED from the audio service when it reports either, otherwise the cache
                    // status. The runnable reads the fields only when it runs, so services unbound
                    // in the meantime are caught by its null checks.
                    setStatusText(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setStatusState(CacheState.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        setStatusState(CacheState.PAUSED);
                                    } else if (cacheService != null) {
                                        setStatusState(cacheService.getStatus(getCurrentFileUrl()));
                                    }
                                } else if (cacheService != null) {
                                    setStatusState(cacheService.getStatus(getCurrentFileUrl()));
                                }
                                refreshMenuItems();
                            }
                        }, 4500);
                    }
                    // The toast confirms the deletion for the whole 4500 ms window while the
                    // status line carries the deleted text.
                    Toast.makeText(
                            Podcast37937_Episode.this,
                            context.getString(R.string.downloaded_file_deleted),
                            Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev341420.app413745.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev341420.app413745.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && fromUri.equals(getCurrentFileUrl())) {
                    // Same handling as a downloader cancel, except there is no progress bar to
                    // hide here.
                    setStatusState(CacheState.CANCELLED);
                    refreshMenuItems();
                }
            } else if ("com.mivorio.dev341420.app413745.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev341420.app413745.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && fromUri.equals(getCurrentFileUrl())) {
                    // A non-empty message from the service is shown inside error_message;
                    // otherwise the generic ERROR label is used.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev341420.app413745.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusText(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setStatusState(CacheState.ERROR);
                    }
                    refreshMenuItems();
                }
            }
        }
    }

    // Toggles the current time label while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each tick flips the label's visibility; it does nothing until the time view has been
        // looked up.
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    @Override
    public void onBackPressed() {
        // Finishes the screen before the default back handling runs.
        finish();
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        // These numeric ids are the ones onCreateContextMenu adds for its entries.
        switch (item.getItemId()) {
            case 16: // pause
                // Pause applies only when the service is on the shown track.
                if (isPlayingCurrentTrack()) {
                    pausePlayback();
                }
                return true;
            case 18: // rewind
                // Rewinds the service whatever track it is on, and stores 0 for the playlist's
                // current item. The seek bar moves only when the service is on the shown track.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            cacheService.setProgress2(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case 17: // stop
                // Stop is sent only while the service holds this playlist, so another list's
                // playback is left running.
                if (isPlaylistActive()) {
                    intent = new Intent("com.mivorio.dev341420.app413745.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case 14: // stream
                // Streams regardless of the mode chosen in preferences.
                startPlayback(PlayerType.STREAM);
                getActivityTitleForAnalytics();
                return true;
            case 15: // play
                startPlayback(playerType);
                getActivityTitleForAnalytics();
                return true;
            case 12: // download
                // Without a bound cache service the same request goes to the cache service as a
                // start intent, with AUTOPLAY false.
                if (cacheService != null) {
                    cacheService.downloadWithAutoplay(getCurrentFileUrl(), false);
                } else {
                    intent = new Intent("com.mivorio.dev341420.app413745.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev341420.app413745.extra.FROM_URI", getCurrentFileUrl());
                    intent.putExtra("com.mivorio.dev341420.app413745.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case 11: // download and play
                if (playlist != null) {
                    AudioItem item_ = playlist.getItem(trackIndex);
                    if (item_ != null) {
                        // A fresh request code keeps this PendingIntent separate from earlier ones
                        // built for other tracks. The cache service gets it so the download can
                        // start playback when it finishes, either through the bound service or
                        // through the intent extras.
                        int requestCode = RequestCodes.next();
                        PendingIntent pendingIntent = Podcast37937.buildPlayPendingIntent(this, playlist, trackIndex, item_.title, requestCode);
                        if (cacheService != null) {
                            cacheService.startDownload(getCurrentFileUrl(), false, true, pendingIntent);
                        } else {
                            intent = new Intent("com.mivorio.dev341420.app413745.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev341420.app413745.extra.FROM_URI", getCurrentFileUrl());
                            intent.putExtra("com.mivorio.dev341420.app413745.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev341420.app413745.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(intent);
                        }
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            case 13: // cancel download
                // Cancel needs the bound service; with none bound, nothing happens.
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFileUrl());
                }
                return true;
            case 19: // delete
                if (cacheService != null) {
                    // Without a bound cache service the delete is sent as a start intent instead.
                    cacheService.deleteCache(getCurrentFileUrl());
                } else {
                    intent = new Intent("com.mivorio.dev341420.app413745.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev341420.app413745.extra.FROM_URI", getCurrentFileUrl());
                    startService(intent);
                }
                return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the controls and listeners only; services, receivers and the first track display
        // are handled in onStart.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast37937_activity_title);

        // The stub is replaced by the episode controls layout; -1 leaves the inflated view's own
        // ids in place. If inflation yields no view the stub is hidden.
        ViewStub audioControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (audioControlsStub != null) {
            audioControlsStub.setLayoutResource(R.layout.episode_controls);
            audioControlsStub.setInflatedId(-1);
            View inflated = audioControlsStub.inflate();
            if (inflated == null) {
                audioControlsStub.setVisibility(View.GONE);
            }
        }

        // Play, pause and the buttons area react to taps and also open the context menu on a long
        // press.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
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

        if (podcastId == -1) {
            podcastId = ResourceUtil.getActivityId(this, "com.mivorio.dev341420.app413745.Podcast37937");
        }

        // Restore state from bundle.
        if (savedInstanceState != null) {
            // The restored index is kept even when no playlist is loaded yet; onStart loads the
            // playlist and displays this index then.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        if (playlist != null && trackIndex == -1) {
            // Initialize from intent.
            Intent intent = getIntent();
            if (intent != null) {
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast37937_PlaylistManager.getCurrentPlaylist();
                showTrack(index);
            }
        }

        // Find ad layouts
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The ad layout is loaded again from onDelayedAdLoad.
        AdLoader.loadContentAd(this, layout);

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // -1 selects the theme's toolbar color until a swatch arrives through
        // onToolbarSwatchReady.
        applyAccentColor(-1);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) {
            return;
        }
        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (cacheService != null && playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            boolean hasRemoteUrl = item != null && item.isRemote()
                    && !cacheService.isDownloaded(getCurrentFileUrl());
            if (hasRemoteUrl) {
                // Download entries need downloadEnabled and a status that allows a new download.
                if (downloadEnabled && canDownload(getCurrentFileUrl())) {
                    addMenuItemIfAbsent(menu, 11,
                            R.string.audio_context_menu_download_and_play);
                    addMenuItemIfAbsent(menu, 12,
                            R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentFileUrl())) {
                    addMenuItemIfAbsent(menu, 13,
                            R.string.audio_context_menu_cancel_download);
                }

                String url = getCurrentFileUrl();
                // Stream is offered unless this URL is already streaming, downloading, downloaded,
                // playing or paused.
                boolean showStream = cacheService != null
                        && cacheService.getStatus(url) != CacheState.STREAMING
                        && cacheService.getStatus(url) != CacheState.DOWNLOADING
                        && cacheService.getStatus(url) != CacheState.DOWNLOADED
                        && cacheService.getStatus(url) != CacheState.PLAYING
                        && cacheService.getStatus(url) != CacheState.PAUSED;
                if (showStream) {
                    addMenuItemIfAbsent(menu, 14,
                            R.string.audio_context_menu_stream);
                }

                if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                    addMenuItemIfAbsent(menu, 16,
                            R.string.audio_context_menu_pause);
                }

                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItemIfAbsent(menu, 17,
                            R.string.audio_context_menu_stop);
                }
            } else {
                // With no service bound, isPlayingCurrentTrack is false, so the play entry is
                // always added here.
                if (audioService == null) {
                    if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                        addMenuItemIfAbsent(menu, 15,
                                R.string.audio_context_menu_play);
                    }
                } else {
                    if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                        addMenuItemIfAbsent(menu, 15,
                                R.string.audio_context_menu_play);
                    }

                    if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                        addMenuItemIfAbsent(menu, 16,
                                R.string.audio_context_menu_pause);
                    }

                    if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItemIfAbsent(menu, 17,
                                R.string.audio_context_menu_stop);
                    }
                }
            }

            // Reads the cached seekBar field directly, so rewind appears only once the seek bar
            // has been looked up and moved past 0.
            if ((seekBar != null) && (seekBar.getProgress() > 0)) {
                addMenuItemIfAbsent(menu, 18,
                        R.string.audio_context_menu_rewind);
            }

            if (cacheService.isDownloaded(getCurrentFileUrl())) {
                addMenuItemIfAbsent(menu, 19,
                        R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Stores the item references that refreshMenuItems and updateGotoTrackVisibility toggle
        // later; visibility itself is settled in onPrepareOptionsMenu.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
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
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, layout);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Switches to the manager's current playlist when it has one and shows the requested
        // index; an index of -1 keeps the current display.
        if (intent != null) {
            setIntent(intent);
            Playlist currentPlaylist = Podcast37937_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null) {
                playlist = currentPlaylist;
            }
            int index = intent.getIntExtra("TRACK_INDEX", -1);
            if (index != -1) {
                showTrack(index);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            // Jumps to the playlist's own current track, with a toast when it has none or when
            // there is no playlist.
            case R.id.goto_current_track: {
                if (playlist != null) {
                    int currentTrack = playlist.getCurrentIndex();
                    if (currentTrack != -1) {
                        showTrack(currentTrack);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            }
            case R.id.stop:
                if (isPlaylistActive()) {
                    intent = new Intent("com.mivorio.dev341420.app413745.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case R.id.rewind:
                if (isPlaylistActive()) {
                    // Same as the context-menu rewind: the service is reset to 0, the cache stores
                    // 0, and the seek bar moves only when the service is on the shown track.
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            cacheService.setProgress2(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case R.id.share:
                // With a playlist and item, the shared text is the title, then in parentheses the
                // artist, album and formatted date joined by commas, then the URI. For example
                // title "Ep 5", artist "Host" and album "Show" give "Ep 5 (Host, Show, " plus the
                // date plus ") " plus the URI. A date the parser rejects is left out. Without a
                // playlist the activity title is shared.
                String itemText = "";
                String currentTitle = getTitle().toString();
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        String title = currentItem.title;
                        String author = currentItem.artist;
                        String source = currentItem.album;
                        String pubDate = currentItem.date;
                        boolean hasEpisode = author != null && author.length() > 0;
                        boolean hasChannel = source != null && source.length() > 0;
                        boolean hasPubDate = pubDate != null && pubDate.length() > 0;
                        if (hasEpisode || hasChannel || hasPubDate) {
                            title += " (";
                            if (hasEpisode) {
                                title += author;
                                if (hasChannel) {
                                    title += ", " + source;
                                }
                                if (hasPubDate) {
                                    Date pubDateParsed = DateParser.parse(pubDate);
                                    if (pubDateParsed != null) {
                                        title += ", " + DateUtils.formatDateTime(this, pubDateParsed.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasChannel) {
                                title += source;
                                if (hasPubDate) {
                                    Date pubDateParsed = DateParser.parse(pubDate);
                                    if (pubDateParsed != null) {
                                        title += ", " + DateUtils.formatDateTime(this, pubDateParsed.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasPubDate) {
                                Date pubDateParsed = DateParser.parse(pubDate);
                                if (pubDateParsed != null) {
                                    title += DateUtils.formatDateTime(this, pubDateParsed.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            title += ")";
                        }
                        itemText = title + " ";
                        itemText = itemText + currentItem.uri;
                    }
                    currentTitle = itemText;
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, currentTitle));
                startActivity(sendIntent);
                return true;
            case R.id.download:
                if (cacheService != null) {
                    cacheService.downloadWithAutoplay(getCurrentFileUrl(), false);
                } else {
                    intent = new Intent("com.mivorio.dev341420.app413745.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev341420.app413745.extra.FROM_URI", getCurrentFileUrl());
                    intent.putExtra("com.mivorio.dev341420.app413745.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case R.id.cancel_download:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFileUrl());
                }
                return true;
            case R.id.delete:
                if (cacheService != null) {
                    cacheService.deleteCache(getCurrentFileUrl());
                } else {
                    intent = new Intent("com.mivorio.dev341420.app413745.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev341420.app413745.extra.FROM_URI", getCurrentFileUrl());
                    startService(intent);
                }
                return true;
            // Only preferences leaves the switch with an intent for the startActivity call after
            // it; every other case returns directly.
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        startActivity(intent);
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Recomputed each time the menu is prepared. Go-to-track needs the same playlist in the
        // service and a playlist current index that is set and differs from the shown one.
        if (gotoTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean playlistMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                gotoTrackItem.setVisible(playlistMatch && currentTrack != -1 && currentTrack != trackIndex);
            } else {
                gotoTrackItem.setVisible(false);
            }
        }
        // The rules match refreshMenuItems, except that here cancel also shows for a queued
        // download and downloadEnabled hides all three items.
        if (downloadEnabled && cacheService != null && playlist != null) {
            String url = getCurrentFileUrl();
            AudioItem item = playlist.getItem(trackIndex);
            boolean hasRemoteUrl = item != null && item.isRemote()
                    && !cacheService.isDownloaded(url);
            if (downloadItem != null) {
                downloadItem.setVisible(hasRemoteUrl && canDownload(url));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(hasRemoteUrl && isQueuedOrDownloading(url));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(item != null && item.isRemote() && cacheService.isDownloaded(url));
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
        // Read back under the same key in onCreate.
        outState.putInt("Track", trackIndex);
    }

    @Override
    public void onStart() {
        // Loads the playlist if needed and shows the saved index, or else the one from the intent,
        // before any service binds; the service callbacks then refine the display.
        super.onStart();
        if (playlist == null) {
            playlist = Podcast37937_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            if (trackIndex != -1) {
                showTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1) {
                        showTrack(trackIndex);
                    }
                }
            }
        }
        // Re-read on each start, so a changed preference applies when the user returns from the
        // preferences screen.
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        // The audio service is only bound here, not started; startAndBindAudioService starts it
        // once playback begins.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev341420.app413745.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev341420.app413745.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started and bound; when already bound, the active cache and this
        // podcast's cache file are selected again, as on first connect.
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev341420.app413745.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection,
                    Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
        } else if (cacheBound && cacheService != null) {
            cacheService.setActiveCache("audio_cache.dat");
            cacheService.loadAndMerge("Podcast37937_cache.dat");
        }
        // Receivers are registered only when null, so a second onStart without an onStop in
        // between does not register them twice.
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
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.mivorio.dev341420.app413745.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.mivorio.dev341420.app413745.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.mivorio.dev341420.app413745.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.mivorio.dev341420.app413745.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }
        if (cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev341420.app413745.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.mivorio.dev341420.app413745.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.mivorio.dev341420.app413745.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.mivorio.dev341420.app413745.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.mivorio.dev341420.app413745.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.mivorio.dev341420.app413745.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
            }
        }
        // With no service connected yet this returns early; onServiceConnected calls it again once
        // the binding completes.
        updateSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The cache is saved first, while cacheService still refers to the bound service.
        AudioCacheService.requestSave(this, cacheService);
        // Unbinding resets both flags so the next onStart binds again, and clears the field so
        // later callbacks see no service.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
            audioService = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        // The cached views are dropped so they are looked up again after the next start.
        statusTextView = null;
        seekBar = null;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast37937_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        // The layout holds the music_controls stub that onCreate inflates.
        setContentView(R.layout.audio_episode_main);
    }
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int dominantColor, int spotColor) {
        // A dominant color of -1 leaves the backgrounds alone; the spot color is passed on even
        // when it is -1, which falls back to the theme color.
        if (dominantColor != -1) {
            headerColor = dominantColor;
            LinearLayout audioControls = (LinearLayout) findViewById(R.id.music_controls);
            if (audioControls != null) {
                audioControls.setBackgroundColor(headerColor);
            }
            LinearLayout header = (LinearLayout) findViewById(R.id.episode_header);
            if (header != null) {
                header.setBackgroundColor(headerColor);
            }
        }
        applyAccentColor(spotColor);
    }
}
