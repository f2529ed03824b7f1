/*
 * Runnable that opens dialog 2 for one AudioItem with only the item's title and description,
 * leaving artist, album, year and the shoutcast field blank; unlike the track info callback, it
 * calls prepareTrackInfo before filling the fields.
 */
package com.mivorio.dev341420.app413745;

final class Podcast37938$17 implements Runnable {

    final Podcast37938 outer;
    final AudioItem item;

    Podcast37938$17(final Podcast37938 podcast, final AudioItem audioItem) {
        outer = podcast;
        item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.prepareTrackInfo();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoView();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
