/*
 * Background loader for the offline cache index. Each intent names a file in internal storage;
 * read parses it into an AudioCacheMap, and onHandleIntent registers that map with
 * AudioCacheService under the same name. The outcome goes out as a local broadcast whose action
 * ends in the result, and the request's extras are echoed back.
 */
package com.mivorio.dev614087.app1003296;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache index file from internal storage, registers it with AudioCacheService and broadcasts LOADED,
 * FILE_NOT_FOUND or ERROR (with the request's FILENAME and MERGE_AND_DELETE).
 * The file: {"version":1,"items":[{"key","fileName","cached","state","progress"}]}, least recently used first.
 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override protected void onHandleIntent(Intent intent) {
		String file = intent.getStringExtra("com.mivorio.dev614087.app1003296.extra.FILENAME");
		String result = "LOADED";
		try {
			// registerCache runs only after the whole file parses, so a broken or missing file
			// registers nothing.
			AudioCacheService.registerCache(file, read(this, file));
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException | JSONException | IllegalArgumentException e) {
			result = "ERROR";
		}
		Intent answer = new Intent("com.mivorio.dev614087.app1003296.AudioCacheLoader.broadcast." + result);
		answer.addCategory(Intent.CATEGORY_DEFAULT);
		answer.putExtra("com.mivorio.dev614087.app1003296.extra.FILENAME", file);
		// MERGE_AND_DELETE is not read here, only passed back (default false), so the receiver can
		// tell which kind of request this answers.
		answer.putExtra("com.mivorio.dev614087.app1003296.extra.MERGE_AND_DELETE",
				intent.getBooleanExtra("com.mivorio.dev614087.app1003296.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
	}

	static AudioCacheMap read(Context context, String file) throws IOException, JSONException {
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		InputStream in = context.openFileInput(file);
		try {
			byte[] buffer = new byte[8192];
			int length;
			// A read of 0 or -1 ends the loop. The bytes are decoded as UTF-8 only once all are
			// in, so a multibyte character split across two buffers stays intact.
			while ((length = in.read(buffer)) > 0) {
				text.write(buffer, 0, length);
			}
		} finally {
			in.close();
		}
		// Entries are put in file order, so the file's least-recently-used-first order becomes the
		// map's access order. A file with more entries than the default size drops its oldest
		// entries, and the cached files of those entries are deleted.
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
		JSONArray items = new JSONObject(text.toString("UTF-8")).getJSONArray("items");
		for (int i = 0; i < items.length(); i++) {
			JSONObject item = items.getJSONObject(i);
			map.put(item.getString("key"), new CacheItem(item.getBoolean("cached"), item.getString("fileName"),
					CacheItem.CacheState.valueOf(item.getString("state")), item.getInt("progress")));
		}
		return map;
	}
}
