/*
 * Background service that loads, expands and saves playlists, one request at a time on an
 * IntentService worker thread. Each step sets a PlaylistStatus in a volatile field and also writes
 * it to private shared preferences, so other components can poll it through the static getStatus
 * helpers. Results go out as local broadcasts carrying the status name, the filename and the
 * playlist id. The static loadedPlaylist cache links the steps: a load or expand fills it, and
 * later expand and save requests work on whatever it holds. A cancel is handled in onStartCommand
 * through flags that the worker checks.
 */
package com.mivorio.dev341420.app413745;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev341420.app413745.Playlist.PlaylistBuilder;
import com.mivorio.dev341420.app413745.Playlist.PlaylistLoader;
import com.mivorio.dev341420.app413745.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast37936_PlaylistManager extends IntentService {
	private static final String PREF_LAST_STATUS = "STATUS";
	private static final String PREFS_NAME =
			"com.mivorio.dev341420.app413745.Podcast37936.PlaylistManager";
	public  static final String ACTION_PREFIX =
			"com.mivorio.dev341420.app413745.Podcast37936.PlaylistManager.";
	public	static final String ACTION_LOAD =
			ACTION_PREFIX + "action.LOAD";
	public	static final String ACTION_EXPAND =
			ACTION_PREFIX + "action.EXPAND";
	public	static final String ACTION_SAVE =
			ACTION_PREFIX + "action.SAVE";
	public	static final String ACTION_CANCEL =
			ACTION_PREFIX + "action.CANCEL";
	public	static final String EXTRA_FILENAME =
			"com.mivorio.dev341420.app413745.PlaylistManager.extra.FILENAME";
	private	static final String EXTRA_MAX_AGE_MILLISECS =
			"com.mivorio.dev341420.app413745.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public  static final String EXTRA_STATUS =
			"com.mivorio.dev341420.app413745.PlaylistManager.extra.STATUS";
	public	static final String EXTRA_FILES_RES_ID =
			"com.mivorio.dev341420.app413745.PlaylistManager.extra.FILES_RES_ID";
	public	static final String EXTRA_TITLES_RES_ID =
			"com.mivorio.dev341420.app413745.PlaylistManager.extra.TITLES_RES_ID";
	public	static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.mivorio.dev341420.app413745.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public	static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.mivorio.dev341420.app413745.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public	static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.mivorio.dev341420.app413745.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public	static final String EXTRA_PLAYLIST_ID =
			"com.mivorio.dev341420.app413745.PlaylistManager.extra.PLAYLIST_ID";
	private static final String BROADCAST_ACTION_PREFIX =
			ACTION_PREFIX + "broadcast.";
	public	static final String BROADCAST_ACTION_ERROR =
			BROADCAST_ACTION_PREFIX + "ERROR";
	public	static final String BROADCAST_ACTION_PLAYLIST_LOADED =
			BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	public	static final String BROADCAST_ACTION_PLAYLIST_EXPANDED =
			BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	public	static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED =
			BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	public	static final String BROADCAST_ACTION_PLAYLIST_SAVED =
			BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";

	/**
	 * Created in onCreate, so it is ready before any intent is handled; its broadcasts stay inside
	 * this process.
	 */
	private LocalBroadcastManager broadcaster;
	/**
	 * Set on the main thread in onStartCommand and read on the worker thread, hence volatile.
	 * Nothing shown resets it, so it stays true for every later intent handled by this service
	 * instance.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistLoader loader;
	private volatile PlaylistBuilder builder;
	// cache of the currently loaded playlist
	private static Playlist loadedPlaylist;
	
	public Podcast37936_PlaylistManager() {
		super(Podcast37936_PlaylistManager.class.getSimpleName());
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Reads the persisted status, which can outlive the service instance, and returns UNKNOWN when
	 * no status has been written yet. Only names written by saveStatusPref are stored, and valueOf
	 * would throw IllegalArgumentException on any other string.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_LAST_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_LAST_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper cw) {
		return getStatus(cw) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * A max age of 0 turns off the staleness test in loadPlaylist, which needs maxAgeInMillisecs >
	 * 0. A saved playlist of any age is therefore accepted as FRESH.
	 */
	static Intent buildLoadIntent(Context ctx, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, ctx, Podcast37936_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// The loader is left running while saving so that a pending write is not abandoned when
		// the service dies. The builder is cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				// auto-cancel when service dies
				loader.state = LoaderState.CANCELLED;
			}
		}
		if (builder != null && (builder.isPending() || builder.isRunning())) {
			builder.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Keeps the in-memory field and the persisted preference in step. The broadcasts read the
	 * field, and the static helpers read the preference.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatusPref(PREF_LAST_STATUS, newStatus);
	}
	
	private void saveStatusPref(String key, PlaylistStatus status) {
		SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously on the worker thread, so the new status is on disk
				// before the next step or broadcast.
				editor.commit();
			}
		}
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist pl) {
		loadedPlaylist = pl;
	}
	
	/**
	 * onHandleIntent runs queued intents one after another, so a cancel has to act here, on
	 * arrival, to reach the job already running. The cancel intent is still passed to super and is
	 * later queued to the no-op branch of onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) { 
			cancelled = true;
			if (loader != null) {
				loader.state = LoaderState.CANCELLED;
			}
			if (builder != null) {
				builder.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted before the filename is checked, so an empty name ends as
				// ERROR_LOADING rather than staying LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent the default is 1000 * 60 * 60 * 24 = 86,400,000 ms,
				// which is one day.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist pl = loadPlaylist(filename, maxAge);
					// Cancellation is checked only after loadPlaylist returns. Any of the three
					// sources counts, and it takes precedence over a playlist that was loaded.
					if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (pl != null) {
						broadcastPlaylistLoaded(filename, pl);
					} else {
						// The status extra tells receivers why nothing was loaded. It can be
						// NOT_FOUND, STALE, ERROR_LOADING, or LOADING when the loader reported
						// failure without raising an exception.
						broadcastPlaylistNotLoaded(filename);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist pl = getLoadedPlaylist();
				if (pl == null) {
					// nothing has been loaded, so there is nothing to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					final String loadedId = pl.id;
					// track data comes from string-array resources
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A missing filename is null, and !"".equals(null) is true, so save can be set
					// with no filename. savePlaylist then rejects it with ERROR_SAVING.
					final boolean save = !"".equals(filename) && 
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist newPl = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pl.id);
						newPl = null;
					} else if (pl != null) {
						Resources res = getResources();
						if (res != null) {
							// The new builder copies the loaded playlist's id, title, author,
							// description and image URL, and its tracks come from the four arrays.
							builder = new PlaylistBuilder(pl.id, pl.title);
							if (builder != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descResId);
								String[] trackTypes = res.getStringArray(typesResId);
								builder.title = pl.title;
								builder.author = pl.author;
								builder.description = pl.description;
								builder.imageUrl = pl.imageUrl;
								PlaylistBuilder pb = 
										builder.addTracks(files, titles, descriptions, trackTypes);
								newPl = pb.build();
							}
						}
					}
					// A builder cancelled during addTracks or build is reported as
					// CANCELLED_EXPANDING, even if build still returned a playlist.
					if (builder != null && builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedId);
					} else if (newPl == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, loadedId);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told first, then broadcastPlaylistExpanded replaces the
						// static cache with the expanded playlist, and only after that is the
						// playlist saved.
						AudioService.onPlaylistExpanded(newPl);
						broadcastPlaylistExpanded(newPl);
						if (save) {
							savePlaylist(newPl, filename);
						}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// This saves whatever is cached. If nothing was loaded, savePlaylist receives null
				// and reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				Playlist pl = getLoadedPlaylist();
				savePlaylist(pl, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// nothing to do, cancelled it earlier
			}
		}
	}
	
	/**
	 * Returns null unless a saved playlist is read and is young enough. A fresh result is passed
	 * to AudioService here, while the static cache is filled later by broadcastPlaylistLoaded.
	 */
	private Playlist loadPlaylist(String filename, final long maxAgeInMillisecs) {
		loader = new PlaylistLoader();
		Playlist pl = null;
		if (loader != null) {
			try {
				// should we reload an older saved playlist?
				long now = System.currentTimeMillis();
				// now is taken before the read, so time spent loading does not count toward the
				// playlist's age.
				loader.load(this, filename);
				// abort without error if load was cancelled or failed
				if (loader.isCancelled() || loader.hasFailed()) {
					// A cancelled or failed load returns null and leaves the status unchanged;
					// onHandleIntent then tells the two cases apart.
					return pl;
				} else {
					long thenMillisecs = loader.timestamp;
					long ageMillisecs = now - thenMillisecs;
					// Example: with maxAge 86,400,000 and a playlist saved 90,000,000 ms ago, the
					// age is above the limit, so the result is STALE and null. A negative age,
					// meaning a timestamp ahead of now, is also treated as stale.
					if (maxAgeInMillisecs > 0 && (ageMillisecs < 0L || ageMillisecs > maxAgeInMillisecs)) {
						// saved playlist exists but is too old to use directly
						setStatus(PlaylistStatus.STALE);
						return pl;
					} else {
						// get playlist from loaded data
						pl = loader.getPlaylist(this);
						// have a saved playlist that is recent enough to use
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(pl);
					}
				} 
					
			} catch (FileNotFoundException fnf) {
				// no previously saved file
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				// something else went wrong while reading
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return pl;
	}
	
	/**
	 * A valid request replaces the loader field with one that wraps the playlist, so onDestroy and
	 * cancel act on this loader. A null playlist or a null or empty filename ends at once as
	 * ERROR_SAVING.
	 */
	private void savePlaylist(Playlist pl, String filename) {
		if (pl != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(pl);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				} catch (IOException ioe) {
					ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * The status extra comes from the field, so callers must call setStatus before this. The
	 * filename and id extras are left out when they are null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}
	
	/**
	 * Besides broadcasting, this fills the static cache that expand and save read. A null playlist
	 * sends nothing and leaves the cache alone.
	 */
	private void broadcastPlaylistLoaded(String filename, Playlist pl) {
		if (pl != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			loadedPlaylist = pl;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
			broadcaster.sendBroadcast(intent);
		}
	}
	
	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}
	
	/**
	 * Overwrites the cache with the expanded playlist, so a later save writes the expanded tracks.
	 */
	private void broadcastPlaylistExpanded(Playlist pl) {
		if (pl != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			loadedPlaylist = pl;
			intent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
			broadcaster.sendBroadcast(intent);
		}
	}
	
	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}
	
	
}
