/*
 * Shows one episode of a podcast playlist and lets the user play, pause, rewind, stream, download,
 * delete and share it. onStart takes the playlist from Podcast37936_PlaylistManager and loads the
 * episode through loadTrack, using the saved index or the TRACK_INDEX extra. It also binds
 * AudioService and AudioCacheService and registers three local broadcast receivers, all of which
 * onStop releases. Play, pause and stop are sent as intents to AudioService and rewind calls it
 * directly; download and delete use the bound AudioCacheService or fall back to a startService
 * intent when it is not bound. Service broadcasts are matched against the shown episode's uri from
 * getCurrentFile and then drive the status text, seek bar, play/pause buttons and menu visibility,
 * with playlist, trackIndex, the two service references and their bound/requested flags as the
 * state every method reads.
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

public class Podcast37936_Episode extends MivorioActivity {
    /**
     * Ids for the items onCreateContextMenu adds through addMenuItem. onContextItemSelected
     * switches on the same values, and any id outside 11 to 19 falls through to
     * super.onContextItemSelected.
     */
    private static final int AUDIO_CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int AUDIO_CONTEXT_MENU_DOWNLOAD = 12;
    private static final int AUDIO_CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int AUDIO_CONTEXT_MENU_STREAM = 14;
    private static final int AUDIO_CONTEXT_MENU_PLAY = 15;
    private static final int AUDIO_CONTEXT_MENU_PAUSE = 16;
    private static final int AUDIO_CONTEXT_MENU_STOP = 17;
    private static final int AUDIO_CONTEXT_MENU_REWIND = 18;
    private static final int AUDIO_CONTEXT_MENU_DELETE = 19;

    /**
     * Gates the download entries in the context menu and the options menu. Nothing in this class
     * reassigns it, and being static it is shared by every instance of this screen.
     */
    private static boolean downloadAllowed = true;

    /**
     * Resolved once in onCreate while still -1, then read only by loadTrack to build a screen
     * name.
     */
    int activityId = -1;
    /**
     * Index of the shown episode in playlist, -1 before any episode is loaded. Besides the restore
     * in onCreate, only loadTrack assigns it, and only after getItem returned an item;
     * getCurrentFile, the menus and every broadcast filter key off it.
     */
    private int trackIndex = -1;
    /**
     * When true the share item is forced into the toolbar with its icon; when false
     * onCreateOptionsMenu removes it.
     */
    private boolean showShareAction = true;

    private Playlist playlist;
    /**
     * Used by the DELETED branch of AudioCacheServiceReceiver to restore the status text 4500 ms
     * after the deleted message.
     */
    private final Handler handler = new Handler();

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast37936_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Mode for the play button and the context PLAY item; onStart replaces the STREAM default with
     * PodcastPreferences.getDefaultPlayMode. playEpisode only tells STREAM apart from other modes
     * for a remote item that is not downloaded yet.
     */
    private PlayerType playMode = PlayerType.STREAM;
    /**
     * Tint for the play/pause icons and the five text views. applyToolbarColor overwrites it, and
     * it keeps this initial value when no toolbar theme resolves.
     */
    private int textColor = 0xdfffffff;

    /**
     * Shared by all instances; isParentReachable asks it with the key "material".
     */
    private static ParentChecker parentHelper = new ParentChecker();
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers the three receivers through it; onStop
        // unregisters through the same instance.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast37936_activity_title);

        // The episode_controls layout replaces the stub, and NO_ID lets the inflated root keep the
        // id from its own layout.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View v = stub.inflate();
            if (v == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause buttons and the buttons container are looked up lazily, wired to the
        // shared click listeners and registered for the context menu, so a long press opens the
        // menu built in onCreateContextMenu. setPlayPauseVisibility later switches the container's
        // click listener between play and pause.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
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
            activityId = ResourceUtil.getActivityId(this, "com.mivorio.dev341420.app413745.Podcast37936");
        }

        // Restores the index saved by onSaveInstanceState. Loading waits for a playlist; when
        // there is none yet, onStart loads the episode because trackIndex is no longer -1.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }

        // With a playlist but no restored index, the TRACK_INDEX extra (default -1) picks the
        // episode; loadTrack returns without change when getItem yields no item for it.
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int currentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast37936_PlaylistManager.getLoadedPlaylist();
                loadTrack(currentTrackIndex);
            }
        }

        // onDelayedAdLoad repeats this same load into contentAdLayout.
        final LinearLayout adView = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, adView);

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 tells applyToolbarColor to take the tint from the toolbar theme; onToolbarSwatchReady
        // may replace it later.
        applyToolbarColor(-1);
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        // A bgColor of -1 means no swatch color, so only the tint is applied. Otherwise the color
        // is kept in toolbarColor and painted on the controls bar and the episode header.
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout view = (LinearLayout) findViewById(R.id.music_controls);
            if (view != null) {
                view.setBackgroundColor(toolbarColor);
            }
            view = (LinearLayout) findViewById(R.id.episode_header);
            if (view != null) {
                view.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(textColor);
    }

    /**
     * The argument is a tint, despite its name. -1 resolves the theme's toolbar_theme attribute
     * and takes its primary color; if that attribute resolves to 0, textColor stays as it was,
     * e.g. the initial value on the first call from onCreate. The tint is then applied as an
     * SRC_IN filter to the play and pause icons and as the text color of the time, status, track
     * and date views.
     */
    private void applyToolbarColor(int bgColor) {
        if (bgColor == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Context themeId = ThemeUtils.wrapTheme(this, toolbarTheme);
                bgColor = ThemeUtils.getPrimaryColor(themeId);
                this.textColor = bgColor;
            }
        } else {
            this.textColor = bgColor;
        }
        ImageView view = (ImageView)findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        textView = (TextView)findViewById(R.id.status_text);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        textView = (TextView)findViewById(R.id.track_text);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        textView = (TextView)findViewById(R.id.date_text);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
    }

    /**
     * Shared by play, pause and the buttons container. Without the cache service or a playlist
     * only the header is set. For a remote episode not yet downloaded it offers download, cancel,
     * stream, pause and stop as their conditions allow, otherwise play, pause and stop; rewind and
     * delete are checked for both cases at the end.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (cacheService == null || playlist == null) {
            return;
        }

        // item is null when trackIndex does not resolve, and then the else branch runs.
        AudioItem item = playlist.getItem(trackIndex);
        if (item != null && item.isRemote() && !cacheService.isDownloaded(getCurrentFile())) {
            // Download entries need downloadAllowed and a cache state other than QUEUED,
            // DOWNLOADING, DOWNLOADED or PLAYING, as checked by isDownloadable.
            if (downloadAllowed && isDownloadable(getCurrentFile())) {
                addMenuItem(menu, AUDIO_CONTEXT_MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                addMenuItem(menu, AUDIO_CONTEXT_MENU_DOWNLOAD, R.string.audio_context_menu_download);
            }
            if (isQueuedOrDownloading(getCurrentFile())) {
                addMenuItem(menu, AUDIO_CONTEXT_MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
            }
            // Streaming is offered only when the cache state is none of STREAMING, DOWNLOADING,
            // DOWNLOADED, PLAYING or PAUSED; a QUEUED item, for example, can still be streamed
            // while it waits.
            String file = getCurrentFile();
            boolean canPlay = true;
            if (cacheService != null) {
                CacheItem.CacheState state = cacheService.getStatus(file);
                canPlay = (state != CacheItem.CacheState.STREAMING && state != CacheItem.CacheState.DOWNLOADING
                        && state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING && state != CacheItem.CacheState.PAUSED);
            }
            if (canPlay) {
                addMenuItem(menu, AUDIO_CONTEXT_MENU_STREAM, R.string.audio_context_menu_stream);
            }

            // isCurrentTrackPlaying only says the service holds this playlist at this index;
            // isPlaying and isPaused add the actual state, so pause needs playing and stop accepts
            // playing or paused.
            if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                addMenuItem(menu, AUDIO_CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
            }
            if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItem(menu, AUDIO_CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
            }
        } else {
            if (audioService == null) {
                //add a play menu item
                if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                    addMenuItem(menu, AUDIO_CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
                }
            } else {
                //add a play menu item
                if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                    // Play is hidden only while this track is the one the service is actively
                    // playing.
                    addMenuItem(menu, AUDIO_CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
                }
                if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                    addMenuItem(menu, AUDIO_CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, AUDIO_CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
                }
            }
        }

        // Rewind appears once the seek bar is past 0, e.g. at progress 1 but not at 0.
        if (seekBar != null && seekBar.getProgress() > 0) {
            addMenuItem(menu, AUDIO_CONTEXT_MENU_REWIND, R.string.audio_context_menu_rewind);
        }

        // Delete is added in either branch whenever the cache holds the downloaded file.
        if (cacheService.isDownloaded(getCurrentFile())) {
            addMenuItem(menu, AUDIO_CONTEXT_MENU_DELETE, R.string.audio_context_menu_delete);
        }
    }

    /**
     * The findItem check turns a second add for the same id into a no-op, so one id never appears
     * twice.
     */
    private static void addMenuItem(ContextMenu menu, int id, int title) {
        if (menu.findItem(id) == null) {
            menu.add(Menu.NONE, id, 0, title);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // PLAY and STREAM break out of the switch and reach the final return true. The other
        // handled ids return directly, and unknown ids go to the superclass.
        int itemId = item.getItemId();
        switch (itemId) {
            case AUDIO_CONTEXT_MENU_PLAY:
                //Start playing
                playEpisode(playMode);
                break;

            // STREAM ignores playMode, so a remote item that is not downloaded is streamed rather
            // than downloaded.
            case AUDIO_CONTEXT_MENU_STREAM:
                //Start streaming
                playEpisode(PlayerType.STREAM);
                break;

            // pausePlayback repeats the current-track check itself and also marks the cache status
            // PAUSED.
            case AUDIO_CONTEXT_MENU_PAUSE:
                //pause
                if (isCurrentTrackPlaying()) {
                    pausePlayback();
                }
                return true;

            // Stop is sent only when the service holds this playlist, even if it is on another
            // track of it.
            case AUDIO_CONTEXT_MENU_STOP:
                //stop
                if (isPlaylistActive()) {
                    Intent stopIntent = new Intent("com.mivorio.dev341420.app413745.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;

            // Seeks the service to 0 and clears the stored progress of playlist.getCurrentItem(),
            // which can differ from the shown track. The bar and time text are reset only when the
            // shown track is the service's.
            case AUDIO_CONTEXT_MENU_REWIND:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem rewindItem = playlist.getCurrentItem();
                        if (rewindItem != null) {
                            cacheService.setProgress2(rewindItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;

            // With the cache service bound it deletes directly; otherwise a DELETE intent carrying
            // the uri in FROM_URI starts the service, which is not bound here.
            case AUDIO_CONTEXT_MENU_DELETE: {
                if (cacheService != null) {
                    cacheService.deleteCache(getCurrentFile());
                } else {
                    final Intent intent = new Intent("com.mivorio.dev341420.app413745.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev341420.app413745.extra.FROM_URI", getCurrentFile());

                    startService(intent);
                }
                return true;
            }

            // Plain download with autoplay false; the unbound fallback passes the same flag as the
            // AUTOPLAY extra.
            case AUDIO_CONTEXT_MENU_DOWNLOAD:
                //Start download
                if (cacheService != null) {
                    cacheService.downloadWithAutoplay(getCurrentFile(), false);
                } else {
                    final Intent intent = new Intent("com.mivorio.dev341420.app413745.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev341420.app413745.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev341420.app413745.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            // A request code from RequestCodes.next goes with the play PendingIntent; Android
            // treats PendingIntents that differ only in extras as the same one unless their
            // request codes differ. The intent is handed to the cache service, or in the unbound
            // case put in AUTOPLAY_INTENT with AUTOPLAY true. Without a playlist or item nothing
            // is sent.
            case AUDIO_CONTEXT_MENU_DOWNLOAD_AND_PLAY: {
                if (playlist != null) {
                    AudioItem autoPlayItem = playlist.getItem(trackIndex);
                    if (autoPlayItem != null) {
                        int requestCode = RequestCodes.next();
                        String name = autoPlayItem.title;

                        final PendingIntent pendingIntent = Podcast37936.buildPlayPendingIntent(this,
                                playlist, trackIndex, name, requestCode);
                        if (cacheService != null) {
                            cacheService.startDownload(getCurrentFile(), false, true, pendingIntent);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev341420.app413745.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev341420.app413745.extra.FROM_URI", getCurrentFile());
                            intent.putExtra("com.mivorio.dev341420.app413745.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev341420.app413745.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(intent);
                        }
                        break;
                    }
                }
                return true;
            }

            // Cancelling has no intent fallback: with the cache service unbound the item does
            // nothing.
            case AUDIO_CONTEXT_MENU_CANCEL_DOWNLOAD:
                //Cancel download
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFile());
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }

        getActivityTitleForAnalytics();

        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Read back under the same "Track" key in onCreate.
        super.onSaveInstanceState(outState);
        outState.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Steps run in this order: adopt the manager's playlist if none is held, load the episode from
     * trackIndex or the TRACK_INDEX extra, read the play mode, bind both services, register the
     * receivers, then look up the seek bar.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (playlist == null) {
            playlist = Podcast37936_PlaylistManager.getLoadedPlaylist();
        }

        if (playlist != null) {
            int currentTrackIndex = -1;
            if (trackIndex != -1) {
                currentTrackIndex = trackIndex;
                loadTrack(currentTrackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    currentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (currentTrackIndex != -1) {
                        loadTrack(currentTrackIndex);
                    }
                }
            }
        }

        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // audioBindRequested blocks a second bindService while the first connection is pending,
        // since audioServiceBound turns true only in onServiceConnected. PLAYER_TYPE 2 is the same
        // value playEpisode and the receivers use.
        if (!audioServiceBound && !audioBindRequested) {
            audioBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev341420.app413745.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev341420.app413745.extra.PLAYER_TYPE", 2);

            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started as well as bound, so it keeps running after onStop unbinds
        // it. When it is already bound, the same two cache files are selected again as in
        // cacheConnection.
        if (!cacheServiceBound && !cacheBindRequested) {
            cacheBindRequested = true;

            Intent intent = new Intent("com.mivorio.dev341420.app413745.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheServiceBound && cacheService != null) {
            cacheService.setActiveCache("audio_cache.dat");
            cacheService.loadAndMerge("Podcast37936_cache.dat");
        }

        // Each receiver is created and registered only while its field is null. onStop unregisters
        // and nulls it, so each onStart/onStop cycle registers it once.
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app413745.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev341420.app413745.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev341420.app413745.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev341420.app413745.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }

        if (cacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app413745.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev341420.app413745.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev341420.app413745.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev341420.app413745.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev341420.app413745.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev341420.app413745.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheServiceReceiver = new AudioCacheServiceReceiver();
            if (cacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(cacheServiceReceiver, filter);
            }
        }

        // audioService is still null here, as onStop cleared it and binding completes later, so
        // this call only looks the seek bar up; audioConnection calls updateSeekBar again once
        // connected.
        updateSeekBar();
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
    public void onStop() {
        super.onStop();

        // Saving runs before the unbind below clears cacheService.
        AudioCacheService.requestSave(this, cacheService);

        // Both the bound and the requested flag are reset so the next onStart binds again.
        if (audioServiceBound) {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioBindRequested = false;
            audioService = null;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (cacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }

        // Clearing seekBar also ends the progressUpdater chain, whose next run sees null and does
        // not repost. The views are looked up again on later use.
        statusText = null;
        seekBar = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Captured in onCreateOptionsMenu. onPrepareOptionsMenu, updateMenuItems and updateGotoItem
     * change their visibility, and each may be null before the menu exists.
     */
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);

        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // The share item is forced into the toolbar with its own icon, or removed when
        // showShareAction is false.
        if (showShareAction) {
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
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Go-to-current shows only when the service holds this playlist, that playlist has a
        // current index, and the index differs from the shown episode.
        if (gotoCurrentTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean playlistIsActive = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                gotoCurrentTrackItem.setVisible(playlistIsActive && currentIndex != -1 && currentIndex != trackIndex);
            } else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }
        // Without downloadAllowed, the cache service or a playlist, download, cancel and delete
        // are all hidden. Cancel here covers both the QUEUED and the DOWNLOADING state.
        if (downloadAllowed && cacheService != null && playlist != null) {
            String file = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);

            // Download and cancel require an item that is downloadable and not yet downloaded.
            // Delete requires a downloadable item that is already downloaded.
            boolean isDownloadable = (item != null && item.isRemote() && !cacheService.isDownloaded(file));

            if (downloadItem != null) {
                downloadItem.setVisible(isDownloadable && isDownloadable(file));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(file));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(item != null && item.isRemote() && cacheService.isDownloaded(getCurrentFile()));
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
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Download, delete, rewind and stop act as the matching context menu entries do.
            case R.id.download: {
                if (cacheService != null) {
                    cacheService.downloadWithAutoplay(getCurrentFile(), false);
                } else {
                    final Intent intent = new Intent("com.mivorio.dev341420.app413745.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev341420.app413745.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev341420.app413745.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            }

            case R.id.cancel_download: {
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFile());
                }
                return true;
            }

            case R.id.delete:
                if (cacheService != null) {
                    cacheService.deleteCache(getCurrentFile());
                } else {
                    final Intent intent = new Intent("com.mivorio.dev341420.app413745.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev341420.app413745.extra.FROM_URI", getCurrentFile());

                    startService(intent);
                }
                return true;

            case R.id.rewind:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem rewindItem = playlist.getCurrentItem();
                        if (rewindItem != null) {
                            cacheService.setProgress2(rewindItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;

            case R.id.stop:
                if (isPlaylistActive()) {
                    Intent intent = new Intent("com.mivorio.dev341420.app413745.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            // Jumps to the playlist's current index; a toast reports a missing current index or a
            // missing playlist.
            case R.id.goto_current_track: {
                int resId = 0;
                if (playlist != null) {
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        loadTrack(currentIndex);
                        return true;
                    }
                    resId = R.string.no_current_track;
                } else {
                    resId = R.string.error_no_playlist;
                }
                Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
                return true;
            }

            // Builds "title (author, source, date) uri", leaving out empty parts. For example,
            // title T with source S and a parseable date d gives "T (S, d) u", while title T with
            // only a date gives "T (d) u". Without a playlist the activity title is shared; the
            // text is wrapped by R.string.listening_to.
            case R.id.share: {
                String episode = "";
                String chorrust = getTitle().toString();
                String shareMessage = chorrust;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        episode = audioItem.title;
                        String author = audioItem.artist;
                        String source = audioItem.album;
                        String pubDate = audioItem.date;

                        boolean hasAuthor = (author != null && author.length() > 0);
                        boolean hasSource = (source != null && source.length() > 0);
                        boolean hasDate = (pubDate != null && pubDate.length() > 0);
                        if (hasAuthor || hasSource || hasDate) {
                            episode += " (";
                            if (hasAuthor) {
                                episode += author;
                                if (hasSource) {
                                    episode += ", " + source;
                                }
                                if (hasDate) {
                                    Date date = DateParser.parse(pubDate);
                                    if (date != null) {
                                        episode += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else {
                                if (hasSource) {
                                    episode += source;
                                    if (hasDate) {
                                        Date date = DateParser.parse(pubDate);
                                        if (date != null) {
                                            episode += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                        }
                                    }
                                }
                            }
                            // Only the date is known: it has not been added above
                            if (hasDate && !hasAuthor && !hasSource) {
                                Date date = DateParser.parse(pubDate);
                                if (date != null) {
                                    episode += DateUtils.formatDateTime(this, date.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            episode += ")";
                        }
                        episode+= " ";
                        episode += audioItem.uri;
                    }
                    shareMessage = episode;
                }

                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareMessage));
                startActivity(share);
                return true;
            }

            case R.id.preferences: {
                Intent prefsIntent = new Intent(this, PodcastPreferences.class);
                startActivity(prefsIntent);
                return true;
            }

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Replaces the activity intent so later getIntent calls see it, swaps in the manager's
     * playlist when one is loaded, and shows TRACK_INDEX unless it is -1.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);

            Playlist playList = Podcast37936_PlaylistManager.getLoadedPlaylist();
            if (playList != null) {
                playlist = playList;
            }

            int currentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (currentTrackIndex != -1) {
                loadTrack(currentTrackIndex);
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        final LinearLayout adView = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, adView);
    }

    /**
     * Example: isPlaying true hides play, shows pause and makes a tap on the buttons container
     * pause; false does the reverse.
     */
    private void setPlayPauseVisibility(boolean isPlaying) {
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            buttonsView.setOnClickListener((isPlaying ? pauseClickListener : playClickListener));
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Two sources feed the bar. When the service is prepared on this exact track, its duration and
     * position are used and progressUpdater is scheduled if it is playing; otherwise the position
     * saved in the cache service for the item's uri is used, or 0. Nothing happens without both a
     * seek bar view and a bound audio service.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean isSamePlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
            // isCurrentItem needs the same playlist and the service's currentTrackIndex equal to
            // trackIndex; it is reused at the end for the play/pause buttons.
            boolean isCurrentItem = (isSamePlaylist && audioService.currentTrackIndex == trackIndex);
            if (audioService.isPrepared() && isCurrentItem) {
                seekBar.setMax(audioService.getDuration());
                int position = audioService.getPosition();
                if (position > 0) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatTime(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int totalTime = audioService.getDuration();
                if (totalTime > 0) {
                    setTotalTimeText(TimeFormatter.formatTime(totalTime));
                } else {
                    setTotalTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    // Starts the once-a-second refresh chain that progressUpdater keeps alive
                    // while playing.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                AudioItem item = null;
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                }
                if (cacheService != null && item != null) {
                    int progress = cacheService.getProgress(item.uri);
                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.formatTime(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                } else {
                    // Without cache data only the bar is reset and the time text keeps its value.
                    seekBar.setProgress(0);
                }
            }
            // Only user drags act. The service seeks only if it is on this track, while the time
            // text and the cache's saved progress for this uri are updated either way, so a later
            // play resumes from the dragged position through getSeekPosition.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        boolean isSamePlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
                        boolean isCurrentItem = (isSamePlaylist && audioService.currentTrackIndex == trackIndex);

                        if (isCurrentItem) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.formatTime(progress));
                        if (cacheService != null) {
                            cacheService.setProgress2(Podcast37936_Episode.this.getCurrentFile(), progress);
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
            boolean isPlaying = audioService.isPlaying();
            // Pause shows only when the service is playing this very track.
            setPlayPauseVisibility(isPlaying && isCurrentItem);
        }
    }

    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;

    /**
     * Looks the seek bar up again after onStop cleared the field.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    private AudioService audioService;
    private AudioCacheService cacheService;

    /**
     * Created and registered in onStart, unregistered and nulled in onStop.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver cacheServiceReceiver;

    /**
     * The bound flags turn true in the connection callbacks and the requested flags when
     * bindService is called, so onStart does not bind twice while a connection is pending. onStop
     * clears both.
     */
    private boolean audioServiceBound;
    private boolean cacheServiceBound;
    private boolean audioBindRequested;
    private boolean cacheBindRequested;

    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each tick flips currentTimeText between visible and invisible. startBlink and stopBlink
     * drive the timer, and a tick does nothing until the time view has been looked up.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Refreshes the seek bar once a second while the current track is playing
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            // The chain ends when the seek bar is cleared, the service is unbound, or playback is
            // not playing; in the paused case one last refresh still happens without a repost. A
            // position of 0 or below shows 0:00.
            if (seekBar != null && audioService != null
                    && (audioService.isPlaying() || audioService.isPaused())) {
                if (isCurrentTrackPlaying()) {
                    int position = audioService.getPosition();
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    private boolean blinkVisible;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusText;
    private ProgressBar downloadProgress;
    private SeekBar seekBar;

    private int toolbarColor;

    /**
     * The play button and, while stopped, the buttons container start playEpisode with the
     * preferred playMode.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            playEpisode(playMode);
            getActivityTitleForAnalytics();
        }
    }
    PlayClickListener playClickListener = new PlayClickListener();

    /**
     * Used by the pause button and, while playing, by the buttons container.
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            pausePlayback();
        }
    }
    PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * The time view is looked up once and cached; if the layout lacks it the text is dropped.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeText == null) {
            currentTimeText = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeText == null) {
            totalTimeText = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeText != null) {
            totalTimeText.setText(time);
        }
    }

    /**
     * STOPPED and READY clear the text; every other state shows its own label.
     */
    private void setStatusText(CacheItem.CacheState state) {
        if (statusText == null) {
            statusText = (TextView)findViewById(R.id.status_text);
        }

        if (statusText != null) {
            if (state == CacheItem.CacheState.STOPPED || state == CacheItem.CacheState.READY) {
                statusText.setText("");
            } else {
                statusText.setText(state.getLabel(this));
            }
        }
    }

    /**
     * Free text such as buffering, download progress or error messages, written to the same view
     * as setStatusText.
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
     * Starts only when currentTimeText is already known, i.e. after setCurrentTimeText ran once,
     * and makes the view visible as the timer starts.
     */
    private void startBlink() {
        if (blinkTimer != null && currentTimeText != null) {
            blinkTimer.start();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    private void stopBlink() {
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
    }

    /**
     * startService keeps the service running beyond the binding. A new bind is requested only when
     * none is active; otherwise the bar is refreshed at once, since no onServiceConnected will
     * follow.
     */
    private void startAndBindAudioService(Intent intent) {
        startService(intent);
        if (!audioServiceBound) {
            audioBindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * Brings the three download items in line with the cache state and invalidates the options
     * menu only if at least one visibility actually changed, so frequent calls from progress
     * broadcasts do not rebuild the menu each time. Invalidation reruns onPrepareOptionsMenu,
     * which recomputes the same items.
     */
    private void updateMenuItems() {
        boolean invalidate = false;

        if (cacheService != null && playlist != null) {
            String file = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);

            boolean isDownloadable = (item != null && item.isRemote() && !cacheService.isDownloaded(file));

            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                boolean visibilityChanged = visible != (isDownloadable && isDownloadable(file));
                if (visibilityChanged) {
                    invalidate = true;
                    downloadItem.setVisible(isDownloadable && isDownloadable(file));
                }
            }
            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                boolean visibilityChanged = visible != (isDownloadable && isDownloading(file));
                if (visibilityChanged) {
                    invalidate = true;
                    cancelDownloadItem.setVisible(isDownloadable && isDownloading(file));
                }
            }
            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                boolean visibilityChanged = visible != (item != null && item.isRemote() && cacheService.isDownloaded(getCurrentFile()));
                if (visibilityChanged) {
                    invalidate = true;
                    deleteItem.setVisible(item != null && item.isRemote() && cacheService.isDownloaded(getCurrentFile()));
                }
            }
        } else {
            // Without the cache service or a playlist, only items that are visible get hidden, so
            // an unchanged menu is not invalidated.
            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                if (visible) {
                    downloadItem.setVisible(false);
                    invalidate = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                if (visible) {
                    cancelDownloadItem.setVisible(false);
                    invalidate = true;
                }
            }
            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                if (visible) {
                    deleteItem.setVisible(false);
                    invalidate = true;
                }
            }
        }

        if (invalidate) {
            supportInvalidateOptionsMenu();
        }
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Only a saved position above 0 moves the bar; 0 leaves it where it was.
     */
    private void showCachedProgress(String fileUri) {
        if (cacheService == null) {
            return;
        }
        int pos = cacheService.getProgress(fileUri);
        if (pos > 0 && getSeekBar() != null) {
            seekBar.setProgress(pos);
            setCurrentTimeText(TimeFormatter.formatTime(pos));
        }
    }

    /**
     * True when the service holds this playlist, whatever track it is on.
     */
    private boolean isPlaylistActive() {
        return (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Compares with the playlist's own current index, not the service's currentTrackIndex.
     */
    private boolean isCurrentTrack() {
        return (playlist != null && playlist.getCurrentIndex() == trackIndex);
    }

    /**
     * True when the service holds this playlist at the shown index, whether playing, paused or
     * stopped; callers add isPlaying or isPaused when they need the state.
     */
    private boolean isCurrentTrackPlaying() {
        return (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.currentTrackIndex == trackIndex);
    }

    /**
     * Does nothing unless the service is on the shown track. The cache status is set to PAUSED
     * before the PAUSE intent is sent.
     */
    private void pausePlayback() {
        if (audioService == null || playlist == null) {
            return;
        }
        boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        boolean isCurrentItem = (isSamePlaylist && audioService.currentTrackIndex == trackIndex);
        if (!isCurrentItem) {
            return;
        }

        if (cacheService != null) {
            cacheService.setStatus(getCurrentFile(), CacheItem.CacheState.PAUSED);
        }

        Intent intent = new Intent("com.mivorio.dev341420.app413745.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
        startService(intent);
    }

    /**
     * Uri of the shown episode, or an empty string without a playlist or item. Receivers require a
     * non-empty uri before comparing, so broadcasts never match while nothing is loaded.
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
     * NONE counts as unknown: with cacheService null or reporting NONE the default is returned,
     * e.g. PLAYING while playing, but a DOWNLOADED state is shown as it is.
     */
    private CacheItem.CacheState resolveCacheStatus(String fileName, CacheItem.CacheState defaultState) {
        CacheItem.CacheState status = CacheItem.CacheState.NONE;
        if (cacheService != null) {
            status = cacheService.getStatus(fileName);
        }
        return status != CacheItem.CacheState.NONE ? status : defaultState;
    }

    /**
     * Empty or null names never match, even while getCurrentFile returns an empty string.
     */
    private boolean isCurrentFile(String fileName) {
        if (fileName == null || fileName.length() == 0) {
            return false;
        }
        return fileName.equals(getCurrentFile());
    }

    private void updateStatusFor(String fileName) {
        if (cacheService != null) {
            CacheItem.CacheState state = cacheService.getStatus(fileName);
            setStatusText(state);
        }
    }

    /**
     * False without the cache service. QUEUED, DOWNLOADING, DOWNLOADED and PLAYING rule out a new
     * download; any other state, NONE included, allows one.
     */
    private boolean isDownloadable(String fileName) {
        if (cacheService == null) {
            return false;
        }
        CacheItem.CacheState status = cacheService.getStatus(fileName);
        return (status != CacheItem.CacheState.QUEUED && status != CacheItem.CacheState.DOWNLOADING &&
                status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING);
    }

    private boolean isDownloading(String fileName) {
        if (cacheService == null) {
            return false;
        }
        CacheItem.CacheState status = cacheService.getStatus(fileName);
        return (status == CacheItem.CacheState.DOWNLOADING);
    }

    private boolean isQueuedOrDownloading(String fileName) {
        if (cacheService == null) {
            return false;
        }
        CacheItem.CacheState status = cacheService.getStatus(fileName);
        return (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING);
    }

    /**
     * The bar's position is the resume point that playEpisode sends as SEEK_TO; it is 0 when there
     * is no bar.
     */
    private int getSeekPosition() {
        int position = 0;
        if (getSeekBar() != null) {
            position = seekBar.getProgress();
        }
        return position;
    }

    private CacheItem.CacheState getCacheStatus(String fileName) {
        if (cacheService != null) {
            return cacheService.getStatus(fileName);
        }
        return CacheItem.CacheState.NONE;
    }

    /**
     * Returns early unless trackIndex is valid in the playlist. A bound service gets the playlist
     * first, so the TRACK_INDEX in the PLAY intent refers to it. Local files and assets play
     * directly; stream-only or non-remote items do nothing here; remote items play from the cache
     * when downloaded, are streamed in STREAM mode, or are downloaded with autoplay otherwise, and
     * without the cache service a toast appears instead.
     */
    private void playEpisode(PlayerType playerType) {
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setUseCache(true);
        }

        Intent intent;
        int seekToPos;

        AudioItem item = playlist.getItem(trackIndex);
        if (item == null) {
            return;
        }
        // Each PLAY intent carries the bar position as SEEK_TO, and the same position is stored as
        // cache progress for the uri.
        if (item.isLocalFile() || item.isAsset()) {
            //Play local file without caching
            intent = new Intent("com.mivorio.dev341420.app413745.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev341420.app413745.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.mivorio.dev341420.app413745.extra.PLAYER_TYPE", 2);
            seekToPos = getSeekPosition();
            intent.putExtra("com.mivorio.dev341420.app413745.extra.SEEK_TO", seekToPos);
            if (cacheService != null) {
                cacheService.setProgress2(item.uri, seekToPos);
            }
            setStatusText(CacheItem.CacheState.PLAYING);

            startAndBindAudioService(intent);
        } else if (item.isStream() || !item.isRemote()) {
            //Nothing to do for stream-only or non-downloadable items
        } else if (cacheService != null) {
            //Handle downloadable
            if (cacheService.isDownloaded(item.uri)) {
                //Play local file
                intent = new Intent("com.mivorio.dev341420.app413745.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                intent.putExtra("com.mivorio.dev341420.app413745.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev341420.app413745.extra.PLAYER_TYPE", 2);
                seekToPos = getSeekPosition();
                intent.putExtra("com.mivorio.dev341420.app413745.extra.SEEK_TO", seekToPos);

                cacheService.setProgress2(item.uri, seekToPos);
                // Status defaults to PLAYING for a downloaded file, but shows STREAMING when the
                // service is already streaming this same uri.
                boolean isSame = audioService != null && isCurrentFile(audioService.getCurrentItem().uri);
                CacheItem.CacheState status = CacheItem.CacheState.PLAYING;
                if (audioService != null && isSame) {
                    if (audioService.isStreaming()) {
                        status = CacheItem.CacheState.STREAMING;
                    }
                }
                setStatusText(status);
                startAndBindAudioService(intent);
            } else {
                //Stream or download
                if (playerType == PlayerType.STREAM) {
                    intent = new Intent("com.mivorio.dev341420.app413745.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev341420.app413745.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev341420.app413745.extra.PLAYER_TYPE", 2);
                    seekToPos = getSeekPosition();
                    intent.putExtra("com.mivorio.dev341420.app413745.extra.SEEK_TO", seekToPos);

                    cacheService.setProgress2(item.uri, seekToPos);
                    // The mirror case: STREAMING, unless the service is already playing this uri
                    // from a local file.
                    boolean isSame = audioService != null && isCurrentFile(audioService.getCurrentItem().uri);
                    CacheItem.CacheState status = CacheItem.CacheState.STREAMING;
                    if (audioService != null && isSame) {
                        if (audioService.isLocalPlayback()) {
                            status = CacheItem.CacheState.PLAYING;
                        }
                    }
                    setStatusText(status);
                    startAndBindAudioService(intent);
                } else if (isDownloadable(item.uri)) {
                    String uri = item.uri;
                    if (uri != null && uri.length() > 0) {
                        if (NetworkPolicy.isStorageAvailable()) {
                            seekToPos = getSeekPosition();

                            cacheService.setProgress2(item.uri, seekToPos);
                            boolean result = cacheService.downloadWithAutoplay(uri, true);
                            if (!result) {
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

    /**
     * Rejects an index getItem cannot resolve, leaving trackIndex and the screen unchanged.
     * Otherwise it fills the header texts, status, download bar and seek bar from the item and the
     * cache, then refreshes the menu items and the playback display.
     */
    private void loadTrack(int newTrackIndex) {
        if (playlist == null) {
            return;
        }
        AudioItem item = playlist.getItem(newTrackIndex);
        if (item == null) {
            return;
        }

        trackIndex = newTrackIndex;

        String title = item.title;
        String description = item.description;
        String pubDate = "";
        String artist = "";
        // A parseable date is shown relative to now at minute resolution with abbreviated month
        // and units; an unparseable one is shown as stored; a missing or empty one hides the date
        // view.
        if (item.date != null && item.date.length() > 0) {
            Date date = DateParser.parse(item.date);
            Date now = new Date();
            if (date != null) {
                pubDate = DateUtils.getRelativeTimeSpanString(date.getTime(),
                        now.getTime(),
                        DateUtils.MINUTE_IN_MILLIS,
                        DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE).toString();
            } else {
                pubDate = item.date;
            }
        }

        TextView titleText = (TextView)findViewById(R.id.title_text);
        if (titleText != null) {
            titleText.setText(title);
        }

        TextView trackText = (TextView)findViewById(R.id.track_text);
        String trackLabel = null;
        if (trackIndex != -1 && playlist != null) {
            // The counter is 1-based: trackIndex 0 in a 12-item playlist formats x_of_y with 1 and
            // 12.
            trackLabel = getString(R.string.x_of_y, (trackIndex + 1), playlist.size());
            if (trackText != null) {
                trackText.setText(trackLabel);
                trackText.setVisibility(View.VISIBLE);
            }
        } else {
            if (trackText != null) {
                trackText.setVisibility(View.GONE);
            }
        }

        TextView dateText = (TextView)findViewById(R.id.date_text);
        if (pubDate != null && pubDate.length() > 0) {
            if (dateText != null) {
                dateText.setText(pubDate);
                dateText.setVisibility(View.VISIBLE);
            }
        } else {
            if (dateText != null) {
                dateText.setVisibility(View.GONE);
            }
        }

        TextView descriptionText = (TextView)findViewById(R.id.description_text);
        if (descriptionText != null) {
            // A null description falls back to R.string.no_description; an empty one is shown
            // empty.
            if (description == null) {
                description = getString(R.string.no_description);
            }
            descriptionText.setText(description);
        }

        TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artistText = (TextView)findViewById(R.id.artist_text);
        if (artist.length() > 0) {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.VISIBLE);
            }
            if (artistText != null) {
                artistText.setText(artist);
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

        updateStatusFor(item.uri);
        CacheItem.CacheState status = getCacheStatus(item.uri);
        // The download bar stays up only while the item is DOWNLOADING, when progress broadcasts
        // keep updating it.
        if (status != CacheItem.CacheState.DOWNLOADING) {
            hideDownloadProgress();
        }
        showCachedProgress(item.uri);

        // The bar's max is duration times 1000, e.g. 90 gives 90000; updateSeekBar replaces it
        // with audioService.getDuration() when the service is on this track. With a duration of 0
        // the previous max stays.
        if (item.duration > 0) {
            setTotalTimeText(TimeFormatter.formatDuration(item.duration));
            if (getSeekBar() != null) {
                seekBar.setMax(item.duration * 1000);
            }
        }

        // Menus and the playback display are refreshed last, after trackIndex and the cache status
        // are set.
        updateGotoItem();

        updateMenuItems();
        updatePlaybackState();

        getActivityTitleForAnalytics();
        String screenName ="Podcast (" + ResourceUtil.getActivityName(this, activityId) + ")";
    }

    /**
     * Invalidates the menu only when visibility changes. Unlike onPrepareOptionsMenu it tests
     * isCurrentTrack, so it compares with the playlist's current index.
     */
    private void updateGotoItem() {
        if (gotoCurrentTrackItem != null) {
            boolean isVisible = gotoCurrentTrackItem.isVisible();
            boolean visible = false;
            if (audioService != null && trackIndex != -1 && isPlaylistActive() && !isCurrentTrack()) {
                visible = true;
            }
            if (isVisible != visible) {
                gotoCurrentTrackItem.setVisible(visible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Applies the state the service reports right now, in the same way STATE_CHANGED is handled,
     * and is called from loadTrack. Playing refreshes the bar and shows the cache status, paused
     * stops blinking, stopped resets the bar, and preparing shows buffering for a remote item not
     * yet downloaded.
     */
    private void updatePlaybackState() {
        if (audioService == null) {
            return;
        }
        setPlayPauseVisibility(audioService.isPlaying());

        AudioService.PlaybackState playbackState = audioService.getPlaybackState();

        if (playbackState == AudioService.PlaybackState.Playing) {
            updateSeekBar();
            startBlink();
            setStatusText(resolveCacheStatus(getCurrentFile(), CacheItem.CacheState.PLAYING));
        } else if (playbackState == AudioService.PlaybackState.Paused) {
            stopBlink();
            setStatusText(CacheItem.CacheState.PAUSED);
        } else if (playbackState == AudioService.PlaybackState.Stopped) {
            resetSeekBar();
            startBlink();
            setStatusText(resolveCacheStatus(getCurrentFile(), CacheItem.CacheState.STOPPED));
        } else if (playbackState == AudioService.PlaybackState.Preparing) {
            startBlink();
            AudioItem item = null;
            if (playlist != null) {
                item = playlist.getItem(trackIndex);
                if (item != null && item.isRemote()) {
                    if (cacheService == null || !cacheService.isDownloaded(item.uri)) {
                        setStatusMessage(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    /**
     * Resets the display only; the service position and the saved cache progress are untouched.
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
     * The binder is expected to be a ServiceBinder holding a reference to the service; a cleared
     * reference leaves audioServiceBound false.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            final ServiceBinder sb = ((ServiceBinder) binder);
            audioService = (AudioService) sb.serviceRef.get();

            if (audioService == null) {
                return;
            }
            audioServiceBound = true;
            updateSeekBar();

            // Reconciles playlists. An empty service gets this one; the same playlist is replaced
            // by the service's instance so both share one object; a different one is replaced only
            // when the service is not preparing, playing or paused.
            if (playlist != null) {
                Playlist service = audioService.getPlaylist();
                if (service == null || service.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else if (playlist.isSamePlaylist(service)) {
                    playlist = service;
                } else {
                    if (service.playbackState != AudioService.PlaybackState.Preparing &&
                            service.playbackState != AudioService.PlaybackState.Playing &&
                            service.playbackState != AudioService.PlaybackState.Paused) {
                        //Inactive
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }
                supportInvalidateOptionsMenu();

                // If the service is paused on this track's item, blinking stops.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex) {
                    if (audioService.playbackState == AudioService.PlaybackState.Paused) {
                        AudioItem item = playlist.getCurrentItem();
                        if (item != null) {
                            if (item.isSameAs(audioService.getCurrentItem())) {
                                stopBlink();
                            }
                        }
                    }
                }
            } else {
                // Without a playlist of its own, the screen adopts the service's playlist when its
                // player type is 2 and the playlist names this class, by className or by an id
                // contained in the class name, then shows its current track.
                Playlist service = audioService.getPlaylist();
                if (service != null && service.size() > 0) {
                    int playerType = audioService.getPlayerType();
                    if (playerType == 2) {
                        String className1 = Podcast37936_Episode.this.getClass().getName();
                        boolean isValidClass = className1.equals(service.className) || className1.contains(service.id);
                        if (isValidClass) {
                            playlist = service;
                            loadTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        public final void onServiceDisconnected(ComponentName className) {
            audioServiceBound = false;
            audioService = null;
        }
    };

    /**
     * Selects audio_cache.dat as the active cache and then loads and merges
     * Podcast37936_cache.dat, before any status is read. After that the shown item's status is
     * updated and its saved position shown, unless the audio service is on this track and
     * updateSeekBar owns the bar; the menu items are then refreshed.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            final ServiceBinder sb = ((ServiceBinder) binder);
            cacheService = (AudioCacheService) sb.serviceRef.get();

            cacheServiceBound = true;

            if (cacheService != null) {
                cacheService.setActiveCache("audio_cache.dat");
                cacheService.loadAndMerge("Podcast37936_cache.dat");

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        boolean isSamePlaylist = false;
                        updateStatusFor(item.uri);
                        if (audioService != null) {
                            isSamePlaylist = (playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
                        }
                        if (!isSamePlaylist) {
                            showCachedProgress(item.uri);
                        }
                    }
                    updateMenuItems();
                }
            }
        }

        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheService = null;
        }
    };

    /**
     * Follows file download events for the shown episode only.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev341420.app413745.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev341420.app413745.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Progress for any other uri is ignored.
                    if (!fromUri.equals(getCurrentFile())) return;

                    // With a known total, the text shows progress of total and the bar uses
                    // toProgressUnits values, hiding itself once prog reaches tot. With a total of
                    // 0 only the downloaded size is shown. Each progress event also refreshes the
                    // menu items.
                    long progress = intent.getLongExtra("com.mivorio.dev341420.app413745.extra.PROGRESS_BYTES", 0L);
                    long total = intent.getLongExtra("com.mivorio.dev341420.app413745.extra.TOTAL_BYTES", 0L);
                    if (total > 0) {
                        setStatusMessage(TimeFormatter.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));

                        int prog = TimeFormatter.toProgressUnits(progress);
                        int tot = TimeFormatter.toProgressUnits(total);

                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(tot);
                            downloadProgress.setProgress(prog);
                            downloadProgress.setVisibility((prog < tot) ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        setStatusMessage(TimeFormatter.formatProgress(context, progress, context.getString(R.string.downloading_x_bytesize)));
                    }

                    updateMenuItems();
                }
            } else if ("com.mivorio.dev341420.app413745.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev341420.app413745.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        setStatusText(CacheItem.CacheState.CANCELLED);
                        hideDownloadProgress();

                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev341420.app413745.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev341420.app413745.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        String errorMessage = intent.getStringExtra("com.mivorio.dev341420.app413745.extra.ERROR_MESSAGE");
                        // A non-empty ERROR_MESSAGE is shown through R.string.error_message;
                        // otherwise the generic ERROR label appears.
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

    }

    /**
     * Follows cache service events. Apart from LOADED, which checks the cache file name, every
     * branch acts only for the shown episode's uri.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Only the two cache files selected in onStart and cacheConnection trigger a menu
            // refresh.
            if ("com.mivorio.dev341420.app413745.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev341420.app413745.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals("audio_cache.dat") || filename.equals("Podcast37936_cache.dat")) {
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev341420.app413745.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev341420.app413745.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev341420.app413745.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev341420.app413745.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev341420.app413745.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        // Download done or already cached: the progress bar is hidden, the menu
                        // items are recomputed and DOWNLOADED is shown.
                        hideDownloadProgress();
                        updateMenuItems();
                        setStatusText(CacheItem.CacheState.DOWNLOADED);

                        // Records the service's position together with DOWNLOADED. Unless the
                        // service is on this track, the position is -1 and only the status is set.
                        if (cacheService != null && playlist != null) {
                            int progress = -1;
                            if (isCurrentTrackPlaying()) {
                                progress = audioService.getPosition();
                            }
                            if (progress != -1) {
                                cacheService.setProgressAndStatus(fromUri, progress, CacheItem.CacheState.DOWNLOADED);
                            } else {
                                cacheService.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev341420.app413745.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev341420.app413745.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        // The deleted message stays for 4500 ms. Then the status is restored as
                        // PLAYING or PAUSED from the audio service, or as the cache state, and the
                        // menus are refreshed.
                        setStatusMessage(context.getString(R.string.status_deleted));

                        if (handler != null) {
                            //Clear the message after a delay
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            setStatusText(CacheItem.CacheState.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            setStatusText(CacheItem.CacheState.PAUSED);
                                        } else if (cacheService != null) {
                                            setStatusText(cacheService.getStatus(getCurrentFile()));
                                        }
                                    } else if (cacheService != null) {
                                        setStatusText(cacheService.getStatus(getCurrentFile()));
                                    }
                                    updateMenuItems();
                                }
                            }, 4500);
                        }

                        Toast.makeText(Podcast37936_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev341420.app413745.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev341420.app413745.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        setStatusText(CacheItem.CacheState.CANCELLED);
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev341420.app413745.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev341420.app413745.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        String errorMessage = intent.getStringExtra("com.mivorio.dev341420.app413745.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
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
                        String statusName = intent.getStringExtra("com.mivorio.dev341420.app413745.extra.STATUS");
                        if (statusName != null) {
                            // STATUS must be the exact name of a CacheState constant, as valueOf
                            // requires.
                            CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusName);
                            setStatusText(status);
                            updateMenuItems();
                        }
                    }
                }
            }
        }
    }

    /**
     * Follows audio service events; position updates apply only to the shown file.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev341420.app413745.broadcast.POSITION_CHANGED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev341420.app413745.extra.FILE");
                // Positions go both to the bar and to the cache, so showCachedProgress and
                // updateSeekBar can restore them later.
                if (isCurrentFile(fileName)) {
                    int position = intent.getIntExtra("com.mivorio.dev341420.app413745.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    }
                    if (cacheService != null) {
                        cacheService.setProgress2(fileName, position);
                    }
                }
            } else if ("com.mivorio.dev341420.app413745.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.mivorio.dev341420.app413745.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev341420.app413745.extra.PLAYER_TYPE", 0);
                AudioItem item = intent.getParcelableExtra("com.mivorio.dev341420.app413745.extra.CURRENT_ITEM");

                // A state change counts for this screen only for player type 2, with the
                // playlist's current index at trackIndex and the broadcast item the same as that
                // current item.
                boolean isCurrentItem = false;
                if (playerType == 2 && playlist != null && item != null) {
                    if (playlist.getCurrentIndex() == trackIndex) {
                        if (item.isSameAs(playlist.getCurrentItem())) {
                            isCurrentItem = true;
                        }
                    }
                }
                if (isCurrentItem) {
                    // STATE must match a PlaybackState constant name exactly.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                    boolean isPlaying = (state == AudioService.PlaybackState.Playing);
                    setPlayPauseVisibility(isPlaying);
                    if (state == AudioService.PlaybackState.Playing) {
                        updateSeekBar();
                        startBlink();
                        CacheItem.CacheState status = resolveCacheStatus(getCurrentFile(), CacheItem.CacheState.PLAYING);
                        setStatusText(status);
                        updateGotoItem();
                    } else if (state == AudioService.PlaybackState.Paused) {
                        stopBlink();
                        setStatusText(CacheItem.CacheState.PAUSED);
                    } else if (state == AudioService.PlaybackState.Stopped) {
                        resetSeekBar();
                        startBlink();
                        CacheItem.CacheState status = resolveCacheStatus(getCurrentFile(), CacheItem.CacheState.STOPPED);
                        setStatusText(status);
                    } else if (state == AudioService.PlaybackState.Preparing) {
                        startBlink();
                        AudioItem itm = playlist.getItem(trackIndex);
                        if (itm != null && itm.isRemote()) {
                            if (cacheService == null || !cacheService.isDownloaded(itm.uri)) {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                } else {
                    // A state change for any other item resets this screen to a stopped look: bar
                    // at 0, play button shown, time blinking.
                    resetSeekBar();
                    setPlayPauseVisibility(false);
                    startBlink();
                }
            } else if ("com.mivorio.dev341420.app413745.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev341420.app413745.broadcast.TRACK_CHANGED".equals(action)) {
                // Follows the service to its new track of this playlist. loadTrack leaves the screen unchanged when
                // getItem finds no item at that index.
                int newTrackIndex = intent.getIntExtra("com.mivorio.dev341420.app413745.extra.TRACK_INDEX", -1);
                if (isPlaylistActive() && newTrackIndex != trackIndex) {
                    loadTrack(newTrackIndex);
                }
            } else if ("com.mivorio.dev341420.app413745.broadcast.ERROR".equals(action)) {
                // Errors show the ERROR label only while the audio service is bound.
                if (audioService != null) {
                    setStatusText(CacheItem.CacheState.ERROR);
                }
            }
        }
    }
}
