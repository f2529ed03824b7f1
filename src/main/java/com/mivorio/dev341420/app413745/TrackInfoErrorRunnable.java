/*
 * Runs when a track-info fetch fails, removing the owner's dialog and showing a long toast with
 * the error message.
 */
package com.mivorio.dev341420.app413745;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Podcast37936 owner;

    TrackInfoErrorRunnable(Podcast37936 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Dialog 3 is the progress dialog.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
