package com.mivorio.dev341420.app413745;

final class Audio154153$18 implements Runnable {

    final Audio154153 audio;
    final AudioItem item;

    Audio154153$18(Audio154153 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(Audio154153.DIALOG_GET_TRACK_INFO);
        audio.clearTrackInfo();
        audio.prepareTrackInfoDialog();
        audio.trackInfoTitle = item.title;
        // This path never has track info, so the info dialog shows only the item's title and
        // description with the other fields blanked.
        audio.trackInfoYear = audio.trackInfoAlbum = audio.trackInfoArtist = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.showDialog(Audio154153.DIALOG_TRACK_INFO);
    }
}
