/*
 * Removes dialog 3 from Podcast20854 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.mivorio.dev341420.app413745;

import android.widget.Toast;

final class TrackInfoFailure implements Runnable {

    private final Podcast20854 owner;

    TrackInfoFailure(Podcast20854 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
