/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev614087.app1003296;

import android.widget.Toast;

final class Audio562441ShowTrackInfoError implements Runnable {
	final Audio562441 activity;

	Audio562441ShowTrackInfoError( Audio562441 activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
