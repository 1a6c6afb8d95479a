package com.mivorio.dev614087.app1003296;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/**
 * Audio562340's own paths, on the page as MainActivity opens it: its list built at once from its arrays (an asset
 * track and a live stream on a local server), a tap that plays, the stream's Shoutcast figures, the cache service's bind.
 * The jobs whose path is the same as Audio562305's are tested there.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio562340Test {
	/**
	 * Kept so the cache test can pause, stop and start the same page again after playback.
	 */
	private ActivityController<Audio562340> controller;
	private Audio562340 page;

	@Before
	public void setUp() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(65000, 0));
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		AudioCacheService.registerCache("audio_cache.dat", null); // the index of an earlier test
	}

	/**
	 * Every test calls this first; it waits for the two rows and for the cache service, because
	 * the page's cache calls go through that running service.
	 */
	private void open() throws Exception {
		controller = App.open("Audio562340");
		page = controller.get();
		HostShadow.await(() -> list().getChildCount() == 2 && HostShadow.running(AudioCacheService.class) != null, 10000);
	}

	private RecyclerView list() {
		return (RecyclerView) page.findViewById(R.id.recycler);
	}

	private AudioService player() {
		return HostShadow.running(AudioService.class);
	}

	/**
	 * Waits until the player is playing and also stands at index 0, so checks on the now-playing
	 * title and the row marker see the settled state.
	 */
	private void playFirstTrack() {
		list().getChildAt(0).performClick();
		HostShadow.await(() -> player().isPlaying() && player().getPlaylist().getCurrentIndex() == 0, 5000);
	}

	@Test
	public void opensWithItsTwoTracksAndATapPlaysTheAsset() throws Exception {
		open();
		final String screen = App.screen(page);
		assertTrue(screen, screen.contains("title: Live Streams") && screen.contains("Live Streams intro") && screen.contains("A live radio stream"));
		final Menu menu = new PopupMenu(page, list()).getMenu();
		page.onCreateOptionsMenu(menu);
		assertNull(menu.findItem(R.id.refresh)); // not expandable: nothing to refresh
		playFirstTrack();
		assertEquals("Live Streams intro", ((TextView) page.findViewById(R.id.track_title)).getText().toString());
		assertEquals(View.VISIBLE, list().getChildAt(0).findViewById(R.id.row_state).getVisibility());
	}

	/** Picks "Track info" from the row's context menu and waits for the track-info dialog. */
	private View trackInfo(int row) {
		list().getChildAt(row).performLongClick();
		// The long press shows the row's context menu as the latest dialog; its entries are found
		// by their text in the list adapter.
		final AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		final ListAdapter items = menu.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			if (items.getItem(i).toString().equals("Track info")) {
				shadowOf(menu).clickOnItem(i);
			}
		}
		// Running the main looper's queued work lets the menu's click handler run before the wait
		// for the info dialog starts.
		shadowOf(Looper.getMainLooper()).idle();
		// The context menu is a platform AlertDialog and the track info is a support-library
		// AlertDialog, so waiting for that type tells the two apart.
		HostShadow.await(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog, 10000);
		// Every field that text() reads is looked up under this scroll view.
		return ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
	}

	private static String text(View info, int id) {
		return ((TextView) info.findViewById(id)).getText().toString();
	}

	@Test
	public void trackInfoShowsTheAssetsTagsAndTheLiveStreamsShoutcastFigures() throws Exception {
		// Tags are keyed by the "asset" source that the descriptor transform produces, so the
		// retriever reports this artist for the bundled track.
		ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
		open();
		View info = trackInfo(0);
		assertEquals("Band|A short bundled intro", text(info, R.id.artist_text) + "|" + text(info, R.id.description_text));
		page.removeDialog(2); // Robolectric prepares a managed dialog only when it creates it
		final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0); // the stream's host
		server.createContext("/Audio562340/live/7.html", exchange -> {
			// The body holds comma-separated figures; the assertions below read the first as
			// listeners, the fifth as unique listeners, the sixth as bitrate and the last as the
			// current title.
			final byte[] body = "<html><body>7,1,20,100,5,64,Host - Talk</body></html>".getBytes();
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		// The server stops in finally so the fixed port 8765 is freed even if the dialog never
		// appears.
		try {
			info = trackInfo(1);
		} finally {
			server.stop(0);
		}
		// (?s) lets \s+ span a line break between the stream's own title and the title taken from
		// the status page.
		assertTrue(text(info, R.id.title_text), text(info, R.id.title_text).matches("(?s)Live stream\\s+Host - Talk"));
		final String shoutcast = text(info, R.id.shoutcast_text);
		assertTrue(shoutcast, shoutcast.startsWith("Stream is online") && shoutcast.contains("Listeners: 7 (5 unique)")
				&& shoutcast.contains("Bitrate: 64 kbps"));
		// The live stream has no artist tag, so its artist row is hidden.
		assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
	}

	@Test
	public void theBoundCacheServiceMergesThePagesOldIndexAndLearnsThePlayingTrack() throws Exception {
		final String old = "http://127.0.0.1:8765/Audio562340/show.mp3";
		// Writes a version-1 index under the page's own file name, with one uncached entry whose
		// progress is 42000.
		try (FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput("Audio562340_cache.dat", Context.MODE_PRIVATE)) {
			out.write(("{\"version\":1,\"items\":[{\"key\":\"" + old + "\",\"fileName\":\"\",\"cached\":false,\"state\":\"NONE\",\"progress\":42000}]}").getBytes());
		}
		open();
		final AudioCacheService cache = HostShadow.running(AudioCacheService.class);
		// The service merges that file into its index and then deletes it, so the wait needs both
		// the file gone and the progress of 42000 carried over.
		HostShadow.await(() -> !page.getFileStreamPath("Audio562340_cache.dat").exists() && cache.getCacheItem(old).progress == 42000, 10000);
		playFirstTrack();
		controller.pause().stop().start(); // the page comes back: its refresh task runs on the new connection
		// After the restart, the bound service records the first track, keyed "silence.wav", as
		// PLAYING.
		HostShadow.await(() -> cache.getCacheItem("silence.wav").state == CacheItem.CacheState.PLAYING, 10000);
	}
}
