/*
 * Receives a tag lookup's result for one item on the main thread and loads it, with the item's
 * title and description, into the Podcast37936 screen's track-info fields. It then prepares and
 * lays out the info and shows dialog 2.
 */
package com.mivorio.dev341420.app413745;

final class TrackInfoCallback2 implements TrackInfoListener {
    final Podcast37936 owner;
    final AudioItem item;

    TrackInfoCallback2(Podcast37936 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is the progress dialog, dialog 2 the track info dialog.
        owner.removeDialog(3);
        owner.dismissTrackInfoProgress();
        owner.trackInfoTitle = item.title;
        // A null result clears artist, album and year to "" so values from an earlier track never
        // show. All fields are set before showDialog(2) builds the dialog.
        if (trackInfo != null) {
            // A tag the file lacks is null in TrackInfo, so these fields can be null rather than
            // "" even on success.
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The tag lookup has no value for this field, so it is always emptied.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.prepareTrackInfo();
        owner.showingTrackInfo = true;
        owner.refreshTrackInfoLayout();
        owner.showDialog(2);
    }
}
