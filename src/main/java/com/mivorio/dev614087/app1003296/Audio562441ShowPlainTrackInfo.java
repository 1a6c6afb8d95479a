/*
 * Runnable that removes dialog 3 and clears Audio562441's pending info task and item. It fills the
 * track-info fields from the item's title and description, leaving the other fields empty, then
 * resets the scroll offset and opens dialog 2.
 */
package com.mivorio.dev614087.app1003296;

final class Audio562441ShowPlainTrackInfo implements Runnable {
	final Audio562441 activity;
	final AudioItem item;

	Audio562441ShowPlainTrackInfo( Audio562441 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Audio562441.clearTrackInfoTask(activity);
		Audio562441.clearTrackInfoItem(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio562441.resetTrackInfoScroll(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
