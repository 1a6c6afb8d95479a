/*
 * Callback that turns a metadata lookup for one AudioItem into the activity's track-info fields
 * and then opens dialog 2, after removing dialog 3. Title and description come from the item,
 * while artist, album and year come from the TrackInfo. The shoutcast text is cleared and the
 * scroll offset reset before the dialog appears.
 */
package com.mivorio.dev614087.app1003296;

    final class Audio562337TrackInfoListener implements MetadataCallback {
        final Audio562337 activity;
        final AudioItem item;

        @Override
        public final void onTrackInfo(TrackInfo trackinfo)
        {
            activity.removeDialog(3);
            Audio562337.clearTrackInfoTask(activity);
            activity.trackInfoTitle = item.title;
            // A null result is handled like an empty one: the three metadata fields become empty
            // strings instead of null, and the dialog still opens.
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
            Audio562337.resetTrackInfoScroll(activity);
            activity.showingTrackInfo = true;
            Audio562337.clearTrackInfoItem(activity);
            activity.showDialog(2);
        }

        Audio562337TrackInfoListener(Audio562337 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }
    }
