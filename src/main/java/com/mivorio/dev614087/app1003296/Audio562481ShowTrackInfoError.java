/*
 * Runnable that ends a failed track-info lookup: it removes dialog 3 and shows a long toast saying
 * the track info could not be got.
 */
package com.mivorio.dev614087.app1003296;

import android.widget.Toast;

final class Audio562481ShowTrackInfoError implements Runnable {
	final Audio562481 outer;

	Audio562481ShowTrackInfoError(final Audio562481 audio562481) {
		super();
		this.outer = audio562481;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
