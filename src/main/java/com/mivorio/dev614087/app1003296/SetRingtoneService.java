/*
 * Work runs on IntentService's worker thread, one intent at a time, so the copy and the MediaStore
 * calls stay off the main thread. The requested type picks the public folder, the MediaStore flag
 * column and the label used in messages. After the copy, any MediaStore row for the same path is
 * replaced and the new row becomes the default. Every outcome ends in a toast and a local
 * broadcast whose action suffix, ERROR or RINGTONE_SET, says whether the sound was set.
 */
package com.mivorio.dev614087.app1003296;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the default ringtone, notification sound or alarm: copies it into the public folder of that kind
 * of sound, registers it in the MediaStore, sets it and tells the pages with a local broadcast.
 */
public class SetRingtoneService extends IntentService {
	private static final String PREFIX = "com.mivorio.dev614087.app1003296.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		// A missing extra, or any type other than notification or alarm, is handled as a ringtone.
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		String directory = Environment.DIRECTORY_RINGTONES;
		String column = MediaStore.Audio.Media.IS_RINGTONE;
		String name = getString(R.string.ringtone);
		if (type == RingtoneManager.TYPE_NOTIFICATION) {
			directory = Environment.DIRECTORY_NOTIFICATIONS;
			column = MediaStore.Audio.Media.IS_NOTIFICATION;
			name = getString(R.string.notification_sound);
		}
		else if (type == RingtoneManager.TYPE_ALARM) {
			directory = Environment.DIRECTORY_ALARMS;
			column = MediaStore.Audio.Media.IS_ALARM;
			name = getString(R.string.alarm_sound);
		}

		String message;
		// Stays ERROR unless the copy and the registration all succeed.
		String action = "ERROR";
		// Live streams are refused before any file is touched.
		if (item.type.isLiveStream()) {
			message = getString(R.string.unable_to_set_live_stream, name);
		}
		else if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			message = getString(R.string.unable_to_set_no_external_storage, name);
		}
		else {
			try {
				File dir = Environment.getExternalStoragePublicDirectory(directory);
				dir.mkdirs();
				// The file is named after the last path segment of the track's uri; an existing
				// file of that name is overwritten.
				File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
				// Assets are opened under the page's folder when one is given, e.g. folder "bells"
				// and uri "a.mp3" give "bells/a.mp3"; any other uri is read over the network.
				InputStream in = item.isAsset()
						? getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri)
						: new URL(item.uri).openStream();
				try {
					OutputStream out = new FileOutputStream(file);
					try {
						byte[] buffer = new byte[8192];
						// Copies until read returns 0 or -1.
						for (int n; (n = in.read(buffer)) > 0; )
							out.write(buffer, 0, n);
					}
					finally {
						out.close();
					}
				}
				finally {
					in.close();
				}

				ContentValues values = new ContentValues();
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				values.put(MediaStore.MediaColumns.TITLE, item.title.isEmpty() ? file.getName() : item.title);
				values.put(column, true);
				Uri media = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
				// Deleting any row with the same DATA path first keeps one MediaStore row per file
				// when the same track is set again.
				getContentResolver().delete(media, MediaStore.MediaColumns.DATA + "=?", new String[] { file.getAbsolutePath() });
				RingtoneManager.setActualDefaultRingtoneUri(this, type, getContentResolver().insert(media, values));
				message = getString(R.string.ringtone_set, item.title, name);
				action = "RINGTONE_SET";
			}
			catch (IOException | RuntimeException e) {
				message = getString(R.string.unable_to_set_sound, name);
			}
		}

		final String text = message;
		// onHandleIntent runs on a worker thread, so the toast is posted to the main looper.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(SetRingtoneService.this, text, Toast.LENGTH_LONG).show();
			}
		});
		Intent result = new Intent(PREFIX + action);
		// CATEGORY_DEFAULT and the item and type extras let receivers match the broadcast and tell
		// which track and sound it concerns.
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(PREFIX + "AUDIO_ITEM", item);
		result.putExtra(PREFIX + "RINGTONE_TYPE", type);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
