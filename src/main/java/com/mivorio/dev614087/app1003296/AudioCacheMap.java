package com.mivorio.dev614087.app1003296;

import android.os.Environment;
import android.webkit.URLUtil;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The offline cache's index: item uri → CacheItem, least recently used first. Past maxEntries the least recently
 * used entry is dropped and its cached file deleted (reported through deleteCallback).
 */
public class AudioCacheMap {
	interface FileDeleteCallback {
		void onFileDeleted(String key, String path, boolean deleted);
	}

	static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	private final int maxEntries;
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
		@Override protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
			if (size() <= maxEntries) {
				return false;
			}
			if (eldest.getValue().cached && eldest.getValue().fileName.length() > 0) {
				final String key = eldest.getKey();
				final String path = getDirectory() + eldest.getValue().fileName;
				new DeleteTask(new DeleteTask.Callback() {
					@Override public void onDeleteResult(boolean deleted) {
						FileDeleteCallback callback = deleteCallback;
						if (callback != null) {
							callback.onFileDeleted(key, path, deleted);
						}
					}
				}).execute(path);
			}
			return true;
		}
	};
	volatile CacheServiceApi.StatusListener statusListener;
	volatile FileDeleteCallback deleteCallback;

	AudioCacheMap(int maxEntries, FileDeleteCallback deleteCallback) {
		this.maxEntries = maxEntries;
		this.deleteCallback = deleteCallback;
	}

	synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		return item != null ? item : CacheItem.empty();
	}

	synchronized boolean isReady(String key) {
		return items.containsKey(key);
	}

	boolean isDownloaded(String key) {
		return getItem(key).cached;
	}

	CacheItem.CacheState getState(String key) {
		return getItem(key).state;
	}

	/** The cache directory on external storage, ending with a separator. */
	String getDirectory() {
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/com.mivorio.dev614087.app1003296/cache/";
	}

	/** The item's file (directory + file name), "" when it has none. */
	String getPath(String key) {
		String fileName = getItem(key).fileName;
		return fileName.length() > 0 ? getDirectory() + fileName : "";
	}

	/** The item's file name within the cache directory. */
	String getPartialPath(String key) {
		return getItem(key).fileName;
	}

	/** A file name guessed from the uri that no other item and no other file in the directory has. */
	synchronized String createPartialPath(String key) {
		String name = URLUtil.guessFileName(key, null, null);
		int dot = name.lastIndexOf('.');
		String base = dot > 0 ? name.substring(0, dot) : name;
		String extension = dot > 0 ? name.substring(dot) : "";
		for (int i = 1; isTaken(key, name); i++) {
			name = base + "-" + i + extension;
		}
		return name;
	}

	private boolean isTaken(String key, String fileName) {
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			if (entry.getValue().fileName.equals(fileName)) {
				return !entry.getKey().equals(key);
			}
		}
		return new File(getDirectory() + fileName).exists();
	}

	synchronized void setPartialPath(String key, String fileName) {
		CacheItem item = getItem(key);
		items.put(key, new CacheItem(item.cached, fileName, item.state, item.progress));
	}

	synchronized void setDownloaded(String key, boolean downloaded) {
		CacheItem item = getItem(key);
		items.put(key, new CacheItem(downloaded, item.fileName, item.state, item.progress));
	}

	synchronized void setProgress(String key, int progress) {
		CacheItem item = getItem(key);
		items.put(key, new CacheItem(item.cached, item.fileName, item.state, progress));
	}

	void setState(String key, CacheItem.CacheState state) {
		setProgressAndState(key, -1, state);
	}

	/** Sets both (a negative progress keeps the present one); a new state is told to the status listener. */
	void setProgressAndState(String key, int progress, CacheItem.CacheState state) {
		CacheItem item;
		synchronized (this) {
			item = getItem(key);
			items.put(key, new CacheItem(item.cached, item.fileName, state, progress < 0 ? item.progress : progress));
		}
		CacheServiceApi.StatusListener listener = statusListener;
		if (listener != null && state != item.state) {
			listener.onStatusChanged(key, state);
		}
	}

	/** Copies the other map's entries in: the ones this map lacks, and the ones whose file is cached where this one's is not. */
	void merge(AudioCacheMap other) {
		Map<String, CacheItem> entries = other.snapshot();
		synchronized (this) {
			for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
				CacheItem mine = items.get(entry.getKey());
				if (mine == null || (entry.getValue().cached && !mine.cached)) {
					items.put(entry.getKey(), entry.getValue());
				}
			}
		}
	}

	/** The entries, least recently used first (for the index file). */
	synchronized Map<String, CacheItem> snapshot() {
		return new LinkedHashMap<>(items);
	}

	/** Adds an entry read from the index file. */
	synchronized void put(String key, CacheItem item) {
		items.put(key, item);
	}
}
