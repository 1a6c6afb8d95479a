/*
 * Foreground IntentService that marks one downloaded track in a named index file. It uses the live
 * map from AudioCacheService when one is registered, otherwise reads the file with
 * AudioCacheLoader, otherwise starts an empty map of the default size. It then sets the file name,
 * the downloaded flag and the DOWNLOADED state, writes the map through AudioCacheSaver.write and
 * broadcasts the result.
 */
package com.mivorio.dev614087.app1003296;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records a finished download (KEY, PATH) in the index file AUDIO_CACHE_FILENAME, whether or not
 * that index is the one in use, saves it and broadcasts SAVED with all the request's extras (or ERROR with the KEY).
 */
public class AudioCacheUpdater extends IntentService {
	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		startForeground(R.id.audio_cache_save_notification, new NotificationCompat.Builder(this, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_notify_sync).build());
		return super.onStartCommand(intent, flags, startId);
	}

	@Override protected void onHandleIntent(Intent intent) {
		String file = intent.getStringExtra("com.mivorio.dev614087.app1003296.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.mivorio.dev614087.app1003296.extra.KEY");
		Intent answer = new Intent("com.mivorio.dev614087.app1003296.AudioCacheUpdater.broadcast.SAVED");
		try {
			AudioCacheMap map = AudioCacheService.getCache(file);
			if (map == null) {
				try {
					// FileNotFoundException means there is no index yet, so a fresh map is used;
					// any other IOException goes to the ERROR branch.
					map = AudioCacheLoader.read(this, file);
				} catch (FileNotFoundException e) {
					map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
				}
			}
			// Only the last name segment of PATH is kept; the map joins it with its own cache
			// directory in getPath.
			map.setPartialPath(key, new File(intent.getStringExtra("com.mivorio.dev614087.app1003296.extra.PATH")).getName());
			map.setDownloaded(key, true);
			// setState also notifies the map's status listener on a change; a freshly created map
			// has none.
			map.setState(key, CacheItem.CacheState.DOWNLOADED);
			AudioCacheSaver.write(this, file, map);
			// SAVED echoes every request extra, so receivers get KEY, PATH and the file name back.
			answer.putExtras(intent.getExtras());
		} catch (IOException | JSONException e) {
			// On failure a new intent replaces the SAVED one and carries only KEY.
			answer = new Intent("com.mivorio.dev614087.app1003296.AudioCacheUpdater.broadcast.ERROR");
			answer.putExtra("com.mivorio.dev614087.app1003296.extra.KEY", key);
		}
		answer.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
	}
}
