/*
 * Runnable that removes the progress dialog from the given Audio562332 and shows a long toast
 * saying the track info could not be fetched.
 */
package com.mivorio.dev614087.app1003296;

import android.widget.Toast;

final class Audio562332ShowTrackInfoError implements Runnable {
	final Audio562332 audio;
	
	Audio562332ShowTrackInfoError(final Audio562332 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		this.audio.removeDialog(Audio562332.DIALOG_PROGRESS);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
