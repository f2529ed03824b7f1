/*
 * Shows one podcast episode from a shared playlist and drives its playback, streaming, download
 * and deletion through a bound audio service and a bound audio cache service. On start it takes
 * the playlist from Podcast20796_PlaylistManager and loads the track named by saved state or the
 * TRACK_INDEX extra. It also binds both services and registers three local broadcast receivers.
 * onStop undoes all of this, so every start rebinds. The connection callbacks reconcile this
 * screen's playlist with the service's and restore saved seek positions, and the receivers keep
 * status text, seek bar, download progress and menu items current.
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

import com.mivorio.dev341420.app413745.MivorioActivity.ParentChecker;
import com.mivorio.dev341420.app413745.AudioService.PlaybackState;
import com.mivorio.dev341420.app413745.CacheItem.CacheState;

import java.util.Date;

public class Podcast20796_Episode extends MivorioActivity {

    /**
     * Stays -1 until onCreate resolves it from the activity name through ResourceUtil; loadTrack
     * later passes it to ResourceUtil.getActivityName.
     */
    int activityId = -1;

    /**
     * Private, static and never reassigned, so it is true for every instance. When false,
     * onPrepareOptionsMenu would hide download, cancel and delete, and the context menu would drop
     * download-and-play and download.
     */
    private static boolean downloadEnabled = true;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;

    /**
     * Index into playlist of the episode on screen; -1 means none is loaded. It is saved under
     * "Track" in onSaveInstanceState and compared with the service's currentTrackIndex to decide
     * whether this page shows the track the service is on.
     */
    private int trackIndex = -1;

    /**
     * Never reassigned, so onCreateOptionsMenu always pins the share item to the toolbar instead
     * of removing it.
     */
    private boolean showShareItem = true;
    /**
     * Captured in onCreateOptionsMenu and null until the menu is built, which is why every method
     * that updates them checks for null first.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * Tint for the play and pause icons and the time, status, track and date texts;
     * applyThemeColor replaces it with the theme's primary color or with the color passed in.
     */
    private int iconColor = 0xDFFFFFFF;
    /**
     * Background for the controls bar and the episode header, set only when onToolbarSwatchReady
     * receives a color other than -1.
     */
    private int toolbarColor;

    /**
     * Each tick flips the current-time text between visible and invisible, so the time blinks;
     * statusBlinkOn holds the phase for the next tick. Until setCurrentTimeText has looked up
     * timeCurrentText, a tick does nothing.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            if (timeCurrentText != null) {
                if (statusBlinkOn) {
                    timeCurrentText.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentText.setVisibility(View.INVISIBLE);
                }
                statusBlinkOn = !statusBlinkOn;
            }
        }
    });
    /**
     * Blink phase: true means the next tick shows the time, false means it hides it.
     */
    private boolean statusBlinkOn;
    /**
     * The same two listener instances are reused by updateControls when it switches the buttons
     * row between play and pause.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Each receiver is non-null only while registered: onStart creates and registers it when null,
     * and onStop unregisters and clears it, so no receiver is registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    private LocalBroadcastManager localBroadcastManager;

    private TextView statusText;
    private TextView timeCurrentText;
    private TextView timeTotalText;
    private ProgressBar downloadProgress;
    private SeekBar seekBar;

    /**
     * Playlist shown on this screen. When the service holds an equal playlist, its instance
     * replaces this one, so getCurrentIndex then reads the service's own object.
     */
    private Playlist playlist;

    private AudioService audioService;
    /**
     * On connect, the service's playlist is reconciled with this screen's: an empty service gets
     * ours, a different idle one is replaced, and an equal one is adopted. With no playlist yet,
     * this screen takes the service's playlist when the service's player type is 2 and that
     * playlist names this activity.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // If serviceRef.get() yields null, the method returns before audioServiceBound is set,
            // so nothing on the page is wired to the service.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            if (audioService == null) {
                return;
            }
            audioServiceBound = true;

            // Runs before the playlist is reconciled, so trackIndex may not yet match the
            // service's playlist; setupSeekBar then treats the track as not current and shows the
            // cached position instead.
            setupSeekBar();

            if (playlist != null) {

                Playlist servicePlaylist = audioService.getPlaylist();

                // A service with no playlist, or an empty one, is given this screen's playlist
                // together with player type 2.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else if (!playlist.isSamePlaylist(servicePlaylist)) {

                    // A different playlist is replaced only when the service is not preparing,
                    // playing or paused, so opening this page leaves audio from another playlist
                    // running.
                    if (servicePlaylist.playbackState != PlaybackState.Preparing
                            && servicePlaylist.playbackState != PlaybackState.Playing
                            && servicePlaylist.playbackState != PlaybackState.Paused)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                } else {
                    // Equal playlist: the service's instance is adopted, so this screen reads the
                    // service's current index and playback state from the same object.
                    playlist = servicePlaylist;
                }

                // The go-to-track and download items depend on the service, so the options menu is
                // rebuilt now that the service is known.
                supportInvalidateOptionsMenu();

                if (audioService != null) {
                    // If the service is paused on this very track and on the same item, blinking
                    // is stopped so the time display stays put.
                    boolean isCurrentTrack = playlist.getCurrentIndex() == trackIndex;
                    if (isCurrentTrack && audioService.playbackState == PlaybackState.Paused) {
                        AudioItem item = playlist.getCurrentItem();
                        if (item != null && item.isSameAs(audioService.getCurrentItem()))
                            stopBlinking();
                    }
                }

            } else {
                // No playlist here yet: the service's playlist is taken when its player type is 2
                // and its className equals this class's name or its id is contained in that name,
                // and its current track is then shown.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() > 0
                        && audioService.getPlayerType() == 2)
                {
                    String ownClassName = Podcast20796_Episode.this.getClass().getName();
                    if (ownClassName.equals(servicePlaylist.className)
                            || ownClassName.contains(servicePlaylist.id))
                    {
                        playlist = servicePlaylist;
                        loadTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // The system calls this only when the connection drops unexpectedly; onStop clears the
            // same fields itself after unbinding.
            audioServiceBound = false;
            audioService = null;
        }
    };
    private boolean audioServiceBindRequested;
    private boolean audioServiceBound;

    private AudioCacheService audioCacheService;
    /**
     * On connect, audio_cache.dat is made the active cache and this podcast's cache file is merged
     * into it. The current track's cache status is then shown and its stored seek position
     * restored, unless the audio service is on this track, where setupSeekBar shows the live
     * position instead.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            // cacheBound is set even when serviceRef.get() returned null, so onStop still unbinds
            // this connection.
            cacheBound = true;
            if (audioCacheService != null) {
                audioCacheService.setActiveCache("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast20796_cache.dat");

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        refreshCacheStatus(item.uri);
                        boolean isCurrentTrack = false;

                        if (audioService != null) {
                            Playlist servicePlaylist = audioService.getPlaylist();
                            if (playlist.isSamePlaylist(servicePlaylist)) {
                                isCurrentTrack = audioService.currentTrackIndex == trackIndex;
                            }
                        }
                        if (!isCurrentTrack) {
                            restoreSeekProgress(item.uri);
                        }
                    }

                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            audioCacheService = null;
        }
    };
    private boolean cacheBindRequested;
    private boolean cacheBound;

    /**
     * Names of the activities this one may return to, read from the activity_000_classes resource
     * array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Asks the static parentChecker, which all instances of this activity share, using the key
     * "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    private static ParentChecker parentChecker = new ParentChecker();

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Play mode used by the play button and context item 15; it starts as STREAM and is reloaded
     * from PodcastPreferences in every onStart, so a changed preference applies the next time the
     * screen is shown.
     */
    private PlayerType playbackSource = PlayerType.STREAM;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Broadcasts from the audio, downloader and cache services arrive through this manager;
        // onStart registers the receivers on it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast20796_activity_title);

        // The controls bar is a ViewStub inflated with episode_controls; an inflated id of NO_ID
        // keeps whatever id the layout gives its root. If inflation returns nothing, the stub is
        // hidden.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.episode_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View inflated = controlsStub.inflate();
            if (inflated == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up once and kept. Long-pressing play, pause or the buttons row opens
        // the menu built in onCreateContextMenu.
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

        if (activityId == -1) {
            activityId = ResourceUtil.getActivityId(this, "com.mivorio.dev341420.app413745.Podcast20796");
        }

        // trackIndex comes back from the "Track" key written by onSaveInstanceState; onStart loads
        // it once a playlist is available.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }

        // When a playlist exists but no track was restored, the TRACK_INDEX extra picks the track,
        // read against the manager's current playlist.
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast20796_PlaylistManager.getCurrentPlaylist();
                loadTrack(index);
            }
        }

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, adLayout);

        // While this screen is in front, the hardware volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // 0xFFFFFFFF asks applyThemeColor to take the icon color from the toolbar theme attribute
        // instead of using it directly.
        applyThemeColor(0xFFFFFFFF);
    }

    /**
     * A color of -1 means no swatch: the backgrounds are left as they are, but the icon color is
     * still applied from defaultColorValue.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int defaultColorValue) {

        if (color != -1) {
            toolbarColor = color;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);

            layout = (LinearLayout) findViewById(R.id.episode_header);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }

        applyThemeColor(defaultColorValue);
    }

    /**
     * 0xFFFFFFFF is treated as a sentinel: the toolbar_theme attribute is resolved and that
     * theme's primary color is used. If the attribute is missing (id 0), iconColor keeps its
     * previous value. Any other value becomes iconColor directly. The tint goes to both buttons
     * with SRC_IN, which recolors their shapes, and to five text views.
     */
    private void applyThemeColor(int defaultValue) {
        if (defaultValue == 0xFFFFFFFF) {
            int attrId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (attrId != 0) {
                defaultValue = ThemeUtils.getPrimaryColor(ThemeUtils.wrapTheme(this, attrId));
                iconColor = defaultValue;
            }

        } else {
            iconColor = defaultValue;
        }

        ImageView imageButton = (ImageView)findViewById(R.id.play);
        if (imageButton != null) {
            imageButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        imageButton = (ImageView)findViewById(R.id.pause);
        if (imageButton != null) {
            imageButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }
        textView = (TextView)findViewById(R.id.status_text);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }

        textView = (TextView)findViewById(R.id.track_text);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }
        textView = (TextView)findViewById(R.id.date_text);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }
    }


    /**
     * Looks up the seek bar on first use and keeps it. onStop clears the field, so the next call
     * looks it up again. Callers use the seekBar field directly after a non-null return.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Needs timeCurrentText to have been looked up already. The text is made visible at once, so
     * blinking starts from a shown state.
     */
    private void startBlinking(){
        if (blinker != null && timeCurrentText != null) {
            blinker.start();
            timeCurrentText.setVisibility(View.VISIBLE);
        }
    }

    private void stopBlinking(){
        if (blinker != null)
            blinker.stop();
    }

    /**
     * Polls the service once a second. When this page's track is the service's current one, the
     * seek bar and time text follow getPosition, and a position of 0 or less shows 0:00. It
     * reposts itself only while the service is playing, so pausing or stopping ends the loop until
     * setupSeekBar posts it again.
     */
    private Runnable seekProgressTask = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && audioService != null) {
            	if (audioService.isPlaying() || audioService.isPaused()) {
            		boolean isCurrentTrack = false;

            		if (playlist != null) {
            			Playlist servicePlaylist = audioService.getPlaylist();
            			if (playlist.isSamePlaylist(servicePlaylist)) {
            				isCurrentTrack = audioService.currentTrackIndex == trackIndex;
            			}
            		}

            		if (isCurrentTrack) {
            			final int pos = audioService.getPosition();
            			if (pos > 0) {
            				seekBar.setProgress(pos);
            				setCurrentTimeText(TimeFormatter.formatTime(pos));
            			} else {
            				seekBar.setProgress(0);
            				setCurrentTimeText("0:00");
            			}

            		}

            	if (audioService.isPlaying()) {
            		seekBar.postDelayed(this, 1000);
            	}
        	}
            }
        }
    };

    /**
     * Adds an item only when the menu has none with that id, so repeated calls for the same id
     * leave a single entry.
     */
    private static void addMenuItem(ContextMenu menu, int menuItemId, int resId) {
        boolean hasItem = menu.findItem(menuItemId) != null;
        if (!hasItem) {
            menu.add(Menu.NONE, menuItemId, Menu.NONE, resId);
        }
    }

    /**
     * Pauses only when the service holds this screen's playlist and is on trackIndex; on another
     * episode's page a pause click does nothing. The cache entry is marked PAUSED first, then the
     * PAUSE action goes to AudioService through startService.
     */
    private void pausePlayback() {
        // pause the current track if we are on it
        if (audioService != null && playlist != null) {
            boolean isCurrentTrack = false;
            Playlist servicePlaylist = audioService.getPlaylist();
            if (playlist.isSamePlaylist(servicePlaylist)) {
                isCurrentTrack = audioService.currentTrackIndex == trackIndex;
            }
            if (isCurrentTrack) {
                if (audioCacheService != null)
                    audioCacheService.setStatus(getCurrentFile(), CacheState.PAUSED);
                Intent pause = new Intent("com.mivorio.dev341420.app413745.audio.action.PAUSE", null,
                        getApplicationContext(), AudioService.class);
                startService(pause);
            }
        }
    }

    /**
     * Shows exactly one of play and pause and points the buttons row's click at the matching
     * listener, so a tap anywhere on the row does what the visible button does.
     */
    private void updateControls(boolean showPause) {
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
            if (showPause) {
                buttonsView.setOnClickListener(pauseClickListener);
            } else {
                buttonsView.setOnClickListener(playClickListener);
            }
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True when the service holds an equal playlist and its currentTrackIndex equals trackIndex,
     * whatever the playback state; callers that need playing add audioService.isPlaying().
     */
    private boolean isPlayingCurrentTrack() {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (playlist.isSamePlaylist(servicePlaylist)
                    && audioService.currentTrackIndex == trackIndex) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the service holds a playlist equal to ours by isSamePlaylist, on any track; this
     * gates stop, rewind and the handling of track changes.
     */
    private boolean isPlaylistActive() {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (playlist.isSamePlaylist(servicePlaylist)) {
				return true;
            }
		}
		return false;
	}

    /**
     * Without the cache service nothing can be downloaded. A file that is queued, downloading,
     * downloaded or playing is refused; any other state, including NONE, allows a download.
     */
    private boolean canDownload(String filePath) {
        if (audioCacheService == null) {
            return false;
        }
        CacheState status = audioCacheService.getStatus(filePath);
        if (status == CacheState.QUEUED
                || status == CacheState.DOWNLOADING
                || status == CacheState.DOWNLOADED
                || status == CacheState.PLAYING)
        {
            return false;
        }
        return true;
    }

    /**
     * Gates the cancel items in onPrepareOptionsMenu and in the context menu, so cancel is offered
     * before a queued download starts as well as while it runs.
     */
    private boolean isQueuedOrDownloading(String filePath) {
        if (audioCacheService == null) {
            return false;
        }
        CacheState status = audioCacheService.getStatus(filePath);
        if (status == CacheState.QUEUED
                || status == CacheState.DOWNLOADING)
        {
            return true;
        }
        return false;
    }

    /**
     * Narrower than isQueuedOrDownloading: updateMenuItems uses it, so on that path a file that is
     * only queued does not show the cancel item.
     */
    private boolean isDownloading(String filePath) {
        if (audioCacheService == null) {
            return false;
        }
        CacheState status = audioCacheService.getStatus(filePath);
        if (status == CacheState.DOWNLOADING)
        {
            return true;
        }
        return false;
    }

    /**
     * Fills every episode view for index and makes it trackIndex. When getItem returns null, the
     * screen and trackIndex are left unchanged. After the texts, it refreshes the cache status,
     * download bar, seek position and length, and the menu items, then syncs the controls with the
     * service.
     */
    private void loadTrack(int index) {
        if (playlist == null) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        if (item != null) {
            trackIndex = index;
            String titleText = item.title;
            String descriptionText = item.description;
            String dateText = "";
            // A date that DateParser can read is shown relative to now, to the minute, with
            // abbreviated units and month. An unreadable date is shown as the raw string, and an
            // empty one hides the date view.
            if (item.date != null
                    && item.date.length() > 0)
            {
                Date date = DateParser.parse(item.date);
                Date now = new Date();
                if (date != null) {
                    dateText = DateUtils.getRelativeTimeSpanString(date.getTime(),
                            now.getTime(),
                            DateUtils.MINUTE_IN_MILLIS,
                            DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                } else {
                    dateText = item.date;
                }
            }
            TextView textView = (TextView) findViewById(R.id.title_text);
            if (textView != null) {
                textView.setText(titleText);
            }

            String plural = null;
            textView = (TextView) findViewById(R.id.track_text);
            // Position label: trackIndex 0 in a 12-item playlist passes 1 and 12 to the x_of_y
            // string.
            if (trackIndex != -1 && playlist != null) {
                plural = this.getString(R.string.x_of_y, trackIndex + 1, playlist.size());
            }
            if (plural != null) {
                if (textView != null) {
                    textView.setText(plural);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            textView = (TextView) findViewById(R.id.date_text);
            if (dateText != null && dateText.length() > 0) {
                if (textView != null) {
                    textView.setText(dateText);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            textView = (TextView) findViewById(R.id.description_text);
            if (textView != null) {
                // A null description shows the no_description string; an empty one is shown as it
                // is.
                if (descriptionText == null) {
                    descriptionText = this.getString(R.string.no_description);
                }
                textView.setText(descriptionText);
            }

            // artistText is empty here, so the else branch hides the artist heading, the divider
            // and the artist text.
            String artistText = "";
            TextView headingView = (TextView) findViewById(R.id.artist_heading);
            View line = findViewById(R.id.artist_line);
            textView = (TextView) findViewById(R.id.artist_text);

            if (artistText.length() > 0) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(artistText);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            // The download bar is kept only while the file is DOWNLOADING, so switching episodes
            // does not leave another file's progress showing.
            refreshCacheStatus(item.uri);
            CacheState status = getCacheState(item.uri);
            if (status != CacheState.DOWNLOADING) {
                hideDownloadProgress();
            }
            restoreSeekProgress(item.uri);

            // The seek bar is scaled to item.duration * 1000; a duration of 1800 gives a max of
            // 1800000. A duration of 0 or less keeps the previous max and total text.
            if (item.duration > 0) {
                setTotalTimeText(TimeFormatter.formatDuration(item.duration));
                if (getSeekBar() != null) {
                    seekBar.setMax(item.duration * 1000);
                }
            }
            updateGotoTrackItem();
            updateMenuItems();
            // Runs last, so the buttons and status reflect the service after the cache status
            // written above; it does nothing while the service is unbound.
            syncWithService();

            String tracker = getActivityTitleForAnalytics();
            tracker = "Podcast (" + ResourceUtil.getActivityName(this, activityId) + ")";
        }
    }

    /**
     * Follows the download rules of onPrepareOptionsMenu, but changes only items whose visibility
     * differs and rebuilds the menu only then. Frequent callers, such as download progress
     * broadcasts, therefore do not rebuild it every time. Without the cache service or a playlist,
     * all three items are hidden.
     */
    private void updateMenuItems() {
        boolean invalidateOptionsMenu = false;
        if (audioCacheService == null || playlist == null) {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                invalidateOptionsMenu = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                invalidateOptionsMenu = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                invalidateOptionsMenu = true;
            }
            if (invalidateOptionsMenu) {
				supportInvalidateOptionsMenu();
			}
            return;
        }
        String filePath = getCurrentFile();
        AudioItem item = playlist.getItem(trackIndex);
        // Downloadable means a remote item not yet in the cache. A remote episode in state QUEUED
        // is downloadable, but canDownload refuses it, so download hides; cancel appears here only
        // once the state is DOWNLOADING.
        boolean isDownloadable = item != null && item.isRemote() && !audioCacheService.isDownloaded(filePath);
        if (downloadItem != null) {
            boolean showDownload = downloadItem.isVisible();
            boolean shouldShow = isDownloadable && canDownload(filePath);
            if (showDownload != shouldShow) {
                downloadItem.setVisible(shouldShow);
                invalidateOptionsMenu = true;
            }
        }
        if (cancelDownloadItem != null) {
            boolean showCancel = cancelDownloadItem.isVisible();
            boolean shouldShow = isDownloadable && isDownloading(filePath);
            if (showCancel != shouldShow) {
                cancelDownloadItem.setVisible(shouldShow);
                invalidateOptionsMenu = true;
            }
        }
        if (deleteItem != null) {
            boolean showDelete = deleteItem.isVisible();
            boolean shouldShow = item != null && item.isRemote() && audioCacheService.isDownloaded(getCurrentFile());
            if (showDelete != shouldShow) {
                deleteItem.setVisible(shouldShow);
                invalidateOptionsMenu = true;
            }

        }
        if (invalidateOptionsMenu) {
			supportInvalidateOptionsMenu();
		}
    }

    /**
     * Looks up the progress bar on first use and keeps it; nothing happens if the layout has none.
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
     * Null or empty paths never match, so with no track loaded, where getCurrentFile returns "",
     * no broadcast file is taken as this page's.
     */
    private boolean isCurrentFile(String filePath) {
        return filePath != null
                && filePath.length() > 0
                && filePath.equals(getCurrentFile());
    }

    /**
     * NONE is returned while the cache service is unbound, which lets loadTrack hide the download
     * bar before the service connects.
     */
    private CacheState getCacheState(String filePath) {
        if (audioCacheService == null) {
            return CacheState.NONE;
        }
        return audioCacheService.getStatus(filePath);
    }

    /**
     * Used when playback stops or another player takes over: the bar goes to 0 and the time shows
     * 0:00.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");

    }

    /**
     * Shows the position stored in the cache for filePath. A stored value of 0 or less leaves the
     * bar and time text as they were, and nothing happens while the cache service is unbound.
     */
    private void restoreSeekProgress(String filePath) {
        if (audioCacheService == null) {
            return;
        }
        final int pos = audioCacheService.getProgress(filePath);
        if (pos > 0) {
            if (getSeekBar() != null) {
                seekBar.setProgress(pos);
                setCurrentTimeText(TimeFormatter.formatTime(pos));
            }
        }
    }

    /**
     * STOPPED and READY clear the status line; every other state shows its label from
     * CacheState.getLabel.
     */
    private void setStatusText(CacheState status) {
        if (statusText == null) {
            statusText = (TextView)findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (status == CacheState.STOPPED || status == CacheState.READY) {
                statusText.setText("");
            } else {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Free-text variant used for buffering, download progress and error messages; the next
     * setStatusText call overwrites it.
     */
    private void setStatusMessage(String message) {
        if (statusText == null) {
            statusText = (TextView)findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(message);
        }
    }

    /**
     * Gives the service this screen's playlist with player type 2 and caching on, then starts
     * trackIndex one of three ways. Local files and assets play directly, remote files already in
     * the cache play from it, and other remote files either stream (mode STREAM) or are downloaded
     * with autoplay. A missing playlist or an invalid index does nothing.
     */
    private void playWithMode(PlayerType mode) {
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
			return;
		}
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setUseCache(true);
        }
        AudioItem item = playlist.getItem(trackIndex);

        // local or currently playing item, so play it directly
        if (item != null && (item.isLocalFile() || item.isAsset())) {
            Intent play = new Intent("com.mivorio.dev341420.app413745.audio.action.PLAY", null,
                    getApplicationContext(), AudioService.class);
            play.putExtra("com.mivorio.dev341420.app413745.extra.TRACK_INDEX", trackIndex);
            play.putExtra("com.mivorio.dev341420.app413745.extra.PLAYER_TYPE", 2);

            // The seek bar position travels both in the SEEK_TO extra and in the cache entry; a
            // bar at 65000 sends 65000 as the start position.
            int seekPos = getSeekPosition();
            play.putExtra("com.mivorio.dev341420.app413745.extra.SEEK_TO", seekPos);
            if (audioCacheService != null)
                audioCacheService.setProgress2(item.uri, seekPos);
            setStatusText(CacheState.PLAYING);
            startAndBind(play);
            return;
        }

        // downloadable item: play from cache, stream it or download it first
        if (item != null && !item.isStream() && item.isRemote()) {
            if (audioCacheService == null) {
                Toast.makeText(this, R.string.error_unable_to_access_cache,
                        Toast.LENGTH_LONG).show();
                return;
            } else if (audioCacheService.isDownloaded(item.uri)) {
                // item already downloaded, so just play the file
                Intent play = new Intent("com.mivorio.dev341420.app413745.audio.action.PLAY", null,
                        getApplicationContext(), AudioService.class);
                play.putExtra("com.mivorio.dev341420.app413745.extra.TRACK_INDEX", trackIndex);
                play.putExtra("com.mivorio.dev341420.app413745.extra.PLAYER_TYPE", 2);

                int seekPos = getSeekPosition();
                play.putExtra("com.mivorio.dev341420.app413745.extra.SEEK_TO", seekPos);
                audioCacheService.setProgress2(item.uri, seekPos);

                // Status shows STREAMING if the service is already streaming this same file,
                // otherwise PLAYING.
                setStatusText((audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) ? CacheState.STREAMING
                        : CacheState.PLAYING);
                startAndBind(play);

            } else {
                if (mode == PlayerType.STREAM) {
                    // streaming is an option
                    Intent play = new Intent("com.mivorio.dev341420.app413745.audio.action.PLAY",
                            null, getApplicationContext(), AudioService.class);
                    play.putExtra("com.mivorio.dev341420.app413745.extra.TRACK_INDEX", trackIndex);
                    play.putExtra("com.mivorio.dev341420.app413745.extra.PLAYER_TYPE", 2);

                    int seekPos = getSeekPosition();
                    play.putExtra("com.mivorio.dev341420.app413745.extra.SEEK_TO", seekPos);
                    audioCacheService.setProgress2(item.uri, seekPos);

                    // Status shows PLAYING if the service is already playing this file from local
                    // playback, otherwise STREAMING.
                    setStatusText((audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isLocalPlayback()) ? CacheState.PLAYING
                            : CacheState.STREAMING);
                    startAndBind(play);
                } else {
                    // need to download it first before playing
                    if (canDownload(item.uri)) {
                        // Reached only when canDownload allowed it. An empty uri starts nothing;
                        // with storage available, the seek position is stored first, as in the
                        // other paths.
                        String filePath = item.uri;
                        if (filePath != null && filePath.length() > 0) {
                            if (NetworkPolicy.isStorageAvailable()) {
                                audioCacheService.setProgress2(item.uri, getSeekPosition());
                                boolean success = audioCacheService.downloadWithAutoplay(filePath, true);
                                // A false return from downloadWithAutoplay is reported in a toast,
                                // and nothing else on screen changes.
                                if (!success) {
                                    Toast.makeText(this, R.string.error_unable_to_start_download,
                                            Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this,
                                        R.string.error_external_storage_not_available,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
            }

        }
    }

    /**
     * Plays with playbackSource, the mode loaded from PodcastPreferences in onStart.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            playWithMode(playbackSource);
            String tracker = getActivityTitleForAnalytics();
        }
    }

    /**
     * pausePlayback itself ignores clicks unless the service is on this page's track.
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Returns 0 when the seek bar cannot be found.
     */
    private int getSeekPosition() {
        int result = 0;
        if (getSeekBar() != null) {
            result = seekBar.getProgress();
        }
        return result;
    }

    /**
     * Also the place where timeCurrentText is first looked up, which the blink runnable and
     * startBlinking depend on.
     */
    private void setCurrentTimeText(String text) {
        if (timeCurrentText == null) {
            timeCurrentText = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentText != null) {
            timeCurrentText.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (timeTotalText == null) {
            timeTotalText = (TextView)findViewById(R.id.time_total);
        }
        if (timeTotalText != null) {
            timeTotalText.setText(text);
        }
    }

    /**
     * Applies the service's current state to this page without checking that the service is on
     * this track. The buttons follow isPlaying. Playing sets up the seek bar and blinks, Paused
     * stops blinking, and Stopped resets to 0:00 and blinks. Preparing blinks and shows buffering
     * for remote files not yet cached.
     */
    private void syncWithService() {
        if (audioService == null) {
            return;
        }
        updateControls(audioService.isPlaying());
        PlaybackState state = audioService.getPlaybackState();

        if (state == PlaybackState.Playing) {
            setupSeekBar();
            startBlinking();
            // resolveCacheState prefers the cache's own status; a cache status of DOWNLOADED is
            // shown instead of PLAYING, and only NONE falls back to PLAYING.
            setStatusText(resolveCacheState(getCurrentFile(), CacheState.PLAYING));
        } else if (state == PlaybackState.Paused) {
            stopBlinking();
            setStatusText(CacheState.PAUSED);
        } else if (state == PlaybackState.Stopped) {
            resetSeekBar();
            startBlinking();
            setStatusText(resolveCacheState(getCurrentFile(), CacheState.STOPPED));
        } else if (state == PlaybackState.Preparing) {
            startBlinking();
            if (playlist != null) {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null && item.isRemote()) {
                    if (audioCacheService == null || !audioCacheService.isDownloaded(item.uri)) {
                        setStatusMessage(this.getString(R.string.buffering));
                    }
                }
            }
        }
    }

    /**
     * Returns the cache status for filePath unless it is NONE or the cache is unbound; then
     * defaultResult is returned. For example, NONE with a default of STOPPED yields STOPPED.
     */
    private CacheState resolveCacheState(String filePath, CacheState defaultResult) {
        CacheState curState = CacheState.NONE;
        if (audioCacheService != null) {
            curState = audioCacheService.getStatus(filePath);
        }
        if (curState != CacheState.NONE) {
            return curState;
        }
        return defaultResult;
    }

    /**
     * While the cache service is unbound, the status line is left unchanged.
     */
    private void refreshCacheStatus(String filePath) {
        if (audioCacheService != null) {
            setStatusText(audioCacheService.getStatus(filePath));
        }
    }

    /**
     * Looks up the seek bar again on every call. When the service is prepared and on this track,
     * the bar takes the service's duration and position, the total time is shown, and the
     * once-a-second poll starts if playing. Otherwise the cache's stored position for this track
     * is shown. It returns early while the service is unbound, so onServiceConnected calls it
     * again.
     */
    private void setupSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if (audioService == null) {
            return;
        }
        boolean isCurrentTrack = false;
        Playlist servicePlaylist = null;
        if (playlist != null) {
            servicePlaylist = audioService.getPlaylist();
            if (playlist.isSamePlaylist(servicePlaylist)) {
                isCurrentTrack = audioService.currentTrackIndex == trackIndex;
            }
        }

        if (audioService.isPrepared() && isCurrentTrack) {
            seekBar.setMax(audioService.getDuration());
            final int pos = audioService.getPosition();
            if (pos > 0) {
                seekBar.setProgress(pos);
                setCurrentTimeText(TimeFormatter.formatTime(pos));
            } else {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }
            final int duration = audioService.getDuration();
            final String durText = duration > 0 ? TimeFormatter.formatTime(duration) : "0:00";
            setTotalTimeText(durText);

            if (audioService.isPlaying()) {
                seekBar.postDelayed(seekProgressTask, 1000);
            }
        } else {
            AudioItem item = null;
            if (playlist != null) {
                item = playlist.getItem(trackIndex);
            }
            if (audioCacheService != null && item != null) {
                final int pos = audioCacheService.getProgress(item.uri);
                if (pos > 0) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.formatTime(pos));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
            } else {
                seekBar.setProgress(0);
            }
        }

        // Only user drags act. The service seeks only when it is on this track, but the time text
        // and the cache's stored position always follow. A drag on a track that is not playing
        // therefore sets where the next play starts, since playWithMode reads the bar.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && audioService != null) {
                    boolean isCurrentTrack = false;
                    if (playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            isCurrentTrack = audioService.currentTrackIndex == trackIndex;
                        }
                    }

                    if (isCurrentTrack) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTimeText(TimeFormatter.formatTime(progress));
                    if (audioCacheService != null) {
                        audioCacheService.setProgress2(getCurrentFile(), progress);
                    }
                }
            }
        });
        // Pause is shown only while the service is playing this page's track.
        updateControls(audioService.isPlaying() && isCurrentTrack);
    }

    /**
     * Returns the uri of the item at trackIndex, or "" when there is no playlist or item; that
     * empty string is what isCurrentFile and the receivers' checks reject.
     */
    private String getCurrentFile() {
        String result = "";
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                result = item.uri;
            }
        }
        return result;
    }

    /**
     * Follows the audio service: state changes for this track update the buttons, blinking and
     * status, position changes move the bar and persist it, track changes within this playlist
     * load the new track, and errors show the error status.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev341420.app413745.broadcast.STATE_CHANGED".equals(action)) {

                String stateName = intent.getStringExtra("com.mivorio.dev341420.app413745.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev341420.app413745.extra.PLAYER_TYPE", 0);
                AudioItem ci = intent.getParcelableExtra("com.mivorio.dev341420.app413745.extra.CURRENT_ITEM");

                boolean shouldSync = false;

                // State is applied only for player type 2, when the playlist's current index is
                // this page's track and the broadcast item matches that item. Any other state
                // change, for example from another player type, resets this page to play with a
                // blinking 0:00.
                if (playerType == 2) {
                    if (playlist != null
                            && ci != null
                            && playlist.getCurrentIndex() == trackIndex
                            && ci.isSameAs(playlist.getCurrentItem()))
                    {
                        shouldSync = true;
                    }
                }

                if (shouldSync) {
                    // stateName must name a PlaybackState constant; valueOf throws
                    // IllegalArgumentException for an unknown name and NullPointerException for
                    // null.
                    PlaybackState state = PlaybackState.valueOf(stateName);
                    updateControls(state == PlaybackState.Playing);

                    if (state == PlaybackState.Playing) {
                        setupSeekBar();
                        startBlinking();
                        setStatusText(resolveCacheState(getCurrentFile(), CacheState.PLAYING));
                    } else if (state == PlaybackState.Paused) {
                        stopBlinking();
                        setStatusText(CacheState.PAUSED);
                    } else if (state == PlaybackState.Stopped) {
                        resetSeekBar();
                        startBlinking();
                        setStatusText(resolveCacheState(getCurrentFile(), CacheState.STOPPED));
                    } else if (state == PlaybackState.Preparing) {
                        startBlinking();
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null && item.isRemote()) {
                                if (audioCacheService == null
                                        || !audioCacheService.isDownloaded(item.uri))
                                {
                                    setStatusMessage(Podcast20796_Episode.this
                                            .getString(R.string.buffering));
                                }
                            }
                        }
                        // Preparing returns here, so the go-to-track update below runs only for
                        // Playing.
                        return;
                    }

                    if (PlaybackState.valueOf(stateName) == PlaybackState.Playing) {
                        updateGotoTrackItem();
                    }

                } else {
                    resetSeekBar();
                    updateControls(false);
                    startBlinking();
                }
            } else if ("com.mivorio.dev341420.app413745.broadcast.POSITION_CHANGED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev341420.app413745.extra.FILE");

                // Positions for this file move the bar and are written back to the cache, so the
                // stored resume point keeps up with playback.
                if (isCurrentFile(file)) {
                    final int position = intent.getIntExtra("com.mivorio.dev341420.app413745.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setProgress2(file, position);
                    }
                }

            } else if (!"com.mivorio.dev341420.app413745.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // NOW_PLAYING_TEXT_CHANGED skips this block, so that broadcast changes nothing on
                // this page.
                if ("com.mivorio.dev341420.app413745.broadcast.TRACK_CHANGED".equals(action)) {
                    int newIndex = intent.getIntExtra("com.mivorio.dev341420.app413745.extra.TRACK_INDEX", -1);
                    // When the service moves to another track of this playlist, the page follows
                    // it.
                    if (isPlaylistActive() && newIndex != trackIndex) {
                        loadTrack(newIndex);
                    }
                } else if ("com.mivorio.dev341420.app413745.broadcast.ERROR".equals(action)) {
                    // The error status is shown only while the service is bound.
                    if (audioService != null)
                        setStatusText(CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Handles progress, cancel and error broadcasts from the downloader for the file on this page;
     * DOWNLOADED is in its filter but has no branch here.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev341420.app413745.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String filePath = intent.getStringExtra("com.mivorio.dev341420.app413745.extra.FROM_URI");
                if (filePath != null && filePath.length() > 0 && filePath.equals(getCurrentFile())) {
                    final long progress = intent.getLongExtra(
                            "com.mivorio.dev341420.app413745.extra.PROGRESS_BYTES", 0);
                    final long totalBytes = intent.getLongExtra(
                            "com.mivorio.dev341420.app413745.extra.TOTAL_BYTES", 0);
                    // With a known total, both the text and the bar show progress. Byte counts are
                    // long, so they go through toProgressUnits before reaching the int-based
                    // ProgressBar, and the bar hides once scaled progress reaches the scaled
                    // total. A total of 0 shows only the byte count.
                    if (totalBytes > 0) {
                        setStatusMessage(TimeFormatter.formatProgress(context, progress,
                                totalBytes,
                                context.getString(R.string.downloading_x_of_y_bytesize)));
                        if (downloadProgress == null) {
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						}
                        if (downloadProgress != null) {
                            int scaledProgress = TimeFormatter.toProgressUnits(progress);
                            int scaledTotal = TimeFormatter.toProgressUnits(totalBytes);
                            downloadProgress.setMax(scaledTotal);
                            downloadProgress.setProgress(scaledProgress);
                            downloadProgress.setVisibility(scaledProgress < scaledTotal ?
                                    View.VISIBLE : View.GONE);
                        }
                    } else {
                        setStatusMessage(TimeFormatter.formatProgress(context, progress,
                                context.getString(R.string.downloading_x_bytesize)));
                    }
                    // A download in progress changes which of download and cancel should be
                    // visible.
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev341420.app413745.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String filePath = intent.getStringExtra("com.mivorio.dev341420.app413745.extra.FROM_URI");
                if (filePath != null && filePath.length() > 0 && filePath.equals(getCurrentFile())) {
                    // The CANCELLED label replaces the progress text, and the bar is hidden.
                    setStatusText(CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev341420.app413745.FileDownloader.broadcast.ERROR".equals(action)) {
                String filePath = intent.getStringExtra("com.mivorio.dev341420.app413745.extra.FROM_URI");
                if (filePath != null && filePath.length() > 0 && filePath.equals(getCurrentFile())) {
                    String errorMessage = intent.getStringExtra(
                            "com.mivorio.dev341420.app413745.extra.ERROR_MESSAGE");
                    // A non-empty error message is shown inside the error_message string;
                    // otherwise the generic ERROR label is shown.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setStatusText(CacheState.ERROR);
                    }

                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Follows the cache service: merged cache files, finished or present downloads, deletions,
     * cancels, errors and status changes for the file on this page update the status line,
     * download bar and menu items.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only the two cache files this page uses, the shared audio_cache.dat and this
            // podcast's file, trigger a menu refresh; a null name is ignored.
            if ("com.mivorio.dev341420.app413745.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev341420.app413745.extra.FILENAME");
                if (fileName == null) {
					return;
				}
                if (fileName.equals("audio_cache.dat")
                        || fileName.equals("Podcast20796_cache.dat"))
                {
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev341420.app413745.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String filePath = intent.getStringExtra("com.mivorio.dev341420.app413745.extra.FROM_URI");
                if (filePath != null && filePath.length() > 0 && filePath.equals(getCurrentFile())) {
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev341420.app413745.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev341420.app413745.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String filePath = intent.getStringExtra("com.mivorio.dev341420.app413745.extra.FROM_URI");
                if (filePath != null && filePath.length() > 0 && filePath.equals(getCurrentFile())) {
                    hideDownloadProgress();
                    updateMenuItems();
                    setStatusText(CacheState.DOWNLOADED);

                    // Record the playback position together with the DOWNLOADED status so a later
                    // play from the cache resumes where the stream was. Unless the audio service
                    // is on this track, only the status is written.
                    if (filePath != null && audioCacheService != null && playlist != null) {
                        // -1 marks that no live position is available.
                        int progress = -1;
                        if (isPlayingCurrentTrack()) {
                            progress = audioService.getPosition();
                        }
                        if (progress != -1) {
                            audioCacheService.setProgressAndStatus(filePath, progress,
                                    CacheState.DOWNLOADED);
                        } else {
                            audioCacheService.setStatus(filePath, CacheState.DOWNLOADED);
                        }
                    }
                }
            } else if ("com.mivorio.dev341420.app413745.AudioCache.broadcast.DELETED".equals(action)) {
                String filePath = intent.getStringExtra("com.mivorio.dev341420.app413745.extra.FROM_URI");
                if (filePath != null && filePath.length() > 0 && filePath.equals(getCurrentFile())) {
                    // The deleted message stays for 4500 ms. The handler then restores a status,
                    // PLAYING or PAUSED from the service when it is in either state, and otherwise
                    // the cache's status, and refreshes the menu.
                    setStatusMessage(context.getString(R.string.status_deleted));

                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setStatusText(CacheState.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        setStatusText(CacheState.PAUSED);
                                    } else {
                                        if (audioCacheService != null) {
                                            setStatusText(audioCacheService
                                                    .getStatus(getCurrentFile()));
                                        }
                                    }
                                } else {
                                    if (audioCacheService != null) {
                                        setStatusText(audioCacheService.getStatus(getCurrentFile()));
                                    }
                                }
                                updateMenuItems();
                            }
                        }, 4500);
                    }
                    Toast.makeText(Podcast20796_Episode.this,
                            context.getString(R.string.downloaded_file_deleted),
                            Toast.LENGTH_LONG).show();

                }
            } else if ("com.mivorio.dev341420.app413745.AudioCache.broadcast.CANCELLED".equals(action)) {
                String filePath = intent.getStringExtra("com.mivorio.dev341420.app413745.extra.FROM_URI");
                if (filePath != null && filePath.length() > 0 && filePath.equals(getCurrentFile())) {
                    // Unlike the downloader's cancel branch, this one leaves the download bar as
                    // it is.
                    setStatusText(CacheState.CANCELLED);
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev341420.app413745.AudioCache.broadcast.ERROR".equals(action)) {
                String filePath = intent.getStringExtra("com.mivorio.dev341420.app413745.extra.FROM_URI");
                if (filePath != null && filePath.length() > 0 && filePath.equals(getCurrentFile())) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev341420.app413745.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setStatusText(CacheState.ERROR);
                    }
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev341420.app413745.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String filePath = intent.getStringExtra("com.mivorio.dev341420.app413745.extra.FILE");
                if (filePath != null && filePath.length() > 0 && filePath.equals(getCurrentFile())) {
                    String statusString = intent.getStringExtra("com.mivorio.dev341420.app413745.extra.STATUS");
                    if (statusString != null) {
                        // statusString must name a CacheState constant, or valueOf throws
                        // IllegalArgumentException.
                        CacheState status = CacheState.valueOf(statusString);
                        setStatusText(status);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Starts the service with the given action, so it keeps running after unbinding, and binds
     * only if not bound yet. When already bound, the seek bar is set up at once; a fresh bind does
     * that in onServiceConnected.
     */
    private void startAndBind(Intent intent){
        startService(intent);
        if (!audioServiceBound) {
            audioServiceBindRequested = true;
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        } else {
            setupSeekBar();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The shared playlist is taken from the manager only when none is held.
        if (playlist == null) {
            playlist = Podcast20796_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            int index = -1;
            // A restored or already loaded trackIndex wins over the intent's TRACK_INDEX extra.
            if (trackIndex != -1) {
                index = trackIndex;
                loadTrack(index);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1)
                        loadTrack(index);
                }
            }
        }

        playbackSource = PodcastPreferences.getDefaultPlayMode(this);

        // The audio service is only bound here, not started; the START action and player type ride
        // on the bind intent. audioServiceBindRequested prevents a second bind while the first
        // connection is pending.
        if (!audioServiceBound && !audioServiceBindRequested) {
            audioServiceBindRequested = true;
            Intent start = new Intent("com.mivorio.dev341420.app413745.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            start.putExtra("com.mivorio.dev341420.app413745.extra.PLAYER_TYPE", 2);
            bindService(start, audioServiceConnection, BIND_AUTO_CREATE);
        }

        // The cache service is both started and bound, with BIND_IMPORTANT. When it is still
        // bound, only the two cache files are made active again.
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent start = new Intent("com.mivorio.dev341420.app413745.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(start);
            bindService(start, cacheServiceConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        } else if (cacheBound && audioCacheService != null) {
            audioCacheService.setActiveCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast20796_cache.dat");
        }

        // Each filter lists exactly the actions its receiver's onReceive compares against, plus
        // CATEGORY_DEFAULT.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app413745.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev341420.app413745.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev341420.app413745.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev341420.app413745.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev341420.app413745.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
		}

        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev341420.app413745.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev341420.app413745.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev341420.app413745.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev341420.app413745.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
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
            if (audioCacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
            }
		}
        // audioService is null here until the connection callback runs on a later main-thread
        // turn, so this call only looks up the bar and returns; onServiceConnected repeats it.
        setupSeekBar();
    }

    /**
     * Keeps references to the go-to-track, download, cancel and delete items so later updates can
     * toggle them; the share item is pinned to the toolbar with its icon.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoTrackItem = menu.findItem(R.id.goto_current_track);

        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (showShareItem) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Go-to-track shows when the service holds this playlist, the playlist has a current index,
     * and that index is not this page's track. Download items follow the same rules as
     * updateMenuItems, except that cancel also shows while the file is queued.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoTrackItem != null) {
            if (playlist == null || audioService == null) {
                gotoTrackItem.setVisible(false);
            } else {
                boolean isPlaylistActive = playlist.isSamePlaylist(audioService.getPlaylist());
                // After adoption in onServiceConnected, this reads the service's own playlist
                // object.
                int currentServiceTrack = playlist.getCurrentIndex();
                gotoTrackItem.setVisible(isPlaylistActive
                        && currentServiceTrack != -1
                        && currentServiceTrack != trackIndex);
            }
        }

        if (!downloadEnabled || audioCacheService == null || playlist == null) {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        } else {
            String filePath = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);
            boolean isDownloadable = item != null && item.isRemote() && !audioCacheService.isDownloaded(filePath);
            if (downloadItem != null) {
                downloadItem.setVisible(isDownloadable && canDownload(filePath));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(filePath));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(item != null && item.isRemote() && audioCacheService.isDownloaded(getCurrentFile()));
            }

        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.preferences:
                Intent preferences = new Intent(this, PodcastPreferences.class);
                this.startActivity(preferences);

                return true;
            // Seeks the service to 0 and clears the stored position of the playlist's current
            // item, which may differ from this page's track. The bar is reset only when this page
            // shows the service's track.
            case R.id.rewind:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem item1 = playlist.getCurrentItem();
                        if (item1 != null)
                            audioCacheService.setProgress2(item1.uri, 0);
                    }
                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                    	seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }

                return true;
            // Stops through the STOP action, only while the service holds this playlist.
            case R.id.stop:
                if (isPlaylistActive()) {
                    Intent stop = new Intent("com.mivorio.dev341420.app413745.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(stop);
                }
                return true;
            // Share text has the form "Title (artist, album, date) uri". Missing parts are
            // left out, as is a date that does not parse. Without a playlist the activity title is
            // used instead.
            case R.id.share:
            String body = "";
            String title = getTitle().toString();

            if (playlist != null) {
            AudioItem item1 = playlist.getItem(trackIndex);
                if (item1 != null) {
                    String name = item1.title;
                    String artist = item1.artist;
                    String album = item1.album;
					String date = item1.date;
                    boolean hasArtist = artist != null && artist.length() > 0;
                    boolean hasAlbum = album != null && album.length() > 0;
                    boolean hasDate = date != null && date.length() > 0;
                    // Example: title "Ep 1", artist "A", no album or date, uri "u" gives "Ep 1 (A)
                    // u". With only a date, the formatted date follows the opening parenthesis
                    // with no comma.
                    if (hasArtist || hasAlbum || hasDate)
                    {
                    	name += " (";
                            if (hasArtist) {
                            	name += artist;

                                if(hasAlbum) name += ", " + album;
                                if(hasDate) {
                                    Date d = DateParser.parse(date);
                                    if (d != null) name += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            } else if (hasAlbum) {
                            	name += album;

                                if(hasDate) {
                                    Date d = DateParser.parse(date);
                                    if (d != null) name += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            } else if (hasDate) {
                                Date d = DateParser.parse(date);
                                if (d != null) name += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                            }

                        name += ")";
                    }
					name += " ";
                    name += item1.uri;

                        body = name;
                }
                title = body;
            }

            // Plain-text ACTION_SEND whose text is title wrapped in the listening_to string.
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_TEXT, this.getString(R.string.listening_to, title));

            this.startActivity(share);
            return true;
            // Jumps this page to the playlist's current track, or shows a toast when there is no
            // playlist or no current track.
            case R.id.goto_current_track:
                if (playlist == null) {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return true;
                }
                int currentServiceTrack = playlist.getCurrentIndex();
                if (currentServiceTrack != -1) {
                    loadTrack(currentServiceTrack);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                return true;
            // Deletes through the bound cache service when there is one, otherwise sends the
            // DELETE action with the file as FROM_URI.
            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteCache(getCurrentFile());
                } else {
                    Intent delete = new Intent("com.mivorio.dev341420.app413745.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    delete.putExtra("com.mivorio.dev341420.app413745.extra.FROM_URI", getCurrentFile());
                    startService(delete);
                }
                return true;
            // Downloads without autoplay, directly or through the DOWNLOAD action when the cache
            // service is unbound.
            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.downloadWithAutoplay(getCurrentFile(), false);
                } else {
                    Intent download = new Intent(
                            "com.mivorio.dev341420.app413745.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    download.putExtra("com.mivorio.dev341420.app413745.extra.FROM_URI", getCurrentFile());
                    download.putExtra("com.mivorio.dev341420.app413745.extra.AUTOPLAY", false);
                    startService(download);
                }
                return true;
            // Cancels only through a bound cache service; without one the item does nothing.
            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }

    /**
     * Builds the long-press menu from the track's cache and playback state. The ids are 11
     * download-and-play, 12 download, 13 cancel, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind
     * and 19 delete, as handled in onContextItemSelected.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) {
            return;
        }

        // Build internal context menu
        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Without the cache service or a playlist, the menu holds only its title.
        if (audioCacheService == null || playlist == null) {
            return;
        }
        String filePath = getCurrentFile();

        AudioItem item = playlist.getItem(this.trackIndex);
        // Local items, or remote ones already cached, get playback items only: play unless this
        // track is playing, pause while it plays, stop while it plays or is paused. With no
        // service, isPlayingCurrentTrack is false, so only play is added and audioService is not
        // dereferenced.
        if (item == null || !item.isRemote() || audioCacheService.isDownloaded(filePath)) {
            if (audioService == null) {
                if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
            } else {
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
        } else {
            // Remote and not cached: download-and-play and download appear when allowed, cancel
            // while queued or downloading, and stream unless the file is in one of the states
            // listed below.
            if (downloadEnabled && canDownload(filePath)) {
                addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                addMenuItem(menu, 12, R.string.audio_context_menu_download);
            }
            if (isQueuedOrDownloading(filePath)) {
                addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
            }

            // these states cannot be streamed
            CacheState status = getCacheState(filePath);
            if (status != CacheState.STREAMING
                    && status != CacheState.DOWNLOADING
                    && status != CacheState.DOWNLOADED
                    && status != CacheState.PLAYING
                    && status != CacheState.PAUSED)
            {
                addMenuItem(menu, 14, R.string.audio_context_menu_stream);
            }
            // isPlayingCurrentTrack is checked first, so audioService.isPlaying is reached only
            // with a bound service.
            if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                addMenuItem(menu, 16, R.string.audio_context_menu_pause);
            }
            if (isPlayingCurrentTrack()
                    && (audioService.isPlaying() || audioService.isPaused()))
            {
                addMenuItem(menu, 17, R.string.audio_context_menu_stop);
            }

        }
        // Rewind appears whenever the bar is past 0, and delete whenever the file is cached,
        // whatever branch ran above.
        if (seekBar != null && seekBar.getProgress() > 0) {
            addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
        }

        if (audioCacheService.isDownloaded(getCurrentFile())) {
            addMenuItem(menu, 19, R.string.audio_context_menu_delete);
        }
    }

    /**
     * Ids match those added in onCreateContextMenu. Download-and-play, stream and play break out
     * of the switch and return true after the analytics title lookup; the others return directly.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case 16:
                if (isPlayingCurrentTrack()) {
                    pausePlayback();
                }
                return true;
            case 17:
                if (isPlaylistActive()) {
                    Intent stop = new Intent("com.mivorio.dev341420.app413745.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(stop);
                }
                return true;
            case 18:
                // Same as the rewind menu option: seek to 0, clear the stored position of the
                // playlist's current item, and reset the bar only on the service's track.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);

                    if (audioCacheService != null && playlist != null) {
                        AudioItem item1 = playlist.getCurrentItem();
                        if (item1 != null)
                            audioCacheService.setProgress2(item1.uri, 0);
                    }
                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                }
                return true;
            case 19:
                if (audioCacheService != null) {
                    audioCacheService.deleteCache(getCurrentFile());
                } else {
                    Intent delete = new Intent("com.mivorio.dev341420.app413745.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    delete.putExtra("com.mivorio.dev341420.app413745.extra.FROM_URI", getCurrentFile());
                    startService(delete);
                }
                return true;
            case 11:
                if (playlist == null) {
                    return true;
                }
                AudioItem item1 = playlist.getItem(trackIndex);
                if (item1 == null) {
                    return true;
                }
                // The PendingIntent for playing this track becomes the autoplay target. It gets a
                // request code from RequestCodes.next(), and a distinct request code keeps it from
                // matching an earlier PendingIntent with an equal intent.
                int remoteReqCode = RequestCodes.next();
                PendingIntent playOrCancelPI = Podcast20796.getPlayPendingIntent(this,
                        playlist, trackIndex, item1.title, remoteReqCode);
                if (audioCacheService != null) {
                    audioCacheService
                            .startDownload(getCurrentFile(),
                                    false,
                                    true,
                                    playOrCancelPI);
                } else {
                    Intent download = new Intent(
                            "com.mivorio.dev341420.app413745.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    download.putExtra("com.mivorio.dev341420.app413745.extra.FROM_URI", getCurrentFile());
                    download.putExtra("com.mivorio.dev341420.app413745.extra.AUTOPLAY", true);
                    download.putExtra("com.mivorio.dev341420.app413745.extra.AUTOPLAY_INTENT", playOrCancelPI);
                    startService(download);
                }
                break;
            case 12:
                if (audioCacheService != null) {
                    audioCacheService.downloadWithAutoplay(getCurrentFile(), false);
                } else {
                    Intent download = new Intent(
                            "com.mivorio.dev341420.app413745.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    download.putExtra("com.mivorio.dev341420.app413745.extra.FROM_URI", getCurrentFile());
                    download.putExtra("com.mivorio.dev341420.app413745.extra.AUTOPLAY", false);
                    startService(download);
                }
                return true;
            case 13:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;
            // Stream always uses STREAM mode, while play uses the preferred mode.
            case 14:
                playWithMode(PlayerType.STREAM);
                break;
            case 15:
                playWithMode(playbackSource);
                break;
            default:
                return super.onContextItemSelected(item);
        }
        String tracker = getActivityTitleForAnalytics();
        return true;
    }

    @Override
    public void onNewIntent(Intent intent) {
        // setIntent makes later getIntent calls, as in onStart, see this intent. The manager's
        // playlist replaces ours only when it is non-null, and a TRACK_INDEX of -1 loads nothing.
        if (intent != null) {
            setIntent(intent);
            Playlist p = Podcast20796_PlaylistManager.getCurrentPlaylist();
            if (p != null) {
                playlist = p;
            }

            int index = intent.getIntExtra("TRACK_INDEX", -1);
            if (index != -1) {
                loadTrack(index);
            }
        }
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();

    }

    /**
     * Asks for a cache save, passing the service even if it is null. Both services are unbound and
     * their flags cleared, so onStart binds afresh. The receivers are unregistered and cleared,
     * and the status and seek bar views are dropped so they are looked up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        AudioCacheService.requestSave(this, audioCacheService);

        if (audioServiceBound) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBindRequested = false;
            audioService = null;
        }

        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }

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

        statusText = null;
        seekBar = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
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
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Podcast20796_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);

    }

    /**
     * trackIndex is saved under "Track", which onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putInt("Track", trackIndex);

    }

    /**
     * Reloads the content ad into the same layout that onCreate used.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, adLayout);
    }

    /**
     * Created on the activity's main thread; the only use is the delayed status restore after a
     * delete.
     */
    private final Handler handler = new Handler();

    /**
     * Same rule as onPrepareOptionsMenu, but it also needs trackIndex to be set, and it rebuilds
     * the menu only when the visibility changes.
     */
    private void updateGotoTrackItem() {
        if (gotoTrackItem != null) {
            boolean showItem = gotoTrackItem.isVisible();
            boolean shouldShowItem = audioService != null
                    && trackIndex != -1
                    && isPlaylistActive()
                    && !isOnCurrentTrack();

            if (showItem != shouldShowItem) {
                gotoTrackItem.setVisible(shouldShowItem);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Compares with the playlist's current index rather than the service's currentTrackIndex; with
     * no playlist it is false.
     */
    private boolean isOnCurrentTrack() {
        if (playlist != null) {
            return playlist.getCurrentIndex() == trackIndex;
        }
        return false;
    }
}
