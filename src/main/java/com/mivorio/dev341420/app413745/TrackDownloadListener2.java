/*
 * Forwards a Downloader's callbacks for one track to a Podcast37936 screen. Statistics are shown
 * against the item captured at construction, and some errors leave their HTML in the owner's
 * lastBadHtml.
 */
package com.mivorio.dev341420.app413745;

final class TrackDownloadListener2 implements Downloader.DownloadListener {
    final Podcast37936 owner;
    final AudioItem item;

    TrackDownloadListener2(Podcast37936 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onStatsReceived(StreamStats stats) {
        // Uses the item captured when the lookup began, so the statistics belong to the track that
        // was asked about.
        owner.showTrackInfo(item, stats);
    }

    @Override
    public final void onError(String errorHtml, int errorCode) {
        // Only codes -3 and -1 keep the error HTML on the owner; other codes are ignored.
        if (errorCode == -3 || errorCode == -1) {
            owner.lastBadHtml = errorHtml;
        }
    }
}
