/*
 * Runs playlist load, expand and save requests one at a time on a background worker, with the
 * intent's action choosing the branch in onHandleIntent. Every step records a status both in a
 * field and in private shared preferences, so other components can poll it through the static
 * getters. Each outcome is announced as an in-process local broadcast carrying the status,
 * filename or playlist id. A successful load or expand replaces the static current playlist, which
 * expand and save then read back. A cancel intent is handled on the main thread in onStartCommand,
 * where it flags this instance and cancels the active loader or builder; the worker checks these
 * after a load and before and after an expand.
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

/**
 * Manages loading, expanding and saving playlists
 */
public class Audio182832_PlaylistManager
        extends
            IntentService {

    /**
     * Written from the worker thread and read by the broadcast helpers and onDestroy; getStatus
     * reads the persisted copy, not this field.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives the instance that set it; set by a successful load or expand or by
     * setCurrentPlaylist, and read as the input of expand and save.
     */
    private static Playlist currentPlaylist;
    /**
     * These volatile fields are shared between the worker thread in onHandleIntent and the main
     * thread in onStartCommand and onDestroy, which cancel whatever builder or loader is current.
     */
    private volatile Playlist.PlaylistBuilder expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Only ever set to true, so once a cancel reaches this instance every later load or expand it
     * handles reports a cancelled status.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    /**
     * The trailing dot lets action and broadcast names be appended directly; PREFS_NAME strips it
     * off again.
     */
    public static String getActionPrefix() {
		return "com.mivorio.dev341420.app413745.Audio182832.PlaylistManager.";
	}

	private static final String ACTION_LOAD =
            getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND =
            getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE =
            getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL =
        getActionPrefix() + "action.CANCEL";
    
    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this process get them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            getActionPrefix() + "broadcast.ERROR";
	
    // Parameters.
	public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev341420.app413745.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILENAME =
            "com.mivorio.dev341420.app413745.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID =
    		"com.mivorio.dev341420.app413745.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev341420.app413745.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
        "com.mivorio.dev341420.app413745.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev341420.app413745.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev341420.app413745.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev341420.app413745.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
    // Return values.
    public static final String EXTRA_STATUS =
            "com.mivorio.dev341420.app413745.PlaylistManager.extra.STATUS";
    //
    // Preferences
    //
    private static final String PREFS_NAME =
            getActionPrefix().substring(0, getActionPrefix().length() - 1);
    private static final String STATUS = "STATUS";

    /*
     * Other constants
     */
    public static final int NO_RESOURCE = 0; 
    /**
     * Any max age of zero or less turns off the age check in loadPlaylist.
     */
    private static final long NO_EXPIRY = 0;
    // expiry period: 1 day = 24 hours * 60 mins * 60 secs * 1000 millisecs
    private static final long DEFAULT_EXPIRY_MILLISECS = 24 * 60 * 60 * 1000;
    /**
     * Only the empty string matches; a null filename does not, and is left for savePlaylist to
     * reject.
     */
    private static final String NO_FILENAME = "";
    
	public Audio182832_PlaylistManager() {
		super("Audio182832_PlaylistManager");
	}

    /**
     * Creates an intent that starts this service to load a playlist from a file with the given filename.
     * If the service is already performing a task this action will be queued.
     * 
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Sends NO_EXPIRY, so a file loaded through this intent is accepted however old it is; a
        // load intent built without the extra gets the one-day default instead.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio182832_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, NO_EXPIRY);

        return intent;
    }
    
    @Override
    public void onCreate() {
    	super.onCreate();
        // Must exist before any broadcast helper runs; the service lifecycle calls onCreate before
        // any intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    /**
     * Reports SAVED with a saved broadcast, or ERROR_SAVING with an error broadcast when the
     * playlist or filename is null or empty or the write throws IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	if ((playlist == null) || (filename == null) || ("".equals(filename))) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
	        broadcastError(filename, null);
        }
    	else {
    		setStatus(PlaylistStatus.SAVING);
    		
    		// Kept in the shared field so cancel and onDestroy can reach it; onDestroy leaves it
    		// alone while the status is SAVING.
    		loader = new Playlist.PlaylistLoader(playlist);
    		
    		if (loader != null) {
	    		try {
	    			loader.save(this, filename);
	    			setStatus(PlaylistStatus.SAVED);
	    			broadcastPlaylistSaved(filename);
				} catch (IOException e) {
			        e.printStackTrace();
		    		setStatus(PlaylistStatus.ERROR_SAVING);
			        broadcastError(filename, null);
				} 
    		}
        }
    	
    }

	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
        		final String filename = intent.getStringExtra(EXTRA_FILENAME);
        		// Without the extra the max age is 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
        		long expiryMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_EXPIRY_MILLISECS);
        		
        		if ((filename == null) || ("".equals(filename))) {
        			setStatus(PlaylistStatus.ERROR_LOADING);
        	        broadcastError(filename, null);
                } else {
                	Playlist playlist = loadPlaylist(filename, expiryMillis);

                	// Tested after the load because a cancel arrives on the main thread while
                	// loading runs; the builder may remain from an earlier expand on this
                	// instance.
                	if ((cancelled) || 
                			((loader != null) && (loader.isCancelled())) ||
                			((expander != null) && (expander.isCancelled()))) {
                		setStatus(PlaylistStatus.CANCELLED_LOADING);
            	        broadcastError(filename, null);
                	} else {
	                	if (playlist == null) {
	        				// The broadcast carries the status loadPlaylist left, such as
	        				// NOT_FOUND or STALE, so receivers can tell why.
	        				broadcastPlaylistNotLoaded(filename);
	                	} else {
	                    	broadcastPlaylistLoaded(filename, playlist);
	                	}
                    } 
                }
                
            } else if (ACTION_EXPAND.equals(action)) {
            	// Rebuilds the current playlist with tracks from four string-array resources,
            	// keeping its id, title, description and playback flags, then publishes and
            	// optionally saves it.
            	setStatus(PlaylistStatus.EXPANDING);
            	// This method needs to store the playlist as well as broadcasting it
            	Playlist playlist = null;
            	// Read once into a local so a concurrent setCurrentPlaylist cannot swap the
            	// playlist part-way through.
            	Playlist oldPlaylist = currentPlaylist;
            	String playlistID = null;
            	
            	if (oldPlaylist != null) {
            		playlistID = oldPlaylist.id;
            		
		        	// All four ids should be supplied: an absent extra falls back to NO_RESOURCE
		        	// (0), which is passed straight to getStringArray.
		        	final int filesResId =
		                intent.getIntExtra(EXTRA_FILES_RES_ID, NO_RESOURCE);
		        	final int titlesResId =
		                intent.getIntExtra(EXTRA_TITLES_RES_ID, NO_RESOURCE);
		        	final int descriptionsResId =
		                intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, NO_RESOURCE);
		        	final int trackTypesResId =
		                intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, NO_RESOURCE);
		        	final String filename =
		        	        intent.getStringExtra(EXTRA_FILENAME);
		        	// Example: an empty filename with the flag true gives no save; a null filename
		        	// with the flag true still saves, and savePlaylist then reports ERROR_SAVING.
		        	final boolean save =
		        	        !(NO_FILENAME.equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
		
		        	if (cancelled) {
            			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        		        broadcastError((String)null, oldPlaylist.id);
            		} else if (oldPlaylist != null) {
		        		Resources res = getResources();
		        		
			        	if (res != null) {
			        		expander = new Playlist.PlaylistBuilder(oldPlaylist.id,
                                oldPlaylist.title);
			        		
			        		if (expander != null) { 
			        			String[] filesArray;
								filesArray = res.getStringArray(filesResId);
			
						        String[] titlesArray;
			        			titlesArray = res.getStringArray(titlesResId);
			
						        String[] descriptionsArray;
						        descriptionsArray = res.getStringArray(descriptionsResId);
			
						        String[] trackTypesArray;
		        				trackTypesArray = res.getStringArray(trackTypesResId);				    
				
						        expander.title = oldPlaylist.title;
						        expander.description = oldPlaylist.description;
						        expander.allowFastForwardAndRewind = oldPlaylist.allowFastForwardAndRewind;
						        expander.showTrackList = oldPlaylist.showTrackList;
						        playlist = expander.addTracks(filesArray,
						        		titlesArray,
						        		descriptionsArray,
						        		trackTypesArray).build();
		        			}
			        	}
	        		}
        		
	        		// Checked after the build because cancel can be called on the builder from the
	        		// main thread while tracks are added.
	        		if ((expander != null) && (expander.isCancelled())) {
	        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				        broadcastError((String)null, playlistID);
            		} else if (playlist != null) {
                		setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the new playlist first. broadcastPlaylistExpanded
                        // then replaces currentPlaylist with it, so the save below writes the
                        // expanded playlist.
                        AudioService.onPlaylistExpanded(playlist);
                		broadcastPlaylistExpanded(playlist);
			        	if (save) {
			        		savePlaylist(playlist, filename);
			        	}
                	} else {
                		// Reached when no resources were available or the build produced no
                		// playlist.
                		setStatus(PlaylistStatus.ERROR_EXPANDING);
        		        broadcastError((String)null, playlistID);
                	}
            	}
            	else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
    			    broadcastError((String)null, playlistID);
            	}
            } else if (ACTION_SAVE.equals(action)) {
            	// Saves whatever playlist is current; with none, savePlaylist reports
            	// ERROR_SAVING.
            	setStatus(PlaylistStatus.SAVING);
            	final Playlist playlist = currentPlaylist;
            	final String filename =
            	        intent.getStringExtra(EXTRA_FILENAME);
            	
            	savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// cancelling is handled in onStartCommand
            }    
        }
    }

	/**
	 * Runs on the main thread as each intent arrives, before the intent is queued for the worker,
	 * which is what lets a cancel reach work already running.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (expander != null) {
					expander.cancel();
				}
				
				// The cancel intent is still passed on to super below and reaches onHandleIntent,
				// where it does nothing.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A loader is not cancelled while the status is SAVING; otherwise a running or pending
		// loader is marked CANCELLED.
		if ((status != PlaylistStatus.SAVING) &&
				(loader != null) &&
				((loader.isRunning()) || (loader.isPending()))) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if ((expander != null) && ((expander.isRunning()) || (expander.isPending()))) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	/**
     * Returns a playlist loaded from the given filename
     */
    private Playlist loadPlaylist(String filename, long expiryMillis) {
		Playlist playlist = null;
        
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			try {
				// Taken before the load, so the file's age is measured from when the request
				// started.
				long now = System.currentTimeMillis();
				
				loader.load(this, filename);
				
				if ((!(loader.isCancelled())) &&
						(!(loader.hasFailed()))) {
    				// Example with the one-day default: a timestamp 30 hours old gives fileAge
    				// 108,000,000 > 86,400,000, so STALE and a null result; a timestamp in the
    				// future gives a negative age and is also STALE.
    				long fileAge = now - loader.timestamp;
    				
    				if ((expiryMillis > 0) && 
    						((fileAge < 0) ||
    						(fileAge > expiryMillis))) {
    					setStatus(PlaylistStatus.STALE);
    				} else {
    					playlist = loader.getPlaylist(this);
    					setStatus(PlaylistStatus.FRESH);
    					// AudioService gets the playlist here, before the loaded broadcast sets
    					// currentPlaylist.
    					AudioService.onPlaylistLoaded(playlist);
    				}
				}
			} catch (FileNotFoundException e) {
				// A missing file only sets the status and returns null, which leads to a
				// not-loaded broadcast.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
    }

    static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

    static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns UNKNOWN when nothing is stored; valueOf throws IllegalArgumentException if the
	 * stored text names no constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus stat = PlaylistStatus.UNKNOWN;
		final SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if ((settings != null) &&
				(settings.contains(STATUS))) {
			String vpStatus = settings.getString(STATUS, PlaylistStatus.UNKNOWN.name());
			stat = PlaylistStatus.valueOf(vpStatus);
		}
		
		return stat;
	}

	private void saveStatus(String key, PlaylistStatus status) {
		final SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes before returning; setStatus is only called from the worker thread,
				// so the wait never falls on the main thread.
				editor.commit();
			}
		}
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts here and also in isSaving, so during an expand both return true.
		return (status == PlaylistStatus.LOADING) ||
			(status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING) ||
			(status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * The field is set first so the broadcast helpers, which read it, send the same status that is
	 * persisted.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS, status);
	}
	
    /*
     * Broadcast handling
     */
    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // Set just before sending, so receivers calling getCurrentPlaylist see the loaded
            // playlist.
            currentPlaylist = playlist;
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcastManager.sendBroadcast(broadcast);
        }
    }
	
    private void broadcastPlaylistNotLoaded(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		broadcast.putExtra(EXTRA_FILENAME, filename);
		
		broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcastManager.sendBroadcast(broadcast);
        }
    }
    
    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        
        broadcastManager.sendBroadcast(broadcast);
    }
	
    /**
     * Filename and playlist id are added only when non-null; the status is always included.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
        	broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
        	broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        
        broadcastManager.sendBroadcast(broadcast);
    }
	
}
