/*
 * Opens the Audio562337 page through the main screen, checks its title and both playlist rows,
 * then taps the first row and records the player's state broadcasts until one reports "Playing".
 * The media player shadow logs every data source it prepares. The descriptor transform turns every
 * asset descriptor into the source "asset". Together they let the test compare the first prepared
 * source with the bundled asset, and the service's current index with the tapped row.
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

/** Audio562337 as MainActivity opens it; its other jobs take Audio562441's path (Audio562441Test). */
@RunWith(RobolectricTestRunner.class)
public class Audio562337Test {
	@Test
	public void opensWithItsOwnPlaylistAndATapPlaysATrack() throws Exception {
		final List<DataSource> played = new ArrayList<>();
		// Each prepare goes through this provider, which logs the source and reports a 65000 ms
		// track with no preparation delay, so playback starts without real media.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			played.add(source);
			return new ShadowMediaPlayer.MediaInfo(65000, 0);
		});
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		final Audio562337 page = App.<Audio562337>open("Audio562337").get();
		final RecyclerView list = (RecyclerView) page.findViewById(R.id.recycler);
		HostShadow.await(() -> list.getChildCount() == 2, 10000);
		assertEquals("Podcast Picks", page.getActionBar().getTitle());
		final String screen = App.screen(page);
		assertTrue(screen, screen.contains("Podcast Picks intro") && screen.contains("A short bundled intro")
				&& screen.contains("Podcast live") && screen.contains("The live stream of the podcast"));

		final List<String> states = new ArrayList<>();
		// The filter lists the default category, so a state broadcast sent with that category
		// still matches it.
		final IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app1003296.broadcast.STATE_CHANGED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(page).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				states.add(intent.getStringExtra("com.mivorio.dev614087.app1003296.extra.STATE"));
			}
		}, filter);
		// The first row plays from the assets, so the first prepared source must be "asset" and
		// the service's playlist must stand at index 0.
		list.getChildAt(0).performClick();
		HostShadow.await(() -> states.contains("Playing"), 5000);
		assertEquals(DataSource.toDataSource("asset"), played.get(0));
		assertEquals(0, HostShadow.running(AudioService.class).getPlaylist().getCurrentIndex());
	}
}
