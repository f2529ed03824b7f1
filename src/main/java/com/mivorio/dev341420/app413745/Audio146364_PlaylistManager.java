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
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio146364_PlaylistManager extends IntentService {
	
	// Instance (non-static) private members:
	// Current status of the most recent/ongoing load/save/expand operation:
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// Local broadcast manager used to send this service's broadcasts:
	private LocalBroadcastManager broadcastManager;
	
	// PlaylistLoader for performing/cancelling load/save/expand operations on the playlist:
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	
	// Indicates whether the current operation has been cancelled by a CANCEL intent:
	private volatile boolean cancelled;
	
	// Static/class members:
	// Namespace for actions, broadcasts and the status preferences:
	private static final String actionNamespace = "com.mivorio.dev341420.app413745.Audio146364.PlaylistManager";
	// Namespace for intent extras:
	private static final String extraNamespace = "com.mivorio.dev341420.app413745.PlaylistManager";
	private static final String broadcastPrefix = actionNamespace + ".broadcast.";
	
	// Intent actions:
	private static final String ACTION_EXPAND = actionNamespace + ".action.EXPAND";
	private static final String ACTION_LOAD = actionNamespace + ".action.LOAD";
	private static final String ACTION_SAVE = actionNamespace + ".action.SAVE";
	private static final String ACTION_CANCEL = actionNamespace + ".action.CANCEL";
	
	// Incoming intent action extra's:
	private static final String EXTRA_FILES_RES_ID = extraNamespace + ".extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = extraNamespace + ".extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = extraNamespace + ".extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = extraNamespace + ".extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = extraNamespace + ".extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILENAME = extraNamespace + ".extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = extraNamespace + ".extra.MAX_AGE_MILLISECS";
	
	// Outgoing broadcast extra's:
	private static final String EXTRA_STATUS = extraNamespace + ".extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = extraNamespace + ".extra.PLAYLIST_ID";
	
	// Default cache expiry time:
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; // 24 hrs
	
	// Store the currently-loaded playlist locally:
	private static Playlist currentPlaylist;
	
	public Audio146364_PlaylistManager() {
		super("Audio146364_PlaylistManager");
	}
	
	// Creates the intent to load the playlist from the given file (no age limit):
	static Intent createLoadIntent(Context context, String filename)
	{
		// A max age of 0 disables the age check in loadPlaylist, so a load started from this
		// intent accepts the file however old it is.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio146364_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	// Loads the playlist from the given file, rejecting it as stale if older than maxAgeMs (when positive):
	private Playlist loadPlaylist(String filename, long maxAgeMs)
	{
		playlistLoader = new Playlist.PlaylistLoader();
		Playlist result = null;
		if (playlistLoader != null)
		{
			try
			{
				long startTimeMs = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed())
				{
					// Cancelled or failed: leave the status unchanged and return no playlist.
				}
				else
				{
					// Not cancelled:
					// Check the age, ignore if older than the cutoff:
					long ageMs = startTimeMs - playlistLoader.timestamp;
					// The age check applies only when maxAgeMs > 0. A timestamp later than the
					// start time (negative age) also counts as stale. Example: with the 24 h
					// default of 86,400,000 ms, a file written 25 h earlier has age 90,000,000 and
					// is rejected.
					if ((maxAgeMs > 0) && ((ageMs < 0) || (ageMs > maxAgeMs)))
					{
						// Stale:
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						// Get the loaded playlist:
						result = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist before the broadcast, but
						// onHandleIntent stores currentPlaylist only after the cancellation check.
						AudioService.onPlaylistLoaded(result);
					}
				}
			}
			catch (FileNotFoundException ex)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException ex)
			{
				// Log the exception and flag the error:
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	/**
	 * Other components can query the status here without reaching the service instance. Returns
	 * UNKNOWN when nothing has been stored. A stored value that is not a PlaylistStatus name makes
	 * valueOf throw.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences(actionNamespace, MODE_PRIVATE);
		if ((sharedPreferences != null) && (sharedPreferences.contains("STATUS")))
		{
			String status = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(status);
		}
		return result;
	}

	// Returns the namespace prefix shared by this service's actions and broadcasts.
	public static String getActionPrefix()
	{
		return actionNamespace + ".";
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist, or a null or empty filename, goes straight to ERROR_SAVING and the
		// error broadcast.
		if ((playlist != null) && (filename != null) && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null)
			{
				try
				{
					playlistLoader.save(this, filename);
					
					// Saved:
					setStatus(PlaylistStatus.SAVED);
					
					// Broadcast success along with the filename the playlist was saved to:
					broadcastPlaylistSaved(filename);
					// Returning here skips the error tail below.
					return;
				}
				catch (IOException ex)
				{
					// Fall-through to send error intent:
					ex.printStackTrace();
				}
			}
		}
		// Fall-through function-terminating code:
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * The field and the preference must be updated together. onDestroy and broadcastError read the
	 * field, while the static is* queries read the preference.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus; // For access within the instance (opposed to readStatus which is static and uses SharedPreferences)
		saveStatusPref("STATUS", newStatus);
	}
	
	private void broadcastPlaylistSaved(String filename)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(broadcastPrefix + "PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);	}
	
	private void saveStatusPref(String prefKey, PlaylistStatus status)
	{
		SharedPreferences sharedPreferences = getSharedPreferences(actionNamespace, MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null)
			{
				editor.putString(prefKey, status.name());
				// commit() writes synchronously, so readStatus sees the new value as soon as
				// setStatus returns.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistID)
	{
		// Intent for broadcasts:
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(broadcastPrefix + "ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read at send time, so callers must set the error status before calling
		// this.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		
		// Optional filename/playlistID:
		if (filename != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		
		// Broadcast the intent:
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// Local broadcast manager:
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// Make sure that the loader is cancelled when the service is killed
		// (unless it's saving!):
		if (status != PlaylistStatus.SAVING)
		{
			if (playlistLoader != null)
			{
				if (playlistLoader.isRunning() || playlistLoader.isPending())
				{
					// Cancel if loading/paused:
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		
		// Cancel builder:
		if (playlistExpander != null)
		{
			if (playlistExpander.isRunning() || playlistExpander.isPending())
			{
				// Cancel if expanding/paused:
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}
	
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) // Then it was an intent for loading a playlist from a file
			{
				// Update the status to indicate we've got an intent and started loading:
				setStatus(PlaylistStatus.LOADING);
				
				// Get the filename to load the playlist from:
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The 24 h default applies only when the extra is absent; an explicit 0 turns the
				// age check off.
				long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if ((filename == null) || ("".equals(filename)))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Otherwise try and load the playlist:
				Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
				// Any of the three cancellation signals overrides whatever status loadPlaylist set
				// and reports CANCELLED_LOADING instead.
				if (cancelled || ((playlistLoader != null) && (playlistLoader.isCancelled())) || ((playlistExpander != null) && (playlistExpander.isCancelled())))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// Playlist loaded/not loaded - set-up the intent:
				if (playlist != null)
				{
					if (playlist != null)
					{
						// Intent for broadcasts:
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(broadcastPrefix + "PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Store the loaded playlist:
						currentPlaylist = playlist;
						
						// Include filename playlist loaded from:
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						
						// Include the playlist id:
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						
						// Broadcast the intent:
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					// Intent for broadcasts:
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(broadcastPrefix + "PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here is the one loadPlaylist left: STALE, NOT_FOUND or
					// ERROR_LOADING. It is still LOADING if the loader failed without an
					// exception.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					
					// Broadcast the intent:
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				return;
			}
			else if (ACTION_EXPAND.equals(action)) // Then it was an intent to expand a playlist.
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = null;
				
				// Work on the playlist that is current when expanding starts:
				Playlist sourcePlaylist = currentPlaylist;
				
				// If there's no current playlist (loaded/expanded) then fall-out case:
				if (sourcePlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				// The id is captured before expanding so that the error and cancel broadcasts can
				// carry it.
				String playlistID = sourcePlaylist.id;
				
				// Retrieve the necessary bits from the parameters:
				int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// True only when the flag is set and the filename is not empty. A missing filename
				// with the flag set still gives true, and savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = !(("".equals(filename)) || (!intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));
				
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
				}
				else if (sourcePlaylist != null)
				{
					Resources resources = getResources();
					if (resources != null)
					{
						// Set-up the builder, then expand the playlist:
						playlistExpander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
						if (playlistExpander != null)
						{
							// The resource ids default to 0 when an extra is missing, and
							// getStringArray(0) throws Resources.NotFoundException, so all four
							// ids must be supplied.
							String[] filenames = resources.getStringArray(filesResID);
							String[] titles = resources.getStringArray(titlesResID);
							String[] descriptions = resources.getStringArray(descriptionsResID);
							String[] trackTypeStrings = resources.getStringArray(trackTypesResID);
							
							// Carry the playlist's details over to the builder:
							playlistExpander.description = sourcePlaylist.description;
							playlistExpander.author = sourcePlaylist.author;
							playlistExpander.imageUrl = sourcePlaylist.imageUrl;
							playlistExpander.category = sourcePlaylist.category;
							
							playlist = playlistExpander.addTracks(filenames, titles, descriptions, trackTypeStrings).build();
						}
					}
				}
				
				// Cancelled? Again fall-out:
				if ((playlistExpander != null) && (playlistExpander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistID);
					return;
				}
				else if (playlist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the expanded playlist; currentPlaylist is replaced with
					// it only after this call.
					AudioService.onPlaylistExpanded(playlist);

					if (playlist != null)
					{
						// Intent for broadcasts:
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(broadcastPrefix + "PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Store the expanded playlist:
						currentPlaylist = playlist;

						// Include the playlist id:
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

						// Broadcast the intent:
						broadcastManager.sendBroadcast(broadcastIntent);
					}

					// Saving runs after the EXPANDED broadcast, so the status then moves on to
					// SAVING and then SAVED or ERROR_SAVING.
					if (saveAfterExpanding)
					{
						savePlaylist(playlist, filename);
					}

				}
				else	// Playlist null:
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistID);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// A null currentPlaylist ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand.
			}
			// Else wasn't for me!
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null)
		{
			final String action = intent.getAction();
			// onStartCommand runs on the main thread, whereas onHandleIntent handles queued
			// intents one at a time on the worker thread. Handling CANCEL here lets it reach a job
			// that is already running. The volatile flag makes the change visible to that thread.
			if (ACTION_CANCEL.equals(action))
			{
				// Flag the cancel request:
				cancelled = true;

				// Cancel via loader/builder:
				if (playlistLoader != null)
				{
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}
				
				// Stops the service; onDestroy then cancels any loader or builder that is still
				// loading, expanding or paused.
				stopSelf();
			}
		}
		// The CANCEL intent is also queued, but onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
