/*
 * Shows dialog 2 for one AudioItem using only the item's title and description, after removing
 * dialog 3, dismissing the track-info dialog and emptying the artist, album, year and shoutcast
 * fields.
 */
package com.mivorio.dev341420.app413745;

final class TrackInfoFallback implements Runnable {

    private final Podcast20854 owner;
    private final AudioItem item;

    TrackInfoFallback(Podcast20854 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.dismissTrackInfoDialog();

        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        // The views are refreshed with the new field values before showingTrackInfo is set and
        // dialog 2 is shown.
        owner.updateTrackInfoViews();

        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
