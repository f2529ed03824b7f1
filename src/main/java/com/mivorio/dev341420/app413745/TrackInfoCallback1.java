/*
 * Receives a tag lookup's result for one item and fills the Podcast20854 screen's track-info
 * fields from it and from the item's own title and description. It then updates the views and
 * shows dialog 2.
 */
package com.mivorio.dev341420.app413745;

final class TrackInfoCallback1 implements TrackInfoListener {

    private final Podcast20854 owner;
    private final AudioItem item;

    TrackInfoCallback1(Podcast20854 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // removeDialog dismisses dialog 3 and drops it from the activity, so the next
        // showDialog(3) builds a new one.
        owner.removeDialog(3);
        // Cleared before the assignments below, so the values set afterwards are the ones that
        // remain.
        owner.clearTrackInfo();
        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            // A tag missing from the file arrives as null, so these fields may be null even when
            // the lookup succeeded.
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        else {
            // With no result, the fields are emptied so that an earlier track's values do not
            // remain.
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The tag lookup has no value for this field, so it is always emptied.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        // Views are updated before dialog 2 opens, so the dialog shows the new values.
        owner.updateTrackInfoViews();

        owner.showingTrackInfo = true;
        owner.dismissTrackInfoDialog();
        owner.showDialog(2);
    }
}
