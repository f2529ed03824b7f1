/*
 * Takes the result of a track info lookup for one AudioItem and shows it. It closes the
 * get-track-info dialog, clears the owner's track fields, fills title and description from the
 * item and artist, album and genre from the result, leaving them empty when the result is null,
 * then refreshes the views and opens the track info dialog.
 */
package com.mivorio.dev341420.app413745;

final class Audio182832$17 implements TrackInfoListener {
    final Audio182832 owner;
    final AudioItem item;

    Audio182832$17(final Audio182832 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.owner.removeDialog(Audio182832.DIALOG_GET_TRACK_INFO);
        this.owner.clearTrackInfo();
        this.owner.trackTitle = this.item.title;
        if (trackInfo != null) {
            this.owner.trackArtist = trackInfo.artist;
            this.owner.trackAlbum = trackInfo.album;
            this.owner.trackGenre = trackInfo.genre;
        } else {
            this.owner.trackArtist = "";
            this.owner.trackAlbum = "";
            this.owner.trackGenre = "";
        }
        this.owner.trackComment = "";
        this.owner.trackDescription = this.item.description;
        this.owner.updateTrackInfoViews();
        // This is set before the info dialog is shown.
        this.owner.trackInfoRequested = true;
        this.owner.prepareTrackInfoDialog();
        this.owner.showDialog(Audio182832.DIALOG_TRACK_INFO);
    }
}
