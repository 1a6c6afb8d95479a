/*
 * Callback that fills Audio562441's track-info fields from a metadata lookup for one AudioItem and
 * opens dialog 2 in place of dialog 3. Title and description come from the item. Artist, album and
 * year come from the TrackInfo, or are empty strings when it is null.
 */
package com.mivorio.dev614087.app1003296;

final class Audio562441TrackInfoListener implements MetadataCallback {
	final Audio562441 activity;
	final AudioItem item;

	Audio562441TrackInfoListener( Audio562441 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		activity.removeDialog(3);
		Audio562441.clearTrackInfoTask(activity);
		activity.trackInfoTitle = item.title;
		if (trackInfo != null)
		{
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio562441.resetTrackInfoScroll(activity);
		activity.showingTrackInfo = true;
		Audio562441.clearTrackInfoItem(activity);
		activity.showDialog(2);
	}
}
