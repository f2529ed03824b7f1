/*
 * Fills Podcast37937's track-info fields when info for one AudioItem arrives, then replaces dialog
 * 3 with dialog 2. Title and description come from the item, while artist, album and year come
 * from the TrackInfo or are emptied when it is null; the shoutcast field is always emptied.
 */
package com.mivorio.dev341420.app413745;

final class TrackInfoCallback implements TrackInfoListener {
	final Podcast37937 owner;
	final AudioItem item;
	
	TrackInfoCallback(Podcast37937 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public void onTrackInfo(TrackInfo ti) {
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.trackInfoTitle = item.title;
		if (ti != null) {
			owner.trackInfoArtist = ti.artist;
			owner.trackInfoAlbum = ti.album;
			owner.trackInfoYear = ti.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackFav();
		owner.showingTrackInfo = true;
		owner.savePreferences();
		owner.showDialog(2);	
	}
}
