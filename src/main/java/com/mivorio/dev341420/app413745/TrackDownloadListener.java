/*
 * Receives download results for one AudioItem on behalf of Podcast20854: on success the stream
 * stats go to showTrackInfo, and on failure the returned HTML is kept only for statuses -3 and -1.
 */
package com.mivorio.dev341420.app413745;

final class TrackDownloadListener implements Downloader.DownloadListener {

    final Podcast20854 owner;
    final AudioItem item;

    TrackDownloadListener(Podcast20854 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onDownloaded(StreamStats streamStats) {
        owner.showTrackInfo(item, streamStats);
    }

    @Override
    public final void onDownloadError(String html, int status) {
        // Only these two error codes keep the returned content.
        if (status == -3 || status == -1) {
            owner.lastBadHtml = html;
        }
    }
}
