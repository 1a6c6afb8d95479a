/*
 * Listener that sends one AudioItem's stream-info result to Audio562441.showStreamTrackInfo. On
 * failure with code -3 or -1 it stores the url in lastBadHtml; other failure codes are ignored.
 */
package com.mivorio.dev614087.app1003296;

final class Audio562441StreamInfoListener implements PlaybackItemDownloader.DownloadListener2 {
    final Audio562441 activity;
    final AudioItem item;

    Audio562441StreamInfoListener(Audio562441 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoadError(String url, int resultCode) {
        if ((resultCode == -3) || (resultCode == -1)) activity.lastBadHtml = url;
    }

    @Override
    public final void onLoadFinished(PlaybackItem playbackItem) {
        Audio562441.showStreamTrackInfo(activity, item, playbackItem);
    }
}
