/*
 * Metadata callback that fills the activity's track info fields from a TrackInfo result and opens
 * the track info dialog. Title and description always come from the AudioItem, and the stream
 * field is always blanked. The progress dialog is closed and the task cleared first. The pending
 * item is cleared only after every field is set, just before showDialog.
 */
package com.mivorio.dev614087.app1003296;

final class Audio562457TrackInfoListener
    implements MetadataCallback
{

    Audio562457TrackInfoListener(Audio562457 audio, AudioItem audioitem)
    {
        activity = audio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(Audio562457.DIALOG_GETTING_TRACK_INFO);
        Audio562457.clearTrackInfoTask(activity);
        activity.trackInfoTitle = item.title;
        // A null result is not an error here: the dialog still opens, with artist, album and year
        // left empty.
        if (trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio562457.resetTrackInfoScroll(activity);
        activity.showingTrackInfo = true;
        Audio562457.clearTrackInfoItem(activity);
        activity.showDialog(Audio562457.DIALOG_TRACK_INFO);
    }

    final Audio562457 activity;
    final AudioItem item;
}
