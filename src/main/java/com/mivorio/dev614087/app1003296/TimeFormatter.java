package com.mivorio.dev614087.app1003296;

import java.util.Locale;

/**
 * Formats a playback time: m:ss, or h:mm:ss from one hour.
 */
final class TimeFormatter {
	private TimeFormatter() {
	}

	static String format(int millis) {
		// Zero and negative values give 0:00, and partial seconds are dropped. For example, 65000
		// gives "1:05" and 3725000 gives "1:02:05".
		int seconds = millis > 0 ? millis / 1000 : 0;
		if (seconds >= 3600)
			return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
