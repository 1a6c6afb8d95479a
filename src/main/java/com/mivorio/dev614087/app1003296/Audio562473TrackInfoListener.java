/*
 * Metadata callback that turns a fetch result into the owner's track-info fields. It removes
 * dialog 3, takes title and description from the item and artist, album and year from the result,
 * then shows dialog 2.
 */
package com.mivorio.dev614087.app1003296;

final class Audio562473TrackInfoListener implements MetadataCallback {

    final Audio562473 owner;
    final AudioItem item;

    Audio562473TrackInfoListener(Audio562473 audio562473, AudioItem item) {
        this.owner = audio562473;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        owner.removeDialog(3);
        Audio562473.clearTrackInfoTask(owner);
        owner.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year left blank.
        if (trackinfo != null) {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio562473.resetTrackInfoScroll(owner);
        owner.showingTrackInfo = true;
        Audio562473.clearTrackInfoItem(owner);
        owner.showDialog(2);
    }
}
