/*
 * Tests the audio service through its intents while a local receiver records the state and
 * now-playing broadcasts it sends. Setup binds the service, keeps the instance from the binder and
 * hands it a playlist built from the Audio562332 resource arrays. Each later action is a
 * startService that HostShadow delivers on the main looper, so nothing runs until `await` idles
 * the looper. `await` compares the recorded states with an exact sequence and then clears them.
 * Some tests switch to another playlist; one drives repeat and shuffle through the shadow player's
 * completion.
 */
package com.mivorio.dev614087.app1003296;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	/**
	 * Prefix that every action, broadcast and extra name below is built on.
	 */
	private static final String P = "com.mivorio.dev614087.app1003296.";
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * State extras in arrival order; `await` clears this list after each match.
	 */
	private final List<String> states = new ArrayList<>();
	/**
	 * Now-playing texts are never cleared within a test, so assertions see every text since setup.
	 */
	private final List<String> texts = new ArrayList<>();
	private AudioService service;
	private Playlist playlist;

	@Before
	public void bindAndHandOverAPlaylist() {
		// Each data source reports a 1000 ms duration and prepares with no delay, so a track
		// finishes once the looper clock passes 1000 ms.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
		filter.addAction(P + "broadcast.NOW_PLAYING_TEXT_CHANGED");
		// A filter's categories do not make a broadcast without categories fail to match, so the
		// assertion in `onReceive` is what checks that each broadcast carries the default
		// category.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				assertTrue(intent.hasCategory(Intent.CATEGORY_DEFAULT));
				// Any broadcast without a state extra is taken to be a now-playing text change.
				if (intent.hasExtra(P + "extra.STATE"))
					states.add(intent.getStringExtra(P + "extra.STATE"));
				else
					texts.add(intent.getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
			}
		}, filter);
		// HostShadow posts `onServiceConnected` to the main looper, so `service` stays null until
		// the await below idles it.
		context.bindService(new Intent(P + "audio.action.START", null, context, AudioService.class).putExtra(P + "extra.PLAYER_TYPE", 0),
				new ServiceConnection() {
					@Override
					public void onServiceConnected(ComponentName name, IBinder binder) {
						service = (AudioService) ((ServiceBinder) binder).serviceRef.get();
					}

					@Override
					public void onServiceDisconnected(ComponentName name) {
					}
				}, Context.BIND_AUTO_CREATE);
		HostShadow.await(() -> service != null, 5000);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
		builder.name = "Audio562332/playlist_1";
		builder.ownerClassName = MainActivity.class.getName();
		playlist = builder.fromResources(context, R.array.Audio562332_track_files, R.array.Audio562332_track_titles,
				R.array.Audio562332_track_descriptions, R.array.Audio562332_track_types).build();
		// The playlist is given to the service before any test sends an action; track 1 is its
		// last, as the repeat test relies on.
		service.setPlaylist(playlist);
	}

	private void send(String action, int index) {
		context.startService(new Intent(action, null, context, AudioService.class).putExtra(P + "extra.TRACK_INDEX", index));
	}

	/**
	 * The match is on the whole list in order, so a missing, extra or reordered state fails with a
	 * timeout after 5000 ms.
	 */
	private void await(String... expected) {
		HostShadow.await(() -> states.equals(Arrays.asList(expected)), 5000);
		states.clear();
	}

	private void play(int index) {
		send(service.getPlayAction(), index);
		await("Preparing", "Playing");
	}

	/**
	 * 1100 ms moves the clock past the 1000 ms duration set in setup, so the track completes.
	 */
	private void finishTrack() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
	}

	@Test
	public void playsTrack0InTheForeground() {
		// Sends the literal action name rather than the one from `getPlayAction`.
		send("com.mivorio.dev614087.app1003296.audio.action.PLAY", 0);
		await("Preparing", "Playing");
		assertEquals(Arrays.asList(playlist.getItem(0).title), texts);
		assertEquals(0, playlist.getCurrentIndex());
		assertEquals(AudioService.PlaybackState.Playing, playlist.playerState);
		// The content intent points at MainActivity because setup named it as the playlist owner.
		Notification notification = shadowOf(service).getLastForegroundNotification();
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
		assertTrue(open.getBooleanExtra("fromNotification", false));
	}

	@Test
	public void anAutoplayOfAnotherPlaylistLoadsItAndPlaysOn() throws Exception {
		play(0);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
		builder.name = "Audio562305/playlist_0";
		builder.ownerClassName = MainActivity.class.getName();
		Playlist other = builder.fromResources(context, R.array.Audio562305_track_files, R.array.Audio562305_track_titles,
				R.array.Audio562305_track_descriptions, R.array.Audio562305_track_types).build();
		new Playlist.PlaylistStore(other).save(context, "Audio562305_playlist.json");
		Intent load = Audio562305_PlaylistManager.newLoadIntent(context, "Audio562305_playlist.json");
		// A play request that names another playlist's id, its manager prefix and a PendingIntent
		// that loads the saved file.
		context.startService(new Intent(service.getPlayAction(), null, context, AudioService.class).putExtra(P + "extra.TRACK_INDEX", 0)
				.putExtra(P + "extra.PLAYLIST_ID", other.id).putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", Audio562305_PlaylistManager.keyPrefix())
				.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 0, load, PendingIntent.FLAG_IMMUTABLE)));
		// The current playback stops before the loaded playlist prepares and plays.
		await("Stopped", "Preparing", "Playing");
		assertEquals(other.id, service.getPlaylist().id);
		assertFalse(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void pauses() {
		play(0);
		send(service.getPauseAction(), 0);
		await("Paused");
		assertTrue(service.isPaused());
	}

	@Test
	public void resumesWithoutRestarting() {
		play(0);
		send(service.getPauseAction(), 0);
		// Both sends run before the await, so the pause's state comes first; index -1 resumes,
		// with no Preparing step.
		send(service.getPlayAction(), -1);
		await("Paused", "Playing");
	}

	@Test
	public void goesToTheNextAndPreviousTrack() {
		play(0);
		send(service.getNextAction(), 0);
		await("Preparing", "Playing");
		assertEquals(playlist.getItem(1).title, service.getCurrentItem().title);
		send(service.getPreviousAction(), 0);
		await("Preparing", "Playing");
		// The texts accumulate across the steps: titles of tracks 0, 1 and 0.
		assertEquals(Arrays.asList(playlist.getItem(0).title, playlist.getItem(1).title, playlist.getItem(0).title), texts);
	}

	@Test
	public void stops() {
		play(0);
		send(service.getStopAction(), 0);
		await("Stopped");
		// On stop, the broadcast text is empty while `getNowPlayingText` gives the no-track
		// string.
		assertEquals("", texts.get(texts.size() - 1));
		assertEquals(context.getString(R.string.no_track), service.getNowPlayingText());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void repeatAndShuffleDecideWhatFollowsTheLastTrack() {
		// Before any repeat mode is set, finishing the last track ends playback.
		play(1);
		finishTrack();
		await("Stopped");

		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		play(1);
		finishTrack();
		// ALL_TRACKS wraps from the last track to index 0.
		await("Preparing", "Playing");
		assertEquals(0, playlist.getCurrentIndex());

		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		play(1);
		finishTrack();
		await("Preparing", "Playing");
		// ONE_TRACK replays the same index, 1.
		assertEquals(1, playlist.getCurrentIndex());

		// shuffled order [1, 0]: track 1 is no longer the last
		service.setRepeatMode(Playlist.RepeatMode.OFF);
		// The shuffle mode is set before `shuffle()` builds the order used by the steps below.
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		playlist.shuffle();
		play(1);
		finishTrack();
		await("Preparing", "Playing");
		assertEquals(0, playlist.getCurrentIndex());
		// Track 0 is last in the shuffled order, so with repeat off its completion stops playback.
		finishTrack();
		await("Stopped");
	}
}
