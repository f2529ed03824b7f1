/*
 * Listens for a download of one audio item. On completion it shows the item's track info with the
 * stream stats, and for error codes -3 or -1 it stores the description as the owner's last error
 * message.
 */
package com.mivorio.dev341420.app413745;

final class Audio180905$16 implements Downloader.DownloadListener {
	final Audio180905 owner;
	final AudioItem item;

	Audio180905$16 (final Audio180905 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onDownloadComplete(final StreamStats stats) {
		owner.showTrackInfo(item, stats);
	}

	@Override
	public final void onDownloadError(final String description, final int errorCode) {
		if (errorCode == -3
				|| errorCode == -1) {
			owner.lastErrorMessage = description;
		}
	}
}
