package com.mivorio.dev614087.app1003296;

final class Audio562473Closure17 implements MetadataCallback {

    final Audio562473 owner;
    final AudioItem item;

    Audio562473Closure17(Audio562473 audio562473, com.mivorio.dev614087.app1003296.AudioItem item) {
        this.owner = audio562473;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        owner.removeDialog(3);
        Audio562473.access$5300(owner);
        owner.trackInfoTitle = item.title;
        if (trackinfo != null) {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio562473.access$5100(owner);
        owner.showingTrackInfo = true;
        Audio562473.access$5500(owner);
        owner.showDialog(2);
    }
}
