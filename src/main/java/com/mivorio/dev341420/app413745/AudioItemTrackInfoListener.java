/*
 * Fills the activity's track-info fields for one item when track info arrives, then shows the info
 * dialog; title and description come from the item, and a null result leaves artist, album and
 * genre blank.
 */
package com.mivorio.dev341420.app413745;

final class AudioItemTrackInfoListener
	implements TrackInfoListener
{
	final Audio182982 outer;
	final AudioItem item;
	
	AudioItemTrackInfoListener(Audio182982 activity, AudioItem audioItem)
	{
		this.outer = activity;
		this.item = audioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// Removing the progress dialog, rather than dismissing it, makes it rebuild the next time
		// it is shown.
		this.outer.removeDialog(Audio182982.DIALOG_GET_TRACK_INFO);
		this.outer.clearTrackInfo();
		outer.trackInfoTitle = item.title;
		if (null != trackInfo ) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoGenre = trackInfo.genre;
		} else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
		    outer.trackInfoGenre = "";
	     }
		outer.trackInfoComment = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoViews();
		outer.trackInfoShown = true;
	    outer.prepareTrackInfoDialog();
		outer.showDialog(Audio182982.DIALOG_TRACK_INFO);
	}

}
