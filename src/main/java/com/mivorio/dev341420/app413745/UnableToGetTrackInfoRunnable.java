/*
 * Removes the activity's get-track-info dialog and shows a long toast telling the user the track
 * info could not be obtained.
 */
package com.mivorio.dev341420.app413745;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable
	implements Runnable
{
	final Audio182982 outer;
	
	UnableToGetTrackInfoRunnable(Audio182982 activity)
	{
		this.outer = activity;
	}
	
	@Override
	public final void run()
	{
		this.outer.removeDialog(Audio182982.DIALOG_GET_TRACK_INFO);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
