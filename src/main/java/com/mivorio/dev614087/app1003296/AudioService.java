/*
 * Plays a Playlist's tracks, one MediaPlayer at a time, and drives everything from start intents:
 * play, pause, stop, next and previous. A play that names a playlist other than the held one waits
 * until a playlist manager has loaded it; the static onPlaylistLoaded then finds the service
 * through instance. start builds a new player for the playlist's current item and prepares it
 * asynchronously, and onPrepared, onCompletion and onError carry playback on from there. Every
 * state change passes through setState, which mirrors it into the playlist, broadcasts it and
 * moves the service into or out of the foreground.
 */
package com.mivorio.dev614087.app1003296;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the current playlist with a MediaPlayer, runs in the foreground while not stopped and reports its state
 * through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener {
	public enum PlaybackState { Stopped, Preparing, Playing, Paused }

	private static final String PREFIX = "com.mivorio.dev614087.app1003296.";
	private static final String CHANNEL = "audio_player";

	/**
	 * Set in onCreate; onDestroy clears it only if it still points to this object. The static
	 * callback reads it on the main thread.
	 */
	private static AudioService instance;

	/** Automatic retries after a playback error; the pages reset it after each command. */
	public int retryCount;
	private volatile Playlist playlist;
	private MediaPlayer player;
	private AudioItem currentItem;
	private PlaybackState state = PlaybackState.Stopped;
	/**
	 * When on, a retry after an error seeks back to resumePosition once the new player is
	 * prepared.
	 */
	private boolean autoResume;
	private int resumePosition;
	/**
	 * A non-null pendingId means an autoplay is waiting and loadReceiver is registered;
	 * clearPending relies on this to unregister exactly once.
	 */
	private String pendingId;
	private String pendingTitle;
	private int pendingIndex;
	private LocalBroadcastManager broadcastManager;

	// The playlist manager could not load the playlist an autoplay waits for
	private final BroadcastReceiver loadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// clearPending runs first, so the wait ends and the receiver is unregistered before
			// the error goes out.
			clearPending();
			broadcastError(getString(R.string.unable_to_play));
		}
	};

	/** Called on a playlist manager's worker thread. */
	static void onPlaylistLoaded(final Playlist loaded) {
		// Posting to the main looper runs the check and the playback on the same thread as the
		// service's other state changes.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				AudioService service = instance;
				// A load of another playlist, or one that arrives after the wait was cleared, is
				// ignored.
				if (service != null && service.pendingId != null && service.pendingId.equals(loaded.id)) {
					int index = service.pendingIndex;
					service.clearPending();
					service.setPlaylist(loaded);
					service.play(index);
				}
			}
		});
	}

	/** Called on a playlist manager's worker thread with the expanded playlist; the page hands it over. */
	static void onPlaylistExpanded(Playlist expanded) {
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		broadcastManager = LocalBroadcastManager.getInstance(this);
		// Notification channels exist only from Android O; earlier versions need none.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(CHANNEL,
					getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
			((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
	}

	@Override
	public void onDestroy() {
		clearPending();
		release();
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (getPlayAction().equals(action)) {
			int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1);
			String id = intent.getStringExtra(PREFIX + "extra.PLAYLIST_ID");
			// An id that differs from the held playlist starts an autoplay. With no id, or the
			// same id, the held playlist plays; for example, index -1 resumes a pause.
			if (id != null && (playlist == null || !id.equals(playlist.id))) {
				autoplay(intent, id, index);
			}
			else {
				play(index);
			}
		}
		else if (getPauseAction().equals(action)) {
			// Pause acts only while Playing; in Preparing it is ignored.
			if (state == PlaybackState.Playing) {
				player.pause();
				setState(PlaybackState.Paused);
			}
		}
		else if (getStopAction().equals(action)) {
			stop();
		}
		else if (getNextAction().equals(action)) {
			// Next and previous start the new current item only when the playlist actually moved.
			if (playlist.next(Playlist.AdvanceReason.MANUAL))
				start();
		}
		else if (getPreviousAction().equals(action)) {
			if (playlist.previous())
				start();
		}
		// START_NOT_STICKY: a killed service is not restarted with a null intent.
		return START_NOT_STICKY;
	}

	// Waits for the playlist manager to load the playlist the intent names, then plays the track
	private void autoplay(Intent intent, String id, int index) {
		// Any earlier wait is dropped first, so only one receiver registration exists at a time.
		clearPending();
		pendingId = id;
		pendingIndex = index;
		pendingTitle = intent.getStringExtra(PREFIX + "extra.TITLE");
		// getNowPlayingText prefers pendingTitle, so the waiting playlist's title is shown at
		// once.
		broadcastText();
		String prefix = intent.getStringExtra(PREFIX + "extra.PLAYLIST_MANAGER_PREFIX");
		IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(prefix + "broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// The receiver is registered before the load is requested, so an early failure broadcast
		// is not missed.
		broadcastManager.registerReceiver(loadReceiver, filter);
		try {
			((PendingIntent) intent.getParcelableExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT")).send();
		} catch (PendingIntent.CanceledException e) {
			// A cancelled load intent counts as a failed load: the wait is cleared and the error
			// broadcast.
			loadReceiver.onReceive(this, intent);
		}
	}

	private void clearPending() {
		if (pendingId != null) {
			broadcastManager.unregisterReceiver(loadReceiver);
			pendingId = null;
			pendingTitle = null;
		}
	}

	private void play(int index) {
		// Without a playlist nothing plays; an autoplay comes back here through onPlaylistLoaded.
		if (playlist == null)
			return;
		// Index -1 resumes a pause; otherwise it plays the current index if valid, else the first
		// track. For example, stopped with current index 3 of 5 tracks, it plays track 3.
		if (index == -1) {
			if (state == PlaybackState.Paused) {
				resume();
				return;
			}
			index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
		}
		if (!playlist.isValidIndex(index))
			return;
		playlist.setCurrentIndex(index);
		// Picking the paused track again resumes instead of restarting; areSame compares uris
		// only.
		if (state == PlaybackState.Paused && AudioItem.areSame(playlist.getItem(index), currentItem))
			resume();
		else
			start();
	}

	private void resume() {
		player.start();
		setState(PlaybackState.Playing);
	}

	// Plays the playlist's current item from its start
	private void start() {
		// Each track gets a new MediaPlayer; the old one is released first.
		release();
		currentItem = playlist.getCurrentItem();
		// currentItem is set before setState, so the notification built there already names the
		// new track.
		setState(PlaybackState.Preparing);
		broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
		broadcastText();
		player = new MediaPlayer();
		// The partial wake lock keeps the CPU running while playing with the screen off.
		player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (currentItem.isAsset()) {
				String folder = playlist.folder;
				// Asset uris are relative to the playlist folder, and an empty folder means the
				// assets root; folder music and uri a.mp3 open music/a.mp3.
				AssetFileDescriptor afd = getAssets().openFd(folder.isEmpty() ? currentItem.uri : folder + "/" + currentItem.uri);
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				afd.close();
			}
			else {
				AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat"); // the shared offline index: a downloaded copy plays from its file
				// With no registered cache, or an item not yet downloaded, the player streams from
				// the uri itself.
				player.setDataSource(cache != null && cache.isDownloaded(currentItem.uri) ? cache.getPath(currentItem.uri) : currentItem.uri);
			}
			player.prepareAsync();
		} catch (IOException e) {
			// A failure while setting the source goes through the same retry path as a player
			// error; since the state is Preparing, the retry starts at 0.
			onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		}
	}

	private void release() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void stop() {
		stopPlayback();
		// stopSelf ends the service too, while stopPlayback alone keeps it alive for the next
		// playlist.
		stopSelf();
	}

	// Ends playback; the service itself goes on
	private void stopPlayback() {
		release();
		currentItem = null;
		setState(PlaybackState.Stopped);
		broadcastText();
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// The position is cleared even when no seek happens, so the next track starts at zero.
		if (autoResume && resumePosition > 0)
			mp.seekTo(resumePosition);
		resumePosition = 0;
		mp.start();
		setState(PlaybackState.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// ONE_TRACK replays the same item without advancing. Otherwise the playlist decides
		// whether a next track exists, and at the end the service stops.
		if (playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK || playlist.next(Playlist.AdvanceReason.AUTOMATIC))
			start();
		else
			stop();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// One automatic retry per reset of retryCount. At 0 it becomes 1 and the track restarts,
		// at the failure position if it was prepared; a further error stops playback and reports
		// it.
		if (retryCount < 1) {
			retryCount++;
			resumePosition = isPrepared() ? mp.getCurrentPosition() : 0;
			start();
		}
		else {
			stop();
			broadcastError(getString(R.string.unable_to_play));
		}
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null)
			playlist.playerState = newState;
		Intent intent = new Intent(PREFIX + "broadcast.STATE_CHANGED");
		intent.putExtra(PREFIX + "extra.STATE", newState.name());
		intent.putExtra(PREFIX + "extra.PLAYER_TYPE", 0);
		broadcast(intent);
		// Stopped leaves the foreground and removes the notification; every other state re-posts
		// it, which refreshes its title.
		if (newState == PlaybackState.Stopped)
			stopForeground(true);
		else
			startForeground(R.id.audio_service_notification, buildNotification());
	}

	private Notification buildNotification() {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL)
				.setSmallIcon(android.R.drawable.ic_media_play).setContentTitle(getNowPlayingText())
				.setCategory(NotificationCompat.CATEGORY_SERVICE).setOngoing(true).setShowWhen(false);
		try {
			// Tapping the notification brings the playlist's owner activity to the front without
			// stacking a new copy. An unknown class name leaves the notification without a tap
			// action.
			Intent intent = new Intent(this, Class.forName(playlist.ownerClassName));
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra("fromNotification", true);
			builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
		} catch (ClassNotFoundException e) {
		}
		return builder.build();
	}

	private void broadcast(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastText() {
		Intent intent = new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED");
		// The text is empty when nothing plays and nothing is waiting.
		intent.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", currentItem == null && pendingTitle == null ? "" : getNowPlayingText());
		broadcast(intent);
	}

	private void broadcastError(String message) {
		Intent intent = new Intent(PREFIX + "broadcast.ERROR");
		intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", message);
		broadcast(intent);
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/** Hands over a playlist; a different one that is playing is stopped first, the same one keeps playing. */
	public void setPlaylist(Playlist newPlaylist) {
		// When stopped, or for the same playlist, only the reference is swapped.
		if (playlist != null && !playlist.isSamePlaylist(newPlaylist) && state != PlaybackState.Stopped)
			stopPlayback(); // not stop(): an autoplay starts the new playlist next, in this service
		playlist = newPlaylist;
		// The new playlist is given the present state so its mirror starts in step.
		if (newPlaylist != null)
			newPlaylist.playerState = state;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public PlaybackState getState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	public boolean isPrepared() {
		// Only Playing and Paused have a prepared player, so position and duration return -1 in
		// any other state.
		return state == PlaybackState.Playing || state == PlaybackState.Paused;
	}

	/** The current source is a network URL. */
	public boolean isStreaming() {
		return currentItem != null && AudioItem.isHttp(currentItem.uri);
	}

	public int getCurrentPosition() {
		return isPrepared() ? player.getCurrentPosition() : -1;
	}

	public int getDuration() {
		return isPrepared() ? player.getDuration() : -1;
	}

	public void seekTo(int ms) {
		if (isPrepared()) {
			// The broadcast carries the requested position, not one read back from the player.
			player.seekTo(ms);
			Intent intent = new Intent(PREFIX + "broadcast.POSITION_CHANGED");
			intent.putExtra(PREFIX + "extra.SEEK_POSITION", ms);
			broadcast(intent);
		}
	}

	public String getNowPlayingText() {
		if (pendingTitle != null)
			return pendingTitle;
		if (currentItem == null)
			return getString(R.string.no_track);
		// An untitled track shows its uri.
		return currentItem.title.isEmpty() ? currentItem.uri : currentItem.title;
	}

	public Playlist.RepeatMode getRepeatMode() {
		// Without a playlist, repeat reads as OFF and shuffle as SEQUENTIAL, and setRepeatMode is
		// dropped.
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null)
			playlist.repeatMode = repeatMode;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	/** After a playback error, the retry resumes at the position where it failed. */
	public void setAutoResume(boolean autoResume) {
		this.autoResume = autoResume;
	}

	/**
	 * onStartCommand compares incoming actions against these five strings.
	 */
	public String getPlayAction() {
		return "com.mivorio.dev614087.app1003296.audio.action.PLAY";
	}

	public String getPauseAction() {
		return "com.mivorio.dev614087.app1003296.audio.action.PAUSE";
	}

	public String getStopAction() {
		return "com.mivorio.dev614087.app1003296.audio.action.STOP";
	}

	public String getNextAction() {
		return "com.mivorio.dev614087.app1003296.audio.action.NEXT";
	}

	public String getPreviousAction() {
		return "com.mivorio.dev614087.app1003296.audio.action.PREVIOUS";
	}
}
