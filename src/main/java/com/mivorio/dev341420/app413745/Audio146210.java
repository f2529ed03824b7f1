/*
 * Drives an audio playlist screen: it builds or requests a playlist, shows it in a RecyclerView,
 * and controls a bound AudioService by sending it start-service intents for play, pause, stop,
 * previous and next. Playlists that must be loaded or expanded go through
 * Audio146210_PlaylistManager, which answers with local broadcasts handled by
 * PlaylistManagerReceiver, while AudioServiceReceiver mirrors playback state, position, title and
 * errors onto the seek bar, time texts and play/pause buttons. onStart binds the audio service and
 * registers the receivers, and onStop saves the playlist, unbinds and unregisters them, so code
 * that touches the service must cope with audioService being null. Shuffle and repeat modes
 * persist in shared preferences and are pushed to both the local playlist and the service's
 * playlist. Context menu entries for ringtones pass a write-settings check and then a storage
 * permission check before SetRingtoneService is started.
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
import android.graphics.PorterDuff;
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
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as click listener for the transport buttons and as the adapter's item-click and
 * context-menu listener, so list taps land in onItemClick and long-presses in
 * onCreateItemContextMenu.
 */
public class Audio146210 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter2.AdapterHost, PlaylistAdapter2.AdapterDataListener {
	private static boolean enabled = true;
	/**
	 * Shared by every instance of the screen; isParentReachable asks it whether the parent screen
	 * can be reached.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	/**
	 * Last text passed to setTrackTitle. The receivers compare it with the no_track string to
	 * decide whether a title may be replaced, and it is saved and restored under StatusText.
	 */
	private String statusText;

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Listens for local broadcasts from the audio service; registered in onStart and unregistered
	 * in onStop, so it only runs while the screen is started.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are dropped unless the service is playing this screen's playlist, so
			// playback from another playlist does not drive these controls.
			if (!isPlayingPlaylist())
				return;
			if ("com.mivorio.dev341420.app413745.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev341420.app413745.extra.STATE");
				intent.getIntExtra("com.mivorio.dev341420.app413745.extra.PLAYER_TYPE", 0);
				// valueOf throws IllegalArgumentException when the extra does not name a
				// PlaybackState constant, and NullPointerException when the extra is missing.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
				switch(playbackState) {
				case Playing:
					updateSeekBar();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
				case Paused:
					updatePlayPauseButtons(false);
					// While paused, the blinker toggles the current time view on and off until
					// stopBlinking is called.
					if (blinker != null)
						blinker.start();
					break;
				case Stopped:
					// seekBar is set to null in onStop, so it is looked up again before being
					// reset to 0.
					if (seekBar == null)
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					stopBlinking();
					// The title is blanked only when it shows something other than the no_track
					// placeholder; the placeholder itself stays.
					if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
						setTrackTitle("");
					}
					break;
				case Preparing:
					// Preparing shows the service's now-playing text and the pause button straight
					// away, before any position broadcast arrives.
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					break;
				default:
					break;
				}
				// The list is redrawn after every state change so its rows can show the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev341420.app413745.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates are ignored while seekBar is null, for example after onStop has
				// cleared it.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev341420.app413745.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.formatTime(position));
				}
			} else if ("com.mivorio.dev341420.app413745.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev341420.app413745.extra.NOW_PLAYING_TEXT");
				// A missing or empty text becomes the no_track placeholder. When the service is
				// stopped and the current title is not the placeholder, the incoming text is
				// replaced by an empty string, so a stopped player does not show the incoming
				// track name.
				if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
					nowPlayingText = getString(R.string.no_track);
				} else if ((audioService != null) && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
					if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
						nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.mivorio.dev341420.app413745.broadcast.ERROR".equals(action)) {
				// An error message replaces the title; a broadcast without a message leaves the
				// title alone.
				String errorMessage = intent.getStringExtra("com.mivorio.dev341420.app413745.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev341420.app413745.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev341420.app413745.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Handles results from Audio146210_PlaylistManager: loaded, not loaded, expanded and error
	 * broadcasts.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev341420.app413745.Audio146210.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean updateService = true;
				// updateService is decided before playlist is replaced: it is true only when the
				// service is bound and either holds no playlist or holds one that isSamePlaylist
				// as the old local one.
				if (audioService == null
						|| (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
					updateService = false;
				}
				// The modes are read before the swap so the loaded playlist takes the user's
				// current shuffle and repeat settings, overriding the values it was loaded with.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio146210_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// The service is synchronised before the list is refreshed, so refreshList's
					// autoplay checks see the service's updated playlist.
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// A freshly loaded playlist is written back through the manager straight away,
					// with the modes applied above.
					savePlaylist();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
					updateSeekBar();
					// After a load the seek bar is refreshed, and the blinker restarts if the
					// service is paused on this playlist.
					if ((audioService != null) && isPlayingPlaylist()
							&& (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
						if (blinker != null)
							blinker.start();
					}
				}
				return;
			}
			// With no saved playlist to load, an expansion from the resource arrays is requested
			// instead.
			if ("com.mivorio.dev341420.app413745.Audio146210.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
				return;
			}
			if ("com.mivorio.dev341420.app413745.Audio146210.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as PLAYLIST_LOADED except that nothing is saved here, since
				// expandPlaylist already asks the manager to save after expanding, and the refresh
				// animation is stopped even when no playlist came back.
				boolean updateService = true;
				if (audioService == null
						|| (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Audio146210_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
				}
				stopRefreshAnimation();
				return;
			}
			if ("com.mivorio.dev341420.app413745.Audio146210.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING changes the screen, by stopping the refresh spinner;
				// valueOf throws if the status string is not a PlaylistStatus constant.
				String statusName = intent.getStringExtra("com.mivorio.dev341420.app413745.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch(status) {
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Builds share text for an item: the title, then any non-empty album, artist and date in
	 * parentheses joined by ", ", then the uri for streams. Example: title "Song", no album,
	 * artist "Band", date "1999" gives "Song (Band, 1999)". An untitled item falls back to its
	 * uri, a null item to an empty string, and the result is placed into the listening_to format.
	 */
	private String getNowPlayingText(AudioItem audioItem) {
		String nowPlayingText = "";
		if (audioItem != null) {
			String title = audioItem.title != null ? audioItem.title : "";
			if (title.length() > 0) {
				boolean hasInfo = false;
				String album = audioItem.album != null ? audioItem.album : "";
				String artist = audioItem.artist != null ? audioItem.artist : "";
				String year = audioItem.date != null ? audioItem.date : "";
				hasInfo = (album.length() > 0) || (artist.length() > 0) || (year.length() > 0);
				if (hasInfo) {
					title += " (";
					if (album.length() > 0) {
						title += album;
						if (artist.length() > 0) {
							title += ", " + artist;
						}
						if (year.length() > 0) {
							title += ", " + year;
						}
					} else if (artist.length() > 0) {
						title += artist;
						if (year.length() > 0) {
							title += ", " + year;
						}
					} else if (year.length() > 0) {
						title += year;
					}
					title += ")";
				}
				if (audioItem.isStream()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += audioItem.uri;
				}
			} else if (audioItem.uri != null && audioItem.uri.length() > 0) {
				title = audioItem.uri;
			}
			nowPlayingText = title;
		}
		return getString(R.string.listening_to, nowPlayingText);
	}

	// Toggles the current time display while playback is paused.
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Each tick flips currentTimeView between visible and invisible; blinkOn holds the
			// state to apply next, and stopBlinking forces the view visible again.
			if (currentTimeView != null) {
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});
	/**
	 * Last swatch other than -1 from onToolbarSwatchReady, used as the background of the music
	 * controls.
	 */
	private int swatchColor;
	/**
	 * Vertical scroll of the track info dialog, written in onSaveInstanceState, restored in
	 * onCreate and reapplied in onPrepareDialog.
	 */
	int infoScrollY;
	/**
	 * Content of the track info dialog. showTrackInfo fills these, onPrepareDialog renders them,
	 * and a section whose string is null or empty is hidden.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose track info is being fetched; set by the track info menu entry and cleared when
	 * the fetch ends or is cancelled. Saved under GettingTrackInfo and read back in onCreate.
	 */
	AudioItem pendingItem;
	/**
	 * Background task fetching track info; cancelled when the progress dialog is cancelled or the
	 * activity is destroyed.
	 */
	TrackInfoTask pendingTask;
	/**
	 * Compared with a live stream's uri by isNewBadHtml; stream statistics are downloaded only
	 * when the uri differs from this value. Saved and restored under LastBad7Html.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the resource arrays describe a playlist that goes through the playlist manager
	 * instead of being built directly; it gates saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Request to start track 0 once both the playlist and the service exist; refreshList or
	 * onServiceConnected consumes it, whichever runs with both present.
	 */
	private boolean autoPlayFirst;
	/**
	 * Set while a configuration change retains state and reset in onPause.
	 */
	private boolean retainingConfig;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh menu item, or null when the menu has no refresh entry; its action view is swapped
	 * for a spinner while the playlist expands.
	 */
	private MenuItem refreshItem;
	/**
	 * Records that the refresh animation was asked for before the menu existed, so
	 * onCreateOptionsMenu starts it once refreshItem is found.
	 */
	private boolean progressWhenReady;
	/**
	 * Keeps the refresh entry in the options menu; set for expandable playlists and saved across
	 * recreation.
	 */
	private boolean needRefreshAction;

	/**
	 * Sets the sound once WRITE_EXTERNAL_STORAGE is granted. type 1, 2 or 3 doubles as the
	 * permission request code so onRequestPermissionsResult can map the answer back to a sound
	 * type, and pendingTrackIndex carries the track across the asynchronous request.
	 */
	private void handleStoragePermission(final int type, int trackIndex) {
		pendingRingtoneType = type;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			// When a rationale is due, a confirm dialog runs first; Cancel, any other button and
			// dismissing the dialog all drop the pending request, and only OK goes on to the
			// system prompt.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String msg = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch(which) {
						case DialogInterface.BUTTON_NEGATIVE: // cancel
							pendingRingtoneType = -1;
							pendingTrackIndex = -1;
							break;
						case DialogInterface.BUTTON_POSITIVE: // request the permission
							ActivityCompat.requestPermissions(Audio146210.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRingtoneType);
							break;
						default: // cancel
							pendingRingtoneType = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				};
				DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				};
				showConfirmDialog(msg, onClickListener, onCancelListener);
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		} else {
			// The request type 1, 2 or 3 selects ringtone, notification or alarm sound.
			switch(type) {
			case 1:
				setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			// Both pending values go back to -1 so onActivityResult and onRequestPermissionsResult
			// see no outstanding request.
			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing the caller's
	 * interval as the max age. onCreate passes 86400000 ms, which is 24 hours, or 0 when track
	 * info was showing.
	 */
	private void loadPlaylist(long checkIntervalMilliseconds) {
		Intent intent = new Intent("com.mivorio.dev341420.app413745.Audio146210.PlaylistManager.action.LOAD", null, this, Audio146210_PlaylistManager.class);
		String playlistFilename = "Audio146210_playlist.json";
		intent.putExtra("com.mivorio.dev341420.app413745.PlaylistManager.extra.FILENAME", playlistFilename);
		intent.putExtra("com.mivorio.dev341420.app413745.PlaylistManager.extra.MAX_AGE_MILLISECS", checkIntervalMilliseconds);
		startService(intent);
	}

	/**
	 * Clearing pendingTask and pendingItem first marks the fetch as finished, so a later cancel of
	 * the progress dialog does nothing. The dialog work is posted to handler, which was created
	 * with the activity on the main thread.
	 */
	private void showTrackInfo(final AudioItem item, final StreamStats liveStats) {
		pendingTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GET_TRACK_INFO);
					String shoutcastInfo = "";
					// Statistics other than the object returned by StreamStats.empty() add status,
					// listener and bitrate lines, and a non-empty song title is appended to the
					// item title after a blank line. Example: item "Radio" with song "Tune" gives
					// "Radio", two line separators, then "Tune".
					if (liveStats != null && liveStats != StreamStats.empty()) {
						String sep = System.getProperty("line.separator");
						trackInfoTitle = liveStats.getSongTitle().length() > 0 ?
								(item.title + sep + sep + liveStats.getSongTitle()) : item.title;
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
					// Artist, album and year are cleared on this path, so onPrepareDialog hides
					// those three sections for info shown through showTrackInfo.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					infoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * "Audio" lowercased plus "_event" gives "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}
  
	/**
	 * Before Android 6.0 (M) WRITE_SETTINGS needs no runtime grant, so true is returned there
	 * without asking the system.
	 */
	private boolean canWriteSettings() {
		boolean permitted = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			permitted = Settings.System.canWrite(this);
		} 
		return permitted;
	}
  
	/**
	 * Explains the need and, on OK, opens the system screen that grants WRITE_SETTINGS to this
	 * package. Request code 50 comes back in onActivityResult, which rechecks the grant and
	 * continues with the pending values stored here.
	 */
	private void requestWriteSettingsPermission(final int type, int trackIndex) {
		pendingRingtoneType = type;
		pendingTrackIndex = trackIndex;
		String msg = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch(which) {
				case DialogInterface.BUTTON_NEGATIVE: // cancel
					pendingRingtoneType = -1;
					pendingTrackIndex = -1;
					break;
				case DialogInterface.BUTTON_POSITIVE: // open the system settings
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.mivorio.dev341420.app413745"));
					startActivityForResult(intent, 50);
					break;
				default:
					pendingRingtoneType = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		};
		DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		};
		showConfirmDialog(msg, onClickListener, onCancelListener);
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the which argument; back or
	 * an outside touch goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
			DialogInterface.OnCancelListener onCancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
	}

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private Toast toast;
	/**
	 * One Toast is reused, so each new message replaces the text of the last one; null or empty
	 * messages are skipped.
	 */
	private void showToast(String msg) {
		if (!((msg == null) || (msg.length() == 0))) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/**
	 * Tint for the transport controls and time texts until applyToolbarColors replaces it;
	 * secondaryColor starts equal to it and tints the shuffle and repeat indicators.
	 */
	private int primaryColor = 0xdfffffff;
	private int secondaryColor = primaryColor;
	/**
	 * -1 means unset; onCreate fills it from ResourceUtil.getActivityId, and share texts pass it
	 * to ResourceUtil.getActivityName.
	 */
	int accentColor = -1;
	
	/**
	 * toolbar -1 means no explicit color, so the primary color comes from the theme named by
	 * toolbar_theme when that attribute resolves. secondaryColor is then recomputed from that
	 * theme and the new primary, or equals primary when the attribute resolves to 0. The views are
	 * looked up here, so this only has an effect after the layout is inflated.
	 */
	private void applyToolbarColors(int toolbar) {
		if (toolbar != -1)
			primaryColor = toolbar;
		else {
			int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.wrapTheme(this, toolbarTheme));
			}
		}
		secondaryColor = primaryColor;
		int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.wrapTheme(this, toolbarTheme), primaryColor);
		}
		ImageView imageView;
		imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(primaryColor);
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(primaryColor);
		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null)
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null)
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null)
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null)
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(primaryColor);
	}

	/**
	 * Ringtone request awaiting a permission answer; -1 in both means none is pending. The type is
	 * 1 for ringtone, 2 for notification and 3 for alarm.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Checks in order: external storage mounted, a playlist present, a valid index, an item that
	 * is not a live stream, and for TYPE_RINGTONE a phone radio. Each failure shows its own toast;
	 * only when all pass is SetRingtoneService started with the item, the playlist folder and the
	 * RingtoneManager type.
	 */
	private void setRingtone(int trackIndex, int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(trackIndex)
						? playlist.getItem(trackIndex) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						String msg = getString(R.string.unable_to_set_live_stream,
								getSoundTypeName(type));
						Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
					} else if ((hasPhoneRadio() == false) && (type == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev341420.app413745.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev341420.app413745.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev341420.app413745.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String msg = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
		}
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * The view is looked up lazily and the call does nothing if the layout has no total time view.
	 */
	private void setTotalTimeText(String time) {
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(time);
	}

	/**
	 * Makes the track current, hands the playlist to the service and sends its play action with
	 * the index. If the adapter has no item at that index or the service reference is null,
	 * nothing is sent, though the index has already been made current.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null)
			playlist.setCurrentIndex(trackIndex);
		PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = playlistAdapter != null
				? (AudioItem)playlistAdapter.getItem(trackIndex) : null;
		if ((item != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 0;
			audioService.setUseCache(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev341420.app413745.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// Dropping the cached title view makes the next setTrackTitle look it up again.
			trackTitleView = null;
			// Without a live binding the same intent is used to bind, and onServiceConnected then
			// refreshes the seek bar; with one, updateSeekBar runs at once.
			if (!serviceBound) {
				serviceStarting = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	private void setCurrentTimeText(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * Maps a RingtoneManager type to its label; any other value throws IllegalArgumentException,
	 * so callers pass only the three types used by setRingtone.
	 */
	private String getSoundTypeName(int type) {
		int nameId = 0;
		switch(type) {
		case RingtoneManager.TYPE_RINGTONE: nameId = R.string.ringtone; break;
		case RingtoneManager.TYPE_NOTIFICATION: nameId = R.string.notification_sound; break;
		case RingtoneManager.TYPE_ALARM: nameId = R.string.alarm_sound; break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(nameId);
	}

	/**
	 * Replaced in onStart by PodcastPreferences.getDefaultPlayMode.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * statusText is updated even when the view is missing, so the receivers' no_track comparisons
	 * and the saved state still see the text.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	/**
	 * Asks the manager to rebuild the playlist from the resource arrays. A playlist built only
	 * from the folder Audio146210/playlist_0, the class name as id, the current modes and
	 * automatic expansion is installed as the manager's current playlist first; the intent then
	 * names the four arrays and the file to save to after expanding.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev341420.app413745.Audio146210.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio146210_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.folder = "Audio146210/playlist_0";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		Audio146210_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev341420.app413745.PlaylistManager.extra.FILES_RES_ID", R.array.Audio146210_track_files);
		intent.putExtra("com.mivorio.dev341420.app413745.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio146210_track_titles);
		intent.putExtra("com.mivorio.dev341420.app413745.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio146210_track_descriptions);
		intent.putExtra("com.mivorio.dev341420.app413745.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio146210_track_types);
		String playlistFilename = "Audio146210_playlist.json";
		intent.putExtra("com.mivorio.dev341420.app413745.PlaylistManager.extra.FILENAME", playlistFilename);
		intent.putExtra("com.mivorio.dev341420.app413745.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The spinner started here is stopped by PLAYLIST_EXPANDED, by an ERROR_EXPANDING status
		// or by onStop.
		startRefreshAnimation();
	}

	/**
	 * The list shown on screen. onServiceConnected can replace it with the service's own object,
	 * after which changes to it reach the service too.
	 */
	private Playlist playlist;
	private CacheSource trackInfoTask;
	
	/**
	 * Creates the adapter on first use, otherwise gives the existing one the current playlist,
	 * then restores the saved scroll position.
	 */
	private void refreshList() {
		if (recyclerView == null) return;
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio146210));
		} else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(playlist);
			}
		}
		restoreScrollPosition();
		if (playlist != null && audioService != null) {
			// A requested track wins over autoPlayFirst. Playback starts only if the service is
			// stopped, or paused on a different playlist. Both requests are cleared after one
			// attempt, whether or not playback started.
			if (autoPlayTrack >= 0) {
				boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayFirst = false;
			} else if (autoPlayFirst) {
				boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
					playTrack(0);
				}
				autoPlayFirst = false;
			}
		}
	}

	// Keeps the service's playlist and current track in step with a newly loaded playlist.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				Playlist.validate();
				// When the service's playlist is not equal to the local one, it is left untouched
				// unless isSamePlaylist says the new playlist is the same one; in that case the
				// track it is on is located in the new playlist.
				if (!currentPlaylist.isEqualTo(playlist)) {
					if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = currentPlaylist.getCurrentIndex();
					// The service's current index is trusted only when it points at the item the
					// service reports as current; otherwise that item is looked up in the new list
					// by identity, then by uri. Example: service index 4 while its current item
					// sits at 2 in the new list, so 2 is taken.
					if (index == -1 || !AudioItem.isSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1 or outside the new list leaves the new playlist's current
					// index as it was loaded.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// Reached unless the early return above fired, including when the service held no
			// playlist before.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 0;
		}
	}

	/**
	 * Mode settings live in a named file; scroll position and track use getPreferences(0), a file
	 * kept per activity.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev341420.app413745.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The chain playlist, then service, then OFF runs only when loadRepeatMode returns null, which
	 * happens only if getPrefs returns null; with preferences present the stored value, defaulting
	 * to OFF, is used.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = loadRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same rule as getRepeatMode: with preferences present the stored value, defaulting to
	 * SEQUENTIAL, is returned.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = loadShuffleMode();
		if (shuffleMode == null) {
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
	 * valueOf throws if the stored string is not a RepeatMode name.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		SharedPreferences prefs = getPrefs();
		return (prefs != null) 
			? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
			: null;
	}

	/**
	 * The shuffle mode is stored under PLAYLIST_MODE; valueOf throws if the stored string is not a
	 * ShuffleMode name.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		SharedPreferences prefs = getPrefs();
		return (prefs != null) 
			? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
			: null;
	}

	/**
	 * SHUFFLE reshuffles the local playlist, and the service's playlist is shuffled separately
	 * only when isIdenticalTo reports it differs from the local one or there is no local playlist.
	 * The mode is written with commit, which writes synchronously.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
					&& (playlist != null ? !servicePlaylist.isIdenticalTo(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * The service takes the mode through setRepeatMode rather than through its playlist field; the
	 * mode is then persisted under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * Scrolls to the saved first visible row, 0 when nothing was saved.
	 */
	private void restoreScrollPosition() {
		SharedPreferences prefs = getPreferences(0);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, which is
	 * stored as 0. The playback state and current index are saved with it, but only when a layout
	 * manager exists.
	 */
	private void saveScrollPosition() {
		if (layoutManager != null) { 
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(0);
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
	 * True when the service is bound and its playlist isSamePlaylist as this one; most control
	 * updates are gated on it.
	 */
	private boolean isPlayingPlaylist() {
		return (audioService != null) && (playlist != null)
				&& (playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	@Override
	public final void onItemClick(int index) {
		// A negative index means no row was resolved and is ignored.
		if (index < 0) {
			return;
		}
		playTrack(index);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * The group id encodes the action and the item id the track index, which onContextItemSelected
	 * reads back: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share. The ringtone entry also
	 * needs a phone radio, and an invalid index gets no entries.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasPhoneRadio()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * A missing TelephonyManager counts as having a radio; only PHONE_TYPE_NONE counts as none.
	 */
	private boolean hasPhoneRadio() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return (telephonyManager == null) ||
				(telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio146210_activity_title);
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
		return parentChecker.isReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * With the menu item present the spinner replaces its action view now; otherwise
	 * progressWhenReady defers it to onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		boolean startWhenReady = true;
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			startWhenReady = false;
		}
		progressWhenReady = startWhenReady;
	}
	
	/**
	 * Also clears progressWhenReady, so a menu rebuilt later does not restart the spinner.
	 */
	private void stopRefreshAnimation() {
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
		progressWhenReady = false;
	}

	/**
	 * Code 50 comes from requestWriteSettingsPermission. If the grant was given and a request is
	 * pending, it continues into the storage permission step; otherwise the pending request is
	 * dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
		case 50: // System.MANAGE_WRITE_SETTINGS
			if (canWriteSettings()) {
				if ((pendingRingtoneType != -1) && (pendingTrackIndex != -1)) {
					handleStoragePermission(pendingRingtoneType, pendingTrackIndex);
				}
			} else {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v == null)
			return;
		int id = v.getId();
		// Play hands the local playlist to the service and plays its current index, or index 0
		// when there is no playlist.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.mivorio.dev341420.app413745.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.mivorio.dev341420.app413745.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			// When the service plays another playlist or none, previous and next only move this
			// playlist's cursor and redraw the list, without starting playback.
			if (isPlayingPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceMode.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles: SEQUENTIAL turns to SHUFFLE, and any other mode turns to
			// SEQUENTIAL.
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			switch(shuffleMode) {
			case SEQUENTIAL:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				break;
			default:
			case SHUFFLE:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				break;
			}
		} else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
			// step.
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch(repeatMode) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			}
		}
	}

	/**
	 * The item id is the track index from onCreateItemContextMenu and the group id the action. Id
	 * -1 and unknown groups go to the superclass. A branch may leave an intent, which is sent with
	 * startService at the end; handled only decides whether getEventName and
	 * getActivityTitleForAnalytics are called.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		if (index == -1)
			return super.onContextItemSelected(item);
		Intent intent = null;
		boolean handled = false;
		int menuGroup = item.getGroupId();
		switch(menuGroup) {
		// For the three sound types WRITE_SETTINGS is checked first; without it the settings
		// screen is offered and the storage step resumes from onActivityResult.
		case 1: // ringtone
			if (ringtoneEnabled) {
				if (canWriteSettings()) {
					handleStoragePermission(1, index);
				} else {
					requestWriteSettingsPermission(1, index);
				}
			}
			break;
		case 2: // notification sound
			if (notificationEnabled) {
				if (canWriteSettings()) {
					handleStoragePermission(2, index);
				} else {
					requestWriteSettingsPermission(2, index);
				}
			}
			break;
		case 3: // alarm sound
			if (alarmEnabled) {
				if (canWriteSettings()) {
					handleStoragePermission(3, index);
				} else {
					requestWriteSettingsPermission(3, index);
				}
			}
			break;
		case 4: // share
			if (shareEnabled) {
				Intent shareIntent = null;
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						String messageText = getNowPlayingText(audioItem);
						if (messageText.length() == 0) {
							messageText = getString(R.string.listening_to, 
									ResourceUtil.getActivityName(this, accentColor));
						}
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, messageText);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (shareIntent != null) {
					startActivity(shareIntent);
				}
			}
			break;
			
		// The item is stored and the progress dialog shown; onPrepareDialog starts the actual
		// fetch.
		case 6: // track info
			if (playlist != null) {
				AudioItem item2 = playlist.getItem(index);
				if (item2 != null) {
					pendingItem = item2;
					showDialog(DIALOG_GET_TRACK_INFO);
				}
			}
			break;

		// Applies only to remote items that are not live streams. A PendingIntent that plays the
		// track in AudioService, itself carrying a PendingIntent that reloads the playlist, is
		// handed to the cache service as the autoplay intent, directly when bound or else inside a
		// DOWNLOAD intent. Each PendingIntent gets its own code from RequestCodes.next().
		case 11: // download, then play
			if (playlist != null) {
				AudioItem item2 = playlist.getItem(index);
				if (item2 != null && item2.isRemote() && !item2.type.isLiveStream()) {
					int requestCode = RequestCodes.next();
					Playlist playlistTmp = playlist;
					String title = item2.title;
					Intent serviceIntent = new Intent("com.mivorio.dev341420.app413745.audio.action.PLAY", null, this, AudioService.class);
					serviceIntent.putExtra("com.mivorio.dev341420.app413745.extra.TRACK_INDEX", index);
					serviceIntent.putExtra("com.mivorio.dev341420.app413745.extra.PLAYER_TYPE", 0);
					if (playlistTmp != null) {
						serviceIntent.putExtra("com.mivorio.dev341420.app413745.extra.PLAYLIST_ID", playlistTmp.id);
					}
					serviceIntent.putExtra("com.mivorio.dev341420.app413745.extra.PLAYLIST_MANAGER_PREFIX", Audio146210_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty())
						serviceIntent.putExtra("com.mivorio.dev341420.app413745.extra.TITLE", title);
					Intent loadIntent = Audio146210_PlaylistManager.createLoadIntent(this, "Audio146210_playlist.json");
					serviceIntent.putExtra("com.mivorio.dev341420.app413745.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
					PendingIntent serviceIntent2 = PendingIntent.getService(this, requestCode, serviceIntent, 0);
					if (serviceIntent2 != null) {
						if (cacheService != null) {
							cacheService.startDownload(item2.uri, false, true, serviceIntent2);
						} else {
							Intent downloadIntent = new Intent("com.mivorio.dev341420.app413745.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev341420.app413745.extra.FROM_URI", item2.uri);
							downloadIntent.putExtra("com.mivorio.dev341420.app413745.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.mivorio.dev341420.app413745.extra.AUTOPLAY_INTENT", serviceIntent2);
							startService(downloadIntent);
						}
						handled = true;
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;

		// When the cache service is bound it is called directly; otherwise the DOWNLOAD intent
		// built here is sent at the end of the method.
		case 12: // download
			if (playlist != null) {
				AudioItem item2 = playlist.getItem(index);
				if (item2 != null && item2.isRemote() && !item2.type.isLiveStream()) {
					if (cacheService == null) {
						intent = new Intent("com.mivorio.dev341420.app413745.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev341420.app413745.extra.FROM_URI", item2.uri);
						intent.putExtra("com.mivorio.dev341420.app413745.extra.AUTOPLAY", false);
					} else {
						cacheService.downloadWithAutoplay(item2.uri, false);
					}
				}
			}
			break;
		
		case 13: // cancel download
			if (playlist != null && cacheService != null) {
				AudioItem item2 = playlist.getItem(index);
				if (item2 != null) {
					cacheService.cancelDownload(item2.uri);
				}
			}
			break;

		case 14:
		case 15: // play
			playTrack(index);
			handled = true;
			break;

		// Pause and stop apply only when this playlist is the one playing and the index is its
		// current track.
		case 16: // pause
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
				audioService.playerType = 0;
				audioService.setUseCache(false);
				intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
			}
			break;

		case 17: // stop
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
				audioService.playerType = 0;
				audioService.setUseCache(false);
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			}
			break;

		// For the playing track the service seeks to 0 and, if bound, the cache position is zeroed
		// too; for other tracks only the cache position is zeroed, and only when the cache service
		// is bound. The list is redrawn only after a reset.
		case 18: // reset the playback position
			if (audioService != null && playlist != null) {
				boolean reset = false;
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.playerType = 0;
					audioService.setUseCache(false);
					audioService.seekTo(0);
					if (cacheService != null) {
						cacheService.setProgress2(playlist.getUri(index), 0);
					}
					reset = true;
				} else if (cacheService != null) {
					cacheService.setProgress2(playlist.getUri(index), 0);
					reset = true;
				}
				if (reset) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		
		// When the cache service is not bound, the DELETE intent is sent at the end of the method
		// instead.
		case 19: // delete the cached file
			if (playlist != null) {
				AudioItem item2 = playlist.getItem(index);
				if (item2 != null) {
					if (cacheService == null) {
						intent = new Intent("com.mivorio.dev341420.app413745.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev341420.app413745.extra.FROM_URI", item2.uri);
					} else {
						cacheService.deleteCache(item2.uri);
					}
				}
			}
			break;
		
		default:
			return super.onContextItemSelected(item);
		}
		if (intent != null) {
			startService(intent);
		} else if (handled) {
			getEventName();
			getActivityTitleForAnalytics();
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio146210_activity_title);
		ViewStub viewStub;
		// NO_ID lets the inflated root keep the id from its own layout; the stub is hidden if
		// inflation returns nothing.
		viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(View.NO_ID);
			View inflatedChild = viewStub.inflate();
			if (inflatedChild == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
		ImageButton imageButton;
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		imageButton = (ImageButton)findViewById(R.id.prev);
		if (imageButton != null)
			imageButton.setOnClickListener(this);
		imageButton = (ImageButton)findViewById(R.id.next);
		if (imageButton != null)
			imageButton.setOnClickListener(this);
		imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (imageButton != null)
			imageButton.setOnClickListener(this);
		ImageButton imageButton2 = (ImageButton)findViewById(R.id.indicator_repeat);
		if (imageButton2 != null)
			imageButton2.setOnClickListener(this);

		// The layout must contain the recycler, since it is used here without a null check.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1)
			accentColor = ResourceUtil.getActivityId(this, getClass().getName());

		// Two flags share this name: the local one is also true when a track info fetch was in
		// progress, and together with the field it picks the load age below.
		boolean showingTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
				showingTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			// -1 means the launching intent asked for no particular track.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;

		// When the manager is not already loading, an expandable playlist is loaded from its saved
		// file, with a max age of 86400000 ms or 0 when either flag shows track info; a
		// non-expandable playlist is built straight from the resource arrays and shown. While a
		// load is running, its result arrives through PlaylistManagerReceiver and only the flags
		// and spinner are restored here.
		if (!Audio146210_PlaylistManager.isLoading(this)) {
			int tracksId = R.array.Audio146210_track_types;
			int trackLinksId = R.array.Audio146210_track_files;
			playlistExpandable = Playlist.isExpandable(this, tracksId, trackLinksId);
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylist(!this.showingTrackInfo && !showingTrackInfo ? 86400000L : 0L);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.folder = "Audio146210/playlist_0";
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
					R.array.Audio146210_track_files,
					R.array.Audio146210_track_titles,
					R.array.Audio146210_track_descriptions,
					R.array.Audio146210_track_types);
				resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.id = this.getClass().getName();
				playlist = resourceBuilder.build();
				refreshList();
			}
		} else {
			if (savedInstanceState == null) {
				int tracksId = R.array.Audio146210_track_types;
				int trackLinksId = R.array.Audio146210_track_files;
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, tracksId, trackLinksId);
			}
			if (Audio146210_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// load the content ad
		AdLoader.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 makes applyToolbarColors take its colors from the theme; onToolbarSwatchReady can
		// pass explicit ones.
		applyToolbarColors(-1);
	}

	/**
	 * True while the track info dialog should be visible; cleared by its OK and cancel handlers
	 * and saved across recreation.
	 */
	boolean showingTrackInfo;
	private View infoView;

	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GET_TRACK_INFO = 3;

	/**
	 * Managed dialogs are built once per id and refreshed in onPrepareDialog before each show, so
	 * the info view inflated here is kept in infoView for filling there.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		final Dialog dialog;
		switch(id) {
		case DIALOG_TRACK_INFO:
			LayoutInflater factory = LayoutInflater.from(this);                  
			infoView = factory.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
				.setCancelable(true)
				.setView(infoView)
				.setPositiveButton(android.R.string.ok, 
					new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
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
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling stops the running fetch and forgets the item; removeDialog discards
				// the dialog so the next request builds a new one.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GET_TRACK_INFO);
						}
					}
				});
			}
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		// With sharing enabled the share entry is always shown in the toolbar with the share icon;
		// otherwise it is removed.
		if (shareMenuEnabled) {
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
		// Refresh stays only when needRefreshAction is set; if a spinner was requested before the
		// menu existed, it starts now.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressWhenReady)
				startRefreshAnimation();
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// load the content ad
		AdLoader.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any track info fetch and drops the service reference before the activity goes away.
	 */
	@Override
	public void onDestroy() {
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch(item.getItemId()) {
		// The scroll position is saved before expanding so the rebuilt list can scroll back to it.
		case R.id.refresh:
			saveScrollPosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		// The shuffle entries leave handled false, so super.onOptionsItemSelected also receives
		// them.
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		// The repeat entries are handled only when a playlist exists.
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.share:
			{
				StringBuilder sb = new StringBuilder();
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					// The "no track" placeholder is never shared as a title. With nothing to
					// share, the text falls back to the screen's name.
					if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
						sb.append(getString(R.string.listening_to, title));
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if ((currentItem != null) && currentItem.isStream()) {
						if (sb.length() > 0)
							sb.append(" ");
						sb.append(currentItem.uri);
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem item2 = playlist.getCurrentItem();
					sb.append(getNowPlayingText(item2));
				}
				String messageText = sb.toString();
				if (messageText.length() == 0) {
					messageText = getString(R.string.listening_to, 
							ResourceUtil.getActivityName(this, accentColor));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, messageText);
				startActivity(intent);
			}
			handled = true;
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the scroll position each time the screen leaves the foreground and clears
	 * retainingConfig.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveScrollPosition();
		retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Each of artist, album, year, stream statistics and description shows its heading,
		// separator line and text only when its string is non-empty; otherwise all three are GONE.
		// An empty title shows track_has_no_title.
		if ((id == DIALOG_TRACK_INFO) && showingTrackInfo && (infoView != null)) {
			TextView textView;
			textView = (TextView)infoView.findViewById(R.id.title_text);
			if (textView != null) {
				String infoTitle = (trackInfoTitle == null || trackInfoTitle.length() == 0)
						? getString(R.string.track_has_no_title) : trackInfoTitle;
				textView.setText(infoTitle);
			}
			View headerView;
			View viewSeparator;
			textView = (TextView)infoView.findViewById(R.id.artist_text);
			headerView = infoView.findViewById(R.id.artist_heading);
			viewSeparator = infoView.findViewById(R.id.artist_line);
			if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
				if (headerView != null)
					headerView.setVisibility(View.VISIBLE);
				if (viewSeparator != null)
					viewSeparator.setVisibility(View.VISIBLE);
				if (textView != null) {
					textView.setText(trackInfoArtist);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (headerView != null)
					headerView.setVisibility(View.GONE);
				if (viewSeparator != null)
					viewSeparator.setVisibility(View.GONE);
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
			textView = (TextView)infoView.findViewById(R.id.album_text);
			headerView = infoView.findViewById(R.id.album_heading);
			viewSeparator = infoView.findViewById(R.id.album_line);
			if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
				if (headerView != null)
					headerView.setVisibility(View.VISIBLE);
				if (viewSeparator != null)
					viewSeparator.setVisibility(View.VISIBLE);
				if (textView != null) {
					textView.setText(trackInfoAlbum);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (headerView != null)
					headerView.setVisibility(View.GONE);
				if (viewSeparator != null)
					viewSeparator.setVisibility(View.GONE);
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
			textView = (TextView)infoView.findViewById(R.id.year_text);
			headerView = infoView.findViewById(R.id.year_heading);
			viewSeparator = infoView.findViewById(R.id.year_line);
			if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
				if (headerView != null)
					headerView.setVisibility(View.VISIBLE);
				if (viewSeparator != null)
					viewSeparator.setVisibility(View.VISIBLE);
				if (textView != null) {
					textView.setText(trackInfoYear);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (headerView != null)
					headerView.setVisibility(View.GONE);
				if (viewSeparator != null)
					viewSeparator.setVisibility(View.GONE);
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
			textView = (TextView)infoView.findViewById(R.id.shoutcast_text);
			headerView = infoView.findViewById(R.id.shoutcast_heading);
			viewSeparator = infoView.findViewById(R.id.shoutcast_line);
			if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
				if (headerView != null)
					headerView.setVisibility(View.VISIBLE);
				if (viewSeparator != null)
					viewSeparator.setVisibility(View.VISIBLE);
				if (textView != null) {
					textView.setText(trackInfoShoutcast);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (headerView != null)
					headerView.setVisibility(View.GONE);
				if (viewSeparator != null)
					viewSeparator.setVisibility(View.GONE);
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
			textView = (TextView)infoView.findViewById(R.id.description_text);
			headerView = infoView.findViewById(R.id.description_heading);
			viewSeparator = infoView.findViewById(R.id.description_line);
			if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
				if (headerView != null)
					headerView.setVisibility(View.VISIBLE);
				if (viewSeparator != null)
					viewSeparator.setVisibility(View.VISIBLE);
				if (textView != null) {
					textView.setText(trackInfoDescription);
					textView.setVisibility(View.VISIBLE);
					final ScrollView scrollView = (ScrollView)infoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// The saved offset is posted so it is applied after the text has been laid
						// out.
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								scrollView.scrollTo(0, infoScrollY);
							}
						});
					}
				}
			} else {
				if (headerView != null)
					headerView.setVisibility(View.GONE);
				if (viewSeparator != null)
					viewSeparator.setVisibility(View.GONE);
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
		} else
		if (id == DIALOG_GET_TRACK_INFO) {
			final AudioItem item = pendingItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isNewBadHtml(item.uri)) {
						pendingItem = item;
						Downloader.DownloadListener callback = new Downloader.DownloadListener() {
							@Override
							public void onDownloadComplete(StreamStats liveStats) {
								showTrackInfo(item, liveStats);
							}

							@Override
							public void onDownloadError(String url, int code) {
								// The empty statistics that follow an error close the progress dialog.
							}
						};
						Downloader downloader = new Downloader(callback);
						pendingTask = downloader;
						downloader.execute(new String[]{item.uri});
					} else {
						showTrackInfo(item, StreamStats.empty());
					}
				} else {
					pendingItem = item;
					TrackInfoListener callback = new TrackInfoListener() {
						@Override
						public void onTrackInfo(TrackInfo info) {
							// A null info keeps the item as it is; otherwise a new item with the
							// fetched title and the old description, uri and type is shown.
							showTrackInfo(info != null ? new AudioItem(info.title, item.description, item.uri, item.type) : item, StreamStats.empty());
						}
					};
					if (item.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
						pendingTask = assetInfoTask;
						try {
							String fileName = item.uri;
							String folder = playlist.folder;
							// The asset path is folder plus "/" plus uri, or the bare uri when the
							// folder is null or empty. Example: folder Audio146210/playlist_0 and
							// uri a.mp3 give Audio146210/playlist_0/a.mp3.
							String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
							assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						} catch(IOException e) {
							e.printStackTrace();
							pendingTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										dismissDialog(DIALOG_GET_TRACK_INFO);
									}
								});
							}
						}
					} else {
						RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
						pendingTask = remoteInfoTask;
						remoteInfoTask.execute(new String[]{item.uri});
					}
				}
			} else {
				// With no pending item there is nothing to fetch, so the progress dialog is
				// dismissed straight away.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							dismissDialog(DIALOG_GET_TRACK_INFO);
						}
					});
				}
			}
		}
	}

	/**
	 * A null uri counts as not new, so no download is started for it.
	 */
	private boolean isNewBadHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Checks the submenu entries that match the current modes; any repeat mode other than
	 * ALL_TRACKS and ONE_TRACK checks repeat_mode_off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int id = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem submenuItem = submenu.findItem(id);
				if (submenuItem != null) {
					submenuItem.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch(repeatMode) {
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				}
				MenuItem submenuItem = submenu.findItem(id);
				if (submenuItem != null) {
					submenuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 are the sound types passed by handleStoragePermission. An empty
	 * grantResults array, which the platform delivers when a request is interrupted, counts as
	 * denied. The pending values are cleared for every code, including ones passed to the
	 * superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch(requestCode) {
		case 1:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * When the screen comes back, an expandable playlist is refreshed: an EXPANDED status triggers
	 * a new expansion and a SAVED one a load with a one-day max age; other statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.refresh();

			PlaylistStatus status = Audio146210_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The dialog's scroll offset is written only while the dialog shows; otherwise no offset is
	 * saved and onCreate reads 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null)
			outState.putParcelable("GettingTrackInfo", pendingItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (infoView != null)) {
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
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Track index requested by the launching intent; -1 means none.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Once bound: an empty or missing service playlist gets the local one, and if the service
	 * already plays this playlist its object is adopted locally and given to the adapter. Pending
	 * autoplay requests then run without the playback-state check that refreshList makes.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			serviceBound = true;
			updateSeekBar();
			if ((audioService != null) && isPlayingPlaylist() &&
					(audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
				if (blinker != null)
					blinker.start();
			}
			if (playlist != null && audioService != null) {
				Playlist currentPlaylist = audioService.getPlaylist();
				if (currentPlaylist == null || currentPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					audioService.setUseCache(false);
				} else if (playlist.isSamePlaylist(currentPlaylist)) {
					playlist = currentPlaylist;
					audioService.playerType = 0;
					audioService.setUseCache(false);
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(currentPlaylist);
					}
				}
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the bound flag drops and audioService keeps its reference, so the next
			// playTrack binds again.
			serviceBound = false;
		}
	};

	private AudioCacheService cacheService;
	private boolean cacheBound;
	/**
	 * On connect the cache service is pointed at audio_cache.dat and merged with
	 * Audio146210_cache.dat.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			cacheBound = true;
			cacheService.setActiveCache("audio_cache.dat");
			cacheService.loadAndMerge("Audio146210_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			trackInfoTask = null;
		}
	};

	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// Binds only when neither bound nor a bind is pending, so repeated onStart calls do not
		// stack bindings; onStop clears serviceStarting again after unbinding.
		if (!serviceBound && !serviceStarting) {
			serviceStarting = true;
			Intent intent = new Intent("com.mivorio.dev341420.app413745.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev341420.app413745.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		IntentFilter filter;
		// Each receiver is created and registered only while its field is null, and onStop nulls
		// the fields after unregistering, so a start-stop cycle registers each one once.
		if (audioServiceReceiver == null) {
			filter = new IntentFilter("com.mivorio.dev341420.app413745.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev341420.app413745.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev341420.app413745.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev341420.app413745.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev341420.app413745.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
		if (setRingtoneReceiver == null) {
			filter = new IntentFilter("com.mivorio.dev341420.app413745.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev341420.app413745.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}
		if (playlistManagerReceiver == null) {
			filter = new IntentFilter("com.mivorio.dev341420.app413745.Audio146210.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev341420.app413745.Audio146210.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev341420.app413745.Audio146210.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev341420.app413745.Audio146210.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev341420.app413745.Audio146210.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}
		updateSeekBar();
	}

	/**
	 * Saves the playlist unless the manager is already saving, cancels the cache sync, unbinds the
	 * service and unregisters all three receivers. The cached title view and seek bar are dropped
	 * so they are looked up afresh after a restart.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio146210_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceStarting = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	private boolean blinkOn = false;
	/**
	 * Nothing happens until currentTimeView has been looked up; then the blinker stops and the
	 * time is forced visible.
	 */
	private void stopBlinking() {
		if (blinker != null) {
			if (currentTimeView != null) {
				blinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	private boolean serviceBound = false;
	private boolean serviceStarting = false;
	/**
	 * The playlist reaches the manager through setCurrentPlaylist, not through the intent; only
	 * the file name travels as an extra.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev341420.app413745.Audio146210.PlaylistManager.action.SAVE", null, this, Audio146210_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev341420.app413745.PlaylistManager.extra.FILENAME", "Audio146210_playlist.json");
		Audio146210_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Created with the activity on the main thread; fetch results post their dialog work here.
	 */
	private final Handler handler = new Handler();

	private int lastRotation = -1;
	/**
	 * Reconciles cache records for the playlist in the background. Pinned entries whose file is
	 * gone are unpinned, and DOWNLOADED entries are pinned if their file exists or reset to NONE
	 * otherwise. With the audio service bound it also starts QUEUED downloads when allowed, marks
	 * stale PLAYING or STREAMING entries STOPPED, and stamps the current track. activity must be
	 * set before execute, since doInBackground reads it directly.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio146210 activity;
		
		@Override
		protected final void onCancelled() {
		}
		
		@Override
		protected final Object doInBackground(Object[] args) {
			boolean changed = false;
			if (activity.playlist != null && activity.cacheService != null) {
				boolean cacheEnabled = NetworkPolicy.isCacheReadable();
				boolean downloadEnabled = NetworkPolicy.isAutoDownloadAllowed();
				if (activity.audioService != null) {
					boolean isPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When this playlist is not the one playing, currentItem is AudioItem.empty()
					// and isPlaying keeps the current-track branch below from running.
					AudioItem currentItem = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					// isCancelled is checked before each item, so cancel(true) from onStop stops
					// the loop between items.
					for (int i = 0; (i < count) && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String url = audioItem.uri;
							boolean isTrack = audioItem.isSameAs(currentItem);
							if (activity.cacheService.isCached(url)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(url);
								if (cacheItem.pinned) {
									boolean cacheExists = false;
									// A file counts as present only when cache reads are allowed
									// and the record names a non-empty file that exists; with
									// reads disabled, every pinned entry is unpinned.
									if (cacheEnabled && (activity.cacheService != null) &&
											(cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
										File localFile = new File(activity.cacheService.getFilePath(cacheItem.fileName));
										cacheExists = localFile.exists();
									}
									if (!cacheExists) {
										activity.cacheService.setPinned(url, false);
										changed = true;
									}
								} else {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean cacheExists = false;
										if (cacheEnabled && (activity.cacheService != null) &&
												(cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
											File localFile = new File(activity.cacheService.getFilePath(cacheItem.fileName));
											cacheExists = localFile.exists();
										}
										if (cacheExists) {
											activity.cacheService.setPinned(url, true);
										} else {
											activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
										}
										changed = true;
									}
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued downloads start only when auto-download is allowed and
								// the item is remote and not a live stream.
								if (downloadEnabled && state == CacheItem.CacheState.QUEUED) {
									if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
										activity.cacheService.downloadWithAutoplay(audioItem.uri, false);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
												(!isPlaying || !isTrack)) {
									activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track's status is set even when it has no cache record;
							// a service that is neither playing nor paused leaves the status as it
							// was.
							if (isPlaying && isTrack) {
								CacheItem.CacheState cacheState = CacheItem.CacheState.PLAYING;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										cacheState = CacheItem.CacheState.STREAMING;
									} else {
										cacheState = CacheItem.CacheState.PLAYING;
									}
									activity.cacheService.setStatus(url, cacheState);
									changed = true;
								} else if (activity.audioService.isPaused()) {
									cacheState = CacheItem.CacheState.PAUSED;
									activity.cacheService.setStatus(url, cacheState);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without the audio service only the file checks run; no download is started
					// and no playback status is set.
					int count = activity.playlist.size();
					for (int i = 0; (i < count) && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String url = audioItem.uri;
							if (activity.cacheService.isCached(url)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(url);
								if (cacheItem.pinned) {
									boolean cacheExists = false;
									if (cacheEnabled && (activity.cacheService != null) &&
											(cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
										File localFile = new File(activity.cacheService.getFilePath(cacheItem.fileName));
										cacheExists = localFile.exists();
									}
									if (!cacheExists) {
										activity.cacheService.setPinned(url, false);
 										changed = true;
									}
								} else {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean cacheExists = false;
										if (cacheEnabled && (activity.cacheService != null) &&
												(cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
											File localFile = new File(activity.cacheService.getFilePath(cacheItem.fileName));
											cacheExists = localFile.exists();
										}
										if (cacheExists) {
											activity.cacheService.setPinned(url, true);
										} else {
											activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
										}
										changed = true;
									}
								}
							}
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected final void onPostExecute(Object obj) {
			boolean changed = (Boolean)obj;
			// The list is redrawn only for a run that was not cancelled and reported a change.
			if (!isCancelled() && changed) {
				RecyclerView recyclerView = activity.recyclerView;
				if (recyclerView != null) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private LocalBroadcastManager broadcastManager;
	private CacheSyncTask cacheTask;

	/**
	 * Reposts itself every second while the service plays, so seek bar and time keep moving; the
	 * chain ends once playback stops or seekBar is null. A position of -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService == null)
				return;
			
			if (seekBar != null) {
				int progress;
				progress = audioService.getPosition();
				if (progress != -1) {
					seekBar.setProgress(progress);
					setCurrentTimeText(TimeFormatter.formatTime(progress));
				} else {
					seekBar.setProgress(progress);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000L);
			}
		}
	};

	// If the service is available, call this to update audio information.
    private void updateSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			// When this playlist is not the one playing, the controls go back to the idle look and
			// the title shows no_track.
			if ((audioService == null) || !isPlayingPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				seekBar.setEnabled(true);
				int progress;
				int duration;
				boolean hasTrack = audioService.hasTrack();
				if (hasTrack) {
					seekBar.setMax(audioService.getDuration());
					// The service's text replaces the title only when the view was dropped, no
					// title was set or the placeholder shows, so an error message or other title
					// already shown stays.
					if ((trackTitleView == null) || (statusText == null)
							|| statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					progress = audioService.getPosition();
					if (progress != -1) {
						seekBar.setProgress(progress);
						setCurrentTimeText(TimeFormatter.formatTime(progress));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					duration = audioService.getDuration();
					setTotalTimeText((duration != -1) ? TimeFormatter.formatTime(duration) : "0:00");
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
				} else {
					seekBar.setProgress(0);
				}
				// The listener seeks only for user drags and only when the service plays this
				// playlist; the time text follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && (audioService != null)) {
							if (isPlayingPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.formatTime(progress));
						}
					}
					
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * Each present button is set so that play shows when idle and pause shows while this playlist
	 * plays; the buttons are looked up lazily.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		// First, determine if this is actually playing the current playlist.
		isPlaying = isPlaying && isPlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int swatch, int toolbar) {
		// A swatch of -1 leaves the controls' background as it is; a toolbar of -1 makes
		// applyToolbarColors fall back to the theme color.
		if (swatch != -1) {
			swatchColor = swatch;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(swatchColor);
			}
		}
		applyToolbarColors(toolbar);
	}

	@SuppressWarnings("deprecation")
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			int color = secondaryColor;
			switch(shuffleMode) {
			case SEQUENTIAL:
				imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				break;
			case SHUFFLE:
				color = primaryColor;
				break;
			default:
				imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				break;
			}
			imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	@SuppressWarnings("deprecation")
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			int color = secondaryColor;
			switch(repeatMode) {
			case OFF:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = secondaryColor;
				break;
			case ONE_TRACK:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = primaryColor;
				break;
			case ALL_TRACKS:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				color = primaryColor;
				break;
			default:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Supplies the layout the base activity inflates.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Switches for the context menu entries and the toolbar share action, checked when the menus
	 * are built and again when an entry is chosen.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Set from the binder in onServiceConnected and cleared only in onDestroy; almost every caller
	 * checks it for null first.
	 */
	private AudioService audioService;
}
