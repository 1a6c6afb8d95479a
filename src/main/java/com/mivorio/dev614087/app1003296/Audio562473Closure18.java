package com.mivorio.dev614087.app1003296;

final class Audio562473Closure18 implements Runnable {

    final Audio562473 owner;
    final AudioItem item;

    Audio562473Closure18(Audio562473 audio562473, com.mivorio.dev614087.app1003296.AudioItem item) {
        this.owner = audio562473;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio562473.access$5300(owner);
        Audio562473.access$5500(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio562473.access$5100(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
