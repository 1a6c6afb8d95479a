/*
 * Runnable that ends a pending track-info lookup with a plain result. When run, it removes the
 * progress dialog and clears the lookup task and item. It takes the title and description from the
 * AudioItem, leaves artist, album, year and stream text empty, resets the scroll and shows the
 * track-info dialog.
 */
package com.mivorio.dev614087.app1003296;

final class Audio562332ShowPlainTrackInfo implements Runnable {
	final Audio562332 audio;
	final AudioItem item;
	
	Audio562332ShowPlainTrackInfo(final Audio562332 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		this.audio.removeDialog(Audio562332.DIALOG_PROGRESS);
		Audio562332.clearTrackInfoTask(this.audio);
		Audio562332.clearTrackInfoItem(this.audio);
		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		Audio562332.resetTrackInfoScroll(this.audio);
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(Audio562332.DIALOG_TRACK_INFO);
	}
}
