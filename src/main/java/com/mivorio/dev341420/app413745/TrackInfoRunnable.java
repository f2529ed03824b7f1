package com.mivorio.dev341420.app413745;

final class TrackInfoRunnable implements Runnable {
    final Podcast37936 owner;
    final AudioItem item;

    TrackInfoRunnable(Podcast37936 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // Dialog 3 is the progress dialog, dialog 2 the track info dialog.
        owner.removeDialog(3);
        owner.dismissTrackInfoProgress();
        owner.refreshTrackInfoLayout();
        // Without stream info, show only the item's own title and description.
        owner.trackInfoTitle = item.title;
        // Cleared to "" rather than left alone, so stale values from a previous track do not
        // appear in dialog 2.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.prepareTrackInfo();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
