package com.mivorio.dev614087.app1003296;

final class Audio562340Closure18 implements Runnable {
    final Audio562340 this$0;
    final com.mivorio.dev614087.app1003296.AudioItem val$item;

    Audio562340Closure18(Audio562340 this$0, com.mivorio.dev614087.app1003296.AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audio562340.access$5300(this.this$0);
        Audio562340.access$5500(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio562340.access$5100(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
