/*
 * Shows the track info dialog for one AudioItem without looked-up data: it closes the
 * get-track-info dialog, clears the owner's fields, fills only title and description from the
 * item, leaves artist, album, genre and comment empty, then refreshes the views and opens the
 * dialog.
 */
package com.mivorio.dev341420.app413745;

final class Audio182832$18 implements Runnable {
    final Audio182832 owner;
    final AudioItem item;

    Audio182832$18(final Audio182832 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(Audio182832.DIALOG_GET_TRACK_INFO);
        this.owner.clearTrackInfo();
        // Called here before the fields are filled, whereas the lookup listener calls it after
        // them.
        this.owner.prepareTrackInfoDialog();
        this.owner.trackTitle = this.item.title;
        this.owner.trackArtist = "";
        this.owner.trackAlbum = "";
        this.owner.trackGenre = "";
        this.owner.trackComment = "";
        this.owner.trackDescription = this.item.description;
        this.owner.updateTrackInfoViews();
        // This is set before the info dialog is shown, as in the track info listener.
        this.owner.trackInfoRequested = true;
        this.owner.showDialog(Audio182832.DIALOG_TRACK_INFO);
    }
}
