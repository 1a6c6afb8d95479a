/*
 * Stream-info listener: a loaded PlaybackItem goes, with the stored AudioItem, to
 * Audio562473.showStreamTrackInfo.
 */
package com.mivorio.dev614087.app1003296;

final class Audio562473StreamInfoListener implements PlaybackItemDownloader.DownloadListener2 {

    final Audio562473 owner;
    final AudioItem item;

    Audio562473StreamInfoListener(Audio562473 audio562473, AudioItem item) {
        this.owner = audio562473;
        this.item = item;
    }

    @Override
    public final void onLoadFinished(PlaybackItem item) {
        Audio562473.showStreamTrackInfo(this.owner, this.item, item);
    }

    @Override
    public final void onLoadError(String url, int resultCode) {
        // Only codes -3 and -1 store the URL as lastBadHtml; on any other error code nothing
        // happens.
        if (resultCode == -3 || resultCode == -1) {
            owner.lastBadHtml = url;
        }
    }
}
