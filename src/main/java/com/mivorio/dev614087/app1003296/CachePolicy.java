package com.mivorio.dev614087.app1003296;

import android.os.Environment;

/**
 * When the offline cache may download and keep files.
 */
final class CachePolicy {
	private CachePolicy() {
	}

	/** The cache directory lives on external storage: it must be mounted. */
	static boolean isStorageAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** Queued downloads may be sent again (the same test: storage to put them on). */
	static boolean isQueueProcessingEnabled() {
		return isStorageAvailable();
	}
}
