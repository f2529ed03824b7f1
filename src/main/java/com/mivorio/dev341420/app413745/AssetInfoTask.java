/*
 * Turns an asset's file descriptor into a TrackInfo and delivers it to a listener. doInBackground
 * points a MediaMetadataRetriever at the asset's byte range and builds the TrackInfo from it, then
 * frees both resources whatever happened. onPostExecute hands the result, or null, to the
 * listener.
 */
package com.mivorio.dev341420.app413745;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset, given as the AssetFileDescriptor that AssetManager.openFd
 * returned (the asset must be stored uncompressed), and closes the descriptor. The listener gets
 * null when the asset cannot be read.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoListener listener;

    public AssetInfoTask(final TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(final AssetFileDescriptor... assets) {
        final AssetFileDescriptor asset = assets[0];
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length pick out the asset's bytes inside the packed file that the
            // descriptor refers to.
            retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            return new TrackInfo(retriever);
        } catch (final RuntimeException e) {
            // setDataSource refuses a file it cannot decode.
            e.printStackTrace();
            return null;
        } finally {
            // Runs on success and on failure alike, so the retriever and the descriptor are never
            // left open.
            try {
                retriever.release();
                asset.close();
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(final TrackInfo trackInfo) {
        listener.onTrackInfo(trackInfo);
    }
}
