/*
 * Callback for a stream-info download on Audio562332: a finished load passes the stream metadata
 * and the item to Audio562332.showStreamTrackInfo, which builds and shows the info.
 */
package com.mivorio.dev614087.app1003296;

final class Audio562332StreamInfoListener implements PlaybackItemDownloader.DownloadListener2 {
	final Audio562332 audio;
	final AudioItem item;
	
	Audio562332StreamInfoListener(final Audio562332 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onLoadFinished(final PlaybackItem item) {
		Audio562332.showStreamTrackInfo(this.audio, this.item, item);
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
