package com.mivorio.dev341420.app413745;

import android.widget.Toast;

/**
 * Runnable that removes dialog 3 and shows a long toast saying track info is unavailable.
 */
final class Podcast20796$18 implements Runnable {

	final Podcast20796 podcast;

	Podcast20796$18(Podcast20796 podcast2) {
		podcast = podcast2;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, 1).show();
	}
}
