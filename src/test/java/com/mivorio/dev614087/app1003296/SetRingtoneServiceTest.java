/*
 * Starts SetRingtoneService as a page does and checks the broadcast and toast it answers with. A
 * file track is copied into the public folder for each ringtone type, inserted as a media row with
 * the type's flag, and made that type's default. A live stream, or a track while external storage
 * is removed, is refused. The media provider is replaced by an in-memory list, and a row's index
 * in that list is also its id.
 */
package com.mivorio.dev614087.app1003296;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	private static final String PREFIX = "com.mivorio.dev614087.app1003296.SetRingtoneService.";
	private final Context context = RuntimeEnvironment.getApplication();
	private final List<String> broadcasts = new ArrayList<>();
	/**
	 * Each inserted row, in order; its index is the id appended to the URI returned from `insert`.
	 */
	private final List<ContentValues> mediaRows = new ArrayList<>();

	/** The media store as a targetSdk 28 app sees it (Robolectric's own refuses the legacy _data column). */
	private class MediaStoreRows extends ContentProvider {
		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return "audio/x-wav"; }
		/**
		 * The first insert returns id 0, the second id 1, and so on.
		 */
		@Override public Uri insert(Uri uri, ContentValues values) { mediaRows.add(values); return ContentUris.withAppendedId(uri, mediaRows.size() - 1); }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
	}

	@Before
	public void setUp() {
		// Storage is mounted for every test; the refusal test switches it to removed partway
		// through.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Registered under the media authority, so the service's MediaStore inserts land in
		// `mediaRows`.
		ShadowContentResolver.registerProviderInternal("media", new MediaStoreRows());
		IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
		filter.addAction(PREFIX + "ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				broadcasts.add(intent.getAction());
			}
		}, filter);
	}

	/** Starts the service as a page does and returns the broadcast it answers with, once its toast is shown. */
	private String set(AudioItem item, int type) {
		// Both the broadcast list and the toast are reset, so the wait sees only this call's
		// answer.
		broadcasts.clear();
		ShadowToast.reset();
		Intent intent = new Intent(context, SetRingtoneService.class);
		intent.putExtra(PREFIX + "AUDIO_ITEM", item);
		intent.putExtra(PREFIX + "AUDIO_FOLDER", "Audio562305/playlist_0");
		intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
		context.startService(intent);
		// The broadcast and the toast are awaited together because either may come first; the
		// first broadcast is returned.
		HostShadow.await(() -> !broadcasts.isEmpty() && ShadowToast.getTextOfLatestToast() != null, 5000);
		return broadcasts.get(0);
	}

	@Test
	public void aTrackBecomesTheDefaultSoundOfEachType() throws Exception {
		// Only the bytes matter: the copy must match them exactly.
		byte[] sound = { 'R', 'I', 'F', 'F', 1, 2, 3 };
		File track = new File(context.getFilesDir(), "bell.wav");
		Files.write(track.toPath(), sound);
		AudioItem item = new AudioItem(track.toURI().toString(), "Bell", "", AudioItem.TrackType.FILE);
		// Parallel arrays: entry i of each belongs to the same ringtone type.
		int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
		String[] folders = { Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS };
		String[] flags = { MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM };
		int[] names = { R.string.ringtone, R.string.notification_sound, R.string.alarm_sound };
		for (int i = 0; i < types.length; i++) {
			assertEquals(PREFIX + "RINGTONE_SET", set(item, types[i]));
			// The toast names the track title and the type's display name.
			assertEquals(context.getString(R.string.ringtone_set, "Bell", context.getString(names[i])), ShadowToast.getTextOfLatestToast());
			File copy = new File(Environment.getExternalStoragePublicDirectory(folders[i]), "bell.wav");
			assertArrayEquals(sound, Files.readAllBytes(copy.toPath()));
			// The default URI's id is parsed back into an index in `mediaRows`, so the row checked
			// is the one the service inserted for this type.
			ContentValues row = mediaRows.get((int) ContentUris.parseId(RingtoneManager.getActualDefaultRingtoneUri(context, types[i])));
			// The data column holds the absolute path of the copy in the public folder.
			assertEquals(copy.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
			assertTrue(row.getAsBoolean(flags[i]));
		}
	}

	@Test
	public void liveStreamsAndMissingStorageAreRefused() {
		AudioItem stream = new AudioItem("http://127.0.0.1:1/live", "Radio", "", AudioItem.TrackType.STREAM);
		// A stream is refused even while storage is mounted.
		assertEquals(PREFIX + "ERROR", set(stream, RingtoneManager.TYPE_ALARM));
		assertEquals(context.getString(R.string.unable_to_set_live_stream, context.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		// An asset track with storage removed is refused for lack of external storage.
		AudioItem asset = new AudioItem("bell.wav", "Bell", "", AudioItem.TrackType.ASSET);
		assertEquals(PREFIX + "ERROR", set(asset, RingtoneManager.TYPE_RINGTONE));
		assertEquals(context.getString(R.string.unable_to_set_no_external_storage, context.getString(R.string.ringtone)), ShadowToast.getTextOfLatestToast());
		// Neither refusal inserts a media row.
		assertTrue(mediaRows.isEmpty());
	}
}
