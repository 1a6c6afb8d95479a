package com.mivorio.dev614087.app1003296;

    final class Audio562337Closure17 implements MetadataCallback {
        final Audio562337 activity;
        final AudioItem item;

        @Override
        public final void onTrackInfo(TrackInfo trackinfo)
        {
            activity.removeDialog(3);
            Audio562337.access$5300(activity);
            activity.trackInfoTitle = item.title;
            if(trackinfo != null)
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
            Audio562337.access$5100(activity);
            activity.showingTrackInfo = true;
            Audio562337.access$5500(activity);
            activity.showDialog(2);
        }

        Audio562337Closure17(Audio562337 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }
    }
