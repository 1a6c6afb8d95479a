/*
 * Listener that routes one AudioItem's stream-info download back to the activity. A finished load
 * passes the item and the resulting PlaybackItem to Audio562337.showStreamTrackInfo. A failed load
 * only stores its url in lastBadHtml, and other result codes change nothing.
 */
package com.mivorio.dev614087.app1003296;

    final class Audio562337StreamInfoListener implements PlaybackItemDownloader.DownloadListener2 {
        final Audio562337 activity;
        final AudioItem item;

        @Override
        public final void onLoadError(String url, int resultCode)
        {
            // Only the error codes -3 and -1 keep the returned page
            if(resultCode == -3 || resultCode == -1)
                activity.lastBadHtml = url;
        }

        @Override
        public final void onLoadFinished(PlaybackItem playbackItem)
        {
            Audio562337.showStreamTrackInfo(activity, item, playbackItem);
        }

        Audio562337StreamInfoListener(Audio562337 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }
    }
