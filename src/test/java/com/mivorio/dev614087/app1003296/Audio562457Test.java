/*
 * Opens Audio562457 from the main screen, waits for its adapter and both rows, then checks the
 * title and the texts of the first row. It taps row 0 and listens for the player's state
 * broadcasts until one reports "Playing". The running service's playlist folder then shows which
 * playlist the page handed over.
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

/** Audio562457 (written from Audio562305): opens from MainActivity with its own playlist and plays a track. */
@RunWith(RobolectricTestRunner.class)
public class Audio562457Test {
	@Test
	public void opensWithItsOwnPlaylistAndPlaysATappedTrack() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(65000, 0));
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		final Audio562457 page = App.<Audio562457>open("Audio562457").get();
		final RecyclerView list = (RecyclerView) page.findViewById(R.id.recycler);
		HostShadow.await(() -> list.getAdapter() != null && list.getChildCount() == 2, 10000);
		assertEquals("Acoustic Corner", page.getActionBar().getTitle());
		final String screen = App.screen(page);
		assertTrue(screen, screen.contains("Acoustic Corner intro") && screen.contains("An acoustic set to play or download"));
		final List<String> states = new ArrayList<>();
		final IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app1003296.broadcast.STATE_CHANGED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(page).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				states.add(intent.getStringExtra("com.mivorio.dev614087.app1003296.extra.STATE"));
			}
		}, filter);
		// The tap starts playback through the service, which announces each state change by a
		// local broadcast that the receiver above collects.
		list.getChildAt(0).performClick();
		HostShadow.await(() -> states.contains("Playing"), 5000);
		assertTrue(states.toString(), states.contains("Playing"));
		// The folder names this page's own playlist, which proves the service plays this list and
		// not the one of another page.
		assertEquals("Audio562457/playlist_5", HostShadow.running(AudioService.class).getPlaylist().folder);
	}
}
