/*
 * Checks Audio562473 as opened from the main screen. Before each test, setup records every
 * prepared source and maps asset descriptors to "asset". The first test confirms the title, both
 * rows, the "Playing" broadcast, the playlist folder, the index and the now-playing title after a
 * tap on row 0. The second test starts the page with AutoPlayTrack set to 0 and switches to row 1.
 * It then recreates the page and expects the playlist to stay at index 1, so the auto-play must
 * not fire again in the new instance.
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
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

/**
 * Audio562473, written from Audio562340: it opens from MainActivity with its own title and playlist and plays a track.
 * Its other jobs take Audio562340's path and are tested there.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio562473Test {
	/**
	 * Package prefix for the broadcast action and the state extra.
	 */
	private static final String P = "com.mivorio.dev614087.app1003296.";

	private final List<DataSource> played = new ArrayList<>();

	@Before
	public void player() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			played.add(source);
			return new ShadowMediaPlayer.MediaInfo(65000, 0);
		});
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		AudioCacheService.registerCache("audio_cache.dat", null); // the index of an earlier test
	}

	@Test
	public void opensWithItsOwnPlaylistAndATapPlaysTheAsset() throws Exception {
		final Audio562473 page = App.<Audio562473>open("Audio562473").get();
		final RecyclerView list = (RecyclerView) page.findViewById(R.id.recycler);
		HostShadow.await(() -> list.getChildCount() == 2 && HostShadow.running(AudioCacheService.class) != null, 10000);
		final String screen = App.screen(page);
		assertTrue(screen, screen.contains("title: Night Mix") && screen.contains("Night Mix intro") && screen.contains("A short bundled intro")
				&& screen.contains("Night mix live") && screen.contains("The night mix live stream"));
		final List<String> states = new ArrayList<>();
		final IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(page).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				states.add(intent.getStringExtra(P + "extra.STATE"));
			}
		}, filter);
		list.getChildAt(0).performClick();
		HostShadow.await(() -> states.contains("Playing"), 5000);
		final AudioService player = HostShadow.running(AudioService.class);
		assertEquals("Audio562473/playlist_6", player.getPlaylist().folder);
		assertEquals(0, player.getPlaylist().getCurrentIndex());
		assertEquals(DataSource.toDataSource("asset"), played.get(0));
		assertEquals("Night Mix intro", ((TextView) page.findViewById(R.id.track_title)).getText().toString());
	}

	@Test
	public void anAutoPlayTrackPlaysOnceAndNotAgainAfterARotation() {
		// The intent that a tap on the main screen would send, plus an extra asking the page to
		// play track 0 as soon as it opens.
		final Intent intent = App.tap(App.start().get(), "Audio562473").putExtra("AutoPlayTrack", 0);
		// The page is built from that intent directly, so the extra reaches its first creation.
		final ActivityController<Audio562473> page = Robolectric.buildActivity(Audio562473.class, intent).setup();
		HostShadow.await(() -> HostShadow.running(AudioService.class) != null && HostShadow.running(AudioService.class).isPlaying(), 10000);
		final AudioService player = HostShadow.running(AudioService.class);
		final RecyclerView list = (RecyclerView) page.get().findViewById(R.id.recycler);
		HostShadow.await(() -> list.getChildCount() == 2, 5000);
		list.getChildAt(1).performClick();
		HostShadow.await(() -> player.isPlaying() && player.getPlaylist().getCurrentIndex() == 1, 5000);
		// Recreating hands the saved state to a new instance; if that instance started track 0
		// again, the index would fall back to 0.
		page.recreate();
		// Running the queued main-thread work gives any auto-play in the new instance the chance
		// to happen before the check.
		ShadowLooper.idleMainLooper();
		assertEquals(1, player.getPlaylist().getCurrentIndex());
	}
}
