/*
 * Runs an audio playlist page: it shows the tracks in a list with play, pause, previous, next,
 * shuffle and repeat controls, and drives a separate audio service and a cache service through
 * bindings and start intents. The playlist is either built straight from resource arrays or loaded
 * and expanded by the playlist manager service, which reports back by local broadcast and passes
 * the list through its static cached playlist. onStart binds both services and registers every
 * receiver, and onStop undoes all of it. The connection callbacks and attachPlaylist keep the
 * activity's playlist and the service's copy in step. Per-track context actions set ringtone,
 * notification or alarm sounds after permission checks, share text, fetch track info into dialogs,
 * and start, cancel or delete cache downloads, while CacheSyncTask reconciles cache entries with
 * files on disk and the playback state.
 */
package com.mivorio.dev614087.app1003296;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev614087.app1003296.AudioService.PlaybackState;
import com.mivorio.dev614087.app1003296.CacheItem.CacheState;
import com.mivorio.dev614087.app1003296.Playlist.RepeatMode;
import com.mivorio.dev614087.app1003296.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * PlaylistAdapter gets this activity as its listener arguments in refreshPlaylistView, so row
 * clicks and row context menus come back through onListItemClick and onCreateItemContextMenu.
 */
public class Audio562305 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ListClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Context-menu group ids. The menu item id carries the playlist position and the group id
	 * carries the action. The ringtone, notification and alarm groups double as runtime-permission
	 * request codes, so onRequestPermissionsResult can tell which sound type to set.
	 */
	private static final int MENU_GROUP_RINGTONE = 1;
	private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
	private static final int MENU_GROUP_ALARM = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;
	private static final int MENU_GROUP_AUTOPLAY_CACHE = 11;
	private static final int MENU_GROUP_CACHE = 12;
	private static final int MENU_GROUP_CANCEL_CACHE = 13;
	private static final int MENU_GROUP_PLAY_LIVE = 14;
	private static final int MENU_GROUP_PLAY_DOWNLOADED = 15;
	private static final int MENU_GROUP_PAUSE_CACHE_AUDIO = 16;
	private static final int MENU_GROUP_STOP_CACHE_AUDIO = 17;
	private static final int MENU_GROUP_RESET_CACHE_AUDIO = 18;
	private static final int MENU_GROUP_DELETE_FROM_CACHE = 19;

	/**
	 * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Request code for the system write-settings screen. It is kept apart from the group ids 1 to
	 * 3, which are used as permission request codes.
	 */
	private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

	private static final String EVENT_CATEGORY = "Audio";

	private static boolean ready = true;
	/**
	 * Static, so every instance of this page shares one helper. It is only asked whether the
	 * parent page is reachable.
	 */
	private static MivorioActivity.ThemeHelper themeHelper = new MivorioActivity.ThemeHelper();

	private int toolbarColor;
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set true as soon as bindService is called in onStart, not when the connection arrives, so
	 * onStop unbinds even a binding that never connected.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private AudioCacheServiceReceiver cacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * A new task is created on each cache-service connection. onStop cancels it.
	 */
	private CacheSyncTask cacheTask;
	private View trackInfoView;
	/**
	 * Track-info dialog contents. They are written to the saved state in onSaveInstanceState and
	 * read back in onCreate, so an open dialog survives recreation with its text and scroll
	 * offset.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. It is non-null while the progress dialog is pending, and a
	 * restored non-null value makes onCreate treat the page as restoring track info.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running info task. The progress dialog's cancel listener and onDestroy cancel it.
	 */
	InfoLoadTask trackInfoTask;
	/**
	 * Volatile so that a value written on another thread is seen here. A live-stream uri equal to
	 * it skips the stream-info fetch in onPrepareDialog.
	 */
	volatile String lastBadHtml;
	private boolean playlistExpandable;
	/**
	 * When true, playback of track 0 starts once both the service and the playlist are available
	 * (see the connection callback and refreshPlaylistView).
	 */
	private boolean refreshPending;
	private boolean retaining;
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * Records a spinner request made before the options menu existed. onCreateOptionsMenu replays
	 * it.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether the options menu keeps the refresh item. It is true only for playlists the
	 * manager can expand.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheServiceApi cacheServiceApi;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 means not yet resolved. onCreate fills it from the theme.
	 */
	int accentColor = -1;
	/**
	 * Sound request that is waiting for a permission answer. Both fields hold -1 when nothing is
	 * pending and are always cleared together.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;
	private PlayerType streamMode = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Overwritten by applyToolbarColor. The shuffle and repeat icon updates read them afterwards.
	 */
	private int highlightColor = 0xdfffffff;
	private int normalColor = 0xdfffffff;
	/**
	 * audioBinding covers the gap between bindService and onServiceConnected, so onStart does not
	 * bind a second time while a connection is still on its way.
	 */
	private boolean audioBound = false;
	private boolean audioBinding = false;
	private boolean showRingtoneOption = true;
	private boolean showNotificationOption = true;
	private boolean showAlarmOption = true;
	private boolean showShareOption = true;
	private boolean showShareAction = true;
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent, or -1. Whichever of the connection callback and
	 * refreshPlaylistView first has both the playlist and the service consumes it once.
	 */
	private int autoPlayTrack = -1;

	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder exposes a reference to the service. The null checks below cover a
			// reference that yields nothing.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			audioBound = true;

			// Refreshes the seek bar, times and buttons first, so they show the service's current
			// state before the playlists are reconciled.
			refreshPlaybackUi();
			if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == PlaybackState.Paused) {
				startBlinking();
			}

			if (playlist != null && audioService != null) {
				Playlist svPlaylist = audioService.getPlaylist();
				if (svPlaylist != null && svPlaylist.size() != 0) {
					// If the service already holds this same playlist, the service's instance is
					// adopted and the adapter is rebound to it. Both sides then share one current
					// index and one set of modes.
					if (playlist.isSamePlaylist(svPlaylist)) {
						playlist = svPlaylist;
						audioService.retryCount = 0;
						audioService.setAutoResume(false);

						PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(svPlaylist);
						}
					}
				}
				else {
					// A service with no playlist, or an empty one, gets this page's playlist.
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
				}
				// A track requested by the launching intent wins over refreshPending. Both flags
				// are cleared so that a later reconnection does not start playback again.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					refreshPending = false;
				}
				else if (refreshPending) {
					playTrack(0);
					refreshPending = false;
				}
			}

			updateModeIcons();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared. The audioService reference stays until onDestroy.
			audioBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;

			// The cache service is pointed at its data file first, then the page-specific file is
			// merged into it, and only then does the sync task read cache entries.
			cacheService.selectFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio562305_cache.dat");
			// An AsyncTask instance can run only once, so each connection builds a fresh task and
			// gives it the activity reference.
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Audio562305.this;
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheServiceApi = null;
			cacheService = null; // the connection is gone: menu actions send intents until it is back
		}
	};

	// Toggles the current time view to make it blink while paused
	private Blinker blinker = new Blinker(
		new Runnable() {
			@Override
			public void run() {
				// Each tick flips the time label. blinkVisible holds the state to apply next, and
				// stopBlinking forces the label back to visible.
				if (currentTimeView != null) {
					if (blinkVisible)
						currentTimeView.setVisibility(View.VISIBLE);
					else
						currentTimeView.setVisibility(View.INVISIBLE);
					blinkVisible = !blinkVisible;
				}
			}
		});

	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Reschedules itself every second only while the service reports playing. A pause or
			// stop ends the loop, and refreshPlaybackUi starts it again.
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					// -1 means the service has no position. The label then shows 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Static entry points that give code holding an instance access to private members: showing
	 * fetched info, and clearing the pending task, item and scroll offset.
	 */
	static void showStreamTrackInfo(Audio562305 audio, AudioItem item, PlaybackItem info) {
		audio.showTrackInfo(item, info);
	}

	static void clearTrackInfoTask(Audio562305 audio) {
		audio.trackInfoTask = null;
	}

	static void clearTrackInfoItem(Audio562305 audio) {
		audio.trackInfoItem = null;
	}

	static void resetTrackInfoScroll(Audio562305 audio) {
		audio.trackInfoScrollY = 0;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared theme helper with the theme name "material".
		return themeHelper.isParentReachable(this, "material");
	}

	/**
	 * Registered in onStart for SetRingtoneService's set and error actions.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!"com.mivorio.dev614087.app1003296.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev614087.app1003296.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Registered in onStart for the cache service's status-change broadcast.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	// ListClickListener implementation

	@Override
	public final void onListItemClick(int position) {
		// Negative positions, such as a row no longer bound to the adapter, are ignored.
		if (position < 0)
			return;
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	// ContextMenuListener implementation

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Reads the field once, so that a playlist replaced by a broadcast during this method
		// cannot mix two lists.
		Playlist pl = playlist;
		if (pl != null && pl.isValidIndex(position)) {
			AudioItem item = pl.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				// Every item is added with the row position as its id. onContextItemSelected reads
				// the position back from getItemId.
				menu.add(MENU_GROUP_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else {
				// With no item at this index, the menu gets a generic header and no track-info
				// entry, but the sound and share entries are still offered.
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry appears only on devices with a phone radio. hasPhoneService also
			// returns true when no telephony manager exists.
			if (showRingtoneOption && hasPhoneService())
				menu.add(MENU_GROUP_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);

			if (showNotificationOption)
				menu.add(MENU_GROUP_NOTIFICATION_SOUND, position, Menu.NONE, R.string.audio_context_menu_notification_sound);

			if (showAlarmOption)
				menu.add(MENU_GROUP_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);

			if (showShareOption)
				menu.add(MENU_GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);

			// Cache entries are offered only for downloadable items that are not live streams. The
			// last argument tells CacheMenu whether this row is the track the service is handling
			// from this playlist.
			if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
				CacheMenu.addItems(menu, position, item, audioService, cacheService, isCurrentPlaylistPlaying() && pl.isCurrentIndex(position));
			}
		}
	}

	private void setSoundWithPermission(int requestCode, int itemIndex) {
		// The pending pair is stored before any dialog or request, because the answer arrives
		// later in a callback that has only the request code.
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;

		// Flow: without storage permission, either a rationale dialog or a direct request is
		// shown, with the group id as request code, and onRequestPermissionsResult resumes. With
		// permission granted, the group is mapped to a RingtoneManager type and the sound is set
		// at once.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showChoiceDialog(getString(R.string.file_save_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// Uses the stored field, which equals requestCode because it was set
							// at the top of the method.
							ActivityCompat.requestPermissions(Audio562305.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRequestCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							// A negative answer, or any other button, drops the pending request.
							pendingRequestCode = -1;
							pendingItemIndex = -1;
							break;
						}
					}},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingRequestCode = -1;
							pendingItemIndex = -1;
						}});
			} else {
				// No rationale needed, request the permission directly
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// Codes other than the three sound groups set nothing, but the pending pair is still
			// cleared.
			switch (requestCode) {
			case MENU_GROUP_RINGTONE:
				setSoundForTrack(itemIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case MENU_GROUP_NOTIFICATION_SOUND:
				setSoundForTrack(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case MENU_GROUP_ALARM:
				setSoundForTrack(itemIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingRequestCode = -1;
			pendingItemIndex = -1;
		}
	}

	private void loadPlaylist(long maxAge) {
		// Asks the playlist manager to load the saved JSON playlist. maxAge is in milliseconds, so
		// DateUtils.DAY_IN_MILLIS is 86,400,000. The answer arrives as PLAYLIST_LOADED or
		// PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
		Intent intent = new Intent("com.mivorio.dev614087.app1003296.Audio562305.PlaylistManager.action.LOAD", null,
				this, Audio562305_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev614087.app1003296.PlaylistManager.extra.FILENAME", "Audio562305_playlist.json");
		intent.putExtra("com.mivorio.dev614087.app1003296.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	private void fillTrackInfo(AudioItem item, PlaybackItem info) {
		String shoutcast;
		// The comparison with PlaybackItem.empty() is by identity, so only that exact instance
		// counts as "no stream info".
		if (info != null && info != PlaybackItem.empty()) {
			String crlf = System.getProperty("line.separator");
			// With a stream title the item title is followed by two line separators and then the
			// stream title. For example item "Radio" with stream title "News" gives "Radio", a
			// blank line, then "News". An empty stream title leaves just "Radio".
			trackInfoTitle = (info.getTitle().length() > 0) ? item.title + crlf + crlf + info.getTitle() : item.title;

			// Any nonzero stream status counts as online.
			boolean online = info.streamStatus != 0;

			shoutcast =
					getString(online ? R.string.metadata_status_online : R.string.metadata_status_offline)
					+ crlf
					+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
					+ crlf
					+ getString(R.string.metadata_peak_listeners, info.peakListeners)
					+ crlf
					+ getString(R.string.metadata_max_listeners, info.maxListeners)
					+ crlf
					+ getString(R.string.metadata_bitrate, info.bitrate);
		}
		else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		// Artist, album and year are blanked here, so onPrepareDialog hides those sections for
		// info filled by this method. The description comes from the item itself.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	private void showTrackInfo(final AudioItem item, final PlaybackItem info) {
		// The pending task and item are cleared first, so a late cancel of the progress dialog
		// finds nothing to cancel.
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler == null)
			return;
		// Posted to the handler, which was created on the thread that built the activity. This
		// lets a background callback call this method while the dialog work still runs on that
		// thread.
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Removes the progress dialog before the result dialog is shown, so the two are
				// never on screen together.
				removeDialog(DIALOG_GETTING_TRACK_INFO);
				fillTrackInfo(item, info);
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(DIALOG_TRACK_INFO);
				isDifferentHtml(item.uri);
			}});
	}

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every broadcast is ignored unless the service's playlist is this page's playlist, so
			// playback from another page cannot change these controls.
			if (!isCurrentPlaylistPlaying())
				return;

			if ("com.mivorio.dev614087.app1003296.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.mivorio.dev614087.app1003296.extra.STATE");
				intent.getIntExtra("com.mivorio.dev614087.app1003296.extra.PLAYER_TYPE", 0);

				// valueOf needs the exact enum name. A missing extra or an unknown name throws
				// instead of falling into default.
				switch (PlaybackState.valueOf(stateString)) {
				case Playing:
					refreshPlaybackUi();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
				case Stopped:
					// The title is cleared on stop unless it already reads "no track", matching
					// what NOW_PLAYING_TEXT_CHANGED does while stopped.
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopBlinking();
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Paused:
					updatePlayPauseButtons(false);
					startBlinking();
					break;
				// Preparing shows the pause button and a zeroed position right away, before the
				// service reports Playing.
				case Preparing:
					if (audioService != null)
						setTrackTitle(audioService.getNowPlayingText());
					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					break;
				default:
					break;
				}
				// Redraws every row so the highlight of the current track follows the new state.
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.mivorio.dev614087.app1003296.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev614087.app1003296.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.mivorio.dev614087.app1003296.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev614087.app1003296.extra.NOW_PLAYING_TEXT");
				// Empty text becomes "no track". While the service is stopped, any other text is
				// blanked unless the title already reads "no track".
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == PlaybackState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
					text = "";
				}
				setTrackTitle(text);
			}
			else if ("com.mivorio.dev614087.app1003296.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.mivorio.dev614087.app1003296.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev614087.app1003296.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev614087.app1003296.Audio562305.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Get stored values to re-apply to new Playlist
				boolean attachToAudioService = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				// The modes are read before the swap. They come from preferences first and fall
				// back to the old playlist's modes only if no preferences file is returned.
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();

				// The manager hands the loaded list over through its static cache, not through
				// intent extras.
				Playlist pl = Audio562305_PlaylistManager.getCachedPlaylist();
				if (pl != null) {
					playlist = pl;

					// Re-apply stored values
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					attachPlaylist(playlist);
					refreshPlaylistView();
					updateModeIcons();

					// Writes the loaded list, now carrying the reapplied modes, back through the
					// manager's save action.
					savePlaylist();
					if (attachToAudioService) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}

					refreshPlaybackUi();

					if (audioService != null && isCurrentPlaylistPlaying()
							&& audioService.getState() == PlaybackState.Paused) {
						startBlinking();
					}
				}
			}
			else if ("com.mivorio.dev614087.app1003296.Audio562305.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be loaded, so an expansion from the resource arrays is
				// started instead.
				expandPlaylist();
			}
			else if ("com.mivorio.dev614087.app1003296.Audio562305.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Get stored values to re-apply to new Playlist
				boolean attachToAudioService = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();

				Playlist pl = Audio562305_PlaylistManager.getCachedPlaylist();
				if (pl != null) {
					playlist = pl;

					// Re-apply stored values
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					attachPlaylist(playlist);
					refreshPlaylistView();
					updateModeIcons();

					if (attachToAudioService) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				stopRefreshSpinner();
			}
			else if ("com.mivorio.dev614087.app1003296.Audio562305.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.mivorio.dev614087.app1003296.Audio562305.PlaylistManager.broadcast.ERROR".equals(action)) {
				String stateString = intent.getStringExtra("com.mivorio.dev614087.app1003296.PlaylistManager.extra.STATUS");
				if (stateString != null) {
					// Only an expansion error needs handling here: it stops the spinner that
					// expandPlaylist started.
					switch (PlaylistStatus.valueOf(stateString)) {
					case ERROR_EXPANDING:
						stopRefreshSpinner();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Reconciles cache entries with the files on disk and with the service's playback state, off
	 * the UI thread. It returns a Boolean that says whether the list needs redrawing.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio562305 activity;

		@Override
		protected final Object doInBackground(Object[] params) {

			boolean needToNotify = false;

			Playlist pl = activity.playlist;
			AudioCacheService cacheService = activity.cacheService; // the UI thread may replace or null these fields meanwhile
			AudioService audioService = activity.audioService;
			if (pl != null && cacheService != null) {
				// With storage unavailable, every file check yields false, so every entry marked
				// downloaded is treated as missing.
				boolean allowCaching = CachePolicy.isStorageAvailable();
				boolean allowQueuing = CachePolicy.isQueueProcessingEnabled();

				if (audioService != null) {
					boolean audioAttachedToCurPlaylist = pl.isSamePlaylist(audioService.getPlaylist());
					// When the service plays another playlist, the comparison uses
					// AudioItem.empty() in place of its current item.
					AudioItem currentAudioItem = audioAttachedToCurPlaylist ?
							audioService.getCurrentItem() :
							AudioItem.empty();
					int nItems = pl.size();

					// The loop checks isCancelled on each pass, so the cancel in onStop ends the
					// scan early.
					for (int i = 0; i < nItems && !isCancelled(); i++) {
						AudioItem item = pl.getItem(i);
						if (item == null)
							continue;

						String uri = item.uri;

						boolean isCurrentAudioItem = item.isSameAs(currentAudioItem);

						// Only entries that the cache service reports ready are reconciled. Others
						// are skipped until a later sync.
						if (cacheService.isItemReady(uri)) {

							CacheItem ci = cacheService.getCacheItem(uri);

							// Marked cached but the file is gone: the downloaded flag is cleared.
							if (ci.cached) {
								boolean fileExists = allowCaching && activity.cacheFileExists(ci.fileName);
								if (!fileExists) {
									cacheService.setItemDownloaded(uri, false);
									needToNotify = true;
								}
							}
							else if (ci.state == CacheState.DOWNLOADED) {
								boolean fileExists = allowCaching && activity.cacheFileExists(ci.fileName);
								if (fileExists) {
									cacheService.setItemDownloaded(uri, true);
								}
								else {
									cacheService.setItemState(uri, CacheState.NONE);
								}
								needToNotify = true;
							}
							CacheState cacheState = ci.state;

							// Queued entries are restarted only when queue processing is enabled
							// and the item can still be downloaded.
							if (allowQueuing && cacheState == CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									cacheService.download(item.uri);
								}
							}
							else if ((cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING)
									&& (!audioAttachedToCurPlaylist || !isCurrentAudioItem)) {
								cacheService.setItemState(uri, CacheState.STOPPED);
								needToNotify = true;
							}
						}

						// The current item's state follows the service: playing maps to STREAMING
						// or PLAYING, and paused maps to PAUSED. A stopped service leaves the
						// entry as it is.
						if (audioAttachedToCurPlaylist && isCurrentAudioItem) {
							if (audioService.isPlaying()) {
								cacheService.setItemState(uri, audioService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING);
								needToNotify = true;
							}
							else if (audioService.isPaused()) {
								cacheService.setItemState(uri, CacheState.PAUSED);
								needToNotify = true;
							}
						}
					}
				}
				else {
					// Without an audio service only the file checks run. Each continue skips an
					// entry that needs no change, so needToNotify is set only when something was
					// updated.
					int nItems = pl.size();

					for (int i = 0; i < nItems && !isCancelled(); i++) {
						AudioItem item = pl.getItem(i);
						if (item == null)
							continue;

						String uri = item.uri;

						if (cacheService.isItemReady(uri)) {

							CacheItem ci = cacheService.getCacheItem(uri);
							if (ci.cached) {
								boolean fileExists = allowCaching && activity.cacheFileExists(ci.fileName);
								if (fileExists)
									continue;
								cacheService.setItemDownloaded(uri, false);
							}
							else {
								if (ci.state != CacheState.DOWNLOADED)
									continue;
								boolean fileExists = allowCaching && activity.cacheFileExists(ci.fileName);
								if (fileExists) {
									cacheService.setItemDownloaded(uri, true);
								}
								else {
									cacheService.setItemState(uri, CacheState.NONE);
								}
							}
							needToNotify = true;
						}
					}
				}
			}
			return needToNotify;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// Runs on the UI thread after the scan and redraws the list only if an entry changed.
			Boolean needToNotify = (Boolean) result;
			if (!isCancelled() && needToNotify && activity.playlistView != null) {
				RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	private boolean cacheFileExists(String fileName) {
		// False for an unbound service or an empty name. The cache service resolves the name to a
		// full path.
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Gives the service a new playlist while keeping its current track. If the service holds
	 * another version of the same playlist, the track's index is looked up in the new list, first
	 * by item and then by uri.
	 */
	private void attachPlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist svPlaylist = audioService.getPlaylist();
			if (svPlaylist != null) {
				Playlist.ensureLoaded();
				// Callers set the playlist field to newPlaylist before calling, so this compares
				// the service's copy with the new list.
				if (!svPlaylist.matches(playlist)) {
					if (!svPlaylist.isSamePlaylist(newPlaylist)) {
						// The service is playing a different playlist: it is left untouched.
						return;
					}
					int index = svPlaylist.getCurrentIndex();
					// The service list's index is trusted only if its item is the one the service
					// is playing. Otherwise the item is looked up: for example, if the playing
					// item sits at index 4 of the new list, then indexOf returns 4 and the new
					// list's current index becomes 4.
					if (index == -1 || !AudioItem.areSame(svPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1) {
								index = newPlaylist.indexOfUri(current.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1, or one outside the new list, leaves the new list's own
					// current index.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copies the service's playback state so the new list reports the same state.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	private void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	private void updateShuffleIcon(ShuffleMode shuffleMode) {
		// Sequential sets the base drawable with the normal color. Shuffle only recolors it with
		// the highlight color. Any other value is treated as sequential.
		ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			switch (shuffleMode) {
			default:
			case SEQUENTIAL:
				shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				shuffleView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void setShuffleMode(ShuffleMode shuffleMode, String toastMessage) {
		// The mode is applied to both this page's list and the service's list. The local list is
		// shuffled whenever shuffle is chosen.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist svPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (svPlaylist != null) {
			svPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				// The service's list is reshuffled only if its order differs from the local one.
				// With no local playlist it is always reshuffled.
				if (playlist != null ? !svPlaylist.hasSameOrder(playlist) : true) {
					svPlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(shuffleMode);

		SharedPreferences sharedPreferences = getAudioPreferences();
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				// Stored under the key that loadShuffleMode reads. commit writes synchronously, so
				// getShuffleMode right after sees the new mode.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	private void updateRepeatIcon(RepeatMode repeatMode) {
		// Off shows the plain repeat icon in the normal color. One-track shows the repeat-one icon
		// and all-tracks the plain icon, both in the highlight color.
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			switch (repeatMode) {
			default:
			case OFF:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatView.setColorFilter(ThemeAttributes.resolveColor(this, R.attr.colorPrimary));
				repeatView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void setRepeatMode(RepeatMode repeatMode, String toastMessage) {
		// The service, the local list, the icon and the preferences are all updated. Preferences
		// win later in getRepeatMode.
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		updateRepeatIcon(repeatMode);

		SharedPreferences sharedPreferences = getAudioPreferences();
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	private void showChoiceDialog(String title, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener, which tells them apart by the which argument. Back or
		// an outside tap goes to the cancel listener.
		new AlertDialog.Builder(this)
		.setMessage(title)
		.setPositiveButton(android.R.string.ok, onClickListener)
		.setNegativeButton(android.R.string.cancel, onClickListener)
		.setOnCancelListener(cancelListener)
		.create()
		.show();
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// The pause button shows only when the caller says playing and the service's playlist is
		// this one. Otherwise the play button shows. The views are looked up lazily because onStop
		// does not keep them.
		boolean playing = isPlaying && isCurrentPlaylistPlaying();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Return from the system write-settings screen. The result code is ignored and the actual
		// permission is checked instead. On success the pending request resumes and still passes
		// the storage-permission step.
		if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingItemIndex != -1)
					setSoundWithPermission(pendingRequestCode, pendingItemIndex);
			}
			else {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean isDifferentHtml(String html) {
		// True only for a non-null uri that differs from lastBadHtml. A null uri gives false.
		return html != null && !html.equals(lastBadHtml);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	private boolean canWriteSettings() {
		// Before API 23 writing system settings needs no runtime grant, so this is always true
		// there.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	private boolean hasPhoneService() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A device with no telephony manager is assumed to have a phone. PHONE_TYPE_NONE marks a
		// device without a radio.
		return tm == null ? true : tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
		// Opens the system screen for this package. The answer arrives in onActivityResult under
		// REQUEST_WRITE_SETTINGS_PERMISSION, with the pending pair kept for resuming.
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;

		showChoiceDialog(getString(R.string.write_settings_permission_request),
		new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.mivorio.dev614087.app1003296"));
					startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRequestCode = -1;
					pendingItemIndex = -1;
					break;
				}
			}},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingRequestCode = -1;
					pendingItemIndex = -1;
				}});
	}

	private void applyToolbarColor(int color) {
		// -1 means the color is taken from the toolbar theme's primary text color. Without a
		// toolbar theme, highlightColor keeps its previous value, which starts as 0xdfffffff.
		if (color == -1) {
			int toolbarTheme = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				color = ThemeAttributes.getPrimaryTextColor(ThemeAttributes.getThemedContext(this, toolbarTheme));
				highlightColor = color;
			}
		}
		else {
			highlightColor = color;
		}
		// normalColor becomes the toolbar theme's secondary text color, based on the highlight
		// color, and stays equal to the highlight when there is no toolbar theme. Transport
		// buttons, title and times get the highlight color, and the shuffle and repeat indicators
		// get the normal color.
		normalColor = highlightColor;
		int toolbarTheme = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			normalColor = ThemeAttributes.getSecondaryTextColor(ThemeAttributes.getThemedContext(this, toolbarTheme), highlightColor);
		}

		ImageView playicon = (ImageView) findViewById(R.id.play);
		if (playicon != null)
			playicon.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseicon = (ImageView) findViewById(R.id.pause);
		if (pauseicon != null)
			pauseicon.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
		TextView title = (TextView) findViewById(R.id.track_title);
		if (title != null)
			title.setTextColor(highlightColor);
		TextView time = (TextView) findViewById(R.id.time_current);
		if (time != null)
			time.setTextColor(highlightColor);
		ImageView imgPrev = (ImageView) findViewById(R.id.prev);
		if (imgPrev != null)
			imgPrev.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
		ImageView imgNext = (ImageView) findViewById(R.id.next);
		if (imgNext != null)
			imgNext.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
		ImageView imgShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imgShuffle != null)
			imgShuffle.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		ImageView imgRepeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (imgRepeat != null)
			imgRepeat.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		TextView totaltime = (TextView) findViewById(R.id.time_total);
		if (totaltime != null)
			totaltime.setTextColor(highlightColor);
	}

	private void setSoundForTrack(int index, int soundType) {
		// Checks run in order (storage mounted, playlist present, item found, not a live stream,
		// and a phone for ringtones) and each failure shows a long toast. Only then is
		// SetRingtoneService started with the item, the playlist folder and the RingtoneManager
		// type.
		if (isStorageMounted()) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						// getSoundTypeName throws for other types. Here it only ever receives the
						// three RingtoneManager types.
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
						return;
					}
					else if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev614087.app1003296.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev614087.app1003296.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev614087.app1003296.SetRingtoneService.RINGTONE_TYPE", soundType);
					startService(intent);
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTimeText(String timeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}

	private void playTrack(int position) {
		// The local index is moved first, then the item is read through the adapter, so the
		// position is read in the same order the list shows.
		if (playlist != null)
			playlist.setCurrentIndex(position);

		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
		if (adapter != null) {
			item = adapter.getItem(position);
		}
		if (item != null && audioService != null) {
			// The service gets this page's playlist and a play intent carrying the index. The
			// retry count is reset and auto-resume is turned off before playback starts.
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoResume(false);

			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.mivorio.dev614087.app1003296.extra.TRACK_INDEX", position);
			startService(playIntent);

			// Dropping the cached view makes refreshPlaybackUi treat the title as unset and take
			// it from the service's now-playing text.
			trackTitleView = null;
			// When not yet bound, the same intent is used to bind. The connection callback then
			// refreshes the UI, so the method returns here.
			if (!audioBound) {
				audioBinding = true;
				bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlaybackUi();
		}
	}

	private void setCurrentTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	private static String getEventName() {
		// Yields "audio_event", built from EVENT_CATEGORY.
		return EVENT_CATEGORY.toLowerCase() + "_event";
	}

	private String getSoundTypeName(int type) {
		int messageResId;

		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			messageResId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			messageResId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			messageResId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(messageResId);
	}

	private void setTrackTitle(String title) {
		// statusText mirrors the shown title. Other methods compare it with the "no track" string
		// and save it in the instance state.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void expandPlaylist() {
		// First the manager's static cache is filled with an empty playlist that carries the name,
		// modes and owner. Then the resource-array ids are sent so the manager can build the
		// tracks and save the result. The spinner runs until PLAYLIST_EXPANDED or an expansion
		// error arrives.
		Intent intent = new Intent("com.mivorio.dev614087.app1003296.Audio562305.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio562305_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio562305/playlist_0";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio562305_PlaylistManager.setCachedPlaylist(builder.build());

		intent.putExtra("com.mivorio.dev614087.app1003296.PlaylistManager.extra.FILES_RES_ID", R.array.Audio562305_track_files);
		intent.putExtra("com.mivorio.dev614087.app1003296.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio562305_track_titles);
		intent.putExtra("com.mivorio.dev614087.app1003296.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio562305_track_descriptions);
		intent.putExtra("com.mivorio.dev614087.app1003296.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio562305_track_types);
		intent.putExtra("com.mivorio.dev614087.app1003296.PlaylistManager.extra.FILENAME", "Audio562305_playlist.json");
		intent.putExtra("com.mivorio.dev614087.app1003296.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshSpinner();
	}

	private void refreshPlaylistView() {
		if (playlistView == null)
			return;

		// The adapter is created once and later only given the new playlist, which keeps the
		// RecyclerView's adapter instance.
		if (playlistView.getAdapter() == null) {
			playlistView.setAdapter(new PlaylistAdapter(
					this, this, this, playlist, R.layout.audio_list_row_audio562305));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Scrolls to the saved row after every refresh, so a reloaded list keeps its place.
		restoreListPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean audioAttachedToCurPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Playback starts only if the service is stopped, or paused on another playlist,
				// since && binds tighter than ||. A track already playing is never interrupted.
				// The request is consumed even when nothing is played.
				if (audioService.isStopped() || audioService.isPaused() && !audioAttachedToCurPlaylist) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				refreshPending = false;
			}
			else {
				if (refreshPending) {
					boolean audioAttachedToCurPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || audioService.isPaused() && !audioAttachedToCurPlaylist) {
						playTrack(0);
					}
					refreshPending = false;
				}
			}
		}
	}

	private void restoreListPosition() {
		// Reads the activity's own preferences file, where saveListPosition writes. Row 0 is the
		// default.
		SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			int listItem = sharedPreferences.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listItem);
		}
	}

	private SharedPreferences getAudioPreferences() {
		// A named preferences file that holds the shuffle and repeat modes, separate from the
		// per-activity file used for the list position.
		return getSharedPreferences("com.mivorio.dev614087.app1003296.AudioActivity", Context.MODE_PRIVATE);
	}

	private RepeatMode getRepeatMode() {
		// Preferences come first. Because loadRepeatMode returns OFF when nothing is stored, the
		// fallbacks to the playlist or the service apply only when no preferences file is
		// returned.
		RepeatMode repeatMode = loadRepeatMode();
		if (repeatMode == null) {
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = RepeatMode.OFF;
		}
		return repeatMode;
	}

	private ShuffleMode getShuffleMode() {
		// Same order as getRepeatMode: a stored mode, else the playlist's, else the service's,
		// else sequential.
		ShuffleMode shuffleMode = loadShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	private RepeatMode loadRepeatMode() {
		RepeatMode repeatMode = null;
		SharedPreferences sharedPreferences = getAudioPreferences();
		if (sharedPreferences != null)
			repeatMode = RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		return repeatMode;
	}

	private ShuffleMode loadShuffleMode() {
		ShuffleMode shuffleMode = null;
		SharedPreferences sharedPreferences = getAudioPreferences();
		if (sharedPreferences != null)
			shuffleMode = ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
		return shuffleMode;
	}

	private void saveListPosition() {
		if (layoutManager != null) {
			// The first fully visible row is saved. -1, meaning no row is fully visible, is stored
			// as 0.
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1)
				position = 0;
			SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
			if (sharedPreferences != null) {
				SharedPreferences.Editor editor = sharedPreferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
					if (playlist != null) {
						// Also stores the list's player state name and current index alongside the
						// scroll row.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void resetSeekBar() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private boolean isCurrentPlaylistPlaying() {
		// True whenever the service's playlist is this one, even while stopped or paused.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private static boolean isStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private void startRefreshSpinner() {
		// Before the options menu exists there is no refresh item to spin, so the request is
		// deferred through startProgressWhenReady.
		boolean startLater = true;
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
			startLater = false;
		}
		startProgressWhenReady = startLater;
	}

	private void stopRefreshSpinner() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, null);
		}
		startProgressWhenReady = false;
	}

	private void refreshPlaybackUi() {
		// The seek bar is looked up on every call because onStop clears it.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// Live values are shown only when the service holds this playlist. Otherwise
			// everything resets to zero and "no track" and the controls are disabled.
			if (audioService != null && isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					// The seek range is the duration in the service's units, so positions from the
					// service and seek requests use the same scale.
					seekBar.setMax(audioService.getDuration());
					// The service's text is taken only if the title is unset or reads "no track",
					// so an error message set by a broadcast is not overwritten.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getCurrentPosition();
					String formattedPosition = "0:00";
					if (position != -1) {
						formattedPosition = TimeFormatter.format(position);
						seekBar.setProgress(position);
					}
					else
						seekBar.setProgress(0);
					setCurrentTimeText(formattedPosition);
					position = audioService.getDuration();
					formattedPosition = "0:00";
					// A duration of -1 is shown as 0:00.
					if (position != -1)
						formattedPosition = TimeFormatter.format(position);
					setTotalTimeText(formattedPosition);

					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
				}
				else
					seekBar.setProgress(0);
				// Only user drags seek, and only when the service plays this playlist. The label
				// follows the drag in both cases.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						if (!fromUser)
							return;
						if (audioService != null) {
							if (isCurrentPlaylistPlaying()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
					@Override
					public void onStartTrackingTouch(SeekBar bar) {}
					@Override
					public void onStopTrackingTouch(SeekBar bar) {}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	private void savePlaylist() {
		// The playlist goes into the manager's static cache first, and the manager then writes it
		// to the JSON file.
		Intent intent = new Intent("com.mivorio.dev614087.app1003296.Audio562305.PlaylistManager.action.SAVE", null,
				this, Audio562305_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev614087.app1003296.PlaylistManager.extra.FILENAME", "Audio562305_playlist.json");
		Audio562305_PlaylistManager.setCachedPlaylist(playlist);
		startService(intent);
	}

	private void startBlinking() {
		if (blinker != null)
			blinker.start();
	}

	private void stopBlinking() {
		// Stopping forces the label visible, so it is never left hidden mid-blink.
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			// A single Toast is reused, so rapid toggles replace its text instead of queueing
			// separate toasts.
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	private String describeTrack(AudioItem item) {
		// Builds the share text. For example title "Song", album "A", no artist and year "2000"
		// give "Song (A, 2000)", followed by the uri if the item shows it. Without a title only
		// the uri is used. Either way the text is wrapped in the listening_to string.
		String itemText = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasAlbum || hasArtist || hasYear) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist) {
							title += ", " + artist;
							if (hasYear)
								title += ", " + year;
						}
						else if (hasYear)
							title += ", " + year;
					}
					else if (hasArtist) {
						title += artist;
						if (hasYear)
							title += ", " + year;
					}
					else if (hasYear)
						title += year;
					title += ")";
				}

				if (item.showsUri()) {
					if ((title.length() > 0))
						title += " ";
					title += item.uri;
				}
				itemText = title;
			}
			else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					itemText = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, itemText);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio562305_activity_title);

		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);

			// With NO_ID the inflated controls keep the id from their own layout.
			// onToolbarSwatchReady looks them up by that id.
			controlsStub.setInflatedId(View.NO_ID);
			if (controlsStub.inflate() == null)
				controlsStub.setVisibility(View.GONE);
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prev = (ImageButton) findViewById(R.id.prev);
		if (prev != null) {
			prev.setOnClickListener(this);
		}
		ImageButton next = (ImageButton) findViewById(R.id.next);
		if (next != null) {
			next.setOnClickListener(this);
		}
		ImageButton indicShuf = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicShuf != null) {
			indicShuf.setOnClickListener(this);
		}
		ImageButton indicRep = (ImageButton) findViewById(R.id.indicator_repeat);
		if (indicRep != null) {
			indicRep.setOnClickListener(this);
		}

		// The list view must exist in the layout. Later code uses it without a null check.
		playlistView = (RecyclerView) findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		if (accentColor == -1)
			accentColor = ThemeColors.getAccentColor(this);

		boolean restoringTrackInfo;
		if (savedInstanceState != null) {
			// A restored pending info item counts as restoring track info as well, which changes
			// the max age passed to loadPlaylist below.
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			restoringTrackInfo = false;
		}

		Intent intent = getIntent();
		// A recreated page does not read the auto-play extra, so a rotation does not restart the
		// track.
		if (intent != null && savedInstanceState == null) { // a re-created page does not play it again
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		refreshPending = false;
		// When the manager is already loading for this page, no new request is sent and the result
		// arrives through the receiver registered in onStart.
		if (!Audio562305_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio562305_track_types, R.array.Audio562305_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Reload at most once per day unless track info is being restored
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
			}
			else {
				// A playlist that cannot be expanded is built straight from the resource arrays
				// and shown at once, with no manager round trip.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Audio562305/playlist_0";
				builder = builder.fromResources(this, R.array.Audio562305_track_files, R.array.Audio562305_track_titles,
						R.array.Audio562305_track_descriptions, R.array.Audio562305_track_types);
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();
				refreshPlaylistView();
			}
		}
		else {
			// Only a fresh start recomputes the expandable flags. A recreated page keeps the
			// values from its saved state.
			if (savedInstanceState == null)
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio562305_track_types, R.array.Audio562305_track_files);
			if (Audio562305_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}
		// Hardware volume keys adjust the music stream while this page is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, contentAdLayout);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();

		applyToolbarColor(-1);
	}

	@Override
	protected void onToolbarSwatchReady(int primaryColor, int primaryColorDark) {
		// The primary color paints the controls bar. The dark primary, including -1, goes to
		// applyToolbarColor, where -1 selects the theme fallback.
		if (primaryColor != -1) {
			toolbarColor = primaryColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null)
				controls.setBackgroundColor(toolbarColor);
		}
		applyToolbarColor(primaryColorDark);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return EVENT_CATEGORY;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio562305_activity_title);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, contentAdLayout);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists refresh on restart. An EXPANDED status re-runs the expansion,
		// a SAVED status reloads with a one-day max age, and any other status does nothing.
		if (playlistExpandable) {
			AdHelper.onActivityRestart();
			PlaylistStatus pls = Audio562305_PlaylistManager.getStatus(this);
			if (pls == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (pls == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS); // Refresh once per day max
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// Reads the stored player type preference each time the page becomes visible.
		streamMode = PodcastPreferences.getPlayerType(this);

		// The audio service is bound, not started, here. Playback start intents are sent later by
		// playTrack and the play button.
		if (!audioBound && !audioBinding) {
			audioBinding = true;
			Intent startIntent = new Intent("com.mivorio.dev614087.app1003296.audio.action.START", null, this,
					AudioService.class);
			startIntent.putExtra("com.mivorio.dev614087.app1003296.extra.PLAYER_TYPE", 0);
			bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent("com.mivorio.dev614087.app1003296.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
			cacheBound = true; // onStop unbinds it even before it connects
		}
		// Each receiver is registered with the local broadcast manager only while its field is
		// null, and onStop nulls the field after unregistering, so registrations never double up.
		if (cacheReceiver == null) {
			cacheReceiver = new AudioCacheServiceReceiver();
			IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app1003296.AudioCache.broadcast.STATUS_CHANGE");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastManager.registerReceiver(cacheReceiver, filter);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app1003296.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev614087.app1003296.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev614087.app1003296.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev614087.app1003296.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev614087.app1003296.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app1003296.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev614087.app1003296.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app1003296.Audio562305.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev614087.app1003296.Audio562305.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev614087.app1003296.Audio562305.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev614087.app1003296.Audio562305.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev614087.app1003296.Audio562305.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}

		// Runs before any connection arrives, so the controls show the disabled state until the
		// service connects.
		refreshPlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();
		// The playlist is saved on every stop unless the manager is already saving it.
		if (playlistExpandable && !Audio562305_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			// cancel(true) may interrupt the sync thread. The loop also checks isCancelled on each
			// pass.
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheService = null;
		}
		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		if (audioBound || audioBinding) { // a binding still waiting for its connection is undone too
			unbindService(audioConnection);
			audioBound = false;
			audioBinding = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// The cached views are dropped, so the setters look them up again after the next start.
		trackTitleView = null;
		seekBar = null;
		stopRefreshSpinner();
	}

	@Override
	public void onPause() {
		super.onPause();
		// The scroll row is saved on every pause, so restoreListPosition sees the latest row.
		saveListPosition();
		retaining = false;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set here during retention and cleared in the next onPause.
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The checked submenu entries are synced with the current shuffle and repeat modes each
		// time the menu is prepared.
		MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
		if (shuffle != null) {
			SubMenu shuffleSub = shuffle.getSubMenu();
			if (shuffleSub != null) {
				MenuItem item = shuffleSub.findItem(
						getShuffleMode() == ShuffleMode.SEQUENTIAL ?
								R.id.shuffle_mode_off :
								R.id.shuffle_mode_on);
				if (item != null)
					item.setChecked(true);
			}
		}
		MenuItem repeat = menu.findItem(R.id.repeat_mode);
		if (repeat != null) {
			SubMenu repeatSub = repeat.getSubMenu();
			if (repeatSub != null) {
				RepeatMode repeatMode = getRepeatMode();
				int itemResId = R.id.repeat_mode_off;
				switch (repeatMode) {
				case ONE_TRACK:
					itemResId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					itemResId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				MenuItem item = repeatSub.findItem(itemResId);
				if (item != null)
					item.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes are the sound group ids from setSoundWithPermission, and the track comes
		// from pendingItemIndex. A denial sets nothing, other codes go to the superclass, and the
		// pending pair is cleared in every case.
		switch (requestCode) {
		case MENU_GROUP_RINGTONE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setSoundForTrack(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		case MENU_GROUP_NOTIFICATION_SOUND:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setSoundForTrack(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case MENU_GROUP_ALARM:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setSoundForTrack(pendingItemIndex, RingtoneManager.TYPE_ALARM);
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Items from onCreateItemContextMenu carry the row position as their id. An id of -1 goes
		// to the superclass.
		int position = item.getItemId();
		if (position == -1)
			return super.onContextItemSelected(item);

		int groupId = item.getGroupId();
		// Only the item is stored and the progress dialog is shown. onPrepareDialog starts the
		// fetch.
		if (groupId == MENU_GROUP_TRACK_INFO) {
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					trackInfoItem = audioItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			return true;
		}

		switch (groupId) {
		case MENU_GROUP_RINGTONE:
			if (showRingtoneOption) {
				// Each sound action first needs the right to write system settings and then
				// storage permission. Either step can defer to a callback that resumes through the
				// pending pair.
				if (canWriteSettings()) {
					setSoundWithPermission(MENU_GROUP_RINGTONE, position);
				}
				else {
					// Starting in API level 23, writing settings needs explicit permission
					requestWriteSettingsPermission(MENU_GROUP_RINGTONE, position);
				}
			}
			break;
		case MENU_GROUP_NOTIFICATION_SOUND:
			if (showNotificationOption) {
				if (canWriteSettings()) {
					setSoundWithPermission(MENU_GROUP_NOTIFICATION_SOUND, position);
				}
				else {
					requestWriteSettingsPermission(MENU_GROUP_NOTIFICATION_SOUND, position);
				}
			}
			break;
		case MENU_GROUP_ALARM:
			if (showAlarmOption) {
				if (canWriteSettings()) {
					setSoundWithPermission(MENU_GROUP_ALARM, position);
				}
				else {
					requestWriteSettingsPermission(MENU_GROUP_ALARM, position);
				}
			}
			break;
		case MENU_GROUP_SHARE:
			if (showShareOption) {
				Intent intent = null;
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						String text = describeTrack(audioItem);
						if (text.length() == 0)
							text = getString(R.string.listening_to, ThemeColors.getLabel(this, accentColor));
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, text);
					}
					else
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

				if (intent != null)
					startActivity(intent);
			}
			break;
		// Download-then-play: a PendingIntent for the service's play action is built, with index,
		// playlist id, manager prefix, title and a nested PendingIntent that reloads the playlist
		// JSON. The cache service fires it when the download finishes. Each PendingIntent gets a
		// fresh request code, so the two are kept as separate PendingIntents.
		case MENU_GROUP_AUTOPLAY_CACHE:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					int requestCode = RequestCodes.next();
					Playlist pl = playlist;
					String trackTitle = audioItem.title;

					Intent targetIntent = new Intent("com.mivorio.dev614087.app1003296.audio.action.PLAY", null, this, AudioService.class);
					targetIntent.putExtra("com.mivorio.dev614087.app1003296.extra.TRACK_INDEX", position);
					targetIntent.putExtra("com.mivorio.dev614087.app1003296.extra.PLAYER_TYPE", 0);
					if (pl != null)
						targetIntent.putExtra("com.mivorio.dev614087.app1003296.extra.PLAYLIST_ID", pl.id);
					targetIntent.putExtra("com.mivorio.dev614087.app1003296.extra.PLAYLIST_MANAGER_PREFIX", Audio562305_PlaylistManager.keyPrefix());
					if (trackTitle != null && !trackTitle.isEmpty())
						targetIntent.putExtra("com.mivorio.dev614087.app1003296.extra.TITLE", trackTitle);

					Intent plLoadIntent = Audio562305_PlaylistManager.newLoadIntent(this, "Audio562305_playlist.json");
					targetIntent.putExtra("com.mivorio.dev614087.app1003296.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), plLoadIntent, 0));

					PendingIntent pi = PendingIntent.getService(this, requestCode, targetIntent, 0);
					if (pi != null) {
						if (cacheService != null) {
							cacheService.startDownload(audioItem.uri, false, true, pi);
						}
						else {
							Intent intent = new Intent("com.mivorio.dev614087.app1003296.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev614087.app1003296.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.mivorio.dev614087.app1003296.extra.AUTOPLAY", true);
							intent.putExtra("com.mivorio.dev614087.app1003296.extra.AUTOPLAY_INTENT", pi);
							startService(intent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					}
					else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		case MENU_GROUP_CACHE:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					// Unbound: the download is requested by intent. Bound: the service is called
					// directly.
					if (cacheService == null) {
						Intent intent = new Intent("com.mivorio.dev614087.app1003296.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev614087.app1003296.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.mivorio.dev614087.app1003296.extra.AUTOPLAY", false);
						startService(intent);
					}
					else {
						cacheService.download(audioItem.uri);
					}
				}
			}
			break;
		case MENU_GROUP_CANCEL_CACHE:
			// Cancelling needs a bound cache service. Without one the menu action does nothing.
			if (playlist != null && cacheService != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null)
					cacheService.cancelDownload(audioItem.uri);
			}
			break;
		case MENU_GROUP_PLAY_LIVE:
		case MENU_GROUP_PLAY_DOWNLOADED:
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
			break;
		case MENU_GROUP_PAUSE_CACHE_AUDIO:
			// Pause and stop apply only when this row is the current track of the playlist the
			// service is playing.
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
				audioService.retryCount = 0;
				audioService.setAutoResume(false);
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			break;
		case MENU_GROUP_STOP_CACHE_AUDIO:
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
				audioService.retryCount = 0;
				audioService.setAutoResume(false);
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			break;
		case MENU_GROUP_RESET_CACHE_AUDIO:
			if (audioService != null && playlist != null) {
				boolean changed = false;
				// For the current track, playback is rewound to 0 and the stored progress is
				// reset. For any other row only the stored progress is reset, and only if the
				// cache service is bound.
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
					audioService.seekTo(0);
					if (cacheService != null) {
						cacheService.setItemProgress(playlist.getTrackUri(position), 0);
					}
					changed = true;
				}
				else if (cacheService != null) {
					cacheService.setItemProgress(playlist.getTrackUri(position), 0);
					changed = true;
				}
				if (changed) {
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
			break;
		case MENU_GROUP_DELETE_FROM_CACHE:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					// Unbound: deletion is requested by intent. Bound: the service deletes the
					// file directly.
					if (cacheService == null) {
						Intent intent = new Intent("com.mivorio.dev614087.app1003296.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev614087.app1003296.extra.FROM_URI", audioItem.uri);
						startService(intent);
					}
					else {
						cacheService.deleteCachedFile(audioItem.uri);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// Share is pinned as an always-visible action. Refresh stays only for expandable
		// playlists, and a spinner deferred before the menu existed is started now.
		if (showShareAction) {
			MenuItem it = menu.findItem(R.id.share);
			if (it != null) {
				it.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (it != null) {
					it.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					it.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				startRefreshSpinner();
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int id = item.getItemId();
		switch (id) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.refresh:
			saveListPosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.repeat_mode_all:
			// The assignment sets handled to whether a playlist exists, so without one the
			// superclass also gets the item.
			if (handled = playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
			}
			break;
		case R.id.repeat_mode_off:
			if (handled = playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
			}
			break;
		case R.id.repeat_mode_single:
			if (handled = playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
			}
			break;
		case R.id.share:
			String text = "";
			// A prepared service supplies the text, from its now-playing title and item uri.
			// Otherwise the current list item is described. An empty result falls back to a
			// generic listening text built from the accent color's label.
			if (audioService != null && audioService.isPrepared()) {

				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
					text = getString(R.string.listening_to, title);

				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.showsUri()) {
					if ((text.length() > 0))
						text += " ";
					text += audioItem.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1) {
				text = describeTrack(playlist.getCurrentItem());
			}
			if (text.length() == 0)
				text = getString(R.string.listening_to, ThemeColors.getLabel(this, accentColor));
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(intent);
			handled = true;
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			// The shuffle entries leave handled false, so super.onOptionsItemSelected also runs
			// for them.
			handled = false;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handled = true;
			break;
		default:
			handled = false;
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			switch (v.getId()) {
			case R.id.play:
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;

					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Sends the list's current index, or 0 with no playlist, and hands the service
					// this page's playlist first.
					playIntent.putExtra("com.mivorio.dev614087.app1003296.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.mivorio.dev614087.app1003296.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
				break;
			case R.id.pause:
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			case R.id.prev:
				// While the service plays this playlist, previous and next go to the service.
				// Otherwise only the local index moves and the rows are redrawn, without starting
				// playback.
				if (isCurrentPlaylistPlaying()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.next:
				if (isCurrentPlaylistPlaying()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.indicator_shuffle:
				// Toggles between sequential and shuffle and shows a toast with the new state.
				if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;
			case R.id.indicator_repeat:
				RepeatMode repeatMode = getRepeatMode();
				// Cycles the repeat mode: off to one track, one track to all tracks, all tracks to
				// off.
				switch (repeatMode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
				break;
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (trackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the dialog's scroll view only while the info dialog is
		// showing. Otherwise the field keeps its last value.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		// Every key here is read back under the same name in onCreate, including the spelling of
		// "LastBad7Html".
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_TRACK_INFO:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface di, int which) {
					// Either way of closing the dialog clears showingTrackInfo, so a recreated
					// page does not reopen it.
					showingTrackInfo = false;
				}})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface di) {
					showingTrackInfo = false;
				}})
			.create();
			break;
		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface di) {
					// Cancelling the progress dialog stops the fetch and removes the dialog, so
					// the next request creates it fresh. With no task running, the dialog is only
					// dismissed.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Each section (title, artist, album, year, stream info, description) is shown with its
		// heading and line only when its text is non-empty. An empty title becomes the "no title"
		// string.
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumText != null)
						albumText.setVisibility(View.GONE);
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearText != null)
						yearText.setVisibility(View.GONE);
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// The saved scroll offset is applied only when a description is present,
						// and it is posted so the scroll runs after layout.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Restore the scroll position once the layout is done
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO) {
			// Starts the fetch for the pending item. Live streams go to the stream-info task
			// unless their uri equals lastBadHtml, in which case empty info is shown at once.
			// Assets are read through a file descriptor, and everything else goes to the remote
			// task.
			AudioItem item = trackInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isDifferentHtml(item.uri)) {
						trackInfoItem = item;
						Audio562305StreamInfoListener callback = new Audio562305StreamInfoListener(this, item);
						ShoutcastInfoTask task = new ShoutcastInfoTask(callback);
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
						return;
					}
					showTrackInfo(item, PlaybackItem.empty());
					return;
				}
				trackInfoItem = item;
				Audio562305TrackInfoListener callback = new Audio562305TrackInfoListener(this, item);
				if (item.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(callback);
					trackInfoTask = task;
					try {
						String uri = item.uri;
						String folder = playlist != null ? playlist.folder : "Audio562305/playlist_0"; // null while a restored page loads its playlist
						// Asset paths join the folder and the uri. For example folder
						// "Audio562305/playlist_0" and uri "a.mp3" give
						// "Audio562305/playlist_0/a.mp3". An empty folder leaves the uri alone.
						String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						trackInfoItem = null;
						// An asset that cannot be opened still gets a dialog: the plain item info
						// is posted in place of fetched data.
						if (handler != null) {
							handler.post(new Audio562305ShowPlainTrackInfo(this, item));
						}
						return;
					}
				}
				RemoteInfoTask task = new RemoteInfoTask(callback);
				trackInfoTask = task;
				task.execute(new String[]{item.uri});
				return;
			}
			// With no pending item, an error is posted instead of leaving the progress dialog
			// open.
			if (handler != null) {
				handler.post(new Audio562305ShowTrackInfoError(this));
			}
		}
	}

	@Override
	public void onDestroy() {
		// A running info task is cancelled, and the service reference is dropped here, because
		// onStop only unbinds.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}
}
