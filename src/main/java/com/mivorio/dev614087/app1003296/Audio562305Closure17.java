package com.mivorio.dev614087.app1003296;

final class Audio562305Closure17 implements MetadataCallback {
	final Audio562305 audio;
	final AudioItem item;
	
	Audio562305Closure17(final Audio562305 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		this.audio.removeDialog(3);
		Audio562305.access$5300(this.audio);
		this.audio.trackInfoTitle = this.item.title;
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
		Audio562305.access$5100(this.audio);
		this.audio.showingTrackInfo = true;
		Audio562305.access$5500(this.audio);
		this.audio.showDialog(2);
	}
}
