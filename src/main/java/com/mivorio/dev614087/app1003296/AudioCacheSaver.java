/*
 * Foreground IntentService that saves one index file per request. It fetches the map registered
 * under the requested name from AudioCacheService, serializes it with write() into app-private
 * storage and answers with a local broadcast. onStartCommand promotes the service to foreground
 * before the intent is queued, and onHandleIntent then runs requests one at a time on the worker
 * thread. write() is static so AudioCacheUpdater reuses it.
 */
package com.mivorio.dev614087.app1003296;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

/**
 * Writes the cache index registered with AudioCacheService under FILENAME to that file in internal storage (the
 * format AudioCacheLoader reads) and broadcasts SAVED or ERROR with the FILENAME.
 */
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		// Goes foreground before handing off to IntentService, with a notification on the
		// audio_cache channel; AudioCacheUpdater uses the same notification id.
		startForeground(R.id.audio_cache_save_notification, new NotificationCompat.Builder(this, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_notify_sync).build());
		return super.onStartCommand(intent, flags, startId);
	}

	@Override protected void onHandleIntent(Intent intent) {
		String file = intent.getStringExtra("com.mivorio.dev614087.app1003296.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getCache(file);
		String result = "SAVED";
		try {
			// When no map is registered under this name, the result is ERROR and the file is left
			// untouched.
			if (map == null) {
				result = "ERROR";
			} else {
				write(this, file, map);
			}
		} catch (IOException | JSONException e) {
			result = "ERROR";
		}
		// The action ends in SAVED or ERROR, and the file name is attached so receivers can tell
		// which index the answer is about.
		Intent answer = new Intent("com.mivorio.dev614087.app1003296.AudioCacheSaver.broadcast." + result);
		answer.addCategory(Intent.CATEGORY_DEFAULT);
		answer.putExtra("com.mivorio.dev614087.app1003296.extra.FILENAME", file);
		LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
	}

	static void write(Context context, String file, AudioCacheMap map) throws IOException, JSONException {
		JSONArray items = new JSONArray();
		// snapshot() copies the entries under the map's lock, so the JSON is built without holding
		// it; entries come least recently used first.
		for (Map.Entry<String, CacheItem> entry : map.snapshot().entrySet()) {
			CacheItem item = entry.getValue();
			items.put(new JSONObject().put("key", entry.getKey()).put("fileName", item.fileName).put("cached", item.cached)
					.put("state", item.state.name()).put("progress", item.progress));
		}
		// MODE_PRIVATE replaces any previous contents of the file.
		OutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE);
		try {
			// The entries are wrapped in an object with version 1 and encoded as UTF-8; the
			// finally closes the stream even when writing throws.
			out.write(new JSONObject().put("version", 1).put("items", items).toString().getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}
}
