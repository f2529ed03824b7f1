/*
 * Connects a track-info download to its Podcast37937 owner. A completed download is shown through
 * owner.showTrackInfo for this item, and some errors record the failing URL on the owner.
 */
package com.mivorio.dev341420.app413745;

final class DownloadTrackInfoListener implements Downloader.DownloadListener {
	final Podcast37937 owner;
	final AudioItem item;
	
	DownloadTrackInfoListener(Podcast37937 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public void onDownloadError(String prevUrl, int responseCode) {
		// Only response codes -3 and -1 store prevUrl in owner.lastBadHtml; any other error code
		// is ignored here.
		if (responseCode == -3 || responseCode == -1) {
			owner.lastBadHtml = prevUrl;
		}
	}

	@Override
	public void onDownloadComplete(StreamStats result) {
		owner.showTrackInfo(item, result);
	}
}
