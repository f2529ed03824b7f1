/*
 * Shows one podcast episode from a shared playlist, with play/pause controls, a seek bar, a status
 * line, and menus for download, delete, rewind, stop and share. onStart picks up the playlist and
 * track, binds to AudioService and AudioCacheService, and registers three local broadcast
 * receivers; onStop saves the cache, unbinds and unregisters them. showTrack is the central
 * refresh: it sets trackIndex and redraws text, cache status, saved progress and menus. The
 * service connections and receivers then keep the same views in step with playback, download and
 * cache events. Because either service can be unbound at any moment, the helpers check
 * audioService, cacheService and playlist for null before using them.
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

/**
 * Lifecycle order matters here: onCreate inflates the controls and wires listeners, onStart
 * supplies the playlist and the service bindings, and onStop drops the bindings and the cached
 * seekBar and statusText views so they are looked up again on the next start.
 */
public class Podcast37938_Episode extends MivorioActivity
{
  // Should download menu items be handled?
  private static boolean downloadsEnabled = true;

  // Helper to manage Activity navigation
  private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();

  /**
   * Holds the registered playback receiver; null means it is not registered, which is the guard
   * onStart uses before registering and onStop uses before unregistering.
   */
  private AudioServiceReceiver audioReceiver = null;
  /**
   * Set when bindService has been called but onServiceConnected has not yet run, so onStart and
   * startAudioService do not issue a second bind; onStop clears it together with serviceBound.
   */
  private boolean serviceBindRequested = false;
  /**
   * True only after onServiceConnected obtained a non-null service; reset on disconnect and in
   * onStop.
   */
  private boolean serviceBound = false;
  /**
   * Live service reference, null before connection, after onServiceDisconnected and after onStop,
   * so every use is guarded.
   */
  private AudioService audioService = null;
  /**
   * Comes from Podcast37938_PlaylistManager.getCurrentPlaylist, or from the service's playlist
   * when onServiceConnected finds that it belongs to this activity.
   */
  private Playlist playlist = null;
  /**
   * Index of the episode on screen; -1 means none. showTrack changes it only when the playlist has
   * an item at the new index, and onSaveInstanceState stores it under "Track".
   */
  private int trackIndex = -1;
  /**
   * When false, onCreateOptionsMenu removes the share item instead of pinning it to the toolbar.
   */
  private boolean shareEnabled = true;

  /**
   * Resolved once in onCreate and used to build the analytics activity name in showTrack.
   */
  int podcastId = -1;
  /**
   * Mirrors serviceBound for the cache service; together with cacheBindRequested it keeps onStart
   * from binding twice.
   */
  private boolean cacheBound = false;
  private boolean cacheBindRequested = false;
  /**
   * Null until cacheConnection connects; without it, cache state reads fall back to NONE and
   * download or delete actions go to the cache service as intents instead of direct calls.
   */
  private AudioCacheService cacheService = null;
  /**
   * Receives cache status broadcasts only while the activity is started.
   */
  private AudioCacheServiceReceiver cacheReceiver = null;

  /** Receiver for intent broadcast by file downloader service */
  private FileDownloaderReceiver downloadReceiver = null;
  /**
   * Assigned in onCreate; onStart and onStop register and unregister all three receivers through
   * it, so it must exist before onStart.
   */
  private LocalBroadcastManager localBroadcastManager;
  /**
   * Used to post the delayed status reset that follows a "deleted" message.
   */
  private final Handler handler = new Handler();

  // This controls how the play button works.
  // Support streaming or full download
  private PlayerType playMode = PlayerType.STREAM;

  /**
   * Stored only when the toolbar swatch is not the 0xffffffff sentinel.
   */
  private int toolbarColor;
  /**
   * Tint for buttons and time and status labels; applyColors replaces it with the theme primary
   * color or the swatch title color.
   */
  private int accentColor = 0xdfffffff;
  /**
   * Flipped on each blink tick, so consecutive ticks alternate the current-time label between
   * visible and invisible.
   */
  private boolean blinkVisible;
  /**
   * Single shared instances, so updatePlayPauseButtons can switch the container's click handler
   * without allocating new listeners.
   */
  private PlayClickListener playClickListener = new PlayClickListener();
  private PauseClickListener pauseClickListener = new PauseClickListener();
  /**
   * These view fields are cached lazily with findViewById; seekBar and statusText are set to null
   * in onStop and looked up again on the next use.
   */
  private ImageButton playButton;
  private ImageButton pauseButton;
  private View buttonsView;
  private TextView statusText;
  private ProgressBar downloadProgress;
  private SeekBar seekBar;
  private TextView timeCurrentText;
  private TextView timeTotalText;

  // Context menu items
  private MenuItem gotoTrackMenuItem;
  /**
   * Menu item fields stay null until onCreateOptionsMenu inflates the menu, so the update methods
   * skip them until then.
   */
  private MenuItem downloadMenuItem;
  private MenuItem cancelDownloadMenuItem;
  private MenuItem deleteMenuItem;

  /**
   * Handles the audio service binding. On connect it reconciles this activity's playlist with the
   * one the service holds, without replacing a playlist the service is actively using.
   */
  private ServiceConnection audioConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder)
    {
      // The binder carries a reference to the service; if that reference yields null the method
      // returns without marking the service bound.
      audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
      if (audioService == null) {
        return;
      }
      serviceBound = true;
      // Refreshes the seek bar and play/pause buttons as soon as the live position and duration
      // can be read.
      updateSeekBar();
      if (playlist != null) {
        Playlist activePlaylist = audioService.getPlaylist();
        if (activePlaylist != null && activePlaylist.size() != 0) {
          // Same playlist: this activity adopts the service's instance, so current index and
          // playback state are read from one shared object from here on.
          if (playlist.isSamePlaylist(activePlaylist)) {
            playlist = activePlaylist;
          } else if (activePlaylist.playbackState != AudioService.PlaybackState.Preparing
              && activePlaylist.playbackState != AudioService.PlaybackState.Playing
              && activePlaylist.playbackState != AudioService.PlaybackState.Paused) {
            // The service's playlist is idle, so hand it ours
            audioService.setPlaylist(playlist);
            // The other playlist was not preparing, playing or paused, so replacing it interrupts
            // nothing. A playlist that is in use by the service is left alone, and this activity
            // keeps its own.
            audioService.playerType = 2;
          }
        } else {
          // The service has no playlist or an empty one, so this activity's playlist is installed
          // with the same player type.
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;
        }
        // Forces onPrepareOptionsMenu to run again so the go-to-track item reflects the new
        // service state.
        supportInvalidateOptionsMenu();
        // If the service is paused on the very track shown, the time label stops blinking and
        // stays steady.
        if (audioService != null
            && playlist.getCurrentIndex() == trackIndex
            && audioService.playbackState == AudioService.PlaybackState.Paused) {
          AudioItem item = playlist.getCurrentItem();
          if (item != null && item.isSameAs(audioService.getCurrentItem())) {
            stopBlink();
          }
        }
        return;
      }
      // No playlist yet: adopt the service's playlist if it belongs to this activity
      Playlist activePlaylist = audioService.getPlaylist();
      // With no playlist of its own, the activity adopts the service's playlist only when the
      // player type is 2 and the playlist's className equals this class's name or its id occurs in
      // that name, then shows the service's current track.
      if (activePlaylist != null && activePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
        String className = Podcast37938_Episode.this.getClass().getName();
        if (className.equals(activePlaylist.className) || className.contains(activePlaylist.id)) {
          playlist = activePlaylist;
          showTrack(playlist.getCurrentIndex());
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
      serviceBound = false;
      audioService = null;
    }
  };

  /**
   * Handles the cache service binding: it selects the shared cache file, merges this podcast's
   * cache file into it, then refreshes status, saved progress and the download menu for the shown
   * track.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder)
    {
      cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
      cacheBound = true;
      if (cacheService != null) {
        // The same active-cache and merge pair is repeated in onStart when the service is already
        // bound, so both paths see the same cache contents.
        cacheService.setActiveCache("audio_cache.dat");
        cacheService.loadAndMerge("Podcast37938_cache.dat");
        if (playlist != null) {
          AudioItem item = playlist.getItem(trackIndex);
          if (item != null) {
            updateStatusForFile(item.uri);
            // Saved progress is restored only when the service is not on this track; otherwise the
            // live position from updateSeekBar takes precedence.
            if (!isPlayingCurrentTrack()) {
              restoreProgress(item.uri);
            }
          }
          updateMenuItems();
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
      cacheBound = false;
      cacheService = null;
    }
  };

  /**
   * Each tick toggles the current-time label; until timeCurrentText has been looked up, ticks do
   * nothing.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
  {
    @Override
    public void run()
    {
      if (timeCurrentText != null) {
        timeCurrentText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });

  // Periodically refreshes the seek bar while the current track is playing
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public void run()
    {
      // Runs only while the service is playing or paused. The seek bar and label move only when
      // the service is on the shown track, and a position of 0 or less shows "0:00".
      if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
        if (isPlayingCurrentTrack()) {
          int pos = audioService.getPosition();
          if (pos > 0) {
            seekBar.setProgress(pos);
            setCurrentTimeText(TimeFormatter.formatTime(pos));
          } else {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
        }
        if (audioService.isPlaying()) {
          // Reposts itself every 1000 ms while playing, so the loop ends by itself on the first
          // tick after playback stops or pauses.
          seekBar.postDelayed(progressUpdater, 1000);
        }
      }
    }
  };

  /**
   * Simplified access to seek bar - finds and caches the seek bar first time it's called.
   */
  private SeekBar getSeekBar()
  {
    // The field is nulled in onStop, so the first call after a restart looks the view up again.
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    return seekBar;
  }

  /**
   * Returns the Cache State according to specified file and default state.
   */
  private CacheItem.CacheState resolveCacheState(String file, CacheItem.CacheState state)
  {
    // Cache status overrides the default whenever it is not NONE. For example, a default of
    // PLAYING with a cache status of DOWNLOADED yields DOWNLOADED; with a cache status of NONE, or
    // no cache service, PLAYING is returned.
    CacheItem.CacheState cacheState = CacheItem.CacheState.NONE;
    if (cacheService != null) {
      cacheState = cacheService.getStatus(file);
    }
    if (cacheState != CacheItem.CacheState.NONE) {
      state = cacheState;
    }
    return state;
  }

  /**
   * Set all stateful controls to the specified color
   */
  private void applyColors(int color)
  {
    // 0xffffffff means no specific color: the theme's toolbar_theme attribute supplies the primary
    // color. If that attribute is absent, accentColor keeps its current value.
    if (color == 0xffffffff) {
      // Use theme-based default
      int resId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
      if (resId != 0) {
        color = ThemeUtils.getPrimaryColor(ThemeUtils.wrapTheme(this, resId));
        accentColor = color;
      }
    } else {
      accentColor = color;
    }
    // Each control is looked up separately and skipped if the layout lacks it, so partial layouts
    // are tolerated.
    ImageView img = (ImageView) findViewById(R.id.play);
    if (img != null) {
      img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    img = (ImageView) findViewById(R.id.pause);
    if (img != null) {
      img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    TextView txt = (TextView) findViewById(R.id.time_current);
    if (txt != null) {
      txt.setTextColor(accentColor);
    }
    txt = (TextView) findViewById(R.id.status_text);
    if (txt != null) {
      txt.setTextColor(accentColor);
    }
    txt = (TextView) findViewById(R.id.time_total);
    if (txt != null) {
      txt.setTextColor(accentColor);
    }
    txt = (TextView) findViewById(R.id.track_text);
    if (txt != null) {
      txt.setTextColor(accentColor);
    }
    txt = (TextView) findViewById(R.id.date_text);
    if (txt != null) {
      txt.setTextColor(accentColor);
    }
  }

  /**
   * startService keeps AudioService running after this activity unbinds; binding happens only if
   * not yet bound, otherwise the seek bar is refreshed right away.
   */
  private void startAudioService(Intent svc)
  {
    startService(svc);
    if (!serviceBound) {
      serviceBindRequested = true;
      bindService(svc, audioConnection, Context.BIND_AUTO_CREATE);
    } else {
      updateSeekBar();
    }
  }

  /**
   * Adds a menu item if it's not already present. Use to avoid inserting duplicates.
   */
  private static void addMenuItem(ContextMenu menu, int id, int textId)
  {
    // Context menus are rebuilt on each long press and the same item can be added from more than
    // one branch, so this checks the id first to avoid duplicates.
    MenuItem existingMenuItem = menu.findItem(id);
    if (existingMenuItem == null) {
      menu.add(Menu.NONE, id, Menu.NONE, textId);
    }
  }

  // Update the status text element according to the specified cache state
  private void updateStatusText(CacheItem.CacheState state)
  {
    // Finds the status view on first use because onStop clears the field. With no status view,
    // nothing is shown.
    if (statusText == null) {
      statusText = (TextView) findViewById(R.id.status_text);
    }
    if (statusText != null) {
      if (state == CacheItem.CacheState.STOPPED
          || state == CacheItem.CacheState.READY) {
        // No status text is shown for STOPPED or READY.
        statusText.setText("");
      } else {
        // For all other states, show a descriptive label for the
        // current state
        statusText.setText(state.getLabel(this));
      }
    }
  }

  /**
   * Chooses how to play the shown track. Local files and assets are played directly. Remote files
   * already in the cache are played from the cache. In STREAM mode the remote uri is streamed.
   * Otherwise the file is queued for download with autoplay if canDownload allows it. Nothing
   * happens without a playlist or a valid index.
   */
  private void playEpisode(PlayerType playMode)
  {
    if (playlist != null && playlist.isValidIndex(trackIndex)) {
      if (audioService != null) {
        // The service gets this playlist before the PLAY intent arrives, so the TRACK_INDEX extra
        // is resolved against this playlist.
        audioService.setPlaylist(playlist);
        audioService.playerType = 2;
        audioService.setUseCache(true);
      }
      AudioItem item = playlist.getItem(trackIndex);
      if (item != null) {
        if (item.isLocalFile() || item.isAsset()) {
          Intent svc = new Intent("com.mivorio.dev341420.app413745.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
          svc.putExtra("com.mivorio.dev341420.app413745.extra.TRACK_INDEX", trackIndex);
          svc.putExtra("com.mivorio.dev341420.app413745.extra.PLAYER_TYPE", 2);
          // The start position is the seek bar progress in milliseconds, 0 if there is no seek
          // bar. It is also written to the cache so the position survives even if playback never
          // starts.
          int seekTo = getSeekProgress();
          svc.putExtra("com.mivorio.dev341420.app413745.extra.SEEK_TO", seekTo);

          if (cacheService != null) {
            cacheService.setProgress2(item.uri, seekTo);
          }

          updateStatusText(CacheItem.CacheState.PLAYING);

          startAudioService(svc);
        } else if (!item.isLocalFile() && item.isRemote()) {
          if (cacheService != null) {
            // The file is already cached. The label shows PLAYING unless the service is currently
            // streaming this same file, in which case it shows STREAMING.
            if (cacheService.isDownloaded(item.uri)) {
              // We've already got a cache file ready, so just start playing from there
              Intent svc = new Intent("com.mivorio.dev341420.app413745.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
              svc.putExtra("com.mivorio.dev341420.app413745.extra.TRACK_INDEX", trackIndex);
              svc.putExtra("com.mivorio.dev341420.app413745.extra.PLAYER_TYPE", 2);
              int seekTo = getSeekProgress();
              svc.putExtra("com.mivorio.dev341420.app413745.extra.SEEK_TO", seekTo);
              cacheService.setProgress2(item.uri, seekTo);
              // Set status to PLAYING or STREAMING (depending on playback source) before starting the service
              CacheItem.CacheState state = CacheItem.CacheState.PLAYING;
              if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
                state = CacheItem.CacheState.STREAMING;
              }
              updateStatusText(state);
              startAudioService(svc);
            } else if (playMode == PlayerType.STREAM) {
              // Start streaming from remote uri
              Intent svc = new Intent("com.mivorio.dev341420.app413745.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
              svc.putExtra("com.mivorio.dev341420.app413745.extra.TRACK_INDEX", trackIndex);
              svc.putExtra("com.mivorio.dev341420.app413745.extra.PLAYER_TYPE", 2);
              int seekTo = getSeekProgress();
              svc.putExtra("com.mivorio.dev341420.app413745.extra.SEEK_TO", seekTo);
              cacheService.setProgress2(item.uri, seekTo);
              // Set status to PLAYING or STREAMING (depending on playback source) before starting the service
              CacheItem.CacheState state = CacheItem.CacheState.STREAMING;
              // Streaming is the default label, but if the service is already playing this file
              // from local storage, the label shows PLAYING instead.
              if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isLocalPlayback()) {
                // Playing from a cache file is treated just like PLAYING.
                state = CacheItem.CacheState.PLAYING;
              }
              updateStatusText(state);
              startAudioService(svc);
            } else if (canDownload(item.uri)) {
              // Reached only in non-stream mode when the file is neither cached nor queued,
              // downloading, downloaded or playing; an empty uri is ignored.
              String downloadFromUri = item.uri;
              if (downloadFromUri != null && downloadFromUri.length() > 0) {
                // Start the download queued
                if (NetworkPolicy.isStorageAvailable()) {
                  if (cacheService != null) {
                    // The seek position is saved before queuing so autoplay after the download can
                    // resume from where the user left the seek bar.
                    int progress = getSeekProgress();
                    cacheService.setProgress2(item.uri, progress);
                  }
                  // Queue the download with the cache service, with autoplay.
                  if (!cacheService.downloadWithAutoplay(downloadFromUri, true)) {
                    // downloadWithAutoplay reports failure by returning false, and that becomes a
                    // long toast.
                    Toast.makeText(Podcast37938_Episode.this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                  }
                } else {
                  Toast.makeText(Podcast37938_Episode.this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                }
              }
            }
          } else {
            // Remote tracks need the cache service to decide between cache, stream and download,
            // so nothing plays until it is bound.
            Toast.makeText(Podcast37938_Episode.this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
          }
        }
      }
    }
  }

  /**
   * Updates the Play/Pause button visibility to match track status.
   */
  private void updatePlayPauseButtons(boolean isPlaying)
  {
    // Exactly one of the play and pause buttons is visible, and the container's click is routed to
    // the matching listener, so tapping anywhere on the controls toggles playback.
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
   * Returns true if the specified file can be downloaded (i.e. it's not already queued, downloading, downloaded or playing)
   */
  private boolean canDownload(String file)
  {
    // Returns false without a cache service. Any state other than QUEUED, DOWNLOADING, DOWNLOADED
    // or PLAYING, such as NONE, CANCELLED or ERROR, allows a new download.
    if (cacheService == null)
      return false;
    CacheItem.CacheState state = cacheService.getStatus(file);
    return (state != CacheItem.CacheState.QUEUED
        && state != CacheItem.CacheState.DOWNLOADING
        && state != CacheItem.CacheState.DOWNLOADED
        && state != CacheItem.CacheState.PLAYING);
  }

  /**
   * Change the displayed track
   */
  private void showTrack(int trackIndex)
  {
    // If the playlist is null or has no item at the index, nothing changes, including trackIndex.
    // Otherwise every episode view, the cache status, the saved progress and the menus are
    // refreshed for the new track.
    String title;
    String desc;
    String date = "";

    if (playlist != null) {
      AudioItem item = playlist.getItem(trackIndex);
      if (item != null) {
        this.trackIndex = trackIndex;
        title = item.title;
        desc = item.description;
        if (item.date != null && item.date.length() > 0) {
          // A parsable date is shown relative to now in abbreviated form, with minute granularity;
          // an unparsable one is shown as the raw string.
          Date pubDate = DateParser.parse(item.date);
          Date now = new Date();
          if (pubDate != null) {
            CharSequence relativeTimeSpan = DateUtils.getRelativeTimeSpanString(pubDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
            date = relativeTimeSpan.toString();
          } else {
            date = item.date;
          }
        }

        TextView txt = (TextView) findViewById(R.id.title_text);
        if (txt != null) {
          txt.setText(title);
        }
        txt = (TextView) findViewById(R.id.track_text);
        if (this.trackIndex != -1 && playlist != null) {
          // The position is 1-based for display: index 0 in a 12-item playlist passes 1 and 12 to
          // the x_of_y string.
          String trackPos = getString(R.string.x_of_y, this.trackIndex+1, playlist.size());
          if (txt != null) {
            txt.setText(trackPos);
            txt.setVisibility(View.VISIBLE);
          }
        } else if (txt != null) {
          txt.setVisibility(View.GONE);
        }

        txt = (TextView) findViewById(R.id.date_text);
        if (date != null && date.length() > 0) {
          if (txt != null) {
            txt.setText(date);
            txt.setVisibility(View.VISIBLE);
          }
        } else if (txt != null) {
          txt.setVisibility(View.GONE);
        }

        txt = (TextView) findViewById(R.id.description_text);
        if (txt != null) {
          // A null description falls back to the no_description string, so the field never keeps
          // text from the previous track.
          if (desc == null) {
            desc = getString(R.string.no_description);
          }
          txt.setText(desc);
        }

        TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        txt = (TextView) findViewById(R.id.artist_text);

        String artist = "";
        if (artist.length() > 0) {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (txt != null) {
            txt.setText(artist);
            txt.setVisibility(View.VISIBLE);
          }
        } else {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }
          if (txt != null) {
            txt.setVisibility(View.GONE);
          }
        }
        updateStatusForFile(item.uri);
        // The download progress bar is hidden unless this track is actively downloading, so a bar
        // left over from another track does not remain on screen.
        CacheItem.CacheState downloadState = getCacheState(item.uri);
        if (downloadState != CacheItem.CacheState.DOWNLOADING) {
          hideDownloadProgress();
        }
        restoreProgress(item.uri);
        // Item durations are multiplied by 1000 for the seek bar maximum, so a 300 duration gives
        // a maximum of 300000, matching the millisecond positions used elsewhere. A duration of 0
        // or less leaves the total time and maximum unchanged.
        if (item.duration > 0) {
          setTotalTimeText(TimeFormatter.formatDuration(item.duration));
          if (getSeekBar() != null) {
            seekBar.setMax(item.duration * 1000);
          }
        }
        // Menu visibility is refreshed before the playback UI so both follow the newly set
        // trackIndex.
        updateGotoTrackMenu();
        updateMenuItems();
        syncPlaybackUi();
        getActivityTitleForAnalytics();
        String analyticsActivityName = "Podcast (" + ResourceUtil.getActivityName(this, podcastId) + ")";
      }
    }
  }
  /**
   * Returns true if this activity's playlist is the one loaded in the audio service
   */
  private boolean isPlaylistActive()
  {
    // Compares playlists only, not tracks; it stays true while the service is on another episode
    // of the same playlist.
    boolean isActive = false;
    if (audioService != null && playlist != null) {
      if (playlist.isSamePlaylist(audioService.getPlaylist())) {
        isActive = true;
      }
    }
    return isActive;
  }
  /**
   * Checks DOWNLOADING only, while isQueuedOrDownloading also accepts QUEUED.
   */
  private boolean isDownloading(String file)
  {
    if (cacheService == null)
      return false;
    return (cacheService.getStatus(file) == CacheItem.CacheState.DOWNLOADING);
  }
  /**
   * Uses the playlist's own current index rather than the service's currentTrackIndex.
   */
  private boolean isOnCurrentTrack()
  {
    return (playlist != null && playlist.getCurrentIndex() == trackIndex);
  }
  private boolean isQueuedOrDownloading(String file)
  {
    if (cacheService == null)
      return false;
    CacheItem.CacheState state = cacheService.getStatus(file);
    return (state == CacheItem.CacheState.QUEUED
        || state == CacheItem.CacheState.DOWNLOADING);
  }
  /**
   * True when the service holds this playlist and its current track index is the shown one. This
   * holds whether the service is playing, paused or stopped, so callers add their own isPlaying or
   * isPaused checks.
   */
  private boolean isPlayingCurrentTrack()
  {
    if (audioService == null || playlist == null) return false;
    return (playlist.isSamePlaylist(audioService.getPlaylist())
        && audioService.currentTrackIndex == trackIndex);
  }
  private boolean isCurrentFile(String file)
  {
    boolean isCurrent = false;
    // getCurrentFile returns an empty string when no track is shown; requiring a non-empty
    // argument keeps an empty file name from ever matching.
    if (file != null && file.length() > 0) {
      if (file.equals(getCurrentFile()))
        isCurrent = true;
    }
    return isCurrent;
  }
  /**
   * Returns the CacheState for the specified file
   */
  private CacheItem.CacheState getCacheState(String file)
  {
    // NONE without a cache service, which showTrack treats like any state other than DOWNLOADING,
    // hiding the progress bar.
    if (cacheService != null) {
      return cacheService.getStatus(file);
    } else {
      return CacheItem.CacheState.NONE;
    }
  }
  /**
   * Pause the currently-playing track if it's the one we're displaying
   */
  private void pausePlayback()
  {
    // Acts only when the service is on the shown track of this playlist. The cache entry is marked
    // PAUSED before the PAUSE intent is sent, so a status broadcast arriving later does not show a
    // stale state.
    if (audioService != null && playlist != null) {
      boolean sameTrack = playlist.isSamePlaylist(audioService.getPlaylist())
          && audioService.currentTrackIndex == trackIndex;
      if (sameTrack) {
        if (cacheService != null) {
          cacheService.setStatus(getCurrentFile(), CacheItem.CacheState.PAUSED);
        }
        Intent svc = new Intent("com.mivorio.dev341420.app413745.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
        startService(svc);
      }
    }
  }

  /**
   * Returns the raw progress position (in milliseconds) of the seek bar.
   */
  private int getSeekProgress()
  {
    // Milliseconds, since the seek bar maximum is a duration in milliseconds; returns 0 when the
    // seek bar cannot be found.
    int progress = 0;
    if (getSeekBar() != null) {
      progress = seekBar.getProgress();
    }
    return progress;
  }

  /**
   * Updates the status text to the specified message.
   */
  private void setStatusMessage(String message)
  {
    if (statusText == null) {
      statusText = (TextView) findViewById(R.id.status_text);
    }
    if (statusText != null) {
      statusText.setText(message);
    }
  }

  private String getCurrentFile()
  {
    // Returns the shown track's uri, or an empty string when there is no playlist or item; the
    // receivers compare incoming uris against this value to filter broadcasts for other tracks.
    String file = "";
    if (playlist != null) {
      AudioItem track = playlist.getItem(trackIndex);
      if (track != null) {
        file = track.uri;
      }
    }
    return file;
  }

  // Update the status text according to specified track's cache state.
  private void updateStatusForFile(String file)
  {
    // With no cache service the status text is left unchanged rather than cleared.
    CacheItem.CacheState state;
    if (cacheService != null) {
      state = cacheService.getStatus(file);
      updateStatusText(state);
    }
  }

  /** Hide the status ProgressBar */
  private void hideDownloadProgress()
  {
    if (downloadProgress == null) {
      downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
    }
    if (downloadProgress != null) {
      downloadProgress.setVisibility(View.GONE);
    }
  }

  /**
   * Restore current track progress, if available, from cache and show in progress bar.
   */
  private void restoreProgress(String file)
  {
    // Only a positive saved value moves the seek bar; a saved 90000 sets progress to 90000 and
    // updates the time label, while 0 leaves the bar where it was.
    if (cacheService != null) {
      int progress = cacheService.getProgress(file);
      if (progress > 0) {
        String timeLabel;
        // They have a saved progress value, use it
        if (getSeekBar() != null) {
          seekBar.setProgress(progress);
          timeLabel = TimeFormatter.formatTime(progress);
          setCurrentTimeText(timeLabel);
        }
      }
    }
  }

  private void updateGotoTrackMenu()
  {
    // The go-to-track item is visible only when the service is connected, a track is shown, the
    // service holds this playlist, and that playlist's current index differs from the shown one.
    // The menu is invalidated only when visibility actually changes.
    if (gotoTrackMenuItem != null) {
      boolean enabled = gotoTrackMenuItem.isVisible();
      boolean newEnabled = false;

      if (audioService != null && trackIndex != -1) {
        if (isPlaylistActive()) {
          if (!isOnCurrentTrack()) {
            newEnabled = true;
          }
        }
      }
      if (enabled != newEnabled) {
        gotoTrackMenuItem.setVisible(newEnabled);
        supportInvalidateOptionsMenu();
      }
    }
  }

  private void setTotalTimeText(String text)
  {
    if (timeTotalText == null) {
      timeTotalText = (TextView) findViewById(R.id.time_total);
    }
    if (timeTotalText != null) {
      timeTotalText.setText(text);
    }
  }

  /**
   * Update download menu indicators to match playlist's current track.
   */
  private void updateMenuItems()
  {
    // A track counts as downloadable when it is remote and not yet cached. Download shows for
    // downloadable tracks that canDownload allows, cancel for those currently DOWNLOADING, and
    // delete for remote tracks already cached. Each item changes only when its visibility differs,
    // and the menu is redrawn at most once.
    boolean menuUpdated = false;
    boolean downloadable = false;
    if (cacheService != null && playlist != null) {
      String file = getCurrentFile();
      AudioItem item = playlist.getItem(this.trackIndex);
      if (item != null && item.isRemote()) {
        boolean isDownloaded = cacheService.isDownloaded(file);
        if (!isDownloaded)
          downloadable = true;
      }
      boolean enabled;
      if (downloadMenuItem != null) {
        enabled = downloadMenuItem.isVisible();
        boolean newEnabled = false;
        if (downloadable && canDownload(file)) {
          newEnabled = true;
        }
        if (enabled != newEnabled)
        {
          downloadMenuItem.setVisible(newEnabled);
          menuUpdated = true;
        }
      }

      if (cancelDownloadMenuItem != null) {
        enabled = cancelDownloadMenuItem.isVisible();
        boolean newEnabled = false;
        if (downloadable && isDownloading(file)) {
          newEnabled = true;
        }
        if (enabled != newEnabled) {
          cancelDownloadMenuItem.setVisible(newEnabled);
          menuUpdated = true;
        }
      }

      if (deleteMenuItem != null) {
        enabled = deleteMenuItem.isVisible();
        boolean newEnabled = false;
        if (item != null && item.isRemote() && cacheService.isDownloaded(getCurrentFile())) {
          newEnabled = true;
        }
        if (enabled != newEnabled) {
          deleteMenuItem.setVisible(newEnabled);
          menuUpdated = true;
        }
      }
    } else {
      // Without the cache service or a playlist, all three download-related items are hidden.
      if (downloadMenuItem != null) {
        if (downloadMenuItem.isVisible()) {
          downloadMenuItem.setVisible(false);
          menuUpdated = true;
        }
      }
      if (cancelDownloadMenuItem != null) {
        if (cancelDownloadMenuItem.isVisible()) {
          cancelDownloadMenuItem.setVisible(false);
          menuUpdated = true;
        }
      }
      if (deleteMenuItem != null) {
        if (deleteMenuItem.isVisible()) {
          // downloadable is still false on this path, so this hides the delete item.
          deleteMenuItem.setVisible(downloadable);
          menuUpdated = true;
        }
      }
    }
    if (menuUpdated) {
      supportInvalidateOptionsMenu();
    }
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
   * Brings the buttons, blinking and status text in line with the service's state when a track is
   * shown, using the same state-to-status mapping as the playback receiver. Blinking runs while
   * playing, stopped or preparing, and stops when paused.
   */
  private void syncPlaybackUi()
  {
    String file;
    CacheItem.CacheState state;

    if (audioService != null) {
      updatePlayPauseButtons(audioService.isPlaying());

      AudioService.PlaybackState audioState = audioService.getPlaybackState();
      if (audioState == AudioService.PlaybackState.Playing) {
        updateSeekBar();
        startBlink();
        file = getCurrentFile();
        state = CacheItem.CacheState.PLAYING;
        // The PLAYING default yields to any cache status other than NONE, such as STREAMING or
        // DOWNLOADED.
        state = resolveCacheState(file, state);
        updateStatusText(state);
      } else if (audioState == AudioService.PlaybackState.Paused) {
        stopBlink();
        state = CacheItem.CacheState.PAUSED;
        updateStatusText(state);
      } else if (audioState == AudioService.PlaybackState.Stopped) {
        resetSeekBar();
        startBlink();
        file = getCurrentFile();
        state = CacheItem.CacheState.STOPPED;
        state = resolveCacheState(file, state);
        updateStatusText(state);
      } else if (audioState == AudioService.PlaybackState.Preparing) {
        // There's a buffering delay when streaming. Update status to give info to user.
        startBlink();
        if (playlist != null) {
          AudioItem item = playlist.getItem(trackIndex);
          if (item != null) {
            if (item.isRemote()) {
              // The buffering message is shown only for remote tracks that will be streamed;
              // cached tracks skip it.
              if (cacheService == null || !cacheService.isDownloaded(item.uri)) {
                // Streaming is needed for this track (i.e. it's not in cache)
                setStatusMessage(getString(R.string.buffering));
              }
            }
          }
        }
      }
    }
  }

  /**
   * Reset the seek bar value back down to zero.
   * Does not affect anything else in playback or podcast status.
   */
  private void resetSeekBar()
  {
    // Only the shown position and label change; the cached progress in the cache service is left
    // as it is.
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }

  /**
   * Always looks the seek bar up again. If the service has prepared the shown track, the live
   * position and duration are used and a one-second refresh loop starts while playing; otherwise
   * the cached progress for the shown track is shown. Each call also installs a fresh change
   * listener and sets the play/pause buttons.
   */
  private void updateSeekBar()
  {
    String currentTime = "0:00";
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null && audioService != null) {
      boolean isSameTrack = false;
      if (playlist != null) {
        if (playlist.isSamePlaylist(audioService.getPlaylist())
            && audioService.currentTrackIndex == trackIndex) {
          isSameTrack = true;
        }
      }
      if (audioService.isPrepared() && isSameTrack) {
        // Here the maximum comes from the service's duration, replacing the value showTrack
        // derived from the item's duration.
        seekBar.setMax(audioService.getDuration());
        int pos = audioService.getPosition();
        if (pos > 0) {
          seekBar.setProgress(pos);
          currentTime = TimeFormatter.formatTime(pos);
        } else {
          seekBar.setProgress(0);
        }
        setCurrentTimeText(currentTime);

        int duration = audioService.getDuration();
        String totalTime = "0:00";
        if (duration > 0) {
          totalTime = TimeFormatter.formatTime(duration);
        }
        setTotalTimeText(totalTime);
        if (audioService.isPlaying()) {
          // request updates
          seekBar.postDelayed(progressUpdater, 1000);
        }
      } else {
        AudioItem item = null;
        if (playlist != null) {
          item = playlist.getItem(trackIndex);
        }
        if (cacheService != null && item != null) {
          // A saved position of 0 or less, or no cache service, shows 0; the time label is updated
          // only when the cache service is available.
          int cachePos = cacheService.getProgress(item.uri);
          if (cachePos > 0) {
            seekBar.setProgress(cachePos);
            currentTime = TimeFormatter.formatTime(cachePos);
          } else {
            seekBar.setProgress(0);
          }
          setCurrentTimeText(currentTime);
        } else {
          seekBar.setProgress(0);
        }
      }
      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
      {
        @Override
        public void onStopTrackingTouch(SeekBar seekBar)
        {
        }
        @Override
        public void onStartTrackingTouch(SeekBar seekBar)
        {
        }
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
        {
          // Only user drags matter. The service seeks only when it is on the shown track;
          // otherwise the new position is just shown and saved to the cache, so a later play
          // starts there through getSeekProgress.
          if (fromUser) {
            if (audioService != null) {
              boolean isSameTrack = false;
              if (playlist != null) {
                if (playlist.isSamePlaylist(audioService.getPlaylist())
                    && audioService.currentTrackIndex == trackIndex) {
                  isSameTrack = true;
                }
              }
              if (isSameTrack) {
                audioService.seekTo(progress);
              }
              String currentTime = TimeFormatter.formatTime(progress);
              setCurrentTimeText(currentTime);
              if (cacheService != null)
                cacheService.setProgress2(getCurrentFile(), progress);
            }
          }
        }
      });
      // The pause button appears only when the service is playing the shown track; playback of any
      // other track shows the play button.
      boolean isPlaying = audioService.isPlaying();
      if (isPlaying && isSameTrack) {
        updatePlayPauseButtons(true);
      } else {
        updatePlayPauseButtons(false);
      }
    }
  }

  /**
   * Stops the blink timer.
   */
  private void stopBlink()
  {
    // Leaves the label in whatever visibility the last tick set; the Playing branches call
    // startBlink again.
    if (blinkTimer != null) {
      blinkTimer.stop();
    }
  }
  /**
   * Starts the blink timer and makes the current time text visible.
   */
  private void startBlink()
  {
    // Needs timeCurrentText to have been found; before then nothing starts. The label is made
    // visible right away so blinking does not begin from a hidden state.
    if (blinkTimer != null && timeCurrentText != null) {
      blinkTimer.start();
      timeCurrentText.setVisibility(View.VISIBLE);
    }
  }

  @Override
  protected void setContentView() {
    // Supplies the layout for the base class, which calls this during its own setup.
    setContentView(R.layout.audio_episode_main);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // super.onCreate must run first because it installs the layout that the view lookups below
    // depend on.
    super.onCreate(savedInstanceState);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Podcast37938_activity_title);

    // Inflates the episode controls into the music_controls stub. If inflation returns no view,
    // the stub is hidden.
    ViewStub playControls = (ViewStub) findViewById(R.id.music_controls);
    if (playControls != null) {
      playControls.setLayoutResource(R.layout.episode_controls);
      playControls.setInflatedId(View.NO_ID);
      View view = playControls.inflate();
      if (view == null) {
        playControls.setVisibility(View.GONE);
      }
    }

    // Hook up the Play button, if there is one
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(playClickListener);
      // Registering the play, pause and container views for context menus makes a long press open
      // onCreateContextMenu with the download and stream options.
      registerForContextMenu(playButton);
    }

    // Hook up the Pause button, if there is one
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(pauseClickListener);
      registerForContextMenu(pauseButton);
    }

    // Hook up the buttons parent view, if there is one
    if (buttonsView == null) {
      buttonsView = findViewById(R.id.buttons);
    }
    if (buttonsView != null) {
      registerForContextMenu(buttonsView);
    }

    if (podcastId == -1) {
      // Resolved only when still -1, so a value that was already set is kept.
      podcastId = ResourceUtil.getActivityId(this, "com.mivorio.dev341420.app413745.Podcast37938");
    }

    // If this is a rotation or similar restore of a previous state, make sure to continue with the
    // previous track.
    if (savedInstanceState != null) {
      // Restores the track saved under "Track". It is shown immediately only if a playlist is
      // already present; otherwise onStart shows it once the playlist is fetched.
      trackIndex = savedInstanceState.getInt("Track");
      if (playlist != null && trackIndex != -1) {
        showTrack(trackIndex);
      }
    }
    if (playlist != null && trackIndex == -1) {
      Intent intent = getIntent();
      // Check for TRACK_INDEX so we start off on the correct index
      if (intent != null) {
        // With a playlist but no track yet, the launching intent's TRACK_INDEX selects the track
        // and the playlist is refreshed from the manager first.
        int index = intent.getIntExtra("TRACK_INDEX", -1);
        playlist = Podcast37938_PlaylistManager.getCurrentPlaylist();
        showTrack(index);
      }
    }
    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdLoader.loadContentAd(this, adLayout);
    // Hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // Set up interactive elements with default color and allow swatch
    // to override.
    applyColors(0xffffffff);
  }

  @Override
  protected boolean isParentReachable()
  {
    // Parent navigation is decided by the shared helper with the "material" key.
    return navigationHelper.isReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray() {
    // Class names of the activities that can act as this screen's parent.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean isDetailActivity() {
    return true;
  }

  @Override
  public void onBackPressed()
  {
    // finish runs before the default back handling, so the activity closes even if the base class
    // would otherwise keep it.
    this.finish();
    super.onBackPressed();
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
  {
    // Built on each long press. Remote tracks that are not cached get download, cancel, stream,
    // pause and stop entries according to cache and playback state; other tracks get play, pause
    // and stop. Rewind and delete are added last. Nothing beyond the title is added without both
    // the cache service and a playlist.
    super.onCreateContextMenu(menu, v, menuInfo);
    if (menu == null)
      return;
    menu.setHeaderTitle(R.string.audio_context_menu_title);
    if (cacheService != null && playlist != null) {
      AudioItem track = playlist.getItem(trackIndex);
      if (track != null && track.isRemote() && !cacheService.isDownloaded(getCurrentFile())) {
        if (downloadsEnabled && canDownload(getCurrentFile())) {
          addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
          addMenuItem(menu, 12, R.string.audio_context_menu_download);
        }
        if (isQueuedOrDownloading(getCurrentFile())) {
          addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
        }
        boolean canStream = true;
        String file = getCurrentFile();
        if (cacheService != null) {
          CacheItem.CacheState state = cacheService.getStatus(file);
          // Streaming is offered only when the file is not already streaming, downloading,
          // downloaded, playing or paused.
          if (state == CacheItem.CacheState.STREAMING
              || state == CacheItem.CacheState.DOWNLOADING
              || state == CacheItem.CacheState.DOWNLOADED
              || state == CacheItem.CacheState.PLAYING
              || state == CacheItem.CacheState.PAUSED) {
            canStream = false;
          }
        }
        if (canStream) {
          addMenuItem(menu, 14, R.string.audio_context_menu_stream);
        }
        if (isPlayingCurrentTrack() && audioService.isPlaying()) {
          addMenuItem(menu, 16, R.string.audio_context_menu_pause);
        }
        if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
          addMenuItem(menu, 17, R.string.audio_context_menu_stop);
        }
      } else if (audioService == null) {
        //*********************************************************
        // Audio service not connected
        //*********************************************************
        if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
          addMenuItem(menu, 15, R.string.audio_context_menu_play);
        }
      } else {
        //*********************************************************
        // Audio service connected
        //*********************************************************
        if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
          addMenuItem(menu, 15, R.string.audio_context_menu_play);
        }
        if (isPlayingCurrentTrack() && audioService.isPlaying()) {
          addMenuItem(menu, 16, R.string.audio_context_menu_pause);
        }
        if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
          addMenuItem(menu, 17, R.string.audio_context_menu_stop);
        }
      }
      // Rewind is offered only when the seek bar shows a position above 0.
      if (seekBar != null && seekBar.getProgress() > 0) {
        addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
      }
      // cacheService is known to be non-null here because of the enclosing condition.
      if (cacheService.isDownloaded(getCurrentFile())) {
        addMenuItem(menu, 19, R.string.audio_context_menu_delete);
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    // Ids 11 to 19 are the ones onCreateContextMenu adds; any other id goes to the base class.
    boolean handled = true;
    boolean recognized = true;

    switch (item.getItemId()) {
      case 11: // Download and play
      {
        if (playlist != null) {
          AudioItem track = playlist.getItem(this.trackIndex);
          if (track != null) {
            // A fresh request code is used for each call; PendingIntents are matched without
            // comparing extras, so distinct request codes keep this play intent from matching one
            // created earlier.
            int requestCode = RequestCodes.next();
            PendingIntent pendingIntent = Podcast37938.createPlayPendingIntent(Podcast37938_Episode.this, playlist, this.trackIndex, track.title, requestCode);
            if (cacheService != null) {
              cacheService.startDownload(getCurrentFile(), false, true, pendingIntent);
            } else {
              // Without a bound cache service, the same download with an autoplay intent is
              // requested by starting AudioCacheService with a DOWNLOAD action.
              Intent svc = new Intent("com.mivorio.dev341420.app413745.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              svc.putExtra("com.mivorio.dev341420.app413745.extra.FROM_URI", getCurrentFile());
              svc.putExtra("com.mivorio.dev341420.app413745.extra.AUTOPLAY", true);
              svc.putExtra("com.mivorio.dev341420.app413745.extra.AUTOPLAY_INTENT", pendingIntent);
              startService(svc);
            }
            getActivityTitleForAnalytics();
          }
        }
        break;
      }

      case 12: // Download
      {
        if (cacheService != null) {
          // A plain download: autoplay is false, so nothing plays when it finishes.
          cacheService.downloadWithAutoplay(getCurrentFile(), false);
        } else {
          Intent svc = new Intent("com.mivorio.dev341420.app413745.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
          svc.putExtra("com.mivorio.dev341420.app413745.extra.FROM_URI", getCurrentFile());
          svc.putExtra("com.mivorio.dev341420.app413745.extra.AUTOPLAY", false);
          startService(svc);
        }
        break;
      }

      case 13: // Cancel download
      {
        if (cacheService != null) {
          cacheService.cancelDownload(getCurrentFile());
        }
        break;
      }

      case 14: // Stream
      {
        // Stream forces STREAM mode, whatever the default play mode from preferences.
        playEpisode(PlayerType.STREAM);
        getActivityTitleForAnalytics();
        break;
      }

      case 15: // Play
      {
        // Play uses the play mode read from preferences in onStart.
        playEpisode(playMode);
        getActivityTitleForAnalytics();
        break;
      }

      case 16: // Pause
      {
        if (isPlayingCurrentTrack()) {
          pausePlayback();
        }
        break;
      }

      case 17: // Stop
      {
        // STOP goes to the service only when it holds this playlist, so playback started from
        // another screen is not stopped.
        if (isPlaylistActive()) {
          Intent svc = new Intent("com.mivorio.dev341420.app413745.audio.action.STOP", null, getApplicationContext(), AudioService.class);
          startService(svc);
        }
        break;
      }

      case 18: // Rewind
      {
        if (isPlaylistActive()) {
          // seekTo acts on the service's current track, and the saved progress reset uses the
          // playlist's current item, which can differ from the shown track; the seek bar is zeroed
          // only when the service is on the shown track.
          audioService.seekTo(0);
          if (cacheService != null && playlist != null) {
            AudioItem currentItem = playlist.getCurrentItem();
            if (currentItem != null) {
              cacheService.setProgress2(currentItem.uri, 0);
            }
          }
          if (getSeekBar() != null && isPlayingCurrentTrack()) {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
        }
        break;
      }

      case 19: // Delete
      {
        if (cacheService != null) {
          // Deletes the cached file directly, or through a DELETE intent when the cache service is
          // not bound; the DELETED broadcast then updates the status text.
          cacheService.deleteCache(getCurrentFile());
        } else {
          Intent svc = new Intent("com.mivorio.dev341420.app413745.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
          svc.putExtra("com.mivorio.dev341420.app413745.extra.FROM_URI", getCurrentFile());
          startService(svc);
        }
        break;
      }

      default:
      {
        recognized = false;
        break;
      }
    }
    // Ids not handled above go to the base class, and its result is returned.
    if (!recognized) {
      // Not handled, pass it up to the parent.
      handled = super.onContextItemSelected(item);
    }
    return handled;
  }

  @Override
  public void onDelayedAdLoad() {
    // Reloads the content ad into the same container that onCreate used.
    super.onDelayedAdLoad();
    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdLoader.loadContentAd(this, adLayout);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
  	// Caches the four managed items so updateMenuItems and onPrepareOptionsMenu can toggle them,
  	// pins share as an always-shown action with its icon when sharing is enabled, and delegates to
  	// the base class's three-argument overload.
  	MenuInflater inflater = getMenuInflater();

  	boolean handled = false;

  	inflater.inflate(R.menu.podcast_episode_options_menu, menu);
  	gotoTrackMenuItem = (MenuItem) menu.findItem(R.id.goto_current_track);
  	downloadMenuItem = (MenuItem) menu.findItem(R.id.download);
  	cancelDownloadMenuItem = (MenuItem) menu.findItem(R.id.cancel_download);
  	deleteMenuItem = (MenuItem) menu.findItem(R.id.delete);

  	if (shareEnabled) {
    	MenuItem shareMenuItem = menu.findItem(R.id.share);
	    if (shareMenuItem != null) {
  	  	shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
  	  }
  	  if (shareMenuItem != null) {
			  shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
  	} else {
  	  menu.removeItem(R.id.share);
  	}

    handled = super.onCreateOptionsMenu(inflater, menu, true);
		return handled;
  }

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Options menu counterpart of onContextItemSelected: download, cancel, rewind, stop and
		// delete use the same calls as the matching context items, and unknown ids go to the base
		// class.
		boolean handled = true;
		boolean recognized = true;
		Intent intent;
		switch (item.getItemId()) {
      case R.id.goto_current_track:
      {
        String errorMessage = null;
        if (playlist != null) {
          // Jumps to the playlist's current index; -1 or no playlist produces a toast instead.
          int currentIndex = playlist.getCurrentIndex();
          if (currentIndex != -1) {
            showTrack(currentIndex);
          } else {
            errorMessage = getString(R.string.no_current_track);
          }
        } else {
          errorMessage = getString(R.string.error_no_playlist);
        }
        if (errorMessage != null) {
          Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
        break;
      }

      case R.id.download:
      {
        if (cacheService != null) {
          cacheService.downloadWithAutoplay(getCurrentFile(), false);
        } else {
          Intent svc = new Intent("com.mivorio.dev341420.app413745.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
          svc.putExtra("com.mivorio.dev341420.app413745.extra.FROM_URI", getCurrentFile());
          svc.putExtra("com.mivorio.dev341420.app413745.extra.AUTOPLAY", false);
          startService(svc);
        }
        break;
      }

      case R.id.cancel_download:
      {
        if (cacheService != null) {
          cacheService.cancelDownload(getCurrentFile());
        }
        break;
      }

      case R.id.rewind:
      {
        if (isPlaylistActive()) {
          audioService.seekTo(0);
          if (cacheService != null && playlist != null) {
            AudioItem item2 = playlist.getCurrentItem();
            if (item2 != null) {
              cacheService.setProgress2(item2.uri, 0);
            }
          }
          if (getSeekBar() != null && isPlayingCurrentTrack()) {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
        }
        break;
      }

      case R.id.stop:
      {
        if (isPlaylistActive()) {
          Intent svc = new Intent("com.mivorio.dev341420.app413745.audio.action.STOP", null, getApplicationContext(), AudioService.class);
          startService(svc);
        }
        break;
      }

      case R.id.share:
      {
        String artistName = null;
        String name = null;
        String desc = null;
        String date = null;
        String episodeDetails = null;
        String file = null;
        // Builds "title (artist, album, date) uri" from whichever parts are present. For example,
        // title "Ep 5", no artist, album "Show" and no date gives "Ep 5 (Show) " followed by the
        // uri. With none of them the title and uri alone are used; with no item the text is empty,
        // and with no playlist it is the activity title.
        String contents = this.getTitle().toString();
        if (playlist != null) {
          AudioItem item2 = playlist.getItem(trackIndex);
          if (item2 != null) {
            desc = item2.title;
            artistName = item2.artist;
            name = item2.album;
            date = item2.date;
            file = item2.uri;
            boolean hasArtist = artistName != null && artistName.length() > 0;
            boolean hasAlbum = name != null && name.length() > 0;
            boolean hasDate = date != null && date.length() > 0;
            if (hasArtist || hasAlbum || hasDate) {
              episodeDetails = desc + " (";
              if (hasArtist) {
                episodeDetails = episodeDetails + artistName;
                if (hasAlbum) {
                  episodeDetails = episodeDetails + ", " + name;
                }
                if (hasDate) {
                  Date episodeDate = DateParser.parse(date);
                  if (episodeDate != null) {
                    // The date is added only when it parses; otherwise it is left out rather than
                    // shown raw.
                    episodeDetails = episodeDetails + ", " + DateUtils.formatDateTime(this, episodeDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                  }
                }
              } else if (hasAlbum) {
                episodeDetails = episodeDetails + name;
                if (hasDate) {
                  Date episodeDate = DateParser.parse(date);
                  if (episodeDate != null) {
                    episodeDetails = episodeDetails + ", " + DateUtils.formatDateTime(this, episodeDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                  }
                }
              } else if (hasDate) {
                Date episodeDate = DateParser.parse(date);
                if (episodeDate != null) {
                  // When the date is the only detail it follows the opening parenthesis directly,
                  // with no comma.
                  episodeDetails = episodeDetails + DateUtils.formatDateTime(this, episodeDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                }
              }
              episodeDetails = episodeDetails + ")";
              contents = episodeDetails;
            } else {
              contents = desc;
            }
            desc = contents + " ";
            contents = desc + file;
          } else {
            contents = "";
          }
        }
        intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // The assembled text is wrapped by the listening_to string and sent as plain text through
        // a chooser-less ACTION_SEND.
        String text = getString(R.string.listening_to, contents);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(intent);
        break;
      }

      case R.id.preferences:
      {
        intent = new Intent(this, PodcastPreferences.class);
        startActivity(intent);
        break;
      }

      case R.id.delete:
      {
        if (cacheService != null) {
          cacheService.deleteCache(getCurrentFile());
        } else {
          Intent svc = new Intent("com.mivorio.dev341420.app413745.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
          svc.putExtra("com.mivorio.dev341420.app413745.extra.FROM_URI", getCurrentFile());
          startService(svc);
        }
        break;
      }

      default:
      {
        recognized = false;
        break;
      }
		}
		if (!recognized) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

  @Override
	public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // The key "Track" is read back in onCreate to restore the shown episode after recreation.
    outState.putInt("Track", trackIndex);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    // Nothing extra is restored here; onCreate already reads the saved track index.
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    boolean handled = true;
    // Recomputes visibility each time the menu is prepared. Go-to-track needs the same playlist in
    // the service, a valid current index and a current index different from the shown track.
    if (gotoTrackMenuItem != null) {
      if (playlist != null && audioService != null) {
        boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        int currentIndex = playlist.getCurrentIndex();
        gotoTrackMenuItem.setVisible(isSamePlaylist && currentIndex != -1 && currentIndex != trackIndex);
      } else {
        gotoTrackMenuItem.setVisible(false);
      }
    }

    // Download items appear only for downloadable tracks that are not yet cached. Delete appears
    // for downloadable tracks that are cached.
    if (downloadsEnabled && cacheService != null && playlist != null) {
      String file = getCurrentFile();
      AudioItem track = playlist.getItem(trackIndex);
      boolean downloadable = false;
      if (track != null && track.isRemote()) {
        boolean isDownloaded = cacheService.isDownloaded(file);
        if (!isDownloaded)
          downloadable = true;
      }
      if (downloadMenuItem != null) {
        boolean enabled = false;
        if (downloadable && canDownload(file)) {
          enabled = true;
        }
        downloadMenuItem.setVisible(enabled);
      }
      if (cancelDownloadMenuItem != null) {
        boolean enabled = false;
        if (downloadable && isQueuedOrDownloading(file)) {
          enabled = true;
        }
        cancelDownloadMenuItem.setVisible(enabled);
      }
      if (deleteMenuItem != null) {
        boolean enabled = false;
        if (track != null && track.isRemote() && cacheService.isDownloaded(getCurrentFile())) {
          enabled = true;
        }
        deleteMenuItem.setVisible(enabled);
      }
    } else {
      if (downloadMenuItem != null) {
        downloadMenuItem.setVisible(false);
      }
      if (cancelDownloadMenuItem != null) {
        cancelDownloadMenuItem.setVisible(false);
      }
      if (deleteMenuItem != null) {
        deleteMenuItem.setVisible(false);
      }
    }
    // The base class gets the final say, and its result is returned.
    handled = super.onPrepareOptionsMenu(menu);
    return handled;
  }

  @Override
  public void onNewIntent(Intent intent)
  {
    if (intent != null) {
      // setIntent makes getIntent in onStart see the new TRACK_INDEX. The playlist is replaced
      // only when the manager has one, and an index of -1 keeps the current track.
      setIntent(intent);
      Playlist newPlaylist = Podcast37938_PlaylistManager.getCurrentPlaylist();
      if (newPlaylist != null) {
        playlist = newPlaylist;
      }
      int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
      if (trackIndex != -1) {
        showTrack(trackIndex);
      }
    }
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onPause() {
    super.onPause();
  }
  @Override
  protected void onToolbarSwatchReady(int bgColor, int titleColor)
  {
    // 0xffffffff means no swatch color, so backgrounds stay as they are; applyColors is still
    // called, and treats the same sentinel as "use the theme color".
    if (bgColor != 0xffffffff) {
      toolbarColor = bgColor;

      // Use the toolbar color as background for the controls and the header.
      LinearLayout background = (LinearLayout) findViewById(R.id.music_controls);
      if (background != null) {
        background.setBackgroundColor(toolbarColor);
      }

      background = (LinearLayout) findViewById(R.id.episode_header);
      if (background != null) {
        background.setBackgroundColor(toolbarColor);
      }
    }
    applyColors(titleColor);
  }

  @Override
  public void onStart() {
    // Order matters: the playlist and track are set first so the service connections and
    // updateSeekBar below have a track to compare against; the play mode is reread from
    // preferences on each start.
    super.onStart();

    if (playlist == null) {
      // If we don't already have a playlist set, use the current one (if there is one)
      playlist = Podcast37938_PlaylistManager.getCurrentPlaylist();
    }
    if (playlist != null) {
      // A track restored from saved state takes priority over the intent's TRACK_INDEX.
      if (trackIndex != -1) {
        showTrack(trackIndex);
      } else {
        Intent intent = getIntent();
        if (intent != null) {
          int index = intent.getIntExtra("TRACK_INDEX", -1);
          if (index != -1) {
            showTrack(index);
          }
        }
      }
    }

    playMode = PodcastPreferences.getDefaultPlayMode(this);

    // Bind to the audio service to follow its playback state
    if (!serviceBound && !serviceBindRequested) {
      // Binds with a START action and player type 2 but does not start the service, so binding
      // alone does not keep it running after onStop.
      serviceBindRequested = true;
      Intent svc = new Intent("com.mivorio.dev341420.app413745.audio.action.START", null, getApplicationContext(), AudioService.class);
      svc.putExtra("com.mivorio.dev341420.app413745.extra.PLAYER_TYPE", 2);
      bindService(svc, audioConnection, BIND_AUTO_CREATE);
    }

    if (!cacheBound && !cacheBindRequested) {
      cacheBindRequested = true;
      Intent svc = new Intent("com.mivorio.dev341420.app413745.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
      // The cache service is started before binding, so it keeps running after unbind;
      // BIND_IMPORTANT raises its priority while bound.
      startService(svc);
      bindService(svc, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
    } else if (cacheBound) {
      // When already bound, the active cache and merge are reapplied, just as cacheConnection does
      // on first connect.
      if (cacheService != null) {
        cacheService.setActiveCache("audio_cache.dat");
        cacheService.loadAndMerge("Podcast37938_cache.dat");
      }
    }
    // Each receiver is created and registered only when its field is null, and onStop nulls the
    // field after unregistering, so registrations never stack.
    if (audioReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app413745.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev341420.app413745.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev341420.app413745.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev341420.app413745.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev341420.app413745.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        localBroadcastManager.registerReceiver(audioReceiver, filter);
      }
    }
    if (downloadReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app413745.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("com.mivorio.dev341420.app413745.FileDownloader.broadcast.PROGRESS");
      filter.addAction("com.mivorio.dev341420.app413745.FileDownloader.broadcast.CANCELLED");
      filter.addAction("com.mivorio.dev341420.app413745.FileDownloader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      downloadReceiver = new FileDownloaderReceiver();
      if (downloadReceiver != null) {
        localBroadcastManager.registerReceiver(downloadReceiver, filter);
      }
    }
    if (cacheReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app413745.AudioCache.broadcast.DOWNLOADED");
      filter.addAction("com.mivorio.dev341420.app413745.AudioCache.broadcast.STATUS_CHANGE");
      filter.addAction("com.mivorio.dev341420.app413745.AudioCache.broadcast.ALREADY_IN_CACHE");
      filter.addAction("com.mivorio.dev341420.app413745.AudioCache.broadcast.DELETED");
      filter.addAction("com.mivorio.dev341420.app413745.AudioCache.broadcast.CANCELLED");
      filter.addAction("com.mivorio.dev341420.app413745.AudioCache.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      cacheReceiver = new AudioCacheServiceReceiver();
      if (cacheReceiver != null) {
        localBroadcastManager.registerReceiver(cacheReceiver, filter);
      }
    }
    // Uses whatever is already bound. On a first start the services are not yet connected, so
    // onServiceConnected calls updateSeekBar again.
    updateSeekBar();
  }

  @Override
  public void onStop()
  {
    super.onStop();
    // Cache data is saved before the cache service reference is dropped below.
    AudioCacheService.requestSave(this, cacheService);

    // Unbind from the audio service; a started service keeps running.
    if (serviceBound) {
      // Unbinding leaves a started service running. Both flags are cleared so the next onStart
      // binds again.
      unbindService(audioConnection);
      serviceBound = false;
      serviceBindRequested = false;
      audioService = null;
    }

    // Unbind from the cache service
    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
      cacheBindRequested = false;
      cacheService = null;
    }
    if (audioReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }
    if (downloadReceiver != null) {
      localBroadcastManager.unregisterReceiver(downloadReceiver);
      downloadReceiver = null;
    }
    if (cacheReceiver != null) {
      localBroadcastManager.unregisterReceiver(cacheReceiver);
      cacheReceiver = null;
    }
    // Forces these views to be looked up again on the next start.
    statusText = null;
    seekBar = null;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    // The same title is used for the toolbar and for analytics.
    return getString(R.string.Podcast37938_activity_title);
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    // Returning false tells the base class not to apply a custom window color for this screen.
    return false;
  }

	@Override
  protected String getActivityTypeForAnalytics() {
    return "Podcast Episode";
  }

  /**
   * Pausing only affects the service when it is on the shown track; see pausePlayback.
   */
  final class PauseClickListener implements View.OnClickListener
  {
    @Override
    public void onClick(View view)
    {
      // Pause button was clicked
      pausePlayback();
    }
  }

  /**
   * Play uses the default play mode read from preferences in onStart.
   */
  final class PlayClickListener implements View.OnClickListener
  {
    @Override
    public void onClick(View view)
    {
      // Play button was clicked
      playEpisode(playMode);
      getActivityTitleForAnalytics();
    }
  }

  /**
   * Reacts to cache events only for the shown track's uri, comparing each event's uri or file
   * extra with getCurrentFile, and updates status text and menu items to match.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.mivorio.dev341420.app413745.AudioCache.broadcast.LOADED".equals(action)) {
        String filename = intent.getStringExtra("com.mivorio.dev341420.app413745.extra.FILENAME");
        // Only the two cache files this activity loads in onStart and cacheConnection trigger a
        // menu refresh.
        if (filename != null && (filename.equals("audio_cache.dat")
            || filename.equals("Podcast37938_cache.dat"))) {
          // If this is one of the cache files that's used in this Activity then update the download menu items
          updateMenuItems();
        }
      } else if ("com.mivorio.dev341420.app413745.AudioCache.broadcast.DOWNLOADING".equals(action)) {
        String from_uri = intent.getStringExtra("com.mivorio.dev341420.app413745.extra.FROM_URI");
        if (from_uri != null && from_uri.length() > 0 && from_uri.equals(getCurrentFile())) {
          updateMenuItems();
        }
      } else if ("com.mivorio.dev341420.app413745.AudioCache.broadcast.DOWNLOADED".equals(action) || ("com.mivorio.dev341420.app413745.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))) {
        String from_uri = intent.getStringExtra("com.mivorio.dev341420.app413745.extra.FROM_URI");
        if (from_uri != null
            && from_uri.length() > 0
            && from_uri.equals(getCurrentFile())) {
          hideDownloadProgress();
          updateMenuItems();
          updateStatusText(CacheItem.CacheState.DOWNLOADED);
          // A downloaded or already-cached file stores DOWNLOADED. If the service is on this track
          // its current position is stored too, for example position 42000 with DOWNLOADED;
          // otherwise pos stays -1 and only the status is set.
          if (from_uri != null && cacheService != null && playlist != null) {
            // A position of -1 means the audio service is not on this track, and only the
            // DOWNLOADED status is stored.
            int pos = -1;
            if (isPlayingCurrentTrack()) {
              pos = audioService.getPosition();
            }
            if (pos != -1) {
              cacheService.setProgressAndStatus(from_uri, pos, CacheItem.CacheState.DOWNLOADED);
            } else {
              cacheService.setStatus(from_uri, CacheItem.CacheState.DOWNLOADED);
            }
          }
        }
      } else if ("com.mivorio.dev341420.app413745.AudioCache.broadcast.DELETED".equals(action)) {
        String from_uri = intent.getStringExtra("com.mivorio.dev341420.app413745.extra.FROM_URI");
        if (from_uri != null
            && from_uri.length() > 0
            && from_uri.equals(getCurrentFile())) {
          // The deleted message stays for 4500 ms. After that the status is rebuilt from the
          // player state, if bound, or from the cache state, and the menu is refreshed.
          setStatusMessage(context.getString(R.string.status_deleted));
          if (handler != null) {
            handler.postDelayed(new Runnable() {
              @Override
              public void run()
              {
                // Reset the status text after the delete message.
                // First check whether there's an active audio service running and change state to match the state of the audio player.
                if (audioService != null) {
                  if (audioService.isPlaying()) {
                    updateStatusText(CacheItem.CacheState.PLAYING);
                  } else if (audioService.isPaused()) {
                    updateStatusText(CacheItem.CacheState.PAUSED);
                  } else if (cacheService != null) {
                    CacheItem.CacheState cacheState = cacheService.getStatus(getCurrentFile());
                    updateStatusText(cacheState);
                  }
                } else if (cacheService != null) {
                  // Audio service isn't active. Just update to current cache state.
                  CacheItem.CacheState cacheState = cacheService.getStatus(getCurrentFile());
                  updateStatusText(cacheState);
                }
                updateMenuItems();
              }
            }, 4500);
          }
          Toast.makeText(Podcast37938_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
        }
      } else if ("com.mivorio.dev341420.app413745.AudioCache.broadcast.CANCELLED".equals(action)) {
        String from_uri = intent.getStringExtra("com.mivorio.dev341420.app413745.extra.FROM_URI");
        if (from_uri != null
            && from_uri.length() > 0
            && from_uri.equals(getCurrentFile())) {
          updateStatusText(CacheItem.CacheState.CANCELLED);
          updateMenuItems();
        }
      } else if ("com.mivorio.dev341420.app413745.AudioCache.broadcast.ERROR".equals(action)) {
        String from_uri = intent.getStringExtra("com.mivorio.dev341420.app413745.extra.FROM_URI");
        if (from_uri != null
            && from_uri.length() > 0
            && from_uri.equals(getCurrentFile())) {
          String errorMessage = intent.getStringExtra("com.mivorio.dev341420.app413745.extra.ERROR_MESSAGE");
          if (errorMessage != null && errorMessage.length() > 0) {
            setStatusMessage(context.getString(R.string.error_message, errorMessage));
          } else {
            updateStatusText(CacheItem.CacheState.ERROR);
          }
          updateMenuItems();
        }
      } else if ("com.mivorio.dev341420.app413745.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
        String file = intent.getStringExtra("com.mivorio.dev341420.app413745.extra.FILE");
        if (file != null && file.length() > 0 && file.equals(getCurrentFile())) {
          String statusString = intent.getStringExtra("com.mivorio.dev341420.app413745.extra.STATUS");
          if (statusString != null) {
            // The STATUS extra must be the exact name of a CacheState constant, because valueOf
            // throws IllegalArgumentException for any other string.
            CacheItem.CacheState state = CacheItem.CacheState.valueOf(statusString);
            updateStatusText(state);
            updateMenuItems();
          }
        }
      }
    }
  }

  /**
   * Follows playback broadcasts. State changes are applied only for this track; positions only for
   * the shown file; track changes only while the service holds this playlist.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.mivorio.dev341420.app413745.broadcast.STATE_CHANGED".equals(action)) {
        String state = intent.getStringExtra("com.mivorio.dev341420.app413745.extra.STATE");
        int playerType = intent.getIntExtra("com.mivorio.dev341420.app413745.extra.PLAYER_TYPE", 0);
        AudioItem currentTrack = (AudioItem) intent.getParcelableExtra("com.mivorio.dev341420.app413745.extra.CURRENT_ITEM");
        // Only handle broadcasts that are for *this* track
        if (playerType == 2
            && playlist != null
            && currentTrack != null
            && playlist.getCurrentIndex() == trackIndex
            && currentTrack.isSameAs(playlist.getCurrentItem())) {
          // The STATE extra must be the exact name of a PlaybackState constant; valueOf throws for
          // anything else, including null.
          AudioService.PlaybackState audioState = AudioService.PlaybackState.valueOf(state);
          updatePlayPauseButtons(audioState == AudioService.PlaybackState.Playing);
          CacheItem.CacheState cacheState;
          String file;
          if (audioState == AudioService.PlaybackState.Playing) {
            updateSeekBar();
            startBlink();
            file = getCurrentFile();
            cacheState = CacheItem.CacheState.PLAYING;
            cacheState = resolveCacheState(file, cacheState);
            updateStatusText(cacheState);
          } else if (audioState == AudioService.PlaybackState.Paused) {
            stopBlink();
            cacheState = CacheItem.CacheState.PAUSED;
            updateStatusText(cacheState);
          } else if (audioState == AudioService.PlaybackState.Stopped) {
            resetSeekBar();
            startBlink();
            file = getCurrentFile();
            cacheState = CacheItem.CacheState.STOPPED;
            cacheState = resolveCacheState(file, cacheState);
            updateStatusText(cacheState);
          } else if (audioState == AudioService.PlaybackState.Preparing) {
            // There's a buffering delay when streaming. Update status to give info to user.
            startBlink();
            if (playlist != null) {
              AudioItem item = playlist.getItem(trackIndex);
              if (item != null) {
                if (item.isRemote()) {
                  if (cacheService == null || !cacheService.isDownloaded(item.uri)) {
                    // Streaming is needed for this track (i.e. it's not in cache)
                    setStatusMessage(getString(R.string.buffering));
                  }
                }
              }
            }
            // Preparing and unknown states return early, so the go-to-track menu is refreshed only
            // after Playing, Paused or Stopped.
            return;
          } else {
            return;
          }

          // Only Playing refreshes the go-to-track item, since starting playback is what changes
          // the service's current index.
          if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
            updateGotoTrackMenu();
          }
        } else {
          resetSeekBar();
          updatePlayPauseButtons(false);
          startBlink();
        }
      } else if ("com.mivorio.dev341420.app413745.broadcast.POSITION_CHANGED".equals(action)) {
        String file = intent.getStringExtra("com.mivorio.dev341420.app413745.extra.FILE");
        if (isCurrentFile(file)) {
          // A missing position extra is treated as 0. The new position goes both to the seek bar
          // and label and to the cache, so it can be restored later.
          int position = intent.getIntExtra("com.mivorio.dev341420.app413745.extra.SEEK_POSITION", 0);
          if (getSeekBar() != null) {
            seekBar.setProgress(position);
            String timeLabel = TimeFormatter.formatTime(position);
            setCurrentTimeText(timeLabel);
          }
          if (cacheService != null) {
            cacheService.setProgress2(file, position);
          }
        }
      } else if ("com.mivorio.dev341420.app413745.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        // Nothing to update for the now-playing text.
      } else if ("com.mivorio.dev341420.app413745.broadcast.TRACK_CHANGED".equals(action)) {
        // Follows the service to its new track when it holds this playlist and the index differs
        // from the shown one; showTrack ignores indexes with no item, such as -1.
        int trackIndex = intent.getIntExtra("com.mivorio.dev341420.app413745.extra.TRACK_INDEX", -1);
        if (isPlaylistActive() && trackIndex != Podcast37938_Episode.this.trackIndex) {
          showTrack(trackIndex);
        }
      } else if ("com.mivorio.dev341420.app413745.broadcast.ERROR".equals(action)) {
        // Errors are shown only while bound, since without the service there is no playback to
        // report on.
        if (audioService != null) {
          updateStatusText(CacheItem.CacheState.ERROR);
        }
      }
    }
  }

  /**
   * Shows download progress for the shown track. Known totals drive the progress bar, unknown
   * totals only update the text, and cancel and error messages hide the bar.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.mivorio.dev341420.app413745.FileDownloader.broadcast.PROGRESS".equals(action)) {
        String from_uri = intent.getStringExtra("com.mivorio.dev341420.app413745.extra.FROM_URI");
        if (from_uri != null && from_uri.length() > 0 && from_uri.equals(getCurrentFile())) {
          long progressbytes = intent.getLongExtra("com.mivorio.dev341420.app413745.extra.PROGRESS_BYTES", 0);
          long totalbytes = intent.getLongExtra("com.mivorio.dev341420.app413745.extra.TOTAL_BYTES", 0);
          // With a known total, both byte counts go through toProgressUnits so the bar's maximum
          // and progress share one scale, and the bar hides once progress reaches the total. A
          // total of 0 or less shows a bytes-only label and leaves the bar alone.
          if (totalbytes > 0) {
            String label = TimeFormatter.formatProgress(context, progressbytes, totalbytes, context.getString(R.string.downloading_x_of_y_bytesize));
            setStatusMessage(label);
            int progress = TimeFormatter.toProgressUnits(progressbytes);
            int total = TimeFormatter.toProgressUnits(totalbytes);
            if (downloadProgress == null) {
              downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
            }
            if (downloadProgress != null) {
              downloadProgress.setMax(total);
              downloadProgress.setProgress(progress);
              downloadProgress.setVisibility(progress < total ? View.VISIBLE : View.GONE);
            }
          } else {
            setStatusMessage(TimeFormatter.formatProgress(context, progressbytes, context.getString(R.string.downloading_x_bytesize)));
          }
          // Download items are refreshed on each progress event so cancel appears while the
          // download runs.
          updateMenuItems();
        }
      } else if ("com.mivorio.dev341420.app413745.FileDownloader.broadcast.CANCELLED".equals(action)) {
        String from_uri = intent.getStringExtra("com.mivorio.dev341420.app413745.extra.FROM_URI");
        if (from_uri != null && from_uri.length() > 0 && from_uri.equals(getCurrentFile())) {
          updateStatusText(CacheItem.CacheState.CANCELLED);
          hideDownloadProgress();
          updateMenuItems();
        }
      } else if ("com.mivorio.dev341420.app413745.FileDownloader.broadcast.ERROR".equals(action)) {
        String from_uri = intent.getStringExtra("com.mivorio.dev341420.app413745.extra.FROM_URI");
        if (from_uri != null && from_uri.length() > 0 && from_uri.equals(getCurrentFile())) {
          // A non-empty error message from the downloader is shown through the error_message
          // string; otherwise the generic ERROR label is used.
          String errorMessage = intent.getStringExtra("com.mivorio.dev341420.app413745.extra.ERROR_MESSAGE");
          if (errorMessage != null && errorMessage.length() > 0) {
            setStatusMessage(context.getString(R.string.error_message, errorMessage));
          } else {
            updateStatusText(CacheItem.CacheState.ERROR);
          }
          hideDownloadProgress();
          updateMenuItems();
        }
      }
    }
  }
}
