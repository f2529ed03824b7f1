package com.mivorio.dev341420.app413745;

/**
 * Shows dialog 2 with only the item's title and description; the other fields are blank.
 */
final class Podcast20861$17
  implements Runnable
{

    Podcast20861$17(Podcast20861 podcast, AudioItem audioItem)
    {
        owner = podcast;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Podcast20861.clearTrackInfo(owner);
        // State is saved right after clearing, before the title, description and showingTrackInfo
        // are set.
        Podcast20861.saveTrackInfoState(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Podcast20861.refreshTrackInfoView(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Podcast20861 owner;
    final AudioItem item;
}
