package com.mivorio.dev341420.app413745;

/**
 * Fills the owner's track fields from the item and the optional track info, then shows the info
 * dialog.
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
		// The progress dialog is removed before the info dialog is shown.
		owner.removeDialog(Audio180905.DIALOG_GET_TRACK_INFO);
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
		owner.showDialog(Audio180905.DIALOG_TRACK_INFO);
	}
}
