/*
 * Drives AudioCacheService only through its start intents, its binder and its local broadcasts. An
 * HTTP server on a free local port serves /track.mp3 as a short byte array, and /slow.mp3 as 3 MiB
 * that stalls after 1 KiB until the release latch opens; any other path gets 404. setUp registers
 * one receiver for the cache's result actions and stores every broadcast, so last() and await()
 * can find the newest one of an action. bind() reaches the running service instance through its
 * ServiceBinder. tearDown stops the service, unregisters the receiver, opens the latch so a
 * stalled response can finish, and shuts the server and its threads.
 */
package com.mivorio.dev614087.app1003296;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** The offline cache through AudioCacheService's intents and binder, downloading from a local HTTP server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	private static final String P = "com.mivorio.dev614087.app1003296.";
	private final Context context = RuntimeEnvironment.getApplication();
	private final List<Intent> broadcasts = new ArrayList<>();
	private final byte[] track = "ID3 a short track".getBytes();
	/**
	 * Holds the slow response after its first KiB until a test or tearDown counts it down.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	/**
	 * Each exchange runs on a pool thread, so a stalled slow response doesn't hold up other
	 * requests.
	 */
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context c, Intent intent) {
			broadcasts.add(intent);
		}
	};
	private HttpServer server;

	@Before
	public void setUp() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Port 0 takes any free port; url() reads the one chosen.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setExecutor(executor);
		server.createContext("/", exchange -> {
			try {
				if (exchange.getRequestURI().getPath().equals("/track.mp3")) {
					exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
					exchange.sendResponseHeaders(200, track.length);
					exchange.getResponseBody().write(track);
				} else if (exchange.getRequestURI().getPath().equals("/slow.mp3")) { // 3 MiB, held after the first KiB
					exchange.sendResponseHeaders(200, 3 << 20);
					final OutputStream out = exchange.getResponseBody();
					out.write(new byte[1024]);
					out.flush();
					// The wait is capped at 10 s, so the handler thread ends even if the latch is
					// never opened.
					release.await(10, TimeUnit.SECONDS);
					out.write(new byte[(3 << 20) - 1024]);
				} else {
					// A length of -1 sends the status with no body.
					exchange.sendResponseHeaders(404, -1);
				}
			} catch (Exception e) {
				// the client went away
			}
			// Reached in every branch, including after a failed write, so each exchange is closed.
			exchange.close();
		});
		server.start();
		final IntentFilter filter = new IntentFilter();
		// One filter takes all five result actions, so every cache answer lands in broadcasts in
		// arrival order.
		for (String action : new String[] { "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED" }) {
			filter.addAction(P + "AudioCache.broadcast." + action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
	}

	@After
	public void tearDown() {
		// LocalBroadcastManager outlives the test: take this test's receivers off it
		context.stopService(new Intent(context, AudioCacheService.class));
		LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
		release.countDown();
		server.stop(0);
		executor.shutdownNow();
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/**
	 * Builds a cache command: the action under the AudioCache prefix, addressed to the service,
	 * with the track URL in FROM_URI.
	 */
	private Intent command(String action, String uri) {
		return new Intent(P + "AudioCache.action." + action, null, context, AudioCacheService.class).putExtra(P + "extra.FROM_URI", uri);
	}

	/**
	 * Scans from the end so the newest broadcast of that action wins after repeated commands;
	 * returns null while none has arrived.
	 */
	private Intent last(String action) {
		for (int i = broadcasts.size() - 1; i >= 0; i--) {
			if (broadcasts.get(i).getAction().equals(P + "AudioCache.broadcast." + action)) {
				return broadcasts.get(i);
			}
		}
		return null;
	}

	private Intent await(String action) {
		HostShadow.await(() -> last(action) != null, 5000);
		return last(action);
	}

	@SuppressWarnings("unchecked")
	private AudioCacheService bind() {
		final AudioCacheService[] service = new AudioCacheService[1];
		ShadowLooper.idleMainLooper(); // a service being started is created before it is bound
		context.bindService(new Intent(P + "AudioCache.action.START", null, context, AudioCacheService.class), new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				// The binder holds a reference to the service, so tests call its methods directly
				// instead of through intents.
				service[0] = ((ServiceBinder<AudioCacheService>) binder).serviceRef.get();
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE);
		HostShadow.await(() -> service[0] != null, 5000);
		return service[0];
	}

	/**
	 * Waits for a SAVED naming this very file, because a SAVED for another file may already be in
	 * the list.
	 */
	private void save(String file) {
		context.startService(new Intent(P + "AudioCache.action.SAVE_CACHE", null, context, AudioCacheService.class).putExtra(P + "extra.FILENAME", file));
		HostShadow.await(() -> last("SAVED") != null && file.equals(last("SAVED").getStringExtra(P + "extra.FILENAME")), 5000);
	}

	@Test
	public void downloadStoresTheFileInTheCacheDirectory() throws Exception {
		final String uri = url("/track.mp3");
		context.startService(command("DOWNLOAD", uri));
		final Intent downloaded = await("DOWNLOADED");
		final AudioCacheService cache = bind();
		// The DOWNLOADED broadcast's TO_PATH must name this file in the cache directory, and the
		// file must hold the served bytes.
		final File file = new File(cache.getCacheDirectory(), "track.mp3");
		assertEquals(file.getPath(), downloaded.getStringExtra(P + "extra.TO_PATH"));
		assertArrayEquals(track, Files.readAllBytes(file.toPath()));
		assertTrue(cache.isItemDownloaded(uri));
		assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(uri).state);
		// The service leaves the foreground once the download has finished.
		assertTrue(shadowOf(cache).isForegroundStopped());
	}

	@Test
	public void downloadWithOverwriteFetchesACachedTrackAgain() throws Exception {
		final String uri = url("/track.mp3");
		context.startService(command("DOWNLOAD", uri));
		final File file = new File(await("DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
		// Replacing the cached bytes lets the check below tell a fresh download apart from a kept
		// old file.
		Files.write(file.toPath(), "old".getBytes());
		// Clearing the list makes await wait for the second DOWNLOADED instead of returning the
		// first.
		broadcasts.clear();
		context.startService(command("DOWNLOAD", uri).putExtra(P + "extra.OVERWRITE", true));
		await("DOWNLOADED");
		assertArrayEquals(track, Files.readAllBytes(file.toPath()));
	}

	@Test
	public void theDownloaderAnswersACancelOrARequestWithoutExtras() {
		final List<String> answers = new ArrayList<>();
		final IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.CANCELLED");
		filter.addAction(P + "FileDownloader.broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				answers.add(intent.getAction().substring(P.length()) + " " + intent.getStringExtra(P + "extra.ERROR_MESSAGE"));
			}
		}, filter);
		// A CANCEL with nothing running should answer CANCELLED with no message; the bare start
		// intent that follows has no action or extras and should answer ERROR with the
		// invalid-parameters text.
		context.startService(new Intent(P + "FileDownloader.action.CANCEL", null, context, FileDownloader.class));
		HostShadow.await(() -> answers.size() == 1, 5000);
		context.startService(new Intent(context, FileDownloader.class));
		HostShadow.await(() -> answers.size() == 2, 5000);
		assertEquals(Arrays.asList("FileDownloader.broadcast.CANCELLED null",
				"FileDownloader.broadcast.ERROR " + context.getString(R.string.error_invalid_parameters)), answers);
	}

	@Test
	public void downloadAndPlayOfACachedTrackSaysAlreadyInCacheAndPlays() {
		final String uri = url("/track.mp3");
		context.startService(command("DOWNLOAD", uri));
		await("DOWNLOADED");
		final List<Intent> played = new ArrayList<>();
		context.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				played.add(intent);
			}
		}, new IntentFilter("test.PLAY"));
		// The service fires this broadcast to start playback; its arrival in played shows that
		// autoplay ran.
		final PendingIntent play = PendingIntent.getBroadcast(context, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
		// Asking again for a cached track must not download it; the service answers
		// ALREADY_IN_CACHE and, with AUTOPLAY set, sends the given intent.
		context.startService(command("DOWNLOAD", uri).putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", play));
		assertEquals(uri, await("ALREADY_IN_CACHE").getStringExtra(P + "extra.FROM_URI"));
		HostShadow.await(() -> played.size() == 1, 5000);
		assertTrue(shadowOf(HostShadow.running(AudioCacheService.class)).isForegroundStopped());
	}

	@Test
	public void cancellingARunningDownloadLeavesNoFile() throws Exception {
		final String uri = url("/slow.mp3");
		context.startService(command("DOWNLOAD", uri));
		final AudioCacheService cache = bind();
		// The path is known before the download ends; the partial file appears once the first KiB
		// arrives and the server stalls.
		final File partial = new File(cache.getItemPath(uri));
		HostShadow.await(partial::exists, 5000);
		cache.cancelDownload(uri);
		// Idling lets the cancel's main-thread work run while the response is still held.
		ShadowLooper.idleMainLooper();
		// Releasing the server lets the download thread go on, see the cancel and remove the
		// partial file.
		release.countDown();
		HostShadow.await(() -> !partial.exists(), 5000);
		// The pause and the further idle let any late result from the download thread arrive, so a
		// stray ERROR would show.
		Thread.sleep(300);
		ShadowLooper.idleMainLooper();
		assertEquals(CacheItem.CacheState.CANCELLED, cache.getCacheItem(uri).state);
		assertNull(last("ERROR"));
	}

	@Test
	public void deleteRemovesTheCachedFile() {
		final String uri = url("/track.mp3");
		context.startService(command("DOWNLOAD", uri));
		final String path = await("DOWNLOADED").getStringExtra(P + "extra.TO_PATH");
		context.startService(command("DELETE", uri));
		assertEquals(path, await("DELETED").getStringExtra(P + "extra.TO_PATH"));
		assertFalse(new File(path).exists());
		assertFalse(HostShadow.running(AudioCacheService.class).isItemDownloaded(uri));
	}

	@Test
	public void theSavedIndexIsLoadedByANewServiceAndAPagesOldIndexMergedIn() {
		final String a = url("/a.mp3"), b = url("/b.mp3");
		final AudioCacheService first = bind();
		// selectFile picks the index file the service works on; one entry goes to the page's file
		// and one to the shared file, and each is saved on its own.
		first.selectFile("Audio562305_cache.dat");
		first.setItemProgress(a, 1000);
		save("Audio562305_cache.dat");
		first.selectFile("audio_cache.dat");
		first.setItemDownloaded(b, true);
		save("audio_cache.dat");
		context.stopService(new Intent(context, AudioCacheService.class));
		AudioCacheService.registerCache("audio_cache.dat", null); // a new process knows no index
		AudioCacheService.registerCache("Audio562305_cache.dat", null);

		final AudioCacheService second = bind();
		// A new instance shows that the entries come back from the saved files and not from the
		// first service's memory.
		assertNotSame(first, second);
		second.selectFile("audio_cache.dat");
		// The merge moves the page file's entries into the shared index and deletes that file; the
		// wait needs the file gone and b still downloaded, and a's progress of 1000 must survive.
		second.mergeAndDelete("Audio562305_cache.dat");
		HostShadow.await(() -> !context.getFileStreamPath("Audio562305_cache.dat").exists() && second.isItemDownloaded(b), 5000);
		assertEquals(1000, second.getCacheItem(a).progress);
	}

	@Test
	public void aServerErrorOrAMissingFileGivesError() throws Exception {
		final String missing = url("/missing.mp3");
		context.startService(command("DOWNLOAD", missing));
		final Intent notFound = await("ERROR");
		// A 404 is reported with its status line and the URL, and the failing URL is also put in
		// FILE.
		assertEquals("HTTP 404 Not Found: " + missing, notFound.getStringExtra(P + "extra.ERROR_MESSAGE"));
		assertEquals(missing, notFound.getStringExtra(P + "extra.FILE"));
		final AudioCacheService cache = bind();
		assertEquals(CacheItem.CacheState.ERROR, cache.getCacheItem(missing).state);

		// the least recently used of 1025 entries is evicted; its file is gone, so deleting it fails
		broadcasts.clear();
		final String uri = url("/track.mp3");
		context.startService(command("DOWNLOAD", uri));
		final String path = await("DOWNLOADED").getStringExtra(P + "extra.TO_PATH");
		Files.delete(new File(path).toPath());
		for (int i = 0; i < 1024; i++) {
			cache.setItemProgress(url("/" + i), 0);
		}
		final Intent error = await("ERROR");
		// The ERROR names the evicted track's URL, and its message is the deletion error formatted
		// with that file's path.
		assertEquals(uri, error.getStringExtra(P + "extra.FILE"));
		assertEquals(context.getString(R.string.unable_to_delete_file, path), error.getStringExtra(P + "extra.ERROR_MESSAGE"));
		// Once evicted, the track is no longer ready in the cache.
		assertFalse(cache.isItemReady(uri));
	}
}
