/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, one intent at a
 * time, selected by the intent's action. Progress is stored in the status field and also in
 * SharedPreferences, so the static readStatus helpers can check it from any component without the
 * service instance. The current playlist lives in a static field: LOAD or setLoadedPlaylist fills
 * it, and EXPAND and SAVE read it. Results go out as local broadcasts, plus calls to AudioService.
 * CANCEL is acted on in onStartCommand on the main thread, which flips the volatile fields that
 * the worker checks.
 */
package com.mivorio.dev341420.app413745;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio154153_PlaylistManager extends IntentService {
	/**
	 * Used for action and broadcast names, and also as the SharedPreferences file name for the
	 * persisted status.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev341420.app413745.Audio154153.PlaylistManager";
	// extras use a shorter prefix than actions and broadcasts
	private static final String EXTRA_PREFIX = "com.mivorio.dev341420.app413745.PlaylistManager";
	/**
	 * Static, so it outlives each service instance and is shared by later intents and by the
	 * static accessors.
	 */
	private static Playlist loadedPlaylist;
	private static final String _STATUS_KEY = "STATUS";

	private LocalBroadcastManager broadcastManager;

	/**
	 * These fields are volatile because onStartCommand and onDestroy write them on the main thread
	 * while onHandleIntent reads them on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;

	public static String getActionPrefix() {
		// Adds the trailing dot, so getActionPrefix() + "action.LOAD" gives ACTION_PREFIX +
		// ".action.LOAD".
		return ACTION_PREFIX + ".";
	}

	public Audio154153_PlaylistManager() {
		super("Audio154153_PlaylistManager");
	}

	static Intent createLoadIntent(final Context context, final String playlistFilename) {
		final Intent result = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio154153_PlaylistManager.class);
		result.putExtra(EXTRA_PREFIX + ".extra.FILENAME", playlistFilename);
		// A max age of 0 makes loadPlaylist skip its staleness test, so a load started here
		// accepts the file whatever its timestamp.
		result.putExtra(EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS", 0l);
		return result;
	}

	/**
	 * Returns the playlist only when the loader neither failed nor was cancelled and the file is
	 * fresh enough. In that case it sets FRESH and calls AudioService before returning. Otherwise
	 * it returns null after setting STALE, NOT_FOUND or ERROR_LOADING. On a cancelled or failed
	 * load without an exception, it leaves the status as the caller set it.
	 */
	private	Playlist loadPlaylist(final String playlistFilename, final long maxAgeMillisecs) {
		Playlist result = null;
		PlaylistStatus newStatus = null;

		loader = new Playlist.PlaylistLoader();
		if ( loader != null) {
			try {
				final long startTimeMillisecs = System.currentTimeMillis();
				loader.load(Audio154153_PlaylistManager.this, playlistFilename);
				if ( !loader.isCancelled() && !loader.hasFailed()) {
					// For example, a start of 10000 and a timestamp of 4000 give an age of 6000,
					// which is STALE when the max age is 5000. A negative age, meaning a timestamp
					// later than the start, is also treated as STALE.
					final long ageMillisecs = startTimeMillisecs - loader.timestamp;
					if ( maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
						newStatus = PlaylistStatus.STALE;
					}
					else {
						result = loader.getPlaylist(Audio154153_PlaylistManager.this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				}
			}
			catch (final FileNotFoundException e) {
				newStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (final IOException e) {
				e.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}

			if ( newStatus != null) {
				setStatus(newStatus);
			}
		}
		return result;
	}

	static void setLoadedPlaylist(final Playlist _loadedPlaylist) {
		loadedPlaylist = _loadedPlaylist;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// The preferences are shared across the app's processes and contexts, so this reflects the
		// last setStatus from any service run.
		final SharedPreferences prefs = contextWrapper.getSharedPreferences(ACTION_PREFIX, Context.MODE_PRIVATE);
		if ( prefs != null && prefs.contains(_STATUS_KEY)) {
			// valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
			// constant name.
			result = PlaylistStatus.valueOf(prefs.getString(_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * The in-memory copy feeds the STATUS extra of broadcasts, and the persisted copy feeds
	 * readStatus.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		persistStatus(_STATUS_KEY, status);
	}

	private void persistStatus(final String key, final PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences(ACTION_PREFIX, Context.MODE_PRIVATE);
		if ( prefs != null) {
			final SharedPreferences.Editor prefsEditor = prefs.edit();
			if ( prefsEditor != null) {
				prefsEditor.putString(key, status.name());
				// commit writes synchronously, so a readStatus call made after setStatus returns
				// sees the new value.
				prefsEditor.commit();
			}
		}
	}

	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(ACTION_PREFIX + ".broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers tell the failure kind apart by this STATUS extra, because every error shares
		// one action.
		intent.putExtra(EXTRA_PREFIX + ".extra.STATUS", status.name());
		if ( filename != null) {
			intent.putExtra(EXTRA_PREFIX + ".extra.FILENAME", filename);
		}
		if ( playlistId != null) {
			intent.putExtra(EXTRA_PREFIX + ".extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_PREFIX + ".extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Any failure ends in ERROR_SAVING plus an error broadcast: a null playlist, a null or empty
	 * filename, or an IOException. Success sets SAVED and broadcasts PLAYLIST_SAVED.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		boolean saved = false;
		if ( playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the field so that onDestroy sees a loader during a save, and its SAVING
			// check keeps the save from being marked cancelled.
			loader = new Playlist.PlaylistLoader(playlist);
			if ( loader != null) {
				try {
					loader.save(Audio154153_PlaylistManager.this, filename);
					saved = true;
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
				catch (final IOException e) {
					e.printStackTrace();
				}
			}
		}
		if ( !saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// This must be set before any broadcast is sent, and onCreate runs before the first
		// onHandleIntent.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// stop an unfinished read, unless a save is in progress
		if ( status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		// Unlike the loader, the expander is cancelled whatever the status.
		if ( expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the IntentService worker thread, and intents are handled one after another in
		// arrival order.
		if (intent != null) {
			final String action = intent.getAction();
			if ( action == null) {
				//nothing to do
			}
			else if ((getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String playlistFilename = intent.getStringExtra(EXTRA_PREFIX + ".extra.FILENAME");
				// Without the extra the max age is 86400000 ms, which is 24 hours.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS", 86400000l);
				if ( playlistFilename == null || "".equals(playlistFilename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
				}
				else {
					Playlist playlist = loadPlaylist(playlistFilename, maxAgeMillisecs);
					// Cancellation is checked after the load and wins over its result, even if
					// loadPlaylist already set FRESH and notified AudioService.
					if ( cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFilename, null);
					}
					else if (playlist == null) {
						final Intent statusIntent = new Intent();
						statusIntent.setAction(ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED");
						statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is the one loadPlaylist left, such as STALE, NOT_FOUND
						// or ERROR_LOADING.
						statusIntent.putExtra(EXTRA_PREFIX + ".extra.STATUS", status.name());
						statusIntent.putExtra(EXTRA_PREFIX + ".extra.FILENAME", playlistFilename);
						broadcastManager.sendBroadcast(statusIntent);
					}
					else if ( playlist != null) {
						final Intent statusIntent = new Intent();
						statusIntent.setAction(ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED");
						statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored statically so that later EXPAND and SAVE intents work on this
						// playlist.
						loadedPlaylist = playlist;
						statusIntent.putExtra(EXTRA_PREFIX + ".extra.FILENAME", playlistFilename);
						statusIntent.putExtra(EXTRA_PREFIX + ".extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(statusIntent);
					}
				}
			}
			else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// A local copy keeps this intent on one playlist even if setLoadedPlaylist runs
				// meanwhile.
				final Playlist currentPlaylist = loadedPlaylist;
				if (currentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else {
					final String playlistId = currentPlaylist.id;
					// Each of the four ids must name a string-array resource, because
					// Resources.getStringArray throws Resources.NotFoundException for an id that
					// does not.
					final int filesNamesResId = intent.getIntExtra(EXTRA_PREFIX + ".extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra(EXTRA_PREFIX + ".extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID", 0);
					final String playlistFilename = intent.getStringExtra(EXTRA_PREFIX + ".extra.FILENAME");
					// This is true only when the flag is set and the filename is not empty. A null
					// filename still passes, and savePlaylist then reports ERROR_SAVING.
					final boolean shouldSave = !"".equals(playlistFilename) && intent.getBooleanExtra(EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING", false);
					if ( cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
					}
					else if ( currentPlaylist != null) {
						final Resources resources = getResources();
						if ( resources != null) {
							// The new playlist keeps the current id, title and metadata, and takes
							// its tracks from the four parallel resource arrays.
							expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
							if ( expander != null) {
								final String[] fileNames = resources.getStringArray(filesNamesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.author = currentPlaylist.author;
								expander.description = currentPlaylist.description;
								expander.link = currentPlaylist.link;
								expander.imageUrl = currentPlaylist.imageUrl;
								playlist = expander.addTracks(fileNames, titles, descriptions, trackTypes).build();
							}
						}
					}

					// A cancel that arrives from onStartCommand or onDestroy during the build is
					// reported in place of the built result.
					if ( expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if ( playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if ( playlist != null) {
							final Intent statusIntent = new Intent();
							statusIntent.setAction(ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED");
							statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = playlist;
							statusIntent.putExtra(EXTRA_PREFIX + ".extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(statusIntent);
						}
						// The save runs on the same worker thread, so the status moves from
						// EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
						if ( shouldSave) {
							savePlaylist(playlist, playlistFilename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			}
			else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String playlistFilename = intent.getStringExtra(EXTRA_PREFIX + ".extra.FILENAME");
				final Playlist currentPlaylist = loadedPlaylist;
				// If no playlist has been loaded, savePlaylist receives null and reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, playlistFilename);
			}
			else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				//nothing to do here--see onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so CANCEL can reach work already
	 * running on the worker thread. The CANCEL intent is still passed to super, and onHandleIntent
	 * then ignores it.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {

		if ( intent != null) {
			final String action = intent.getAction();
			if ( action != null && (getActionPrefix() + "action.CANCEL").equals(action)) {
				// The flag is checked by LOAD after loading and by EXPAND before building.
				this.cancelled = true;

				if ( loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if ( expander != null) {
					expander.cancel();
				}

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
