/*
 * Runnable that shows track info built from the item alone. It removes dialog 3, clears the outer
 * pending task and item, fills in title and description, blanks artist, album, year and Shoutcast,
 * resets scrolling and opens dialog 2.
 */
package com.mivorio.dev614087.app1003296;

final class Audio562481ShowPlainTrackInfo implements Runnable {
	final Audio562481 outer;
	final AudioItem item;

	Audio562481ShowPlainTrackInfo(final Audio562481 audio562481, final AudioItem item) {
		super();
		this.outer = audio562481;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Audio562481.clearTrackInfoTask(outer);
		Audio562481.clearTrackInfoItem(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio562481.resetTrackInfoScroll(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
