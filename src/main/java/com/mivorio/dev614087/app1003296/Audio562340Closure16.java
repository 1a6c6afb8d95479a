package com.mivorio.dev614087.app1003296;

final class Audio562340Closure16 implements PlaybackItemDownloader.DownloadListener2 {
    final Audio562340 this$0;
    final com.mivorio.dev614087.app1003296.AudioItem val$item;

    Audio562340Closure16(Audio562340 this$0, com.mivorio.dev614087.app1003296.AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$item = audioItem;
    }

    @Override
    public final void onLoadError(String url, int error) {
        if (error == -3 || error == -1) {
            this.this$0.lastFailedUrl = url;
        }
    }

    @Override
    public final void onLoadFinished(PlaybackItem item) {
        Audio562340.access$3300(this.this$0, this.val$item, item);
    }
}
