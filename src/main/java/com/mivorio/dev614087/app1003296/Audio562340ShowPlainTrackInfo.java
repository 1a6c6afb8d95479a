/*
 * Runnable that shows dialog 2 for an AudioItem with nothing but its title and description. It
 * first removes dialog 3, then clears the pending info task and item and resets the scroll offset
 * through Audio562340's static helpers. Artist, album, year and shoutcast text become empty
 * strings.
 */
package com.mivorio.dev614087.app1003296;

final class Audio562340ShowPlainTrackInfo implements Runnable {
    final Audio562340 activity;
    final AudioItem item;

    Audio562340ShowPlainTrackInfo(Audio562340 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio562340.clearTrackInfoTask(this.activity);
        Audio562340.clearTrackInfoItem(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio562340.resetTrackInfoScroll(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
