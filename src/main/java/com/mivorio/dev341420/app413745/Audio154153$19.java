package com.mivorio.dev341420.app413745;

import android.widget.Toast;

final class Audio154153$19 implements Runnable {
    
    final Audio154153 audio;

    Audio154153$19(Audio154153 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // Dismisses dialog 3 first; duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
