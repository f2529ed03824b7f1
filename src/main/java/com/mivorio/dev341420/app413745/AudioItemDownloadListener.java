/*
 * Passes one item's download results to the activity: completion shows the item's track info with
 * the stream stats, and only error types -3 and -1 record the message.
 */
package com.mivorio.dev341420.app413745;

final class AudioItemDownloadListener implements Downloader.DownloadListener
{
	final Audio182982 outer;
	final AudioItem item;

	AudioItemDownloadListener(Audio182982 activity, AudioItem audioItem)
	{
		this.outer = activity;
		this.item = audioItem;
	}

	@Override
	public final void onDownloadComplete(StreamStats stats)
	{
		this.outer.showTrackInfo(this.item, stats);
	}

	@Override
	public final void onDownloadError(String message, int errorType)
	{
		if ((errorType == -3) || (errorType == -1))
			this.outer.lastErrorMessage = message;
	}
}
