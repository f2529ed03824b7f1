package com.mivorio.dev341420.app413745;

/**
 * Receives the tags that AssetInfoTask or RemoteInfoTask read, on the main thread.
 */
public interface TrackInfoListener {
    /**
     * @param trackInfo the tags, or null when the file could not be read
     */
    void onTrackInfo(TrackInfo trackInfo);
}
