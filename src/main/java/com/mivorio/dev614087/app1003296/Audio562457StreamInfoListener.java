/*
 * Download listener for a stream info lookup. A finished load is passed, together with the item,
 * to Audio562457.showStreamTrackInfo. An error whose result code is -3 or -1 records the failed
 * URL in the activity's lastBadHtml.
 */
package com.mivorio.dev614087.app1003296;

final class Audio562457StreamInfoListener
    implements PlaybackItemDownloader.DownloadListener2
{

    Audio562457StreamInfoListener(Audio562457 audio, AudioItem audioitem)
    {
        activity = audio;
        item = audioitem;
    }

    @Override
    public final void onLoadFinished(PlaybackItem playbackitem)
    {
        Audio562457.showStreamTrackInfo(activity, item, playbackitem);
    }

    @Override
    public final void onLoadError(String url, int resultCode)
    {
        if (resultCode == -3 || resultCode == -1)
            activity.lastBadHtml = url;
    }

    final Audio562457 activity;
    final AudioItem item;
}
