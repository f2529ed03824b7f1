/*
 * Runnable that shows track info for one AudioItem with no looked-up details: it closes dialog 3
 * and the progress, resets temporary dialog data, takes title and description from the item and
 * empties artist, album, year and Shoutcast. It then requests album art and opens dialog 2, with
 * the reset done before the fields are filled rather than after.
 */
package com.mivorio.dev341420.app413745;

final class Audio146364$18 implements Runnable {
    final Audio146364 this$0;
    final AudioItem val$item;

    Audio146364$18(final Audio146364 audio146364, final AudioItem val$item) {
        this.this$0 = audio146364;
        this.val$item = val$item;
    }

    @Override
    public void run() {
        this.this$0.removeDialog(3);
        this.this$0.cancelAndClearProgress();
        this.this$0.resetDialogTempData();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.GetTrackAlbumArt();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
