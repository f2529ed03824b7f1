/*
 * Shows a playlist in a RecyclerView and, on request, a dialog with one track's details. The
 * playlist is built straight from resource arrays unless they hold expandable entries. In that
 * case onCreate asks Audio154153_PlaylistManager to LOAD, the receiver registered from onStart to
 * onStop reacts to LOADED, NOT_LOADED (which starts EXPAND) or EXPANDED, and onStop asks for SAVE.
 * Track info starts from the context menu: a progress dialog's onPrepareDialog starts a lookup
 * task, kept in pendingTask, whose result opens the info dialog. The pending item, the failed URL,
 * the text fields and the scroll offset are kept across recreation in the saved state.
 */
package com.mivorio.dev341420.app413745;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;

/**
 * Lists this variant's playlist. A row's context menu offers the track's info: the stream
 * server's statistics for a live stream, the tags of any other track.
 */
public class Audio154153 extends MivorioActivity implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Shared by every instance; isParentReachable queries it with this activity.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * Registered only between onStart and onStop, so a manager broadcast sent while the activity
	 * is stopped is missed here; the playlist is read from the manager's static slot, not from the
	 * intent.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev341420.app413745.Audio154153.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				Playlist loadedPlaylist = Audio154153_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					refreshList();
					// Only a loaded playlist is saved here. An expanded playlist is saved by the
					// manager itself, because expandPlaylist sends SAVE_AFTER_EXPANDING.
					savePlaylist();
				}
			} else if ("com.mivorio.dev341420.app413745.Audio154153.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// There is no saved copy to load, so the playlist is rebuilt from the resource arrays.
				expandPlaylist();
			} else if ("com.mivorio.dev341420.app413745.Audio154153.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				Playlist expandedPlaylist = Audio154153_PlaylistManager.getLoadedPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					refreshList();
				}
			}
		}
	}

	/**
	 * Vertical scroll offset of the info dialog's content; saved across recreation and reset to 0
	 * for each new track.
	 */
	int infoScrollY;
	/**
	 * Texts of the info dialog's sections; a null or empty value hides its section, and an empty
	 * title shows the no-title string.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * True from showTrackInfo's showDialog until the info dialog's OK button or cancel;
	 * onPrepareDialog fills the views only while it is set.
	 */
	boolean showingTrackInfo;
	/**
	 * The item picked in the context menu, waiting for onPrepareDialog to start its lookup;
	 * parcelled into the saved state when non-null.
	 */
	AudioItem pendingItem;
	/**
	 * The running lookup, kept so the progress dialog's cancel and onDestroy can cancel it.
	 */
	TrackInfoTask pendingTask;
	// The stream whose status page failed last (error -1 or -3); it is not asked again.
	volatile String lastBadHtml;
	/**
	 * Set when the info dialog is first created; while it is null, updateTrackInfoViews does
	 * nothing.
	 */
	private View infoView;
	/**
	 * Whether the resource arrays hold expandable entries; only then does the manager load, expand
	 * and save the playlist.
	 */
	private boolean playlistExpandable;
	private Playlist playlist;
	private RecyclerView recyclerView;
	private LocalBroadcastManager broadcastManager;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Created along with the activity, so its posts run on the main thread; showTrackInfo and the
	 * failure paths open and close dialogs through it.
	 */
	private final Handler handler = new Handler();

	/**
	 * Dialog ids passed to showDialog and removeDialog. The info dialog is filled in
	 * onPrepareDialog.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Id of the indeterminate progress dialog; its onPrepareDialog starts the lookup for
	 * pendingItem.
	 */
	static final int DIALOG_GET_TRACK_INFO = 3;

	/**
	 * Asks the playlist manager to load the saved playlist. The age limit is in milliseconds; 0
	 * takes the saved playlist however old it is.
	 */
	private void loadPlaylist(long checkIntervalMilliseconds) {
		// The receiver reacts to the two answers to this request: PLAYLIST_LOADED shows and saves
		// the result, and PLAYLIST_NOT_LOADED starts expandPlaylist.
		Intent intent = new Intent("com.mivorio.dev341420.app413745.Audio154153.PlaylistManager.action.LOAD", null, this, Audio154153_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev341420.app413745.PlaylistManager.extra.FILENAME", "Audio154153_playlist.json");
		// Example: onCreate passes 86400000, one day, when no track info is shown or pending, and
		// 0 otherwise.
		intent.putExtra("com.mivorio.dev341420.app413745.PlaylistManager.extra.MAX_AGE_MILLISECS", checkIntervalMilliseconds);
		startService(intent);
	}

	/**
	 * The manager's playlist is replaced by an empty builder playlist, which the expansion fills
	 * from the resource arrays whose ids travel in the intent. The result arrives as
	 * PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev341420.app413745.Audio154153.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio154153_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.id = getClass().getName();
		// The manager's slot holds this empty AUTOMATIC playlist, whose id is this activity's
		// class name, before the EXPAND request is started.
		Audio154153_PlaylistManager.setLoadedPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev341420.app413745.PlaylistManager.extra.FILES_RES_ID", R.array.Audio154153_track_files);
		intent.putExtra("com.mivorio.dev341420.app413745.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio154153_track_titles);
		intent.putExtra("com.mivorio.dev341420.app413745.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio154153_track_descriptions);
		intent.putExtra("com.mivorio.dev341420.app413745.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio154153_track_types);
		intent.putExtra("com.mivorio.dev341420.app413745.PlaylistManager.extra.FILENAME", "Audio154153_playlist.json");
		intent.putExtra("com.mivorio.dev341420.app413745.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
	}

	/**
	 * Puts the current playlist into the manager's static slot first, then requests SAVE to the
	 * same file name that LOAD and EXPAND use.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev341420.app413745.Audio154153.PlaylistManager.action.SAVE", null, this, Audio154153_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev341420.app413745.PlaylistManager.extra.FILENAME", "Audio154153_playlist.json");
		Audio154153_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist.
	 */
	private void refreshList() {
		// The first call also registers this activity as the click and context-menu listener;
		// later calls keep the same adapter instance.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio154153));
		} else {
			((PlaylistAdapter)recyclerView.getAdapter()).setPlaylist(playlist);
		}
	}

	/**
	 * Shows the info dialog of a live stream. Statistics other than the empty instance add the
	 * song title below the item title, separated by a blank line, and the five stream lines.
	 */
	void showTrackInfo(final AudioItem item, final StreamStats liveStats) {
		// Runs on the caller's thread before the post, so the lookup counts as finished at once; a
		// progress cancel arriving in between finds pendingTask null and does nothing.
		clearTrackInfo();
		handler.post(new Runnable() {
			@Override
			public void run() {
				// removeDialog rather than dismiss, so the next lookup builds a fresh progress
				// dialog.
				removeDialog(DIALOG_GET_TRACK_INFO);
				String shoutcastInfo = "";
				// A reference test: only the shared empty instance, which is used for a URL that
				// failed last, skips the statistics.
				if (liveStats != null && liveStats != StreamStats.empty()) {
					String sep = System.getProperty("line.separator");
					// Example: item title Jazz and song title Blue give Jazz, a blank line, then
					// Blue; an empty song title leaves just Jazz.
					trackInfoTitle = liveStats.getSongTitle().length() > 0 ?
							(item.title + sep + sep + liveStats.getSongTitle()) : item.title;
					// Any nonzero status reads as online; the five lines follow in this order, one
					// per line.
					shoutcastInfo =
							getString(liveStats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + sep +
									getString(R.string.metadata_current_listeners, liveStats.currentListeners, liveStats.uniqueListeners) + sep +
									getString(R.string.metadata_peak_listeners, liveStats.peakListeners) + sep +
									getString(R.string.metadata_max_listeners, liveStats.maxListeners) + sep +
									getString(R.string.metadata_bitrate, liveStats.bitrate);
				} else {
					trackInfoTitle = item.title;
				}
				trackInfoShoutcast = shoutcastInfo;
				// Set to empty so showSection hides the artist, album and year sections.
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;
				// Resets the scroll offset before showDialog, so the refill in onPrepareDialog
				// scrolls the new text to the top.
				prepareTrackInfoDialog();
				// Set before showDialog because onPrepareDialog refills the views only while it is
				// true.
				showingTrackInfo = true;
				showDialog(DIALOG_TRACK_INFO);
			}
		});
	}

	/**
	 * Ends the finished lookup: its task and item are let go.
	 */
	void clearTrackInfo() {
		pendingTask = null;
		pendingItem = null;
	}

	/**
	 * Fills the info dialog's views, once it exists, from the track info fields. A section whose
	 * value is empty hides its heading, separator and text.
	 */
	void updateTrackInfoViews() {
		if (infoView == null)
			return;
		TextView textView = (TextView)infoView.findViewById(R.id.title_text);
		textView.setText((trackInfoTitle == null || trackInfoTitle.length() == 0)
				? getString(R.string.track_has_no_title) : trackInfoTitle);
		showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
		showSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
		showSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
		showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
		showSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
		// Posted so the scroll runs after layout. Before that the ScrollView has no content
		// height and would clamp to 0.
		infoView.post(new Runnable() {
			@Override
			public void run() {
				infoView.scrollTo(0, infoScrollY);
			}
		});
	}

	/**
	 * The heading, separator and text share the visibility derived from value, so a hidden section
	 * leaves no gap.
	 */
	private void showSection(int headingId, int lineId, int textId, String value) {
		int visibility = (value != null && value.length() > 0) ? View.VISIBLE : View.GONE;
		infoView.findViewById(headingId).setVisibility(visibility);
		infoView.findViewById(lineId).setVisibility(visibility);
		TextView textView = (TextView)infoView.findViewById(textId);
		textView.setText(value);
		textView.setVisibility(visibility);
	}

	/**
	 * New track info opens scrolled to the top.
	 */
	void prepareTrackInfoDialog() {
		infoScrollY = 0;
	}

	/**
	 * A null URL never counts as new.
	 */
	private boolean isNewBadHtml(String url) {
		// Example: once a stream's URL equals lastBadHtml, another info request for it returns
		// false and the item is shown with empty statistics instead of downloading again.
		return url != null && !url.equals(lastBadHtml);
	}

	@Override
	public final void onItemClick(int index) {
		// A row offers its jobs through its context menu only.
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index) {
		// The entry's group is the action (6 track info) and its item id the track's index.
		AudioItem item = playlist != null ? playlist.getItem(index) : null;
		// Without a playlist, or when getItem gives null, no entry is added.
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, index, 0, R.string.audio_context_menu_track_info);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Entries of other groups, such as the base activity's, go to the superclass.
		if (item.getGroupId() != 6)
			return super.onContextItemSelected(item);
		// The item id carries the row index set in onCreateItemContextMenu.
		AudioItem item2 = playlist != null ? playlist.getItem(item.getItemId()) : null;
		if (item2 != null) {
			pendingItem = item2;
			// Only the item is stored here; the lookup itself starts in onPrepareDialog when the
			// progress dialog is shown.
			showDialog(DIALOG_GET_TRACK_INFO);
		}
		// Returns true even when no item was found, so the selection counts as handled.
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio154153_activity_title);
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));

		// Reads back what onSaveInstanceState wrote; a missing key leaves false, null or 0.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
		}

		// This check picks which playlist path onCreate, onStop and the receiver take.
		playlistExpandable = Playlist.isExpandable(this, R.array.Audio154153_track_types, R.array.Audio154153_track_files);
		if (!playlistExpandable) {
			// A playlist with no expandable entries is built straight from the resource arrays,
			// with no manager round trip.
			Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this).fromResources(this,
					R.array.Audio154153_track_files,
					R.array.Audio154153_track_titles,
					R.array.Audio154153_track_descriptions,
					R.array.Audio154153_track_types);
			builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
			builder.id = getClass().getName();
			playlist = builder.build();
			refreshList();
		} else if (!Audio154153_PlaylistManager.isLoadingOrExpanding(this)) {
			// While track info is shown or fetched, the saved playlist is taken however old it is.
			loadPlaylist(!showingTrackInfo && pendingItem == null ? 86400000L : 0L);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		final Dialog dialog;
		switch(id) {
		case DIALOG_TRACK_INFO:
			// Kept in infoView so updateTrackInfoViews and onSaveInstanceState can reach its
			// views; the dialog, not a parent view group, holds it.
			infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
				.setCancelable(true)
				.setView(infoView)
				.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Clearing the flag stops onPrepareDialog from refilling the views and
							// lets a later onCreate use the one-day age limit again.
							showingTrackInfo = false;
						}
					}
				)
				.setOnCancelListener(
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}
				)
				.create();
			break;

		case DIALOG_GET_TRACK_INFO:
			{
				// Indeterminate, so it shows activity without a fraction done.
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog also cancels the lookup, so its listener never
				// opens the info dialog.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Null once showTrackInfo or clearTrackInfo has run, so a cancel after the
						// result changes nothing.
						if (pendingTask != null) {
							pendingTask.cancel(true);
							clearTrackInfo();
							removeDialog(DIALOG_GET_TRACK_INFO);
						}
					}
				});
			}
			break;

		default:
			// Ids other than the two above are left to the superclass.
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * The progress dialog starts the lookup of the pending item: stream statistics for a live
	 * stream whose URL has not failed before, the tags of a bundled or remote file otherwise.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Every showDialog on the existing info dialog passes here, so its views are refilled from
		// the fields each time.
		if ((id == DIALOG_TRACK_INFO) && showingTrackInfo) {
			updateTrackInfoViews();
		} else if (id == DIALOG_GET_TRACK_INFO) {
			// Read once, so every branch and every listener gets the same item.
			final AudioItem item = pendingItem;
			if (item == null) {
				handler.post(new Audio154153$19(this));
			} else if (item.type.isLiveStream()) {
				if (isNewBadHtml(item.uri)) {
					Downloader downloader = new Downloader(new Audio154153$16(this, item));
					// Stored before execute, so a cancel can reach the task as soon as it runs.
					pendingTask = downloader;
					downloader.execute(item.uri);
				} else {
					// No download for the URL that failed last; the dialog shows the item with no
					// statistics.
					showTrackInfo(item, StreamStats.empty());
				}
			} else if (item.isAsset()) {
				AssetInfoTask assetInfoTask = new AssetInfoTask(new Audio154153$17(this, item));
				pendingTask = assetInfoTask;
				try {
					// The asset path is the folder joined to the file name; an empty folder uses
					// the name alone.
					String folder = playlist.folder;
					String path = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
					// openFd works only on assets stored uncompressed; the task closes the
					// descriptor it is given.
					assetInfoTask.execute(getAssets().openFd(path));
				} catch(IOException e) {
					e.printStackTrace();
					// When the asset cannot be opened, Audio154153$18 is posted with the item
					// instead of running the task.
					handler.post(new Audio154153$18(this, item));
				}
			} else {
				// Any other item is read from its URI by a RemoteInfoTask, with the same kind of
				// listener as for an asset.
				RemoteInfoTask remoteInfoTask = new RemoteInfoTask(new Audio154153$17(this, item));
				pendingTask = remoteInfoTask;
				remoteInfoTask.execute(item.uri);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// These keys must match the reads in onCreate. The dialog's scroll offset is captured only
		// while it is showing.
		if (pendingItem != null)
			outState.putParcelable("GettingTrackInfo", pendingItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (infoView != null)) {
			// Example: after scrolling 120 pixels into the info, 120 is saved, restored in
			// onCreate and scrolled back to after layout by updateTrackInfoViews.
			infoScrollY = infoView.getScrollY();
		}
		outState.putInt("TrackInfoScrollY", infoScrollY);
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
	}

	@Override
	public void onStart() {
		super.onStart();
		// The null check makes a repeated onStart without onStop register only once.
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app413745.Audio154153.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev341420.app413745.Audio154153.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev341420.app413745.Audio154153.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			broadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Saves the playlist unless the manager is already saving.
		if (playlistExpandable && !Audio154153_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			// Nulled so the next onStart registers a new receiver.
			playlistManagerReceiver = null;
		}
	}

	@Override
	public void onDestroy() {
		// A running lookup is cancelled so it cannot post into a destroyed activity.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		super.onDestroy();
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio154153_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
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
		// Asks the shared checker about this activity with the key material.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		// The layout must contain the view with id recycler, which onCreate casts to RecyclerView.
		setContentView(R.layout.audio_main);
	}
}
