/*
 * Runnable that removes dialog 3 on the owner and shows the unable_to_get_track_info string as a
 * toast.
 */
package com.mivorio.dev341420.app413745;

import android.widget.Toast;

final class Podcast20861$18
  implements Runnable
{

    Podcast20861$18(Podcast20861 podcast)
    {
        owner = podcast;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }

    final Podcast20861 owner;
}
