package com.mivorio.dev614087.app1003296;

import android.view.ContextMenu;

/**
 * The offline-cache items of an audio page's track context menu (groups 11-19, handled by the page's
 * onContextItemSelected), each added only when the track's cache state lets its handler act.
 */
final class CacheMenu {
	private CacheMenu() {
	}

	static void addItems(ContextMenu menu, int position, AudioItem item, AudioService audioService, CacheServiceApi cacheService, boolean current) {
		boolean downloaded = cacheService != null && cacheService.isItemDownloaded(item.uri);
		CacheItem.CacheState cacheState = cacheService != null ? cacheService.getCacheItem(item.uri).state : CacheItem.CacheState.NONE;
		boolean downloading = cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING;
		if (!downloaded && !downloading) {
			menu.add(11, position, 0, "Download and play");
			menu.add(12, position, 0, "Save for offline");
		}
		if (downloading)
			menu.add(13, position, 0, "Cancel download");
		menu.add(downloaded ? 15 : 14, position, 0, downloaded ? "Play downloaded" : "Play live");
		if (current && audioService.isPlaying())
			menu.add(16, position, 0, "Pause");
		if (current && !audioService.isStopped())
			menu.add(17, position, 0, "Stop");
		if (audioService != null && (current || cacheService != null))
			menu.add(18, position, 0, "Start over");
		if (downloaded)
			menu.add(19, position, 0, "Delete download");
	}
}
