package com.mivorio.dev614087.app1003296;

/**
 * What the offline cache knows of one track (an immutable snapshot of an AudioCacheMap entry).
 */
public final class CacheItem {
	public enum CacheState { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, STREAMING, PLAYING, PAUSED, STOPPED, CANCELLED, ERROR }

	private static final CacheItem EMPTY = new CacheItem(false, "", CacheState.NONE, 0);

	/** The file is in the cache directory. */
	public final boolean cached;
	/** The file's name in the cache directory, "" = none. */
	public final String fileName;
	public final CacheState state;
	/** The remembered playback position, ms. */
	public final int progress;

	CacheItem(boolean cached, String fileName, CacheState state, int progress) {
		this.cached = cached;
		this.fileName = fileName == null ? "" : fileName;
		this.state = state == null ? CacheState.NONE : state;
		this.progress = progress;
	}

	public static CacheItem empty() {
		return EMPTY;
	}
}
