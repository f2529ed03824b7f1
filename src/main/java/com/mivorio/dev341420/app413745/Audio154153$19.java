/*
 * Runnable that closes the track-info progress dialog and shows a long toast saying track info
 * could not be obtained.
 */
package com.mivorio.dev341420.app413745;

import android.widget.Toast;

final class Audio154153$19 implements Runnable {
    
    final Audio154153 audio;

    Audio154153$19(Audio154153 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(Audio154153.DIALOG_GET_TRACK_INFO);
        // Dismisses the progress dialog first.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
