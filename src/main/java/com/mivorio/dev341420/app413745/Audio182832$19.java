/*
 * Closes the get-track-info dialog and shows a long toast saying track info could not be fetched,
 * using the owner as context.
 */
package com.mivorio.dev341420.app413745;

import android.widget.Toast;

final class Audio182832$19 implements Runnable {
    final Audio182832 owner;

    Audio182832$19(final Audio182832 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(Audio182832.DIALOG_GET_TRACK_INFO);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
