/*
 * Download callback tied to one screen and item: on completion it shows the item's track info with
 * the stream stats, and on error it may keep the response body.
 */
package com.mivorio.dev341420.app413745;

final class Audio154153$16 implements Downloader.DownloadListener {
    
    final Audio154153 audio;
    final AudioItem item;

    Audio154153$16(Audio154153 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onDownloadComplete(StreamStats stats) {
        audio.showTrackInfo(item, stats);
    }

    @Override
    public final void onDownloadError(String bodyAsString, int responseCode) {
        // Only these two codes store the body in lastBadHtml; any other error code is ignored.
        if (responseCode == -3 || responseCode == -1) {
            audio.lastBadHtml = bodyAsString;
        }
    }
}
