/*
 * Download listener bound to one Podcast37938 and one AudioItem: stream statistics go straight to
 * showTrackInfo for that item, and onMessage keeps the clue text as lastBadHtml only for offsets
 * -3 and -1, ignoring all others.
 */
package com.mivorio.dev341420.app413745;

final class Podcast37938$15 implements Downloader.DownloadListener {

    final Podcast37938 outer;
    final AudioItem item;

    Podcast37938$15(final Podcast37938 podcast, final AudioItem audioItem) {
        outer = podcast;
        item = audioItem;
    }

    @Override
    public final void onStreamStats(final StreamStats stats) {
        outer.showTrackInfo(item, stats);
    }

    @Override
    public final void onMessage(final String clue, final int offset) {
        if (offset == -3 || offset == -1) {
            outer.lastBadHtml = clue;
        }
    }
}
