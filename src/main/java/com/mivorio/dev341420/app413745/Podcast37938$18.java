/*
 * Runnable that closes dialog 3 and shows a long toast with the unable_to_get_track_info message.
 */
package com.mivorio.dev341420.app413745;

import android.widget.Toast;

final class Podcast37938$18 implements Runnable {

    final Podcast37938 outer;

    Podcast37938$18(final Podcast37938 podcast) {
        outer = podcast;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
