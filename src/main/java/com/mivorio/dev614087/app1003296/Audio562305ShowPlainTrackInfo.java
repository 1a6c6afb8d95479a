/*
 * Runnable that ends a pending track-info lookup with a plain result. When run, it removes the
 * getting-info dialog and clears the lookup task and item. It takes the title and description from
 * the AudioItem, leaves artist, album, year and stream text empty, resets the scroll and shows the
 * track-info dialog.
 */
package com.mivorio.dev614087.app1003296;

final class Audio562305ShowPlainTrackInfo implements Runnable {
	final Audio562305 audio;
	final AudioItem item;
	
	Audio562305ShowPlainTrackInfo(final Audio562305 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		this.audio.removeDialog(Audio562305.DIALOG_GETTING_TRACK_INFO);
		Audio562305.clearTrackInfoTask(this.audio);
		Audio562305.clearTrackInfoItem(this.audio);
		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		Audio562305.resetTrackInfoScroll(this.audio);
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(Audio562305.DIALOG_TRACK_INFO);
	}
}
