package com.mivorio.dev614087.app1003296;

import android.content.Context;

/**
 * The player type the audio pages use.
 */
final class PodcastPreferences {
	private PodcastPreferences() {
	}

	static PlayerType getPlayerType(Context context) {
		return PlayerType.STREAM;
	}
}
