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
		// comment always blank, and then shows dialog 2.
		this.outer.removeDialog(3);
		Audio182982.access$5300(this.outer);
		Audio182982.access$5500(this.outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoGenre = "";
		outer.trackInfoComment = "";
		outer.trackInfoDescription = item.description;
		Audio182982.access$5100(this.outer);
		this.outer.trackInfoShown = true;
		this.outer.showDialog(2);
	}
}
