/*
 * Download listener for a stream's track info: a finished load is handed, with the item, to the
 * outer showStreamTrackInfo.
 */
package com.mivorio.dev614087.app1003296;

final class Audio562481StreamInfoListener implements PlaybackItemDownloader.DownloadListener2 {
	final Audio562481 outer;
	final AudioItem item;

	Audio562481StreamInfoListener(final Audio562481 audio562481, final AudioItem item) {
		super();
		this.outer = audio562481;
		this.item = item;
	}

	@Override
	public final void onLoadFinished(final PlaybackItem result) {
		Audio562481.showStreamTrackInfo(outer, item, result);
	}

	@Override
	public final void onLoadError(final String url, final int resultCode) {
		// Remember the URL only for result codes -3 and -1
		if (resultCode == -3 || resultCode == -1) {
			// Other error codes leave lastBadHtml as it was, and nothing here tells the user.
			outer.lastBadHtml = url;
		}
	}
}
