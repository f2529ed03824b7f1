/*
 * Runs file downloads as an IntentService: each start intent is queued and handled one at a time
 * on a worker thread by onHandleIntent. onHandleIntent reads the URL, destination, Accept header,
 * overwrite flag and rejected MIME types from the extras and passes them to downloadFile.
 * downloadFile holds a Wi-Fi lock while Downloader.download runs, and reports start, progress and
 * errors as local broadcasts that copy the request's extras. A cancel intent is caught in
 * onStartCommand on the main thread. It sets the volatile cancelled flag and the current
 * DownloadProgress's flag, which onProgress returns to Downloader.
 */
package com.mivorio.dev341420.app413745;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the written file, or the existing file when overwrite is false. Returns null when
     * either string is null, or when an IOException was broadcast as an error. An unguessable
     * filename throws IllegalArgumentException, which is not caught here.
     */
    private File downloadFile(final String urlStr, final String destStr, final String acceptHeader,
            final Collection<String> unacceptableMimeTypes, final boolean overwrite, final Intent parent)
    {
        if (urlStr != null && destStr != null) {
            File destFile = new File(destStr);
            // A directory destination gets a name from URLUtil.guessFileName on the URL alone,
            // with no disposition or MIME type; for example, ".../files/report.pdf" becomes
            // report.pdf inside that directory.
            if (destFile.isDirectory()) {
                final String filename = URLUtil.guessFileName(urlStr, null, null);
                if (filename == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                destFile = new File(destFile, filename);
            }
            // overwrite defaults to true in onHandleIntent, so only an explicit false takes this
            // shortcut. It sends no DOWNLOADING broadcast, but the caller still sends DOWNLOADED.
            if (!overwrite && destFile.exists()) {
                return destFile;    // if the file already exists and we are not overwriting, we're done
            }

            final WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // WIFI_MODE_FULL keeps the Wi-Fi radio fully active for the length of the transfer.
            final WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
            try {
                if (wifiLock != null) {
                    // Without reference counting, the single release in finally frees the lock
                    // whatever the number of acquires.
                    wifiLock.setReferenceCounted(false);
                    try {
                        wifiLock.acquire();
                    } catch (final UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }

                final String destPath = destFile.getAbsolutePath();

                // Broadcast that downloading has begun for "urlStr"
                final Intent downloadingIntent = new Intent();
                downloadingIntent.setAction(BROADCAST_DOWNLOADING);
                downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Extras are copied first so the values put afterwards override the caller's; for
                // example, a directory TO_PATH is replaced by the resolved file path.
                if (parent != null) {
                    downloadingIntent.putExtras(parent.getExtras());
                }
                downloadingIntent.putExtra(EXTRA_FROM_URI, urlStr);
                downloadingIntent.putExtra(EXTRA_TO_PATH, destPath);
                broadcastManager.sendBroadcast(downloadingIntent);

                // The listener is kept in a field so onStartCommand and onDestroy can flag it. It
                // gets a copy of the request intent so progress broadcasts carry its extras.
                progressListener = new DownloadProgress(urlStr, new Intent(parent));
                Downloader.download(urlStr, destFile, acceptHeader, unacceptableMimeTypes, progressListener);
                return destFile;
            } catch (final IOException e) {
                e.printStackTrace();
                // Broadcast the error
                broadcastError(urlStr, e.getMessage(), parent);
            } finally {
                // The isHeld check keeps an acquire that failed from being followed by a release.
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        }
        return null;
    }

    /**
     * Sends CANCELLED with the request's extras, when present, plus FROM_URI.
     */
    private void broadcastCancelled(final String fromUri, final Intent parent) {
        final Intent cancelIntent = new Intent();
        cancelIntent.setAction(BROADCAST_CANCELLED);
        cancelIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (parent != null && parent.getExtras() != null) {
            cancelIntent.putExtras(parent.getExtras());
        }
        cancelIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(cancelIntent);
    }

    /**
     * Sends ERROR with the request's extras plus FROM_URI, which is null on the invalid-parameters
     * path, and the message.
     */
    private void broadcastError(final String fromUri, final String errorMessage, final Intent parent) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (parent != null && parent.getExtras() != null) {
            errorIntent.putExtras(parent.getExtras());
        }
        errorIntent.putExtra(EXTRA_FROM_URI, fromUri);
        errorIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(errorIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any start intent arrives; every broadcast in this class goes through it and
        // stays inside the app process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A download still running on the worker thread sees this at its next onProgress call,
        // which then returns true.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // A cancel was handled in onStartCommand; it is no download.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // A cancel of the previous download does not carry over to this one.
        cancelled = false;
        // fromUri and timestamp are fields so that onStartCommand can match incoming cancels
        // against the running request. A timestamp of 0 means none was given.
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        final String destStr = intent.getStringExtra(EXTRA_TO_PATH);
        final String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        if (fromUri != null && destStr != null) {
            final File destFile = downloadFile(fromUri, destStr, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // Checked before the result, so a cancelled request reports CANCELLED instead of
            // DOWNLOADED even when a file was returned.
            if (cancelled) {
                broadcastCancelled(fromUri, intent);
                return;
            }
            if (destFile != null) {
                // Broadcast that downloading is complete for "fromUri"
                final String downloadedStr = destFile.getAbsolutePath();
                final Intent downloadedIntent = new Intent();
                downloadedIntent.setAction(BROADCAST_DOWNLOADED);
                downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The request's extras go first so FROM_URI and the resolved path override them.
                if (intent != null) {
                    downloadedIntent.putExtras(intent.getExtras());
                }
                downloadedIntent.putExtra(EXTRA_FROM_URI, fromUri);
                downloadedIntent.putExtra(EXTRA_TO_PATH, downloadedStr);
                broadcastManager.sendBroadcast(downloadedIntent);
            }
        } else {
            // A missing URL or path gives an error broadcast instead of a download.
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel reaches the
        // running download instead of waiting behind it.
        if (intent != null) {
            final String intentAction = intent.getAction();
            if (intentAction != null && intentAction.equals(ACTION_CANCEL)) {
                final String cancelledUri = intent.getStringExtra(EXTRA_FROM_URI);
                final long cancelledTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // A missing timestamp on either side counts as a match. Otherwise, a cancel
                // stamped 100 against a running download stamped 150 is ignored, because it
                // targets an earlier request for the same URL.
                final boolean newer = (cancelledTimestamp == 0 || timestamp == 0 || cancelledTimestamp >= timestamp);
                // A null URI cancels whatever is running and an empty URI cancels nothing; any
                // other URI must equal the current one.
                if (cancelledUri == null
                        || (cancelledUri.length() > 0 && cancelledUri.equals(fromUri) && newer))
                {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    // The service is not stopped, so the requests queued behind it still run.
                    broadcastCancelled(fromUri, intent);
                }
            }
        }
        // The cancel is queued too; onHandleIntent then skips it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Action of a start intent that cancels instead of downloading.
     */
    public static final String ACTION_CANCEL = "com.mivorio.dev341420.app413745.FileDownloader.action.CANCEL";

    /**
     * Local broadcast actions; each one carries the request's extras plus FROM_URI.
     */
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev341420.app413745.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev341420.app413745.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev341420.app413745.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_ERROR = "com.mivorio.dev341420.app413745.FileDownloader.broadcast.ERROR";
    public static final String BROADCAST_PROGRESS = "com.mivorio.dev341420.app413745.FileDownloader.broadcast.PROGRESS";

    /**
     * Keys shared by request intents and broadcasts. PROGRESS_BYTES and TOTAL_BYTES appear only in
     * PROGRESS broadcasts, and ERROR_MESSAGE only in ERROR.
     */
    public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev341420.app413745.extra.ACCEPT_HEADER";
    public static final String EXTRA_FROM_URI = "com.mivorio.dev341420.app413745.extra.FROM_URI";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev341420.app413745.extra.ERROR_MESSAGE";
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev341420.app413745.extra.OVERWRITE";
    public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev341420.app413745.extra.PROGRESS_BYTES";
    public static final String EXTRA_TIMESTAMP = "com.mivorio.dev341420.app413745.extra.TIMESTAMP";
    public static final String EXTRA_TO_PATH = "com.mivorio.dev341420.app413745.extra.TO_PATH";
    public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev341420.app413745.extra.TOTAL_BYTES";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev341420.app413745.extra.UNACCEPTABLE_MIME_TYPES";

    /**
     * Volatile because onStartCommand and onDestroy write them on the main thread while the worker
     * thread reads them.
     */
    private volatile boolean cancelled;
    private volatile String fromUri;
    private volatile long timestamp;

    /**
     * Listener of the current or last download; each downloadFile call replaces it.
     */
    DownloadProgress progressListener;
    LocalBroadcastManager broadcastManager;

    /**
     * Per-download callback that turns Downloader progress into PROGRESS broadcasts and reports
     * cancellation back.
     */
    final class DownloadProgress implements Downloader.Listener {
        private String url;
        private Intent intent;
        private long totalBytes;
        boolean cancelled;

        DownloadProgress(final String urlStr, final Intent parent) {
            url = urlStr;
            intent = parent;
        }

        @Override
        public final int bufferSize() {
            // The buffer is 5% of the total, with a 2 MiB floor: a 100,000,000-byte total gives
            // 5,000,000, while 10,000,000 gives 500,000 and so 2,097,152. Before setTotalBytes is
            // called, the floor applies.
            return Math.max((int) (totalBytes * .05), 2 * 1024 * 1024);
        }

        @Override
        public final boolean onProgress(final long bytes) {
            // Progress is broadcast only until a cancel, and the flag is returned so Downloader
            // learns of it.
            if (!cancelled) {
                final Intent progressIntent = new Intent();
                progressIntent.setAction(BROADCAST_PROGRESS);
                progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    progressIntent.putExtras(intent.getExtras());
                }
                progressIntent.putExtra(EXTRA_FROM_URI, url);
                progressIntent.putExtra(EXTRA_PROGRESS_BYTES, bytes);
                // This stays 0 until setTotalBytes has been called.
                progressIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                broadcastManager.sendBroadcast(progressIntent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(final long bytes) {
            totalBytes = bytes;
        }
    }
}
