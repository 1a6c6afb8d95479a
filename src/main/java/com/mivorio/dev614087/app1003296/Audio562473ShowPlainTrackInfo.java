/*
 * Runnable that shows track info built from the item alone: it removes dialog 3, clears the
 * owner's pending task and item, and takes title and description from the item. It blanks the
 * other fields, resets the scroll offset and shows dialog 2.
 */
package com.mivorio.dev614087.app1003296;

final class Audio562473ShowPlainTrackInfo implements Runnable {

    final Audio562473 owner;
    final AudioItem item;

    Audio562473ShowPlainTrackInfo(Audio562473 audio562473, AudioItem item) {
        this.owner = audio562473;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio562473.clearTrackInfoTask(owner);
        Audio562473.clearTrackInfoItem(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio562473.resetTrackInfoScroll(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
