package com.mivorio.dev341420.app413745;

/**
 * Fills the owner's track fields from the item and the optional track info, then shows dialog 2.
 */
final class Audio180905$17 implements TrackInfoListener {
	final Audio180905 owner;
	final AudioItem item;

	Audio180905$17 (final Audio180905 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		owner.removeDialog(3);
		owner.dismissTrackInfoProgress();
		owner.trackTitle = item.title;
		// Without track info, artist, album and year are blanked. Title and description always
		// come from the item.
		if (trackInfo != null) {
			owner.trackArtist = trackInfo.artist;
			owner.trackAlbum = trackInfo.album;
			owner.trackYear = trackInfo.year;
		}
		else {
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		// Views are refreshed before the fields are cleared, then the dialog opens.
		owner.refreshTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.clearTrackInfoFields();
		owner.showDialog(2);
	}
}
