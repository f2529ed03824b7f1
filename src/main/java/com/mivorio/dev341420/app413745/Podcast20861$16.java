/*
 * Fills the owner's track-info fields for one AudioItem from a TrackInfo result, after removing
 * dialog 3, and then shows dialog 2. With a null result, artist, album and year become empty
 * strings while title and description still come from the item. State is saved only after
 * showingTrackInfo is set.
 */
package com.mivorio.dev341420.app413745;

final class Podcast20861$16 implements TrackInfoListener
{
  final Podcast20861 owner;
  final AudioItem item;

  Podcast20861$16(Podcast20861 podcast, AudioItem audioItem)
  {
    owner = podcast;
    item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    owner.removeDialog(3);
    Podcast20861.clearTrackInfo(owner);
    owner.trackInfoTitle = item.title;
    if (info != null)
    {
      owner.trackInfoArtist = info.artist;
      owner.trackInfoAlbum = info.album;
      owner.trackInfoYear = info.year;
    }
    else
    {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    Podcast20861.refreshTrackInfoView(owner);
    owner.showingTrackInfo = true;
    Podcast20861.saveTrackInfoState(owner);
    owner.showDialog(2);
  }
}
