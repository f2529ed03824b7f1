/*
 * Keeps one active audio cache map, named by currentFileName, and runs downloads, saves and loads
 * by starting the FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater
 * services. Requests arrive as onStartCommand actions or as direct calls through the binder.
 * Results come back as local broadcasts to four inner receivers that onCreate registers. Those
 * receivers update the map, the pendingDownloads set and foregroundCount, then re-broadcast
 * results to clients under the AudioCache.broadcast actions. Each started download raises
 * foregroundCount once and each terminal event for a pending URI lowers it; at zero the service
 * saves if lastChangeTime is newer than lastSaveTime and leaves the foreground.
 */
package com.mivorio.dev341420.app413745;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements CacheSource, so bound clients can query status and progress of whichever map is
 * currently active; every query reads currentCache at call time.
 */
public class AudioCacheService extends Service implements CacheSource {

	/**
	 * Starting with this action does nothing beyond creating the service, which makes onCreate
	 * register the receivers.
	 */
	public final static String ACTION_START = "com.mivorio.dev341420.app413745.AudioCache.action.START";

	/**
	 * Actions handled by onStartCommand; SAVE_CACHE and LOAD_CACHE fall back to currentFileName
	 * when EXTRA_FILENAME is missing or empty.
	 */
	public final static String ACTION_SAVE_CACHE = "com.mivorio.dev341420.app413745.AudioCache.action.SAVE_CACHE";
	public final static String ACTION_LOAD_CACHE = "com.mivorio.dev341420.app413745.AudioCache.action.LOAD_CACHE";
	public final static String ACTION_DOWNLOAD = "com.mivorio.dev341420.app413745.AudioCache.action.DOWNLOAD";
	public final static String ACTION_DELETE = "com.mivorio.dev341420.app413745.AudioCache.action.DELETE";
	public final static String ACTION_SET_ITEM = "com.mivorio.dev341420.app413745.AudioCache.action.SET_ITEM";

	public final static String EXTRA_FILENAME = "com.mivorio.dev341420.app413745.extra.FILENAME";
	public final static String EXTRA_FROM_URI = "com.mivorio.dev341420.app413745.extra.FROM_URI";
	public final static String EXTRA_OVERWRITE = "com.mivorio.dev341420.app413745.extra.OVERWRITE";
	public final static String EXTRA_AUTOPLAY = "com.mivorio.dev341420.app413745.extra.AUTOPLAY";
	public final static String EXTRA_AUTOPLAY_INTENT = "com.mivorio.dev341420.app413745.extra.AUTOPLAY_INTENT";
	public final static String EXTRA_ONLY_IF_CHANGED = "com.mivorio.dev341420.app413745.extra.ONLY_IF_CHANGED";

	/**
	 * Name of the SharedPreferences file that holds the not-found markers.
	 */
	public final static String PREFS_TAG = "AudioCacheService";
	/**
	 * Marker keys are this prefix plus the cache file name, for example "notfound_" + "a.cache"
	 * gives "notfound_a.cache", stored as boolean true.
	 */
	private final static String PREFIX_NOT_FOUND = "notfound_";
	/**
	 * Capacity handed to every AudioCacheMap this service creates.
	 */
	private final static int DEFAULT_CACHE_SIZE = 1024;

	/**
	 * Returns the default cache size.
	 */
	static int getDefaultCacheSize() {
		return DEFAULT_CACHE_SIZE;
	}

	/**
	 * Receives FileDownloader broadcasts. An event concerns the active cache when its
	 * AUDIO_CACHE_FILENAME equals currentFileName or its URI is already in currentCache. Pending
	 * and foreground bookkeeping instead follows pendingDownloads, so it still works after a cache
	 * switch.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			String audioCacheFileName = intent.getStringExtra("com.mivorio.dev341420.app413745.extra.AUDIO_CACHE_FILENAME");
			// A missing file-name extra gives false, so such events are judged only by membership
			// in currentCache.
			boolean isCurrent = (audioCacheFileName != null && audioCacheFileName.equals(currentFileName));

			if ("com.mivorio.dev341420.app413745.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrent || currentCache.contains(fromUri)) {
						String toPath = intent.getStringExtra("com.mivorio.dev341420.app413745.extra.TO_PATH");

						currentCache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
						// The set holds each URI once, so adding it again after startDownload
						// changes nothing; foregroundCount is not touched here.
						addPendingDownload(fromUri);

						broadcastDownloading(fromUri, toPath);
					}
				}
			}
			if ("com.mivorio.dev341420.app413745.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrent || currentCache.contains(fromUri)) {
						String toPath = intent.getStringExtra("com.mivorio.dev341420.app413745.extra.TO_PATH");
						currentCache.setDownloaded(fromUri, true);
						currentCache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
						boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
						// The autoplay PendingIntent is fired only after the file is marked
						// downloaded; an already cancelled intent is silently ignored.
						if (autoplay) {
							PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
							if (pendingIntent != null) {
								try {
									pendingIntent.send();
								} catch (PendingIntent.CanceledException cexc) {
								}
							}
						}
						// Computed before the removal below, because afterwards isPending would
						// return false and the foreground count would never be released.
						boolean wasPending = isCurrent || isPending(fromUri);
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						broadcastDownloaded(fromUri, toPath);
						// Pairs with the increment in showForegroundNotification. Two downloads
						// started give a count of 2; the first DOWNLOADED leaves 1 and keeps the
						// notification; the second reaches 0, saves pending changes and removes
						// the notification. The clamp keeps stray events from driving the count
						// negative.
						if (wasPending) {
							--foregroundCount;
							if (foregroundCount <= 0) {
								foregroundCount = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					if (!isCurrent) {
						// The download belongs to another cache file, so let the updater record it there.
						String audioToPath = intent.getStringExtra("com.mivorio.dev341420.app413745.extra.TO_PATH");
						// Nothing is forwarded unless the cache file name, the URI and the target
						// path are all non-empty.
						if (audioCacheFileName != null && !audioCacheFileName.isEmpty()
							&& fromUri != null && !fromUri.isEmpty()
							&& audioToPath != null && !audioToPath.isEmpty())
						{
							Intent updateIntent = new Intent("com.mivorio.dev341420.app413745.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null) {
								// All original extras, including the autoplay flag and intent, are
								// copied first; the three puts below then set the keys the updater
								// reads.
								updateIntent.putExtras(intent.getExtras());
							}
							updateIntent.putExtra("com.mivorio.dev341420.app413745.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
							updateIntent.putExtra("com.mivorio.dev341420.app413745.extra.KEY", fromUri);
							updateIntent.putExtra("com.mivorio.dev341420.app413745.extra.PATH", audioToPath);
							ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
						}
					}
				}
			}
			// Progress only refreshes the shared notification; it changes neither the cache status
			// nor the pending set.
			if ("com.mivorio.dev341420.app413745.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrent || currentCache.contains(fromUri)) {
						long progressBytes = intent.getLongExtra("com.mivorio.dev341420.app413745.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra("com.mivorio.dev341420.app413745.extra.TOTAL_BYTES", 0);

						String path = intent.getStringExtra("com.mivorio.dev341420.app413745.extra.TO_PATH");
						// The text shows the last path segment, for example "/x/y/song.mp3" gives
						// "song.mp3"; a backslash is tried only when there is no slash; a null
						// path leaves the text empty.
						String title = "";
						if (path != null) {
							title = path;
							int divPos = title.lastIndexOf('/');
							if (divPos < 0) divPos = title.lastIndexOf('\\');
							if (divPos >= 0) title = title.substring(divPos + 1);
						}

						// Byte counts are cast to int, so values above 2147483647 keep only their
						// low 32 bits. The builder is shared, so this text and progress stay on it
						// for later builds.
						Notification notification = getNotificationBuilder().setContentText(title).setProgress((int) totalBytes, (int) progressBytes, false).build();

						// Uses the same id as startForeground, so the foreground notification is
						// replaced in place rather than a second one appearing.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}
			if ("com.mivorio.dev341420.app413745.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrent || currentCache.contains(fromUri)) {
						currentCache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
					}
					// Released even when the active cache was switched during the download.
					if (isCurrent || isPending(fromUri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						--foregroundCount;
						if (foregroundCount <= 0) {
							foregroundCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			// A non-empty ERROR_MESSAGE is passed on through broadcastDownloadError; otherwise the
			// generic broadcastError is sent with an empty FILE extra.
			if ("com.mivorio.dev341420.app413745.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrent || currentCache.contains(fromUri)) {
						currentCache.setStatus(fromUri, CacheItem.CacheState.ERROR);

						String errorMessage = intent.getStringExtra("com.mivorio.dev341420.app413745.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
							broadcastDownloadError(errorMessage);
						} else {
							broadcastError();
						}
					}
					// Same release as for a cancel: the URI leaves the pending set and the
					// foreground count drops, saving and leaving the foreground at zero.
					if (isCurrent || isPending(fromUri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						--foregroundCount;
						if (foregroundCount <= 0) {
							foregroundCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Reacts only to results for savingFileName, so results of an older save whose name was
	 * overwritten are ignored. Every outcome clears savingFileName; only SAVED moves lastSaveTime,
	 * so after a cancel or error hasPendingChanges stays true and the next saveIfChanged tries
	 * again.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev341420.app413745.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				if (fileName != null && fileName.equals(savingFileName)) {
					// With a change at time 100 and this save finishing at 150, hasPendingChanges
					// compares 100 > 150 and reports nothing to save until the next change.
					lastSaveTime = System.currentTimeMillis();
					broadcastSaved(fileName);
					savingFileName = "";
					if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
						loadCache(pendingLoadFileName);
						pendingLoadFileName = "";
					}
				}
			} else if ("com.mivorio.dev341420.app413745.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				if (fileName != null && fileName.equals(savingFileName)) {
					broadcastCancelled(fileName);
					savingFileName = "";
					if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
						loadCache(pendingLoadFileName);
						pendingLoadFileName = "";
					}
				}
			} else if ("com.mivorio.dev341420.app413745.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				if (fileName != null && fileName.equals(savingFileName)) {
					broadcastError();
					savingFileName = "";
					if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
						loadCache(pendingLoadFileName);
						pendingLoadFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Handles two kinds of load. Those started by loadAndMerge carry MERGE_AND_DELETE and fold
	 * another cache file into the active one. Those started by loadCache replace the active map.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev341420.app413745.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				if (fileName != null && fileName.length() > 0) {
					boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev341420.app413745.extra.MERGE_AND_DELETE", false);
					if (mergeAndDelete) {
						// Merge the loaded cache into the current one, then delete its file.
						if (fileName.length() > 0 && !fileName.equals(currentFileName) ) {
							// The loaded map is looked up in the static registry; if none is
							// registered under the name, the broadcast changes nothing.
							AudioCacheMap mapToRemove = getRegisteredCache(fileName);
							if (mapToRemove != null) {
								mapToRemove.deleteListener = deleteListener;
								mapToRemove.statusCallback = cacheListener;
								if (mapToRemove != currentCache && currentCache != null) {
									// merge is called on the loaded map with the current map as
									// argument, and that loaded map object then becomes
									// currentCache under currentFileName. The identity check
									// avoids merging a map into itself.
									mapToRemove.merge(currentCache);
								}
								currentCache = mapToRemove;
								registerCache(currentFileName, currentCache);
								// getFileStreamPath resolves the bare name inside the app's
								// private files directory, where the merged file is deleted
								// asynchronously with its result ignored.
								File file = AudioCacheService.this.getFileStreamPath(fileName);
								final String absoluteFilePath = file.getAbsolutePath();
								if (file.exists()) {
									new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
										@Override
										public void onComplete(boolean success) {
										}
									}).execute(absoluteFilePath);
								}
								// The marker is kept in SharedPreferences, so later loadAndMerge
								// calls for this name return early, even after a restart.
								markNotFound(AudioCacheService.this, fileName);
								if (fileName.length() > 0 && cacheRegistry != null) {
									cacheRegistry.remove(fileName);
								}
								// Raising lastChangeTime makes hasPendingChanges true, so the
								// merged result is written under currentFileName by the next
								// saveIfChanged.
								lastChangeTime = System.currentTimeMillis();
								broadcastLoaded(fileName);
							}
						}
					} else if (fileName.equals(currentFileName)) {
						// loadingFileName is still set at this point. If switchCache finds no
						// registered map and calls loadCache for the same name, that call is
						// skipped rather than starting a second load. It is cleared only
						// afterwards.
						switchCache(fileName, true);
						if (fileName.equals(pendingLoadFileName)) {
							pendingLoadFileName = "";
						}

						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(fileName);
						loadingFileName = "";
					}
				}
			} else if ("com.mivorio.dev341420.app413745.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				if (fileName != null && fileName.equals(loadingFileName)) {
					broadcastCancelled(fileName);
					loadingFileName = "";
				}
			} else if ("com.mivorio.dev341420.app413745.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev341420.app413745.extra.MERGE_AND_DELETE", false);
				if (mergeAndDelete) {
					markNotFound(AudioCacheService.this, fileName);
				} else if (fileName != null && fileName.equals(loadingFileName)) {
					broadcastError();
					loadingFileName = "";
				}
			} else if ("com.mivorio.dev341420.app413745.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev341420.app413745.extra.MERGE_AND_DELETE", false);
				if (!mergeAndDelete) {
					if (fileName != null && fileName.equals(loadingFileName)) {
						broadcastError();
						loadingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Receives results of AudioCacheUpdater jobs, which FileDownloaderReceiver starts for
	 * downloads that finished under a cache file other than the active one.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev341420.app413745.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.mivorio.dev341420.app413745.extra.KEY");
				if (key != null && key.length() > 0) {
					String path = intent.getStringExtra("com.mivorio.dev341420.app413745.extra.PATH");
					boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
					if (autoplay) {
						PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
						if (pendingIntent != null) {
							try {
								pendingIntent.send();
							} catch (PendingIntent.CanceledException cexc) {
							}
						}
					}
					// A key counts as pending only if this instance started it or saw its
					// DOWNLOADING event; DOWNLOADED is broadcast either way, but only a pending
					// key releases a foreground slot.
					boolean wasPending = isPending(key);
					if (wasPending) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						broadcastDownloaded(key, path);
						--foregroundCount;
						if (foregroundCount <= 0) {
							foregroundCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(key, path);
					}
				}
			} else if ("com.mivorio.dev341420.app413745.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.mivorio.dev341420.app413745.extra.KEY");
				if (key != null && key.length() > 0) {
					boolean isPending = isPending(key);
					if (isPending) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						--foregroundCount;
						if (foregroundCount <= 0) {
							foregroundCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			} else if ("com.mivorio.dev341420.app413745.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.mivorio.dev341420.app413745.extra.KEY");
				if (key != null && key.length() > 0) {
					boolean isPending = isPending(key);
					if (isPending) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						--foregroundCount;
						if (foregroundCount <= 0) {
							foregroundCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Static, so it is shared by all instances and outlives onDestroy while the process lives. It
	 * is created lazily by registerCache and keyed by cache file name. ConcurrentHashMap rejects
	 * null values, which registerCache avoids by removing instead.
	 */
	private static Map<String, AudioCacheMap> cacheRegistry;

	/**
	 * Name of the load in flight, or "" when idle; duplicate loadCache calls and loader broadcasts
	 * for other names are ignored against it.
	 */
	private String loadingFileName;
	/**
	 * Name of the save in flight, or ""; startSaving skips a second save of the same name while it
	 * is set.
	 */
	private String savingFileName;
	private String pendingLoadFileName = "";

	/**
	 * Empty means no cache has been named yet; setActiveCache then merges the unnamed map into the
	 * first one chosen.
	 */
	private String currentFileName = "";
	/**
	 * Created lazily and set back to null whenever it empties, so null means nothing pending;
	 * isPending handles both.
	 */
	private Set<String> pendingDownloads;

	/**
	 * Millisecond timestamps; both start at 0, so a fresh instance reports no pending changes
	 * until a status change or load raises lastChangeTime.
	 */
	private long lastChangeTime;
	private long lastSaveTime;

	LocalBroadcastManager localBroadcastManager;

	private CacheSource.StatusCallback externalListener;

	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;

	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * Number of downloads holding the foreground notification; never below 0.
	 */
	private int foregroundCount;

	/**
	 * Given to every map this service makes active, so delete results turn into DELETED broadcasts
	 * or an ERROR broadcast with the unable_to_delete_file text.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
		@Override
		public final void onDeleted(String fileName, String filePath, boolean deleted) {
			if (deleted) {
				broadcastDeleted(fileName, filePath);
			} else {
				broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, filePath));
			}
		}
	};
	/**
	 * Field initializers run in textual order, so deleteListener is already set when this map is
	 * built; onCreate attaches cacheListener afterwards.
	 */
	private AudioCacheMap currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
	/**
	 * Every status change from the active map raises lastChangeTime, which marks the cache as
	 * unsaved before the STATUS_CHANGE broadcast goes out.
	 */
	private CacheSource.StatusCallback cacheListener = new CacheSource.StatusCallback() {
		@Override
		public final void onStatusChanged(String fileName, CacheItem.CacheState cacheState) {
			lastChangeTime = System.currentTimeMillis();
			broadcastStatusChange(fileName, cacheState);
			if (externalListener != null) externalListener.onStatusChanged(fileName, cacheState);
		}
	};

	/**
	 * Call the service to save the cache IF the cache has changed.
	 */
	static void requestSave(Context context, AudioCacheService service) {
		if (service != null) {
			service.saveIfChanged();
		} else {
			// Without a live instance the request goes through onStartCommand, which starts the
			// service if needed and applies the same only-if-changed test there.
			Intent saveIntent = new Intent(ACTION_SAVE_CACHE, null, context.getApplicationContext(), AudioCacheService.class);
			saveIntent.putExtra(EXTRA_ONLY_IF_CHANGED, true);
			context.startService(saveIntent);
		}
	}

	/**
	 * Adds an AudioCacheMap to the cache registry, or removes the entry if the cache is null.
	 */
	public static void registerCache(String fileName, AudioCacheMap cache) {
		// Null or empty names are ignored, so nothing is ever registered under "".
		if (fileName != null && fileName.length() > 0) {
			if (cacheRegistry == null) {
				cacheRegistry = new ConcurrentHashMap<>();
			}
			if (cacheRegistry != null) {
				if (cache != null) {
					cacheRegistry.put(fileName, cache);
				} else {
					cacheRegistry.remove(fileName);
				}
			}
		}
	}

	/**
	 * Record that the cache was not previously found.
	 */
	private static void markNotFound(Context context, String fileName) {
		// Null or empty names write nothing; apply() commits the edit in the background without
		// blocking the caller.
		if (fileName != null && fileName.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences(PREFS_TAG, Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putBoolean(PREFIX_NOT_FOUND+fileName, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Returns false for null or empty names and for names never marked.
	 */
	private static boolean isMarkedNotFound(Context context, String fileName) {
		boolean result = false;
		if (fileName != null && fileName.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences(PREFS_TAG, Context.MODE_PRIVATE);
			if (prefs != null) {
				result = prefs.getBoolean(PREFIX_NOT_FOUND+fileName, false);
			}
		}
		return result;
	}

	/**
	 * Returns the registered AudioCacheMap for the fileName, if defined.
	 */
	public static AudioCacheMap getRegisteredCache(String fileName) {
		// Returns null for empty names and before any cache has been registered.
		return ((fileName != null && fileName.length() > 0 && cacheRegistry != null) ? cacheRegistry.get(fileName) : null);
	}

	/**
	 * Every call adds one to foregroundCount, even when already in the foreground, because each
	 * download releases one slot on its own terminal event.
	 */
	private void showForegroundNotification(Notification notification) {
		++foregroundCount;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * An unregistered name gets a fresh empty map, registered at once, and a load of the file is
	 * started; the old map's entries are not carried over. A registered map is reused with this
	 * service's listeners reattached, since the static registry may hold a map from an earlier
	 * instance. The old map is merged into it only when asked.
	 */
	private void switchCache(String fileName, boolean mergePendingLoads) {
		AudioCacheMap mapToMerge = getRegisteredCache(fileName);
		if (mapToMerge == null) {
			currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
			currentCache.statusCallback = cacheListener;
			registerCache(fileName, currentCache);
			loadCache(fileName);
		} else {
			mapToMerge.deleteListener = deleteListener;
			mapToMerge.statusCallback = cacheListener;
			if (mergePendingLoads && currentCache != null && mapToMerge != currentCache) {
				mapToMerge.merge(currentCache);
			}
			currentCache = mapToMerge;
		}
		currentFileName = fileName;
	}

	private void saveIfChanged() {
		if (hasPendingChanges()) {
			startSaving(currentFileName, currentCache);
		}
	}

	/**
	 * Registers the map under the name, since the saver intent carries only the name. A save of a
	 * different name while one runs still starts, and replaces savingFileName.
	 */
	private void startSaving(String fileName, AudioCacheMap cache) {
		if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(savingFileName)) {
			Intent saveIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
			registerCache(fileName, cache);
			saveIntent.putExtra(EXTRA_FILENAME, fileName);
			savingFileName = fileName;
			ContextCompat.startForegroundService(AudioCacheService.this, saveIntent);
		}
	}

	/**
	 * Starts the loader as an ordinary service and skips a name that is already loading; a
	 * matching pendingLoadFileName is cleared.
	 */
	final void loadCache(String fileName) {
		if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
			Intent loadIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
			loadIntent.putExtra(EXTRA_FILENAME, fileName);
			loadingFileName = fileName;
			startService(loadIntent);
			if (fileName.equals(pendingLoadFileName)) {
				pendingLoadFileName = "";
			}
		}
	}

	private void saveCache(String fileName) {
		startSaving(fileName, currentCache);
	}

	/**
	 * Saves regardless of hasPendingChanges, so switching away always writes the outgoing cache.
	 */
	private void saveCurrent() {
		registerCache(currentFileName, currentCache);
		saveCache(currentFileName);
	}

	private boolean hasPendingChanges() {
		return (lastChangeTime > lastSaveTime);
	}

	/**
	 * All broadcasts go through LocalBroadcastManager, so only receivers in this process see them;
	 * CATEGORY_DEFAULT is added to each.
	 */
	final void broadcastLoaded(String fileName) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev341420.app413745.AudioCache.broadcast.LOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	final void broadcastCancelled(String fileName) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev341420.app413745.AudioCache.broadcast.CANCELLED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * The three error helpers share one action and differ in extras: this one sends an empty FILE
	 * and no message, broadcastErrorMessage sends both, broadcastDownloadError only the message.
	 */
	final void broadcastError() {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev341420.app413745.AudioCache.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev341420.app413745.extra.FILE", "");
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	final void broadcastErrorMessage(String fileName, String errorMessage) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev341420.app413745.AudioCache.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev341420.app413745.extra.ERROR_MESSAGE", errorMessage);
		broadcastIntent.putExtra("com.mivorio.dev341420.app413745.extra.FILE", fileName);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	final void broadcastDownloadError(String errorMessage) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev341420.app413745.AudioCache.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev341420.app413745.extra.ERROR_MESSAGE", errorMessage);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}


	final void broadcastSaved(String fileName) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev341420.app413745.AudioCache.broadcast.SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	final void broadcastDeleted(String fromUri, String toPath) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev341420.app413745.AudioCache.broadcast.DELETED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
		broadcastIntent.putExtra("com.mivorio.dev341420.app413745.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	final void broadcastStatusChange(String fileName, CacheItem.CacheState cacheState) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev341420.app413745.AudioCache.broadcast.STATUS_CHANGE");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev341420.app413745.extra.STATUS", cacheState.name());
		broadcastIntent.putExtra("com.mivorio.dev341420.app413745.extra.FILE", fileName);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	final void broadcastDownloaded(String fromUri, String toPath) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev341420.app413745.AudioCache.broadcast.DOWNLOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
		broadcastIntent.putExtra("com.mivorio.dev341420.app413745.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastAlreadyInCache(String fromUri, String toPath) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev341420.app413745.AudioCache.broadcast.ALREADY_IN_CACHE");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
		broadcastIntent.putExtra("com.mivorio.dev341420.app413745.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	final void broadcastDownloading(String fromUri, String toPath) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev341420.app413745.AudioCache.broadcast.DOWNLOADING");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
		broadcastIntent.putExtra("com.mivorio.dev341420.app413745.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Built once and reused for the foreground and progress notifications, so values set on it
	 * persist into later builds. Its channel id matches the channel created in onCreate.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache").setContentTitle(getString(R.string.status_downloading)).setCategory(NotificationCompat.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
		}
		return notificationBuilder;
	}

	private void addPendingDownload(String fromUri) {
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(fromUri);
	}

	final boolean isPending(String fromUri) {
		return (pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri));
	}

	/**
	 * Never overwrites and passes no PendingIntent, so autoplay has nothing to fire after the
	 * download.
	 */
	public final boolean downloadWithAutoplay(String fromUri, boolean autoplay) {
		return startDownload(fromUri, false, autoplay, null);
	}

	public final void setStatus(String fileName, CacheItem.CacheState cacheState) {
		if (currentCache != null) {
			currentCache.setStatus(fileName, cacheState);
		}
	}

	@Override
	public final CacheItem.CacheState getStatus(String fileName) {
		if (currentCache != null) {
			return currentCache.getStatus(fileName);
		}
		return CacheItem.CacheState.NONE;
	}

	/**
	 * Only sets the map's downloaded flag; no file is fetched or removed.
	 */
	public final void setPinned(String fileName, boolean pinned) {
		if (currentCache != null) {
			currentCache.setDownloaded(fileName, pinned);
		}
	}

	public final void setProgress2(String fileName, int progress) {
		if (currentCache != null) {
			currentCache.setProgress(fileName, progress);
		}
	}

	@Override
	public final int getProgress(String fileName) {
		if (currentCache != null) {
			return currentCache.getProgress(fileName);
		}
		// Returns -1 when there is no active map.
		return -1;
	}

	public final void setProgressAndStatus(String fileName, int progress, CacheItem.CacheState cacheState) {
		if (currentCache != null) {
			currentCache.setProgressAndStatus(fileName, progress, cacheState);
		}
	}

	public final boolean deleteCache(String fromUri) {
		boolean result = false;
		if (currentCache != null && fromUri != null && fromUri.length() > 0) {
			// Nothing is deleted unless NetworkPolicy.isStorageAvailable() and the item is marked
			// downloaded. The method returns true once both hold, even if there is no file path or
			// the asynchronous delete later fails.
			if (NetworkPolicy.isStorageAvailable() && currentCache.isDownloaded(fromUri)) {
				final String filePath = currentCache.getFilePath(fromUri);
				if (filePath != null && filePath.length() > 0) {
					File file = new File(filePath);
					if (file.exists()) {
						new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
							@Override
							public final void onComplete(boolean success) {
								if (success) {
									// Runs later, after the asynchronous delete; the flag and
									// status are reset only when the delete succeeded.
									currentCache.setDownloaded(fromUri, false);
									currentCache.setStatus(fromUri, CacheItem.CacheState.READY);

									broadcastDeleted(fromUri, filePath);
								} else {
									broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filePath));
								}
							}
						}).execute(filePath);
					} else {
						// The file is already gone, so the entry is reset directly and no DELETED
						// broadcast is sent.
						currentCache.setDownloaded(fromUri, false);
						currentCache.setStatus(fromUri, CacheItem.CacheState.READY);
					}
				}
				result = true;
			}
		}

		return result;
	}

	/**
	 * Returns true when the URI is already pending, already on disk, or a download was started. It
	 * returns false for an empty URI, a null map or unavailable storage. A pending URI returns
	 * before any other check, so a second request cannot start a duplicate download.
	 */
	public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		if (isPending(fromUri)) {
			return true;
		}

		boolean result = false;
		if (currentCache != null && fromUri != null && fromUri.length() > 0) {
			// With overwrite off, an entry flagged downloaded whose file no longer exists falls
			// through and is fetched again.
			if (!overwrite && currentCache.isDownloaded(fromUri)) {
				final String filePath = currentCache.getFilePath(fromUri);
				File file = new File(filePath);
				if (file.exists()) {
					currentCache.setStatus(fromUri, CacheItem.CacheState.READY);
					broadcastAlreadyInCache(fromUri, filePath);
					result = true;
				}
			}
			if (!result) {
				if (NetworkPolicy.isStorageAvailable()) {
					// Only a download that starts holds the foreground, so a cached copy, missing
					// storage or an empty URI leaves no count that nothing releases.
					Notification notification = getNotificationBuilder().setContentText("").build();
					showForegroundNotification(notification);
					// Setting QUEUED goes through cacheListener, so the change is broadcast and
					// counts as unsaved.
					currentCache.setStatus(fromUri, CacheItem.CacheState.QUEUED);
					new File(currentCache.getDirectory()).mkdirs();
					// The generated path is stored on the entry before the downloader starts, and
					// the downloader is told the stored path.
					String filePath = currentCache.createFilePath(fromUri);
					currentCache.setFilePath(fromUri, filePath);
					Intent downloadIntent = new Intent(AudioCacheService.this, FileDownloader.class);
					downloadIntent.putExtra(EXTRA_FROM_URI, fromUri);
					downloadIntent.putExtra("com.mivorio.dev341420.app413745.extra.TO_PATH", currentCache.getFilePath(fromUri));
					downloadIntent.putExtra("com.mivorio.dev341420.app413745.extra.ACCEPT_HEADER", "audio/*");
					downloadIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
					downloadIntent.putExtra("com.mivorio.dev341420.app413745.extra.AUDIO_CACHE_FILENAME", currentFileName);
					downloadIntent.putExtra("com.mivorio.dev341420.app413745.extra.TIMESTAMP", System.currentTimeMillis());
					if (autoplayIntent != null) {
						downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
					}
					// The downloader always gets overwrite false; the caller's overwrite flag only
					// bypasses the already-cached check above.
					downloadIntent.putExtra(EXTRA_OVERWRITE, false);
					// Responses of type text/html are sent to the downloader as unacceptable.
					ArrayList<String> mimeTypes = new ArrayList<>();
					mimeTypes.add("text/html");
					downloadIntent.putStringArrayListExtra("com.mivorio.dev341420.app413745.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
					startService(downloadIntent);
					addPendingDownload(fromUri);
					result = true;
				}
			}
		}

		return result;
	}

	public final boolean isCached(String fromUri) {
		if (currentCache != null) {
			return currentCache.contains(fromUri);
		}
		return false;
	}

	public final boolean isDownloaded(String fromUri) {
		if (currentCache != null) {
			return currentCache.isDownloaded(fromUri);
		}
		return false;
	}

	public final CacheItem getCacheItem(String uri) {
		if (currentCache != null) {
			return currentCache.getItem(uri);
		}
		return CacheItem.empty();
	}

	public final String getFilePath(String fromUri) {
		if (currentCache != null) {
			return currentCache.getFilePath(fromUri);
		}
		return "";
	}

	public final String getCacheKey(String uri) {
		if (currentCache != null) {
			return currentCache.getKey(uri);
		}
		return "";
	}

	public final String getCacheDirectory() {
		if (currentCache != null) {
			return currentCache.getDirectory();
		}
		return "";
	}

	public final void cancelDownload(String fromUri) {
		// A cancel request is sent only for QUEUED or DOWNLOADING entries; other states leave
		// everything as is.
		if (currentCache != null && fromUri != null && fromUri.length() > 0) {
			CacheItem.CacheState cacheState = currentCache.getStatus(fromUri);
			if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING) {
				Intent cancelIntent = new Intent("com.mivorio.dev341420.app413745.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				cancelIntent.putExtra(EXTRA_FROM_URI, fromUri);
				cancelIntent.putExtra("com.mivorio.dev341420.app413745.extra.TIMESTAMP", System.currentTimeMillis());
				cancelIntent.putExtra("com.mivorio.dev341420.app413745.extra.AUDIO_CACHE_FILENAME", currentFileName);
				startService(cancelIntent);
			}

			/*
			 * The pending state is only cleared once the cancelled broadcast arrives.
			 */
		}
	}

	public final void loadAndMerge(String fileName) {
		// fileName must not be null. Names marked not found and the active name are skipped.
		// loadingFileName is not set, so merge loads neither block nor are blocked by loadCache.
		if (fileName.length() > 0 && !isMarkedNotFound(this, fileName) && !fileName.equals(currentFileName) ) {
			Intent loadIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
			loadIntent.putExtra(EXTRA_FILENAME, fileName);
			loadIntent.putExtra("com.mivorio.dev341420.app413745.extra.MERGE_AND_DELETE", true);
			startService(loadIntent);
		}
	}

	/**
	 * fileName must not be null. The active name does nothing. With no name yet, the unnamed map
	 * is merged into the target. Otherwise the current cache is saved first and the target
	 * replaces it without a merge.
	 */
	public final void setActiveCache(String fileName) {
		if (fileName.length() > 0) {
			if (currentCache != null) {
				if (fileName.equals(currentFileName)) {
					return;
				}
				if (currentFileName == null || currentFileName.length() <= 0) {
					switchCache(fileName, true);
					return;
				}
				saveCurrent();
			}
			switchCache(fileName, false);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new ServiceBinder around this instance.
		return new ServiceBinder<>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind when a client binds again.
		return true;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// On Android O and later, notifications need a channel; this low-importance one has no
		// badge, lights or vibration and is hidden on the lock screen.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel mNotificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			mNotificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			mNotificationChannel.setShowBadge(false);
			mNotificationChannel.enableLights(false);
			mNotificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(mNotificationChannel);
		}

		// Replaces a missing map or the shared EMPTY one so that listeners are never attached to
		// the shared instance.
		if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
			currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
		}
		currentCache.statusCallback = cacheListener;

		// The null checks keep each receiver from being registered twice; the saving and loading
		// names are reset together with their receivers.
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app413745.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev341420.app413745.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev341420.app413745.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev341420.app413745.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev341420.app413745.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				localBroadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}

		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app413745.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.mivorio.dev341420.app413745.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev341420.app413745.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				localBroadcastManager.registerReceiver(saverReceiver, filter);
			}
			savingFileName = "";
		}

		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app413745.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.mivorio.dev341420.app413745.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.mivorio.dev341420.app413745.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev341420.app413745.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				localBroadcastManager.registerReceiver(loaderReceiver, filter);
			}
			loadingFileName = "";
		}

		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app413745.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.mivorio.dev341420.app413745.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev341420.app413745.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				localBroadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();

		// intent and its action must be non-null here.
		if (action.equals(ACTION_START)) {
			// NOOP
		} else if (ACTION_SAVE_CACHE.equals(action)) {
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
				fileName = currentFileName;
			}

			boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
			// Without the flag the save runs even when nothing changed.
			if (!onlyIfChanged || hasPendingChanges()) {
				saveCache(fileName);
			}
		} else if (ACTION_LOAD_CACHE.equals(action)) {
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
				fileName = currentFileName;
			}
			loadCache(fileName);
		} else if (ACTION_DOWNLOAD.equals(action)) {
			String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
			boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
			boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
			PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
			startDownload(fromUri, overwrite, autoplay, autoplayIntent);
		} else if (ACTION_DELETE.equals(action)) {
			String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
			deleteCache(fromUri);
		}
		// START_NOT_STICKY: after the process is killed, the system does not restart the service
		// until a new start request arrives.
		return START_NOT_STICKY;
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onDestroy() {
		// Receivers are removed first, so the save started below runs without this instance seeing
		// its result.
		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}

		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}

		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		saveIfChanged();

		// The map may stay in the static registry, so its listeners are cleared to stop later
		// changes from reaching this destroyed instance.
		if (currentCache != null) {
			currentCache.statusCallback = null;
			currentCache.deleteListener = null;
		}
		currentCache = null;

		super.onDestroy();
	}
}
