/*
 * Runnable that removes the getting-track-info dialog from the given Audio562305 and shows a long
 * toast saying the track info could not be fetched.
 */
package com.mivorio.dev614087.app1003296;

import android.widget.Toast;

final class Audio562305ShowTrackInfoError implements Runnable {
	final Audio562305 audio;
	
	Audio562305ShowTrackInfoError(final Audio562305 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		this.audio.removeDialog(Audio562305.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
