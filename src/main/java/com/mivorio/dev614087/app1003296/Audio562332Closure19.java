package com.mivorio.dev614087.app1003296;

import android.widget.Toast;

final class Audio562332Closure19 implements Runnable {
	final Audio562332 audio;
	
	Audio562332Closure19(final Audio562332 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		this.audio.removeDialog(3);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
	}
}
