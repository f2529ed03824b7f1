package com.mivorio.dev341420.app413745;

final class AudioItemRunnable
	implements Runnable
{
	final Audio182982 outer;
	final AudioItem item;

	AudioItemRunnable(Audio182982 activity, AudioItem audioItem)
	{
		this.outer = activity;
		this.item = audioItem;
	}

	@Override
	public final void run()
	{
		// Fills the same fields as AudioItemTrackInfoListener, with artist, album, genre and
		// comment always blank, and then shows the info dialog.
		this.outer.removeDialog(Audio182982.DIALOG_GET_TRACK_INFO);
		this.outer.clearTrackInfo();
		this.outer.prepareTrackInfoDialog();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoGenre = "";
		outer.trackInfoComment = "";
		outer.trackInfoDescription = item.description;
		this.outer.updateTrackInfoViews();
		this.outer.trackInfoShown = true;
		this.outer.showDialog(Audio182982.DIALOG_TRACK_INFO);
	}
}
