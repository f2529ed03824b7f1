package com.mivorio.dev341420.app413745;

/**
 * Track-info callback that fills the screen's track-info fields from one item and the result, then
 * updates the views and shows dialog 2.
 */
final class Podcast20796$16 implements TrackInfoListener {

	final Podcast20796 podcast;
	final AudioItem item;

	Podcast20796$16(Podcast20796 podcast2, AudioItem audioitem) {
		podcast = podcast2;
		item = audioitem;
	}


	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		podcast.removeDialog(3);
		podcast.resetTrackInfo();
		podcast.trackInfoTitle = item.title;
		// A null result leaves artist, album and year as empty strings, while title and
		// description always come from the item.
		if (trackinfo != null) {
			podcast.trackInfoArtist = trackinfo.artist;
			podcast.trackInfoAlbum = trackinfo.album;
			podcast.trackInfoYear = trackinfo.year;
		} else {
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.updateTrackInfoViews();
		podcast.showingTrackInfo = true;
		podcast.prepareTrackInfoDialog();
		podcast.showDialog(2);
	}
}
