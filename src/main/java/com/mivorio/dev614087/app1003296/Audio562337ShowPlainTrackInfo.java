/*
 * Runnable that opens dialog 2 for an AudioItem using only the item's own title and description.
 * It first removes dialog 3, then clears the activity's pending info task and item and resets the
 * saved scroll offset through Audio562337's static helpers. Artist, album, year and shoutcast text
 * are set to empty strings.
 */
package com.mivorio.dev614087.app1003296;

    final class Audio562337ShowPlainTrackInfo
        implements Runnable
    {
        final Audio562337 activity;
        final AudioItem item;

        @Override
        public final void run()
        {
            activity.removeDialog(3);
            Audio562337.clearTrackInfoTask(activity);
            Audio562337.clearTrackInfoItem(activity);
            activity.trackInfoTitle = item.title;
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            Audio562337.resetTrackInfoScroll(activity);
            activity.showingTrackInfo = true;
            activity.showDialog(2);
        }

        Audio562337ShowPlainTrackInfo(Audio562337 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }
    }
