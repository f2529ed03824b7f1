/*
 * Forwards a finished stream-stats download for one AudioItem, together with its owner, to
 * Podcast20861.access$2700. On error code -3 or -1 it keeps the returned HTML in
 * owner.lastBadHtml.
 */
package com.mivorio.dev341420.app413745;

final class Podcast20861$15 implements StreamStatsLoader.DownloadListener
{
  final Podcast20861 owner;
  final AudioItem item;

  Podcast20861$15(Podcast20861 podcast, AudioItem audioItem)
  {
    owner = podcast;
    item = audioItem;
  }

  @Override
  public final void onDownloadComplete(StreamStats stats)
  {
    Podcast20861.access$2700(owner, item, stats);
  }

  @Override
  public final void onDownloadError(String html, int errorCode)
  {
    if ((errorCode == -3) || (errorCode == -1))
      owner.lastBadHtml = html;
  }
}
