/*
 * Callback that copies a metadata lookup for one AudioItem into Audio562340's track-info fields
 * and opens dialog 2 after removing dialog 3. The item supplies title and description, and the
 * TrackInfo supplies artist, album and year. The shoutcast text is cleared and the scroll offset
 * reset before the dialog appears.
 */
package com.mivorio.dev614087.app1003296;

final class Audio562340TrackInfoListener implements MetadataCallback {
    final Audio562340 activity;
    final AudioItem item;

    Audio562340TrackInfoListener(Audio562340 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        Audio562340.clearTrackInfoTask(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        // With no TrackInfo the dialog still opens, using empty strings for the three metadata
        // fields.
        if(trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }

        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio562340.resetTrackInfoScroll(this.activity);
        this.activity.showingTrackInfo = true;
        Audio562340.clearTrackInfoItem(this.activity);
        this.activity.showDialog(2);
    }
}
