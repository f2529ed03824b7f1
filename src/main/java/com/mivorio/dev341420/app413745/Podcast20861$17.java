/*
 * Runnable that shows dialog 2 for one AudioItem with only the item's title and description, after
 * removing dialog 3 and clearing earlier track info. Artist, album, year and shoutcast are set to
 * empty strings, the same values the null-result path of Podcast20861$16 uses.
 */
package com.mivorio.dev341420.app413745;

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
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Podcast20861.refreshTrackInfoView(owner);
        owner.showingTrackInfo = true;
        // Saved after the fields and showingTrackInfo are set, so the stored state restores the dialog.
        Podcast20861.saveTrackInfoState(owner);
        owner.showDialog(2);
    }

    final Podcast20861 owner;
    final AudioItem item;
}
