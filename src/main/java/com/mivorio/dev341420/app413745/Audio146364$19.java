/*
 * Runnable that closes dialog 3 and shows a toast saying track info could not be obtained; the
 * literal 1 equals Toast.LENGTH_LONG.
 */
package com.mivorio.dev341420.app413745;

import android.widget.Toast;

final class Audio146364$19 implements Runnable {
    final Audio146364 this$0;

    Audio146364$19(final Audio146364 audio146364) {
        this.this$0 = audio146364;
    }

    @Override
    public void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
