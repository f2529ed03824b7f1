/*
 * Shows one podcast episode from a playlist and lets the user play, pause, stream, rewind, seek,
 * download, cancel or delete it. The shown episode is the pair of playlist and trackIndex, and
 * getCurrentUri derives the episode's uri from that pair. onStart binds AudioService for playback
 * and AudioCacheService for download and cache state, and registers three local broadcast
 * receivers. onStop unbinds both services and unregisters the receivers. Between those calls,
 * broadcasts and service callbacks update the status text, play/pause buttons, seek bar, download
 * bar and options menu. Most actions call a bound service directly, or send an equivalent start
 * intent when the service is not bound.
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

/**
 * Episode detail activity. The analytics, toolbar, parent and ad hooks at the end supply
 * MivorioActivity with this screen's settings.
 */
public class Podcast20861_Episode extends MivorioActivity {
	/**
	 * Context menu item ids. onCreateContextMenu adds them and onContextItemSelected dispatches on
	 * them, so each value must stay distinct from the others.
	 */
	private static final int CONTEXT_MENU_SUB_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_MENU_SUB_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_SUB_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_STREAM = 14;
	private static final int CONTEXT_MENU_PLAY = 15;
	private static final int CONTEXT_MENU_PAUSE = 16;
	private static final int CONTEXT_MENU_STOP = 17;
	private static final int CONTEXT_MENU_REWIND = 18;
	private static final int CONTEXT_MENU_SUB_DELETE = 19;

	/**
	 * Playlist the shown episode belongs to. It comes from Podcast20861_PlaylistManager, or is
	 * swapped for the AudioService's own instance when both describe the same playlist.
	 */
	private Playlist playlist;
	/**
	 * -1 means not yet resolved. onCreate looks it up once by activity name.
	 */
	int screenId = -1;
	/**
	 * Index of the shown episode, or -1 when none is shown. showTrack sets it only after the
	 * playlist yields an item at that index, and onSaveInstanceState saves it under "Track".
	 */
	private int trackIndex = -1;
	private LocalBroadcastManager broadcastManager;
	private AudioService audioService;
	/**
	 * audioServiceBound becomes true in onServiceConnected. audioServiceConnecting is set before
	 * bindService so that onStart does not bind a second time while a connection is pending.
	 * onStop clears both.
	 */
	private boolean audioServiceBound;
	private boolean audioServiceConnecting;
	private AudioCacheService audioCacheService;
	/**
	 * Same bound/connecting pair as for the audio service, for the AudioCacheService connection.
	 */
	private boolean audioCacheBound;
	private boolean audioCacheConnecting;
	/**
	 * When true, onCreateOptionsMenu shows share as an action with an icon; when false, it removes
	 * the share item.
	 */
	private boolean showShareOption = true;
	/**
	 * Captured in onCreateOptionsMenu and null until the menu exists, so every use checks for null
	 * first.
	 */
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	/**
	 * Non-null only between onStart and onStop. The null checks in onStart keep each receiver from
	 * being registered twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	/**
	 * Play mode used by the play button and by the PLAY context item. onStart overwrites it from
	 * PodcastPreferences.
	 */
	private PlayerType playerSource = PlayerType.STREAM;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView statusText;
	/**
	 * Visibility flag that the blink timer flips on each tick while playback is paused.
	 */
	private boolean blinkVisible;
	/**
	 * Posts the delayed status restore that follows a DELETED broadcast.
	 */
	private final Handler handler = new Handler();
	/**
	 * Last color applied to icons and texts. applyColor reuses it when no color is assigned and
	 * the theme gives none.
	 */
	private int iconTint = 0xdfffffff;
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	private static boolean downloadEnabled = true;
	private int toolbarColor;
	private View buttonsView;
	/**
	 * Kept as single instances so updatePlayPauseButtons can switch buttonsView's click handler
	 * between play and pause.
	 */
	private PlayClickListener playClick = new PlayClickListener();
	private PauseClickListener pauseClick = new PauseClickListener();

	/**
	 * Starts playback of the shown episode in the preferred playerSource mode.
	 */
	private class PlayClickListener implements View.OnClickListener {

		@Override
		public final void onClick(final View v) {
			playWithMode(playerSource);
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Pauses only when the service is playing this screen's episode; pausePlayback checks that.
	 */
	private class PauseClickListener implements View.OnClickListener {

		@Override
		public final void onClick(final View v) {
			pausePlayback();
		}
	}

	/**
	 * Handles AudioCacheService broadcasts. Apart from LOADED, every branch ignores events whose
	 * uri is not the shown episode's uri, so downloads of other episodes leave this screen
	 * unchanged.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public AudioCacheServiceReceiver() {
		}

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			// LOADED only matters for the two cache files that onStart and the cache connection
			// activate and merge. Any other filename is ignored.
			if ("com.mivorio.dev341420.app413745.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev341420.app413745.extra.FILENAME");
				if (filename != null
						&& (filename.equals("audio_cache.dat") || filename.equals("Podcast20861_cache.dat"))) {
					updateOptionsMenu();
				}
			} else if ("com.mivorio.dev341420.app413745.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				// A download of the shown episode has started, so the options menu is refreshed
				// and cancel can be offered.
				String uri = intent.getStringExtra("com.mivorio.dev341420.app413745.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (uri.equals(getCurrentUri())) {
						updateOptionsMenu();
					}
				}
			} else if ("com.mivorio.dev341420.app413745.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.mivorio.dev341420.app413745.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				// Both a finished download and a file that was already cached end in DOWNLOADED,
				// so the progress bar is hidden and the menu rebuilt.
				String uri = intent.getStringExtra("com.mivorio.dev341420.app413745.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (uri.equals(getCurrentUri())) {
						hideDownloadProgress();
						updateOptionsMenu();
						showStatus(CacheItem.CacheState.DOWNLOADED);
						// The current playback position is stored with the DOWNLOADED status, so
						// playing from the new file can resume there. progress stays -1 unless the
						// audio service is on this track, and then only the status is written.
						if (uri != null && audioCacheService != null && playlist != null) {
							int progress = -1;
							// isCurrentTrackActive also guarantees audioService is non-null before
							// getPosition is called.
							if (isCurrentTrackActive()) {
								progress = audioService.getPosition();
							}
							if (progress != -1) {
								audioCacheService.setProgressAndStatus(uri, progress, CacheItem.CacheState.DOWNLOADED);
							} else {
								audioCacheService.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
							}
						}
					}
				}
			} else if ("com.mivorio.dev341420.app413745.AudioCache.broadcast.DELETED".equals(action)) {
				// The "deleted" text is shown at once. After the delay it is replaced by the live
				// state: PLAYING or PAUSED from the audio service, otherwise the cache status of
				// the episode.
				String uri = intent.getStringExtra("com.mivorio.dev341420.app413745.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (uri.equals(getCurrentUri())) {
						setStatusMessage(context.getString(R.string.status_deleted));
						if (handler != null) {
							// The 4500 ms delay keeps the deleted message readable for four and a
							// half seconds before the status is recomputed.
							handler.postDelayed(new Runnable() {
								@Override
								public final void run() {
									if (audioService != null) {
										if (audioService.isPlaying()) {
											showStatus(CacheItem.CacheState.PLAYING);
										} else if (audioService.isPaused()) {
											showStatus(CacheItem.CacheState.PAUSED);
										} else if (audioCacheService != null) {
											showStatus(audioCacheService.getStatus(getCurrentUri()));
										}
									} else {
										if (audioCacheService != null) {
											showStatus(audioCacheService.getStatus(getCurrentUri()));
										}
									}
									updateOptionsMenu();
								}
							}, 4500);
						}
						Toast.makeText(Podcast20861_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					}
				}
			} else if ("com.mivorio.dev341420.app413745.AudioCache.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev341420.app413745.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (uri.equals(getCurrentUri())) {
						showStatus(CacheItem.CacheState.CANCELLED);
						updateOptionsMenu();
					}
				}
			} else if ("com.mivorio.dev341420.app413745.AudioCache.broadcast.ERROR".equals(action)) {
				// A non-empty ERROR_MESSAGE extra is shown inside the error_message template.
				// Without one, the generic ERROR label appears.
				String uri = intent.getStringExtra("com.mivorio.dev341420.app413745.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (uri.equals(getCurrentUri())) {
						String message = intent.getStringExtra("com.mivorio.dev341420.app413745.extra.ERROR_MESSAGE");
						if (message != null && message.length() > 0) {
							setStatusMessage(context.getString(R.string.error_message, message));
						} else {
							showStatus(CacheItem.CacheState.ERROR);
						}
						updateOptionsMenu();
					}
				}
			} else if ("com.mivorio.dev341420.app413745.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// This action carries the uri in the FILE extra rather than FROM_URI. The STATUS
				// extra must name a CacheState constant, because valueOf throws
				// IllegalArgumentException for any other name.
				String uri = intent.getStringExtra("com.mivorio.dev341420.app413745.extra.FILE");
				if (uri != null && uri.length() > 0) {
					if (uri.equals(getCurrentUri())) {
						final String statusName = intent.getStringExtra("com.mivorio.dev341420.app413745.extra.STATUS");
						if (statusName != null) {
							CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusName);
							showStatus(status);
							updateOptionsMenu();
						}
					}
				}
			}
		}
	}

	/**
	 * Combines the two state sources, and a cache status other than NONE wins. For example, cache
	 * DOWNLOADED with playback PLAYING shows DOWNLOADED, while cache NONE, or an unbound cache
	 * service, shows PLAYING.
	 */
	private CacheItem.CacheState resolveCacheState(final String uri, final CacheItem.CacheState audioServiceStatus) {
		// A known status from the AudioCacheService takes precedence over
		// the status reported by the AudioService.
		AudioCacheService cacheService = audioCacheService;
		final CacheItem.CacheState cacheStatus = cacheService != null ? cacheService.getStatus(uri) : CacheItem.CacheState.NONE;
		CacheItem.CacheState state = audioServiceStatus;
		if (cacheStatus != CacheItem.CacheState.NONE) {
			state = cacheStatus;
		}
		return state;
	}

	/**
	 * Handles AudioService broadcasts: playback state, position, track changes and errors.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		public AudioServiceReceiver() {
		}

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			AudioCacheService cacheService;
			if ("com.mivorio.dev341420.app413745.broadcast.STATE_CHANGED".equals(action)) {
				final String stateName = intent.getStringExtra("com.mivorio.dev341420.app413745.extra.STATE");
				// The extra defaults to 0 when absent, so only broadcasts from a player of type 2,
				// the type this screen sets on the service, update the controls.
				final int playerType = intent.getIntExtra("com.mivorio.dev341420.app413745.extra.PLAYER_TYPE", 0);
				AudioItem item = (AudioItem) intent.getParcelableExtra("com.mivorio.dev341420.app413745.extra.CURRENT_ITEM");
				// The state applies only if the playlist's current index is the shown track and
				// the broadcast item is that same item. Otherwise the else branch resets the
				// controls to the idle look.
				if (playerType == 2 && playlist != null
						&& item != null && playlist.getCurrentIndex() == trackIndex && item.isSameAs(playlist.getCurrentItem())) {
					// valueOf needs the STATE extra to hold a PlaybackState constant name. A null
					// or unknown name throws.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
					updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);
					if (state == AudioService.PlaybackState.Playing) {
						updateSeekBar();
						stopBlinking();
						showStatus(resolveCacheState(getCurrentUri(), CacheItem.CacheState.PLAYING));
					} else if (state == AudioService.PlaybackState.Paused) {
						// While paused, the current-time text blinks to mark the paused position.
						startBlinking();
						showStatus(CacheItem.CacheState.PAUSED);
					} else if (state == AudioService.PlaybackState.Stopped) {
						resetProgress();
						stopBlinking();
						showStatus(resolveCacheState(getCurrentUri(), CacheItem.CacheState.STOPPED));
					} else if (state == AudioService.PlaybackState.Preparing) {
						stopBlinking();
						if (playlist != null) {
							AudioItem ai = playlist.getItem(trackIndex);
							if (ai != null) {
								cacheService = audioCacheService;
								if (ai.isRemote() && (cacheService == null || !cacheService.isDownloaded(ai.uri))) {
									setStatusMessage(getString(R.string.buffering));
								}
							}
						}
					}
					// Once playing, the go-to-current-track item may need to appear or disappear.
					if (AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Playing) {
						updateGotoTrackItem();
					}
				} else {
					// A state for another track or player: seek bar back to zero, play button
					// shown, blinking stopped.
					resetProgress();
					updatePlayPauseButtons(false);
					stopBlinking();
				}
			} else if ("com.mivorio.dev341420.app413745.broadcast.POSITION_CHANGED".equals(action)) {
				// Positions are applied only for the shown file. Each one is also written to the
				// cache so restoreProgress and updateSeekBar can resume from it later.
				String uri = intent.getStringExtra("com.mivorio.dev341420.app413745.extra.FILE");
				if (isCurrentFile(uri)) {
					final int seekPosition = intent.getIntExtra("com.mivorio.dev341420.app413745.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.formatTime(seekPosition));
					}
					cacheService = audioCacheService;
					if (cacheService != null) {
						cacheService.setProgress2(uri, seekPosition);
					}
				}
			} else if ("com.mivorio.dev341420.app413745.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev341420.app413745.broadcast.TRACK_CHANGED".equals(action)) {
				// This local trackIndex is the service's new track. It is compared against the
				// field, reached through the qualified this, and the screen follows the service
				// only when it plays this playlist.
				int trackIndex = intent.getIntExtra("com.mivorio.dev341420.app413745.extra.TRACK_INDEX", -1);
				if (isPlaylistActive() && trackIndex != Podcast20861_Episode.this.trackIndex) {
					showTrack(trackIndex);
				}
			} else if ("com.mivorio.dev341420.app413745.broadcast.ERROR".equals(action)) {
				// Shows ERROR only while the audio service is bound.
				if (audioService != null) {
					showStatus(CacheItem.CacheState.ERROR);
				}
			}
		}
	}

	/**
	 * Handles FileDownloader progress, cancel and error broadcasts for the shown episode's uri.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		public FileDownloaderReceiver() {
		}

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev341420.app413745.FileDownloader.broadcast.PROGRESS".equals(action)) {
				final String uri = intent.getStringExtra("com.mivorio.dev341420.app413745.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (uri.equals(getCurrentUri())) {
						final long progressBytes = intent.getLongExtra("com.mivorio.dev341420.app413745.extra.PROGRESS_BYTES", 0);
						final long totalBytes = intent.getLongExtra("com.mivorio.dev341420.app413745.extra.TOTAL_BYTES", 0);
						// A total of 0 means the size is unknown. The text then shows only the
						// bytes received so far, and the progress bar is left unchanged.
						if (totalBytes > 0) {
							setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
							// ProgressBar takes int values, so both byte counts go through the
							// same toProgressUnits conversion before being used as max and
							// progress.
							int progress = TimeFormatter.toProgressUnits(progressBytes);
							int total = TimeFormatter.toProgressUnits(totalBytes);
							if (downloadProgress == null) {
								downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
							}
							if (downloadProgress != null) {
								downloadProgress.setMax(total);
								downloadProgress.setProgress(progress);
								// The bar stays visible only while progress is below total. For
								// example, 300 of 500 units is visible, and 500 of 500 hides it.
								downloadProgress.setVisibility(progress < total ? View.VISIBLE : View.GONE);
							}
						} else {
							setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
						}
						updateOptionsMenu();
					}
				}
			} else if ("com.mivorio.dev341420.app413745.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String uri = intent.getStringExtra("com.mivorio.dev341420.app413745.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (uri.equals(getCurrentUri())) {
						showStatus(CacheItem.CacheState.CANCELLED);
						hideDownloadProgress();
						updateOptionsMenu();
					}
				}
			} else if ("com.mivorio.dev341420.app413745.FileDownloader.broadcast.ERROR".equals(action)) {
				final String uri = intent.getStringExtra("com.mivorio.dev341420.app413745.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (uri.equals(getCurrentUri())) {
						String message = intent.getStringExtra("com.mivorio.dev341420.app413745.extra.ERROR_MESSAGE");
						if (message != null && message.length() > 0) {
							setStatusMessage(context.getString(R.string.error_message, message));
						} else {
							showStatus(CacheItem.CacheState.ERROR);
						}
						hideDownloadProgress();
						updateOptionsMenu();
					}
				}
			}
		}
	}

	/**
	 * Starting the service as well as binding it lets playback continue after this screen unbinds.
	 * When already bound, no connection callback will follow, so the seek bar is refreshed here
	 * instead.
	 */
	private void startAudioService(final Intent intent) {
		startService(intent);
		if (!audioServiceBound) {
			audioServiceConnecting = true;
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		} else {
			updateSeekBar();
		}
	}

	/**
	 * Adds an item only if its id is not already in the menu, so each id appears at most once.
	 */
	private static void addMenuItemIfMissing(final ContextMenu menu, final int id, final int resourceId) {
		final MenuItem existingItem = menu.findItem(id);
		if (existingItem == null) {
			menu.add(0, id, 0, resourceId);
		}
	}

	/**
	 * Items handled here return true; any other id is passed on to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
			// Starts a download that begins playback when it finishes. The PendingIntent reopens
			// playback of this playlist and track with the episode title for the notification.
			case CONTEXT_MENU_SUB_DOWNLOAD_AND_PLAY: {
				Playlist p = playlist;
				if (p != null) {
					AudioItem ai = p.getItem(trackIndex);
					if (ai != null) {
						// A fresh request code per download keeps each autoplay PendingIntent
						// distinct. The platform reuses a PendingIntent whose request code and
						// intent match an existing one.
						int id = RequestCodes.next();
						final String notificationTitle = ai.title;
						final PendingIntent autoplayIntent = Podcast20861.createPlayPendingIntent(Podcast20861_Episode.this, p, trackIndex, notificationTitle, id);
						final AudioCacheService cacheService = audioCacheService;
						if (cacheService != null) {
							cacheService.startDownload(getCurrentUri(), false, true, autoplayIntent);
						} else {
							// Without a bound cache service, the same request goes out as a
							// DOWNLOAD intent carrying the uri, the autoplay flag and the
							// PendingIntent.
							final Intent intent = new Intent("com.mivorio.dev341420.app413745.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev341420.app413745.extra.FROM_URI", getCurrentUri());
							intent.putExtra("com.mivorio.dev341420.app413745.extra.AUTOPLAY", true);
							intent.putExtra("com.mivorio.dev341420.app413745.extra.AUTOPLAY_INTENT", autoplayIntent);
							startService(intent);
						}
						getActivityTitleForAnalytics();
					}
				}
				break;
			}

			// Plain download without autoplay, using the same direct-call-or-intent choice as
			// above.
			case CONTEXT_MENU_SUB_DOWNLOAD: {
				AudioCacheService cacheService = audioCacheService;
				if (cacheService != null) {
					cacheService.downloadWithAutoplay(getCurrentUri(), false);
				} else {
					final Intent intent = new Intent("com.mivorio.dev341420.app413745.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev341420.app413745.extra.FROM_URI", getCurrentUri());
					intent.putExtra("com.mivorio.dev341420.app413745.extra.AUTOPLAY", false);
					startService(intent);
				}
				break;
			}

			// Cancelling needs the bound cache service; there is no intent fallback.
			case CONTEXT_MENU_SUB_CANCEL_DOWNLOAD: {
				AudioCacheService cacheService = audioCacheService;
				if (cacheService != null) {
					cacheService.cancelDownload(getCurrentUri());
				}
				break;
			}

			// Streams regardless of the saved play-mode preference.
			case CONTEXT_MENU_STREAM: {
				playWithMode(PlayerType.STREAM);
				getActivityTitleForAnalytics();
				break;
			}

			case CONTEXT_MENU_PLAY: {
				playWithMode(playerSource);
				getActivityTitleForAnalytics();
				break;
			}

			case CONTEXT_MENU_SUB_DELETE: {
				AudioCacheService cacheService = audioCacheService;
				if (cacheService != null) {
					cacheService.deleteCache(getCurrentUri());
				} else {
					final Intent intent = new Intent("com.mivorio.dev341420.app413745.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev341420.app413745.extra.FROM_URI", getCurrentUri());
					startService(intent);
				}
				break;
			}

			// Pause applies only when the service is playing this episode.
			case CONTEXT_MENU_PAUSE: {
				if (isCurrentTrackActive()) {
					pausePlayback();
				}
				break;
			}

			// Stop is sent only when the audio service is on this playlist, so stopping from here
			// cannot end another playlist's playback.
			case CONTEXT_MENU_STOP: {
				if (isPlaylistActive()) {
					final Intent stopIntent = new Intent("com.mivorio.dev341420.app413745.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(stopIntent);
				}
				break;
			}

			// Rewind seeks the service to 0 and stores 0 as the saved progress of the service's
			// current item. The on-screen seek bar is reset only if that item is the shown
			// episode.
			case CONTEXT_MENU_REWIND: {
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					AudioCacheService cacheService = audioCacheService;
					Playlist p = playlist;
					if (cacheService != null && p != null) {
						AudioItem ai = p.getCurrentItem();
						if (ai != null) {
							cacheService.setProgress2(ai.uri, 0);
						}
					}
					if (getSeekBar() != null) {
						if (isCurrentTrackActive()) {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}
				break;
			}

			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	protected void onToolbarSwatchReady(final int backgroundColor, final int textColor) {
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
			LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
			if (episodeHeader != null) {
				episodeHeader.setBackgroundColor(toolbarColor);
			}
		}
		applyColor(textColor);
	}

	/**
	 * For -1, the toolbar theme's primary color is used and remembered in iconTint. If the theme
	 * attribute resolves to 0, the last iconTint is reused, 0xdfffffff at first. Any other value
	 * becomes the new iconTint. The color tints the play and pause icons with SRC_IN and sets five
	 * text colors.
	 */
	private void applyColor(final int assignedColor) {
		int color;
		if (assignedColor == -1) {
			final int tid = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (tid != 0) {
				final int uc = ThemeUtils.getPrimaryColor(ThemeUtils.wrapTheme(this, tid));
				iconTint = uc;
				color = uc;
			} else {
				color = iconTint;
			}
		} else {
			color = iconTint = assignedColor;
		}
		ImageView img = (ImageView) findViewById(R.id.play);
		if (img != null) {
			img.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
		img = (ImageView) findViewById(R.id.pause);
		if (img != null) {
			img.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
		TextView t = (TextView) findViewById(R.id.time_current);
		if (t != null) {
			t.setTextColor(color);
		}
		t = (TextView) findViewById(R.id.status_text);
		if (t != null) {
			t.setTextColor(color);
		}
		t = (TextView) findViewById(R.id.time_total);
		if (t != null) {
			t.setTextColor(color);
		}
		t = (TextView) findViewById(R.id.track_text);
		if (t != null) {
			t.setTextColor(color);
		}
		t = (TextView) findViewById(R.id.date_text);
		if (t != null) {
			t.setTextColor(color);
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast20861_activity_title);

		// Inflates the episode controls into the stub. An inflated id of -1, View.NO_ID, lets the
		// inflated layout keep its own root id. If nothing is inflated, the stub is hidden.
		final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			stub.setInflatedId(-1);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Play, pause and the button area are registered for the context menu, so a long press
		// opens the episode actions.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClick);
			registerForContextMenu(playButton);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClick);
			registerForContextMenu(pauseButton);
		}

		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		if (screenId == -1) {
			screenId = ResourceUtil.getActivityId(this, "com.mivorio.dev341420.app413745.Podcast20861");
		}

		// Restores the shown index saved under "Track". onStart, which loads the playlist,
		// displays it.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}

		if (playlist != null && trackIndex == -1) {
			final Intent i = getIntent();
			if (i != null) {
				final int track = i.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast20861_PlaylistManager.getCurrentPlaylist();
				showTrack(track);
			}
		}

		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadContentAd(this, contentAdLayout);

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Applies the theme color to the controls before any toolbar swatch arrives.
		applyColor(-1);
	}

	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null) {
			return;
		}
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		AudioCacheService cacheService = audioCacheService;
		Playlist p = playlist;
		if (cacheService != null && p != null) {
			final AudioItem ai = p.getItem(trackIndex);
			// A remote episode that is not yet cached can be downloaded, cancelled or streamed,
			// depending on its cache state.
			if (ai != null && ai.isRemote() && !cacheService.isDownloaded(getCurrentUri())) {
				if (downloadEnabled && canDownload(getCurrentUri())) {
					addMenuItemIfMissing(menu, CONTEXT_MENU_SUB_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
					addMenuItemIfMissing(menu, CONTEXT_MENU_SUB_DOWNLOAD, R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentUri())) {
					addMenuItemIfMissing(menu, CONTEXT_MENU_SUB_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
				}
				final String uri = getCurrentUri();
				// Stream is withheld when the cache state is STREAMING, DOWNLOADING, DOWNLOADED,
				// PLAYING or PAUSED.
				boolean streamEnabled = true;
				if (cacheService != null) {
					final CacheItem.CacheState state = cacheService.getStatus(uri);
					if (state == CacheItem.CacheState.STREAMING || state == CacheItem.CacheState.DOWNLOADING
							|| state == CacheItem.CacheState.DOWNLOADED || state == CacheItem.CacheState.PLAYING
							|| state == CacheItem.CacheState.PAUSED) {
						streamEnabled = false;
					}
				}
				if (streamEnabled) {
					addMenuItemIfMissing(menu, CONTEXT_MENU_STREAM, R.string.audio_context_menu_stream);
				}
				if (isCurrentTrackActive() && audioService.isPlaying()) {
					addMenuItemIfMissing(menu, CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
				}
				if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItemIfMissing(menu, CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
				}
			} else {
				// Local, asset or cached episodes. With no audio service, isCurrentTrackActive is
				// false, so the condition short-circuits and only PLAY is added.
				if (audioService == null) {
					if (!isCurrentTrackActive() || !audioService.isPlaying()) {
						addMenuItemIfMissing(menu, CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
					}
				} else {
					if (!isCurrentTrackActive() || !audioService.isPlaying()) {
						addMenuItemIfMissing(menu, CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
					}
					if (isCurrentTrackActive() && audioService.isPlaying()) {
						addMenuItemIfMissing(menu, CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
					}
					if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItemIfMissing(menu, CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
					}
				}
			}

			// Rewind is offered only when the seek bar is past 0.
			if (seekBar != null && seekBar.getProgress() > 0) {
				addMenuItemIfMissing(menu, CONTEXT_MENU_REWIND, R.string.audio_context_menu_rewind);
			}

			// Delete is offered only for a file already in the cache.
			if (cacheService.isDownloaded(getCurrentUri())) {
				addMenuItemIfMissing(menu, CONTEXT_MENU_SUB_DELETE, R.string.audio_context_menu_delete);
			}
		}
	}

	/**
	 * False while the cache service is unbound. Also false when the episode is QUEUED,
	 * DOWNLOADING, DOWNLOADED or PLAYING. Any other state, for example NONE, CANCELLED or ERROR,
	 * allows a download.
	 */
	private boolean canDownload(final String uri) {
		AudioCacheService cacheService = audioCacheService;
		if (cacheService != null) {
			final CacheItem.CacheState state = audioCacheService.getStatus(uri);
			if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING
					|| state == CacheItem.CacheState.DOWNLOADED || state == CacheItem.CacheState.PLAYING) {
				return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * True only for QUEUED or DOWNLOADING, and false while the cache service is unbound.
	 */
	private boolean isQueuedOrDownloading(final String uri) {
		AudioCacheService cacheService = audioCacheService;
		if (cacheService != null) {
			final CacheItem.CacheState state = audioCacheService.getStatus(uri);
			if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
				return true;
			}
			return false;
		}
		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (showShareOption) {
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
	public boolean onPrepareOptionsMenu(final Menu menu) {
		if (gotoTrackItem != null) {
			if (playlist != null && audioService != null) {
				final boolean isPlaylistActive = playlist.isSamePlaylist(audioService.getPlaylist());
				final int currentTrack = playlist.getCurrentIndex();
				gotoTrackItem.setVisible(isPlaylistActive && currentTrack != -1 && currentTrack != trackIndex);
			} else {
				gotoTrackItem.setVisible(false);
			}
		}
		AudioCacheService cacheService = audioCacheService;
		Playlist p = playlist;
		if (downloadEnabled && cacheService != null && p != null) {
			final String uri = getCurrentUri();
			final AudioItem ai = p.getItem(trackIndex);
			// The episode counts as an enclosure when it is remote and not yet cached. Download
			// and cancel are offered only then, and delete only when the file is cached.
			final boolean isEnclosure = ai != null && ai.isRemote() && !cacheService.isDownloaded(uri);
			if (downloadItem != null) {
				downloadItem.setVisible(isEnclosure && canDownload(uri));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(isEnclosure && isQueuedOrDownloading(uri));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(ai != null && ai.isRemote() && cacheService.isDownloaded(getCurrentUri()));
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
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onNewIntent(final Intent intent) {
		if (intent != null) {
			setIntent(intent);
			final Playlist p = Podcast20861_PlaylistManager.getCurrentPlaylist();
			if (p != null) {
				this.playlist = p;
			}
			final int track = intent.getIntExtra("TRACK_INDEX", -1);
			if (track != -1) {
				showTrack(track);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
			// Jumps to the playlist's current index. Without a playlist, or with index -1, a toast
			// explains why nothing happened.
			case R.id.goto_current_track: {
				int toastMessageId = R.string.error_no_playlist;
				boolean handled = false;
				if (playlist != null) {
					final int track = playlist.getCurrentIndex();
					if (track != -1) {
						showTrack(track);
						handled = true;
					} else {
						toastMessageId = R.string.no_current_track;
					}
				}
				if (!handled) {
					Toast.makeText(Podcast20861_Episode.this, toastMessageId, Toast.LENGTH_LONG).show();
				}
				break;
			}

			case R.id.download: {
				AudioCacheService cacheService = audioCacheService;
				if (cacheService != null) {
					cacheService.downloadWithAutoplay(getCurrentUri(), false);
				} else {
					final Intent intent = new Intent("com.mivorio.dev341420.app413745.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev341420.app413745.extra.FROM_URI", getCurrentUri());
					intent.putExtra("com.mivorio.dev341420.app413745.extra.AUTOPLAY", false);
					startService(intent);
				}
				break;
			}

			case R.id.cancel_download: {
				AudioCacheService cacheService = audioCacheService;
				if (cacheService != null) {
					cacheService.cancelDownload(getCurrentUri());
				}
				break;
			}

			case R.id.delete: {
				AudioCacheService cacheService = audioCacheService;
				if (cacheService != null) {
					cacheService.deleteCache(getCurrentUri());
				} else {
					final Intent intent = new Intent("com.mivorio.dev341420.app413745.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev341420.app413745.extra.FROM_URI", getCurrentUri());
					startService(intent);
				}
				break;
			}

			case R.id.stop: {
				if (isPlaylistActive()) {
					final Intent stopIntent = new Intent("com.mivorio.dev341420.app413745.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(stopIntent);
				}
				break;
			}

			// Same rewind steps as the context menu: service to 0, saved progress 0, and the
			// visible bar reset only for the active track.
			case R.id.rewind: {
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					AudioCacheService cacheService = audioCacheService;
					Playlist p = playlist;
					if (cacheService != null && p != null) {
						AudioItem ai = p.getCurrentItem();
						if (ai != null) {
							cacheService.setProgress2(ai.uri, 0);
						}
					}
					if (getSeekBar() != null) {
						if (isCurrentTrackActive()) {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}
				break;
			}

			case R.id.preferences:
				startActivity(new Intent(Podcast20861_Episode.this, PodcastPreferences.class));
				break;

			// Builds "title (artist, album, date) uri". Parts that are missing, and dates that
			// DateParser cannot parse, are left out. For example, title "Ep", artist "A", album
			// "B" and no date give "Ep (A, B) " followed by the uri. Without a playlist, the
			// screen title is shared instead.
			case R.id.share:
				String shareText = "";
				String listeningTo = getTitle().toString();
				if (playlist != null) {
					final AudioItem ai = playlist.getItem(trackIndex);
					if (ai != null) {
						String title = ai.title;
						final String artist = ai.artist;
						final String album = ai.album;
						final String date = ai.date;
						final boolean hasArtist = artist != null && artist.length() > 0;
						final boolean hasAlbum = album != null && album.length() > 0;
						final boolean hasDate = date != null && date.length() > 0;
						if (hasArtist || hasAlbum || hasDate) {
							shareText = title + " (";
							if (hasArtist) {
								shareText += artist;
								if (hasAlbum) {
									shareText += ", " + album;
								}
								if (hasDate) {
									final Date d = DateParser.parse(date);
									if (d != null) {
										shareText += ", " + DateUtils.formatDateTime(this, d.getTime(),
												DateUtils.FORMAT_SHOW_DATE |
														DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasAlbum) {
								shareText += album;
								if (hasDate) {
									final Date d = DateParser.parse(date);
									if (d != null) {
										shareText += ", " + DateUtils.formatDateTime(this, d.getTime(),
												DateUtils.FORMAT_SHOW_DATE |
														DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasDate) {
								final Date d = DateParser.parse(date);
								if (d != null) {
									shareText += DateUtils.formatDateTime(this, d.getTime(),
											DateUtils.FORMAT_SHOW_DATE |
													DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							title = shareText + ")";
						}
						shareText = title + " ";
						shareText += ai.uri;
					}
					listeningTo = shareText;
				}
				final Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				// The built text is wrapped in the listening_to string resource before being sent
				// as plain text.
				sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, listeningTo));
				startActivity(sendIntent);
				break;

			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(final Bundle savedInstanceState) {
		// Saves the shown index under the "Track" key that onCreate reads back.
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putInt("Track", trackIndex);
	}

	@Override
	public void onStart() {
		super.onStart();

		if (playlist == null) {
			final Playlist p = Podcast20861_PlaylistManager.getCurrentPlaylist();
			playlist = p;
		}
		if (playlist != null) {
			if (trackIndex != -1) {
				showTrack(trackIndex);
			} else {
				final Intent intent = getIntent();
				if (intent != null) {
					final int track = intent.getIntExtra("TRACK_INDEX", -1);
					if (track != -1) {
						showTrack(track);
					}
				}
			}
		}

		playerSource = PodcastPreferences.getDefaultPlayMode(this);

		// The audio service is only bound here, with a START intent for player type 2. Playback
		// intents start it later through startAudioService.
		if (!audioServiceBound && !audioServiceConnecting) {
			audioServiceConnecting = true;
			final Intent startIntent = new Intent("com.mivorio.dev341420.app413745.audio.action.START", null, getApplicationContext(), AudioService.class);
			startIntent.putExtra("com.mivorio.dev341420.app413745.extra.PLAYER_TYPE", 2);
			bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is started as well as bound, so it keeps running after onStop unbinds.
		// BIND_IMPORTANT raises its priority while bound.
		if (!audioCacheBound && !audioCacheConnecting) {
			audioCacheConnecting = true;
			final Intent intent = new Intent("com.mivorio.dev341420.app413745.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (audioCacheBound && audioCacheService != null) {
			final AudioCacheService cacheService = audioCacheService;
			cacheService.setActiveCache("audio_cache.dat");
			cacheService.loadAndMerge("Podcast20861_cache.dat");
		}

		// Each receiver listens for its actions in the default category through
		// LocalBroadcastManager, so only broadcasts sent inside this app reach it.
		if (audioServiceReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev341420.app413745.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev341420.app413745.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev341420.app413745.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev341420.app413745.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev341420.app413745.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (fileDownloaderReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev341420.app413745.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev341420.app413745.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.mivorio.dev341420.app413745.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev341420.app413745.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				broadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
			}
		}

		if (audioCacheServiceReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev341420.app413745.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev341420.app413745.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.mivorio.dev341420.app413745.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.mivorio.dev341420.app413745.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.mivorio.dev341420.app413745.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev341420.app413745.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (audioCacheServiceReceiver != null) {
				broadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
			}
		}

		updateSeekBar();
	}

	@Override
	public void onStop() {
		super.onStop();

		AudioCacheService.requestSave(this, audioCacheService);

		if (audioServiceBound) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceConnecting = false;
			audioService = null;
		}

		if (audioCacheBound) {
			unbindService(audioCacheServiceConnection);
			audioCacheBound = false;
			audioCacheConnecting = false;
			audioCacheService = null;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (fileDownloaderReceiver != null) {
			broadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}

		if (audioCacheServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		// Dropping these views makes the lazy lookups find them again after the next start.
		statusText = null;
		seekBar = null;
	}

	/**
	 * Sets free text such as errors or "buffering", looking up the status view on first use.
	 */
	private void setStatusMessage(final String message) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(message);
		}
	}

	/**
	 * STOPPED and READY show an empty status. Every other state shows its own label.
	 */
	private void showStatus(final CacheItem.CacheState state) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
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
	 * An empty or null uri never matches. With no episode shown, where getCurrentUri gives an
	 * empty string, nothing counts as current.
	 */
	private boolean isCurrentFile(final String uri) {
		return uri != null && uri.length() > 0 && uri.equals(getCurrentUri());
	}

	/**
	 * True only when the service holds this playlist and its own track index equals the shown
	 * index.
	 */
	private boolean isCurrentTrackActive() {
		return audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist())
				&& audioService.currentTrackIndex == trackIndex;
	}

	/**
	 * Uses the playlist's own current index rather than the service's, and is used to decide
	 * whether go-to-track is useful.
	 */
	private boolean isCurrentTrack() {
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	/**
	 * True when the audio service is bound and holds this playlist, whichever track it is on.
	 */
	private boolean isPlaylistActive() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private void setCurrentTime(final String time) {
		if (timeCurrentText == null) {
			timeCurrentText = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentText != null) {
			timeCurrentText.setText(time);
		}
	}

	private void setTotalTime(final String time) {
		if (timeTotalText == null) {
			timeTotalText = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotalText != null) {
			timeTotalText.setText(time);
		}
	}

	/**
	 * Puts the seek bar and the current-time text back to zero.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Returns NONE while the cache service is unbound.
	 */
	private CacheItem.CacheState getCacheState(final String uri) {
		AudioCacheService cacheService = audioCacheService;
		if (cacheService != null) {
			return cacheService.getStatus(uri);
		}
		return CacheItem.CacheState.NONE;
	}

	/**
	 * An index with no item is ignored and trackIndex is kept. Otherwise trackIndex is set first,
	 * because the header, status, progress and menu steps below all read it through getCurrentUri.
	 */
	private void showTrack(final int index) {
		Playlist p = playlist;
		if (p != null) {
			AudioItem ai = p.getItem(index);
			if (ai != null) {
				trackIndex = index;
				TextView t;
				final String title = ai.title;
				final String description = ai.description;
				String dateString = "";
				if (ai.date != null && ai.date.length() > 0) {
					Date date = DateParser.parse(ai.date);
					Date now = new Date();
					if (date != null) {
						// Shows the date relative to now with a one-minute resolution (60000 ms).
						// A date that DateParser cannot parse is shown as raw text.
						CharSequence daysAgo = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), 60000,
								DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
						dateString = daysAgo.toString();
					} else {
						dateString = ai.date;
					}
				}
				t = (TextView) findViewById(R.id.title_text);
				if (t != null) {
					t.setText(title);
				}

				t = (TextView) findViewById(R.id.track_text);
				final int trackNumber = trackIndex;
				if (trackNumber != -1 && playlist != null) {
					// Converts the zero-based index for display; index 0 in a playlist of 12
					// becomes "1 of 12".
					final String text = getString(R.string.x_of_y, trackNumber + 1, playlist.size());
					if (t != null) {
						t.setText(text);
						t.setVisibility(View.VISIBLE);
					}
				} else {
					if (t != null) {
						t.setVisibility(View.GONE);
					}
				}

				t = (TextView) findViewById(R.id.date_text);
				if (dateString != null && dateString.length() > 0) {
					if (t != null) {
						t.setText(dateString);
						t.setVisibility(View.VISIBLE);
					}
				} else {
					if (t != null) {
						t.setVisibility(View.GONE);
					}
				}

				t = (TextView) findViewById(R.id.description_text);
				if (t != null) {
					// A null description falls back to the no_description string.
					t.setText(description == null ? getString(R.string.no_description) : description);
				}

				String artist = "";
				TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistText = (TextView) findViewById(R.id.artist_text);
				if (artist != null && artist.length() > 0) {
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

				refreshStatus(ai.uri);

				// The download bar stays up only while this episode is DOWNLOADING.
				if (getCacheState(ai.uri) != CacheItem.CacheState.DOWNLOADING) {
					hideDownloadProgress();
				}

				restoreProgress(ai.uri);

				// A duration of 0 or less leaves the total time and seek bar max as they are.
				// Otherwise the max is duration times 1000, so 1800 gives 1800000.
				if (ai.duration > 0) {
					setTotalTime(TimeFormatter.formatDuration(ai.duration));
					if (getSeekBar() != null) {
						seekBar.setMax(ai.duration * 1000);
					}
				}

				updateGotoTrackItem();
				updateOptionsMenu();
				// Aligns the buttons, blinking and status with what the audio service is doing
				// right now.
				syncWithService();
				String pageTitle = getActivityTitleForAnalytics();
				String activityTitle = "Podcast (" + ResourceUtil.getActivityName(this, screenId) + ")";
			}
		}
	}

	/**
	 * The menu is invalidated only when the visibility actually changes.
	 */
	private void updateGotoTrackItem() {
		if (gotoTrackItem != null) {
			final boolean has = gotoTrackItem.isVisible();
			final boolean wants = audioService != null && trackIndex != -1 && isPlaylistActive() && !isCurrentTrack();
			if (has != wants) {
				gotoTrackItem.setVisible(wants);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Applies the same visibility rules as onPrepareOptionsMenu, here with cancel shown only while
	 * DOWNLOADING. It changes only the items whose visibility differs and invalidates the menu
	 * once if any changed.
	 */
	private void updateOptionsMenu() {
		boolean changed = false;
		if (audioCacheService != null && playlist != null) {
			final String uri = getCurrentUri();
			final AudioItem ai = playlist.getItem(trackIndex);
			final boolean isEnclosure = ai != null && ai.isRemote() && !audioCacheService.isDownloaded(uri);
			if (downloadItem != null) {
				final boolean visible = isEnclosure && canDownload(uri);
				if (downloadItem.isVisible() != visible) {
					downloadItem.setVisible(visible);
					changed = true;
				}
			}
			if (cancelDownloadItem != null) {
				final boolean visible = isEnclosure && isDownloading(uri);
				if (cancelDownloadItem.isVisible() != visible) {
					cancelDownloadItem.setVisible(visible);
					changed = true;
				}
			}
			if (deleteItem != null) {
				final boolean visible = ai != null && ai.isRemote() && audioCacheService.isDownloaded(getCurrentUri());
				if (deleteItem.isVisible() != visible) {
					deleteItem.setVisible(visible);
					changed = true;
				}
			}
		} else {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				changed = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				changed = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				changed = true;
			}
		}
		if (changed) {
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Shows the cache status of the uri, and does nothing while the cache service is unbound.
	 */
	private void refreshStatus(final String uri) {
		if (audioCacheService != null) {
			CacheItem.CacheState state = audioCacheService.getStatus(uri);
			showStatus(state);
		}
	}

	private boolean isDownloading(final String uri) {
		if (audioCacheService != null) {
			return audioCacheService.getStatus(uri) == CacheItem.CacheState.DOWNLOADING;
		} else {
			return false;
		}
	}

	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * Returns 0 when the seek bar cannot be found.
	 */
	private int getSeekPosition() {
		return (getSeekBar() != null) ? seekBar.getProgress() : 0;
	}

	/**
	 * The cache is marked PAUSED before the PAUSE intent goes out, and only when the service is on
	 * this episode.
	 */
	private void pausePlayback() {
		if (audioService != null && playlist != null) {
			final boolean isPlayingCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist())
					&& audioService.currentTrackIndex == trackIndex;
			if (isPlayingCurrentTrack) {
				if (audioCacheService != null) {
					audioCacheService.setStatus(getCurrentUri(), CacheItem.CacheState.PAUSED);
				}
				final Intent pauseIntent = new Intent("com.mivorio.dev341420.app413745.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
				startService(pauseIntent);
			}
		}
	}

	/**
	 * Chooses how to play the shown episode. Local files and assets play directly. Remote,
	 * non-stream episodes play from the cache when downloaded, or stream in STREAM mode. Otherwise
	 * they are downloaded with autoplay if the state allows a download.
	 */
	private void playWithMode(PlayerType mode) {
		Playlist p = playlist;
		if (p != null && p.isValidIndex(trackIndex)) {
			// The playlist, player type 2 and the use-cache flag are set on a bound service
			// before the PLAY intent arrives. The service then plays from this screen's playlist.
			if (audioService != null) {
				audioService.setPlaylist(p);
				AudioService svc = audioService;
				svc.playerType = 2;
				svc.setUseCache(true);
			}
			final AudioItem track = p.getItem(trackIndex);
			if (track != null) {
				if (track.isLocalFile() || track.isAsset()) {
					final Intent startIntent = new Intent("com.mivorio.dev341420.app413745.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					startIntent.putExtra("com.mivorio.dev341420.app413745.extra.TRACK_INDEX", trackIndex);
					startIntent.putExtra("com.mivorio.dev341420.app413745.extra.PLAYER_TYPE", 2);
					// Playback starts from the seek bar position, which is also stored in the
					// cache as the resume point.
					final int progress = getSeekPosition();
					startIntent.putExtra("com.mivorio.dev341420.app413745.extra.SEEK_TO", progress);
					final AudioCacheService cacheService = audioCacheService;
					if (cacheService != null) {
						cacheService.setProgress2(track.uri, progress);
					}
					showStatus(CacheItem.CacheState.PLAYING);
					startAudioService(startIntent);
					return;
				} else if (!track.isStream()) {
					if (track.isRemote()) {
						final AudioCacheService cacheService = audioCacheService;
						if (cacheService != null) {
							if (cacheService.isDownloaded(track.uri)) {
								final Intent startIntent = new Intent("com.mivorio.dev341420.app413745.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								startIntent.putExtra("com.mivorio.dev341420.app413745.extra.TRACK_INDEX", trackIndex);
								startIntent.putExtra("com.mivorio.dev341420.app413745.extra.PLAYER_TYPE", 2);
								final int progress = getSeekPosition();
								startIntent.putExtra("com.mivorio.dev341420.app413745.extra.SEEK_TO", progress);
								cacheService.setProgress2(track.uri, progress);
								final boolean isStreaming = audioService != null &&
										isCurrentFile(audioService.getCurrentItem().uri) &&
										audioService.isStreaming();
								// Shows STREAMING if the service is already streaming this same
								// file, and PLAYING otherwise.
								final CacheItem.CacheState newState = isStreaming ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
								showStatus(newState);
								startAudioService(startIntent);
								return;
							} else if (mode == PlayerType.STREAM) {
								final Intent startIntent = new Intent("com.mivorio.dev341420.app413745.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								startIntent.putExtra("com.mivorio.dev341420.app413745.extra.TRACK_INDEX", trackIndex);
								startIntent.putExtra("com.mivorio.dev341420.app413745.extra.PLAYER_TYPE", 2);
								final int progress = getSeekPosition();
								startIntent.putExtra("com.mivorio.dev341420.app413745.extra.SEEK_TO", progress);
								final AudioCacheService as = audioCacheService;
								as.setProgress2(track.uri, progress);
								final boolean isPlaying = audioService != null &&
										isCurrentFile(audioService.getCurrentItem().uri) &&
										audioService.isLocalPlayback();
								// Shows PLAYING if the service already plays this file locally,
								// and STREAMING otherwise.
								final CacheItem.CacheState newState = isPlaying ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING;
								showStatus(newState);
								startAudioService(startIntent);
								return;
							}

							// Download path: the current seek position is saved first, so the
							// autoplay after the download can resume from it. Missing storage or a
							// failed start is reported with a toast.
							final boolean canDownload = canDownload(track.uri);
							if (canDownload) {
								final String uri = track.uri;
								if (uri != null && uri.length() > 0) {
									if (NetworkPolicy.isStorageAvailable()) {
										cacheService.setProgress2(track.uri, getSeekPosition());
										boolean success = cacheService.downloadWithAutoplay(uri, true);
										if (!success) {
											Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
										}
									} else {
										Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
									}
								}
							}
						} else {
							// Without a bound cache service a remote episode cannot be played, and
							// a toast says so.
							Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
		}
	}

	/**
	 * Exactly one of play and pause is visible. The button area's click handler follows the
	 * visible button.
	 */
	private void updatePlayPauseButtons(final boolean isPlaying) {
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
			buttonsView.setOnClickListener(isPlaying ? pauseClick : playClick);
		}
		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * View references looked up lazily. onStop clears seekBar, so it is looked up again on the
	 * next start.
	 */
	private ProgressBar downloadProgress;
	private TextView timeCurrentText;
	private TextView timeTotalText;
	private SeekBar seekBar;

	/**
	 * Connection to AudioService. It decides which playlist the service holds and whose playlist
	 * this screen shows.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder service) {
			// The service instance comes from the binder's serviceRef. If that yields null, the
			// connection is not marked bound.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			if (audioService == null) {
				return;
			}

			audioServiceBound = true;

			updateSeekBar();

			// If the service has no playlist, it gets this one. If it has another playlist, that
			// one is replaced only when it is not preparing, playing or paused. If it has the same
			// playlist, this screen adopts the service's instance so both share its state.
			if (playlist != null) {
				Playlist p = audioService.getPlaylist();
				if (p == null || p.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				} else if (!playlist.isSamePlaylist(p)) {
					if (p.playbackState != AudioService.PlaybackState.Preparing &&
							p.playbackState != AudioService.PlaybackState.Playing &&
							p.playbackState != AudioService.PlaybackState.Paused) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				} else {
					playlist = p;
				}
				supportInvalidateOptionsMenu();
				if (audioService != null) {
					// If the service is paused on the shown track, blinking resumes so the paused
					// look survives a restart.
					if (playlist.getCurrentIndex() == trackIndex) {
						if (audioService.playbackState == AudioService.PlaybackState.Paused) {
							final AudioItem track = playlist.getCurrentItem();
							if (track != null && track.isSameAs(audioService.getCurrentItem())) {
								startBlinking();
							}
						}
					}
				}
				return;
			}

			// With no playlist of its own, the screen adopts the service's playlist when the
			// player type is 2 and the playlist's className is this class or its id appears in the
			// class name.
			Playlist p = audioService.getPlaylist();
			if (p != null && p.size() > 0) {
				int type = audioService.getPlayerType();
				if (type == 2) {
					final String cn = getClass().getName();
					if (cn.equals(p.className) || cn.contains(p.id)) {
						playlist = p;
						showTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			audioServiceBound = false;
			audioService = null;
		}
	};

	/**
	 * Connection to AudioCacheService. It activates the shared cache file, merges this podcast's
	 * cache into it, and then refreshes the episode status and menu.
	 */
	private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			audioCacheBound = true;

			if (audioCacheService != null) {
				final AudioCacheService cacheService = audioCacheService;
				cacheService.setActiveCache("audio_cache.dat");
				cacheService.loadAndMerge("Podcast20861_cache.dat");
				if (playlist != null) {
					AudioItem track = playlist.getItem(trackIndex);
					if (track != null) {
						final String uri = track.uri;
						refreshStatus(uri);
						boolean isCurrentFile = audioService != null &&
								playlist.isSamePlaylist(audioService.getPlaylist()) &&
								audioService.currentTrackIndex == trackIndex;
						// The saved progress is restored only when the service is not on this
						// episode. Otherwise updateSeekBar shows the live position.
						if (!isCurrentFile) {
							restoreProgress(uri);
						}
					}
					updateOptionsMenu();
				}
			}
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			audioCacheBound = false;
			audioCacheService = null;
		}
	};

	/**
	 * Only a saved progress above 0 moves the seek bar; 0 leaves it unchanged.
	 */
	private void restoreProgress(final String uri) {
		if (audioCacheService != null) {
			final int restoredProgress = audioCacheService.getProgress(uri);
			if (restoredProgress > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(restoredProgress);
					setCurrentTime(TimeFormatter.formatTime(restoredProgress));
				}
			}
		}
	}

	/**
	 * Returns an empty string when there is no playlist or no item at trackIndex.
	 */
	private String getCurrentUri() {
		Playlist p = playlist;
		if (p != null) {
			AudioItem ai = p.getItem(trackIndex);
			if (ai != null) {
				return ai.uri;
			}
		}
		return "";
	}

	/**
	 * Finds the seek bar on first use and caches it until onStop clears it.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * Applies the service's current playback state with the same steps the STATE_CHANGED broadcast
	 * uses, so a newly shown track looks right without waiting for a broadcast.
	 */
	private void syncWithService() {
		AudioService svc = audioService;
		if (svc != null) {
			updatePlayPauseButtons(svc.isPlaying());
			AudioService.PlaybackState state = svc.getPlaybackState();
			if (state == AudioService.PlaybackState.Playing) {
				updateSeekBar();
				stopBlinking();
				showStatus(resolveCacheState(getCurrentUri(), CacheItem.CacheState.PLAYING));
			} else if (state == AudioService.PlaybackState.Paused) {
				startBlinking();
				showStatus(CacheItem.CacheState.PAUSED);
			} else if (state == AudioService.PlaybackState.Stopped) {
				resetProgress();
				stopBlinking();
				showStatus(resolveCacheState(getCurrentUri(), CacheItem.CacheState.STOPPED));
			} else if (state == AudioService.PlaybackState.Preparing) {
				stopBlinking();
				// Show "Buffering..." for remote episodes that are not cached.
				if (playlist != null) {
					AudioItem ai = playlist.getItem(trackIndex);
					if (ai != null && ai.isRemote()) {
						AudioCacheService cacheService = audioCacheService;
						if (cacheService == null || !cacheService.isDownloaded(ai.uri)) {
							setStatusMessage(getString(R.string.buffering));
						}
					}
				}
			}
		}
	}

	/**
	 * Starts the timer whose runnable toggles the current-time text.
	 */
	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * Stopping also forces the time text visible, so it is never left hidden halfway through a
	 * blink.
	 */
	private void stopBlinking() {
		if (blinkTimer != null && timeCurrentText != null) {
			blinkTimer.stop();
			timeCurrentText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * On each tick, the current-time text alternates between visible and invisible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (timeCurrentText != null) {
				timeCurrentText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Looks up the seek bar again, then needs a bound audio service. On the active and prepared
	 * track, max and position come from the service, and polling starts when it plays. Otherwise
	 * the saved cache progress is shown, or 0.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			boolean isPlayingCurrentTrack = playlist != null &&
					playlist.isSamePlaylist(audioService.getPlaylist()) &&
					audioService.currentTrackIndex == trackIndex;
			if (audioService.isPrepared() && isPlayingCurrentTrack) {
				seekBar.setMax(audioService.getDuration());
				int progress = audioService.getPosition();
				if (progress > 0) {
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormatter.formatTime(progress));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				int max = audioService.getDuration();
				setTotalTime((max > 0) ? TimeFormatter.formatTime(max) : "0:00");

				if (audioService.isPlaying()) {
					// The first progressUpdater run is scheduled one second later and then keeps
					// rescheduling itself.
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			} else {
				AudioItem ai = playlist != null ? playlist.getItem(trackIndex) : null;
				if (audioCacheService != null && ai != null) {
					final int progress = audioCacheService.getProgress(ai.uri);
					if (progress > 0) {
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormatter.formatTime(progress));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				} else {
					seekBar.setProgress(0);
				}
			}

			// A new listener is installed on every call and replaces the previous one. Only user
			// drags act: the service seeks only when it plays this episode, but the position is
			// always saved to the cache.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public final void onStopTrackingTouch(final SeekBar seekBar) {
				}

				@Override
				public final void onStartTrackingTouch(final SeekBar seekBar) {
				}

				@Override
				public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
					if (fromUser && audioService != null) {
						boolean isPlayingCurrentTrack = playlist != null &&
								playlist.isSamePlaylist(audioService.getPlaylist()) &&
								audioService.currentTrackIndex == trackIndex;
						if (isPlayingCurrentTrack) {
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormatter.formatTime(progress));
						if (audioCacheService != null) {
							audioCacheService.setProgress2(getCurrentUri(), progress);
						}
					}
				}
			});

			// The pause button appears only when the service is playing and on this episode.
			final boolean showPlayButton = !audioService.isPlaying() || !isPlayingCurrentTrack;
			updatePlayPauseButtons(!showPlayButton);
		}
	}

	/**
	 * Polls the service position once per second. It reschedules only while playing, so pausing or
	 * stopping ends the loop until updateSeekBar starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
				boolean isPlayingCurrentTrack = playlist != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) &&
						audioService.currentTrackIndex == trackIndex;
				if (isPlayingCurrentTrack) {
					int progress = audioService.getPosition();
					if (progress > 0) {
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormatter.formatTime(progress));
					} else {
						seekBar.setProgress(0);
						String formattedProgress = "0:00";
						setCurrentTime(formattedProgress);
					}
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	@Override
	protected String getActivityTitleForAnalytics() {
		final String pt = getString(R.string.Podcast20861_activity_title);
		return pt;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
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
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadContentAd(this, contentAdLayout);
	}
}
