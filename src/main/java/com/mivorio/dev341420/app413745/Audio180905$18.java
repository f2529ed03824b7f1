/*
 * Closes the track-info progress dialog and fills the owner's track fields from the item alone:
 * its title and description, with artist, album, year and shoutcast empty. It then shows the
 * track-info dialog.
 */
package com.mivorio.dev341420.app413745;

final class Audio180905$18 implements Runnable {
	final Audio180905 owner;
	final AudioItem item;

	Audio180905$18 (final Audio180905 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(Audio180905.DIALOG_GET_TRACK_INFO);
		owner.dismissTrackInfoProgress();
		owner.clearTrackInfoFields();
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.refreshTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(Audio180905.DIALOG_TRACK_INFO);
	}
}
