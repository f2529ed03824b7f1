/*
 * Lists a podcast's episodes in a RecyclerView and drives playback, downloads, track info and
 * ringtone setting through the audio, cache, playlist manager and ringtone services. onStart binds
 * AudioService and AudioCacheService and registers four local broadcast receivers, and onStop
 * unbinds both services and unregisters each receiver. The playlist is either built at once from
 * resource arrays or, when expandable, loaded or expanded by Podcast20796_PlaylistManager. The
 * manager's broadcasts swap in the new playlist, hand it to the service through syncWithService
 * and refresh the adapter. A CacheSyncTask brings each item's cache state in line with the files
 * on disk and the service's current track whenever a service connects or a cache file loads.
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

public class Podcast20796 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter2.AdapterHost, PlaylistAdapter2.AdapterDataListener {
	/**
	 * Ids for the old showDialog/removeDialog API. onCreateDialog builds each dialog once,
	 * onPrepareDialog fills it on every show, and for DIALOG_GETTING_TRACK_INFO it also starts the
	 * background fetch.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * The playlist manager loads and saves the expandable playlist under this name. getPlayIntent
	 * also puts it in the pending load intent it hands to the audio service.
	 */
	private static final String PLAYLIST_FILENAME = "Podcast20796_playlist.json";
	/**
	 * Stored on every playlist this activity builds through builder.className.
	 */
	private static final String TRACK_CLASS_NAME = "com.mivorio.dev341420.app413745.Podcast20796_Episode";
	/**
	 * The same four resource arrays feed fromResources for a fixed playlist and are sent as ids in
	 * the expand intent. Playlist.isExpandable reads only the types and files arrays.
	 */
	private static final int FILES_RES_ID = R.array.Podcast20796_track_files;
	private static final int TRACK_TITLES_RES_ID = R.array.Podcast20796_track_titles;
	private static final int TRACK_DESCRIPTIONS_RES_ID = R.array.Podcast20796_track_descriptions;
	private static final int TRACK_TYPES_RES_ID = R.array.Podcast20796_track_types;

	// Permission request codes, one per kind of sound to set
	private static final int REQUEST_SET_RINGTONE = 1;
	private static final int REQUEST_SET_NOTIFICATION = 2;
	private static final int REQUEST_SET_ALARM = 3;
	/**
	 * Activity result code for the system write-settings screen, handled in onActivityResult. The
	 * three codes above serve both as permission request codes and as the sound kind that
	 * onRequestPermissionsResult turns into a RingtoneManager type.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Written to audioService.playerType and to the PLAYER_TYPE extra each time this activity
	 * hands the service a playlist or a play intent.
	 */
	private static final int PLAYER_TYPE_PODCAST = 2;

	/**
	 * onServiceConnected and onStart make CACHE_FILENAME the active cache and merge
	 * CACHE_FILENAME_ALT into it. A LOADED broadcast for either name triggers a cache resync.
	 */
	private static final String CACHE_FILENAME = "audio_cache.dat";
	private static final String CACHE_FILENAME_ALT = "Podcast20796_cache.dat";
	/**
	 * Serves as the analytics activity type and, lowercased, as the event name "podcast_event".
	 */
	private static final String ACTION_TITLE = "Podcast";

	/**
	 * Context menu group ids. onCreateItemContextMenu adds them and onContextItemSelected switches on
	 * them.
	 */
	private static final int SECTION_SHARE = 4;
	/**
	 * Values 1, 2 and 3 are taken by the ringtone, notification and alarm cases in
	 * onContextItemSelected, so a new group id must avoid those values as well as these.
	 */
	private static final int SECTION_INFO = 6;
	private static final int SECTION_CACHING = 11;
	private static final int SECTION_CACHING_ALT = 12;
	private static final int SECTION_CACHING_CANCEL = 13;
	private static final int SECTION_STREAM = 14;
	private static final int SECTION_PLAY = 15;
	private static final int SECTION_PAUSE = 16;
	private static final int SECTION_STOP = 17;
	private static final int SECTION_RESTART = 18;
	private static final int SECTION_DELETE = 19;

	/**
	 * Static flag. When false, onCreateItemContextMenu leaves out both download entries, but it
	 * can still offer cancel, stream and the playback entries.
	 */
	private static boolean allowDownloadMenu = true;

	/**
	 * Shared by all instances and used only by isParentReachable.
	 */
	private static MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();

	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	/**
	 * cacheBound is set by cacheConnection. cacheBinding is set before bindService so a second
	 * onStart does not bind again while the first connection is pending. onStop clears both.
	 */
	private boolean cacheBound;
	private boolean cacheBinding;
	private AudioCacheService cacheService;
	private AudioCacheServiceReceiver cacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	private CacheSyncTask cacheSyncTask;
	private View infoView;
	/**
	 * Vertical scroll offset of the track info dialog. onSaveInstanceState captures it while the
	 * dialog shows, showTrackInfo resets it to 0, and onPrepareDialog scrolls back to it after
	 * setting the description.
	 */
	int infoScrollY;
	/**
	 * Text shown by the track info dialog. showTrackInfo fills these fields, and they are saved
	 * and restored so onPrepareDialog can refill the dialog after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. It is non-null only between choosing Info and the result
	 * or cancellation. When restored from saved state it makes onCreate treat the activity as
	 * fetching info.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running info fetch. onDestroy and cancelling the progress dialog cancel it, and
	 * showTrackInfo drops it once a result arrives.
	 */
	TrackInfoTask infoTask;
	/**
	 * isNewHtml compares a live stream's uri with this value. When they match, the stream stats
	 * download is skipped and empty stats are shown. It is saved under the key "LastBad7Html".
	 */
	volatile String lastBadHtml;
	/**
	 * True when the playlist goes through the playlist manager. It gates saving in onStop and
	 * reloading or re-expanding in onRestart.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayFirst;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * Set when the refresh spinner is requested before the menu's refresh item exists.
	 * onCreateOptionsMenu applies the spinner once it finds the item, and hideRefreshAction clears
	 * the flag.
	 */
	private boolean progressPending;
	/**
	 * Keeps the refresh item in the options menu. It is set for expandable playlists and saved
	 * across recreation.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheSource cachedItems;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView titleView;
	private int toolbarSwatch;
	private String statusText;
	/**
	 * Starts at -1 and is looked up once in onCreate. It names the activity in the fallback share
	 * text.
	 */
	int unknownTitleId = -1;
	/**
	 * pendingPermissionType and pendingTrackIndex carry the chosen sound kind and track across the
	 * permission dialog and the write-settings screen. -1 means nothing is pending, and each
	 * finishing path resets both to -1.
	 */
	private int pendingPermissionType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * onStart overwrites this default with PodcastPreferences.getDefaultPlayMode on every start.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * setRepeatMode creates one toast and reuses it, so quick repeat changes replace the text on
	 * screen instead of queueing new toasts.
	 */
	private Toast toast = null;
	private int lastKnownPosition = -536870913;
	private int lastKnownDuration = -536870913;
	/**
	 * serviceBound is set in onServiceConnected. serviceBinding is set just before bindService in
	 * onStart and startSmallPlayer. onStop clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuVisible = true;
	private boolean blinkState = false;
	/**
	 * Created while the activity is constructed on the main thread. showTrackInfo and the asset
	 * error path post through it so dialog work runs there even when a task callback calls them.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation recorded in onCreate, or -1 if no display was returned.
	 */
	private int rotation = -1;
	/**
	 * Track index from the "AutoPlayTrack" intent extra. The first of onServiceConnected or
	 * updateAdapter to have both playlist and service consumes it and resets it to -1, so it plays
	 * at most once.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Receives the bound AudioService. If the service already holds this playlist, the activity
	 * adopts the service's object; if the service is empty, it hands over its own. It then starts
	 * a cache sync and handles any pending auto-play.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The bound service must return a ServiceBinder. Any other binder type throws
			// ClassCastException here.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			isDebugLogging();

			if (playlist != null && audioService != null) {
				Playlist savedPlaylist = audioService.getPlaylist();
				// A missing or empty service playlist means the service gets this one. A non-empty
				// playlist that is a different one leaves both sides unchanged, so the service
				// keeps its own list.
				if (savedPlaylist != null && savedPlaylist.size() != 0) {
					// When the lists match, the field and the adapter take the service's object,
					// so rows show the live current index and playback state.
					if (playlist.isSamePlaylist(savedPlaylist)) {
						playlist = savedPlaylist;
						audioService.playerType = PLAYER_TYPE_PODCAST;
						audioService.setUseCache(isAutoPlay());
						isAutoPlay();
						PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
						if (adapter != null) adapter.setPlaylist(savedPlaylist);
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = PLAYER_TYPE_PODCAST;
					audioService.setUseCache(isAutoPlay());
				}
				isAutoPlay();
				startCacheSync();
				// autoPlayTrack wins over autoPlayFirst. Both are cleared after one start so a
				// later reconnect does not restart playback.
				if (autoPlayTrack >= 0) {
					startSmallPlayer(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					startSmallPlayer(0);
					autoPlayFirst = false;
				}
			}
			// Rebuilds the menu so onPrepareOptionsMenu can show goto_current_track now that the
			// service is known.
			supportInvalidateOptionsMenu();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * Receives the bound AudioCacheService, picks the cache files, lets the audio service use the
	 * cache when it plays this playlist, gives the adapter the cache source and resyncs.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			// The main cache file is selected first, then the activity's own file is merged into
			// it. onStart repeats the same pair when the service is already bound.
			cacheService.setActiveCache(CACHE_FILENAME);
			cacheService.loadAndMerge(CACHE_FILENAME_ALT);
			isAutoPlay();

			// The audio service is told to use the cache only when it is playing this playlist.
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
				audioService.setUseCache(true);
			}

			PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
			// The adapter reads each row's download state and saved progress from this source.
			if (adapter != null) adapter.setCacheSource(cacheService);

			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// The adapter's cache source is cleared here and in onStop so rows stop reading from a
			// service that is gone.
			cacheBound = false;
			cachedItems = null;
			isAutoPlay();
			PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
			if (adapter != null) adapter.setCacheSource((CacheSource) null);
		}
	};

	// Toggles the visibility of the current time text
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (timeCurrentView != null) {
				// The state is applied and then flipped, so successive ticks alternate between
				// visible and invisible. The view may still be null because only
				// setCurrentTimeText looks it up.
				if (blinkState) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkState = !blinkState;
			}
		}
	});

	/**
	 * Pushes the service's position to the seek bar and time text once. It reposts itself every
	 * 1000 ms only while the service reports playing, so it stops on its own after a pause or
	 * stop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService == null) return;
			if (seekBar != null) {
				int pos = audioService.getPosition();
				// -1 from getPosition means no position is known. The bar still gets -1 and the
				// text shows "0:00".
				if (pos != -1) {
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.formatTime(pos));
				} else {
					seekBar.setProgress(pos);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}
				return;
			}
			isDebugLogging();
		}
	};

	/**
	 * Wraps getPlayIntent in a service PendingIntent. Android matches PendingIntents by request
	 * code and intent filter, not extras, and flag 0 returns an existing match unchanged. Callers
	 * therefore pass RequestCodes.next() so each download carries its own track index.
	 */
	static PendingIntent getPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
		return PendingIntent.getService(context, requestCode, getPlayIntent(context, playlist, trackIndex, title), 0);
	}

	/**
	 * Builds a PLAY intent for AudioService with the track index, player type, playlist id when
	 * known, manager prefix, title and a nested PendingIntent. Sending that nested intent makes
	 * the playlist manager load PLAYLIST_FILENAME.
	 */
	private static Intent getPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
		Intent intent = new Intent("com.mivorio.dev341420.app413745.audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra("com.mivorio.dev341420.app413745.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("com.mivorio.dev341420.app413745.extra.PLAYER_TYPE", PLAYER_TYPE_PODCAST);
		if (playlist != null) {
			intent.putExtra("com.mivorio.dev341420.app413745.extra.PLAYLIST_ID", playlist.id);
		}
		intent.putExtra("com.mivorio.dev341420.app413745.extra.PLAYLIST_MANAGER_PREFIX", Podcast20796_PlaylistManager.getPrefix());
		// A null or empty title adds no TITLE extra at all.
		if (title != null && !title.isEmpty()) {
			intent.putExtra("com.mivorio.dev341420.app413745.extra.TITLE", title);
		}
		Intent loadIntent = Podcast20796_PlaylistManager.createLoadIntent(context, PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev341420.app413745.extra.PLAYLIST_LOAD_INTENT",
				PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
		return intent;
	}

	/**
	 * Looks up time_current on first use and keeps it. If the layout has no such view, the text is
	 * dropped.
	 */
	private void setCurrentTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) timeCurrentView.setText(text);
	}

	private static String getAnalyticsEvent() {
		return ACTION_TITLE.toLowerCase() + "_event";
	}

	private static boolean isDebugLogging() {
		return false;
	}

	private static boolean isStatusTextEnabled() {
		return false;
	}

	/**
	 * Fixed at true. The connection callbacks pass it to setUseCache, so the service gets cache
	 * use whenever it receives this playlist there.
	 */
	private static boolean isAutoPlay() {
		return true;
	}

	private static boolean isAutoUpdateEnabled() {
		return false;
	}

	/**
	 * Applied to every playlist that arrives from the playlist manager, replacing whatever repeat
	 * mode it carried.
	 */
	private static Playlist.RepeatMode getDefaultRepeatMode() {
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * Publishes a playlist built with only folder, modes and class name through
	 * setCurrentPlaylist, then starts the manager's EXPAND action with the resource ids. The
	 * refresh spinner stays until a PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING status hides
	 * it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev341420.app413745.Podcast20796.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Podcast20796_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.folder = "Podcast20796/podcast_playlist_11";
		builder.expandMode = Playlist.ExpandMode.MANUAL;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.className = TRACK_CLASS_NAME;
		Podcast20796_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.mivorio.dev341420.app413745.PlaylistManager.extra.FILES_RES_ID", FILES_RES_ID);
		intent.putExtra("com.mivorio.dev341420.app413745.PlaylistManager.extra.TITLES_RES_ID", TRACK_TITLES_RES_ID);
		intent.putExtra("com.mivorio.dev341420.app413745.PlaylistManager.extra.DESCRIPTIONS_RES_ID", TRACK_DESCRIPTIONS_RES_ID);
		intent.putExtra("com.mivorio.dev341420.app413745.PlaylistManager.extra.TRACK_TYPES_RES_ID", TRACK_TYPES_RES_ID);
		intent.putExtra("com.mivorio.dev341420.app413745.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// Asks the manager to write the expanded result to PLAYLIST_FILENAME itself. The
		// PLAYLIST_EXPANDED handler does not call savePlaylist.
		intent.putExtra("com.mivorio.dev341420.app413745.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		// Only records progressPending when the menu has not been created yet, and
		// onCreateOptionsMenu then shows the spinner.
		showRefreshAction();
	}

	/**
	 * Sets up the list, restores the track info, refresh and status state, then builds the
	 * playlist either directly from resources or through the playlist manager.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast20796_activity_title);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// Looked up only once per instance, since the field starts at -1.
		if (unknownTitleId == -1) unknownTitleId = ResourceUtil.getActivityId(this, getClass().getName());

		boolean gettingTrackInfo;
		// gettingTrackInfo becomes true when the info dialog was showing or a fetch was in
		// progress. It forces a max age of 0 for the playlist load below.
		if (savedInstanceState != null) {
			gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = gettingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) gettingTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) setStatusText(statusText);
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			gettingTrackInfo = false;
		}

		// autoPlayTrack is read on every create, including recreation with the same intent, and
		// defaults to -1.
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;

		// While the manager is already loading or expanding, nothing new starts here and the
		// result arrives through PlaylistManagerReceiver.
		if (!Podcast20796_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, TRACK_TYPES_RES_ID, FILES_RES_ID);
			if (playlistExpandable) {
				// Expandable playlists are loaded by the playlist manager service
				needRefreshAction = true;
				// Normally 24 * 60 * 60 * 1000 = 86,400,000 ms. While track info is showing or
				// being fetched, 0 is passed instead.
				long maxAge = !showingTrackInfo && !gettingTrackInfo ? 24 * 60 * 60 * 1000L : 0L;
				loadPlaylist(maxAge);
			} else {
				// A fixed playlist is built from the four resource arrays on the spot and shown at
				// once, with no manager or broadcast involved.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.folder = "Podcast20796/podcast_playlist_11";
				Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, FILES_RES_ID, TRACK_TITLES_RES_ID, TRACK_DESCRIPTIONS_RES_ID, TRACK_TYPES_RES_ID);
				trackBuilder.expandMode = Playlist.ExpandMode.MANUAL;
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
				trackBuilder.className = TRACK_CLASS_NAME;
				playlist = trackBuilder.build();
				updateAdapter();
			}
		} else {
			// Only a fresh start recomputes the expandable and refresh flags. After recreation the
			// saved values stand.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, TRACK_TYPES_RES_ID, FILES_RES_ID);
			}
			// Shows the spinner again, or marks it pending, when an expansion survived recreation.
			if (Podcast20796_PlaylistManager.isExpanding(this)) showRefreshAction();
		}
		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Applies the mode to the service and the playlist, stores its name under "REPEAT_MODE" in the
	 * SoundBoardActivity preferences file with a synchronous commit, and then toasts a non-null,
	 * non-empty message.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		if (audioService != null) audioService.setRepeatMode(mode);
		if (playlist != null) playlist.repeatMode = mode;

		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev341420.app413745.SoundBoardActivity", 0);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			if (toastMessage != null && toastMessage.length() > 0) {
				// Created once with empty text and reused. Each call only swaps the text and shows
				// it again.
				if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				if (toast != null) {
					toast.setText(toastMessage);
					toast.show();
				}
			}
		}
	}

	/**
	 * As written, this returns SEQUENTIAL. expandPlaylist, onCreate and the playlist receiver
	 * stamp the result on each playlist they build or receive.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

		if (shuffleMode == null) {
			// Checking the playlist first, then the service, then the default sequential play mode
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
	 * Handles the player buttons. Play hands this playlist to the service and starts its current
	 * index. Prev and next send service actions when the service plays this playlist, and
	 * otherwise only move the local index and redraw.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) return;
		int viewId = view.getId();
		if (viewId == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = PLAYER_TYPE_PODCAST;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// With no playlist, track 0 is requested.
				int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.mivorio.dev341420.app413745.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.mivorio.dev341420.app413745.extra.PLAYER_TYPE", PLAYER_TYPE_PODCAST);
				startService(intent);
				getAnalyticsEvent();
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
			// When the service is on another playlist, only the local current index moves, so the
			// highlighted row changes without touching playback.
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				// Change to previous track if possible
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (viewId == R.id.next) {
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				// Change to next track if possible
				if (playlist != null) {
					playlist.next(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (viewId == R.id.indicator_shuffle) {
			// Toggle shuffle mode
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				getString(R.string.audio_shuffle_is_on);
			} else {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				getString(R.string.audio_shuffle_is_off);
			}
		} else if (viewId == R.id.indicator_repeat) {
			// The switch maps OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS to OFF.
			// With the local fixed at OFF, a tap sets ONE_TRACK and toasts the
			// repeating-current-song text.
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
			default:
				break;
			}
		}
	}

	/**
	 * True only when both exist and the service's playlist is the same one. The receivers, the
	 * menus and onClick all gate on this.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * The item id carries the track index and the group id carries the action, as set by
	 * onCreateItemContextMenu. Handled groups return true, and others go to super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int trackIndex = item.getItemId();
		// An item without an id belongs to someone else, so it is passed on unchanged.
		if (trackIndex == -1) return super.onContextItemSelected(item);

		int group = item.getGroupId();

		switch (group) {
		// Each sound kind needs its allowed flag, which defaults to false. It then needs the
		// system write-settings grant on API 23 and up, and then the storage permission.
		case 1:
			if (ringtoneAllowed) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(REQUEST_SET_RINGTONE, trackIndex);
				} else {
					requestWriteSettings(REQUEST_SET_RINGTONE, trackIndex);
				}
			}
			break;

		case 2:
			if (notificationAllowed) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(REQUEST_SET_NOTIFICATION, trackIndex);
				} else {
					requestWriteSettings(REQUEST_SET_NOTIFICATION, trackIndex);
				}
			}
			break;

		case 3:
			if (alarmAllowed) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(REQUEST_SET_ALARM, trackIndex);
				} else {
					requestWriteSettings(REQUEST_SET_ALARM, trackIndex);
				}
			}
			break;

		case SECTION_SHARE:
			if (shareAllowed) {
				Intent shareIntent = null;
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						String share = describeItem(audioItem);
						// Falls back to the listening-to text with the activity's name when
						// describeItem yields nothing.
						if (share.length() == 0) share = getString(R.string.listening_to, ResourceUtil.getActivityName(this, unknownTitleId));
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, share);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (shareIntent != null) startActivity(shareIntent);
			}
			break;

		case SECTION_CACHING:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				// Only remote items that are not live streams can be downloaded. Other items do
				// nothing silently.
				if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
					// A fresh request code keeps this PendingIntent from being merged with an
					// earlier one for another track.
					int requestCode = RequestCodes.next();
					PendingIntent playIntent = getPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
					if (playIntent != null) {
						// A bound service is called directly. Otherwise the cache service is
						// started with a DOWNLOAD intent carrying the same uri and autoplay
						// intent.
						if (cacheService != null) {
							cacheService.startDownload(audioItem.uri, false, true, playIntent);
						} else {
							Intent intent = new Intent("com.mivorio.dev341420.app413745.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev341420.app413745.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.mivorio.dev341420.app413745.extra.AUTOPLAY", true);
							intent.putExtra("com.mivorio.dev341420.app413745.extra.AUTOPLAY_INTENT", playIntent);
							startService(intent);
						}
						getAnalyticsEvent();
						getActivityTitleForAnalytics();
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;

		// Same checks as above but downloads without autoplay, so no play intent is needed.
		case SECTION_CACHING_ALT:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
					if (cacheService != null) {
						cacheService.downloadWithAutoplay(audioItem.uri, false);
					} else {
						Intent intent = new Intent("com.mivorio.dev341420.app413745.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev341420.app413745.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.mivorio.dev341420.app413745.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
			}
			break;

		// Cancelling works only while the cache service is bound, with no intent fallback.
		case SECTION_CACHING_CANCEL:
			if (playlist != null && cacheService != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					cacheService.cancelDownload(audioItem.uri);
				}
			}
			break;

		// Stream and play share startSmallPlayer. The cache state decides which of the two labels
		// the menu showed.
		case SECTION_STREAM:
			startSmallPlayer(trackIndex);
			getAnalyticsEvent();
			getActivityTitleForAnalytics();
			break;

		case SECTION_PLAY:
			startSmallPlayer(trackIndex);
			getAnalyticsEvent();
			getActivityTitleForAnalytics();
			break;

		case SECTION_PAUSE:
			if (audioService != null && playlist != null) {
				// Pause and stop act only when this row is the service's current track of this
				// playlist. Cache use is turned on before the action is sent.
				boolean isThisTrackPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
				if (isThisTrackPlaying) {
					audioService.playerType = PLAYER_TYPE_PODCAST;
					audioService.setUseCache(true);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			break;

		case SECTION_STOP:
			if (audioService != null && playlist != null) {
				boolean isThisTrackPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
				if (isThisTrackPlaying) {
					audioService.playerType = PLAYER_TYPE_PODCAST;
					audioService.setUseCache(true);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			break;

		case SECTION_RESTART:
			// On the playing track, restart seeks the service to 0 and clears saved progress. On
			// any other track it only clears saved progress, which needs the cache service. Either
			// way the rows are redrawn to show the zero progress.
			boolean needUpdate = false;
			if (audioService != null && playlist != null) {
				boolean playingThisTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
				if (playingThisTrack) {
					audioService.playerType = PLAYER_TYPE_PODCAST;
					audioService.setUseCache(true);
					audioService.seekTo(0);
					if (cacheService != null) {
						cacheService.setProgress2(playlist.getUri(trackIndex), 0);
					}
					needUpdate = true;
				} else if (cacheService != null) {
					cacheService.setProgress2(playlist.getUri(trackIndex), 0);
					needUpdate = true;
				}
				if (needUpdate) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
			}
			break;

		case SECTION_DELETE:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					if (cacheService == null) {
						Intent intent = new Intent("com.mivorio.dev341420.app413745.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev341420.app413745.extra.FROM_URI", audioItem.uri);
						startService(intent);
					} else {
						cacheService.deleteCache(audioItem.uri);
					}
				}
			}
			break;

		// Storing the item and showing the progress dialog is enough, because onPrepareDialog
		// starts the fetch from trackInfoItem.
		case SECTION_INFO:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					trackInfoItem = audioItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			break;

		default:
			return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Makes trackIndex current, hands the playlist to the service and starts PLAY. SEEK_TO carries
	 * the cached progress when it is 0 or more, so a getProgress of 90000 resumes there, while -1
	 * adds no extra. It binds if not already bound.
	 */
	private void startSmallPlayer(int trackIndex) {
		if (playlist != null) playlist.setCurrentIndex(trackIndex);
		PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();

		AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
		// Without an adapter item or a service, nothing plays, but the playlist's current index
		// has already moved.
		if (audioItem == null || audioService == null) return;

		audioService.setPlaylist(playlist);
		audioService.playerType = PLAYER_TYPE_PODCAST;
		audioService.setUseCache(true);

		Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		intent.putExtra("com.mivorio.dev341420.app413745.extra.TRACK_INDEX", trackIndex);

		if (cacheService != null) {
			int startPosition = cacheService.getProgress(audioItem.uri);
			if (startPosition >= 0) intent.putExtra("com.mivorio.dev341420.app413745.extra.SEEK_TO", startPosition);
		}

		startService(intent);

		// Dropped so the next setStatusText looks up the view again.
		titleView = null;

		// Binds with the same play intent. The connection callback then matches playlists and
		// handles auto-play.
		if (!serviceBound) {
			serviceBinding = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
	}

	/**
	 * Records the pending request. If storage permission is missing, it shows a rationale dialog
	 * or asks the system directly, and onRequestPermissionsResult finishes the job. With the
	 * permission held, it maps the code to a RingtoneManager type at once and clears the pending
	 * state.
	 */
	private void setRingtoneWithPermission(int requestCode, int trackIndex) {
		pendingPermissionType = requestCode;
		pendingTrackIndex = trackIndex;
		// Both pending fields are already set at this point, so later callbacks can read them.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Reads the field instead of requestCode because this runs later,
								// after the user taps OK.
								ActivityCompat.requestPermissions(Podcast20796.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
								return;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
								return;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}
				});
				return;
			}
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			return;
		}
		switch (requestCode) {
		case REQUEST_SET_RINGTONE:
			setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		case REQUEST_SET_NOTIFICATION:
			setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case REQUEST_SET_ALARM:
			setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
			break;
		default:
			break;
		}
		// Cleared after the direct path too, so a later permission result cannot reuse stale
		// values.
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Asks the manager to load PLAYLIST_FILENAME, passing the given max age in milliseconds. The
	 * answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts an
	 * expansion.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev341420.app413745.Podcast20796.PlaylistManager.action.LOAD", null,
				this, Podcast20796_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev341420.app413745.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev341420.app413745.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Pins share to the action bar or removes it. It keeps refresh only when needRefreshAction is
	 * set and applies a pending spinner once the refresh item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		if (shareMenuVisible) {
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
		// refreshItem is kept for showRefreshAction and hideRefreshAction, and set to null when
		// the item is removed so those calls fall back to the pending flag.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending) showRefreshAction();
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any running info fetch and drops the item and service references before the base
	 * class tears down.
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
	 * Handles the options menu. Repeat and shuffle items without a handled result fall through to
	 * super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Opens the episode screen only when the service plays this playlist and has a current
		// index. setCurrentPlaylist publishes the playlist for that screen; otherwise a toast
		// explains there is no current track.
		case R.id.goto_current_track:
			if (playlist != null && audioService != null) {
				boolean isPlaylistInService = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				if (isPlaylistInService && currentIndex != -1) {
					Intent intent = new Intent(this, Podcast20796_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX", currentIndex);
					Podcast20796_PlaylistManager.setCurrentPlaylist(playlist);
					startActivity(intent);
					return true;
				}
			}
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			return true;

		case R.id.preferences:
			startActivity(new Intent(this, PodcastPreferences.class));
			return true;

		// Saves the scroll position first, because updateAdapter restores it when the expanded
		// playlist arrives.
		case R.id.refresh:
			saveScrollState();
			expandPlaylist();
			getAnalyticsEvent();
			getActivityTitleForAnalytics();
			return true;

		// Each repeat item returns true only when a playlist exists. Otherwise it breaks to super.
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				return true;
			}
			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				return true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				return true;
			}
			break;

		// Prefers the service's now-playing text plus the track uri, then describeItem of the
		// playlist's current item, then the activity name. For example, "Ep 5" playing from uri U
		// gives listening_to("Ep 5") + " " + U.
		case R.id.share: {
			String share = "";
			if (audioService != null && audioService.hasTrack()) {
				String nowPlaying = audioService.getNowPlayingText();
				// The no_track string counts as nothing playing, so it is not shared.
				if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
					share = getString(R.string.listening_to, nowPlaying);
				}
				AudioItem currentTrack = audioService.getCurrentItem();
				if (currentTrack != null) {
					if (share.length() > 0) share = share + " ";
					share = share + currentTrack.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				share = describeItem(playlist.getCurrentItem());
			}
			if (share.length() == 0) share = getString(R.string.listening_to, ResourceUtil.getActivityName(this, unknownTitleId));
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, share);
			startActivity(shareIntent);
			return true;
		}

		case R.id.shuffle_mode_off: {
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			break;
		}

		case R.id.shuffle_mode_on: {
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			break;
		}

		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			return true;

		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Uses the same test as the goto_current_track case, so the item shows only when tapping it
	 * can open a track.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null) {
			boolean visible = false;
			if (playlist != null && audioService != null) {
				boolean isPlaylistInService = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				if (isPlaylistInService && currentIndex != -1) {
					visible = true;
				}
			}
			item.setVisible(visible);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Builds a row's menu with the track index as item id and an action as group. Without the
	 * cache service, only share is offered. Remote items not yet downloaded get choices from their
	 * cache state; other items get choices from playlist.playbackState.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
		// Invalid indexes and a missing playlist give an empty menu with no header.
		if (playlist == null || !playlist.isValidIndex(trackIndex)) return;

		AudioItem audioItem = playlist.getItem(trackIndex);
		if (audioItem != null) {
			menu.setHeaderTitle(audioItem.title);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (cacheService != null) {
			if (audioItem != null && audioItem.isRemote() && !audioItem.isLocalFile() && !cacheService.isDownloaded(audioItem.uri)) {
				// Caching menu options: track is remote and has no local copy
				if (allowDownloadMenu) {
					String cacheKey = audioItem.uri;
					CacheItem.CacheState state;
					// Download is offered unless the item is queued, downloading, downloaded or
					// playing. Download-and-play is also hidden while it streams.
					boolean canDownload = cacheService != null && (state = cacheService.getStatus(cacheKey)) != CacheItem.CacheState.QUEUED
							&& state != CacheItem.CacheState.DOWNLOADING && state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING;
					if (canDownload) {
						if (cacheService.getStatus(audioItem.uri) != CacheItem.CacheState.STREAMING) {
							menu.add(SECTION_CACHING, trackIndex, 0, R.string.audio_context_menu_download_and_play);
						}
						menu.add(SECTION_CACHING_ALT, trackIndex, 0, R.string.audio_context_menu_download);
					}
				}
				// Cancel appears only while the download is actually running, not while it is
				// queued.
				boolean isDownloading = cacheService != null && cacheService.getStatus(audioItem.uri) == CacheItem.CacheState.DOWNLOADING;
				if (isDownloading) menu.add(SECTION_CACHING_CANCEL, trackIndex, 0, R.string.audio_context_menu_cancel_download);

				CacheItem.CacheState streamState;
				// Streaming is refused while the item already streams, downloads, is downloaded or
				// plays. A queued item can still be streamed.
				boolean canStream = cacheService != null && (streamState = cacheService.getStatus(audioItem.uri)) != CacheItem.CacheState.STREAMING
						&& streamState != CacheItem.CacheState.DOWNLOADING && streamState != CacheItem.CacheState.DOWNLOADED && streamState != CacheItem.CacheState.PLAYING;
				if (canStream) {
					menu.add(SECTION_STREAM, trackIndex, 0, R.string.audio_context_menu_stream);
				}

				// isPlayingThisPlaylist has already proved audioService non-null whenever the
				// calls after this flag run.
				boolean isThisTrackPlaying = isPlayingThisPlaylist() && playlist.isCurrentIndex(trackIndex);
				if (isThisTrackPlaying && audioService.isPlaying()) {
					menu.add(SECTION_PAUSE, trackIndex, 0, R.string.audio_context_menu_pause);
				}
				// For the playing track, stop needs a playing or paused service and rewind needs a
				// position above 0. For any other track, rewind needs saved progress above 0.
				if (isThisTrackPlaying && (audioService.isPlaying() || audioService.isPaused())) {
					menu.add(SECTION_STOP, trackIndex, 0, R.string.audio_context_menu_stop);
					if (audioService != null && audioService.getPosition() > 0) {
						menu.add(SECTION_RESTART, trackIndex, 0, R.string.audio_context_menu_rewind);
					}
				} else if (cacheService.getProgress(audioItem.uri) > 0) {
					menu.add(SECTION_RESTART, trackIndex, 0, R.string.audio_context_menu_rewind);
				}
			} else {
				// This branch reads playlist.playbackState, which syncWithService copies from the
				// service, instead of asking the service.
				boolean isThisTrackPlaying = isPlayingThisPlaylist() && playlist.isCurrentIndex(trackIndex);
				AudioService.PlaybackState state = playlist.playbackState;
				// Play is offered unless this exact track is playing.
				if (!isThisTrackPlaying || state != AudioService.PlaybackState.Playing) {
					menu.add(SECTION_PLAY, trackIndex, 0, R.string.audio_context_menu_play);
				}
				if (isThisTrackPlaying) {
					if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
						menu.add(SECTION_PAUSE, trackIndex, 0, R.string.audio_context_menu_pause);
					}
					if (state != AudioService.PlaybackState.Stopped) {
						menu.add(SECTION_STOP, trackIndex, 0, R.string.audio_context_menu_stop);
					}
					if (audioService != null && audioService.getPosition() > 0) {
						menu.add(SECTION_RESTART, trackIndex, 0, R.string.audio_context_menu_rewind);
					}
				} else if (cacheService.getProgress(audioItem.uri) > 0) {
					menu.add(SECTION_RESTART, trackIndex, 0, R.string.audio_context_menu_rewind);
				}
				// Delete appears only for items the cache reports as downloaded.
				if (audioItem != null && cacheService.isDownloaded(audioItem.uri)) {
					menu.add(SECTION_DELETE, trackIndex, 0, R.string.audio_context_menu_delete);
				}
			}
		}

		// Share goes last in every menu that passes the first check.
		if (shareAllowed) menu.add(SECTION_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
	}

	/**
	 * Builds "title (artist, album, date) uri" with only the parts present, then wraps it in
	 * listening_to. For example, title "Ep 1", artist "A" and a date give "Ep 1 (A, <short date>)
	 * <uri>". With no title, the uri alone is used, and with neither, an empty string is wrapped.
	 */
	private String describeItem(final AudioItem audioItem) {
		String status = "";
		if (audioItem != null) {
			if (audioItem.title != null && audioItem.title.length() > 0) {
				status = audioItem.title;

				boolean hasArtist = audioItem.artist != null && audioItem.artist.length() > 0;
				boolean hasAlbum = audioItem.album != null && audioItem.album.length() > 0;
				boolean hasRelDate = audioItem.date != null && audioItem.date.length() > 0;

				// The parentheses appear only when at least one of artist, album or date is
				// present, so a bare title reads "Ep 1 <uri>".
				if (hasArtist || hasAlbum || hasRelDate) status += " (";

				if (hasArtist) {
					status += audioItem.artist;
					if (hasAlbum) {
						status += ", " + audioItem.album;
					}
					if (hasRelDate) {
						Date relDate = DateParser.parse(audioItem.date);
						status += ", " + DateUtils.formatDateTime(this, relDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
				} else if (hasAlbum) {
					status += audioItem.album;
					if (hasRelDate) {
						Date relDate = DateParser.parse(audioItem.date);
						status += ", " + DateUtils.formatDateTime(this, relDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
				} else if (hasRelDate) {
					Date relDate = DateParser.parse(audioItem.date);
					status += DateUtils.formatDateTime(this, relDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				}

				if (hasArtist || hasAlbum || hasRelDate) status += ")";
				if (status.length() > 0) status += " ";
				status += audioItem.uri;
			} else if (audioItem.uri != null && audioItem.uri.length() > 0) {
				status = audioItem.uri;
			}
		}
		// Applied even to an empty status, so callers always get the listening-to text.
		status = getString(R.string.listening_to, status);
		return status;
	}

	/**
	 * Ignores negative indexes, publishes the playlist for the episode screen and launches it
	 * through AdLoader.launchWithInterstitial. FLAG_ACTIVITY_CLEAR_TOP clears activities above an
	 * existing episode screen in the task.
	 */
	@Override
	public void onItemClick(int trackIndex) {
		if (trackIndex < 0) return;
		Intent intent = new Intent(this, Podcast20796_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", trackIndex);
		// The episode screen reads the playlist from the manager, not from the intent.
		Podcast20796_PlaylistManager.setCurrentPlaylist(playlist);
		AdLoader.launchWithInterstitial(this, new ActivityLauncher(this, intent));
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast20796_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return ACTION_TITLE;
	}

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
		// Delegates to the shared static checker with the fixed key "material".
		return themeHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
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
	 * Set while the activity is torn down for a configuration change. onPause, which runs before
	 * this callback, had set it false.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * For expandable playlists, reads the manager's saved status. EXPANDED expands again, SAVED
	 * reloads with an 86,400,000 ms max age, and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.refresh();
			PlaylistStatus status = Podcast20796_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000L);
			}
		}
	}

	/**
	 * Refreshes the play mode, binds both services unless already bound or binding, and registers
	 * each receiver that is not yet registered.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// The audio service is only bound, and BIND_AUTO_CREATE creates it if needed.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev341420.app413745.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev341420.app413745.extra.PLAYER_TYPE", PLAYER_TYPE_PODCAST);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is both started and bound, so it keeps running after onStop unbinds
		// it.
		if (!cacheBound && !cacheBinding) {
			cacheBinding = true;
			Intent intent = new Intent("com.mivorio.dev341420.app413745.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);

			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else {
			// When already bound, the cache files are selected again, as in cacheConnection.
			if (cacheBound && cacheService != null) {
				cacheService.setActiveCache(CACHE_FILENAME);
				cacheService.loadAndMerge(CACHE_FILENAME_ALT);
			}
		}

		// Each receiver is registered only when its field is null. onStop unregisters it and sets
		// the field to null, so start and stop stay paired.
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
			if (cacheReceiver != null) broadcastManager.registerReceiver(cacheReceiver, intentFilter);
		}

		if (audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev341420.app413745.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev341420.app413745.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev341420.app413745.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev341420.app413745.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev341420.app413745.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) broadcastManager.registerReceiver(audioReceiver, intentFilter);
		}

		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev341420.app413745.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev341420.app413745.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
		}

		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev341420.app413745.Podcast20796.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev341420.app413745.Podcast20796.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev341420.app413745.Podcast20796.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev341420.app413745.Podcast20796.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev341420.app413745.Podcast20796.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, intentFilter);
		}
	}

	/**
	 * Reacts to the audio service only while it plays this playlist. State changes redraw the
	 * rows, position changes move the seek bar, and errors show in the title view.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts about another playlist are ignored entirely, including errors.
			if (!isPlayingThisPlaylist()) return;

			if ("com.mivorio.dev341420.app413745.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("com.mivorio.dev341420.app413745.extra.STATE");
				intent.getIntExtra("com.mivorio.dev341420.app413745.extra.PLAYER_TYPE", 0);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();

			} else if ("com.mivorio.dev341420.app413745.broadcast.POSITION_CHANGED".equals(action)) {
				// The seek bar is null after onStop and is never assigned in this class, so
				// position updates reach it only if it is set.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev341420.app413745.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.formatTime(position));
				} else {
					isDebugLogging();
				}

			} else if ("com.mivorio.dev341420.app413745.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				isStatusTextEnabled();

			} else if ("com.mivorio.dev341420.app413745.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.mivorio.dev341420.app413745.broadcast.ERROR".equals(action)) {
				// A null message leaves the title as it was.
				String errorMessage = intent.getStringExtra("com.mivorio.dev341420.app413745.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setStatusText(errorMessage);
				}
			}
		}
	}

	/**
	 * Receives the two SetRingtoneService results. It is registered in onStart and removed in
	 * onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev341420.app413745.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("com.mivorio.dev341420.app413745.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}

	/**
	 * Takes a loaded or expanded playlist from the manager, applies the default repeat and shuffle
	 * modes, syncs it with the service and shows it. A failed load starts an expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev341420.app413745.Podcast20796.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed against the old playlist before the field is replaced. A service with
				// no playlist also counts as holding this one.
				boolean isPlaylistInService = audioService != null && (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeat = getDefaultRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();
				Playlist newPlaylist = Podcast20796_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					// The manager's playlist replaces the field before syncWithService, which
					// compares against the field.
					playlist = newPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					syncWithService(playlist);

					updateAdapter();
					// A loaded playlist is published and saved again through savePlaylist. An
					// expanded one is not, since the expand intent already asked the manager to
					// save.
					savePlaylist();

					if (isPlaylistInService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE_PODCAST;
					}
					isAutoUpdateEnabled();
					isDebugLogging();
					isAutoPlay();

					supportInvalidateOptionsMenu();
				}

			} else if ("com.mivorio.dev341420.app413745.Podcast20796.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Loading failed, so the playlist is rebuilt by expansion, which shows the refresh
				// spinner.
				expandPlaylist();

			} else if ("com.mivorio.dev341420.app413745.Podcast20796.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isPlaylistInService = audioService != null && (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeat = getDefaultRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();
				Playlist newPlaylist = Podcast20796_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					syncWithService(playlist);

					updateAdapter();
					if (isPlaylistInService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE_PODCAST;
					}
					isAutoPlay();

					supportInvalidateOptionsMenu();
				}

				// The spinner is hidden even when the manager supplied no playlist.
				hideRefreshAction();

			} else if ("com.mivorio.dev341420.app413745.Podcast20796.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.mivorio.dev341420.app413745.Podcast20796.PlaylistManager.broadcast.ERROR".equals(action)) {
				// PlaylistStatus.valueOf throws IllegalArgumentException for a name the enum
				// lacks. Only ERROR_EXPANDING has an effect here.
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
	 * Mirrors the cache service in the list. Status changes redraw the rows, deletes of this
	 * playlist's items toast, reloads of either cache file resync, and errors toast their message.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			isAutoPlay();
			String action = intent.getAction();

			// Any status change redraws every row, since the adapter reads states from the cache
			// service.
			if ("com.mivorio.dev341420.app413745.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();

			} else if ("com.mivorio.dev341420.app413745.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.mivorio.dev341420.app413745.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev341420.app413745.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (playlist != null) playlist.indexOfUri(fromUri);
				}

			} else if ("com.mivorio.dev341420.app413745.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev341420.app413745.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					// The toast appears only when the deleted uri belongs to this playlist.
					int playlistIndex = playlist != null ? playlist.indexOfUri(fromUri) : -1;
					if (playlistIndex != -1) {
						Toast.makeText(Podcast20796.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
					}
				}

			} else if ("com.mivorio.dev341420.app413745.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev341420.app413745.extra.FILENAME");
				// Only the two cache files this activity uses trigger a resync and redraw.
				if (filename != null && (filename.equals(CACHE_FILENAME) || filename.equals(CACHE_FILENAME_ALT))) {
					startCacheSync();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}

			} else if ("com.mivorio.dev341420.app413745.AudioCache.broadcast.CANCELLED".equals(action)) {

			} else if ("com.mivorio.dev341420.app413745.AudioCache.broadcast.ERROR".equals(action)) {
				// Empty or missing messages are not shown.
				String errorMessage = intent.getStringExtra("com.mivorio.dev341420.app413745.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0) {
					Toast.makeText(Podcast20796.this, errorMessage, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	// Brings the cache states of the playlist's items in line with the cache files and the player
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

		public CacheSyncTask() {
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// Reads the field once, so the whole pass uses one reference even if onStop sets the
			// field to null meanwhile.
			final AudioCacheService cacheService = Podcast20796.this.cacheService;
			boolean changed = false;
			if (playlist != null && cacheService != null) {
				// A false from isCacheReadable marks every downloaded item below as not downloaded,
				// as if its file were gone.
				boolean wifi = NetworkPolicy.isCacheReadable();
				// Gates restarting downloads that are still queued.
				boolean allowDownload = NetworkPolicy.isAutoDownloadAllowed();

				if (audioService != null) {
					boolean isPlaylistInService = playlist.isSamePlaylist(audioService.getPlaylist());
					// When the service plays another playlist, AudioItem.empty() is the comparison
					// item for currentItem.
					AudioItem currentTrack = isPlaylistInService ? audioService.getCurrentItem() : AudioItem.empty();
					int itemCount = playlist.size();

					// The loop stops early once cancelled, and state changes made so far stay.
					for (int i = 0; i < itemCount && !isCancelled(); i++) {
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem == null) continue;
						String key = audioItem.uri;
						// Computed per item and used below to keep or clear play marks.
						boolean currentItem = audioItem.isSameAs(currentTrack);

						if (cacheService.isCached(key)) {
							CacheItem cacheItem = cacheService.getCacheItem(key);

							// A pinned entry is unpinned when its file name is missing or empty,
							// its file does not exist, or the cache is unreadable. It stays pinned
							// otherwise.
							if (cacheItem.pinned) {
								boolean shouldDelete = !wifi || cacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() == 0 || !(new File(cacheService.getFilePath(cacheItem.fileName))).exists();
								if (shouldDelete) {
									cacheService.setPinned(key, false);
									changed = true;
								}

							} else {
								// An unpinned DOWNLOADED entry is reset to NONE when its file is
								// gone and is pinned when the file is present. Either way it
								// counts as a change, so an entry with its file is pinned on the
								// first pass and left alone on later passes.
								if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean shouldDelete = !wifi || cacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() == 0 || !(new File(cacheService.getFilePath(cacheItem.fileName))).exists();
									if (shouldDelete) {
										cacheService.setStatus(key, CacheItem.CacheState.NONE);
									} else {
										cacheService.setPinned(key, true);
									}
									changed = true;
								}
							}

							CacheItem.CacheState cacheState = cacheItem.state;
							// Queued remote items that are not live streams are restarted without
							// autoplay, and only when auto download is allowed.
							if (allowDownload && cacheState == CacheItem.CacheState.QUEUED) {
								if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
									cacheService.downloadWithAutoplay(audioItem.uri, false);
								}

							} else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
								// PLAYING or STREAMING marks left on an item the service is not
								// currently on are reset to STOPPED.
								if (!isPlaylistInService || !currentItem) {
									cacheService.setStatus(key, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}

						// The current track's mark is set to STREAMING, PLAYING or PAUSED from the
						// service. A service that is neither playing nor paused leaves the mark as
						// it was.
						if (isPlaylistInService && currentItem) {
							// AudioService is still running this track
							if (audioService.isPlaying()) {
								if (audioService.isStreaming()) {
									cacheService.setStatus(key, CacheItem.CacheState.STREAMING);
									changed = true;
								} else {
									cacheService.setStatus(key, CacheItem.CacheState.PLAYING);
									changed = true;
								}
							} else if (audioService.isPaused()) {
								cacheService.setStatus(key, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}

				} else {
					// Without the audio service, only the file checks run, and no play marks are
					// touched.
					int itemCount = playlist.size();
					for (int i = 0; i < itemCount && !isCancelled(); i++) {
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem == null) continue;
						String key = audioItem.uri;

						if (cacheService.isCached(key)) {
							CacheItem cacheItem = cacheService.getCacheItem(key);

							if (cacheItem.pinned) {
								boolean shouldDelete = !wifi || cacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() == 0 || !(new File(cacheService.getFilePath(cacheItem.fileName))).exists();
								if (shouldDelete) {
									cacheService.setPinned(key, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean shouldDelete = !wifi || cacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() == 0 || !(new File(cacheService.getFilePath(cacheItem.fileName))).exists();
								if (shouldDelete) {
									cacheService.setStatus(key, CacheItem.CacheState.NONE);
								} else {
									cacheService.setPinned(key, true);
								}
								changed = true;
							}
						}
					}
				}
			} else if (playlist != null) {
				AudioCacheService service = cacheService;
			}
			// true makes onPostExecute redraw the list.
			return changed;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// A cancelled task does not touch the UI.
			if (isCancelled()) return;
			if (result && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	/**
	 * Cancels the previous pass before starting a new one. AsyncTask calls onCancelled instead of
	 * onPostExecute for a cancelled task, so only the newest pass can redraw the list.
	 */
	private void startCacheSync() {
		if (cacheSyncTask != null) cacheSyncTask.cancel(true);
		cacheSyncTask = new CacheSyncTask();
		if (cacheSyncTask != null) {
			cacheSyncTask.execute();
		}
	}

	// Hands the new playlist to the audio service, keeping the service's current track selected
	private void syncWithService(Playlist newPlaylist) {
		// Does nothing without a service or a playlist.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.validate();
				// isEqualTo is checked against the playlist field. Both callers assign
				// newPlaylist to that field first, so here both name the same object.
				if (!servicePlaylist.isEqualTo(playlist)) {
					// A different playlist makes the method return without calling setPlaylist, so
					// the service keeps its own list.
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) return;
					// For example, the service is on index 3 but its item 3 no longer matches its
					// current item. The current item is then searched in the new playlist first by
					// item and then by uri, and if it is found at 5, index 5 becomes current.
					int trackId = servicePlaylist.getCurrentIndex();

					// Does the audio service still have the same track in this position of its own playlist?
					if (trackId == -1 || !AudioItem.isSame(servicePlaylist.getItem(trackId), audioService.getCurrentItem())) {
						AudioItem currentTrack = audioService.getCurrentItem();
						if (currentTrack != null) {
							trackId = newPlaylist.indexOf(currentTrack);
							if (trackId == -1) trackId = newPlaylist.indexOfUri(currentTrack.uri);
						} else {
							trackId = -1;
						}
					}

					// A -1 result leaves the new playlist's current index unchanged.
					if (newPlaylist.isValidIndex(trackId)) {
						newPlaylist.setCurrentIndex(trackId);
					}
				}
				// Copied so the context menu can read the playback state from the playlist.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// Reached when the service had no playlist or when the checks above passed, and the
			// service then holds the new object.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = PLAYER_TYPE_PODCAST;
		}
	}

	/**
	 * Saves the scroll position and playback state on every pause.
	 */
	@Override
	public void onPause() {
		super.onPause();

		// Also stores the playback state name and current index when a playlist exists.
		saveScrollState();

		retainingInstance = false;
	}

	/**
	 * Releases everything onStart set up. It saves the playlist when the manager is idle, stops
	 * the sync, unbinds both services, detaches the adapter's cache source, unregisters each
	 * receiver and hides the spinner.
	 */
	@Override
	public void onStop() {
		super.onStop();

		// Skipped while the manager is saving or expanding, so that work is not overlapped.
		if (playlistExpandable && !Podcast20796_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// serviceBinding is cleared with serviceBound so the next onStart binds again.
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		// Detached before the cache service is unbound, so rows no longer read from it.
		PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
		if (adapter != null) adapter.setCacheSource((CacheSource) null);

		// Called while cacheService still holds the live service, before the field is set to null
		// below.
		AudioCacheService.requestSave(this, cacheService);
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBinding = false;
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

		// Views are dropped and looked up again when needed.
		titleView = null;
		seekBar = null;

		// Also clears progressPending, so a restart does not bring back a stale spinner.
		hideRefreshAction();
	}

	/**
	 * Keeps the previous swatch when the reported color is -1.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
		if (swatchColor != -1) {
			toolbarSwatch = swatchColor;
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
	 * Publishes the playlist through setCurrentPlaylist before starting the manager's SAVE action.
	 * The intent itself carries only the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev341420.app413745.Podcast20796.PlaylistManager.action.SAVE", null, this,
				Podcast20796_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev341420.app413745.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

		Podcast20796_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	/**
	 * Scrolls to the row saved under "listIndex" in this activity's preferences, or to 0 when none
	 * was saved.
	 */
	private void restoreScrollPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
		}
	}

	/**
	 * Stores the first fully visible row, plus the playback state and current index when a
	 * playlist exists.
	 */
	private void saveScrollState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, so the top is stored instead.
			if (listIndex == -1) listIndex = 0;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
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
	 * Creates the adapter on the first call, with cacheService possibly null, and later only swaps
	 * the playlist and cache source in. It then restores the scroll position and runs any pending
	 * auto-play.
	 */
	private void updateAdapter() {
		if (recyclerView == null) return;
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter2(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast20796));
		} else {
			PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (cacheService != null) adapter.setCacheSource(cacheService);
			}
		}

		// Runs after every playlist swap, so the list returns to the row saved by saveScrollState.
		restoreScrollPosition();

		// Auto-play needs both playlist and service here. Otherwise onServiceConnected handles it
		// once the service connects.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isPlaylistInService = playlist.isSamePlaylist(audioService.getPlaylist());
				// Starts only if the service is stopped, or paused on another playlist, so this
				// never interrupts playback. autoPlayTrack is cleared either way.
				if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistInService)) {
					startSmallPlayer(autoPlayTrack);
				}
				autoPlayTrack = -1;

			} else if (autoPlayFirst) {
				boolean isPlaylistInService = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistInService)) {
					startSmallPlayer(0);
				}
			} else {
				return;
			}
			autoPlayFirst = false;
		}
	}

	/**
	 * With the refresh item known, it sets the spinner action view. Otherwise it sets
	 * progressPending for onCreateOptionsMenu to apply.
	 */
	private void showRefreshAction() {
		boolean pending;
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			pending = false;
		} else {
			pending = true;
		}
		progressPending = pending;
	}

	/**
	 * Removes the spinner view when the item exists and clears the pending flag in any case.
	 */
	private void hideRefreshAction() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
		}
		progressPending = false;
	}

	/**
	 * Counts as having a cellular radio unless the phone type is PHONE_TYPE_NONE. It also assumes
	 * a radio when no TelephonyManager is returned.
	 */
	private boolean hasCellularRadio() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		boolean hasCellRadio = true;
		if (tm != null) hasCellRadio = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		return hasCellRadio;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Below API 23 no grant is needed. From API 23 on, Settings.System.canWrite decides.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Records the pending request and asks the user. OK opens the system write-settings screen,
	 * whose result returns to onActivityResult with REQUEST_WRITE_SETTINGS. Cancel, back or any
	 * other button clears the pending state.
	 */
	private void requestWriteSettings(int requestCode, int trackIndex) {
		pendingPermissionType = requestCode;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev341420.app413745"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						return;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
						return;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Ignores resultCode and checks the grant again. If it is granted, the pending request moves
	 * on to the storage permission step; otherwise the pending state is cleared.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				// Both values must still be pending. A cleared request does nothing.
				if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
					setRingtoneWithPermission(pendingPermissionType, pendingTrackIndex);
				}
			} else {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * A granted first result sets the pending track as the matching sound kind. Other codes go to
	 * super, and the pending state is cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case REQUEST_SET_RINGTONE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case REQUEST_SET_NOTIFICATION:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case REQUEST_SET_ALARM:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Checks in order that external storage is mounted, the playlist exists, the index holds an
	 * item and the item is not a live stream. It then starts SetRingtoneService with the item,
	 * folder and type, which reports back through SetRingtoneReceiver.
	 */
	private void setRingtone(int trackIndex, int ringtoneType) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem audioItem = null;
		if (playlist != null) {
			if (playlist.isValidIndex(trackIndex)) audioItem = playlist.getItem(trackIndex);
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		if (audioItem == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		if (audioItem.type.isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
		// Only the phone ringtone needs a cellular radio. Notification and alarm sounds pass this
		// check on any device.
		boolean hasCellRadio = hasCellularRadio();
		if (!hasCellRadio && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.mivorio.dev341420.app413745.SetRingtoneService.AUDIO_ITEM", audioItem);
		intent.putExtra("com.mivorio.dev341420.app413745.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.mivorio.dev341420.app413745.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		startService(intent);
	}

	/**
	 * Returns the display name for the three RingtoneManager types this class uses.
	 */
	private String ringtoneTypeName(int ringtoneType) {
		int resId;

		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;
		default:
			// Any other type throws, so callers must pass one of the three types above.
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return getString(resId);
	}

	/**
	 * Keeps the text so onSaveInstanceState can save it, and shows it in track_title, which is
	 * looked up lazily.
	 */
	private void setStatusText(String text) {
		statusText = text;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * True when the uri is non-null and differs from lastBadHtml. A null uri gives false, so the
	 * stats download is skipped.
	 */
	private boolean isNewHtml(String trackTitle) {
		return trackTitle != null && !trackTitle.equals(lastBadHtml);
	}

	/**
	 * Task callbacks end here. It clears the task and item at once, then on the main thread
	 * removes the progress dialog, fills the info fields and shows the info dialog.
	 */
	private void showTrackInfo(final AudioItem audioItem, final StreamStats stats, final TrackInfo tags) {
		infoTask = null;
		trackInfoItem = null;
		if (handler != null) handler.post(new Runnable() {
			@Override
			public void run() {
				removeDialog(DIALOG_GETTING_TRACK_INFO);
				String shoutcast = "";
				// Non-empty stats mean a live station. The title gets two line separators and the
				// current song when that song is not empty.
				if (stats != null && stats != StreamStats.empty()) {
					// Live streaming station
					String lineSep = System.getProperty("line.separator");
					if (stats.getSongTitle().length() > 0) {
						trackInfoTitle = audioItem.title + lineSep + lineSep + stats.getSongTitle();
					} else {
						trackInfoTitle = audioItem.title;
					}
					// Builds one line per value, and a non-zero status reads as online.
					shoutcast = getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
						 + lineSep + getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners)
						 + lineSep + getString(R.string.metadata_peak_listeners, stats.peakListeners)
						 + lineSep + getString(R.string.metadata_max_listeners, stats.maxListeners)
						 + lineSep + getString(R.string.metadata_bitrate, stats.bitrate);
				} else {
					trackInfoTitle = audioItem.title;
				}
				trackInfoShoutcast = shoutcast;
				// Without tags, artist, album and year become empty, so onPrepareDialog hides
				// their sections.
				trackInfoArtist = tags != null ? tags.artist : "";
				trackInfoAlbum = tags != null ? tags.album : "";
				trackInfoYear = tags != null ? tags.year : "";
				trackInfoDescription = audioItem.description;
				// A fresh result always opens at the top of the dialog.
				infoScrollY = 0;
				showingTrackInfo = true;
				showDialog(DIALOG_TRACK_INFO);
				isNewHtml(audioItem.uri);
			}
		});
	}

	/**
	 * Saves the fetch item, the info texts, the dialog's scroll offset, the refresh flags and the
	 * status text under the keys onCreate reads back.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Saved only while a fetch is in progress, so its presence tells onCreate to treat the
		// activity as fetching info.
		if (trackInfoItem != null) outState.putParcelable("GettingTrackInfo", trackInfoItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The offset is taken from the live dialog only while it shows. Otherwise the last stored
		// value is not saved.
		if (showingTrackInfo && infoView != null) {
			View scrollView = infoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				infoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", infoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Builds the two track info dialogs. infoView is kept in a field so onPrepareDialog and
	 * onSaveInstanceState can reach the info dialog's views.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_TRACK_INFO: {
			// The inflated view lives as long as the cached dialog. onPrepareDialog fills it again
			// on each show.
			infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			Dialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
				.setCancelable(true).setView(infoView)
				// Closing the dialog with OK or by cancelling both end the track info display
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface di, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface di) {
						showingTrackInfo = false;
					}
				}).create();
			return dialog;
		}

		case DIALOG_GETTING_TRACK_INFO: {
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface di) {
					// Cancelling does nothing more unless a fetch task exists.
					if (infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
						trackInfoItem = null;
						// Removing the dialog discards the cached instance, so the next showDialog
						// creates and prepares a new one.
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			return dialog;
		}

		default:
			return super.onCreateDialog(id);
		}
	}

	/**
	 * One click listener serves both buttons, and the callers tell the buttons apart by the which
	 * argument.
	 */
	private void showConfirmDialog(String messageText, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
		.setMessage(messageText)
		.setPositiveButton(android.R.string.ok, clickListener)
		.setNegativeButton(android.R.string.cancel, clickListener)
		.setOnCancelListener(cancelListener)
		.create()
		.show();
	}

	/**
	 * For the info dialog, shows each section only when its text is non-empty. For the progress
	 * dialog, it starts the fetch that fits the item and reports through showTrackInfo.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case DIALOG_TRACK_INFO: {
			// Skipped when showingTrackInfo is false or the view is missing, so the dialog keeps
			// its earlier content.
			if (showingTrackInfo && infoView != null) {
				TextView titleTextView = (TextView) infoView.findViewById(R.id.title_text);
				// An empty or missing title shows the track_has_no_title text instead.
				String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
				if (titleTextView != null) titleTextView.setText(title);

				View artistHeading = infoView.findViewById(R.id.artist_heading);
				View artistLine = infoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView) infoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) artistHeading.setVisibility(View.GONE);
					if (artistLine != null) artistLine.setVisibility(View.GONE);
					if (artistTextView != null) artistTextView.setVisibility(View.GONE);
				}

				View albumHeading = infoView.findViewById(R.id.album_heading);
				View albumLine = infoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView) infoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) albumHeading.setVisibility(View.GONE);
					if (albumLine != null) albumLine.setVisibility(View.GONE);
					if (albumTextView != null) albumTextView.setVisibility(View.GONE);
				}

				View yearHeading = infoView.findViewById(R.id.year_heading);
				View yearLine = infoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView) infoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) yearHeading.setVisibility(View.GONE);
					if (yearLine != null) yearLine.setVisibility(View.GONE);
					if (yearTextView != null) yearTextView.setVisibility(View.GONE);
				}

				View shoutcastHeading = infoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = infoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView) infoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
					if (shoutcastTextView != null) shoutcastTextView.setVisibility(View.GONE);
				}

				View descriptionHeading = infoView.findViewById(R.id.description_heading);
				View descriptionLine = infoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView) infoView.findViewById(R.id.description_text);
				String description = trackInfoDescription;
				if (description != null && description.length() > 0) {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionTextView != null) {
						descriptionTextView.setText(description);
						descriptionTextView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after the new description is laid out and
							// the restored offset can take effect.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, infoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
					if (descriptionTextView != null) descriptionTextView.setVisibility(View.GONE);
				}
			}
			break;
		}
		case DIALOG_GETTING_TRACK_INFO: {
			// A null item means no fetch is pending, so the dialog is removed below.
			final AudioItem audioItem = trackInfoItem;
			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					// Live streams fetch station stats unless the uri equals lastBadHtml, in which
					// case empty stats are shown right away.
					if (isNewHtml(audioItem.uri)) {
						trackInfoItem = audioItem;
						Downloader.DownloadListener streamAcceptor = new Downloader.DownloadListener() {
							@Override
							public void onDownloadComplete(StreamStats stats) {
								showTrackInfo(audioItem, stats, null);
							}

							@Override
							public void onDownloadError(String url, int code) {
								// onDownloadComplete follows with empty stats.
							}
						};
						Downloader downloader = new Downloader(streamAcceptor);
						infoTask = downloader;
						downloader.execute(new String[]{audioItem.uri});
					} else {
						// Passing StreamStats.empty() makes showTrackInfo take the plain-title
						// branch.
						showTrackInfo(audioItem, StreamStats.empty(), null);
					}
					return;
				}

				trackInfoItem = audioItem;
				TrackInfoListener metadataAcceptor = new TrackInfoListener() {
					@Override
					public void onTrackInfo(TrackInfo trackInfo) {
						showTrackInfo(audioItem, null, trackInfo);
					}
				};
				// Asset items read their tags from a file descriptor inside the APK's assets,
				// while remote items go to RemoteInfoTask.
				if (audioItem.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(metadataAcceptor);
					infoTask = assetTask;
					try {
						String assetName = audioItem.uri;
						String folder = playlist.folder;
						// The folder is prefixed when non-empty. For example, folder
						// "Podcast20796/podcast_playlist_11" and uri "ep1.mp3" give
						// "Podcast20796/podcast_playlist_11/ep1.mp3".
						String path = folder != null && !"".equals(folder) ? folder + "/" + assetName : assetName;
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
					} catch (IOException e) {
						// If openFd fails, the fetch state is cleared and a posted task removes
						// the dialog and shows an error toast.
						e.printStackTrace();
						infoTask = null;
						trackInfoItem = null;

						if (handler != null) handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(DIALOG_GETTING_TRACK_INFO);
								Toast.makeText(Podcast20796.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						});
					}
					return;
				}

				// Any other item is read through RemoteInfoTask using its uri.
				RemoteInfoTask remoteTask = new RemoteInfoTask(metadataAcceptor);
				infoTask = remoteTask;
				remoteTask.execute(new String[]{audioItem.uri});
				return;
			}
			// The removal is posted instead of run directly, so the dialog is prepared first and
			// removed afterwards.
			if (handler != null) handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
				}
			});
			break;
		}
		default:
			break;
		}
	}
}
