/*
 * Track-info callback that fills the screen's track-info fields from the item and, when present,
 * the fetched info, then replaces the progress dialog with the track-info dialog.
 */
package com.mivorio.dev341420.app413745;

final class Audio154153$17 implements TrackInfoListener {

    final Audio154153 audio;
    final AudioItem item;

    Audio154153$17(Audio154153 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(Audio154153.DIALOG_GET_TRACK_INFO);
        audio.clearTrackInfo();
        audio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoYear = audio.trackInfoAlbum = audio.trackInfoArtist = "";
        }
        // The shoutcast field is set to empty on every call.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.prepareTrackInfoDialog();
        audio.showDialog(Audio154153.DIALOG_TRACK_INFO);
    }
}
