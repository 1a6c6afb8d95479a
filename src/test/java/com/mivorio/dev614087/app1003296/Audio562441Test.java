package com.mivorio.dev614087.app1003296;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Audio562441's own paths, on the page as MainActivity opens it: a playlist built at once from its arrays (an asset
 * and a remote .mp3 served on 127.0.0.1:8765), its cache calls (startDownload/download) and a remote file's track info.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio562441Test {
	/**
	 * The URL of row 1, and the cache service's key for it, so isItemDownloaded and getItemPath
	 * take it unchanged.
	 */
	private static final String CLASSIC = "http://localhost:8765/Audio562441/classic.mp3";
	private final List<DataSource> played = new ArrayList<>();
	private HttpServer server;
	private Audio562441 page;
	private AudioService player;

	@Before
	public void openThePage() throws Exception {
		// Marked mounted before the page opens, so its cache service sees usable external storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			played.add(source);
			return new ShadowMediaPlayer.MediaInfo(65000, 0);
		});
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		AudioCacheService.registerCache("audio_cache.dat", null); // the index of an earlier test
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
		server.createContext("/", exchange -> {
			// Every request gets a 200 with a 32 << 10 = 32768-byte body, and saveForOffline
			// compares the saved file's length with that figure.
			exchange.sendResponseHeaders(200, 32 << 10);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(new byte[32 << 10]);
			}
		});
		server.start();
		page = App.<Audio562441>open("Audio562441").get();
		HostShadow.await(() -> list().getChildCount() == 2 && HostShadow.running(AudioCacheService.class) != null, 10000);
		player = HostShadow.running(AudioService.class);
	}

	@After
	public void stopTheServer() {
		server.stop(0);
	}

	private RecyclerView list() {
		return (RecyclerView) page.findViewById(R.id.recycler);
	}

	private String text(int id) {
		return ((TextView) page.findViewById(id)).getText().toString();
	}

	private AudioCacheService cache() {
		return HostShadow.running(AudioCacheService.class);
	}

	/**
	 * Waits for the player captured in setup to be playing the given row.
	 */
	private void playing(int index) {
		HostShadow.await(() -> player.isPlaying() && player.getPlaylist().getCurrentIndex() == index, 5000);
	}

	@Test
	public void opensWithItsPlaylistBuiltAtOnceAndATapPlaysATrack() {
		assertEquals("Classic Tracks", page.getActionBar().getTitle());
		final String screen = App.screen(page);
		assertTrue(screen, screen.contains("Classic Tracks intro") && screen.contains("A classic track to play or download"));
		final Menu menu = new PopupMenu(page, list()).getMenu();
		page.onCreateOptionsMenu(menu);
		assertNull(menu.findItem(R.id.refresh)); // nothing to expand
		list().getChildAt(0).performClick();
		playing(0);
		assertEquals(DataSource.toDataSource("asset"), played.get(0));
		assertEquals("Classic Tracks intro", text(R.id.track_title));
		// The provider's 65000 ms is 65 s, which shows as 1:05.
		assertEquals("1:05", text(R.id.time_total));
		assertEquals(View.VISIBLE, list().getChildAt(0).findViewById(R.id.row_state).getVisibility());
	}

	@Test
	public void downloadAndPlay() {
		// The file is downloaded first and then played from its cache path, so the last prepared
		// source is the local file and not the URL.
		App.contextMenu(page, 1, "Download and play");
		playing(1);
		assertTrue(cache().isItemDownloaded(CLASSIC));
		assertEquals(DataSource.toDataSource(cache().getItemPath(CLASSIC)), played.get(played.size() - 1));
	}

	@Test
	public void saveForOffline() {
		App.contextMenu(page, 1, "Save for offline");
		HostShadow.await(() -> cache().isItemDownloaded(CLASSIC), 10000);
		assertEquals(32 << 10, new File(cache().getItemPath(CLASSIC)).length());
		// Saving for offline only downloads; the player is left stopped.
		assertTrue(player.isStopped());
	}

	@Test
	public void trackInfoShowsTheRemoteFilesTags() {
		// Metadata is registered for the URL with an empty header map; the dialog shows these tags
		// only if the page opens the retriever with an equal source.
		final DataSource source = DataSource.toDataSource(CLASSIC, new HashMap<String, String>());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Orchestra");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Classics");
		App.contextMenu(page, 1, "Track info");
		HostShadow.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog, 10000);
		final View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
		assertEquals("Classic track", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
		assertEquals("Orchestra", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
		assertEquals("Classics", ((TextView) info.findViewById(R.id.album_text)).getText().toString());
		// No year was registered, so the year row is hidden.
		assertEquals(View.GONE, info.findViewById(R.id.year_text).getVisibility());
	}
}
