package com.mivorio.dev341420.app413745;

import android.widget.Toast;

/**
 * Drops the progress dialog and shows a long toast. No track fields are changed.
 */
final class Audio180905$19 implements Runnable {
	final Audio180905 owner;

	Audio180905$19 (final Audio180905 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(Audio180905.DIALOG_GET_TRACK_INFO);
		Toast.makeText(owner,
						R.string.unable_to_get_track_info,
						Toast.LENGTH_LONG).show();
	}
}
