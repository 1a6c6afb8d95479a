/*
 * Tests three background info tasks against a local HTTP server and Robolectric's
 * metadata-retriever shadow. ShoutcastInfoTask parses a status line from a page or reports an
 * error code. AssetInfoTask reads tags from a slice of a file, and RemoteInfoTask reads them from
 * a URL. Each result arrives through a callback, and HostShadow.await runs the main looper until
 * the callback has stored it.
 */
package com.mivorio.dev614087.app1003296;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class InfoTasksTest {
	private HttpServer server;
	private String base;

	/** Records what a ShoutcastInfoTask reports. */
	static final class Listener implements PlaybackItemDownloader.DownloadListener2 {
		/**
		 * Set on success and also after an error, when the tests expect `PlaybackItem.empty()`
		 * here.
		 */
		PlaybackItem item;
		String errorUrl;
		int code;

		@Override
		public void onLoadFinished(PlaybackItem item) {
			this.item = item;
		}

		@Override
		public void onLoadError(String url, int resultCode) {
			errorUrl = url;
			code = resultCode;
		}
	}

	@Before
	public void serve() throws Exception {
		// Port 0 lets the system choose a free port; `base` is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// Only /live/7.html carries the comma-separated status line; any other path returns a
			// page without it, which the error test uses as a garbled reply.
			final byte[] body = (exchange.getRequestURI().getPath().equals("/live/7.html")
					? "<html><body>3,1,10,100,2,128,Band - Song, Live</body></html>" : "<html><body>ICY 200 OK</body></html>").getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stop() {
		server.stop(0);
	}

	private static Listener shoutcast(String url) {
		final Listener listener = new Listener();
		new ShoutcastInfoTask(listener).execute(url);
		// Waits for `item`, not `errorUrl`, which also covers error cases because the task
		// delivers an empty item for them.
		HostShadow.await(() -> listener.item != null, 10000);
		return listener;
	}

	@Test
	public void shoutcastStatusPageGivesTheStreamStatus() {
		// The request names /live/, so the numbers can only come from the task fetching
		// /live/7.html. The first six fields map in order to 3, 1, 10, 100, 2 and 128; the rest,
		// commas included, is the title.
		final PlaybackItem item = shoutcast(base + "/live/").item;
		assertEquals("3 1 10 100 2 128", item.currentListeners + " " + item.streamStatus + " " + item.peakListeners + " "
				+ item.maxListeners + " " + item.uniqueListeners + " " + item.bitrate);
		assertEquals("Band - Song, Live", item.getTitle());
	}

	@Test
	public void shoutcastErrorsGiveTheirCodeAndTheUrlAsGiven() throws Exception {
		final int closedPort;
		// Binds a free port and closes it at once, so connections to that port are refused.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			closedPort = socket.getLocalPort();
		}
		final String[] urls = {base + "/garbled", "http://127.0.0.1:" + closedPort + "/live", "nonsense:/x"};
		for (int i = 0; i < urls.length; i++) {
			final Listener listener = shoutcast(urls[i]);
			// The three failures give codes -1, -2 and -3 in order: a page without the status
			// line, a refused connection and an unusable URL. Each is reported with the URL
			// exactly as given.
			assertEquals(urls[i] + " -" + (i + 1), listener.errorUrl + " " + listener.code);
			assertSame(PlaybackItem.empty(), listener.item);
		}
	}

	private static TrackInfo await(final TrackInfo[] result) {
		HostShadow.await(() -> result[0] != null, 10000);
		return result[0];
	}

	@Test
	public void assetInfoTaskReadsTheTagsOfTheAssetSlice() throws Exception {
		final File file = File.createTempFile("track", ".mp3");
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(new byte[64]);
		}
		// A 64-byte file is opened as a 32-byte slice starting at offset 16.
		final AssetFileDescriptor fd = new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 16, 32);
		// Tags are registered for a data source with the same descriptor, offset and length, so
		// the task finds them only if it reads that exact slice.
		final DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), 16, 32);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, "Various");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		final TrackInfo[] result = new TrackInfo[1];
		new AssetInfoTask(info -> result[0] = info).execute(fd);
		final TrackInfo info = await(result);
		// The artist wins over the album artist when both are present.
		assertEquals("Band|Album|1999", info.artist + "|" + info.album + "|" + info.year);
	}

	@Test
	public void remoteInfoTaskFallsBackToTheAlbumArtist() {
		final String url = base + "/track.mp3";
		final DataSource source = DataSource.toDataSource(url, new HashMap<String, String>());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, "Various");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
		final TrackInfo[] result = new TrackInfo[1];
		new RemoteInfoTask(info -> result[0] = info).execute(url);
		final TrackInfo info = await(result);
		// With no artist tag, the album artist is used. The missing year comes back as an empty
		// string, since a null would print as "null".
		assertEquals("Various|Album|", info.artist + "|" + info.album + "|" + info.year);
	}
}
