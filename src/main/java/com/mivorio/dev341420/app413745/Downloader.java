/*
 * Fetches a live stream's listener statistics in the background and also downloads files to disk.
 * As a task, doInBackground requests the stream server's status page and parses its seven values
 * into StreamStats. Any failure sets errorCode and yields StreamStats.empty(), and onPostExecute
 * then reports the code before the stats. The static download writes the response to a side file,
 * reports progress after each full buffer, and renames the file over the destination only when it
 * is complete.
 */
package com.mivorio.dev341420.app413745;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Two jobs over HTTP. As a task, it fetches the statistics of a live stream from the status page
 * /7.html of the stream's server (SHOUTCAST v1: "current listeners, stream status, peak
 * listeners, max listeners, unique listeners, bitrate, song title", comma-separated). As a static
 * method, it downloads a file for FileDownloader.
 */
public class Downloader extends TrackInfoTask<String, StreamStats> {
    /** The status page answered, but not with the seven values. */
    static final int ERROR_MALFORMED = -1;
    /** The server could not be reached, or the connection failed. */
    static final int ERROR_UNREACHABLE = -2;
    /** The server answered the status page with an HTTP error. */
    static final int ERROR_NO_STATUS_PAGE = -3;

    /**
     * Receives the result of a stream-statistics lookup on the main thread. A failed lookup calls
     * onDownloadError with the stream's URL and an error code first, then onDownloadComplete with
     * StreamStats.empty(). Codes -1 and -3 mean the server has no usable status page, so asking
     * again will not help; -2 may pass.
     */
    public interface DownloadListener {
        void onDownloadComplete(StreamStats stats);

        void onDownloadError(String url, int code);
    }

    /** Follows a file download. */
    public interface Listener {
        /** Bytes read between two onProgress calls; asked after setTotalBytes. */
        int bufferSize();

        /** Returns true to cancel the download. */
        boolean onProgress(long bytes);

        /** The file's size, or 0 when the server does not tell it. */
        void setTotalBytes(long bytes);
    }

    private final DownloadListener listener;
    private String url;
    /**
     * Stays 0 unless a step fails. It is set on the background thread and read in onPostExecute,
     * which runs after doInBackground returns.
     */
    private int errorCode;

    public Downloader(final DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamStats doInBackground(final String... urls) {
        url = urls[0];
        try {
            // An absolute path resolved against the stream URL replaces its path and keeps the
            // scheme, host and port.
            final HttpURLConnection connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
            try {
                // A SHOUTCAST server sends its status page to browsers only; others get the stream.
                connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                // A non-200 answer gives code -3 without reading the body.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    errorCode = ERROR_NO_STATUS_PAGE;
                    return StreamStats.empty();
                }
                return parseStatusPage(readText(connection.getInputStream()));
            } finally {
                connection.disconnect();
            }
        } catch (final IOException e) {
            // Any I/O failure, while connecting or reading, is reported as -2.
            e.printStackTrace();
            errorCode = ERROR_UNREACHABLE;
            return StreamStats.empty();
        }
    }

    private StreamStats parseStatusPage(final String page) {
        // The song title is last and may itself hold commas.
        final String[] values = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (values.length == 7) {
            try {
                // The six counts are trimmed before parsing. A non-number in any of them leads to
                // the malformed code below.
                return new StreamStats(Integer.parseInt(values[0].trim()), Integer.parseInt(values[1].trim()),
                        Integer.parseInt(values[2].trim()), Integer.parseInt(values[3].trim()),
                        Integer.parseInt(values[4].trim()), Integer.parseInt(values[5].trim()), values[6]);
            } catch (final NumberFormatException e) {
                // Falls through to the error below.
            }
        }
        errorCode = ERROR_MALFORMED;
        return StreamStats.empty();
    }

    /**
     * Reads the whole body into memory and decodes it as UTF-8. The stream is closed even when a
     * read fails.
     */
    private static String readText(final InputStream in) throws IOException {
        try {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            final byte[] buffer = new byte[4096];
            for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    @Override
    protected void onPostExecute(final StreamStats stats) {
        // Non-zero means some step failed, so the error is reported before the empty stats.
        if (errorCode != 0) {
            listener.onDownloadError(url, errorCode);
        }
        listener.onDownloadComplete(stats);
    }

    /**
     * Downloads url to dest, replacing it. The file is written beside dest under another name and
     * renamed when complete, so dest is never a partial file. A cancel through onProgress stops
     * the download and returns normally, leaving dest as it was.
     *
     * @param acceptHeader the Accept request header, or null
     * @param unacceptableMimeTypes answer types that fail the download, or null
     * @throws IOException when the download fails, an HTTP error or an unacceptable type included
     */
    public static void download(final String url, final File dest, final String acceptHeader,
            final Collection<String> unacceptableMimeTypes, final Listener listener) throws IOException {
        // The side file sits in the same directory as dest, so the final rename does not move it
        // to another directory.
        final File part = new File(dest.getPath() + ".part");
        final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            final int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            final String type = connection.getContentType();
            // Only the media type is compared, in lower case. For example, "Text/HTML;
            // charset=utf-8" is checked as "text/html", so the collection must hold lower-case
            // types.
            if (type != null && unacceptableMimeTypes != null
                    && unacceptableMimeTypes.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                throw new IOException("Unacceptable content type " + type + " for " + url);
            }
            // getContentLength gives -1 when the length is unknown, and that becomes 0 here.
            listener.setTotalBytes(Math.max(connection.getContentLength(), 0));
            // bufferSize must be above zero. With an empty buffer no read happens, filled stays 0
            // and the loop does not end unless onProgress cancels.
            final byte[] buffer = new byte[listener.bufferSize()];
            final InputStream in = connection.getInputStream();
            final OutputStream out = new FileOutputStream(part);
            try {
                long bytes = 0;
                int n = 0;
                while (n >= 0) {
                    int filled = 0;
                    // Reads until the buffer is full or the stream ends. With a buffer of 8192 and
                    // a body of 20000 bytes, progress is reported at 8192, 16384 and 20000. When
                    // the size is an exact multiple, the last pass reads nothing and repeats the
                    // total.
                    while (filled < buffer.length && (n = in.read(buffer, filled, buffer.length - filled)) >= 0) {
                        filled += n;
                    }
                    out.write(buffer, 0, filled);
                    bytes += filled;
                    if (listener.onProgress(bytes)) {
                        // A cancel returns from here. The finally blocks close the streams and
                        // delete the side file, and the rename is skipped, so dest keeps its old
                        // content.
                        return;
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // Reached only after the stream has ended. A failed rename leaves the side file for
            // the outer finally to delete.
            if (!part.renameTo(dest)) {
                throw new IOException("Cannot write " + dest);
            }
        } finally {
            connection.disconnect();
            // Left only by a failed or cancelled download.
            part.delete();
        }
    }
}
