package com.mivorio.dev614087.app1003296;

final class Audio562457Closure17
    implements MetadataCallback
{

    Audio562457Closure17(Audio562457 audio, AudioItem audioitem)
    {
        activity = audio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        Audio562457.access$5300(activity);
        activity.trackInfoTitle = item.title;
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
        Audio562457.access$5100(activity);
        activity.showingTrackInfo = true;
        Audio562457.access$5500(activity);
        activity.showDialog(2);
    }

    final Audio562457 activity;
    final AudioItem item;
}
