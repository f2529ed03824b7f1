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

/**
 * Loads, expands and saves playlists in a background thread.
 */
public class Podcast18296_PlaylistManager extends IntentService {

    /**
     * The current playlist
     */
    private static Playlist currentPlaylist = null;

	//*** STATUS
	/** The current status of the loading, expanding or saving */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	//*** BROADCASTING
	/** Broadcast manager */
	private LocalBroadcastManager broadcastManager;

	//*** LOADING AND SAVING
	/** The loader */
	private volatile Playlist.PlaylistLoader loader;
	/** The expander */
	private volatile Playlist.PlaylistBuilder expander;
	/** Indicates if loading and/or expanding has been cancelled */
	private volatile boolean cancelled;

    public Podcast18296_PlaylistManager() {
        // The name given to super labels the single worker thread on which onHandleIntent runs
        // queued intents one at a time.
        super("Podcast18296_PlaylistManager");
    }

    /**
	 * Creates the Intent for loading a playlist.
	 * @param context the context
	 * @param filename the filename
	 * @return the intent for loading a playlist
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.mivorio.dev341420.app413745.Podcast18296.PlaylistManager.action.LOAD", null, context, Podcast18296_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev341420.app413745.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 means no age limit in loadPlaylist, so loads started through this intent
		// are never rejected as STALE.
		intent.putExtra("com.mivorio.dev341420.app413745.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	//******************* PRIVATE METHODS
    /**
     * Loads the specified playlist from the specified filename.
	 * @param filename the filename from which to load the playlist
	 * @param maxAgeMillisecs the maximum age of the saved playlist, or 0 or less for no limit
	 * @return the loaded playlist, or null if it was not loaded
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // Prepare the result
        Playlist result = null;
		// Create the loader
        loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			// Load the playlist
			try {
				// The time is taken before loading, so a slow read does not count toward the
				// playlist's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
                // Only continue if the load was neither cancelled nor failed
				if (!loader.isCancelled() && !loader.hasFailed()) {
                    boolean ok = true;
                    if (maxAgeMillisecs > 0L) {
                        // A bad timestamp or one beyond the cutoff makes the saved playlist stale
                        long age = now - loader.timestamp;
                        // A negative age means the saved timestamp lies after now. For example,
                        // with a limit of 86400000 (24 h) and a timestamp 90000000 ms ago, the
                        // playlist is STALE.
                        if (age < 0 || age > maxAgeMillisecs) {
                            setStatus(PlaylistStatus.STALE);
                            ok = false;
                        }
                    }
                    // When stale, the result stays null and the status stays STALE, so the caller
                    // reports PLAYLIST_NOT_LOADED with that status.
                    if (ok) {
                        // Loaded, so get the current playlist
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Let the audio service know
                        AudioService.onPlaylistLoaded(result);
                    }
                }
			} catch (FileNotFoundException e) {
				// Could not find the file
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				// Error loading the playlist
				e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
        // Null on cancel, failure, staleness, a missing file or an IOException; the status says
        // which when one was set.
        return result;
    }

	/**
	 * Reads the current status from the shared preferences
	 * @param context the context
	 * @return the current status
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// Default to UNKNOWN state
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Get the shared preference which holds status
		SharedPreferences preferences = context.getSharedPreferences("com.mivorio.dev341420.app413745.Podcast18296.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			// The stored string must be a PlaylistStatus constant name; persistStatus writes
			// status.name(), which keeps that true.
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

    /**
     * The prefix shared by the action and broadcast names.
     * @return the package prefix
     */
    public static String getPrefix() {
        // Matches the start of the action and broadcast names used in this class.
        return "com.mivorio.dev341420.app413745.Podcast18296.PlaylistManager.";
    }

	/**
	 * The current playlist value
	 * @param currentPlaylist the playlist
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
        Podcast18296_PlaylistManager.currentPlaylist = currentPlaylist;
    }

	/**
	 * Saves the specified playlist. Intended to be called from the background thread (within onHandleIntent).
	 * @param playlist the playlist
	 * @param filename the filename
	 */
	private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, skips saving and falls through to
        // ERROR_SAVING plus an error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            // Set status
            setStatus(PlaylistStatus.SAVING);
            // Create the saver
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                // Save the playlist and send a broadcast indicating success or failure
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    // Indicate the save has succeeded
                    sendPlaylistSavedBroadcast(filename);
                    // Returning here keeps a successful save from reaching the error path below.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
		// Set status and send an error if there is one
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(filename, null);
    }

	/**
	 * Sets the current status
	 * @param status the new status
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is set before persisting. sendErrorBroadcast reads this field, so the status
		// must be set before any error broadcast.
		this.status = status;
		this.persistStatus("STATUS", status);
	}

	/**
	 * Sends a broadcast for the Activity to know when a playlist has been saved, including its filename.
	 * @param filename the filename
	 */
	private void sendPlaylistSavedBroadcast(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev341420.app413745.Podcast18296.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev341420.app413745.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Persists a status to shared preferences (because broadcasts don't allow static return values)
	 * @param key the preference key
	 * @param status the status to store
	 */
	private void persistStatus(String key, PlaylistStatus status) {
		// Persist the status
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev341420.app413745.Podcast18296.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so readStatus in other components sees the new
				// value as soon as setStatus returns.
				editor.commit();
			}
		}
	}

	/**
	 * Sends an error broadcast with the specified:
	 * @param filename the filename in case of an ERROR_SAVING, or null if no filename needed
	 * @param playlistId the playlist ID in case of an ERROR_EXPANDING, or null if one has not been determined
	 */
	private void sendErrorBroadcast(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.mivorio.dev341420.app413745.Podcast18296.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries whatever status was last set, so callers set the specific error status first.
		errorIntent.putExtra("com.mivorio.dev341420.app413745.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			errorIntent.putExtra("com.mivorio.dev341420.app413745.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra("com.mivorio.dev341420.app413745.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

	/**
	 * Returns the current playlist value
	 * @return the current playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

    /**
	 * Indicates if a playlist is currently being expanded.
	 * @param context the context
	 * @return true if a playlist is currently being expanded
	 */
	static boolean isExpanding(ContextWrapper context) {
		// The static checks read the persisted status because they have no service instance whose
		// field they could read.
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Indicates if a playlist is currently being loaded or being expanded.
	 * @param context the context
	 * @return true if loading or expanding
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Indicates if a playlist is currently being saved or being expanded.
	 * @param context the context
	 * @return true if saving or expanding
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

    @Override
    public void onCreate() {
        // broadcastManager must be set here, before any intent reaches onHandleIntent, which uses
        // it for every outcome.
        super.onCreate();

		// Set up the local broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);
    }

	@Override
	public void onDestroy() {
		// Cancel the loader or expander if they are still busy,
		// but not while saving since that is fast and is likely to be done while the app is being destroyed
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			// Marking the loader CANCELLED lets its own isCancelled checks stop the work on the
			// worker thread.
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
    protected void onHandleIntent(Intent intent) {
		// Kick off the appropriate background process
		if (intent != null) {
			final String action = intent.getAction();
            if ("com.mivorio.dev341420.app413745.Podcast18296.PlaylistManager.action.LOAD".equals(action)) {
				// Set status and persist it
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.mivorio.dev341420.app413745.PlaylistManager.extra.FILENAME");
                // One day (24 × 60 × 60 × 1000 = 86400000 ms) applies only when the extra is
                // absent; createLoadIntent always passes 0.
                long maxAgeC = intent.getLongExtra("com.mivorio.dev341420.app413745.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename != null && !"".equals(filename)) {
					// Load the playlist from the saved file
					Playlist loaded = loadPlaylist(filename, maxAgeC);

					// If we were cancelled or the loader or expander was cancelled, don't continue
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						// If we got a playlist
						if (loaded != null) {
							// Set the current playlist and send the broadcast
							if (loaded != null) {
								Intent errorIntent = new Intent();
								errorIntent.setAction("com.mivorio.dev341420.app413745.Podcast18296.PlaylistManager.broadcast.PLAYLIST_LOADED");
								errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The current playlist is assigned before sending, so receivers
								// that call getCurrentPlaylist get the new one.
								currentPlaylist = loaded;
								errorIntent.putExtra("com.mivorio.dev341420.app413745.PlaylistManager.extra.FILENAME", filename);
								errorIntent.putExtra("com.mivorio.dev341420.app413745.PlaylistManager.extra.PLAYLIST_ID", loaded.id);
								broadcastManager.sendBroadcast(errorIntent);
							}
						} else {
							// Fail; send the broadcast
							Intent errorIntent = new Intent();
							errorIntent.setAction("com.mivorio.dev341420.app413745.Podcast18296.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// STATUS tells receivers why nothing loaded, such as STALE or
							// NOT_FOUND set in loadPlaylist.
							errorIntent.putExtra("com.mivorio.dev341420.app413745.PlaylistManager.extra.STATUS", status.name());
							errorIntent.putExtra("com.mivorio.dev341420.app413745.PlaylistManager.extra.FILENAME", filename);
							broadcastManager.sendBroadcast(errorIntent);
						}
                    } else {
                        // Set status and send an error
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
                    }
                } else {
					// Load error; set status and send an error
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
				}
			} else if ("com.mivorio.dev341420.app413745.Podcast18296.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// GENERATE PLAYLIST
				Playlist original = currentPlaylist;
				// If we have the playlist we originally started with (XML/CSV) then expand
				if (original != null) {
					// The id is kept apart from original for the error broadcasts after expansion.
					String originalId = original.id;
					// Get the resource IDs
					int files = intent.getIntExtra("com.mivorio.dev341420.app413745.PlaylistManager.extra.FILES_RES_ID", 0);
					int titles = intent.getIntExtra("com.mivorio.dev341420.app413745.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptions = intent.getIntExtra("com.mivorio.dev341420.app413745.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypes = intent.getIntExtra("com.mivorio.dev341420.app413745.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					// Get the filename to save to
					String savedFilename = intent.getStringExtra("com.mivorio.dev341420.app413745.PlaylistManager.extra.FILENAME");
                    // Saving needs both the flag and a filename; a null filename passes this test,
                    // and savePlaylist then reports ERROR_SAVING.
                    boolean save = !"".equals(savedFilename) && intent.getBooleanExtra("com.mivorio.dev341420.app413745.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist expanded = null;

					// A CANCEL that arrived before this point skips building entirely.
					if (cancelled) {
						// Cancelled before expanding
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, original.id);
					} else {
						// Get the resources
						Resources res = getResources();
						if (original != null && res != null) {
							// Create an expander
							expander = new Playlist.PlaylistBuilder(original.id, original.title);
							if (expander != null) {
								// Get the resource arrays
								String[] fileArray = res.getStringArray(files);
								String[] titlesArray = res.getStringArray(titles);
								String[] descriptionsArray = res.getStringArray(descriptions);
								String[] trackTypesArray = res.getStringArray(trackTypes);

								// Copy the settings of the original
								expander.maxId = original.maxId;
								expander.maxBeforeId = original.maxBeforeId;
								expander.maxAfterId = original.maxAfterId;
								expander.errorText = original.errorText;

								// Expand the playlist
								expanded = expander.addTracks(fileArray, titlesArray, descriptionsArray, trackTypesArray).build();
							}
						}
					}

					// If we were asked to stop, tell the listener now and return
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, originalId);
						return;
					}

					// See if we expanded
					if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Let the audio service know
						AudioService.onPlaylistExpanded(expanded);
						// Send a broadcast for the Activity to know when a playlist has been expanded
						if (expanded != null) {
							Intent errorIntent = new Intent();
							errorIntent.setAction("com.mivorio.dev341420.app413745.Podcast18296.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is assigned before sending so receivers reading
							// getCurrentPlaylist see the expanded playlist.
							currentPlaylist = expanded;
							errorIntent.putExtra("com.mivorio.dev341420.app413745.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
							broadcastManager.sendBroadcast(errorIntent);
						}
						// Save if that was asked for
						if (save) {
							// Saving follows the EXPANDED broadcast, so the status then moves on
							// to SAVING and then SAVED or ERROR_SAVING.
							savePlaylist(expanded, savedFilename);
						}
					} else {
						// Error expanding
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, originalId);
					}
				} else {
					// Nothing to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// There is no playlist id to report because no current playlist exists.
					sendErrorBroadcast(null, null);
				}
			}
			else if ("com.mivorio.dev341420.app413745.Podcast18296.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist sets SAVING again itself, or ERROR_SAVING on bad input.
				setStatus(PlaylistStatus.SAVING);
				// Get the specified filename
				String filename = intent.getStringExtra("com.mivorio.dev341420.app413745.PlaylistManager.extra.FILENAME");
                // Save the playlist
                savePlaylist(currentPlaylist, filename);
			}
			else if ("com.mivorio.dev341420.app413745.Podcast18296.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * On a particular intent, allow for cancelling the loading or expanding task.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Only do something if this is an intent
		if (intent != null) {
			// If we are only asked to cancel, do so
			if ("com.mivorio.dev341420.app413745.Podcast18296.PlaylistManager.action.CANCEL".equals(intent.getAction()) ) {
				// Set a cancelled flag, which if the thread isn't ready yet will be checked afterward
				cancelled = true;

                // Pass on the cancel to the loader or expander
				if (loader != null) {
					// onStartCommand runs on the main thread, so this reaches work already running
					// on the worker thread; that is why these fields are volatile.
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Queued intents still reach onHandleIntent, which checks the cancelled flag
				stopSelf();
			}
		}
		// Do the usual thing if not this
		return super.onStartCommand(intent, flags, startId);
	}


} // END class Podcast18296_PlaylistManager
