/*
 * Listener that reports one AudioItem's stream-info download back to Audio562340. Success hands
 * the item and the PlaybackItem to showStreamTrackInfo. Failure stores the url in lastFailedUrl,
 * but only for result codes -3 and -1.
 */
package com.mivorio.dev614087.app1003296;

final class Audio562340StreamInfoListener implements PlaybackItemDownloader.DownloadListener2 {
    final Audio562340 activity;
    final AudioItem item;

    Audio562340StreamInfoListener(Audio562340 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onLoadError(String url, int resultCode) {
        if (resultCode == -3 || resultCode == -1) {
            this.activity.lastFailedUrl = url;
        }
    }

    @Override
    public final void onLoadFinished(PlaybackItem item) {
        Audio562340.showStreamTrackInfo(this.activity, this.item, item);
    }
}
