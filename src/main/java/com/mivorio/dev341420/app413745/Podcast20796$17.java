package com.mivorio.dev341420.app413745;

/**
 * Runnable that shows track info with only the item's title and description, clearing artist,
 * album, year and shoutcast before updating views and showing dialog 2.
 */
final class Podcast20796$17 implements Runnable {

	final Podcast20796 podcast;
	final  AudioItem item;

	Podcast20796$17(Podcast20796 podcast2, AudioItem audioitem) {
		podcast = podcast2;
		item = audioitem;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		podcast.resetTrackInfo();
		podcast.prepareTrackInfoDialog();
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.updateTrackInfoViews();
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
}
