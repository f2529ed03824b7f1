/*
 * Handles loaded track info for one AudioItem by removing dialog 3, stopping the progress display,
 * filling the owner's trackInfo fields and then opening dialog 2. Title and description come from
 * the item, while artist, album and year come from trackInfo, or become empty strings when it is
 * null. The Shoutcast field is cleared, and album art is requested before the flag is set,
 * temporary data reset and dialog 2 shown, so the dialog is built from these fields.
 */
package com.mivorio.dev341420.app413745;

final class Audio146364$17 implements TrackInfoListener {
    final Audio146364 this$0;
    final AudioItem val$item;

    Audio146364$17(final Audio146364 audio146364, final AudioItem val$item) {
        this.this$0 = audio146364;
        this.val$item = val$item;
    }

    @Override
    public void onTrackInfoLoaded(final TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.cancelAndClearProgress();
        this.this$0.trackInfoTitle = this.val$item.title;
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        }
        else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.GetTrackAlbumArt();
        this.this$0.showingTrackInfo = true;
        this.this$0.resetDialogTempData();
        this.this$0.showDialog(2);
    }
}
