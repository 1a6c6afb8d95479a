package com.mivorio.dev614087.app1003296;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second while started.
 */
final class Blinker {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private final Runnable loop = new Runnable() {
		@Override
		public void run() {
			tick.run();
			handler.postDelayed(this, 500L);
		}
	};

	Blinker(Runnable tick) {
		this.tick = tick;
	}

	void start() {
		handler.removeCallbacks(loop);
		handler.postDelayed(loop, 500L);
	}

	void stop() {
		handler.removeCallbacks(loop);
	}
}
