/*
 * Runnable that fills the owner's track-info fields from an AudioItem. It copies the item's title
 * and description, blanks the artist, album, year and shoutcast fields, saves preferences and
 * calls trackFav. It then removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev341420.app413745;

final class ShowTrackInfoTask implements Runnable {
	final Podcast37937 owner;
	final AudioItem item;
	
	ShowTrackInfoTask(Podcast37937 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public void run() {
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.savePreferences();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackFav();
		owner.showingTrackInfo = true;
		owner.showDialog(2);	
	}
}
