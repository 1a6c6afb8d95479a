package com.mivorio.dev614087.app1003296;

import android.widget.Toast;

final class Audio562305Closure19 implements Runnable {
	final Audio562305 audio;
	
	Audio562305Closure19(final Audio562305 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		this.audio.removeDialog(3);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
	}
}
