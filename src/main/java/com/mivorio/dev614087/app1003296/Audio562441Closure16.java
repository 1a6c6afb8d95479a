package com.mivorio.dev614087.app1003296;

final class Audio562441Closure16 implements PlaybackItemDownloader.DownloadListener2 {
    final Audio562441 this$0;
    final AudioItem item;

    Audio562441Closure16(Audio562441 this$0, AudioItem item) {
        this.this$0 = this$0;
        this.item = item;
    }

    @Override
    public final void onLoadError(String html, int type) {
        if ((type == -3) || (type == -1)) this$0.lastBadHtml = html;
    }

    @Override
    public final void onLoadFinished(PlaybackItem playbackItem) {
        Audio562441.access$3300(this$0, item, playbackItem);
    }
}
