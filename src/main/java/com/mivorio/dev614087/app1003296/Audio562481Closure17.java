package com.mivorio.dev614087.app1003296;

final class Audio562481Closure17 implements MetadataCallback {
	final Audio562481 outer;
	final AudioItem item;

	Audio562481Closure17(final Audio562481 audio562481, final AudioItem item) {
		super();
		this.outer = audio562481;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		outer.removeDialog(3);
		Audio562481.access$5300(outer);
		outer.trackTitle = item.title;
		if (trackInfo == null) {
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackGenre = "";
		} else {
			outer.trackArtist = trackInfo.artist;
			outer.trackAlbum = trackInfo.album;
			outer.trackGenre = trackInfo.genre;
		}
		outer.trackDetails = "";
		outer.trackDescription = item.description;
		Audio562481.access$5100(outer);
		outer.trackInfoShown = true;
		Audio562481.access$5500(outer);
		outer.showDialog(2);
	}
}
