/*
 * Callback for a stream-info download on Audio562305: a finished load passes the stream metadata
 * and the item to Audio562305.showStreamTrackInfo, which builds and shows the info.
 */
package com.mivorio.dev614087.app1003296;

final class Audio562305StreamInfoListener implements PlaybackItemDownloader.DownloadListener2 {
	final Audio562305 audio;
	final AudioItem item;
	
	Audio562305StreamInfoListener(final Audio562305 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onLoadFinished(final PlaybackItem item) {
		Audio562305.showStreamTrackInfo(this.audio, this.item, item);
	}
	
	@Override
	public final void onLoadError(final String url, final int resultCode) {
		// Only result codes -3 and -1 record the URL in lastBadHtml; any other code changes
		// nothing.
		if (resultCode == -3 || resultCode == -1) {
			this.audio.lastBadHtml = url;
		}
	}
}
