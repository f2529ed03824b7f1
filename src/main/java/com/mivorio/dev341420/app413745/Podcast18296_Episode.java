/*
 * Shows one podcast episode from a shared playlist and controls its playback, download and cache
 * status through two bound services. onStart fetches the playlist from
 * Podcast18296_PlaylistManager, loads the chosen track, binds AudioService and AudioCacheService
 * and registers three local broadcast receivers. onStop saves the cache, unbinds both services and
 * unregisters the receivers. Play, pause, menu and context-menu actions either call the bound
 * services directly or send them action intents. The services answer with broadcasts, and the
 * receivers turn these into button, seek bar, status text and menu updates. The playlist and
 * trackIndex fields are the shared state that nearly every check compares with the service's own
 * playlist and track index.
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
 * The overrides that follow give MivorioActivity its layout, title, toolbar and analytics values.
 * Everything after the playback fields belongs to the episode screen itself, and its setup and
 * teardown are split between onStart and onStop.
 */
public class Podcast18296_Episode extends MivorioActivity {

    /**
     * Looked up once in onCreate, where -1 marks that the lookup hasn't run yet. It is read again
     * only when loadTrack builds its label.
     */
    int analyticsId = -1;

    /**
     * Gates the download items in onPrepareOptionsMenu and the download entries of the context
     * menu. It is static, so every instance of this screen shares it.
     */
    private static boolean downloadsAllowed = true;

    /**
     * One checker is shared by all instances of this screen. isParentReachable passes it this
     * activity and a fixed key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast18296_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /*
     * Music playback variables
     */

    // Keep track of the state of various controls
    private int trackIndex = -1;
    /**
     * Episode list this screen shows. It starts null and is filled from
     * Podcast18296_PlaylistManager in onStart or onNewIntent. onServiceConnected may swap it for
     * the service's instance when that service reports the same playlist.
     */
    private Playlist playlist;
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected and onStop, so every use has
     * to tolerate null.
     */
    private AudioService audioService;
    /**
     * True only between onServiceConnected and unbinding. startAudioService uses it to choose
     * between binding and only refreshing the seek bar.
     */
    private boolean audioBound;
    /**
     * Set when a bind to AudioService is requested, so onStart won't issue a second bind before
     * the connection arrives. onStop clears it together with audioBound.
     */
    private boolean audioBinding;
    /**
     * Same guard as audioBinding, but for the cache service bind in onStart.
     */
    private boolean cacheBinding;
    /**
     * Cache service reference. Status, progress and download checks throughout fall back to NONE,
     * false or no action when it is null.
     */
    private AudioCacheService audioCacheService;
    /**
     * Set as soon as the cache connection fires, even when the service reference inside the binder
     * is gone. This lets onStop still unbind.
     */
    private boolean cacheConnected;
    /**
     * The views are looked up lazily and kept. The helpers repeat findViewById for as long as a
     * field is still null.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ProgressBar downloadProgress;
    /**
     * A receiver exists only between onStart and onStop. A non-null field means it is registered
     * with localBroadcastManager.
     */
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Filled by setCurrentTime. Until then, startBlinking and the blink runnable have no label to
     * act on.
     */
    private TextView timeCurrent;
    private TextView timeTotal;
    /**
     * Nulled in onStop and found again by getSeekBar, updateSeekBar or resetSeekBar.
     */
    private SeekBar seekBar;
    private LocalBroadcastManager localBroadcastManager;
    private View buttonsView;
    /**
     * Nulled in onStop so the next setStatusText or setStatusMessage looks it up again.
     */
    private TextView statusText;
    /**
     * Captured in onCreateOptionsMenu. updateMenuItems and updateGotoItemVisibility toggle these
     * items and invalidate the menu only when a visibility actually changes.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Never reassigned in this class, so onCreateOptionsMenu keeps the share item and pins it as
     * an action.
     */
    private boolean showShareOption = true;

    // Default play mode, stream audio
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Flipped by the blink runnable on every run, so the time label alternates between visible and
     * invisible.
     */
    private boolean blinkVisible;
    /**
     * Created on the thread that constructs the activity. The DELETED branch of the cache receiver
     * uses it to restore the status text after a delay.
     */
    private final Handler handler = new Handler();
    /**
     * Color last applied by applyThemeColor. It keeps this starting value when neither the caller
     * nor the theme supplies one.
     */
    private int themeColor = (int)0xdfffffff;
    /**
     * Background color taken from the toolbar swatch and applied to the controls and the episode
     * header.
     */
    private int toolbarColor;

    /**
     * One instance is shared by the play button and, while nothing plays, by the buttons
     * container.
     */
    private PlayClickListener playClickListener = new PlayClickListener();

    final class PlayClickListener implements View.OnClickListener {

        @Override
        public final void onClick(View view) {
            // Uses the default play mode that onStart reads from the preferences.
            playEpisode(playerType);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Shared by the pause button and, while playing, by the buttons container.
     */
    private PauseClickListener pauseClickListener = new PauseClickListener();

    final class PauseClickListener implements View.OnClickListener {

        @Override
        public final void onClick(View view) {
            // pausePlayback acts only when the service is on this screen's playlist and track.
            pausePlayback();
        }
    }

    /**
     * Reconciles this screen's playlist with the one the service holds. If the screen has none, it
     * adopts the service's playlist when that playlist came from this kind of screen.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The binder holds a reference to the service. If that reference has already been
            // cleared, the connection is ignored and audioBound stays false.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            if (audioService == null) {
                return;
            }

            // Must be set before updateSeekBar and the checks below, which read the service
            // through audioService.
            audioBound = true;

            // Refreshes the seek bar now that the service's position and duration can be read.
            // This also sets which of play or pause is shown.
            updateSeekBar();

            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A null or empty service playlist is treated like no playlist, so the service is
                // given this screen's playlist.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // isSamePlaylist compares ids, not identity. Adopting the service's instance
                    // keeps later index and state reads in step with what the service mutates.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // This playlist is the same we're already using, update our
                        // with the one from the service as it may be a new instance.
                        playlist = servicePlaylist;
                    } else {
                        // A service busy with another playlist in Preparing, Playing or Paused
                        // keeps it. In any other state, such as Stopped, the service takes this
                        // screen's playlist.
                        if (servicePlaylist.playbackState == AudioService.PlaybackState.Preparing ||
                                servicePlaylist.playbackState == AudioService.PlaybackState.Playing ||
                                servicePlaylist.playbackState == AudioService.PlaybackState.Paused) {
                            // Service is already playing something else, don't touch it!
                        } else {
                            // Service is using another playlist, replace it.
                            // Don't begin playback, wait until we are started
                            audioService.setPlaylist(playlist);
                            // The same value 2 is sent as the PLAYER_TYPE extra. It is also the
                            // only value accepted by the STATE_CHANGED receiver and by the branch
                            // below that runs without a playlist.
                            audioService.playerType = 2;
                        }
                    }
                } else {
                    // Service has empty playlist, fill it but don't begin playback
                    // until we are started again.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // Rebuilds the options menu so onPrepareOptionsMenu can judge the go-to-track item
                // against the playlist now in use.
                supportInvalidateOptionsMenu();

                // Check if the service is already playing the new track.
                if (audioService != null &&
                        playlist.getCurrentIndex() == trackIndex &&
                        audioService.playbackState == AudioService.PlaybackState.Paused) {
                    // Check if the service is playing this track.
                    AudioItem currentItem = playlist.getCurrentItem();
                    // When the service is paused on exactly this item, the time label stops
                    // blinking, which matches how the Paused state is shown elsewhere.
                    if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem())) {
                        stopBlinking();
                    }
                }
            } else {
                // No playlist was given, load the playlist from the service
                Playlist servicePlaylist = audioService.getPlaylist();
                // The service's playlist is adopted only if it was set with player type 2 and
                // created by this activity class. The class must either equal its className or
                // contain its id, so playlists from other screens are left alone.
                if (servicePlaylist != null && servicePlaylist.size() > 0 &&
                        audioService.getPlayerType() == 2) {
                    // Uses the runtime class, so a subclass would compare against its own name.
                    String className = Podcast18296_Episode.this.getClass().getName();
                    if (className.equals(servicePlaylist.className) ||
                            className.contains(servicePlaylist.id)) {
                        playlist = servicePlaylist;
                        // Shows the track the service is currently on.
                        loadTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        // Only the reference and the flag are cleared here. The framework keeps the binding and
        // may deliver onServiceConnected again later.
        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            audioBound = false;
            audioService = null;
        }
    };

    /**
     * When connected, the cache service selects the cache files, and then the status, saved
     * position and menu items of the loaded track are refreshed.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            // Marked as connected before the null check, so onStop still unbinds when the service
            // reference inside the binder is gone.
            cacheConnected = true;

            if (audioCacheService != null) {
                // Selects the shared cache file and then loads this screen's own file. onStart
                // repeats this pair when the cache is already connected, and the cache receiver
                // refreshes the menu on a LOADED broadcast for either name.
                audioCacheService.setActiveCache("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast18296_cache.dat");

                if (playlist != null) {
                    // trackIndex may still be -1 here, in which case getItem yields no item and
                    // only the menu items are refreshed.
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        // Shows the cached status of the current track, now that the cache can
                        // answer.
                        updateStatus(item.uri);
                        // Only restore the saved position if the service isn't playing this track
                        if (!isCurrentPlaying()) {
                            restoreProgress(item.uri);
                        }
                    }
                    // The download, cancel and delete items depend on the cache, so they are
                    // re-evaluated once it is connected.
                    updateMenuItems();
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // The cache checks fall back to their defaults until the service connects again.
            cacheConnected = false;
            audioCacheService = null;
        }
    };

    /**
     * Builds the views and restores the track index. Binding, receivers and track loading wait
     * until onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // All three receivers registered in onStart go through this manager, so they hear only
        // broadcasts sent inside this app.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast18296_activity_title);

        // Inflate the episode controls into the stub
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // Replaces whatever layout the stub declared with the episode controls. NO_ID leaves
            // the inflated root with its own id.
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                // Hide the stub if nothing was inflated
                stub.setVisibility(View.GONE);
            }
        }

        // Register for the context menu and click listeners, if possible
        if (playButton == null) {
            // The buttons and their container all open the same context menu on a long press.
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

        // Done once per instance, because -1 is only the initial value.
        if (analyticsId == -1) {
            analyticsId = ResourceUtil.getActivityId(this, "com.mivorio.dev341420.app413745.Podcast18296");
        }

        if (savedInstanceState != null) {
            // Restores the index saved by onSaveInstanceState. onStart loads that track once it
            // has fetched the playlist.
            trackIndex = savedInstanceState.getInt("Track");

            if (playlist != null && trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }

        if (playlist != null && trackIndex == -1) {
            // Find the track we want to play from the caller
            Intent intent = getIntent();
            if (intent != null) {
                int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                // Initialize the playlist
                playlist = Podcast18296_PlaylistManager.getCurrentPlaylist();
                loadTrack(newTrackIndex);
            }
        }

        // Fills the content ad area. onDelayedAdLoad repeats the same call later.
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Set the volume control to be on MUSIC stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Passing -1 asks applyThemeColor to take the color from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyThemeColor(-1);
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int fgColor) {
        // A bgColor of -1 leaves both backgrounds unchanged. fgColor is passed on as given, so -1
        // there falls back to the theme color.
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
            LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
            if (episodeHeader != null) {
                episodeHeader.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(fgColor);
    }

    /**
     * Tints the playback buttons and texts with the given color, or with the
     * toolbar theme's color when the given color is -1.
     *
     * @param color A color value as an integer (like {@code 0xff33b8ab}).
     */
    private void applyThemeColor(int color) {
        // Example: if the toolbar_theme attribute resolves to 0, color stays -1 and themeColor
        // keeps its previous value. The views are then tinted with that value, not with -1.
        if (color == -1) {
            int colorRef = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (colorRef != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.wrapTheme(this, colorRef));
                themeColor = color;
            }
        } else {
            themeColor = color;
        }

        // Each view is looked up directly and skipped when the inflated layout doesn't contain it.
        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(themeColor);
        }
        TextView statusTextView = (TextView)findViewById(R.id.status_text);
        if (statusTextView != null) {
            statusTextView.setTextColor(themeColor);
        }
        TextView timeTotalView = (TextView)findViewById(R.id.time_total);
        if (timeTotalView != null) {
            timeTotalView.setTextColor(themeColor);
        }
        TextView trackTextView = (TextView)findViewById(R.id.track_text);
        if (trackTextView != null) {
            trackTextView.setTextColor(themeColor);
        }
        TextView dateTextView = (TextView)findViewById(R.id.date_text);
        if (dateTextView != null) {
            dateTextView.setTextColor(themeColor);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only the index is saved. The playlist itself is fetched again from
        // Podcast18296_PlaylistManager in onStart.
        outState.putInt("Track", trackIndex);
    }

    /**
     * Shows the item at index and makes it the current track. It fills the title, position, date,
     * description, status, saved position and duration, then syncs the menus and the play state
     * with the services. It is called from onStart, onNewIntent, the go-to-track item,
     * TRACK_CHANGED broadcasts and service reconnects.
     */
    private void loadTrack(int index) {
        if (playlist == null) {
            return;
        }

        // When getItem returns null, the method returns with trackIndex and the views unchanged.
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }

        // Every helper called below reads trackIndex, so it must change before them.
        trackIndex = index;

        String title = item.title;
        String description = item.description;
        String date = "";
        if (item.date != null && item.date.length() > 0) {
            Date d = DateParser.parse(item.date);
            Date now = new Date();
            if (d != null) {
                // A date that parses is shown relative to now, in minutes at the finest and
                // abbreviated. A date that doesn't parse is shown as it was stored.
                date = DateUtils.getRelativeTimeSpanString(d.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            } else {
                date = item.date;
            }
        }

        TextView titleField = (TextView)findViewById(R.id.title_text);
        if (titleField != null) {
            titleField.setText(title);
        }

        // displays X of Y text for this track, if possible
        TextView trackField = (TextView)findViewById(R.id.track_text);
        if (trackIndex != -1 && playlist != null) {
            // Converts the zero-based index to one-based. Example: trackIndex 2 in a playlist of 5
            // shows the x_of_y text with 3 and 5.
            String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
            if (trackField != null) {
                trackField.setText(trackText);
                trackField.setVisibility(View.VISIBLE);
            }
        } else {
            if (trackField != null) {
                trackField.setVisibility(View.GONE);
            }
        }

        TextView dateField = (TextView)findViewById(R.id.date_text);
        if (date != null && date.length() > 0) {
            if (dateField != null) {
                dateField.setText(date);
                dateField.setVisibility(View.VISIBLE);
            }
        } else {
            if (dateField != null) {
                dateField.setVisibility(View.GONE);
            }
        }

        TextView descriptionField = (TextView)findViewById(R.id.description_text);
        if (descriptionField != null) {
            // A missing description shows the no_description text instead of leaving the previous
            // track's text.
            descriptionField.setText(description == null ? getString(R.string.no_description) : description);
        }

        String artist = "";
        TextView artistHeader = (TextView)findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artistField = (TextView)findViewById(R.id.artist_text);
        if (artist.length() > 0) {
            if (artistHeader != null) artistHeader.setVisibility(View.VISIBLE);
            if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
            if (artistField != null) {
                artistField.setText(artist);
                artistField.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistHeader != null) artistHeader.setVisibility(View.GONE);
            if (artistLine != null) artistLine.setVisibility(View.GONE);
            if (artistField != null) artistField.setVisibility(View.GONE);
        }

        // Before the cache connects, this and restoreProgress do nothing; cacheConnection repeats
        // both once it connects.
        updateStatus(item.uri);

        CacheItem.CacheState cacheState = getCacheStatus(item.uri);
        // Hides a progress bar left from another track's download, unless this track is itself
        // downloading.
        if (cacheState != CacheItem.CacheState.DOWNLOADING) {
            hideDownloadProgress();
        }

        // Get saved seekBar progress for this file, if any
        restoreProgress(item.uri);

        // Set the seekBar max if a duration was specified
        if (item.duration > 0) {
            // Example: an item duration of 90 sets the maximum to 90000, the same scale as the
            // positions restored from the cache.
            setTotalTime(TimeFormatter.formatDuration(item.duration));
            if (getSeekBar() != null) {
                seekBar.setMax(item.duration * 1000);
            }
        }

        // The go-to-track item depends on trackIndex, which has just changed.
        updateGotoItemVisibility();
        updateMenuItems();

        // Finally aligns the buttons, blinking and status with whatever the service is doing.
        syncPlaybackState();

        getActivityTitleForAnalytics();
        new StringBuilder("Podcast (")
                .append(ResourceUtil.getActivityName(this, analyticsId))
                .append(")");
    }

    /**
     * Mirrors the STATE_CHANGED handling in AudioServiceReceiver, but reads the state from the
     * bound service instead of a broadcast. Without a bound service nothing changes.
     */
    private void syncPlaybackState() {
        if (audioService == null) {
            return;
        }

        // The buttons reflect whether the service plays anything, not whether it plays this track.
        updatePlayPauseButtons(audioService.isPlaying());

        CacheItem.CacheState state;
        AudioService.PlaybackState playbackState = audioService.getPlaybackState();
        // While playing, the label blinks and the cache status is shown, falling back to PLAYING
        // when the cache has none for this file.
        if (playbackState == AudioService.PlaybackState.Playing) {
            updateSeekBar();
            startBlinking();
            state = resolveCacheStatus(getCurrentFile(), CacheItem.CacheState.PLAYING);
        } else if (playbackState == AudioService.PlaybackState.Paused) {
            // Paused stops the blinking and always shows PAUSED, whatever the cache holds.
            stopBlinking();
            state = CacheItem.CacheState.PAUSED;
        } else if (playbackState == AudioService.PlaybackState.Stopped) {
            // Stopped clears the bar and the label and keeps blinking.
            resetSeekBar();
            startBlinking();
            // Use the cached status if there is one, otherwise STOPPED
            state = resolveCacheStatus(getCurrentFile(), CacheItem.CacheState.STOPPED);
        } else if (playbackState == AudioService.PlaybackState.Preparing) {
            // Preparing shows the buffering message only for a remote track that isn't fully
            // downloaded. It returns before setStatusText so that message stays.
            startBlinking();
            if (playlist != null) {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null && item.isRemote()) {
                    if (audioCacheService == null || !audioCacheService.isDownloaded(item.uri)) {
                        setStatusMessage(getString(R.string.buffering));
                    }
                }
            }
            return;
        } else {
            // Any other playback state leaves the status text untouched.
            return;
        }

        setStatusText(state);
    }

    /**
     * A saved position of 0 or less is ignored, so the seek bar keeps whatever it showed.
     */
    private void restoreProgress(String fileName) {
        if (audioCacheService != null) {
            int progress = audioCacheService.getProgress(fileName);
            if (progress > 0 && getSeekBar() != null) {
                seekBar.setProgress(progress);
                setCurrentTime(TimeFormatter.formatTime(progress));
            }
        }
    }

    /**
     * Exactly one of the two buttons is visible. A tap on the container does the opposite of the
     * current state: pause while playing, play otherwise.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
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
     * Starts the current track in one of three ways. Local and asset items go straight to
     * AudioService with a PLAY intent. Remote items that are downloaded, or any remote item in
     * STREAM mode, also go to the service. Otherwise the file is downloaded with autoplay. Each
     * PLAY intent carries the track index, the player type 2 and the seek bar position, which is
     * also saved in the cache as the resume point.
     */
    private void playEpisode(PlayerType playerType) {
        // Nothing happens without a playlist or when trackIndex is outside it.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                // Always set the playlist to this track before beginning playback
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                // The service is told to use the cache, so a downloaded copy can be played instead
                // of the stream.
                audioService.setUseCache(true);
            }

            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                // Local files and assets need neither the cache service nor a download.
                if (item.isLocalFile() || item.isAsset()) {
                    Intent playIntent = new Intent("com.mivorio.dev341420.app413745.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    playIntent.putExtra("com.mivorio.dev341420.app413745.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.mivorio.dev341420.app413745.extra.PLAYER_TYPE", 2);

                    // Check if we have a resume position
                    int seekTo = getSeekProgress();
                    // The same seek bar value goes to the service as SEEK_TO and into the cache,
                    // so a later restart resumes there.
                    playIntent.putExtra("com.mivorio.dev341420.app413745.extra.SEEK_TO", seekTo);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress2(item.uri, seekTo);
                    }

                    // Shows PLAYING immediately, before the service confirms with a STATE_CHANGED
                    // broadcast.
                    setStatusText(CacheItem.CacheState.PLAYING);

                    startAudioService(playIntent);
                } else if (item.isStream() || !item.isRemote()) {
                    // Nothing for us to do.
                } else {
                    // Remote items need the cache service. Without it, only a toast is shown.
                    if (audioCacheService != null) {
                        // A copy already in the cache is played right away, whatever the play
                        // mode.
                        if (audioCacheService.isDownloaded(item.uri)) {
                            Intent playIntent = new Intent("com.mivorio.dev341420.app413745.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            playIntent.putExtra("com.mivorio.dev341420.app413745.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.mivorio.dev341420.app413745.extra.PLAYER_TYPE", 2);

                            // Check if we have a resume position
                            int seekTo = getSeekProgress();
                            playIntent.putExtra("com.mivorio.dev341420.app413745.extra.SEEK_TO", seekTo);
                            audioCacheService.setProgress2(item.uri, seekTo);

                            // Also set status to show while we're preparing the item.
                            CacheItem.CacheState status = CacheItem.CacheState.PLAYING;
                            // STREAMING is shown only when the service is already streaming this
                            // same file. Otherwise PLAYING is shown.
                            if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
                                status = CacheItem.CacheState.STREAMING;
                            }
                            setStatusText(status);

                            startAudioService(playIntent);
                            // Returning here keeps the streaming and download branches below from
                            // also running.
                            return;
                        }
                        // The play mode comes from the preferences in onStart. It can also be
                        // forced to STREAM by the context menu's stream entry.
                        if (playerType == PlayerType.STREAM) {
                            // We'll stream the track via the audio service

                            Intent playIntent = new Intent("com.mivorio.dev341420.app413745.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            playIntent.putExtra("com.mivorio.dev341420.app413745.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.mivorio.dev341420.app413745.extra.PLAYER_TYPE", 2);

                            // Check if we have a resume position
                            int seekTo = getSeekProgress();
                            playIntent.putExtra("com.mivorio.dev341420.app413745.extra.SEEK_TO", seekTo);
                            audioCacheService.setProgress2(item.uri, seekTo);

                            // Also set status to show while we're preparing the item.
                            CacheItem.CacheState status;
                            // When the service is playing this file locally the label says
                            // PLAYING. In every other case the label says STREAMING.
                            if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isLocalPlayback()) {
                                status = CacheItem.CacheState.PLAYING;
                            } else {
                                status = CacheItem.CacheState.STREAMING;
                            }
                            setStatusText(status);

                            startAudioService(playIntent);
                        } else {
                            // We'll download the file
                            if (canDownload(item.uri)) {
                                // canDownload has already excluded queued, downloading, downloaded
                                // and playing files.
                                String fromUri = item.uri;
                                if (fromUri != null && fromUri.length() > 0) {
                                    // Downloads need external storage
                                    if (NetworkPolicy.isStorageAvailable()) {
                                        // Stores the resume point before the download, because
                                        // playback is started later by the cache service.
                                        int seekTo = getSeekProgress();
                                        audioCacheService.setProgress2(item.uri, seekTo);

                                        // Download the file and play it when it's ready
                                        boolean started = audioCacheService.downloadWithAutoplay(fromUri, true);
                                        if (!started) {
                                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                        }
                                    } else {
                                        Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Writes free text: buffering, download progress, error and deleted notices. The next
     * setStatusText call replaces it.
     */
    private void setStatusMessage(String status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(status);
        }
    }

    /**
     * Returns the cache status of the given file, or {@code fallback} if the
     * cache has no status for it.
     */
    private CacheItem.CacheState resolveCacheStatus(String uri, CacheItem.CacheState fallback) {
        // Example: the cache reports NONE for a playing file, and the fallback PLAYING is
        // returned. If it reports DOWNLOADED, that is returned instead. Without a cache service,
        // the fallback is always returned.
        CacheItem.CacheState status = CacheItem.CacheState.NONE;
        if (audioCacheService != null) {
            status = audioCacheService.getStatus(uri);
        }
        return status != CacheItem.CacheState.NONE ? status : fallback;
    }

    /**
     * Converts a cache state into the label shown under the controls.
     */
    private void setStatusText(CacheItem.CacheState status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (status == CacheItem.CacheState.STOPPED ||
                    status == CacheItem.CacheState.READY) {
                // STOPPED and READY are shown as an empty line instead of a label.
                statusText.setText("");
            } else {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Starts AudioService with the given intent and binds to it with that same intent. If already
     * bound, it only refreshes the seek bar, since the service's state comes back by broadcast.
     */
    private void startAudioService(Intent intent) {
        // Start the service and prevent it from being destroyed if the activity
        // goes away
        startService(intent);

        // If we haven't already bound to the audio service, bind to it now
        if (!audioBound) {
            audioBinding = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }

    }

    /**
     * getCurrentFile returns an empty string when no track is loaded. The length check keeps that
     * from matching an empty or missing file extra.
     */
    private boolean isCurrentFile(String fileName) {
        return fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFile());
    }

    /**
     * Compares against the playlist's own current index, which the service moves. isCurrentPlaying
     * asks the service for its track index instead.
     */
    private boolean isCurrentTrack() {
        return (playlist != null && playlist.getCurrentIndex() == trackIndex);
    }

    /**
     * Only DOWNLOADING counts here. updateMenuItems uses this method, while onPrepareOptionsMenu
     * and the context menu also accept QUEUED through isQueuedOrDownloading.
     */
    private boolean isDownloading(String fileName) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheState status = audioCacheService.getStatus(fileName);
        return status == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * QUEUED is also treated as an active download, so a cancel choice is offered before the
     * transfer begins.
     */
    private boolean isQueuedOrDownloading(String fileName) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheState status = audioCacheService.getStatus(fileName);
        return status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * True when the service holds the same playlist by id and sits on trackIndex, whether or not
     * audio is actually playing.
     */
    private boolean isCurrentPlaying() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.currentTrackIndex == trackIndex;
    }

    /**
     * True when the service holds this playlist, on any track.
     */
    private boolean isPlaylistActive() {
        return (audioService != null && playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * The item's uri is the key for every cache status and progress lookup. With no loaded item
     * this is an empty string, not null.
     */
    private String getCurrentFile() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                return item.uri;
            }
        }
        return "";
    }

    /**
     * Returns NONE when the cache service isn't bound, the same value the cache uses for an
     * unknown file.
     */
    private CacheItem.CacheState getCacheStatus(String fileName) {
        if (audioCacheService != null) {
            return audioCacheService.getStatus(fileName);
        }
        return CacheItem.CacheState.NONE;
    }

    /**
     * Any state other than QUEUED, DOWNLOADING, DOWNLOADED or PLAYING allows a new download. That
     * includes NONE, CANCELLED, ERROR and PAUSED. Without a cache service it is always false.
     */
    private boolean canDownload(String fileName) {
        if (audioCacheService == null) {
            return false;
        }

        CacheItem.CacheState state = audioCacheService.getStatus(fileName);
        if (state == CacheItem.CacheState.QUEUED ||
                state == CacheItem.CacheState.DOWNLOADING ||
                state == CacheItem.CacheState.DOWNLOADED ||
                state == CacheItem.CacheState.PLAYING) {
            return false;
        }

        return true;
    }

    /**
     * Returns 0 when the layout has no seek bar, so playback then starts from the beginning.
     */
    private int getSeekProgress() {
        return getSeekBar() != null ? seekBar.getProgress() : 0;
    }

    /**
     * Looks the bar up on first use and hides it if the layout has one.
     */
    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Without a cache service, the status text is left as it is.
     */
    private void updateStatus(String fileName) {
        if (audioCacheService != null) {
            CacheItem.CacheState state = audioCacheService.getStatus(fileName);
            setStatusText(state);
        }
    }

    /**
     * Does nothing until setCurrentTime has found timeCurrent. It also makes the label visible, so
     * a start begins from the shown state.
     */
    private void startBlinking() {
        if (blinkTimer != null) {
            BlinkTimer timer = blinkTimer;
            if (timer != null && timeCurrent != null) {
                timer.start();
                timeCurrent.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Used when playback is paused, so the time label stops blinking.
     */
    private void stopBlinking() {
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
    }

    /**
     * Each run flips the label's visibility. blinkVisible records which way the next run will go.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Blink the audio progress timer
            if (timeCurrent != null) {
                timeCurrent.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar from either the live service or the saved cache position. It then
     * installs the drag listener and sets the buttons. It is called from onStart,
     * onServiceConnected, startAudioService and Playing state changes.
     */
    private void updateSeekBar() {
        // Looked up on every call because onStop clears the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null || audioService == null) {
            return;
        }

        boolean isSamePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
        boolean isSameTrack = audioService.currentTrackIndex == trackIndex;

        // Live values are used only when the service is prepared and on this exact playlist and
        // track. Otherwise the position saved for this episode is shown.
        if (!audioService.isPrepared() || !isSamePlaylist || !isSameTrack) {
            AudioItem item = null;
            if (playlist != null) {
                item = playlist.getItem(trackIndex);
            }
            if (audioCacheService != null && item != null) {
                int position = audioCacheService.getProgress(item.uri);
                if (position > 0) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatTime(position));
                } else {
                    resetSeekBar();
                }
            } else {
                // Without a cache service or a loaded item, the bar simply starts at zero.
                seekBar.setProgress(0);
            }
        } else {
            // Here the maximum, progress and total time all come from the service, on the same
            // scale.
            seekBar.setMax(audioService.getDuration());
            int position = audioService.getPosition();
            if (position > 0) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.formatTime(position));
            } else {
                resetSeekBar();
            }

            int duration = audioService.getDuration();
            // A duration of 0 or less shows 0:00 instead of a formatted time.
            setTotalTime(duration > 0 ? TimeFormatter.formatTime(duration) : "0:00");

            if (audioService.isPlaying()) {
                // Starts the one-second progressUpdater loop, but only while the service is
                // playing.
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }

        // Observe user interaction with the seekBar
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // setProgress calls made by code arrive with fromUser false and are ignored. Only a
            // drag by the user seeks or saves.
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && audioService != null) {
                    boolean isSamePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isSameTrack = audioService.currentTrackIndex == trackIndex;

                    if (isSamePlaylist && isSameTrack) {
                        // Only attempt to seek in the playback if the track and playlist
                        // are the same.
                        audioService.seekTo(progress);
                    }

                    // Update the seek progress
                    setCurrentTime(TimeFormatter.formatTime(progress));
                    if (audioCacheService != null) {
                        // Saved even when the service is on another track, so the next play of
                        // this episode starts from the dragged position through getSeekProgress.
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

        // The pause button is shown only when the service is playing this exact track. Playback of
        // anything else shows play.
        boolean isActivelyPlaying = audioService.isPlaying() && isSamePlaylist && isSameTrack;
        // updatePlayPauseButtons assigns the buttonsView.onClick accordingly
        updatePlayPauseButtons(isActivelyPlaying);
    }

    /**
     * Looks the label up on first use. The blink helpers depend on this field being filled.
     */
    private void setCurrentTime(String timeLabel) {
        if (timeCurrent == null) {
            timeCurrent = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrent != null) {
            timeCurrent.setText(timeLabel);
        }
    }

    /**
     * Looks the total time label up on first use.
     */
    private void setTotalTime(String timeLabel) {
        if (timeTotal == null) {
            timeTotal = (TextView)findViewById(R.id.time_total);
        }
        if (timeTotal != null) {
            timeTotal.setText(timeLabel);
        }
    }

    /**
     * Zeroes both the bar and the current time label.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Example: the service is on index 4 of this playlist while the screen shows index 2, so the
     * item becomes visible. Loading index 4 hides it again.
     */
    private void updateGotoItemVisibility() {
        if (gotoTrackItem != null) {
            boolean visible = gotoTrackItem.isVisible();

            // Show it when another track of this playlist is the current one
            boolean visibleNext = audioService != null && trackIndex != -1 && isPlaylistActive() && !isCurrentTrack();
            if (visible != visibleNext) {
                gotoTrackItem.setVisible(visibleNext);

                supportInvalidateOptionsMenu();
            }
        }
    }

    private void pausePlayback() {
        // Acts only when the service is on this screen's playlist and track. A pause tap while
        // another episode plays does nothing.
        if (isPlaylistActive() && isCurrentPlaying()) {
            if (audioCacheService != null) {
                // PAUSED is written to the cache before the intent is sent, so status lookups
                // already see it while the service handles the pause.
                audioCacheService.setStatus(getCurrentFile(), CacheItem.CacheState.PAUSED);
            }
            Intent pauseIntent = new Intent("com.mivorio.dev341420.app413745.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(pauseIntent);
        }
    }

    /**
     * Shows or hides the download, cancel and delete menu items for the current track.
     */
    private void updateMenuItems() {
        // The menu is invalidated at most once, after all three items have been checked.
        boolean invalidateMenu = false;

        if (audioCacheService != null && playlist != null) {
            String fileName = getCurrentFile();

            AudioItem item = playlist.getItem(trackIndex);

            // Check if file is not already present and is downloadable
            boolean isDownloadableTrack = item != null &&
                    item.isRemote() &&
                    !audioCacheService.isDownloaded(fileName);

            // Update download menu item visibility
            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                // Download needs a remote track that isn't downloaded yet and is not queued,
                // downloading or playing.
                boolean shouldShow = isDownloadableTrack && canDownload(fileName);
                if (visible != shouldShow) {
                    downloadItem.setVisible(shouldShow);
                    invalidateMenu = true;
                }
            }

            // Update cancel menu item visibility
            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                // Cancel shows only while the cache reports DOWNLOADING for this file.
                boolean shouldShow = isDownloadableTrack && isDownloading(fileName);
                if (visible != shouldShow) {
                    cancelDownloadItem.setVisible(shouldShow);
                    invalidateMenu = true;
                }
            }

            // Update delete menu item visibility
            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                // Delete appears exactly when a downloaded copy of a remote track exists.
                boolean shouldShow = item != null && item.isRemote() && audioCacheService.isDownloaded(getCurrentFile());
                if (visible != shouldShow) {
                    deleteItem.setVisible(shouldShow);
                    invalidateMenu = true;
                }
            }
        } else {
            // Without the cache or a playlist, every download-related item is hidden.
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                invalidateMenu = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                invalidateMenu = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                invalidateMenu = true;
            }
        }

        if (invalidateMenu) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Reposts itself every 1000 ms while the service plays. It stops once the service pauses or
     * stops. Positions are written only for the matching playlist and track, but the loop keeps
     * ticking while the service plays something else.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (seekBar != null && audioService != null &&
                    (audioService.isPlaying() || audioService.isPaused())) {
                boolean isSamePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                boolean isSameTrack = audioService.currentTrackIndex == trackIndex;

                if (isSamePlaylist && isSameTrack) {
                    int position = audioService.getPosition();
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    } else {
                        // A position of 0 or less shows the start instead of a formatted time.
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                if (audioService.isPlaying()) {
                    // Next update will be in one second
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Receives status updates from the audio cache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Each branch acts only when the broadcast names the file of the loaded track, except
            // LOADED, which names a cache file.
            String action = intent.getAction();
            if ("com.mivorio.dev341420.app413745.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev341420.app413745.extra.FILENAME");
                if (fileName != null) {
                    // Only the two cache files this screen selects in cacheConnection and onStart
                    // trigger a refresh.
                    if (fileName.equals("audio_cache.dat") || fileName.equals("Podcast18296_cache.dat")) {
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev341420.app413745.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev341420.app413745.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // A download starting for this file changes which menu items apply.
                    if (fromUri.equals(getCurrentFile())) {
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev341420.app413745.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev341420.app413745.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev341420.app413745.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        hideDownloadProgress();
                        updateMenuItems();

                        // Shows DOWNLOADED at once. The cache entry is updated just below.
                        setStatusText(CacheItem.CacheState.DOWNLOADED);

                        if (audioCacheService != null && playlist != null) {
                            // Save the current playback position along with the status
                            int position = -1;
                            // audioService is non-null whenever isCurrentPlaying is true, so
                            // getPosition is safe here.
                            if (isCurrentPlaying()) {
                                position = audioService.getPosition();
                            }

                            // Unless the service is on this track, position stays -1. In that case
                            // only the status is written, and any saved progress is kept.
                            if (position != -1) {
                                audioCacheService.setProgressAndStatus(fromUri, position, CacheItem.CacheState.DOWNLOADED);
                            } else {
                                audioCacheService.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev341420.app413745.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev341420.app413745.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        // The deleted notice stays for 4500 ms. Then the runnable shows PLAYING or
                        // PAUSED if the service is in that state, and otherwise the cache status
                        // for this file.
                        setStatusMessage(context.getString(R.string.status_deleted));
                        if (handler != null) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            setStatusText(CacheItem.CacheState.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            setStatusText(CacheItem.CacheState.PAUSED);
                                        } else {
                                            if (audioCacheService != null) {
                                                setStatusText(audioCacheService.getStatus(getCurrentFile()));
                                            }
                                        }
                                    } else if (audioCacheService != null) {
                                        setStatusText(audioCacheService.getStatus(getCurrentFile()));
                                    }
                                    updateMenuItems();
                                }
                            }, 4500);
                        }
                        // The toast is shown right away, alongside the delayed status reset.
                        Toast.makeText(Podcast18296_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev341420.app413745.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev341420.app413745.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        // Shows CANCELLED and drops the cancel item.
                        setStatusText(CacheItem.CacheState.CANCELLED);
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev341420.app413745.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev341420.app413745.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        String message = intent.getStringExtra("com.mivorio.dev341420.app413745.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            // An error message sent with the broadcast is shown verbatim. Without
                            // one, the generic ERROR label is shown.
                            setStatusMessage(context.getString(R.string.error_message, message));
                        } else {
                            setStatusText(CacheItem.CacheState.ERROR);
                        }
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev341420.app413745.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev341420.app413745.extra.FILE");
                if (fileName != null && fileName.length() > 0) {
                    if (fileName.equals(getCurrentFile())) {
                        String statusString = intent.getStringExtra("com.mivorio.dev341420.app413745.extra.STATUS");
                        if (statusString != null) {
                            // The extra must be the exact name of a CacheState constant, because
                            // valueOf throws for any other string.
                            final CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusString);
                            setStatusText(status);
                            updateMenuItems();
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles progress, cancel and error broadcasts from the file downloader, again only for the
     * file of the loaded track.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev341420.app413745.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Item is being downloaded
                String fromUri = intent.getStringExtra("com.mivorio.dev341420.app413745.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        long progressBytes = intent.getLongExtra("com.mivorio.dev341420.app413745.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.mivorio.dev341420.app413745.extra.TOTAL_BYTES", 0);

                        if (totalBytes > 0) {
                            // With a known total, the text shows bytes received out of the total.
                            String message = TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
                            setStatusMessage(message);

                            // Scale the byte counts to progress bar units
                            int progress = TimeFormatter.toProgressUnits(progressBytes);
                            // The bar is shown while progress is below total and hidden once they
                            // match. For example, 500 of 1000 units stays visible, and 1000 of
                            // 1000 hides it.
                            int total = TimeFormatter.toProgressUnits(totalBytes);

                            // Find the download progress bar if we haven't found it already
                            if (downloadProgress == null) {
                                downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                            }
                            if (downloadProgress != null) {
                                downloadProgress.setMax(total);
                                downloadProgress.setProgress(progress);
                                downloadProgress.setVisibility(progress < total ? View.VISIBLE : View.GONE);
                            }
                        } else {
                            String message = TimeFormatter.formatProgress(context, progressBytes, context.getString(R.string.downloading_x_bytesize));
                            setStatusMessage(message);
                        }

                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev341420.app413745.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev341420.app413745.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        setStatusText(CacheItem.CacheState.CANCELLED);
                        // A cancelled download leaves no progress bar behind.
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev341420.app413745.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev341420.app413745.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        String message = intent.getStringExtra("com.mivorio.dev341420.app413745.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, message));
                        } else {
                            setStatusText(CacheItem.CacheState.ERROR);
                        }
                        hideDownloadProgress();
                        // Hides the bar and refreshes the menu, so download can be offered again.
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Translates AudioService broadcasts into control updates. State changes count only when they
     * concern this screen's track. Position changes are matched by file, and track changes are
     * followed only for this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev341420.app413745.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev341420.app413745.extra.STATE");
                // The extra defaults to 0 when missing, which counts as not ours.
                int playerType = intent.getIntExtra("com.mivorio.dev341420.app413745.extra.PLAYER_TYPE", 0);
                AudioItem item = intent.getParcelableExtra("com.mivorio.dev341420.app413745.extra.CURRENT_ITEM");
                // Check if the service is playing the item we think it is.
                if (playerType != 2 || playlist == null || item == null
                        || playlist.getCurrentIndex() != trackIndex
                        || !item.isSameAs(playlist.getCurrentItem())) {
                    // Item is not ours, reset the controls
                    resetSeekBar();
                    // updatePlayPauseButtons sets buttonsView.onClick
                    updatePlayPauseButtons(false);
                    startBlinking();
                    return;
                }

                // The state extra must be the name of a PlaybackState constant, because valueOf
                // throws for anything else.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

                // updatePlayPauseButtons sets buttonsView.onClick accordingly
                updatePlayPauseButtons(playbackState == AudioService.PlaybackState.Playing);

                // Same mapping as syncPlaybackState, with the state taken from the broadcast.
                CacheItem.CacheState cacheStatus;
                if (playbackState == AudioService.PlaybackState.Playing) {
                    updateSeekBar();
                    startBlinking();
                    cacheStatus = resolveCacheStatus(getCurrentFile(), CacheItem.CacheState.PLAYING);
                } else if (playbackState == AudioService.PlaybackState.Paused) {
                    stopBlinking();
                    cacheStatus = CacheItem.CacheState.PAUSED;
                } else if (playbackState == AudioService.PlaybackState.Stopped) {
                    resetSeekBar();
                    startBlinking();
                    // Use the cached status if there is one, otherwise STOPPED
                    cacheStatus = resolveCacheStatus(getCurrentFile(), CacheItem.CacheState.STOPPED);
                } else if (playbackState == AudioService.PlaybackState.Preparing) {
                    startBlinking();
                    // Show buffering unless the file is already downloaded
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(trackIndex);
                        if (trackItem != null && trackItem.isRemote()) {
                            boolean isDownloaded = audioCacheService != null && audioCacheService.isDownloaded(trackItem.uri);
                            if (!isDownloaded) {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                    // Preparing returns here so the buffering message isn't overwritten by
                    // setStatusText.
                    return;
                } else {
                    return;
                }

                setStatusText(cacheStatus);

                // Update the go-to-current-track menu item
                if (playbackState == AudioService.PlaybackState.Playing) {
                    // Once the service plays, the go-to-track item may need to change.
                    updateGotoItemVisibility();
                }
            } else if ("com.mivorio.dev341420.app413745.broadcast.POSITION_CHANGED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev341420.app413745.extra.FILE");
                // Matching is by file uri, so a position for this file updates the bar even if the
                // service reached it through another playlist.
                if (isCurrentFile(file)) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev341420.app413745.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.formatTime(seekPosition));
                    }
                    // Save the position in the audio cache
                    if (audioCacheService != null) {
                        // Every reported position is stored, so leaving the screen keeps the
                        // latest resume point.
                        audioCacheService.setProgress2(file, seekPosition);
                    }
                }
            } else if ("com.mivorio.dev341420.app413745.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to update for now-playing text changes
            } else if ("com.mivorio.dev341420.app413745.broadcast.TRACK_CHANGED".equals(action)) {
                int newTrackIndex = intent.getIntExtra("com.mivorio.dev341420.app413745.extra.TRACK_INDEX", -1);
                // Follows the service to its new track only when it is playing this playlist. An
                // index equal to trackIndex is skipped, which avoids a reload.
                if (isPlaylistActive() && newTrackIndex != trackIndex) {
                    loadTrack(newTrackIndex);
                }
            } else if ("com.mivorio.dev341420.app413745.broadcast.ERROR".equals(action)) {
                if (audioService != null) {
                    // The error label is shown only while the service is bound.
                    setStatusText(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Inflates the options menu and keeps references to the four items whose visibility changes.
     * The share item is styled before the parent adds its own entries.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // First inflate the menu items from the menu xml file
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // Save references to the dynamic menu items
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        // All three may be null if the menu resource lacks them, and every later use checks for
        // that.
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // Set the icon for the sharing option
        if (showShareOption) {
            // The share item is always shown as an icon in the toolbar rather than in the
            // overflow.
            MenuItem shareAction = menu.findItem(R.id.share);
            if (shareAction != null) {
                shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareAction != null) {
                    shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareAction.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Removes sharing entirely when showShareOption is off.
            menu.removeItem(R.id.share);
        }

        // Have the parent create the menu
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Handles the options menu. Rewind, stop, download, cancel, delete and go-to-track act and
     * return at once. Share and preferences only build an intent and fall through to startActivity
     * after the switch.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent = null;
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.rewind:
                // Rewinds the service and the saved position of the playlist's current item. The
                // visible bar resets only if this screen shows that same track.
                if (isPlaylistActive()) {
                    // Reset playback position and seekbar
                    audioService.seekTo(0);

                    // Reset cache position
                    if (audioCacheService != null && playlist != null) {
                        AudioItem baseItem = playlist.getCurrentItem();
                        if (baseItem != null) {
                            audioCacheService.setProgress2(baseItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case R.id.stop:
                if (isPlaylistActive()) {
                    // Stop is sent only when the service is on this playlist. A stop while another
                    // playlist plays is ignored.
                    intent = new Intent("com.mivorio.dev341420.app413745.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case R.id.download:
                if (audioCacheService != null) {
                    // With the cache bound, the download starts directly without autoplay.
                    // Otherwise the DOWNLOAD action intent starts the cache service to do the
                    // same.
                    audioCacheService.downloadWithAutoplay(getCurrentFile(), false);
                } else {
                    intent = new Intent("com.mivorio.dev341420.app413745.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev341420.app413745.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev341420.app413745.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case R.id.cancel_download:
                if (audioCacheService != null) {
                    // Cancel works only through the bound cache service.
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;
            case R.id.delete:
                if (audioCacheService != null) {
                    // Delete goes to the bound cache service when it exists, and otherwise to a
                    // DELETE action intent.
                    audioCacheService.deleteCache(getCurrentFile());
                } else {
                    intent = new Intent("com.mivorio.dev341420.app413745.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev341420.app413745.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
            case R.id.goto_current_track:
                if (playlist != null) {
                    int currentTrackIndex = playlist.getCurrentIndex();
                    if (currentTrackIndex != -1) {
                        // Jumps to the playlist's current track, or shows a toast if it has none.
                        loadTrack(currentTrackIndex);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.share:
                String subject = "";
                // Without a playlist, the activity title is shared.
                String sharetext = getTitle().toString();
                if (playlist != null) {
                    AudioItem shareItem = playlist.getItem(trackIndex);
                    if (shareItem != null) {
                        String trackTitle = shareItem.title;
                        String artist = shareItem.artist;
                        String album = shareItem.album;
                        String date = shareItem.date;
                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate = date != null && date.length() > 0;
                        // Example: title T, artist A and album B, with no date, give "T (A, B) "
                        // followed by the uri. With only a date that fails to parse, the
                        // parentheses stay empty.
                        if (hasArtist || hasAlbum || hasDate) {
                            trackTitle += " (";
                            if (hasArtist) {
                                trackTitle += artist;
                                if (hasAlbum) {
                                    trackTitle += ", " + album;
                                }
                                if (hasDate) {
                                    Date d = DateParser.parse(date);
                                    if (d != null) {
                                        trackTitle += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasAlbum) {
                                trackTitle += album;
                                if (hasDate) {
                                    Date d = DateParser.parse(date);
                                    if (d != null) {
                                        trackTitle += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasDate) {
                                Date d = DateParser.parse(date);
                                if (d != null) {
                                    trackTitle += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            trackTitle += ")";
                        }
                        trackTitle += " ";
                        trackTitle += shareItem.uri;
                        subject = trackTitle;
                    }
                    // With a playlist but no item at trackIndex, subject is still empty, so an
                    // empty text is shared.
                    sharetext = subject;
                }
                // A plain-text ACTION_SEND, whose text is the listening_to string filled with the
                // share text.
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, sharetext));
                break;
            case R.id.preferences:
                // Opens the podcast preferences screen. Its default play mode is read again in
                // onStart.
                intent = new Intent(this, PodcastPreferences.class);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        // Reached only from share and preferences, whose cases break with an intent set.
        startActivity(intent);
        return true;
    }

    /**
     * Recomputes every dynamic item each time the menu is prepared, unlike updateMenuItems, which
     * only flips the ones that changed.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoTrackItem != null) {
            if (playlist == null || audioService == null) {
                gotoTrackItem.setVisible(false);
            } else {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                // Example: this playlist's current index is 4 and trackIndex is 2, so the item is
                // visible. At -1 or 2 it is hidden.
                boolean visible = isSamePlaylist && currentIndex != -1 && currentIndex != trackIndex;
                gotoTrackItem.setVisible(visible);
            }
        }

        // Cancel uses isQueuedOrDownloading here, so a queued file is cancellable from this menu.
        if (downloadsAllowed && audioCacheService != null && playlist != null) {
            // Check if the file exist in the cache or not
            String fileName = getCurrentFile();

            AudioItem item = playlist.getItem(trackIndex);

            boolean isDownloadableTrack = item != null &&
                    item.isRemote() &&
                    !audioCacheService.isDownloaded(fileName);

            if (downloadItem != null) {
                downloadItem.setVisible(isDownloadableTrack && canDownload(fileName));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(isDownloadableTrack && isQueuedOrDownloading(fileName));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(item != null && item.isRemote() && audioCacheService.isDownloaded(getCurrentFile()));
            }
        } else {
            if (downloadItem != null) downloadItem.setVisible(false);
            if (cancelDownloadItem != null) cancelDownloadItem.setVisible(false);
            if (deleteItem != null) deleteItem.setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Skips ids already in the menu, so the same id is never added twice when several branches
     * want it.
     */
    private static void addMenuItem(ContextMenu menu, int id, int titleId) {
        MenuItem item = menu.findItem(id);
        if (item != null) {
            // Item already exists!
            return;
        }
        menu.add(0, id, 0, titleId);
    }

    /**
     * Builds the long-press menu for the controls from ids 11 to 19. onContextItemSelected maps
     * these ids back to actions. Nothing is added until both the cache service and a playlist
     * exist.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService != null && playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);

            boolean isDownloadableTrack = item != null &&
                    item.isRemote() &&
                    !audioCacheService.isDownloaded(getCurrentFile());

            // A local or already downloaded track gets play, pause and stop choices. A
            // downloadable remote track gets download, cancel and stream choices.
            if (!isDownloadableTrack) {
                if (audioService == null) {
                    // With no service, isCurrentPlaying is false, so the check short-circuits and
                    // Play is always offered.
                    if (!isCurrentPlaying() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                } else {
                    if (!isCurrentPlaying() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                    if (isCurrentPlaying() && audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
            } else {
                if (downloadsAllowed && canDownload(getCurrentFile())) {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentFile())) {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }

                // Streaming is offered only when the cache doesn't already report the file as
                // streaming, downloading, downloaded, playing or paused.
                boolean canStream = audioCacheService != null;
                if (audioCacheService != null) {
                    // Ignore if the file is not in a state up for streaming
                    final CacheItem.CacheState itemState = audioCacheService.getStatus(getCurrentFile());
                    canStream = itemState != CacheItem.CacheState.STREAMING &&
                            itemState != CacheItem.CacheState.DOWNLOADING &&
                            itemState != CacheItem.CacheState.DOWNLOADED &&
                            itemState != CacheItem.CacheState.PLAYING &&
                            itemState != CacheItem.CacheState.PAUSED;
                }

                if (canStream) {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }

                // Both checks short-circuit on isCurrentPlaying, which is false whenever
                // audioService is null.
                if (isCurrentPlaying() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }
            // Rewind is offered once the seek bar has moved past zero.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }
            // Delete is offered for any file the cache holds, downloadable branch or not.
            if (audioCacheService.isDownloaded(getCurrentFile())) {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Maps the context menu ids from onCreateContextMenu to actions. Cases that break fall through
     * to the analytics call and return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent = null;

        // Handle context menu item selection
        switch (item.getItemId()) {
            case 11: // Download and play
                if (playlist == null) {
                    return true;
                }
                AudioItem trackItem = playlist.getItem(trackIndex);
                if (trackItem == null) {
                    return true;
                }

                // A fresh request code keeps this PendingIntent from replacing one made for an
                // earlier download.
                int downloadId = RequestCodes.next();
                PendingIntent autoPlay = Podcast18296.buildPlayPendingIntent(this, playlist, trackIndex, trackItem.title, downloadId);

                if (audioCacheService != null) {
                    // The PendingIntent travels with the download and replays this playlist and
                    // track when it completes.
                    audioCacheService.startDownload(getCurrentFile(), false, true, autoPlay);
                } else {
                    // Queue download
                    intent = new Intent("com.mivorio.dev341420.app413745.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev341420.app413745.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev341420.app413745.extra.AUTOPLAY", true);
                    // Extra intent to launch when the download is done
                    intent.putExtra("com.mivorio.dev341420.app413745.extra.AUTOPLAY_INTENT", autoPlay);

                    startService(intent);
                }
                break;
            case 12: // Download
                if (audioCacheService != null) {
                    audioCacheService.downloadWithAutoplay(getCurrentFile(), false);
                    return true;
                }

                // Download without playing
                intent = new Intent("com.mivorio.dev341420.app413745.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev341420.app413745.extra.FROM_URI", getCurrentFile());
                intent.putExtra("com.mivorio.dev341420.app413745.extra.AUTOPLAY", false);
                startService(intent);
                return true;
            case 13: // Cancel download
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;
            case 14: // Stream via audio service
                // Forces streaming, whatever the default mode.
                playEpisode(PlayerType.STREAM);
                break;
            case 15: // Start playback according to "default" mode
                playEpisode(playerType);
                break;
            case 16: // Pause
                // pausePlayback repeats this check together with isPlaylistActive.
                if (isCurrentPlaying()) {
                    pausePlayback();
                }
                return true;
            case 17: // Stop
                if (isPlaylistActive()) {
                    intent = new Intent("com.mivorio.dev341420.app413745.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case 18: // Rewind
                if (isPlaylistActive()) {
                    // Reset playback position and seekBar
                    audioService.seekTo(0);

                    // Reset cache position
                    if (audioCacheService != null && playlist != null) {
                        AudioItem baseItem = playlist.getCurrentItem();
                        if (baseItem != null) {
                            audioCacheService.setProgress2(baseItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case 19: // Delete download
                if (audioCacheService != null) {
                    audioCacheService.deleteCache(getCurrentFile());
                } else {
                    intent = new Intent("com.mivorio.dev341420.app413745.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev341420.app413745.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        // Reached only from cases 11, 14 and 15.
        getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Re-acquires everything that onStop released. It reloads the playlist and track, rereads the
     * play mode, binds both services if needed, registers the three receivers and refreshes the
     * seek bar.
     */
    @Override
    public void onStart() {
        super.onStart();

        // The playlist field survives while the activity instance does. It is fetched again only
        // when nothing is held.
        if (playlist == null) {
            // Re-initialize the playlist in case we've dropped it
            playlist = Podcast18296_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            int newTrackIndex = -1;
            // An index already chosen, either restored or loaded earlier, wins over the
            // TRACK_INDEX extra of the launching intent.
            if (trackIndex != -1) {
                newTrackIndex = trackIndex;
                loadTrack(newTrackIndex);
            } else {
                // Find the track we want to play from the caller
                Intent intent = getIntent();
                if (intent != null) {
                    newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (newTrackIndex != -1) {
                        loadTrack(newTrackIndex);
                    }
                }
            }
        }

        // Get the default play mode
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Both flags are checked so that a bind still pending from startAudioService or an earlier
        // onStart isn't repeated.
        if (!audioBound && !audioBinding) {
            audioBinding = true;
            Intent intent = new Intent("com.mivorio.dev341420.app413745.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev341420.app413745.extra.PLAYER_TYPE", 2);
            // The service is only bound here, not started, so it keeps running on its own only
            // after a PLAY intent starts it.
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheConnected && !cacheBinding) {
            cacheBinding = true;
            Intent startIntent = new Intent("com.mivorio.dev341420.app413745.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // The cache service is both started and bound. BIND_WAIVE_PRIORITY keeps this binding
            // from raising the priority of the service's process.
            startService(startIntent);
            bindService(startIntent, cacheConnection, Context.BIND_AUTO_CREATE | BIND_WAIVE_PRIORITY);
        } else if (cacheConnected) {
            if (audioCacheService != null) {
                audioCacheService.setActiveCache("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast18296_cache.dat");
            }
        }

        // Each receiver is created and registered only when its field is null, which onStop
        // guarantees after unregistering.
        if (audioReceiver == null) {
            // Initialize the broadcast intent filter to receive updates from the audio service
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

        if (downloaderReceiver == null) {
            // Initialize the broadcast intent filter to receive updates from the file downloader service
            IntentFilter downloaderFilter = new IntentFilter("com.mivorio.dev341420.app413745.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.mivorio.dev341420.app413745.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.mivorio.dev341420.app413745.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.mivorio.dev341420.app413745.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Register the receiver to keep an eye on the download status
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        if (cacheReceiver == null) {
            // Initialize the broadcast intent filter to receive updates from the audio cache service
            IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev341420.app413745.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.mivorio.dev341420.app413745.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.mivorio.dev341420.app413745.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.mivorio.dev341420.app413745.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.mivorio.dev341420.app413745.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.mivorio.dev341420.app413745.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Register broadcast receiver with the audio cache service to keep an eye on the file status
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                localBroadcastManager.registerReceiver(cacheReceiver, cacheFilter);
            }
        }

        // Update seek bar from the audio service state
        updateSeekBar();
    }

    /**
     * Releases what onStart acquired. The cache is saved while audioCacheService is still set,
     * then both services are unbound, the receivers unregistered and the cached views cleared.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save the cache before unbinding
        AudioCacheService.requestSave(this, audioCacheService);

        // Unbinds only connections that actually arrived, and clears the flags so the next onStart
        // binds again.
        if (audioBound) {
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
            audioService = null;
        }
        if (cacheConnected) {
            unbindService(cacheConnection);
            cacheConnected = false;
            cacheBinding = false;
            audioCacheService = null;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // The views may be recreated while stopped, so they are looked up afresh after restart.
        statusText = null;
        seekBar = null;
    }

    /**
     * Finishes this screen before the default back handling runs.
     */
    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Reuses this activity for a new episode request. It adopts the manager's current playlist
     * when there is one, and loads the requested track.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            // Replaces the stored intent, so a later onStart that finds no track reads this one's
            // TRACK_INDEX.
            setIntent(intent);

            // Pick up the current playlist
            Playlist currentPlaylist = Podcast18296_PlaylistManager.getCurrentPlaylist();
            // A null playlist from the manager keeps the one already shown.
            if (currentPlaylist != null) {
                this.playlist = currentPlaylist;
            }

            int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            // Without a TRACK_INDEX extra, the current track stays.
            if (newTrackIndex != -1) {
                loadTrack(newTrackIndex);
            }
        }
    }

    /**
     * Only calls through. Binding and receiver work live in onStart and onStop.
     */
    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Retries the content ad into the same layout used in onCreate.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Lazily finds the seek bar, because onStop clears the field. Callers still check for null in
     * case the layout lacks one.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        return seekBar;
    }
}
