/*
 * Track info callback for one AudioItem that closes dialog 3, resets the track info fields, fills
 * title and description from the item and artist, album and year from the result, then refreshes
 * the view and opens dialog 2.
 */
package com.mivorio.dev341420.app413745;

final class Podcast37938$16 implements TrackInfoListener {

    final Podcast37938 outer;
    final AudioItem item;

    Podcast37938$16(final Podcast37938 podcast, final AudioItem audioItem) {
        outer = podcast;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo tinfo) {
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.trackInfoTitle = item.title;
        // A null result leaves artist, album and year as empty strings rather than null.
        if (tinfo != null) {
            outer.trackInfoArtist = tinfo.artist;
            outer.trackInfoAlbum = tinfo.album;
            outer.trackInfoYear = tinfo.year;
        }
        else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoView();
        outer.showingTrackInfo = true;
        outer.prepareTrackInfo();
        outer.showDialog(2);
    }
}
