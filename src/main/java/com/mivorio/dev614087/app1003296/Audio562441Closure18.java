package com.mivorio.dev614087.app1003296;

final class Audio562441Closure18 implements Runnable {
	final Audio562441 this$0;
	final AudioItem item;

	Audio562441Closure18( Audio562441 this$0, AudioItem item)
	{
		this.this$0 = this$0;
		this.item = item;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Audio562441.access$5300(this$0);
		Audio562441.access$5500(this$0);
		this$0.trackInfoTitle = item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		Audio562441.access$5100(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
