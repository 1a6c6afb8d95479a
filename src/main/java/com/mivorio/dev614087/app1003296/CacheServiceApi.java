/*
 * Operations a bound client uses to query and change offline-cache entries keyed by item uri,
 * start or cancel downloads, and switch or merge index files; StatusListener receives state
 * changes.
 */
package com.mivorio.dev614087.app1003296;

/**
 * What the offline cache service offers its bound clients.
 */
public interface CacheServiceApi {
	interface StatusListener {
		void onStatusChanged(String key, CacheItem.CacheState newState);
	}

	CacheItem getCacheItem(String key);
	boolean isItemDownloaded(String key);
	boolean isItemReady(String key);
	String getItemPath(String key);
	String getItemPartialPath(String key);
	void setItemDownloaded(String key, boolean downloaded);
	void setItemState(String key, CacheItem.CacheState state);
	void setItemProgressAndState(String key, int progress, CacheItem.CacheState state);
	void setItemProgress(String key, int progress);
	boolean download(String key);
	void cancelDownload(String key);
	void selectFile(String filename);
	void mergeAndDelete(String filename);
}
