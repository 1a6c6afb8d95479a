package com.mivorio.dev614087.app1003296;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** Audio562305's jobs, run on the page as MainActivity opens it; its M3U entry and tracks come from a local server. */
@RunWith(RobolectricTestRunner.class)
public class Audio562305Test {
	/**
	 * URL of the M3U's second entry, which is the page's third row (index 2). The download, share
	 * and cache tests act on this row.
	 */
	private static final String SHOW = "http://127.0.0.1:8765/Audio562305/show.mp3";
	/**
	 * Every data source the shadowed MediaPlayer was given, in order. Tests compare the first
	 * entry or the last one.
	 */
	private final List<DataSource> played = new ArrayList<>();
	private final CountDownLatch hold = new CountDownLatch(1);
	/**
	 * With a cached pool, each request runs on its own thread, so one held response does not stall
	 * other requests. Without it, HttpServer would handle requests on its single dispatch thread.
	 */
	private final ExecutorService executor = Executors.newCachedThreadPool();
	/**
	 * Server threads read this on each .m3u request, so a test that changes it affects the next
	 * fetch. It is volatile because it is written on the test thread.
	 */
	private volatile String m3u = "#EXTM3U\n#EXTINF:-1,Morning stream\nhttp://127.0.0.1:8765/live/\n#EXTINF:120,Latest show\n" + SHOW + "\n";
	/**
	 * When true, every response sends 1024 bytes and then waits on hold for up to 10 s before
	 * sending the rest.
	 */
	private volatile boolean slow;
	private HttpServer server;
	private Audio562305 page;
	private AudioService player;

	/**
	 * Order matters here: the storage state, player info, metadata mapping and cache index must
	 * all be in place before open() starts the page. The page reads them as soon as it is created.
	 */
	@Before
	public void openThePage() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Records each source the page plays and reports a duration of 65000 ms with no
		// preparation delay. The page's time and seek bar assertions rely on that duration.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			played.add(source);
			return new ShadowMediaPlayer.MediaInfo(65000, 0);
		});
		// Maps every file-descriptor source, such as a bundled asset, to the key "asset". The
		// played list can then be compared with DataSource.toDataSource("asset"), and metadata
		// added under "asset" is found.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		AudioCacheService.registerCache("audio_cache.dat", null); // the index of an earlier test
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
		server.setExecutor(executor);
		server.createContext("/", exchange -> {
			final String path = exchange.getRequestURI().getPath();
			// Any .m3u path gets the current m3u text. A path ending in 7.html gets one
			// comma-separated line, whose first and fifth fields the stream test expects as total
			// and unique listeners. Every other path gets 65536 zero bytes (64 << 10).
			final byte[] body = path.endsWith(".m3u") ? m3u.getBytes() : path.endsWith("7.html")
					? "<html><body>12,1,40,100,9,128,Band - Song</body></html>".getBytes() : new byte[64 << 10];
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				// When not slow, first is the whole length, so the second write sends zero bytes
				// and the hold wait of 0 s returns at once.
				final int first = slow ? 1024 : body.length;
				out.write(body, 0, first);
				out.flush();
				hold.await(slow ? 10 : 0, TimeUnit.SECONDS);
				out.write(body, first, body.length - first);
			} catch (Exception e) {
				// the client went away
			}
		});
		server.start();
		// Three rows means the bundled intro plus the two M3U entries. open() returns only once
		// all three are laid out.
		page = open(3);
		// Looked up only after the page is open, since the page starts AudioService.
		player = HostShadow.running(AudioService.class);
	}

	@After
	public void stopTheServer() {
		// Releases any handler still waiting on hold, so stopping the server and shutting down the
		// pool do not leave it blocked for up to 10 s.
		hold.countDown();
		server.stop(0);
		executor.shutdownNow();
	}

	/**
	 * Waits until the adapter's count and the laid-out child count both equal rows, and the cache
	 * service is running. Later getChildAt(row) calls and cache lookups depend on all three.
	 */
	private static Audio562305 open(int rows) throws Exception {
		final Audio562305 page = App.<Audio562305>open("Audio562305").get();
		HostShadow.await(() -> list(page).getAdapter() != null && list(page).getAdapter().getItemCount() == rows
				&& list(page).getChildCount() == rows && HostShadow.running(AudioCacheService.class) != null, 10000);
		return page;
	}

	private static RecyclerView list(Activity page) {
		return (RecyclerView) page.findViewById(R.id.recycler);
	}

	private String text(int id) {
		return ((TextView) page.findViewById(id)).getText().toString();
	}

	/**
	 * Idling the main looper runs the work the click posted before the caller asserts anything.
	 */
	private void click(int id) {
		page.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void menu(int id) {
		shadowOf(page).clickMenuItem(id);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Waits up to 5 s, because playback starts through the service rather than inside the click.
	 */
	private void playing(int index) {
		HostShadow.await(() -> player.isPlaying() && player.getPlaylist().getCurrentIndex() == index, 5000);
	}

	/**
	 * Takes the next started activity off the shadow's queue. A second call therefore sees the
	 * next share, not this one.
	 */
	private String shared() {
		final Intent intent = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		return intent.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void opensWithItsPlaylistExpandedAndSavedThenLoadsTheSavedFile() throws Exception {
		assertEquals("Morning Radio", page.getActionBar().getTitle());
		final String screen = App.screen(page);
		assertTrue(screen, screen.contains("Morning Radio intro") && screen.contains("Morning stream") && screen.contains("Latest show"));
		// The page writes its expanded playlist to this file. The next steps show that the file,
		// not the server, supplies the reopened list.
		HostShadow.await(() -> page.getFileStreamPath("Audio562305_playlist.json").exists(), 5000);
		m3u = ""; // expanding again would list the intro only
		// The same three rows must appear even though the server now sends an empty M3U.
		page = open(3);
	}

	@Test
	public void aTapPlaysTheTrackAndTheControlsFollow() {
		list(page).getChildAt(0).performClick();
		playing(0);
		// Row 0 is a bundled asset, so its source arrives as a file descriptor and maps to
		// "asset".
		assertEquals(DataSource.toDataSource("asset"), played.get(0));
		assertEquals("Morning Radio intro", text(R.id.track_title));
		// A duration of 65000 ms is 65 s, which TimeFormatter writes as 1:05. The seek bar's
		// maximum is the same 65000.
		assertEquals("1:05", text(R.id.time_total));
		assertEquals(65000, ((SeekBar) page.findViewById(R.id.seekbar)).getMax());
		// Only the playing row shows its state view; row 1 keeps it GONE.
		assertEquals(View.VISIBLE, list(page).getChildAt(0).findViewById(R.id.row_state).getVisibility());
		assertEquals(View.GONE, list(page).getChildAt(1).findViewById(R.id.row_state).getVisibility());
		// After 3 s of looper time, the current time should be between 0:01 and 0:03. The range
		// tolerates timing drift.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
		assertTrue(text(R.id.time_current).matches("0:0[1-3]"));
	}

	@Test
	public void playThenPauseMakesTheTimeBlink() {
		click(R.id.play);
		playing(0);
		assertEquals(View.VISIBLE, page.findViewById(R.id.pause).getVisibility());
		click(R.id.pause);
		HostShadow.await(() -> player.isPaused(), 5000);
		assertEquals(View.VISIBLE, page.findViewById(R.id.play).getVisibility());
		// Samples the time's visibility four times, 500 ms apart, across 2 s. A blinking field
		// should show both VISIBLE and INVISIBLE among the samples.
		final List<Integer> seen = new ArrayList<>();
		for (int i = 0; i < 4; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			seen.add(page.findViewById(R.id.time_current).getVisibility());
		}
		assertTrue(seen.toString(), seen.contains(View.VISIBLE) && seen.contains(View.INVISIBLE));
	}

	@Test
	public void stopFromTheMenu() {
		click(R.id.play);
		playing(0);
		menu(R.id.stop);
		HostShadow.await(() -> player.isStopped(), 5000);
		assertEquals(page.getString(R.string.no_track), text(R.id.track_title));
	}

	@Test
	public void nextAndPreviousMoveThroughThePlaylist() {
		// Pressed before anything plays. The assertion on the next line expects the current index
		// to stay at 0.
		click(R.id.next);
		assertEquals(0, player.getPlaylist().getCurrentIndex()); // not playing: the list's current track moves
		click(R.id.play);
		playing(0);
		click(R.id.next);
		playing(1);
		assertEquals("Morning stream", text(R.id.track_title));
		click(R.id.prev);
		playing(0);
	}

	@Test
	public void theSeekBarSeeks() {
		click(R.id.play);
		playing(0);
		// Calls the listener directly with fromUser true, as a drag would, then idles so the seek
		// reaches the player. 30000 ms shows as 0:30.
		shadowOf((SeekBar) page.findViewById(R.id.seekbar)).getOnSeekBarChangeListener()
				.onProgressChanged((SeekBar) page.findViewById(R.id.seekbar), 30000, true);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(30, player.getCurrentPosition() / 1000);
		assertEquals("0:30", text(R.id.time_current));
	}

	@Test
	public void shuffleFromTheMenuAndTheIndicator() {
		menu(R.id.shuffle_mode_on);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
		click(R.id.indicator_shuffle);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.getShuffleMode());
		assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
		// The mode is stored by enum name under PLAYLIST_MODE, in the preferences file named after
		// AudioActivity.
		assertEquals("SEQUENTIAL", page.getSharedPreferences("com.mivorio.dev614087.app1003296.AudioActivity", Context.MODE_PRIVATE).getString("PLAYLIST_MODE", ""));
	}

	@Test
	public void repeatFromTheIndicatorAndTheMenu() {
		final String[] toasts = { "Repeating the current track", "Repeating all tracks", "Repeat is off" };
		final Playlist.RepeatMode[] modes = { Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF };
		// Three taps cycle ONE_TRACK, ALL_TRACKS, OFF, so the mode is expected to start at OFF.
		// Each tap also shows its own toast.
		for (int i = 0; i < 3; i++) {
			click(R.id.indicator_repeat);
			assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
			assertEquals(modes[i], player.getRepeatMode());
		}
		menu(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
	}

	@Test
	public void goToCurrentTrack() {
		// Nothing has played yet, so the page reports that there is no current track.
		menu(R.id.goto_current_track);
		assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void refreshExpandsThePlaylistAgain() {
		// Adds a fourth entry on the server. A refresh must fetch the M3U again to list it, which
		// is why the test waits for four rows with Weather at index 3.
		m3u += "#EXTINF:60,Weather\nhttp://127.0.0.1:8765/weather.mp3\n";
		menu(R.id.refresh);
		HostShadow.await(() -> list(page).getAdapter().getItemCount() == 4, 10000);
		assertEquals("Weather", ((PlaylistAdapter) list(page).getAdapter()).getItem(3).title);
	}

	@Test
	public void shareFromTheToolbarAndTheContextMenu() {
		// With nothing playing, a toolbar share names the page's title. A row share from the
		// context menu adds the track's URL. Once row 0 plays, a toolbar share names the playing
		// track.
		menu(R.id.share);
		assertEquals("Listening to Morning Radio", shared());
		App.contextMenu(page, 2, "Share");
		assertEquals("Listening to Latest show " + SHOW, shared());
		list(page).getChildAt(0).performClick();
		playing(0);
		menu(R.id.share);
		assertEquals("Listening to Morning Radio intro", shared());
	}

	/**
	 * Waits for the support AlertDialog, since the info dialog appears only after its data is
	 * loaded. Returns the dialog's scroll view, which holds the info fields.
	 */
	private View trackInfo(int row) {
		App.contextMenu(page, row, "Track info");
		HostShadow.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog, 10000);
		return ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
	}

	@Test
	public void trackInfoShowsTheAssetsTags() {
		ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
		ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		final View info = trackInfo(0);
		assertEquals("Band", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
		assertEquals("1999", ((TextView) info.findViewById(R.id.year_text)).getText().toString());
		// No album tag was added, so the album field is hidden rather than shown empty.
		assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
		assertEquals("A short bundled intro", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
	}

	@Test
	public void trackInfoOfAnAssetAfterARotationWhileThePlaylistExpands() throws Exception {
		// AsyncTasks now queue on this executor and run only when runAll() is called. This keeps
		// the info load pending across the rotation.
		final PausedExecutorService tasks = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(tasks); // the info is still on its way when the page rotates
		final ActivityController<Audio562305> rotated = App.open("Audio562305");
		HostShadow.await(() -> list(rotated.get()).getChildCount() == 3, 10000);
		// A comment line of 1024 spaces pushes the M3U past the 1024 bytes a slow response sends
		// first. The held tail is then never empty.
		m3u += "#" + new String(new char[1024]).replace('\0', ' ') + "\n";
		slow = true; // the server holds the M3U after its first KiB
		shadowOf(rotated.get()).clickMenuItem(R.id.refresh);
		App.contextMenu(rotated.get(), 0, "Track info");
		// Recreates the activity while both the refresh and the info load are unfinished.
		rotated.recreate();
		rotated.get().showDialog(3); // as Android restores the progress dialog; Robolectric's showDialog keeps no managed dialogs
		// Lets the server send the rest of the M3U so the refresh can finish.
		hold.countDown();
		// runAll() returns how many tasks it ran. Zero means the queue is drained, and by then the
		// recreated page must show the info dialog.
		HostShadow.await(() -> tasks.runAll() == 0 && ShadowDialog.getLatestDialog() instanceof AlertDialog, 10000);
		assertEquals("A short bundled intro", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.description_text)).getText().toString());
	}

	@Test
	public void trackInfoShowsAStreamsListeners() {
		// Row 1 is the stream. Its title should end with the song taken from the HTML line, and
		// the listener text should read 12 total with 9 unique.
		final View info = trackInfo(1);
		assertTrue(((TextView) info.findViewById(R.id.title_text)).getText().toString().endsWith("Band - Song"));
		assertTrue(((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString().contains("Listeners: 12 (9 unique)"));
	}

	/** The sound the page asked SetRingtoneService to set, or -1. */
	private int soundTypeSet() {
		// Each call consumes one started service. The loop skips other services and returns the
		// type from the first SetRingtoneService intent.
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			if (intent.getComponent().getClassName().equals(SetRingtoneService.class.getName()))
				return intent.getIntExtra("com.mivorio.dev614087.app1003296.SetRingtoneService.RINGTONE_TYPE", -1);
		}
		return -1;
	}

	/**
	 * MODE_ERRORED makes the WRITE_SETTINGS check fail for this app; MODE_ALLOWED makes it pass.
	 */
	private void canWrite(boolean allowed) {
		shadowOf((AppOpsManager) page.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
				android.os.Process.myUid(), page.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	private void clickOk() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Checks that the page asked for storage, grants it, then hands the page the result with the
	 * given request code. The page's request-code handling then runs.
	 */
	private void grantStorage(int requestCode) {
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(page).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		page.onRequestPermissionsResult(requestCode, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { PackageManager.PERMISSION_GRANTED });
	}

	@Test
	public void ringtoneAfterTheWriteSettingsAndStorageRequests() {
		// Write access is denied at first, so confirming the dialog sends the page to the system's
		// write-settings screen for a result. Returning from it with access granted leads on to
		// the storage request with code 1.
		canWrite(false);
		App.contextMenu(page, 0, "Set as ringtone");
		clickOk();
		final Intent settings = shadowOf(page).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		canWrite(true);
		shadowOf(page).receiveResult(settings, Activity.RESULT_OK, null);
		grantStorage(1);
		assertEquals(RingtoneManager.TYPE_RINGTONE, soundTypeSet());
	}

	@Test
	public void notificationSoundAfterTheStorageRationale() {
		canWrite(true);
		// With a rationale due, the page first shows a dialog. Its OK leads to the storage request
		// with code 2.
		shadowOf(page.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
		App.contextMenu(page, 0, "Set as notification sound");
		clickOk();
		grantStorage(2);
		assertEquals(RingtoneManager.TYPE_NOTIFICATION, soundTypeSet());
	}

	@Test
	public void alarmWhenThePermissionsAreThere() {
		// Both permissions are already held, so the menu item starts the service straight away,
		// with no dialog.
		canWrite(true);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		App.contextMenu(page, 0, "Set as alarm sound");
		assertEquals(RingtoneManager.TYPE_ALARM, soundTypeSet());
	}

	private AudioCacheService cache() {
		return HostShadow.running(AudioCacheService.class);
	}

	/**
	 * Row 2 is SHOW. The wait ends once the cache marks it downloaded.
	 */
	private void downloaded() {
		App.contextMenu(page, 2, "Save for offline");
		HostShadow.await(() -> cache().isItemDownloaded(SHOW), 10000);
	}

	@Test
	public void cacheForOffline() {
		downloaded();
		// The cached file must hold every byte served: 64 << 10 = 65536.
		assertEquals(64 << 10, new File(cache().getItemPath(SHOW)).length());
	}

	@Test
	public void downloadAndPlay() {
		App.contextMenu(page, 2, "Download and play");
		playing(2);
		assertTrue(cache().isItemDownloaded(SHOW));
		// The last source played must be the cached file's path, not the URL.
		assertEquals(DataSource.toDataSource(cache().getItemPath(SHOW)), played.get(played.size() - 1));
	}

	@Test
	public void cancelADownload() {
		// The server holds the body after its first KiB, so the item stays DOWNLOADING long enough
		// for the cancel to arrive.
		slow = true;
		App.contextMenu(page, 2, "Save for offline");
		HostShadow.await(() -> cache().getCacheItem(SHOW).state == CacheItem.CacheState.DOWNLOADING, 10000);
		App.contextMenu(page, 2, "Cancel download");
		HostShadow.await(() -> cache().getCacheItem(SHOW).state == CacheItem.CacheState.CANCELLED, 10000);
		assertFalse(cache().isItemDownloaded(SHOW));
	}

	@Test
	public void playTheDownloadedCopy() {
		downloaded();
		App.contextMenu(page, 2, "Play downloaded");
		playing(2);
		assertEquals(DataSource.toDataSource(cache().getItemPath(SHOW)), played.get(played.size() - 1));
	}

	@Test
	public void startOverResetsThePosition() {
		downloaded();
		App.contextMenu(page, 2, "Play downloaded");
		playing(2);
		// Moves both the player and the cache's saved progress to 30 s. Start over must bring both
		// back to 0.
		player.seekTo(30000);
		cache().setItemProgress(SHOW, 30000);
		App.contextMenu(page, 2, "Start over");
		assertEquals(0, player.getCurrentPosition() / 1000);
		assertEquals(0, cache().getCacheItem(SHOW).progress);
	}

	@Test
	public void deleteTheDownload() {
		downloaded();
		// The path is taken before the delete, so the wait can check that the file itself is gone.
		final File file = new File(cache().getItemPath(SHOW));
		App.contextMenu(page, 2, "Delete download");
		HostShadow.await(() -> !cache().isItemDownloaded(SHOW) && !file.exists(), 10000);
	}
}
