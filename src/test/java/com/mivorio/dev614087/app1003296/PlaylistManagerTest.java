/*
 * Drives Audio562305_PlaylistManager through start intents and records every local broadcast it
 * sends. Expand fetches the playlist's remote entries from a local media server and saves the
 * result as JSON in the files directory; load reads that file back subject to a maximum age. Each
 * step clears the record, starts the service and waits for one named broadcast. Results are read
 * from the manager's static cached playlist, which tests set or clear between steps. The tests
 * cover the round trip, a fetch that fails, the age check, and a missing or corrupt file.
 */
package com.mivorio.dev614087.app1003296;

import static org.junit.Assert.assertEquals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The eight PlaylistManagers differ only in names: Audio562305's stands for them, driven through its own intents. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Actions and broadcasts of this manager carry its own prefix, while extras use the shared
	 * EXTRA prefix.
	 */
	private static final String PREFIX = "com.mivorio.dev614087.app1003296.Audio562305.PlaylistManager.";
	private static final String EXTRA = "com.mivorio.dev614087.app1003296.PlaylistManager.extra.";
	private static final String FILE = "Audio562305_playlist.json";
	private final Context context = RuntimeEnvironment.getApplication();
	private final List<Intent> received = new ArrayList<>();

	@Before
	public void listen() {
		final IntentFilter filter = new IntentFilter();
		for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" }) {
			filter.addAction(PREFIX + "broadcast." + name);
		}
		// A filter's categories do not reject broadcasts without categories, so this does not
		// require the category to be present.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				received.add(intent);
			}
		}, filter);
	}

	/** Starts the manager with the intent and waits for the named broadcast. */
	private Intent send(Intent intent, final String broadcast) {
		// Clearing first keeps `find` from matching a broadcast of the same name left over from an
		// earlier step.
		received.clear();
		context.startService(intent);
		HostShadow.await(() -> find(broadcast) != null, 10000);
		return find(broadcast);
	}

	/**
	 * Returns the first recorded broadcast with the name, or null.
	 */
	private Intent find(String broadcast) {
		for (Intent intent : received) {
			if (intent.getAction().equals(PREFIX + "broadcast." + broadcast)) {
				return intent;
			}
		}
		return null;
	}

	private Intent load(long maxAgeMillis, String broadcast) {
		// The maximum age is in milliseconds: 86400000 is 24 × 60 × 60 × 1000, one day. A file two
		// days old passes with 0, so 0 turns the check off.
		return send(Audio562305_PlaylistManager.newLoadIntent(context, FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis), broadcast);
	}

	/** What the page does to expand its playlist (Audio562305.expandPlaylist). */
	private Playlist expand(String broadcast) {
		final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
		builder.name = "Audio562305/playlist_0";
		builder.ownerClassName = "com.mivorio.dev614087.app1003296.Audio562305";
		// The cached playlist has the page's name and owner but no items; expand fills it from the
		// resource arrays.
		Audio562305_PlaylistManager.setCachedPlaylist(builder.build());
		final Intent intent = new Intent(PREFIX + "action.EXPAND", null, context, Audio562305_PlaylistManager.class)
				.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio562305_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio562305_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio562305_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio562305_track_types)
				.putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		send(intent, broadcast);
		return Audio562305_PlaylistManager.getCachedPlaylist();
	}

	/**
	 * One line per item, as "uri type title".
	 */
	private static String uris(Playlist playlist) {
		final StringBuilder text = new StringBuilder();
		for (int i = 0; i < playlist.size(); i++) {
			text.append(playlist.getItem(i).uri).append(' ').append(playlist.getItem(i).type).append(' ').append(playlist.getItem(i).title).append('\n');
		}
		return text.toString();
	}

	/** The local media server: serves src/test/resources/media on 127.0.0.1:8765. */
	private static HttpServer mediaServer() throws Exception {
		// The port is fixed because the expected item URLs name localhost:8765.
		final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
		server.createContext("/", exchange -> {
			// A request path maps to /media plus that path on the test classpath; an absent
			// resource gives 404 with no body, since -1 declares none.
			try (InputStream in = PlaylistManagerTest.class.getResourceAsStream("/media" + exchange.getRequestURI().getPath())) {
				final byte[] body = in == null ? new byte[0] : readAll(in);
				exchange.sendResponseHeaders(in == null ? 404 : 200, body.length == 0 ? -1 : body.length);
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		server.start();
		return server;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1; ) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	@Test
	public void expandFetchesTheM3uSavesItAndLoadReadsItBack() throws Exception {
		final HttpServer server = mediaServer();
		final Playlist expanded;
		try {
			expanded = expand("PLAYLIST_SAVED");
		} finally {
			// Stopping in finally frees the fixed port even when expand times out.
			server.stop(0);
		}
		// The asset needs no fetch; the two http items come from the fetched playlist, and the
		// next test shows they are missing when no server runs.
		final String tracks = "silence.wav ASSET Morning Radio intro\n"
				+ "http://localhost:8765/Audio562305/live STREAM Morning Radio live\n"
				+ "http://localhost:8765/Audio562305/news.mp3 FILE Morning news\n";
		assertEquals(tracks, uris(expanded));
		// The expanded broadcast carries the id of the playlist now cached.
		assertEquals(expanded.id, find("PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals("Audio562305/playlist_0", expanded.folder);
		final JSONObject json = new JSONObject(new String(Files.readAllBytes(new File(context.getFilesDir(), FILE).toPath()), "UTF-8"));
		// The saved JSON holds all three items under "items".
		assertEquals(3, json.getJSONArray("items").length());

		// Clearing the cache makes load read the saved file.
		Audio562305_PlaylistManager.setCachedPlaylist(null);
		final Intent loaded = load(86400000L, "PLAYLIST_LOADED");
		assertEquals(expanded.id, loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals(tracks, uris(Audio562305_PlaylistManager.getCachedPlaylist()));
		// A file read within its maximum age reports FRESH.
		assertEquals(PlaylistStatus.FRESH, Audio562305_PlaylistManager.getStatus(RuntimeEnvironment.getApplication()));
	}

	@Test
	public void aPlaylistThatCannotBeFetchedIsDroppedAndTheRestKept() {
		// No server listens on 8765 here, so each fetch fails and only the asset remains.
		assertEquals("silence.wav ASSET Morning Radio intro\n", uris(expand("PLAYLIST_SAVED")));
		// the incomplete playlist is saved as stale: the next visit fetches it again
		assertEquals("STALE", load(86400000L, "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void aFileOlderThanMaxAgeIsStaleWhileNoMaxAgeLoadsIt() throws Exception {
		final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context).fromResources(context, R.array.Audio562340_track_files,
				R.array.Audio562340_track_titles, R.array.Audio562340_track_descriptions, R.array.Audio562340_track_types);
		final Playlist.PlaylistStore store = new Playlist.PlaylistStore(builder.build());
		// Two days old against a one-day maximum age: the first load reports STALE, and a load
		// with 0 reads it anyway.
		store.timestamp = System.currentTimeMillis() - 2 * 86400000L;
		store.save(context, FILE);

		assertEquals("STALE", load(86400000L, "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
		load(0L, "PLAYLIST_LOADED");
		// Any valid saved playlist loads under FILE, here the two tracks from the Audio562340
		// arrays.
		assertEquals(2, Audio562305_PlaylistManager.getCachedPlaylist().size());
	}

	@Test
	public void aMissingOrCorruptFileIsNotLoaded() throws Exception {
		// No file has been written yet, so load reports NOT_FOUND.
		assertEquals("NOT_FOUND", load(0L, "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
		// A truncated object, and a valid object without "items", both report ERROR_LOADING.
		for (String corrupt : new String[] { "{\"id\":", "{\"id\":\"x\",\"timestamp\":1}" }) {
			try (FileOutputStream out = context.openFileOutput(FILE, Context.MODE_PRIVATE)) {
				out.write(corrupt.getBytes("UTF-8"));
			}
			// The corrupt text is the assertion message, so a failure names its case.
			assertEquals(corrupt, "ERROR_LOADING", load(0L, "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
		}
	}
}
