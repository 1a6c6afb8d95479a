/*
 * Opens Audio562481 from the main screen, checks its title and first row, then taps the second row
 * and waits for a "Playing" state broadcast. The media info provider logs each prepared source,
 * and the last one must be the remote weekend URL. No descriptor transform is set, since only that
 * URL source is compared.
 */
package com.mivorio.dev614087.app1003296;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

/** Audio562481, written from Audio562340: it opens from MainActivity with its own playlist and plays a track. */
@RunWith(RobolectricTestRunner.class)
public class Audio562481Test {
	private static final String WEEKEND = "http://localhost:8765/Audio562481/weekend.mp3";

	@Test
	public void opensWithItsOwnPlaylistAndATapPlaysATrack() throws Exception {
		final List<DataSource> played = new ArrayList<>();
		// Logs every prepared source and reports a 65000 ms track, so the remote URL plays without
		// a real stream.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			played.add(source);
			return new ShadowMediaPlayer.MediaInfo(65000, 0);
		});
		AudioCacheService.registerCache("audio_cache.dat", null); // the index of an earlier test
		final Audio562481 page = App.<Audio562481>open("Audio562481").get();
		final RecyclerView list = (RecyclerView) page.findViewById(R.id.recycler);
		HostShadow.await(() -> list.getChildCount() == 2, 10000);
		assertEquals("Weekend Playlist", page.getActionBar().getTitle());
		final String screen = App.screen(page);
		assertTrue(screen, screen.contains("Weekend Playlist intro") && screen.contains("A weekend track to play or download"));

		final List<String> states = new ArrayList<>();
		final IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app1003296.broadcast.STATE_CHANGED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(page).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				states.add(intent.getStringExtra("com.mivorio.dev614087.app1003296.extra.STATE"));
			}
		}, filter);
		// Row 1 is the remote track, unlike row 0.
		list.getChildAt(1).performClick();
		HostShadow.await(() -> states.contains("Playing"), 5000);
		// The newest source is compared, so sources prepared before the tap don't matter.
		assertEquals(DataSource.toDataSource(WEEKEND), played.get(played.size() - 1));
		// The folder shows the service took over this page's playlist.
		assertEquals("Audio562481/playlist_7", HostShadow.running(AudioService.class).getPlaylist().folder);
	}
}
