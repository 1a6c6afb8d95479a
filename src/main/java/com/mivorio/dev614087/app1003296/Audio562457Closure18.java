package com.mivorio.dev614087.app1003296;

final class Audio562457Closure18
    implements Runnable
{

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Audio562457.access$5300(activity);
        Audio562457.access$5500(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio562457.access$5100(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    Audio562457Closure18(Audio562457 audio, AudioItem audioitem)
    {
        activity = audio;
        item = audioitem;
    }

    final Audio562457 activity;
    final AudioItem item;
}
