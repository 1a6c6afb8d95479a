/*
 * Shows one audio playlist as a list with a play-control bar. It drives playback through a bound
 * AudioService and download state through a bound AudioCacheService, and it follows both through
 * local broadcasts. The playlist is either built at once from array resources or loaded and
 * expanded by the Audio562332_PlaylistManager service, which answers with broadcasts that swap in
 * the new list and hand it to the audio service. Row context menus set a track as ringtone,
 * notification or alarm sound after a write-settings step and then a storage-permission step, and
 * also share it, show its info, or run cache and playback actions. Shuffle and repeat modes live
 * in SharedPreferences and are pushed to both the local and the service playlist; onStart binds
 * and registers everything and onStop undoes it.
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
import com.mivorio.dev614087.app1003296.Playlist.AdvanceReason;
import com.mivorio.dev614087.app1003296.Playlist.ExpandMode;
import com.mivorio.dev614087.app1003296.Playlist.RepeatMode;
import com.mivorio.dev614087.app1003296.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio562332 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ListClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean debugMode = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it with the "material"
     * key.
     */
    private static ThemeHelper parentChecker = new ThemeHelper();
	
	/**
	 * Lowercases the fixed word and appends a suffix, so the result is always "audio_event".
	 */
	private static String getAnalyticsEventName() {
		String eventName = "Audio";
		return eventName.toLowerCase() + "_event";
	}
	/**
	 * Builds the share line for one track. Example: title "Song", empty album, year "1999", artist
	 * "Band" gives "Song (1999, Band)". If showsUri() is true, a space and the uri are appended. A
	 * track with no title falls back to its bare uri. A null item, or one with neither title nor
	 * uri, still returns the listening_to text, formatted with an empty argument.
	 */
	private String getListeningText(AudioItem item) {
		String listeningText = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String year = item.year;
				String artist = item.artist;
				boolean haveAlbum = (album != null && album.length() > 0);
				boolean haveYear = (year != null && year.length() > 0);
				boolean haveArtist = (artist != null && artist.length() > 0);
				// Parentheses are added only when at least one of album, year or artist is
				// non-empty, so a track with only a title keeps its plain title.
				if (haveAlbum || haveYear || haveArtist) {
					String additionalInfo = title + " (";
					// The nested branches place ", " only between fields that are present: album
					// alone gives "(album)" and album plus artist gives "(album, artist)".
					if (haveAlbum) {
						additionalInfo += album;
						if (haveYear) {
							additionalInfo += ", " + year;
						}
						if (haveArtist) {
							additionalInfo += ", " + artist;
						}
					} else {
						if (haveYear) {
							additionalInfo += year;
							if (haveArtist) {
								additionalInfo += ", " + artist;
							}
						} else {
							if (haveArtist) {
								additionalInfo += artist;
							}
						}
					}
					additionalInfo += ")";
					title = additionalInfo;
				}
				if (item.showsUri()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
				listeningText = title;
			} else {
				String path = item.uri;
				if (path != null && path.length() > 0) {
					listeningText = item.uri;
				}
			}
		}
		
		return getString(R.string.listening_to, listeningText);
	}

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private CacheServiceApi cacheServiceApi;
	private AudioService audioService;
	private PlaylistManagerReceiver playlistReceiver;
    /**
     * -1 means not yet resolved. onCreate fills it with the theme accent color, and the share
     * fallbacks turn it into a label through ThemeColors.getLabel.
     */
    int listeningColor = -1;

	/**
	 * Maps a RingtoneManager type to the label used in setAsSound's error toasts. Any type other
	 * than ringtone, notification or alarm throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE :
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION :
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM :
				return getString(R.string.alarm_sound);
			default :
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}
	
	/**
	 * The pending set-as-sound request survives the asynchronous permission round trips here. The
	 * code is the context-menu group id (1 ringtone, 2 notification, 3 alarm) and the index is the
	 * playlist row. -1 in both means nothing is pending, and every path that ends a request resets
	 * both.
	 */
	private int permissionRequestCode = -1;
	private int permissionTrackIndex = -1;
	/**
	 * The second permission step. If WRITE_EXTERNAL_STORAGE is already granted, it calls
	 * setAsSound at once, mapping code 1 to ringtone, 2 to notification and 3 to alarm. Otherwise
	 * it asks the system, first showing an explanation dialog when the system says one is due. The
	 * answer then reaches onRequestPermissionsResult under the same code, which is why the code
	 * and row are stored first.
	 */
	private void checkStoragePermission(int requestCode, int position) {
		permissionRequestCode = requestCode;
		permissionTrackIndex = position;
		
		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, new DialogInterface.OnClickListener() {
					public void onClick (DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE :
								// The listener runs later, so it reads the stored field; it holds
								// the requestCode set at the top of this method.
								ActivityCompat.requestPermissions(Audio562332.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE :
								permissionRequestCode = -1;
								permissionTrackIndex = -1;
								break;
							default :
								permissionRequestCode = -1;
								permissionTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			switch (requestCode) {
				case 1 :
					setAsSound(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2 :
					setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3 :
					setAsSound(position, RingtoneManager.TYPE_ALARM);
					break;
			}
			// The request was carried out directly, so the pending pair is cleared.
			permissionRequestCode = -1;
			permissionTrackIndex = -1;
		}
	}
    /**
     * The callback only carries the request code, so the row comes from permissionTrackIndex,
     * stored before the request. A denial, or an empty grantResults array from an interrupted
     * request, does nothing. The pending pair is cleared in every case, and codes other than 1 to
     * 3 go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                    if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2 :
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3 :
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default :
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

	/**
	 * Refreshed from PodcastPreferences each time onStart runs.
	 */
	private PlayerType streamType = PlayerType.STREAM;
	private TextView currentTimeView, totalTimeView, trackTitleView;
	private SeekBar seekBar;
	private ImageButton playButton, pauseButton;
	private Toast toast = null;
	/**
	 * Starting tint for the control icons and texts, used until applyToolbarTheme replaces it.
	 */
	private int defaultTint = 0xDfffffff;
	private int toolbarColor;
	private int activeTint = 0xDfffffff;
	private String statusText;
	/**
	 * -1 means no palette text color: defaultTint then comes from the primary text color of the
	 * R.attr.toolbar_theme context, when that attribute resolves. activeTint becomes that theme's
	 * secondary text color, with defaultTint as its fallback. Playback buttons and time and title
	 * texts get defaultTint, and the shuffle and repeat indicators get activeTint.
	 * updateShuffleIndicator and updateRepeatIndicator later use activeTint for the off state and
	 * defaultTint for the on state.
	 */
	private void applyToolbarTheme(int swatchTextColor) {
		if (swatchTextColor == -1) {
			int themeResId = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				defaultTint = ThemeAttributes.getPrimaryTextColor(ThemeAttributes.getThemedContext(this, themeResId));
			}
		} else {
			defaultTint = swatchTextColor;
		}
		activeTint = defaultTint;
		int themeResId = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			activeTint = ThemeAttributes.getSecondaryTextColor(ThemeAttributes.getThemedContext(this, themeResId), defaultTint);
		}

		ImageView buttonIcon;
		buttonIcon = (ImageView)findViewById(R.id.play);
		if (buttonIcon != null) {
			buttonIcon.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
		}
		buttonIcon = (ImageView)findViewById(R.id.pause);
		if (buttonIcon != null) {
			buttonIcon.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView;
		titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(defaultTint);
		}
		titleView = (TextView)findViewById(R.id.time_current);
		if (titleView != null) {
			titleView.setTextColor(defaultTint);
		}
		buttonIcon = (ImageView)findViewById(R.id.prev);
		if (buttonIcon != null) {
			buttonIcon.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
		}
		buttonIcon = (ImageView)findViewById(R.id.next);
		if (buttonIcon != null) {
			buttonIcon.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
		}
		buttonIcon = (ImageView)findViewById(R.id.indicator_shuffle);
		if (buttonIcon != null) {
			buttonIcon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		buttonIcon = (ImageView)findViewById(R.id.indicator_repeat);
		if (buttonIcon != null) {
			buttonIcon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		titleView = (TextView)findViewById(R.id.time_total);
		if (titleView != null) {
			titleView.setTextColor(defaultTint);
		}
	}
	
	/**
	 * serviceBound turns true in onServiceConnected. serviceBinding turns true when bindService is
	 * called and stays so until onStop. Together they keep onStart from binding a second time.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * Feature switches for the context menu; each gates both adding its entry and handling it in
	 * onContextItemSelected.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean shareMenuVisible = true;
	/**
	 * The group id of each entry encodes the action and its item id encodes the row position;
	 * onContextItemSelected decodes both. With no playlist or an invalid position, the menu gets
	 * no entries. The track-info entry needs a real item, the ringtone entry needs phone service,
	 * and cache entries go only to downloadable, non-live items. CacheMenu is told whether this
	 * row is the service's current track.
	 */
	private void prepareRingtoneContextMenu(ContextMenu menu, int position) {
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}
		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneAllowed && hasPhoneService()) {
			menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
		}
		if (notificationAllowed) {
			menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
		}
		if (alarmAllowed) {
			menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
		}
		if (shareAllowed) {
			menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
		}
		if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
			CacheMenu.addItems(menu, position, item, audioService, audioCacheService, isPlayingThisPlaylist() && playlist.isCurrentIndex(position));
		}
	}
	/**
	 * Negative indexes are ignored. Otherwise the tapped row starts playing through playTrack.
	 */
	@Override
	public void onListItemClick(int index) {
		if (index < 0) {
			return;
		}
		playTrack(index);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		prepareRingtoneContextMenu(menu, position);
	}

	/**
	 * The item id is the row position and the group id is the action, both as set in
	 * prepareRingtoneContextMenu and CacheMenu. Items with id -1, and unknown groups, go to the
	 * superclass. Groups 1 to 3 set a sound, 4 shares, 6 shows info, 11 to 13 and 19 manage the
	 * cache, and 14 to 18 control playback.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int pos = item.getItemId();
		if (pos != -1) {
			Intent intent;
			boolean handled = true;
			int groupId = item.getGroupId();
			switch (groupId) {
				case 1 :
					if (ringtoneAllowed) {
						// On devices that need it, the write-settings grant comes first and
						// storage permission second. requestWriteSettingsPermission stores the
						// pair so onActivityResult can resume with checkStoragePermission.
						if (canWriteSettings()) {
							checkStoragePermission(groupId, pos);
						} else {
							requestWriteSettingsPermission(groupId, pos);
						}
					}
					break;
				case 2 :
					if (notificationAllowed) {
						if (canWriteSettings()) {
							checkStoragePermission(groupId, pos);
						} else {
							requestWriteSettingsPermission(groupId, pos);
						}
					}
					break;
				case 3 :
					if (alarmAllowed) {
						if (canWriteSettings()) {
							checkStoragePermission(groupId, pos);
						} else {
							requestWriteSettingsPermission(groupId, pos);
						}
					}
					break;
				case 12 :
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(pos);
						if (audioItem != null && audioItem.isDownloadable()) {
							if (audioItem.type.isLiveStream()) {
								break;
							}
							// With no bound cache service, the download is asked for by starting
							// the service with a DOWNLOAD intent that has autoplay off. With a
							// binding, the service is called directly.
							if (audioCacheService == null) {
								intent = new Intent("com.mivorio.dev614087.app1003296.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev614087.app1003296.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev614087.app1003296.extra.AUTOPLAY", false);
								startService(intent);
							} else {
								audioCacheService.download(audioItem.uri);
							}
						}
					}
					break;
				case 11 :
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(pos);
						if (audioItem != null && audioItem.isDownloadable()) {
							if (audioItem.type.isLiveStream()) {
								break;
							}
							// Download then play: a PLAY intent for AudioService carries the row,
							// the playlist id and a PendingIntent that reloads the saved playlist
							// file. The cache service fires it after the download. Each
							// PendingIntent gets its own request code from RequestCodes.next.
							// Intents that differ only in extras count as equal when matching
							// PendingIntents, and with flags 0 an existing one would come back
							// with its old extras.
							int requestCode = RequestCodes.next();
							Playlist currentPlaylist = playlist;
							String itemTitle = audioItem.title;
							Intent playIntent = new Intent("com.mivorio.dev614087.app1003296.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.mivorio.dev614087.app1003296.extra.TRACK_INDEX", pos);
							playIntent.putExtra("com.mivorio.dev614087.app1003296.extra.PLAYER_TYPE", 0);
							if (currentPlaylist != null) {
								playIntent.putExtra("com.mivorio.dev614087.app1003296.extra.PLAYLIST_ID", currentPlaylist.id);
							}
							playIntent.putExtra("com.mivorio.dev614087.app1003296.extra.PLAYLIST_MANAGER_PREFIX", Audio562332_PlaylistManager.getActionPrefix());
							if (itemTitle != null && !itemTitle.isEmpty()) {
								playIntent.putExtra("com.mivorio.dev614087.app1003296.extra.TITLE", itemTitle);
							}
							Intent loadIntent = Audio562332_PlaylistManager.createLoadIntent(this, "Audio562332_playlist.json");
							playIntent.putExtra("com.mivorio.dev614087.app1003296.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
							PendingIntent contentIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
							// If the PendingIntent is null, nothing is downloaded and an error
							// toast is shown.
							if (contentIntent != null) {
								if (audioCacheService != null) {
									audioCacheService.startDownload(audioItem.uri, false, true, contentIntent);
								} else {
									Intent cacheIntent = new Intent("com.mivorio.dev614087.app1003296.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.mivorio.dev614087.app1003296.extra.FROM_URI", audioItem.uri);
									cacheIntent.putExtra("com.mivorio.dev614087.app1003296.extra.AUTOPLAY", true);
									cacheIntent.putExtra("com.mivorio.dev614087.app1003296.extra.AUTOPLAY_INTENT", contentIntent);
									startService(cacheIntent);
								}
								getAnalyticsEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(Audio562332.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				case 13 :
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(pos);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				case 19 :
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(pos);
						if (audioItem != null) {
							if (audioCacheService == null) {
								intent = new Intent("com.mivorio.dev614087.app1003296.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev614087.app1003296.extra.FROM_URI", audioItem.uri);
								startService(intent);
							} else {
								audioCacheService.deleteCachedFile(audioItem.uri);
							}
						}
					}
					break;
				case 4 :
					if (shareAllowed) {
						intent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(pos);
							if (audioItem != null) {
								// Shares the formatted track line. An empty result is swapped for
								// the listening_to text with the accent color's label.
								String shareText = getListeningText(audioItem);
								if (shareText.length() == 0) {
									String generalText = getString(R.string.listening_to, ThemeColors.getLabel(this, listeningColor));
									shareText = generalText;
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, shareText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				case 6 :
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(pos);
						if (audioItem != null) {
							// The track is stored before showDialog because onPrepareDialog for
							// DIALOG_PROGRESS reads pendingTrackItem to start the lookup.
							pendingTrackItem = audioItem;
							showDialog(DIALOG_PROGRESS);
						}
					}
					break;
				case 18 :
					if (playlist != null && audioService != null) {
						// Restart from the beginning. If this row is the service's current track
						// in this playlist, playback seeks to 0 and the stored progress is reset.
						// For any other row only the stored progress is reset, which needs the
						// cache service. The list redraws only when something changed.
						boolean playingTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos);
						boolean listChanged = false;
						if (playingTrack) {
							audioService.retryCount = 0;
							audioService.setAutoResume(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setItemProgress(playlist.getTrackUri(pos), 0);
							}
							listChanged = true;
						} else {
							if (audioCacheService != null) {
								audioCacheService.setItemProgress(playlist.getTrackUri(pos), 0);
								listChanged = true;
							}
						}
						if (listChanged) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 17 :
					// Stop and pause (17 and 16) act only when the row is the track the service is
					// on in this playlist; retries and auto-resume are turned off before the
					// command.
					if (audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos))) {
						audioService.retryCount = 0;
						audioService.setAutoResume(false);
						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				case 16 :
					if (audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos))) {
						audioService.retryCount = 0;
						audioService.setAutoResume(false);
						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				case 14 :
				case 15 :
					playTrack(pos);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;
				default :
					handled = super.onContextItemSelected(item);
					break;
			}
			return handled;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Checks run in order: external storage mounted, a playlist present, a valid row, not a live
	 * stream, and phone service when a ringtone is asked for. Each failure shows its own toast.
	 * The work itself goes to SetRingtoneService with the track, the playlist folder and the sound
	 * type. SetRingtoneReceiver is registered for its RINGTONE_SET and ERROR broadcasts.
	 */
	private void setAsSound(int trackIndex, int soundType) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, 
				getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
				Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist != null) {
			AudioItem track = null;
			if (playlist.isValidIndex(trackIndex)) {
				track = playlist.getItem(trackIndex);
			}
			if (track != null) {
				if (track.type.isLiveStream()) {
					Toast.makeText(this, 
						getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
						Toast.LENGTH_LONG).show();
					return;
				}
				if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, 
						R.string.unable_to_set_ringtone_on_wifi,
						Toast.LENGTH_LONG).show();
					return;
				}
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.mivorio.dev614087.app1003296.SetRingtoneService.AUDIO_ITEM", track);
				intent.putExtra("com.mivorio.dev614087.app1003296.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.mivorio.dev614087.app1003296.SetRingtoneService.RINGTONE_TYPE", soundType);
				startService(intent);
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * Back from the system write-settings screen, the grant is queried again rather than read from
	 * resultCode. If it is now granted and a request is pending, the storage step runs next;
	 * otherwise the pending pair is dropped. super is always called.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_CODE_WRITE_SETTINGS :
				if (canWriteSettings()) {
					if (permissionRequestCode != -1
						&& permissionTrackIndex != -1) {
						checkStoragePermission(permissionRequestCode, permissionTrackIndex);
					}
				} else {
					permissionRequestCode = -1;
					permissionTrackIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	/**
	 * Play hands the local playlist to the service and starts its current index, or 0 without a
	 * playlist. Pause and stop forward to the service. Prev and next go through the service only
	 * when it is on this playlist; otherwise just the local current index moves and the list
	 * redraws.
	 */
	@Override
	public void onClick(View view) {
        if (view == null) {
            return;
        }
		Intent intent;
		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				int trackIndex = 0;
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
				intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				if (playlist != null) {
					trackIndex = playlist.getCurrentIndex();
				}
				intent.putExtra("com.mivorio.dev614087.app1003296.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.mivorio.dev614087.app1003296.extra.PLAYER_TYPE", 0);
				startService(intent);
				
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			if (isPlayingThisPlaylist()) {
				intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.next(AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			// A two-way toggle: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL.
			ShuffleMode currentMode = getShuffleMode();
			String toastMessage = "";
			if (currentMode == ShuffleMode.SEQUENTIAL) {
				currentMode = ShuffleMode.SHUFFLE;
				toastMessage = getString(R.string.audio_shuffle_is_on);
			} else {
				currentMode = ShuffleMode.SEQUENTIAL;
				toastMessage = getString(R.string.audio_shuffle_is_off);
			}
			setShuffleMode(currentMode, toastMessage);
		} else if (id == R.id.indicator_repeat) {
			RepeatMode currentMode = getRepeatMode();
			String toastMessage = "";
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A mode outside these three
			// leaves everything unchanged.
			switch (currentMode) {
				case OFF :
					currentMode = RepeatMode.ONE_TRACK;
					toastMessage = getString(R.string.repeating_current_song);
					break;
				case ONE_TRACK :
					currentMode = RepeatMode.ALL_TRACKS;
					toastMessage = getString(R.string.repeating_all_songs);
					break;
				case ALL_TRACKS :
					currentMode = RepeatMode.OFF;
					toastMessage = getString(R.string.repeat_is_off);
					break;
				default :
					return;
			}
			setRepeatMode(currentMode, toastMessage);
		}
	}
	/**
	 * Wires the controls and list, restores saved state, then picks the playlist source. If the
	 * manager is already loading, this activity waits for its broadcast. Otherwise an expandable
	 * playlist is loaded from the saved file, and a fixed one is built at once from resources.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcast = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio562332_activity_title);

		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// View.NO_ID leaves the inflated root view with its own id instead of giving it a new
			// one.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton button;
		button = (ImageButton)findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// Resolved only once; later calls keep the first value.
		if (listeningColor == -1) {
			listeningColor = ThemeColors.getAccentColor(this);
		}
		
		boolean restoringTrackInfo = false;
		// Restores the track-info dialog fields, the status text and the refresh-menu flags
		// written in onSaveInstanceState. A saved pendingTrackItem marks an info lookup that was
		// in progress.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			if (pendingTrackItem != null) {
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
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			
			// True when the refresh spinner was wanted before the menu existed;
			// onCreateOptionsMenu starts it then.
			refreshProgressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		if (intent != null && savedInstanceState == null) { // a re-created page does not play it again
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		// A fresh activity has no pending start-from-first-track request.
		autoPlayPending = false;

		// The manager is already loading, so no new load is started and the PLAYLIST_LOADED or
		// PLAYLIST_EXPANDED broadcast supplies the list. Expandability is computed only on a fresh
		// start, because a restored activity read it from the bundle.
		if (Audio562332_PlaylistManager.isLoading(this)) {
			if (savedInstanceState == null) {
		        playlistExpandable = Playlist.isExpandable(this,
		            R.array.Audio562332_track_types,
		            R.array.Audio562332_track_files);
				refreshNeeded = playlistExpandable;
			}
			if (Audio562332_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		} else {
	        playlistExpandable = Playlist.isExpandable(this,
	                R.array.Audio562332_track_types,
	                R.array.Audio562332_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				
				// 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, the maximum age passed for the
				// saved playlist file. While the track-info dialog is shown or being restored, 0
				// is passed instead.
				long maxTimeMillis = 24 * 60 * 60 * 1000;
				if (showingTrackInfo || restoringTrackInfo) {
					maxTimeMillis = 0;
				}
				loadPlaylist(maxTimeMillis);
			} else {
				// A playlist that cannot expand is built straight from the four resource arrays,
				// with the saved shuffle and repeat modes, and shown at once.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Audio562332/playlist_1";
				Playlist.PlaylistBuilder resourceBuilder = builder
	                    .fromResources(this, R.array.Audio562332_track_files,
	                    	R.array.Audio562332_track_titles,
				            R.array.Audio562332_track_descriptions,
				            R.array.Audio562332_track_types);
				resourceBuilder.expandMode = ExpandMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();
				refreshList();
			}
		}

		// Hardware volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// -1 applies the theme's own colors until onToolbarSwatchReady supplies palette colors.
		applyToolbarTheme(-1);
	}
	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
	 * scroll position. With a playlist and a bound service, a track from the launch intent plays
	 * only if the service is stopped, or paused on a different playlist. autoPlayTrack is cleared
	 * either way. A pending start request plays row 0 under the same condition.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
    		recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
				playlist, R.layout.audio_list_row_audio562332));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
			    adapter.setPlaylist(playlist);
			}
		}
		restoreListScroll();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean stopped = audioService.isStopped();
				boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (stopped || (audioService.isPaused() && !sameList)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean stopped = audioService.isStopped();
				boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (stopped || (audioService.isPaused() && !sameList)) {
					playTrack(0);
				}
			} else {
				return;
			}
			autoPlayPending = false;
		}
	}
	/**
	 * Managed dialogs. The progress dialog cancels the running lookup on back, clears the pending
	 * item and is removed so it is rebuilt next time. The track-info dialog inflates a layout kept
	 * in trackInfoView for onPrepareDialog and onSaveInstanceState; OK and cancel both clear
	 * showingTrackInfo.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_PROGRESS:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					if (currentTask != null) {
						currentTask.cancel(true);
						currentTask = null;

						pendingTrackItem = null;
						removeDialog(DIALOG_PROGRESS);
					}
				}
			});
			break;
		case DIALOG_TRACK_INFO:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			
			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.audio_context_menu_track_info)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				})
				.create();
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}
    /**
     * For track info it fills the title, or a "no title" text. Artist, album, year, stream details
     * and description each show their heading, line and text only when non-empty, and are hidden
     * otherwise. For progress it starts the lookup for pendingTrackItem: stream info for live
     * streams, asset metadata for bundled files, and a remote lookup for other uris.
     */
    @Override
	protected void onPrepareDialog(int id, Dialog dialog) {
    	super.onPrepareDialog(id, dialog);
    	switch (id) {
    		case DIALOG_TRACK_INFO :
    			if (showingTrackInfo && trackInfoView != null) {
    				TextView textView;
    				textView = (TextView)trackInfoView.findViewById(R.id.title_text);
    				if (textView != null) {
    					if (trackInfoTitle != null
    						&& trackInfoTitle.length() > 0) {
    						textView.setText(trackInfoTitle);
    					} else {
    						textView.setText(getString(R.string.track_has_no_title));
    					}
    				}
    				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
    				View artistLine = trackInfoView.findViewById(R.id.artist_line);
    				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
    				if (trackInfoArtist != null
    					&& trackInfoArtist.length() > 0) {
    					if (artistHeading != null) {
    						artistHeading.setVisibility(View.VISIBLE);
    					}
    					if (artistLine != null) {
    						artistLine.setVisibility(View.VISIBLE);
    					}
    					if (textView != null) {
    						textView.setText(trackInfoArtist);
    						textView.setVisibility(View.VISIBLE);
    					}
    				} else {
    					if (artistHeading != null) {
    						artistHeading.setVisibility(View.GONE);
    					}
    					if (artistLine != null) {
    						artistLine.setVisibility(View.GONE);
    					}
    					if (textView != null) {
    						textView.setVisibility(View.GONE);
    					}
    				}
    				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
    				View albumLine = trackInfoView.findViewById(R.id.album_line);
    				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
    				if (trackInfoAlbum != null
    					&& trackInfoAlbum.length() > 0) {
    					if (albumHeading != null) {
    						albumHeading.setVisibility(View.VISIBLE);
    					}
    					if (albumLine != null) {
    						albumLine.setVisibility(View.VISIBLE);
    					}
    					if (textView != null) {
    						textView.setText(trackInfoAlbum);
    						textView.setVisibility(View.VISIBLE);
    					}
    				} else {
    					if (albumHeading != null) {
    						albumHeading.setVisibility(View.GONE);
    					}
    					if (albumLine != null) {
    						albumLine.setVisibility(View.GONE);
    					}
    					if (textView != null) {
    						textView.setVisibility(View.GONE);
    					}
    				}
    				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
    				View yearLine = trackInfoView.findViewById(R.id.year_line);
    				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
    				if (trackInfoYear != null
    					&& trackInfoYear.length() > 0) {
    					if (yearHeading != null) {
    						yearHeading.setVisibility(View.VISIBLE);
    					}
    					if (yearLine != null) {
    						yearLine.setVisibility(View.VISIBLE);
    					}
    					if (textView != null) {
    						textView.setText(trackInfoYear);
    						textView.setVisibility(View.VISIBLE);
    					}
    				} else {
    					if (yearHeading != null) {
    						yearHeading.setVisibility(View.GONE);
    					}
    					if (yearLine != null) {
    						yearLine.setVisibility(View.GONE);
    					}
    					if (textView != null) {
    						textView.setVisibility(View.GONE);
    					}
    				}
    				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
    				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
    				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
    				if (trackInfoShoutcast != null
    					&& trackInfoShoutcast.length() > 0) {
    					if (shoutcastHeading != null) {
    						shoutcastHeading.setVisibility(View.VISIBLE);
    					}
    					if (shoutcastLine != null) {
    						shoutcastLine.setVisibility(View.VISIBLE);
    					}
    					if (textView != null) {
    						textView.setText(trackInfoShoutcast);
    						textView.setVisibility(View.VISIBLE);
    					}
    				} else {
    					if (shoutcastHeading != null) {
    						shoutcastHeading.setVisibility(View.GONE);
    					}
    					if (shoutcastLine != null) {
    						shoutcastLine.setVisibility(View.GONE);
    					}
    					if (textView != null) {
    						textView.setVisibility(View.GONE);
    					}
    				}
    				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
    				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
    				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
    				if (trackInfoDescription != null
    					&& trackInfoDescription.length() > 0) {
    					if (descriptionHeading != null) {
    						descriptionHeading.setVisibility(View.VISIBLE);
    					}
    					if (descriptionLine != null) {
    						descriptionLine.setVisibility(View.VISIBLE);
    					}
    					if (textView != null) {
    						textView.setText(trackInfoDescription);
    						textView.setVisibility(View.VISIBLE);
    						
	    					// Posted so the scroll runs after the dialog has laid out its text;
	    					// scrolling before layout would have no height to scroll into.
	    					final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
	    					if (scrollView != null) {
	    						scrollView.post(new Runnable() {
	    							public void run() {
	    								scrollView.scrollTo(0, trackInfoScrollY);
	    							}
	    						});
	    					}
    					}
    				} else {
    					if (descriptionHeading != null) {
    						descriptionHeading.setVisibility(View.GONE);
    					}
    					if (descriptionLine != null) {
    						descriptionLine.setVisibility(View.GONE);
    					}
    					if (textView != null) {
    						textView.setVisibility(View.GONE);
    					}
    				}
    			}
    			break;
    		case DIALOG_PROGRESS :
    			if (pendingTrackItem != null) {
    				final AudioItem audioItem = pendingTrackItem;
    				if (audioItem.type.isLiveStream()) {
    					// A live-stream uri equal to lastBadHtml skips the stream query and shows
    					// the track's own info with PlaybackItem.empty().
    					if (isNewHtml(audioItem.uri)) {
    						pendingTrackItem = audioItem;
	    					Audio562332StreamInfoListener callback = new Audio562332StreamInfoListener(this, audioItem);
	    					ShoutcastInfoTask streamTask = new ShoutcastInfoTask(callback);
	    					currentTask = streamTask;
	    					streamTask.execute(new String[] {audioItem.uri});
    					} else {
    						showTrackInfo(audioItem, PlaybackItem.empty());
    					}
    				} else {
    					pendingTrackItem = audioItem;
    					Audio562332TrackInfoListener callback = new Audio562332TrackInfoListener(this, audioItem);
						if (audioItem.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(callback);
	    					currentTask = assetTask;
							try {
								String filename = audioItem.uri;
								String folder = playlist != null ? playlist.folder : "Audio562332/playlist_1"; // null while a restored page loads its playlist
								String assetFile;
								// An empty or null folder uses the file name alone. Otherwise they
								// are joined: folder "Audio562332/playlist_1" and file "a.mp3"
								// give "Audio562332/playlist_1/a.mp3".
								if (folder == null || "".equals(folder)) {
									assetFile = filename;
								} else {
									assetFile = folder + "/" + filename;
								}
								AssetFileDescriptor afd = getAssets().openFd(assetFile);
								assetTask.execute(new AssetFileDescriptor[] {afd});
							} catch (IOException e) {
								e.printStackTrace();
								currentTask = null;
								pendingTrackItem = null;
								
								if (uiHandler != null) {
									uiHandler.post(new Audio562332ShowPlainTrackInfo(this, audioItem));
								}
								break;
							}
						} else {
							RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
	    					currentTask = remoteTask;
	    					remoteTask.execute(new String[] {audioItem.uri});
						}
    				}
    			} else {
    				// No pending item remains, for example after a restore without one, so an
    				// error display is posted.
    				if (uiHandler != null) {
    					uiHandler.post(new Audio562332ShowTrackInfoError(this));
    				}
    			}
    			break;
    	}
    }
    /**
     * Clears the lookup state at once and posts the dialog work to uiHandler, which was created on
     * the activity's thread. The posted code removes the progress dialog, builds the fields and
     * shows DIALOG_TRACK_INFO. The title gets two line separators and the stream title appended
     * when that title is non-empty. Artist, album and year are always left empty here.
     */
    private void showTrackInfo(final AudioItem audioItem, final PlaybackItem pbItem) {
		currentTask = null;
		pendingTrackItem = null;
		
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				public void run() {
					removeDialog(DIALOG_PROGRESS);
					String newLine = System.getProperty("line.separator");
					String titleValue = audioItem.title;
					String shoutcastValue = "";
					// PlaybackItem.empty() is compared by identity; any other item adds the stream
					// status block.
					if (pbItem != null && pbItem != PlaybackItem.empty()) {
						if (pbItem.getTitle().length() > 0) {
							titleValue += newLine + newLine + pbItem.getTitle();
						}
						// A streamStatus other than 0 counts as online. The next lines list
						// current and unique listeners, then peak, maximum and bitrate, one per
						// line.
						String onlineStatus = getString(pbItem.streamStatus != 0
							? R.string.metadata_status_online
							: R.string.metadata_status_offline);
						shoutcastValue = onlineStatus + newLine
							+ getString(R.string.metadata_current_listeners, pbItem.currentListeners, pbItem.uniqueListeners) + newLine
							+ getString(R.string.metadata_peak_listeners, pbItem.peakListeners) + newLine
							+ getString(R.string.metadata_max_listeners, pbItem.maxListeners) + newLine
							+ getString(R.string.metadata_bitrate, pbItem.bitrate);
					}
					String artistValue = "";
					String albumValue = "";
					String yearValue = "";
					String descriptionValue = audioItem.description;
					trackInfoTitle = titleValue;
					trackInfoShoutcast = shoutcastValue;
					trackInfoArtist = artistValue;
					trackInfoAlbum = albumValue;
					trackInfoYear = yearValue;
					trackInfoDescription = descriptionValue;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(audioItem.uri);
				}
			});
		}
    }
    /**
     * These static helpers let the listener and runnable classes used by onPrepareDialog reach
     * this activity's track-info state.
     */
    static void showStreamTrackInfo(Audio562332 activity, AudioItem audioItem, PlaybackItem pbItem) {
    	activity.showTrackInfo(audioItem, pbItem);
    }
    static void clearTrackInfoTask(Audio562332 activity) {
    	activity.currentTask = null;
    }
    static void clearTrackInfoItem(Audio562332 activity) {
    	activity.pendingTrackItem = null;
    }
    static void resetTrackInfoScroll(Audio562332 activity) {
    	activity.trackInfoScrollY = 0;
    }
    /**
     * True for a non-null string that differs from lastBadHtml; null is always false.
     */
    private boolean isNewHtml(String htmlText) {
		if (htmlText != null && !htmlText.equals(lastBadHtml)) {
			return true;
		}
		return false;
    }

    /**
     * Share is pinned as an always-visible action. The refresh item is kept only when
     * refreshNeeded is set, and its reference is stored for the spinner. If the spinner was
     * requested before the menu existed, it starts now. Otherwise refreshMenuItem is null, so the
     * start and stop animation calls leave the menu alone.
     */
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshProgressActive) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
	/**
	 * Cancels any running info lookup and drops the service reference before the activity goes
	 * away.
	 */
	@Override
	public void onDestroy() {
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		
		super.onDestroy();
	}
	/**
	 * Shuffle items set the mode but still report unhandled, so the superclass also sees them.
	 * Repeat items need a playlist. Share prefers the service's now-playing text when it is
	 * prepared, skipping the no_track placeholder, and adds the uri if the item shows it. Failing
	 * that it uses the local current track, and last the accent-color label.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		RepeatMode currentRepeatMode;
		switch(item.getItemId()) {
			case R.id.shuffle_mode_on:
				handled = false;
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				handled = false;
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					currentRepeatMode = RepeatMode.OFF;
					setRepeatMode(currentRepeatMode, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					currentRepeatMode = RepeatMode.ONE_TRACK;
					setRepeatMode(currentRepeatMode, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					currentRepeatMode = RepeatMode.ALL_TRACKS;
					setRepeatMode(currentRepeatMode, null);
				} else {
					handled = false;
				}
				break;
			case R.id.share:
				String listeningText = "";
				if (audioService != null && audioService.isPrepared()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null
						&& trackTitle.length() > 0
						&& !trackTitle.equals(getString(R.string.no_track))) {
						listeningText = getString(R.string.listening_to, trackTitle);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null
						&& audioItem.showsUri()) {
						if (listeningText.length() > 0) {
							listeningText += " ";
						}
						listeningText += audioItem.uri;
					}
				} else if (playlist != null) {
					int currentTrackIndex = playlist.getCurrentIndex();
					if (currentTrackIndex != -1) {
						listeningText = getListeningText(playlist.getCurrentItem());
					}
				}
				if (listeningText.length() == 0) {
					String defaultListeningText = getString(R.string.listening_to, ThemeColors.getLabel(this, listeningColor));
					listeningText = defaultListeningText;
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, listeningText);
				
				startActivity(intent);
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			case R.id.refresh:
				// The scroll position is saved first because expanding replaces the playlist and
				// refreshList scrolls back to the saved row.
				saveListScroll();
				expandPlaylist();
				
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			default:
				handled = false;
		}
		if (handled) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
    /**
     * Saves the list scroll and current track so refreshList can restore them; the retain flag
     * only lasts until this pause.
     */
    @Override
	public void onPause() {
		super.onPause();
		saveListScroll();
		retainingInstance = false;
	}
	/**
	 * Ticks the submenu entry that matches the current shuffle and repeat modes, as getShuffleMode
	 * and getRepeatMode resolve them.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null) {
				ShuffleMode currentMode = getShuffleMode();
				int currentModeItemId;
				if (currentMode == ShuffleMode.SEQUENTIAL) {
					currentModeItemId = R.id.shuffle_mode_off;
				} else {
					currentModeItemId = R.id.shuffle_mode_on;
				}
				MenuItem checkMe = shuffleMenu.findItem(currentModeItemId);
				if (checkMe != null) {
					checkMe.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null) {
				RepeatMode currentMode = getRepeatMode();
				int currentModeItemId = R.id.repeat_mode_off;
				switch (currentMode) {
					case OFF:
						currentModeItemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						currentModeItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						currentModeItemId = R.id.repeat_mode_all;
						break;
				}
				MenuItem checkMe = repeatMenu.findItem(currentModeItemId);
				if (checkMe != null) {
					checkMe.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
    /**
     * For expandable playlists, the manager's status decides what happens on return: EXPANDED runs
     * the expansion again, and SAVED reloads the file with a one-day maximum age.
     */
    @Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.onActivityRestart();
			PlaylistStatus status = Audio562332_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long maxTimeMillis = 24 * 60 * 60 * 1000;
				loadPlaylist(maxTimeMillis);
			}
		}
	}
    /**
     * The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast;
     * PlaylistManagerReceiver expands the playlist on the second.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent playlistIntent = new Intent(
        	"com.mivorio.dev614087.app1003296.Audio562332.PlaylistManager.action.LOAD", null, this,
        	Audio562332_PlaylistManager.class);
        playlistIntent.putExtra("com.mivorio.dev614087.app1003296.PlaylistManager.extra.FILENAME", "Audio562332_playlist.json");
        playlistIntent.putExtra("com.mivorio.dev614087.app1003296.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(playlistIntent);
    }
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	@Override
	public void onResume() {
		super.onResume();
	}
    /**
     * Marks a configuration-change retention; onPause clears it again.
     */
    @Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	/**
	 * Keys match those read back in onCreate. The dialog's scroll offset is read live from its
	 * ScrollView so a rotation keeps the reading position. pendingTrackItem is saved only when a
	 * lookup is in progress.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (pendingTrackItem != null) {
			savedInstanceState.putParcelable(GETTING_TRACK_INFO, pendingTrackItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshProgressActive);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
	}
	/**
	 * Binds AudioService with the START action unless a binding exists or is under way, and binds
	 * the cache service. Each local receiver is registered only when its field is null, which
	 * onStop restores, so a start never registers one twice. The seek bar is then synced with
	 * whatever the service reports.
	 */
	@Override
	public void onStart() {
		super.onStart();
		
		streamType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev614087.app1003296.audio.action.START", null, this,
	            AudioService.class);
			intent.putExtra("com.mivorio.dev614087.app1003296.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent("com.mivorio.dev614087.app1003296.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
			cacheBound = true; // onStop unbinds it even before it connects
		}
		if (cacheReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev614087.app1003296.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			localBroadcast.registerReceiver(cacheReceiver, intentFilter);
		}
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev614087.app1003296.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev614087.app1003296.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev614087.app1003296.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev614087.app1003296.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev614087.app1003296.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcast.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev614087.app1003296.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev614087.app1003296.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcast.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev614087.app1003296.Audio562332.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev614087.app1003296.Audio562332.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev614087.app1003296.Audio562332.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev614087.app1003296.Audio562332.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev614087.app1003296.Audio562332.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcast.registerReceiver(playlistReceiver, intentFilter);
			}
		}
		updateSeekBar();
	}
	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, and cancels
	 * the cache sync. It unbinds both services and unregisters every receiver. The cached title
	 * and seek-bar views are dropped so they are looked up again, and the refresh spinner is
	 * stopped.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable) {
			if (!Audio562332_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || serviceBinding) { // a binding still waiting for its connection is undone too
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			audioCacheService = null;
		}
		if (cacheReceiver != null) {
			localBroadcast.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		if (audioServiceReceiver != null) {
			localBroadcast.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcast.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcast.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio562332_activity_title);
	}
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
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
	protected boolean isDetailActivity() {
		return false;
	}
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isParentReachable(this, "material");
	}
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	/**
	 * -1 means no palette color was found, so the controls keep their background; the tints are
	 * reapplied either way.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(swatchTextColor);
	}
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	// Moves the playing track over to a freshly loaded playlist and hands it to the service.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Nothing happens without a bound service or a new list.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureLoaded();
				// When the service's list no longer matches the local one, it is only updated if
				// it is the same playlist as the new list; a service playing another playlist is
				// left untouched.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int playingIndex = servicePlaylist.getCurrentIndex();
					// The service's index is trusted only when it points at the item actually
					// playing. Otherwise the playing item is looked up in the new list by
					// equality, then by uri. Example: the service says index 3 but its current
					// item sits at row 5 of the new list, so the new list's current index becomes
					// 5. Not found gives -1, which leaves the index alone.
					if (playingIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(playingIndex), audioService.getCurrentItem())) {
						AudioItem playingItem = audioService.getCurrentItem();
						if (playingItem != null) {
							playingIndex = newPlaylist.indexOf(playingItem);
							if (playingIndex == -1) {
								String playingUri = playingItem.uri;
								playingIndex = newPlaylist.indexOfUri(playingUri);
							}
						} else {
							playingIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(playingIndex)) {
						newPlaylist.setCurrentIndex(playingIndex);
					}
				}
				// Copies the service's playback state so the rows draw the right playing or paused
				// marks.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}
	
    /**
     * LOADED and EXPANDED both adopt PlaylistManager's current playlist, reapply the saved shuffle
     * and repeat modes, sync it to the service and redraw. LOADED also saves it, refreshes the
     * seek bar and resumes the pause blink. EXPANDED always stops the spinner. NOT_LOADED falls
     * back to expanding, and an ERROR with status ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev614087.app1003296.Audio562332.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean updateServicePlaylist = true;
				// Decided before the playlist field is replaced: the service is updated only if it
				// exists and holds no playlist or the same one as the old local list.
				if (audioService == null || (audioService.getPlaylist() != null
					&& !audioService.getPlaylist().isSamePlaylist(playlist))) {
					updateServicePlaylist = false;
				}
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist currentPlaylist = Audio562332_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();
					if (updateServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					updateSeekBar();
					if (audioService != null) {
						if (isPlayingThisPlaylist()) {
							PlaybackState audioState = audioService.getState();
							if (audioState == PlaybackState.Paused) {
								if (blinker != null) {
									blinker.start();
								}
							}
						}
					}
				}
			} else if ("com.mivorio.dev614087.app1003296.Audio562332.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.mivorio.dev614087.app1003296.Audio562332.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean updateServicePlaylist = true;
				if (audioService == null || (audioService.getPlaylist() != null
					&& !audioService.getPlaylist().isSamePlaylist(playlist))) {
					updateServicePlaylist = false;
				}
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist currentPlaylist = Audio562332_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (updateServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				stopRefreshAnimation();
			} else if ("com.mivorio.dev614087.app1003296.Audio562332.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev614087.app1003296.Audio562332.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.mivorio.dev614087.app1003296.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// PlaylistStatus.valueOf throws IllegalArgumentException for a name that is
					// not one of its constants.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING :
							stopRefreshAnimation();
							break;
					}
				}
			}
		}
    }
    public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev614087.app1003296.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev614087.app1003296.SetRingtoneService.ERROR".equals(action)) {
			}
		}
    }
    /**
     * Every broadcast is dropped unless the service is on this playlist. STATE_CHANGED updates the
     * buttons, time and title, then redraws the rows. Stopped resets and clears a real title,
     * Paused starts the time blinking, and Playing and Preparing reset the blink. POSITION_CHANGED
     * moves the seek bar, and ERROR shows its message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
			boolean played = isPlayingThisPlaylist();
			if (!played) {
				return;
			}
            if ("com.mivorio.dev614087.app1003296.broadcast.STATE_CHANGED".equals(action)) {
            	String stateName = intent.getStringExtra("com.mivorio.dev614087.app1003296.extra.STATE");
            	intent.getIntExtra("com.mivorio.dev614087.app1003296.extra.PLAYER_TYPE", 0);
            	PlaybackState state = PlaybackState.valueOf(stateName);
           		switch (state) {
            		case Stopped :
            			if (seekBar == null) {
            				seekBar = (SeekBar)findViewById(R.id.seekbar);
            			}
            			if (seekBar != null) {
	            			seekBar.setProgress(0);
            			}
            			setCurrentTime("0:00");
						updatePlayButtons(false);
            			resetTimeBlink();
            			if (statusText != null
            				&& !statusText.equals(getString(R.string.no_track))) {
            				setTrackTitle("");
            			}
	            		break;
	            	case Paused :
	            		updatePlayButtons(false);
	            		if (blinker != null) {
            				blinker.start();
	            		}
	            		break;
	            	case Playing :
	            		updateSeekBar();
	            		updatePlayButtons(true);
	            		resetTimeBlink();
	            		break;
	            	case Preparing :
           				if (audioService != null) {
           					setTrackTitle(audioService.getNowPlayingText());
           				}
	            		updatePlayButtons(true);
	            		resetTimeBlink();
	            		if (seekBar != null) {
	            			seekBar.setProgress(0);
	            		}
	            		setCurrentTime("0:00");
	            		break;
            	}
            	RecyclerView.Adapter adapter = recyclerView.getAdapter();
            	if (adapter != null) {
					adapter.notifyDataSetChanged();
            	}
            } else if ("com.mivorio.dev614087.app1003296.broadcast.POSITION_CHANGED".equals(action)) {
            	if (seekBar != null) {
            		int position = intent.getIntExtra("com.mivorio.dev614087.app1003296.extra.SEEK_POSITION", 0);
	            	seekBar.setProgress(position);
	            	setCurrentTime(TimeFormatter.format(position));
	            }
			} else if ("com.mivorio.dev614087.app1003296.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev614087.app1003296.extra.NOW_PLAYING_TEXT");
				// An empty now-playing text becomes the no_track placeholder. A stopped service
				// that still shows a real title gets a blank title instead.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == PlaybackState.Stopped
					&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
				return;
			} else if ("com.mivorio.dev614087.app1003296.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev614087.app1003296.broadcast.ERROR".equals(action)) {
            	String message = intent.getStringExtra("com.mivorio.dev614087.app1003296.extra.ERROR_MESSAGE");
            	if (message != null) {
					setTrackTitle(message);
            	}
            }
        }
    }
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

	/**
	 * The view is looked up lazily and cached; onStop does not clear this field, unlike
	 * trackTitleView.
	 */
	private void setCurrentTime(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}
	private void setTotalTime(String timeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}
	/**
	 * The binder exposes the service through serviceRef. On connect it syncs the seek bar and
	 * restarts the blink if paused. A service with no playlist, or an empty one, receives the
	 * local list. If the service already holds the same playlist, the activity adopts the
	 * service's instance so both share one current index and state. Any pending auto-play then
	 * runs without the stopped-or-paused check refreshList applies.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;
			updateSeekBar();
			boolean played = isPlayingThisPlaylist();
			if (audioService != null && played) {
				PlaybackState audioState = audioService.getState();
				if (audioState == PlaybackState.Paused) {
					if (blinker != null) {
						blinker.start();
					}
				}
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
				} else {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						
						audioService.retryCount = 0;
						audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			ShuffleMode shuffleMode = getShuffleMode();
			updateShuffleIndicator(shuffleMode);
			RepeatMode repeatMode = getRepeatMode();
			updateRepeatIndicator(repeatMode);
		}
		// Only the bound flag changes; audioService keeps its last reference.
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};
	/**
	 * Selects the shared cache file, merges in and deletes the older per-activity file, then
	 * starts CacheSyncTask to reconcile each row's cache state with the files on disk and with the
	 * current playback.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;
			
			String filename = "audio_cache.dat";
			audioCacheService.selectFile(filename);
			
			String oldCacheFileName = "Audio562332_cache.dat";
			audioCacheService.mergeAndDelete(oldCacheFileName);
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Audio562332.this;
			cacheTask.execute();
		}
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheServiceApi = null;
			audioCacheService = null; // the connection is gone: menu actions send intents until it is back
		}
	};
	/**
	 * Sets the local current index first, then reads that row's item through the adapter and stops
	 * if there is none. The play command needs a bound service. The title view is cleared so the
	 * next title update finds it again. If the service is not yet bound, the same intent is also
	 * bound with; otherwise the seek bar is synced at once.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem track = null;
		if (adapter != null) {
			track = adapter.getItem(index);
		}
		if (track == null) {
			return;
		}
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this,
				audioService.getClass());
			intent.putExtra("com.mivorio.dev614087.app1003296.extra.TRACK_INDEX", index);
			startService(intent);
			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}
	/**
	 * statusText keeps the last title even when the view is missing; it is saved in the instance
	 * state and compared with the no_track placeholder elsewhere.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}
	@Override
	protected void onUserLeaveHint() {
	}
	
	/**
	 * A missing key gives OFF. A stored name that is not a RepeatMode constant makes valueOf
	 * throw.
	 */
	private RepeatMode loadRepeatMode() {
		RepeatMode repeatMode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String defaultName = RepeatMode.OFF.name();
			String modeName = prefs.getString("REPEAT_MODE", defaultName);
			repeatMode = RepeatMode.valueOf(modeName);
		}

		return repeatMode;
	}
	/**
	 * One private preference file holds REPEAT_MODE and PLAYLIST_MODE for this screen.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev614087.app1003296.AudioActivity", Context.MODE_PRIVATE);
	}
	/**
	 * Resolution order: stored preference, then the local playlist, then the service, then OFF.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode repeatMode = loadRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else {
				if (audioService != null) {
					repeatMode = audioService.getRepeatMode();
				} else {
					repeatMode = RepeatMode.OFF;
				}
			}
		}
		
		return repeatMode;
	}
	/**
	 * Same order as getRepeatMode, ending with SEQUENTIAL.
	 */
	private ShuffleMode getShuffleMode() {
		ShuffleMode shuffleMode = loadShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					shuffleMode = audioService.getShuffleMode();
				} else {
					shuffleMode = ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return shuffleMode;
	}
	/**
	 * The shuffle mode is stored under the PLAYLIST_MODE key; a missing key gives SEQUENTIAL.
	 */
	private ShuffleMode loadShuffleMode() {
		ShuffleMode shuffleMode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String defaultName = ShuffleMode.SEQUENTIAL.name();
			String modeName = prefs.getString("PLAYLIST_MODE", defaultName);
			shuffleMode = ShuffleMode.valueOf(modeName);
		}

		return shuffleMode;
	}
	
	/**
	 * getPreferences uses this activity's own preference file, separate from getPrefs; a missing
	 * index scrolls to row 0.
	 */
	private void restoreListScroll() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int firstIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(firstIndex);
			}
		}
	}
	/**
	 * Stores the first fully visible row, with -1 (no row fully visible) turned into 0, and, when
	 * there is a playlist, its player state and current index. commit writes synchronously before
	 * returning.
	 */
	private void saveListScroll() {
		if (layoutManager != null) {
			int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstIndex == -1) {
				firstIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
    /**
     * True when the bound service holds the same playlist as this screen. That playlist may be
     * paused or stopped, not only playing.
     */
    private boolean isPlayingThisPlaylist() {
    	boolean played = false;
		if (audioService != null && playlist != null) {
			if (playlist.isSamePlaylist(audioService.getPlaylist())) {
				played = true;
			}
		}
		return played;
    }
	/**
	 * Before Android 6.0 the settings permission needs no runtime grant, so this is always true
	 * there.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!Settings.System.canWrite(this)) {
				return false;
			}
		}
		return true;
	}
	/**
	 * No TelephonyManager counts as having phone service; only an explicit PHONE_TYPE_NONE, as on
	 * Wi-Fi-only devices, returns false.
	 */
	private boolean hasPhoneService() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null
			|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	/**
	 * Only MEDIA_MOUNTED counts; a read-only mount is treated as unavailable.
	 */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	/**
	 * Stores the pending pair, then asks for confirmation. OK opens the system screen where this
	 * package can be allowed to modify settings, and its return lands in onActivityResult under
	 * REQUEST_CODE_WRITE_SETTINGS. Cancel, back or any other button drops the request.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
		permissionRequestCode = requestCode;
		permissionTrackIndex = trackIndex;
		
		String message = getString(R.string.write_settings_permission_request);
		
		showConfirmDialog(message, new DialogInterface.OnClickListener() {
			public void onClick (DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE :
						Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						settingsIntent.setData(Uri.parse("package:com.mivorio.dev614087.app1003296"));
			    		startActivityForResult(settingsIntent, REQUEST_CODE_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE :
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
						break;
					default :
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
						break;
				}
			}
		},
		new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
			}
		});
	}
	/**
	 * The same listener serves OK and Cancel, so the callers switch on the button code.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create().show();
	}
	/**
	 * The playlist is published through setCurrentPlaylist before the SAVE action starts, because
	 * the intent carries only the file name.
	 */
	private void savePlaylist() {
		String filename = "Audio562332_playlist.json";
		Intent playlistIntent = new Intent(
			"com.mivorio.dev614087.app1003296.Audio562332.PlaylistManager.action.SAVE", null, this,
			Audio562332_PlaylistManager.class);
		playlistIntent.putExtra("com.mivorio.dev614087.app1003296.PlaylistManager.extra.FILENAME", filename);
		Audio562332_PlaylistManager.setCurrentPlaylist(playlist);
		startService(playlistIntent);
	}

    /**
     * Distinct from the permission request codes 1 to 3 used above.
     */
    public static final int REQUEST_CODE_WRITE_SETTINGS = 50;
   
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean retainingInstance;
    private int rotation = -1;
    /**
     * Launch-intent row to auto-play; -1 means none.
     */
    private int autoPlayTrack = -1;
    /**
     * While the service reports playing, it re-posts itself every 1000 ms through the seek bar,
     * updating progress and elapsed time. A position of -1 shows "0:00". Once playback stops, the
     * chain ends on its own, and it also ends once there is no service or seek bar.
     */
    private Runnable progressUpdater = new Runnable() {
    	public void run() {
    		if (audioService == null) {
    			return;
    		}
    		if (seekBar == null) {
    			return;
    		}
    		
    		int position = audioService.getCurrentPosition();
    		if (position != -1) {
    			seekBar.setProgress(position);
    			setCurrentTime(TimeFormatter.format(position));
    		} else {
    			seekBar.setProgress(position);
    			setCurrentTime("0:00");
    		}
    		if (audioService.isPlaying()) {
    			seekBar.postDelayed(progressUpdater, 1000);
    		}
    	}
    };
    /**
     * Looks the seek bar up again on every call. If the service is not on this playlist, it
     * disables and zeroes the controls and shows no_track. Otherwise, once the service is
     * prepared, the bar's maximum becomes the duration, both times are shown and the updater
     * starts if playing. A missing title is filled from the service's now-playing text.
     */
    private void updateSeekBar() {
    	seekBar = (SeekBar)findViewById(R.id.seekbar);
    	if (seekBar == null) {
    		return;
    	}
    	if (audioService == null || !isPlayingThisPlaylist()) {
			seekBar.setEnabled(false);
    		seekBar.setProgress(0);
    		updatePlayButtons(false);
    		setCurrentTime("0:00");
    		setTotalTime("0:00");
   			setTrackTitle(getString(R.string.no_track));
			resetTimeBlink();
   			
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
    	} else {
			seekBar.setEnabled(true);
	    	if (audioService.isPrepared()) {
	    		seekBar.setMax(audioService.getDuration());
	   			if (trackTitleView == null
	   				|| statusText == null
	   				|| statusText.equals(getString(R.string.no_track))) {
	   				setTrackTitle(audioService.getNowPlayingText());
	   			}
	    		int position = audioService.getCurrentPosition();
	    		if (position != -1) {
	    			seekBar.setProgress(position);
	    			
					String timeText = TimeFormatter.format(position);
					setCurrentTime(timeText);
	    		} else {
		    		seekBar.setProgress(0);
		    		setCurrentTime("0:00");
	    		}
	    		int duration = audioService.getDuration();
	    		if (duration != -1) {
					String timeText = TimeFormatter.format(duration);
					setTotalTime(timeText);
	    		} else {
					setTotalTime("0:00");
	    		}
	    		if (audioService.isPlaying()) {
		    		seekBar.postDelayed(progressUpdater, 1000);
	    		}
	    	} else {
	    		seekBar.setProgress(0);
	    	}
			// User drags seek the service only while it is still on this playlist; the elapsed
			// time text follows the thumb either way.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser) {
						if (audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							String timeText = TimeFormatter.format(progress);
							setCurrentTime(timeText);
						}
					}
				}
				public void onStartTrackingTouch(SeekBar seekBar) {
				}
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});
			updatePlayButtons(audioService.isPlaying());
	    }
    }
	/**
	 * The track whose info lookup is in progress; null when none. onSaveInstanceState keeps it
	 * across recreation.
	 */
	AudioItem pendingTrackItem;
	
	/**
	 * Publishes a bare playlist carrying the saved modes, then asks the manager to expand it from
	 * the four resource arrays and save the result to the JSON file. The spinner runs until a
	 * PLAYLIST_EXPANDED broadcast, or an ERROR with status ERROR_EXPANDING.
	 */
	private void expandPlaylist() {
		String action = "com.mivorio.dev614087.app1003296.Audio562332.PlaylistManager.action.EXPAND";
		Intent playlistIntent = new Intent(action, null, getApplicationContext(), Audio562332_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio562332/playlist_1";
		builder.expandMode = ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Playlist playlist = builder.build();
		Audio562332_PlaylistManager.setCurrentPlaylist(playlist);

		int fileArrayResId = R.array.Audio562332_track_files;
		playlistIntent.putExtra("com.mivorio.dev614087.app1003296.PlaylistManager.extra.FILES_RES_ID", fileArrayResId);
		int titleArrayResId = R.array.Audio562332_track_titles;
		playlistIntent.putExtra("com.mivorio.dev614087.app1003296.PlaylistManager.extra.TITLES_RES_ID", titleArrayResId);
		int descriptionArrayResId = R.array.Audio562332_track_descriptions;
		playlistIntent.putExtra("com.mivorio.dev614087.app1003296.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptionArrayResId);
		int typeArrayResId = R.array.Audio562332_track_types;
		playlistIntent.putExtra("com.mivorio.dev614087.app1003296.PlaylistManager.extra.TRACK_TYPES_RES_ID", typeArrayResId);
		String filename = "Audio562332_playlist.json";
		playlistIntent.putExtra("com.mivorio.dev614087.app1003296.PlaylistManager.extra.FILENAME", filename);
		playlistIntent.putExtra("com.mivorio.dev614087.app1003296.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		startService(playlistIntent);
    	startRefreshAnimation();
	}
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager localBroadcast;
    private boolean cacheBound;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Ids for the managed showDialog and removeDialog calls; onCreateDialog and onPrepareDialog
     * switch on them.
     */
    static final int DIALOG_PROGRESS = 3;
    static final int DIALOG_TRACK_INFO = 2;
    /**
     * Created during construction, so its posts run on the activity's main thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Non-null only while the options menu keeps its refresh entry.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshProgressActive;
    private boolean refreshNeeded;
    
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    boolean showingTrackInfo;
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist;
	String trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	private View trackInfoView;
	/**
	 * The info lookup in progress. The progress dialog's cancel and onDestroy cancel it, and the
	 * listener helpers clear it when it finishes.
	 */
	InfoLoadTask currentTask;
	int trackInfoScrollY;

	/**
	 * The last stream uri held in this field; isNewHtml compares against it, and it is saved and
	 * restored with the instance state.
	 */
	volatile String lastBadHtml;
    private AudioCacheService audioCacheService;
	/**
	 * Reconciles cache records with disk and with playback on a background thread. For each ready
	 * entry, a user-cached item whose file is gone loses its downloaded flag. A DOWNLOADED item
	 * gets the flag when the file exists and falls back to NONE when it does not. QUEUED items
	 * start downloading when queuing is allowed, and PLAYING or STREAMING marks on other tracks
	 * become STOPPED. It returns whether anything was written.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio562332 activity;
		@Override
		protected final void onCancelled() {
		}
		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = activity.playlist; // the UI thread may replace or null these fields meanwhile
			AudioCacheService audioCacheService = activity.audioCacheService;
			AudioService audioService = activity.audioService;
			boolean updateUI = false;
			if (playlist != null && audioCacheService != null) {
				boolean allowCaching = CachePolicy.isStorageAvailable();
				boolean allowQueuing = CachePolicy.isQueueProcessingEnabled();
				if (audioService != null) {
					boolean audioAttachedToCurPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// When the service is on another playlist, AudioItem.empty() is compared
					// instead of the service's current item.
					AudioItem playingItem = audioAttachedToCurPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					// The cancellation check lets onStop end a long loop early.
					for (int x = 0; x < count && !isCancelled(); x++) {
						AudioItem audioItem = playlist.getItem(x);
						if (audioItem != null) {
							String uri = audioItem.uri;
							boolean playing = audioItem.isSameAs(playingItem);
							if (audioCacheService.isItemReady(uri)) {
								CacheItem item = audioCacheService.getCacheItem(uri);
								if (item.cached) {
										// user cached
									boolean fileFound = allowCaching
										&& audioCacheService != null
										&& item.fileName != null && item.fileName.length() > 0
										&& new File(audioCacheService.getFilePath(item.fileName)).exists();
									if (!fileFound) {
										audioCacheService.setItemDownloaded(uri, false);
										updateUI = true;
									}
								} else {
									CacheState state = item.state;
									if (state == CacheState.DOWNLOADED) {
										boolean fileFound = allowCaching
											&& audioCacheService != null
											&& item.fileName != null && item.fileName.length() > 0
											&& new File(audioCacheService.getFilePath(item.fileName)).exists();
										if (fileFound) {
											audioCacheService.setItemDownloaded(uri, true);
										} else {
											audioCacheService.setItemState(uri, CacheState.NONE);
										}
										updateUI = true;
									}
								}
								// item.state is read from the CacheItem fetched at the top of this
								// iteration.
								CacheState state = item.state;
								if (allowQueuing && state == CacheState.QUEUED) {
									if (audioItem.isDownloadable()) {
										if (!audioItem.type.isLiveStream()) {
											audioCacheService.download(audioItem.uri);
										}
									}
								} else {
									if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
										if (!audioAttachedToCurPlaylist || !playing) {
											audioCacheService.setItemState(uri, CacheState.STOPPED);
											updateUI = true;
										}
									}
								}
							}
							// The service's current track gets STREAMING, PLAYING or PAUSED from
							// the service's live state. A track that is neither playing nor paused
							// keeps its record.
							if (audioAttachedToCurPlaylist && playing) {
								CacheState newState;
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										newState = CacheState.STREAMING;
									} else {
										newState = CacheState.PLAYING;
									}
								} else {
									if (!audioService.isPaused()) {
										continue;
									}
									newState = CacheState.PAUSED;
								}
								audioCacheService.setItemState(uri, newState);
								updateUI = true;
							}
						}
					}
				} else {
					// Without a bound audio service only the file checks run. Entries that need no
					// change skip to the next row, so updateUI turns true only when something was
					// written.
					int count = playlist.size();
					for (int x = 0; x < count && !isCancelled(); x++) {
						AudioItem audioItem = playlist.getItem(x);
						if (audioItem != null) {
							String uri = audioItem.uri;
							if (audioCacheService.isItemReady(uri)) {
								CacheItem item = audioCacheService.getCacheItem(uri);
								if (item.cached) {
										// user cached
									boolean fileFound = allowCaching
										&& audioCacheService != null
										&& item.fileName != null && item.fileName.length() > 0
										&& new File(audioCacheService.getFilePath(item.fileName)).exists();
									if (fileFound) {
										continue;
									}
									audioCacheService.setItemDownloaded(uri, false);
								} else {
									CacheState state = item.state;
									if (state == CacheState.DOWNLOADED) {
										boolean fileFound = allowCaching
											&& audioCacheService != null
											&& item.fileName != null && item.fileName.length() > 0
											&& new File(audioCacheService.getFilePath(item.fileName)).exists();
										if (fileFound) {
											audioCacheService.setItemDownloaded(uri, true);
										} else {
											audioCacheService.setItemState(uri, CacheState.NONE);
										}
									} else {
										continue;
									}
								}
								updateUI = true;
							}
						}
					}
				}
			}
			return updateUI;
		}
		/**
		 * The list redraws only when the task finished uncancelled and reported a change.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean updateUIObject = (Boolean)result;
			boolean updateUI = !isCancelled() && updateUIObject;
			if (updateUI && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	private CacheSyncTask cacheTask;
	/**
	 * Stops the blinker and forces the time visible, because a blink may have left it INVISIBLE.
	 */
	private void resetTimeBlink() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	private boolean timeVisible = false;
	/**
	 * Each tick flips the elapsed time between visible and invisible. It is started on pause and
	 * stopped by resetTimeBlink.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
				timeVisible = !timeVisible;
			}
		}
	});
	/**
	 * SHUFFLE is tinted with defaultTint and SEQUENTIAL with activeTint, on the plain shuffle
	 * icon. Any other mode gets the plain icon in activeTint.
	 */
	private void updateShuffleIndicator(ShuffleMode shuffleMode) {
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			int tintColor = activeTint;
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					tintColor = activeTint;
					break;
				case SHUFFLE:
					tintColor = defaultTint;
					break;
				default :
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
	}
	/**
	 * ONE_TRACK switches to the repeat-one icon, and ALL_TRACKS and OFF use the plain repeat icon.
	 * Both repeating modes end up tinted with defaultTint and OFF with activeTint.
	 */
	private void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			int tintColor = activeTint;
			switch (repeatMode) {
				case ALL_TRACKS :
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(ThemeAttributes.resolveColor(this, R.attr.colorPrimary));
					tintColor = defaultTint;
					break;
				case ONE_TRACK :
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					tintColor = defaultTint;
					break;
				case OFF :
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					tintColor = activeTint;
					break;
				default :
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
	}
	/**
	 * Sets the mode on the local playlist and reshuffles it when turning shuffle on. The service's
	 * playlist gets the same mode but is shuffled only if its order differs from the local one, so
	 * a shared instance already shuffled above is not shuffled twice. The mode is stored under
	 * PLAYLIST_MODE. Menu calls pass a null message, so only button taps show a toast.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				boolean sameList = false;
				if (playlist != null) {
					sameList = servicePlaylist.hasSameOrder(playlist);
				}
				if (!sameList) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}
	/**
	 * The mode goes to the service, the local playlist, the indicator and the REPEAT_MODE
	 * preference, so getRepeatMode returns it from then on.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}
	/**
	 * One Toast is reused, so quick repeated toggles replace its text instead of queuing several
	 * toasts.
	 */
	private void showToast(String toastMessage) {
		if (toastMessage == null || toastMessage.length() == 0) {
			return;
		}
		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			toast.setText(toastMessage);
			toast.show();
		}
	}
	/**
	 * Pause is shown only when playing and the service is on this playlist; otherwise play is
	 * shown. Exactly one of the two is visible when both views exist.
	 */
	private void updatePlayButtons(boolean playing) {
		boolean showPlay = true;
		boolean showPause = false;
		if (playing && isPlayingThisPlaylist()) {
			showPlay = false;
			showPause = true;
		}
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPlay) {
				playButton.setVisibility(View.VISIBLE);
			} else {
				playButton.setVisibility(View.GONE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Without a menu item yet, the request stays in refreshProgressActive for onCreateOptionsMenu.
	 * With one, the progress layout is set as its action view and the flag is cleared.
	 */
	private void startRefreshAnimation() {
		refreshProgressActive = true;
		if (refreshMenuItem != null) {
			refreshProgressActive = false;
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
		}
	}
	/**
	 * Restores the normal refresh icon and drops any deferred start request.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		refreshProgressActive = false;
	}
}
