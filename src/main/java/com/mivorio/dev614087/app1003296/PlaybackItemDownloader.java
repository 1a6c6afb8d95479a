package com.mivorio.dev614087.app1003296;

/**
 * Holds the listener of a {@link ShoutcastInfoTask}.
 */
public interface PlaybackItemDownloader {
	interface DownloadListener2 {
		void onLoadFinished(PlaybackItem item);

		/** May run on the task's worker thread; url is the string given to execute(). */
		void onLoadError(String url, int resultCode);
	}
}
