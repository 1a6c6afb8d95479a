/*
 * Metadata callback that fills the outer track-info fields from the item and the looked-up
 * TrackInfo, then opens dialog 2. Unlike the plain variant, it clears the pending item only after
 * the fields are filled.
 */
package com.mivorio.dev614087.app1003296;

final class Audio562481TrackInfoListener implements MetadataCallback {
	final Audio562481 outer;
	final AudioItem item;

	Audio562481TrackInfoListener(final Audio562481 audio562481, final AudioItem item) {
		super();
		this.outer = audio562481;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		outer.removeDialog(3);
		Audio562481.clearTrackInfoTask(outer);
		outer.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year left empty.
		if (trackInfo == null) {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		} else {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio562481.resetTrackInfoScroll(outer);
		outer.showingTrackInfo = true;
		Audio562481.clearTrackInfoItem(outer);
		outer.showDialog(2);
	}
}
