/*
 * Download callback for one AudioItem: on completion it passes the stream stats to the owner to
 * show track info, and on error code -3 or -1 it stores the cached file path on the owner.
 */
package com.mivorio.dev341420.app413745;

final class Audio182832$16 implements Downloader.DownloadListener {
    final Audio182832 owner;
    final AudioItem item;

    Audio182832$16(final Audio182832 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onDownloadComplete(final StreamStats streamStats) {
        this.owner.showTrackInfo(this.item, streamStats);
    }

    @Override
    public final void onDownloadError(final String cachedFile, final int error) {
        if (error == -3 || error == -1) {
            this.owner.cachedFilePath = cachedFile;
        }
    }
}
