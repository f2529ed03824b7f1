package com.mivorio.dev341420.app413745;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	final Podcast37937 owner;
	
	TrackInfoErrorTask(Podcast37937 owner) {
		this.owner = owner;
	}
	
	@Override
	public void run() {
		// Closes the progress dialog and shows a long toast instead of the info dialog.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
