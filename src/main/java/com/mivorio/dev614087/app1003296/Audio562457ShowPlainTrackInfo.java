/*
 * Runnable that shows the track info dialog using only the item's own title and description. It
 * closes the getting-info progress dialog, clears the activity's pending task and item, and blanks
 * the artist, album, year and stream fields. It then resets the scroll offset, marks the dialog as
 * showing and opens it.
 */
package com.mivorio.dev614087.app1003296;

final class Audio562457ShowPlainTrackInfo
    implements Runnable
{

    @Override
    public final void run()
    {
        activity.removeDialog(Audio562457.DIALOG_GETTING_TRACK_INFO);
        Audio562457.clearTrackInfoTask(activity);
        Audio562457.clearTrackInfoItem(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio562457.resetTrackInfoScroll(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(Audio562457.DIALOG_TRACK_INFO);
    }

    Audio562457ShowPlainTrackInfo(Audio562457 audio, AudioItem audioitem)
    {
        activity = audio;
        item = audioitem;
    }

    final Audio562457 activity;
    final AudioItem item;
}
