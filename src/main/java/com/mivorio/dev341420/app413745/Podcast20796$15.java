/*
 * Download callback for one audio item: a finished download goes to the screen's track-info
 * display.
 */
package com.mivorio.dev341420.app413745;

final class Podcast20796$15 implements Downloader.DownloadListener {

	final Podcast20796 podcast;
	final AudioItem item;

	Podcast20796$15(Podcast20796 podcast2, AudioItem audioitem) {
		podcast = podcast2;
		item = audioitem;
	}

	@Override
	public final void onDownloadComplete(DownloadResult downloadresult) {
		podcast.showTrackInfo(item, downloadresult);
	}

	@Override
	public final void onDownloadError(String s, int i) {
		// Only error codes -3 and -1 keep the message text; other codes are ignored.
		if (i == -3 || i == -1) podcast.lastBadHtml = s;
	}
}
