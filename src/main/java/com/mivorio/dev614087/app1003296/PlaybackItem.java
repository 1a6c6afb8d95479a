package com.mivorio.dev614087.app1003296;

/**
 * The status of a Shoutcast stream, as its 7.html status page gives it.
 */
public final class PlaybackItem {
	private static final PlaybackItem EMPTY = new PlaybackItem(0, 0, 0, 0, 0, 0, "");

	public final int currentListeners;
	public final int streamStatus;
	public final int peakListeners;
	public final int maxListeners;
	public final int uniqueListeners;
	public final int bitrate;
	private final String title;

	PlaybackItem(int currentListeners, int streamStatus, int peakListeners, int maxListeners, int uniqueListeners, int bitrate,
			String title) {
		this.currentListeners = currentListeners;
		this.streamStatus = streamStatus;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.title = title;
	}

	/** The shared "no status" item; callers compare with it by identity. */
	public static PlaybackItem empty() {
		return EMPTY;
	}

	/** The song playing now, never null. */
	public String getTitle() {
		return title;
	}
}
