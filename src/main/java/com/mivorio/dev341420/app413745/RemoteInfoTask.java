/*
 * doInBackground runs on AsyncTask's worker thread and reads only the first URL. It builds a
 * TrackInfo while the retriever is open, then releases the retriever on both the success and the
 * failure path. onPostExecute hands the result, or null, to the listener on the main thread.
 */
package com.mivorio.dev341420.app413745;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote audio file, given by its URL. The listener gets null when the file
 * cannot be fetched or read.
 */
public class RemoteInfoTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoListener listener;

    public RemoteInfoTask(final TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(final String... urls) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The form with headers is the one that takes an http URL.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            // TrackInfo copies all its tags in its constructor, so releasing the retriever
            // afterwards leaves the result intact.
            return new TrackInfo(retriever);
        } catch (final RuntimeException e) {
            // setDataSource refuses a URL it cannot fetch or decode.
            e.printStackTrace();
            return null;
        } finally {
            try {
                // Runs after the return value is computed, so the retriever is freed whether a
                // TrackInfo or null is returned.
                retriever.release();
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(final TrackInfo trackInfo) {
        // On failure the listener receives the null from doInBackground.
        listener.onTrackInfo(trackInfo);
    }
}
