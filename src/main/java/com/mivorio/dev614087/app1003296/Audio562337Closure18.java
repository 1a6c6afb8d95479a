package com.mivorio.dev614087.app1003296;

    final class Audio562337Closure18
        implements Runnable
    {
        final Audio562337 activity;
        final AudioItem item;

        @Override
        public final void run()
        {
            activity.removeDialog(3);
            Audio562337.access$5300(activity);
            Audio562337.access$5500(activity);
            activity.trackInfoTitle = item.title;
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            Audio562337.access$5100(activity);
            activity.showingTrackInfo = true;
            activity.showDialog(2);
        }

        Audio562337Closure18(Audio562337 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }
    }
