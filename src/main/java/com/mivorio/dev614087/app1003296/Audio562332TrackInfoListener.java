/*
 * Metadata callback that turns a lookup result into the track-info dialog. It removes the progress
 * dialog and clears the task. It copies title and description from the AudioItem and artist, album
 * and year from the TrackInfo, then marks the dialog as showing, clears the item and shows it.
 */
package com.mivorio.dev614087.app1003296;

final class Audio562332TrackInfoListener implements MetadataCallback {
	final Audio562332 audio;
	final AudioItem item;
	
	Audio562332TrackInfoListener(final Audio562332 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		this.audio.removeDialog(Audio562332.DIALOG_PROGRESS);
		Audio562332.clearTrackInfoTask(this.audio);
		this.audio.trackInfoTitle = this.item.title;
		// A null TrackInfo still opens the dialog, with artist, album and year set to empty
		// strings.
		if (trackInfo != null) {
			this.audio.trackInfoArtist = trackInfo.artist;
			this.audio.trackInfoAlbum = trackInfo.album;
			this.audio.trackInfoYear = trackInfo.year;
		} else {
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		Audio562332.resetTrackInfoScroll(this.audio);
		this.audio.showingTrackInfo = true;
		Audio562332.clearTrackInfoItem(this.audio);
		this.audio.showDialog(Audio562332.DIALOG_TRACK_INFO);
	}
}
