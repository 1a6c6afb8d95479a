/*
 * Robolectric tests of Audio562332 opened from MainActivity. Its playlist has two rows: a bundled
 * asset and SESSION, fetched from a local HttpServer. The tests cover a tap to play, download and
 * play, an asset's track info, and the cache sync the page runs each time it returns to the
 * screen. @Before installs the media, metadata and storage shadows before opening the page, then
 * waits for both rows and the cache service.
 */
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Audio562332's own paths, on the page as MainActivity opens it: a playlist built at once from its arrays (an asset
 * and a remote .mp3 served on 127.0.0.1:8765), its download-and-play, an asset's track info and its cache sync.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio562332Test {
	/**
	 * Row 1's URL. The server answers every path alike, so this path needs no handler of its own.
	 */
	private static final String SESSION = "http://localhost:8765/Audio562332/session.mp3";
	private final List<DataSource> played = new ArrayList<>();
	private HttpServer server;
	private ActivityController<Audio562332> controller;
	private Audio562332 page;
	private AudioService player;

	@Before
	public void openThePage() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Records each source played and reports 65000 ms, which shows as 1:05.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			played.add(source);
			return new ShadowMediaPlayer.MediaInfo(65000, 0);
		});
		// Maps every file-descriptor source to "asset", so the bundled row can be compared with
		// DataSource.toDataSource("asset") and given metadata under that key.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		AudioCacheService.registerCache("audio_cache.dat", null); // the index of an earlier test
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
		server.createContext("/", exchange -> {
			// The declared length matches the 16384 zero bytes written, so each download completes
			// in one response.
			exchange.sendResponseHeaders(200, 16 << 10);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(new byte[16 << 10]);
			}
		});
		server.start();
		controller = App.open("Audio562332");
		page = controller.get();
		// Waits for both rows to be laid out and the cache service to run, because the tests use
		// getChildAt and cache() right away.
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

	private String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private AudioCacheService cache() {
		return HostShadow.running(AudioCacheService.class);
	}

	private void playing(int index) {
		HostShadow.await(() -> player.isPlaying() && player.getPlaylist().getCurrentIndex() == index, 5000);
	}

	/** The page leaves the screen and comes back: it binds the cache again and syncs the list with it. */
	private void comeBack() {
		// Drives the activity off the screen and back through its life-cycle calls. The sync runs
		// when the page binds the cache again on return.
		controller.pause().stop().restart().resume();
	}

	@Test
	public void opensWithItsPlaylistBuiltAtOnceAndATapPlaysATrack() {
		assertEquals("Evening Sessions", page.getActionBar().getTitle());
		final String screen = App.screen(page);
		assertTrue(screen, screen.contains("Evening Sessions intro") && screen.contains("A recorded evening session"));
		// The PopupMenu only supplies an empty Menu to fill, so the test can inspect which items
		// the page adds.
		final Menu menu = new PopupMenu(page, list()).getMenu();
		page.onCreateOptionsMenu(menu);
		assertNull(menu.findItem(R.id.refresh)); // nothing to expand
		list().getChildAt(0).performClick();
		playing(0);
		assertEquals(DataSource.toDataSource("asset"), played.get(0));
		assertEquals("Evening Sessions intro", text(page.getWindow().getDecorView(), R.id.track_title));
		assertEquals("1:05", text(page.getWindow().getDecorView(), R.id.time_total));
		assertEquals(View.VISIBLE, list().getChildAt(0).findViewById(R.id.row_state).getVisibility());
	}

	@Test
	public void downloadAndPlay() {
		App.contextMenu(page, 1, "Download and play");
		playing(1);
		assertTrue(cache().isItemDownloaded(SESSION));
		assertEquals(DataSource.toDataSource(cache().getItemPath(SESSION)), played.get(played.size() - 1));
	}

	@Test
	public void trackInfoShowsTheAssetsTags() {
		ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Quartet");
		ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Evenings");
		App.contextMenu(page, 0, "Track info");
		HostShadow.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog, 10000);
		final View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
		assertEquals("Evening Sessions intro", text(info, R.id.title_text));
		assertEquals("Quartet", text(info, R.id.artist_text));
		assertEquals("Evenings", text(info, R.id.album_text));
		// No year tag was added, so the year field is hidden.
		assertEquals(View.GONE, info.findViewById(R.id.year_text).getVisibility());
		assertEquals("A short bundled intro", text(info, R.id.description_text));
	}

	@Test
	public void theCacheSyncKeepsADownloadWhoseFileIsThereAndDropsOneWhoseFileIsGone() {
		// Downloads SESSION fully before the sync is tested.
		App.contextMenu(page, 1, "Save for offline");
		HostShadow.await(() -> cache().isItemDownloaded(SESSION), 10000);
		final File file = new File(cache().getItemPath(SESSION));
		cache().setItemDownloaded(SESSION, false); // still DOWNLOADED: the sync looks for its file
		comeBack();
		// The file is still there, so the sync marks the item downloaded again.
		HostShadow.await(() -> cache().isItemDownloaded(SESSION), 10000);
		// With the file deleted, the next return must drop the item from the downloaded set.
		assertTrue(file.delete());
		comeBack();
		HostShadow.await(() -> !cache().isItemDownloaded(SESSION), 10000);
	}
}
