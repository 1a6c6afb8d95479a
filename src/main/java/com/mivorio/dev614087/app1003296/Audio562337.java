/*
 * Activity that lists a fixed set of audio tracks with player controls, driving playback through a
 * bound AudioService and per-track downloads through a bound AudioCacheService. The playlist is
 * either built from string-array resources or, when expandable, loaded, expanded and saved by
 * Audio562337_PlaylistManager, whose results arrive as local broadcasts. Player state changes also
 * arrive as broadcasts and drive the seek bar, title and buttons. Services are bound and receivers
 * registered in onStart and released in onStop. Track info runs through dialog 3, a progress
 * dialog whose preparation starts a lookup task, and dialog 2, which shows the fields that
 * callbacks fill.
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

import java.io.File;
import java.io.IOException;

/**
 * The list and context-menu callbacks come from the PlaylistAdapter, which refreshPlaylistView
 * creates with this activity as its listeners.
 */
public class Audio562337
  extends MivorioActivity
  implements View.OnClickListener, PlaylistAdapter.ListClickListener, PlaylistAdapter.ContextMenuListener
{
  private static boolean sDefaultEnabled = true;
  /**
   * Shared by all instances; only isParentReachable consults it.
   */
  private static MivorioActivity.ThemeHelper themeChecker = new MivorioActivity.ThemeHelper();
  private int toolbarColor;
  /**
   * Last text given to setTrackTitle. It is compared with the no_track string to decide whether
   * service text may replace it, and it is saved and restored across re-creation.
   */
  private String statusText;
  private AudioService audioService;
  /**
   * Each receiver field is non-null only between its registration in onStart and its removal in
   * onStop, which keeps onStart from registering a second copy.
   */
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * Set when the cache bind is requested and again on connection; cleared by onStop and on
   * disconnect.
   */
  private boolean cacheBound;
  private AudioCacheService cacheService;
  private SetRingtoneReceiver ringtoneReceiver;
  private AudioCacheServiceReceiver cacheReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager broadcastManager;
  /**
   * A new sync task starts each time the cache service connects, and onStop cancels it.
   */
  private CacheSyncTask cacheTask;
  /**
   * Content view inflated for dialog 2. onPrepareDialog fills it, and onSaveInstanceState reads
   * its scroll offset.
   */
  private View trackInfoView;
  /**
   * Vertical offset of the track-info scroll view. It is set to 0 whenever new info is shown and
   * re-applied after the description text is set.
   */
  int trackInfoScrollY;
  /**
   * The texts shown by dialog 2. A null or empty field hides its heading, separator and text; only
   * the title falls back to a "no title" string.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info is being fetched. It is non-null from the context-menu choice until a result
   * or failure clears it, and it is saved so that a re-created activity prepares the lookup dialog
   * again.
   */
  AudioItem trackInfoItem;
  /**
   * Running lookup task; cancelling dialog 3 or destroying the activity cancels it.
   */
  InfoLoadTask trackInfoTask;
  /**
   * URL of the last stream whose info load failed with code -3 or -1. The stream listener writes
   * it from its callback, and volatile makes a write from another thread visible to the UI thread.
   * hasNewHtml reads it to skip a repeat fetch.
   */
  volatile String lastBadHtml;
  /**
   * True when the track resources must be expanded by the playlist manager. It selects the load,
   * expand and save path instead of building the playlist directly from resources.
   */
  private boolean playlistExpandable;
  private boolean autoPlayFirst;
  private boolean retainingInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Refresh action in the options menu; null before the menu exists or when no refresh action is
   * needed.
   */
  private MenuItem refreshMenuItem;
  /**
   * Records a spinner request made before the refresh item existed, so onCreateOptionsMenu can
   * start it later.
   */
  private boolean startProgressWhenReady;
  /**
   * Keeps the refresh action in the menu; it is true for expandable playlists and survives
   * re-creation.
   */
  private boolean needRefreshAction;
  /**
   * True while dialog 2 should be on screen. Its OK button and cancel clear it, and it is saved so
   * the dialog state survives re-creation.
   */
  boolean showingTrackInfo;
  /**
   * Playlist shown here. When the service already holds the same playlist, it is replaced by the
   * service's instance, so index and state changes are seen by both.
   */
  private Playlist playlist;
  private CacheServiceApi cacheServiceApi;
  /**
   * Views looked up lazily on first use; seekBar and trackTitleView are dropped in onStop and
   * found again when next needed.
   */
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * -1 means not chosen; onCreate replaces it with the theme accent color, which the share
   * fallback text labels.
   */
  int themeColor = -1;
  /**
   * Request type (1 ringtone, 2 notification, 3 alarm) and track index kept across a permission or
   * settings round trip; -1 in either means nothing is pending.
   */
  private int pendingRequestType = -1;
  private int pendingTrackIndex = -1;
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * Created once by showToast and reused with new text for each message.
   */
  private Toast toast = null;
  /**
   * Icon tints; applyThemeColors replaces both from onCreate and again when the toolbar swatch
   * arrives.
   */
  private int activeColor = -536870913;
  private int inactiveColor = -536870913;
  /**
   * serviceBinding marks a bind request made but not yet undone; together with serviceBound it
   * stops onStart from binding a second time.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  /**
   * Menu switches; all start true and nothing in this class changes them.
   */
  private boolean showRingtoneMenu = true;
  private boolean showNotificationMenu = true;
  private boolean showAlarmMenu = true;
  private boolean showShareMenu = true;
  private boolean showShareAction = true;
  /**
   * State the blinker applies on its next tick.
   */
  private boolean blinkVisible = false;
  /**
   * Created while the activity is constructed on the main thread, so it posts to the main looper;
   * lookup results use it to reach the UI thread.
   */
  private final Handler handler = new Handler();
  private int lastRotation = -1;
  /**
   * Track index from the launching intent's AutoPlayTrack extra. It is played once both the
   * playlist and the service are ready, then reset to -1.
   */
  private int autoPlayTrack = -1;
  private ServiceConnection playerConnection = new ServiceConnection()
  {
    // On connection, takes the service from the binder, redraws the controls and reconciles
    // playlists. If the service holds a non-empty playlist that is the same as this one, that
    // instance is adopted and given to the adapter. A different non-empty playlist is left alone.
    // A missing or empty one is replaced by this activity's playlist.
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
      serviceBound = true;
      refreshPlayerUi();
      logMissingSeekBar();
      // A player already paused on this playlist gets the blinking time right away, without
      // waiting for a state broadcast.
      if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
        startBlinking();
      }
      if (playlist != null && audioService != null)
      {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          if (playlist.isSamePlaylist(servicePlaylist))
          {
            playlist = servicePlaylist;
            audioService.retryCount = 0;
            audioService.setAutoResume(updateCacheStatus());
            updateCacheStatus();
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }
        else
        {
          audioService.setPlaylist(playlist);
          audioService.retryCount = 0;
          audioService.setAutoResume(updateCacheStatus());
        }
        updateCacheStatus();
        // An auto-play request is served here at most once and then cleared, so a later re-bind
        // does not start the track again.
        if (autoPlayTrack >= 0)
        {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayFirst = false;
        }
        else if (autoPlayFirst)
        {
          playTrack(0);
          autoPlayFirst = false;
        }
      }
      updateModeIcons();
    }
    
    // Only the flag is reset; audioService keeps its last reference, and its other users check
    // their own conditions.
    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      serviceBound = false;
    }
  };
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    // On connection, keeps the service, prepares its cache files, starts a CacheSyncTask to
    // reconcile item states with the disk, and refreshes the cache status.
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
      cacheBound = true;
      cacheService.selectFile("audio_cache.dat");
      cacheService.mergeAndDelete("Audio562337_cache.dat");
      cacheTask = new CacheSyncTask();
      // owner must be set before execute, because doInBackground reads the playlist and services
      // through it.
      cacheTask.owner = Audio562337.this;
      cacheTask.execute();
      updateCacheStatus();
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      cacheBound = false;
      cacheServiceApi = null;
      cacheService = null; // the connection is gone: menu actions send intents until it is back
      updateCacheStatus();
    }
  };
  // Toggles the current time view on and off while playback is paused.
  private Blinker blinker = new Blinker(new Runnable()
  {
    @Override
    public final void run()
    {
      // Each tick swaps the time view between visible and invisible; with no time view found, the
      // blinker does nothing.
      if (currentTimeView != null)
      {
        TextView view;
        int visibility;
        if (blinkVisible) {
          view = currentTimeView;
          visibility = View.VISIBLE;
        } else {
          view = currentTimeView;
          visibility = View.INVISIBLE;
        }
        view.setVisibility(visibility);
        blinkVisible = !blinkVisible;
      }
    }
  });
  /**
   * Polls the service for its position once a second. It reschedules itself only while isPlaying
   * is true, so it stops after pause or stop until refreshPlayerUi posts it again.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      if (audioService != null)
      {
        if (seekBar != null)
        {
          int position = audioService.getCurrentPosition();
          // A position of -1 shows as 0:00 instead of a formatted time.
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTime(formatTime(position));
          } else {
            seekBar.setProgress(position);
            setCurrentTime("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(Audio562337.this.progressUpdater, 1000L);
          }
          return;
        }
        logMissingSeekBar();
      }
    }
  };
  
  /**
   * Static entry point that lets the stream listener reach the private showTrackInfo.
   */
  static void showStreamTrackInfo(Audio562337 audio, AudioItem item, PlaybackItem metadata)
  {
    audio.showTrackInfo(item, metadata);
  }
  
  /**
   * The static helpers below let the listener and runnable classes reset this activity's
   * track-info state from outside.
   */
  static void resetTrackInfoScroll(Audio562337 audio)
  {
    audio.trackInfoScrollY = 0;
  }
  
  static void clearTrackInfoTask(Audio562337 audio)
  {
    audio.trackInfoTask = null;
  }
  
  static void clearTrackInfoItem(Audio562337 audio)
  {
    audio.trackInfoItem = null;
  }
  
  private static boolean isPlaylistSynced()
  {
    return true;
  }
  
  private static boolean logMissingSeekBar()
  {
    return false;
  }
  
  private static boolean acceptNowPlayingText()
  {
    return true;
  }
  
  private static boolean updateCacheStatus()
  {
    return false;
  }
  
  /**
   * Formats milliseconds for the time views through TimeFormatter.
   */
  private static String formatTime(int millis)
  {
    return TimeFormatter.format(millis);
  }
  
  /**
   * False when the cache service is unbound or the name is null or empty; otherwise it checks the
   * file at the path the service gives for the name. CacheSyncTask calls it from its background
   * thread.
   */
  private boolean cachedFileExists(String fileName)
  {
    return this.cacheService != null && fileName != null && fileName.length() > 0 && new File(this.cacheService.getFilePath(fileName)).exists();
  }
  
  /**
   * Builds the share text: the title, plus artist, album and year in parentheses when any of them
   * is non-empty, wrapped in the listening_to string. Example: title "Song", artist "A", no album,
   * year "1999" gives "Song (A, 1999)"; album "B" alone gives "Song (B)"; year alone gives "Song
   * (1999)". With no title it uses the URI; a null item yields the wrapper around empty text.
   */
  private String describeItem(AudioItem item)
  {
    String text = "";
    if (item != null)
    {
      String title = item.title;
      if (title != null && title.length() > 0)
      {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        if (hasArtist || hasAlbum || hasYear)
        {
          String details = title + " (";
          if (hasArtist) {
            String withArtist = details + artist;
            details = hasAlbum ? withArtist + ", " + album : withArtist;
            if (hasYear) {
              details = details + ", " + year;
            }
          } else if (!hasAlbum) {
            if (hasYear) {
              details = details + year;
            }
          } else {
            details = details + album;
            if (hasYear) {
              details = details + ", " + year;
            }
          }
          title = details + ")";
        }
        // When showsUri is true, the URI follows the title after one space.
        text = item.showsUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
      }
      else
      {
        String uri = item.uri;
        if (uri != null && uri.length() > 0) {
          text = item.uri;
        }
      }
    }
    return getString(R.string.listening_to, text);
  }
  
  /**
   * Stores the request so the permission callback can finish it. Without WRITE_EXTERNAL_STORAGE,
   * it asks for the permission, first showing an explanation dialog when the system says a
   * rationale is due. The request type doubles as the permission request code, which
   * onRequestPermissionsResult maps back to a sound type. With the permission already granted, it
   * sets the sound now and clears the pending state.
   */
  private void runWithStoragePermission(int requestType, int trackIndex)
  {
    this.pendingRequestType = requestType;
    this.pendingTrackIndex = trackIndex;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            // Only OK keeps the pending request for the permission result; Cancel, any other
            // button and the cancel listener all drop it.
            switch (which)
            {
            case DialogInterface.BUTTON_NEGATIVE:
              pendingRequestType = -1;
              pendingTrackIndex = -1;
              return;
            case DialogInterface.BUTTON_POSITIVE:
              ActivityCompat.requestPermissions(Audio562337.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestType);
              return;
            default:
              pendingRequestType = -1;
              pendingTrackIndex = -1;
              return;
            }
          }
        }, new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            pendingRequestType = -1;
            pendingTrackIndex = -1;
          }
        });
        return;
      }
      ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestType);
      return;
    }
    // 1, 2 and 3 map to ringtone, notification and alarm; any other type only clears the pending
    // state.
    switch (requestType)
    {
    case 1:
      setSystemSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
      break;
    case 2:
      setSystemSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
      break;
    case 3:
      setSystemSound(trackIndex, RingtoneManager.TYPE_ALARM);
      break;
    default:
      break;
    }
    this.pendingRequestType = -1;
    this.pendingTrackIndex = -1;
  }
  
  /**
   * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMillis as its
   * age limit; PlaylistManagerReceiver handles the LOADED and NOT_LOADED replies.
   */
  private void loadPlaylist(long maxAgeMillis)
  {
    Intent intent = new Intent("com.mivorio.dev614087.app1003296.Audio562337.PlaylistManager.action.LOAD", null, this, Audio562337_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev614087.app1003296.PlaylistManager.extra.FILENAME", "Audio562337_playlist.json");
    intent.putExtra("com.mivorio.dev614087.app1003296.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }
  
  /**
   * Fills the dialog fields for a live stream. With metadata, the title becomes the item title, a
   * blank line and the stream title; for example, "Radio" and "Song" give "Radio", empty line,
   * "Song". The stream text lists status, listeners, peak, maximum and bitrate, one per line. With
   * null metadata or PlaybackItem.empty(), only the item title is used and the stream text is
   * empty. Artist, album and year are always cleared.
   */
  private void fillTrackInfo(AudioItem item, PlaybackItem metadata)
  {
    String shoutcast;
    // Matched by reference against PlaybackItem.empty(), the value onPrepareDialog passes for a
    // URL that failed before.
    if (metadata != null && metadata != PlaybackItem.empty())
    {
      String property = System.getProperty("line.separator");
      this.trackInfoTitle = metadata.getTitle().length() > 0 ? item.title + property + property + metadata.getTitle() : item.title;
      shoutcast = new StringBuilder()
          .append(getString(metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(property)
          .append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)).append(property)
          .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(property)
          .append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(property)
          .append(getString(R.string.metadata_bitrate, metadata.bitrate)).toString();
    }
    else
    {
      this.trackInfoTitle = item.title;
      shoutcast = "";
    }
    this.trackInfoShoutcast = shoutcast;
    this.trackInfoArtist = "";
    this.trackInfoAlbum = "";
    this.trackInfoYear = "";
    this.trackInfoDescription = item.description;
  }
  
  /**
   * Clears the task and item at once, then posts the dialog work to the handler, so dialogs are
   * changed on the handler's thread whichever thread delivers the stream result.
   */
  private void showTrackInfo(final AudioItem item, final PlaybackItem metadata)
  {
    this.trackInfoTask = null;
    this.trackInfoItem = null;
    if (this.handler != null) {
      this.handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          removeDialog(3);
          fillTrackInfo(item, metadata);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          hasNewHtml(item.uri);
        }
      });
    }
  }
  
  /**
   * SEQUENTIAL resets the shuffle drawable and uses the inactive tint; SHUFFLE keeps the current
   * drawable with the active tint.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
  {
    ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (button != null)
    {
      int color;
      switch (shuffleMode)
      {
      case SEQUENTIAL:
        button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        color = this.inactiveColor;
        break;
      case SHUFFLE:
        color = this.activeColor;
        break;
      default:
        button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        return;
      }
      button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }
  
  /**
   * Applies the mode to this playlist and to the service's playlist, which may be the same object.
   * Turning shuffle on shuffles this playlist, and shuffles the service's only when its order no
   * longer matches ours, so a shared instance is not shuffled twice. The mode is then saved under
   * PLAYLIST_MODE, which getShuffleMode prefers over any playlist or service value.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
  {
    if (this.playlist != null)
    {
      this.playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        this.playlist.shuffle();
      }
    }
    Playlist servicePlaylist;
    if (this.audioService != null) {
      servicePlaylist = this.audioService.getPlaylist();
    } else {
      servicePlaylist = null;
    }
    if (servicePlaylist != null)
    {
      servicePlaylist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
        servicePlaylist.shuffle();
      }
    }
    updateShuffleIcon(shuffleMode);
    SharedPreferences preferences = getPrefs();
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }
    // Menu choices pass null, so they change the mode without a toast.
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }
  
  /**
   * OFF shows the repeat icon with the inactive tint, ONE_TRACK the repeat-one icon with the
   * active tint, and ALL_TRACKS the repeat icon ending with the active tint.
   */
  private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
  {
    ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
    if (view != null)
    {
      int color;
      switch (repeatMode)
      {
      case OFF:
        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        color = this.inactiveColor;
        break;
      case ONE_TRACK:
        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        color = this.activeColor;
        break;
      case ALL_TRACKS:
        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        view.setColorFilter(ThemeAttributes.resolveColor(this, R.attr.colorPrimary));
        color = this.activeColor;
        break;
      default:
        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        view.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        return;
      }
      view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }
  
  /**
   * Updates the service first, then this playlist, the icon and the REPEAT_MODE preference; a null
   * or empty message skips the toast.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
  {
    if (this.audioService != null) {
      this.audioService.setRepeatMode(repeatMode);
    }
    if (this.playlist != null) {
      this.playlist.repeatMode = repeatMode;
    }
    updateRepeatIcon(repeatMode);
    SharedPreferences preferences = getPrefs();
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }
  
  /**
   * Both buttons share one click listener, which tells them apart by the which argument;
   * dismissing with back goes to the cancel listener.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
  {
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
  }
  
  /**
   * Pause is shown only while playing this activity's playlist; otherwise play is shown, so at
   * most one of the two is visible.
   */
  private void updatePlayPauseButtons(boolean playing)
  {
    boolean showPause = playing && isCurrentPlaylistPlaying();
    if (this.playButton == null) {
      this.playButton = (ImageButton) findViewById(R.id.play);
    }
    if (this.playButton != null) {
      if (showPause) {
        this.playButton.setVisibility(View.GONE);
      } else {
        this.playButton.setVisibility(View.VISIBLE);
      }
    }
    if (this.pauseButton == null) {
      this.pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (this.pauseButton != null)
    {
      if (showPause) {
        this.pauseButton.setVisibility(View.VISIBLE);
        return;
      }
      this.pauseButton.setVisibility(View.GONE);
    }
  }
  
  /**
   * False for null and for the URL whose stream-info load last failed, so onPrepareDialog skips a
   * fetch that already failed.
   */
  private boolean hasNewHtml(String html)
  {
    return html != null && !html.equals(this.lastBadHtml);
  }
  
  /**
   * On OK, opens the system write-settings screen for this package with request code 50;
   * onActivityResult then continues with the stored request if the grant was given.
   */
  private void requestSettingsPermission(int requestType, int trackIndex)
  {
    this.pendingRequestType = requestType;
    this.pendingTrackIndex = trackIndex;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
        case DialogInterface.BUTTON_NEGATIVE:
          pendingRequestType = -1;
          pendingTrackIndex = -1;
          return;
        case DialogInterface.BUTTON_POSITIVE:
          Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
          intent.setData(Uri.parse("package:com.mivorio.dev614087.app1003296"));
          startActivityForResult(intent, 50);
          return;
        default:
          pendingRequestType = -1;
          pendingTrackIndex = -1;
          return;
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialog)
      {
        pendingRequestType = -1;
        pendingTrackIndex = -1;
      }
    });
  }
  
  /**
   * Hands a newly loaded playlist to the service without losing its place. Callers have already
   * set playlist to the new one. If the service's playlist does not match it but is the same
   * playlist, the current index carries over. That is the service's index while it still points at
   * the playing item, otherwise the playing item's position in the new list, found by identity and
   * then by URI. An unrelated service playlist is left untouched.
   */
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    if (this.audioService != null && newPlaylist != null)
    {
      Playlist servicePlaylist = this.audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        Playlist.ensureLoaded();
        if (!servicePlaylist.matches(this.playlist))
        {
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          int index = servicePlaylist.getCurrentIndex();
          // Example: the service index is 3 but item 3 is no longer the playing item X, so the
          // index becomes newPlaylist.indexOf(X), or indexOfUri(X.uri) when that is -1.
          if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem()))
          {
            AudioItem currentItem = this.audioService.getCurrentItem();
            if (currentItem != null) {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1) {
                index = newPlaylist.indexOfUri(currentItem.uri);
              }
            } else {
              index = -1;
            }
          }
          // A -1 or out-of-range result leaves the new playlist's own current index as it is.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The new playlist takes over the player's state, so list rows show the right play status.
        newPlaylist.playerState = this.audioService.getState();
      }
      this.audioService.setPlaylist(newPlaylist);
      this.audioService.retryCount = 0;
    }
  }
  
  /**
   * Null or empty messages are ignored; one Toast is created lazily and reused.
   */
  private void showToast(String message)
  {
    if (message != null && message.length() > 0)
    {
      if (this.toast == null) {
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (this.toast != null)
      {
        this.toast.setText(message);
        this.toast.show();
      }
    }
  }
  
  /**
   * A color of -1 means use the toolbar theme's primary text color; without a toolbar theme,
   * activeColor keeps its earlier value. The inactive tint is the theme's secondary text color
   * based on the active one, or the active color itself when no toolbar theme exists. Transport
   * buttons, title and times get the active tint; shuffle and repeat get the inactive one until
   * their update methods recolor them.
   */
  private void applyThemeColors(int color)
  {
    if (color == -1)
    {
      int toolbarTheme = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0)
      {
        color = ThemeAttributes.getPrimaryTextColor(ThemeAttributes.getThemedContext(this, toolbarTheme));
        this.activeColor = color;
      }
    }
    else
    {
      this.activeColor = color;
    }
    this.inactiveColor = this.activeColor;
    int toolbarTheme = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      this.inactiveColor = ThemeAttributes.getSecondaryTextColor(ThemeAttributes.getThemedContext(this, toolbarTheme), this.activeColor);
    }
    ImageView playView = (ImageView) findViewById(R.id.play);
    if (playView != null) {
      playView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseView = (ImageView) findViewById(R.id.pause);
    if (pauseView != null) {
      pauseView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }
    TextView titleView = (TextView) findViewById(R.id.track_title);
    if (titleView != null) {
      titleView.setTextColor(this.activeColor);
    }
    TextView currentView = (TextView) findViewById(R.id.time_current);
    if (currentView != null) {
      currentView.setTextColor(this.activeColor);
    }
    ImageView prevView = (ImageView) findViewById(R.id.prev);
    if (prevView != null) {
      prevView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView nextView = (ImageView) findViewById(R.id.next);
    if (nextView != null) {
      nextView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffleView != null) {
      shuffleView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatView != null) {
      repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    TextView totalView = (TextView) findViewById(R.id.time_total);
    if (totalView != null) {
      totalView.setTextColor(this.activeColor);
    }
  }
  
  /**
   * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
   * item is not a live stream, and, for a ringtone, that the device has a phone radio. Each
   * failure shows its own toast. On success, SetRingtoneService receives the item, the playlist
   * folder and the RingtoneManager type.
   */
  private void setSystemSound(int index, int soundType)
  {
    if (isExternalStorageMounted())
    {
      if (this.playlist != null)
      {
        AudioItem item;
        if (this.playlist.isValidIndex(index)) {
          item = this.playlist.getItem(index);
        } else {
          item = null;
        }
        if (item != null)
        {
          if (item.type.isLiveStream())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
          }
          if (!hasCellularPhone() && soundType == RingtoneManager.TYPE_RINGTONE)
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.mivorio.dev614087.app1003296.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.mivorio.dev614087.app1003296.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
          intent.putExtra("com.mivorio.dev614087.app1003296.SetRingtoneService.RINGTONE_TYPE", soundType);
          startService(intent);
          return;
        }
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
  }
  
  private void setTotalTime(String text)
  {
    if (this.totalTimeView == null) {
      this.totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (this.totalTimeView != null) {
      this.totalTimeView.setText(text);
    }
  }
  
  /**
   * Moves this playlist's current index first, even if nothing ends up playing. Playback starts
   * only when the adapter has an item at the index and the service is known. The service then gets
   * this playlist, a retry count of 0 and no auto-resume before the play intent with TRACK_INDEX
   * is sent.
   */
  private void playTrack(int index)
  {
    if (this.playlist != null) {
      this.playlist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
    if ((adapter != null ? adapter.getItem(index) : null) != null && this.audioService != null)
    {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.retryCount = 0;
      this.audioService.setAutoResume(false);
      Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      intent.putExtra("com.mivorio.dev614087.app1003296.extra.TRACK_INDEX", index);
      startService(intent);
      // With the title view forgotten, refreshPlayerUi treats the title as unset and shows the
      // service's now-playing text once the track is prepared.
      this.trackTitleView = null;
      // When not yet bound, it binds with the same intent and onServiceConnected redraws the
      // controls; otherwise it redraws them now.
      if (!this.serviceBound)
      {
        this.serviceBinding = true;
        bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      refreshPlayerUi();
    }
  }
  
  private void setCurrentTime(String text)
  {
    if (this.currentTimeView == null) {
      this.currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (this.currentTimeView != null) {
      this.currentTimeView.setText(text);
    }
  }
  
  private static String getEventName()
  {
    return "Audio".toLowerCase() + "_event";
  }
  
  /**
   * Maps a RingtoneManager type to its label; any other type throws IllegalArgumentException, so
   * callers pass only ringtone, notification or alarm.
   */
  private String getSoundTypeName(int soundType)
  {
    int resId;
    if (soundType != RingtoneManager.TYPE_ALARM) {
      switch (soundType)
      {
      case RingtoneManager.TYPE_RINGTONE:
        resId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        resId = R.string.notification_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + soundType);
      }
    } else {
      resId = R.string.alarm_sound;
    }
    return getString(resId);
  }
  
  /**
   * statusText is updated even when the view cannot be found, so later checks and the saved state
   * see the latest text.
   */
  private void setTrackTitle(String text)
  {
    this.statusText = text;
    if (this.trackTitleView == null) {
      this.trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (this.trackTitleView != null) {
      this.trackTitleView.setText(text);
    }
  }
  
  /**
   * Hands the manager a playlist built from name, expand mode, the current modes and the owner
   * class. It then asks the manager to expand the four track resource arrays and save the result
   * to the JSON file. The refresh spinner runs until a PLAYLIST_EXPANDED broadcast or an
   * ERROR_EXPANDING status stops it.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent("com.mivorio.dev614087.app1003296.Audio562337.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio562337_PlaylistManager.class);
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.name = "Audio562337/playlist_2";
    builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.ownerClassName = getClass().getName();
    Audio562337_PlaylistManager.setCurrentPlaylist(builder.build());
    intent.putExtra("com.mivorio.dev614087.app1003296.PlaylistManager.extra.FILES_RES_ID", R.array.Audio562337_track_files);
    intent.putExtra("com.mivorio.dev614087.app1003296.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio562337_track_titles);
    intent.putExtra("com.mivorio.dev614087.app1003296.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio562337_track_descriptions);
    intent.putExtra("com.mivorio.dev614087.app1003296.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio562337_track_types);
    intent.putExtra("com.mivorio.dev614087.app1003296.PlaylistManager.extra.FILENAME", "Audio562337_playlist.json");
    intent.putExtra("com.mivorio.dev614087.app1003296.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshAnimation();
  }
  
  /**
   * Creates the adapter on the first call and swaps the playlist into it afterwards, then restores
   * the saved scroll position. Nothing else happens until both a playlist and the service exist.
   */
  private void refreshPlaylistView()
  {
    if (this.recyclerView == null) {
      return;
    }
    if (this.recyclerView.getAdapter() == null)
    {
      this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio562337));
    }
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(this.playlist);
      }
    }
    restoreScrollPosition();
    if (this.playlist != null && this.audioService != null)
    {
      if (this.autoPlayTrack >= 0)
      {
        boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        // Read as stopped, or paused on a different playlist: a session of this same playlist that
        // is playing or paused is never restarted by auto-play.
        if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
          playTrack(this.autoPlayTrack);
        }
        this.autoPlayTrack = -1;
      }
      else
      {
        if (!this.autoPlayFirst) {
          return;
        }
        boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
          playTrack(0);
        }
      }
      this.autoPlayFirst = false;
    }
  }
  
  /**
   * Named preferences file holding REPEAT_MODE and PLAYLIST_MODE; the list scroll state is kept in
   * getPreferences instead.
   */
  private SharedPreferences getPrefs()
  {
    return getSharedPreferences("com.mivorio.dev614087.app1003296.AudioActivity", Context.MODE_PRIVATE);
  }
  
  /**
   * The saved preference wins. The playlist and service fallbacks apply only when no preferences
   * object is returned, because a missing key already defaults to OFF.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
    if (repeatMode == null) {
      if (this.playlist != null) {
        repeatMode = this.playlist.repeatMode;
      } else if (this.audioService != null) {
        repeatMode = this.audioService.getRepeatMode();
      } else {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }
    return repeatMode;
  }
  
  /**
   * Same order as getRepeatMode: saved preference, then playlist, then service, then SEQUENTIAL; a
   * missing key defaults to SEQUENTIAL.
   */
  private Playlist.ShuffleMode getShuffleMode()
  {
    Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
    if (shuffleMode == null) {
      if (this.playlist != null) {
        shuffleMode = this.playlist.shuffleMode;
      } else if (this.audioService != null) {
        shuffleMode = this.audioService.getShuffleMode();
      } else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }
  
  /**
   * valueOf throws IllegalArgumentException if the stored name is not a RepeatMode constant.
   */
  private Playlist.RepeatMode loadSavedRepeatMode()
  {
    SharedPreferences preferences = getPrefs();
    return preferences != null ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
  }
  
  /**
   * valueOf throws IllegalArgumentException if the stored name is not a ShuffleMode constant.
   */
  private Playlist.ShuffleMode loadSavedShuffleMode()
  {
    SharedPreferences preferences = getPrefs();
    return preferences != null ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
  }
  
  /**
   * Reads listIndex, which saveScrollPosition writes, from the activity's own preferences; it does
   * nothing until the layout manager exists.
   */
  private void restoreScrollPosition()
  {
    SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
    if (preferences != null)
    {
      int position = preferences.getInt("listIndex", 0);
      if (this.layoutManager != null) {
        this.layoutManager.scrollToPosition(position);
      }
    }
  }
  
  /**
   * Stores the first fully visible row, with -1 (no such row) stored as 0. When a playlist exists,
   * it also stores the player state name and the current track index.
   */
  private void saveScrollPosition()
  {
    if (this.layoutManager != null)
    {
      int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if (position == -1) {
        position = 0;
      }
      SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
      if (preferences != null)
      {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", position);
          if (this.playlist != null)
          {
            editor.putString("playerState", this.playlist.playerState.name());
            editor.putInt("currentTrack", this.playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }
  
  private void resetProgress()
  {
    if (this.seekBar == null) {
      this.seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (this.seekBar != null) {
      this.seekBar.setProgress(0);
    }
    setCurrentTime("0:00");
  }
  
  /**
   * True when the service's playlist is the same playlist as this one, whatever the play state;
   * most service-driven UI updates are gated on it.
   */
  private boolean isCurrentPlaylistPlaying()
  {
    return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
  }
  
  /**
   * Before Android 6.0 (API 23), writing system settings needs no runtime grant, so the check
   * reports true.
   */
  private boolean canWriteSettings()
  {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
  }
  
  /**
   * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE means no phone
   * radio.
   */
  private boolean hasCellularPhone()
  {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }
  
  private void startBlinking()
  {
    if (this.blinker != null) {
      this.blinker.start();
    }
  }
  
  private static boolean isExternalStorageMounted()
  {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }
  
  /**
   * Shows the progress view in the refresh item; if the menu is not built yet, the request is kept
   * in startProgressWhenReady for onCreateOptionsMenu.
   */
  private void startRefreshAnimation()
  {
    boolean pending;
    if (this.refreshMenuItem != null)
    {
      MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.actionbar_indeterminate_progress);
      pending = false;
    }
    else
    {
      pending = true;
    }
    this.startProgressWhenReady = pending;
  }
  
  private void stopRefreshAnimation()
  {
    if (this.refreshMenuItem != null) {
      MenuItemCompat.setActionView(this.refreshMenuItem, null);
    }
    this.startProgressWhenReady = false;
  }
  
  /**
   * Looks up the seek bar again each time. While the service serves this playlist, it enables
   * seeking and, once the track is prepared, sets the bar's maximum to the duration. It shows
   * position and total time and posts the one-second updater if playing. It also installs a
   * listener that seeks only on user drags. Otherwise it resets bar, times, buttons and title to
   * their idle values, stops the blink and redraws the list.
   */
  private void refreshPlayerUi()
  {
    this.seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (this.seekBar != null)
    {
      if (this.audioService != null && isCurrentPlaylistPlaying())
      {
        this.seekBar.setEnabled(true);
        if (this.audioService.isPrepared())
        {
          this.seekBar.setMax(this.audioService.getDuration());
          // Service text replaces the title only when the title view is unset, no text was ever
          // set, or the no_track placeholder is shown, so other text set meanwhile stays.
          if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
            setTrackTitle(this.audioService.getNowPlayingText());
          }
          int position = this.audioService.getCurrentPosition();
          String currentText;
          if (position != -1)
          {
            this.seekBar.setProgress(position);
            currentText = TimeFormatter.format(position);
          }
          else
          {
            this.seekBar.setProgress(0);
            currentText = "0:00";
          }
          setCurrentTime(currentText);
          int duration = this.audioService.getDuration();
          // A duration of -1 shows as 0:00.
          setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
          if (this.audioService.isPlaying()) {
            this.seekBar.postDelayed(this.progressUpdater, 1000L);
          }
        }
        else
        {
          this.seekBar.setProgress(0);
        }
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
          {
            if (fromUser && audioService != null)
            {
              // A drag while another playlist plays only moves the shown time; the player is not
              // touched.
              if (isCurrentPlaylistPlaying()) {
                audioService.seekTo(progress);
              }
              setCurrentTime(formatTime(progress));
            }
          }
          
          @Override
          public final void onStartTrackingTouch(SeekBar bar) {}
          
          @Override
          public final void onStopTrackingTouch(SeekBar bar) {}
        });
        updatePlayPauseButtons(this.audioService.isPlaying());
        return;
      }
      this.seekBar.setEnabled(false);
      this.seekBar.setProgress(0);
      updatePlayPauseButtons(false);
      setCurrentTime("0:00");
      setTotalTime("0:00");
      setTrackTitle(getString(R.string.no_track));
      stopBlinking();
      RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }
  }
  
  /**
   * The playlist travels through the manager's static slot, set before the SAVE intent is sent,
   * because the intent carries only the file name.
   */
  private void savePlaylist()
  {
    Intent intent = new Intent("com.mivorio.dev614087.app1003296.Audio562337.PlaylistManager.action.SAVE", null, this, Audio562337_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev614087.app1003296.PlaylistManager.extra.FILENAME", "Audio562337_playlist.json");
    Audio562337_PlaylistManager.setCurrentPlaylist(this.playlist);
    startService(intent);
  }
  
  private void updateModeIcons()
  {
    updateShuffleIcon(getShuffleMode());
    updateRepeatIcon(getRepeatMode());
  }
  
  /**
   * Leaves the time visible after stopping; if the time view was never found, the blinker keeps
   * running.
   */
  private void stopBlinking()
  {
    if (this.blinker != null && this.currentTimeView != null)
    {
      this.blinker.stop();
      this.currentTimeView.setVisibility(View.VISIBLE);
    }
  }
  
  @Override
  public final void onListItemClick(int index)
  {
    // Negative indexes come from no valid row and are ignored.
    if (index < 0) {
      return;
    }
    playTrack(index);
    getEventName();
    getActivityTitleForAnalytics();
  }
  
  /**
   * Each entry's item id is the track index and its group id is the action: 6 info, 1 ringtone, 2
   * notification, 3 alarm, 4 share. onContextItemSelected switches on the group and reads the
   * index back from the id. The ringtone entry needs a phone radio. Cache entries are offered only
   * for downloadable, non-live items, along with whether the item is the one now playing.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int index)
  {
    if (this.playlist != null && this.playlist.isValidIndex(index))
    {
      AudioItem item = this.playlist.getItem(index);
      if (item != null)
      {
        menu.setHeaderTitle(item.title);
        menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (this.showRingtoneMenu && hasCellularPhone()) {
        menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
      }
      if (this.showNotificationMenu) {
        menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
      }
      if (this.showAlarmMenu) {
        menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
      }
      if (this.showShareMenu) {
        menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
      }
      if (item != null && item.isDownloadable() && !item.type.isLiveStream())
      {
        CacheMenu.addItems(menu, index, item, this.audioService, this.cacheService, isCurrentPlaylistPlaying() && this.playlist.isCurrentIndex(index));
      }
    }
  }
  
  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio562337_activity_title);
  }
  
  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }
  
  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }
  
  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }
  
  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }
  
  @Override
  protected boolean isParentReachable()
  {
    return themeChecker.isParentReachable(this, "material");
  }
  
  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }
  
  /**
   * Code 50 is the write-settings screen opened by requestSettingsPermission. If the grant was
   * given, the stored request continues through the storage permission step; otherwise it is
   * dropped.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (requestCode == 50) {
      if (canWriteSettings())
      {
        if (this.pendingRequestType != -1 && this.pendingTrackIndex != -1) {
          runWithStoragePermission(this.pendingRequestType, this.pendingTrackIndex);
        }
      }
      else
      {
        this.pendingRequestType = -1;
        this.pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }
  
  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }
  
  /**
   * Play sends the service this playlist and the current index, or 0 with no playlist, with player
   * type 0. Pause and stop only forward intents. Prev and next go through the service when it
   * plays this playlist; otherwise they move this playlist's index and redraw the list, with a
   * toast if there is no playlist.
   */
  @Override
  public void onClick(View view)
  {
    if (view != null)
    {
      int id = view.getId();
      if (id == R.id.play)
      {
        if (this.audioService != null)
        {
          this.audioService.setPlaylist(this.playlist);
          this.audioService.retryCount = 0;
          Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
          intent.putExtra("com.mivorio.dev614087.app1003296.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
          intent.putExtra("com.mivorio.dev614087.app1003296.extra.PLAYER_TYPE", 0);
          startService(intent);
          getEventName();
          getActivityTitleForAnalytics();
          return;
        }
      }
      else if (id == R.id.pause)
      {
        if (this.audioService != null) {
          startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
          return;
        }
      }
      else if (id == R.id.stop)
      {
        if (this.audioService != null) {
          startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
          return;
        }
      }
      else
      {
        if (id == R.id.prev)
        {
          if (isCurrentPlaylistPlaying())
          {
            startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
            return;
          }
          if (this.playlist != null)
          {
            this.playlist.previous();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
            return;
          }
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          return;
        }
        if (id == R.id.next)
        {
          if (isCurrentPlaylistPlaying())
          {
            startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            return;
          }
          if (this.playlist != null)
          {
            this.playlist.next(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
            return;
          }
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          return;
        }
        if (id == R.id.indicator_shuffle)
        {
          // Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
          if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
          {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            return;
          }
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
          return;
        }
        if (id == R.id.indicator_repeat)
        {
          // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
          Playlist.RepeatMode repeatMode = getRepeatMode();
          switch (repeatMode)
          {
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            return;
          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
          default:
            break;
          }
        }
      }
    }
  }
  
  /**
   * Item id -1 is not a track entry and goes to the superclass; any other id is a track index
   * taken from the menu built in onCreateItemContextMenu.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    int itemId = item.getItemId();
    if (itemId == -1) {
      return super.onContextItemSelected(item);
    }
    int groupId = item.getGroupId();
    if (groupId == 6)
    {
      if (this.playlist != null)
      {
        AudioItem audioItem = this.playlist.getItem(itemId);
        if (audioItem != null)
        {
          // The item must be stored before showDialog(3), because onPrepareDialog for that dialog
          // starts the lookup from trackInfoItem.
          this.trackInfoItem = audioItem;
          showDialog(3);
        }
      }
      return true;
    }
    switch (groupId)
    {
    // Without the write-settings grant, the request first goes through the settings screen;
    // otherwise it goes straight to the storage permission step.
    case 1:
      if (this.showRingtoneMenu) {
        if (canWriteSettings()) {
          runWithStoragePermission(1, itemId);
        } else {
          requestSettingsPermission(1, itemId);
        }
      }
      break;
    case 2:
      if (this.showNotificationMenu) {
        if (canWriteSettings()) {
          runWithStoragePermission(2, itemId);
        } else {
          requestSettingsPermission(2, itemId);
        }
      }
      break;
    case 3:
      if (this.showAlarmMenu) {
        if (canWriteSettings()) {
          runWithStoragePermission(3, itemId);
        } else {
          requestSettingsPermission(3, itemId);
        }
      }
      break;
    case 4:
      if (this.showShareMenu)
      {
        Intent shareIntent = null;
        if (this.playlist != null)
        {
          AudioItem audioItem = this.playlist.getItem(itemId);
          if (audioItem != null)
          {
            String description = describeItem(audioItem);
            // An empty description falls back to listening_to with the theme color's label.
            String text = description.length() == 0 ? getString(R.string.listening_to, ThemeColors.getLabel(this, this.themeColor)) : description;
            shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
          }
          else
          {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        if (shareIntent != null) {
          startActivity(shareIntent);
        }
      }
      break;
    // Download, then play. A PLAY intent for AudioService carries the index, player type, playlist
    // id, manager prefix, title, and a PendingIntent that reloads the saved playlist. It is
    // wrapped in a PendingIntent that the cache service receives with the download request. Each
    // PendingIntent takes a fresh code from RequestCodes.next, because with flags 0 an equal
    // intent under a reused code would return the older PendingIntent with its old extras.
    case 11:
      if (this.playlist != null)
      {
        AudioItem audioItem = this.playlist.getItem(itemId);
        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
        {
          int requestCode = RequestCodes.next();
          Playlist currentPlaylist = this.playlist;
          String title = audioItem.title;
          Intent playIntent = new Intent("com.mivorio.dev614087.app1003296.audio.action.PLAY", null, this, AudioService.class);
          playIntent.putExtra("com.mivorio.dev614087.app1003296.extra.TRACK_INDEX", itemId);
          playIntent.putExtra("com.mivorio.dev614087.app1003296.extra.PLAYER_TYPE", 0);
          if (currentPlaylist != null) {
            playIntent.putExtra("com.mivorio.dev614087.app1003296.extra.PLAYLIST_ID", currentPlaylist.id);
          }
          playIntent.putExtra("com.mivorio.dev614087.app1003296.extra.PLAYLIST_MANAGER_PREFIX", Audio562337_PlaylistManager.getActionPrefix());
          if (title != null && !title.isEmpty()) {
            playIntent.putExtra("com.mivorio.dev614087.app1003296.extra.TITLE", title);
          }
          Intent loadIntent = Audio562337_PlaylistManager.createLoadIntent(this, "Audio562337_playlist.json");
          playIntent.putExtra("com.mivorio.dev614087.app1003296.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
          PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
          if (pendingIntent != null)
          {
            // A bound cache service is called directly; otherwise a DOWNLOAD intent with AUTOPLAY
            // true starts the service with the same data.
            if (this.cacheService != null)
            {
              this.cacheService.startDownload(audioItem.uri, false, true, pendingIntent);
            }
            else
            {
              Intent downloadIntent = new Intent("com.mivorio.dev614087.app1003296.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.mivorio.dev614087.app1003296.extra.FROM_URI", audioItem.uri);
              downloadIntent.putExtra("com.mivorio.dev614087.app1003296.extra.AUTOPLAY", true);
              downloadIntent.putExtra("com.mivorio.dev614087.app1003296.extra.AUTOPLAY_INTENT", pendingIntent);
              startService(downloadIntent);
            }
            getEventName();
            getActivityTitleForAnalytics();
          }
          else
          {
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
          }
        }
      }
      break;
    // Download only: the direct call when bound, or a DOWNLOAD intent with AUTOPLAY false when
    // not.
    case 12:
      if (this.playlist != null)
      {
        AudioItem audioItem = this.playlist.getItem(itemId);
        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
        {
          if (this.cacheService == null)
          {
            Intent downloadIntent = new Intent("com.mivorio.dev614087.app1003296.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            downloadIntent.putExtra("com.mivorio.dev614087.app1003296.extra.FROM_URI", audioItem.uri);
            downloadIntent.putExtra("com.mivorio.dev614087.app1003296.extra.AUTOPLAY", false);
            startService(downloadIntent);
            break;
          }
          this.cacheService.download(audioItem.uri);
        }
      }
      break;
    // Cancelling needs a bound cache service; without one the choice does nothing.
    case 13:
      if (this.playlist != null && this.cacheService != null)
      {
        AudioItem audioItem = this.playlist.getItem(itemId);
        if (audioItem != null) {
          this.cacheService.cancelDownload(audioItem.uri);
        }
      }
      break;
    case 14:
    case 15:
      playTrack(itemId);
      getEventName();
      getActivityTitleForAnalytics();
      break;
    // Pause and stop (16, 17) act only when the chosen row is the current item of the playlist the
    // service is playing, and they turn off auto-resume first.
    case 16:
      if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId))
      {
        this.audioService.retryCount = 0;
        this.audioService.setAutoResume(false);
        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
      }
      break;
    case 17:
      if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId))
      {
        this.audioService.retryCount = 0;
        this.audioService.setAutoResume(false);
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      }
      break;
    // Restart from the beginning: the playing item is seeked to 0 and its saved progress cleared;
    // other items only have their saved progress cleared, which needs the cache service. The list
    // redraws only if something changed.
    case 18:
      if (this.audioService != null && this.playlist != null)
      {
        boolean changed = false;
        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId))
        {
          this.audioService.retryCount = 0;
          this.audioService.setAutoResume(false);
          this.audioService.seekTo(0);
          if (this.cacheService != null) {
            this.cacheService.setItemProgress(this.playlist.getTrackUri(itemId), 0);
          }
          changed = true;
        }
        else if (this.cacheService != null)
        {
          this.cacheService.setItemProgress(this.playlist.getTrackUri(itemId), 0);
          changed = true;
        }
        if (changed)
        {
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
      break;
    // Delete the cached file, directly when bound, or by a DELETE intent when not.
    case 19:
      if (this.playlist != null)
      {
        AudioItem audioItem = this.playlist.getItem(itemId);
        if (audioItem != null)
        {
          if (this.cacheService == null)
          {
            Intent deleteIntent = new Intent("com.mivorio.dev614087.app1003296.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
            deleteIntent.putExtra("com.mivorio.dev614087.app1003296.extra.FROM_URI", audioItem.uri);
            startService(deleteIntent);
            break;
          }
          this.cacheService.deleteCachedFile(audioItem.uri);
        }
      }
      break;
    default:
      return super.onContextItemSelected(item);
    }
    return true;
  }
  
  /**
   * Inflates the control bar, wires the buttons and sets up the list. It restores saved state,
   * then chooses the playlist source. If the manager is not busy, an expandable playlist is loaded
   * from JSON and other playlists are built from resources and shown now. If the manager is busy,
   * only the expandable flag is recomputed on a fresh start, and the spinner resumes when an
   * expansion is running.
   */
  @Override
  public void onCreate(Bundle bundle)
  {
    super.onCreate(bundle);
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio562337_activity_title);
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null)
    {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(View.NO_ID);
      if (stub.inflate() == null) {
        stub.setVisibility(View.GONE);
      }
    }
    if (this.playButton == null) {
      this.playButton = (ImageButton) findViewById(R.id.play);
    }
    if (this.playButton != null) {
      this.playButton.setOnClickListener(this);
    }
    if (this.pauseButton == null) {
      this.pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (this.pauseButton != null) {
      this.pauseButton.setOnClickListener(this);
    }
    ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }
    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }
    ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }
    this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);
    if (this.themeColor == -1) {
      this.themeColor = ThemeColors.getAccentColor(this);
    }
    boolean restoringTrackInfo;
    if (bundle != null)
    {
      // Track info counts as being restored when dialog 2 was showing or a lookup item was saved;
      // either one changes the load age below.
      restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = restoringTrackInfo;
      this.lastBadHtml = bundle.getString("LastBad7Html");
      this.trackInfoItem = bundle.getParcelable("GettingTrackInfo");
      if (this.trackInfoItem != null) {
        restoringTrackInfo = true;
      }
      this.trackInfoTitle = bundle.getString("TrackInfoTitle");
      this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
      this.trackInfoArtist = bundle.getString("TrackInfoArtist");
      this.trackInfoYear = bundle.getString("TrackInfoYear");
      this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
      this.trackInfoDescription = bundle.getString("TrackInfoDescription");
      this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
      this.statusText = bundle.getString("StatusText");
      // A saved title is shown at once, before any service connects.
      if (this.statusText != null) {
        setTrackTitle(this.statusText);
      }
      this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
      this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      restoringTrackInfo = false;
    }
    Intent intent = getIntent();
    if (intent != null && bundle == null) // a re-created page does not play it again
    {
      this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    this.autoPlayFirst = false;
    if (!Audio562337_PlaylistManager.isLoading(this))
    {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio562337_track_types, R.array.Audio562337_track_files);
      if (this.playlistExpandable)
      {
        this.needRefreshAction = true;
        // The load gets a one-day age limit normally, and 0 while track info is shown or being
        // fetched.
        loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
      }
      else
      {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio562337/playlist_2";
        Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, R.array.Audio562337_track_files, R.array.Audio562337_track_titles, R.array.Audio562337_track_descriptions, R.array.Audio562337_track_types);
        trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        trackBuilder.shuffleMode = getShuffleMode();
        trackBuilder.repeatMode = getRepeatMode();
        trackBuilder.ownerClassName = getClass().getName();
        this.playlist = trackBuilder.build();
        refreshPlaylistView();
      }
    }
    else
    {
      if (bundle == null) {
        this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio562337_track_types, R.array.Audio562337_track_files);
      }
      if (Audio562337_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }
    // Volume keys adjust the music stream while this activity is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      this.lastRotation = display.getRotation();
    }
    applyThemeColors(-1);
  }
  
  /**
   * Dialog 2 keeps its inflated view in trackInfoView for onPrepareDialog, and OK or cancel clears
   * showingTrackInfo so it is not restored. Dialog 3 is an indeterminate progress dialog.
   * Cancelling it stops the lookup task and removes the dialog, so the next showDialog(3) creates
   * a new one.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog;
    switch (id)
    {
    case 2:
      this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface dialogInterface, int which)
        {
          showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialogInterface)
        {
          showingTrackInfo = false;
        }
      }).create();
      break;
    case 3:
      ProgressDialog progressDialog = new ProgressDialog(this);
      dialog = progressDialog;
      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialogInterface)
        {
          if (trackInfoTask != null)
          {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
            trackInfoItem = null;
            removeDialog(3);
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
  
  /**
   * Share is pinned as a toolbar action or removed. Refresh is kept only when needRefreshAction is
   * set, and a request remembered in startProgressWhenReady starts its spinner now that the item
   * exists.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.audio_list_options_menu, menu);
    if (this.showShareAction)
    {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null)
      {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null)
        {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    if (this.needRefreshAction)
    {
      this.refreshMenuItem = menu.findItem(R.id.refresh);
      if (this.startProgressWhenReady) {
        startRefreshAnimation();
      }
    }
    else
    {
      this.refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }
  
  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }
  
  /**
   * Cancels any lookup so its callback finds no task, then drops the item and the service
   * reference before the superclass runs.
   */
  @Override
  public void onDestroy()
  {
    if (this.trackInfoTask != null)
    {
      this.trackInfoTask.cancel(true);
      this.trackInfoTask = null;
    }
    this.trackInfoItem = null;
    this.audioService = null;
    super.onDestroy();
  }
  
  /**
   * Share builds its text from the service's now-playing text plus the item URI when showsUri is
   * true, or from describeItem of the current item when the service is not prepared. Empty text
   * falls back to the theme label. The shuffle choices report not handled, so the superclass also
   * receives them.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled;
    switch (item.getItemId())
    {
    case R.id.goto_current_track:
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      handled = true;
      break;
    case R.id.refresh:
      saveScrollPosition();
      expandPlaylist();
      getEventName();
      getActivityTitleForAnalytics();
      handled = true;
      break;
    case R.id.repeat_mode_all:
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.repeat_mode_off:
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.repeat_mode_single:
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.share:
      String text = "";
      // The no_track placeholder is not shared as a title.
      if (this.audioService != null && this.audioService.isPrepared())
      {
        String nowPlaying = this.audioService.getNowPlayingText();
        if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
          text = getString(R.string.listening_to, nowPlaying);
        }
        AudioItem currentItem = this.audioService.getCurrentItem();
        if (currentItem != null && currentItem.showsUri())
        {
          if (text.length() > 0) {
            text = text + " ";
          }
          text = text + currentItem.uri;
        }
      }
      else if (this.playlist != null && this.playlist.getCurrentIndex() != -1)
      {
        text = describeItem(this.playlist.getCurrentItem());
      }
      String shareText = text.length() == 0 ? getString(R.string.listening_to, ThemeColors.getLabel(this, this.themeColor)) : text;
      Intent intent = new Intent(Intent.ACTION_SEND);
      intent.setType("text/plain");
      intent.putExtra(Intent.EXTRA_TEXT, shareText);
      startActivity(intent);
      handled = true;
      break;
    case R.id.shuffle_mode_off:
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      handled = false;
      break;
    case R.id.shuffle_mode_on:
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      handled = false;
      break;
    case R.id.stop:
      if (this.audioService != null) {
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      }
      handled = true;
      break;
    default:
      handled = false;
      break;
    }
    return handled || super.onOptionsItemSelected(item);
  }
  
  /**
   * The scroll position is saved on every pause, so it survives leaving and returning.
   */
  @Override
  public void onPause()
  {
    super.onPause();
    saveScrollPosition();
    this.retainingInstance = false;
  }
  
  /**
   * Dialog 2 gets its fields here each time it is shown. Dialog 3 starts the lookup that matches
   * the stored item's type.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    if (id == 2)
    {
      // Artist, album, year, stream text and description each show heading, separator and text
      // only when the field is non-empty; otherwise all three are hidden.
      if (this.showingTrackInfo && this.trackInfoView != null)
      {
        TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
        if (titleView != null) {
          titleView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : getString(R.string.track_has_no_title));
        }
        View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
        if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0)
        {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistText != null)
          {
            artistText.setText(this.trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }
          if (artistText != null) {
            artistText.setVisibility(View.GONE);
          }
        }
        View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
        View albumLine = this.trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
        if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0)
        {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumText != null)
          {
            albumText.setText(this.trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.GONE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.GONE);
          }
          if (albumText != null) {
            albumText.setVisibility(View.GONE);
          }
        }
        View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
        View yearLine = this.trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
        if (this.trackInfoYear != null && this.trackInfoYear.length() > 0)
        {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearText != null)
          {
            yearText.setText(this.trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.GONE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.GONE);
          }
          if (yearText != null) {
            yearText.setVisibility(View.GONE);
          }
        }
        View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
        if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0)
        {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastText != null)
          {
            shoutcastText.setText(this.trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (shoutcastText != null) {
            shoutcastText.setVisibility(View.GONE);
          }
        }
        View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
        if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0)
        {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionText != null)
          {
            descriptionText.setText(this.trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            // The offset is applied in a post, so it runs after the new description text has been
            // laid out.
            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
            return;
          }
        }
        else
        {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.GONE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.GONE);
          }
          if (descriptionText != null) {
            descriptionText.setVisibility(View.GONE);
          }
        }
        return;
      }
    }
    else if (id == 3)
    {
      AudioItem item = this.trackInfoItem;
      if (item != null)
      {
        // Live streams use ShoutcastInfoTask with the stream listener, unless the URL failed
        // before; then the dialog opens straight away with empty metadata.
        if (item.type.isLiveStream())
        {
          if (hasNewHtml(item.uri))
          {
            this.trackInfoItem = item;
            Audio562337StreamInfoListener callback = new Audio562337StreamInfoListener(this, item);
            ShoutcastInfoTask task = new ShoutcastInfoTask(callback);
            this.trackInfoTask = task;
            task.execute(new String[] { item.uri });
            return;
          }
          showTrackInfo(item, PlaybackItem.empty());
          return;
        }
        this.trackInfoItem = item;
        Audio562337TrackInfoListener callback = new Audio562337TrackInfoListener(this, item);
        // Assets are read through a file descriptor by AssetInfoTask; anything else goes to
        // RemoteInfoTask by URI.
        if (item.isAsset())
        {
          AssetInfoTask task = new AssetInfoTask(callback);
          this.trackInfoTask = task;
          try
          {
            String uri = item.uri;
            String folder = this.playlist != null ? this.playlist.folder : "Audio562337/playlist_2"; // null while a restored page loads its playlist
            // Example: folder "Audio562337/playlist_2" and uri "a.mp3" give
            // "Audio562337/playlist_2/a.mp3"; a null or empty folder uses the URI alone.
            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
            task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
            return;
          }
          catch (IOException e)
          {
            // If the asset cannot be opened, the plain dialog with title and description is posted
            // instead, so it runs after this prepare call returns.
            e.printStackTrace();
            this.trackInfoTask = null;
            this.trackInfoItem = null;
            if (this.handler != null) {
              this.handler.post(new Audio562337ShowPlainTrackInfo(this, item));
            }
            return;
          }
        }
        RemoteInfoTask task = new RemoteInfoTask(callback);
        this.trackInfoTask = task;
        task.execute(new String[] { item.uri });
        return;
      }
      // With no stored item, the error runnable is posted; it removes the progress dialog and
      // shows the toast.
      if (this.handler != null) {
        this.handler.post(new Audio562337ShowTrackInfoError(this));
      }
    }
  }
  
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    // Checks the submenu entries that match the current shuffle and repeat modes; ONE_TRACK and
    // ALL_TRACKS have their own entries, and anything else checks repeat off.
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null)
    {
      SubMenu subMenu = shuffleItem.getSubMenu();
      if (subMenu != null)
      {
        MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null)
    {
      SubMenu subMenu = repeatItem.getSubMenu();
      if (subMenu != null)
      {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int itemId = R.id.repeat_mode_off;
        switch (repeatMode)
        {
        case ONE_TRACK:
          itemId = R.id.repeat_mode_single;
          break;
        case ALL_TRACKS:
          itemId = R.id.repeat_mode_all;
          break;
        default:
          break;
        }
        MenuItem checkedItem = subMenu.findItem(itemId);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }
  
  /**
   * Request codes are the request types from runWithStoragePermission; a grant sets the sound for
   * the stored track index. The pending values are cleared after every result, including refusals
   * and unknown codes.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
    case 1:
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        setSystemSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
      }
      break;
    case 2:
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        setSystemSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
      }
      break;
    case 3:
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        setSystemSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
      }
      break;
    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }
    this.pendingRequestType = -1;
    this.pendingTrackIndex = -1;
  }
  
  /**
   * For expandable playlists, it reacts to the manager's stored status: EXPANDED runs the
   * expansion again, SAVED reloads the JSON with a one-day age limit, and other statuses do
   * nothing.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();
    if (this.playlistExpandable)
    {
      AdHelper.onActivityRestart();
      PlaylistStatus status = Audio562337_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        loadPlaylist(DateUtils.DAY_IN_MILLIS);
      }
    }
  }
  
  @Override
  protected void onRestoreInstanceState(Bundle bundle)
  {
    super.onRestoreInstanceState(bundle);
  }
  
  @Override
  public void onResume()
  {
    super.onResume();
  }
  
  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    this.retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }
  
  /**
   * Keys must match those read in onCreate. The scroll offset is read from the view and saved only
   * while dialog 2 is showing; otherwise no offset is written and onCreate restores 0.
   */
  @Override
  public void onSaveInstanceState(Bundle bundle)
  {
    super.onSaveInstanceState(bundle);
    if (this.trackInfoItem != null) {
      bundle.putParcelable("GettingTrackInfo", this.trackInfoItem);
    }
    bundle.putString("LastBad7Html", this.lastBadHtml);
    bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    if (this.showingTrackInfo && this.trackInfoView != null)
    {
      View view = this.trackInfoView.findViewById(R.id.scrollview);
      if (view != null)
      {
        this.trackInfoScrollY = view.getScrollY();
        bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    bundle.putString("TrackInfoTitle", this.trackInfoTitle);
    bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
    bundle.putString("TrackInfoArtist", this.trackInfoArtist);
    bundle.putString("TrackInfoYear", this.trackInfoYear);
    bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    bundle.putString("TrackInfoDescription", this.trackInfoDescription);
    bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
    bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
    bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    bundle.putString("StatusText", this.statusText);
  }
  
  /**
   * Binds the player with a START intent of player type 0 unless it is already bound or binding.
   * It also binds the cache service and registers each of the four local receivers once. Finally
   * it redraws the controls from whatever service state is already known.
   */
  @Override
  public void onStart()
  {
    super.onStart();
    this.playerType = PodcastPreferences.getPlayerType(this);
    if (!this.serviceBound && !this.serviceBinding)
    {
      this.serviceBinding = true;
      Intent intent = new Intent("com.mivorio.dev614087.app1003296.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev614087.app1003296.extra.PLAYER_TYPE", 0);
      bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
    }
    if (!this.cacheBound) {
      bindService(new Intent("com.mivorio.dev614087.app1003296.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
      this.cacheBound = true; // onStop unbinds it even before it connects
    }
    if (this.cacheReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app1003296.AudioCache.broadcast.STATUS_CHANGE");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.cacheReceiver = new AudioCacheServiceReceiver();
      this.broadcastManager.registerReceiver(this.cacheReceiver, filter);
    }
    if (this.audioServiceReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app1003296.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev614087.app1003296.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev614087.app1003296.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev614087.app1003296.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev614087.app1003296.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.audioServiceReceiver = new AudioServiceReceiver();
      if (this.audioServiceReceiver != null) {
        this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
      }
    }
    if (this.ringtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app1003296.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev614087.app1003296.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.ringtoneReceiver = new SetRingtoneReceiver();
      if (this.ringtoneReceiver != null) {
        this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
      }
    }
    if (this.playlistReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app1003296.Audio562337.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev614087.app1003296.Audio562337.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev614087.app1003296.Audio562337.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev614087.app1003296.Audio562337.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev614087.app1003296.Audio562337.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.playlistReceiver = new PlaylistManagerReceiver();
      if (this.playlistReceiver != null) {
        this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
      }
    }
    refreshPlayerUi();
  }
  
  /**
   * Saves an expandable playlist unless the manager is already saving. It cancels the cache sync,
   * unbinds both services, unregisters the receivers and drops cached views. Stopping the spinner
   * resets startProgressWhenReady, so a restarted menu shows no stale spinner.
   */
  @Override
  public void onStop()
  {
    super.onStop();
    if (this.playlistExpandable && !Audio562337_PlaylistManager.isSaving(this)) {
      savePlaylist();
    }
    if (this.cacheTask != null)
    {
      this.cacheTask.cancel(true);
      this.cacheTask = null;
    }
    if (this.serviceBound || this.serviceBinding) // a binding still waiting for its connection is undone too
    {
      unbindService(this.playerConnection);
      this.serviceBound = false;
      this.serviceBinding = false;
    }
    if (this.cacheBound)
    {
      unbindService(this.cacheConnection);
      this.cacheBound = false;
      this.cacheService = null;
    }
    if (this.cacheReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.cacheReceiver);
      this.cacheReceiver = null;
    }
    if (this.audioServiceReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }
    if (this.ringtoneReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
      this.ringtoneReceiver = null;
    }
    if (this.playlistReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.playlistReceiver);
      this.playlistReceiver = null;
    }
    this.trackTitleView = null;
    this.seekBar = null;
    stopRefreshAnimation();
  }
  
  /**
   * A swatch of -1 leaves the control bar background as it is; icon colors are reapplied either
   * way, and an iconColor of -1 means the toolbar theme's text color.
   */
  @Override
  protected void onToolbarSwatchReady(int toolbarSwatch, int iconColor)
  {
    if (toolbarSwatch != -1)
    {
      this.toolbarColor = toolbarSwatch;
      LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(this.toolbarColor);
      }
    }
    applyThemeColors(iconColor);
  }
  
  @Override
  protected void onUserLeaveHint() {}
  
  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }
  
  public class SetRingtoneReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!"com.mivorio.dev614087.app1003296.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.mivorio.dev614087.app1003296.SetRingtoneService.ERROR".equals(action);
      }
    }
  }
  
  /**
   * Receives the manager's replies. For LOADED and EXPANDED, it adopts the playlist from the
   * manager's static slot and reapplies repeat and shuffle modes read before the swap. It then
   * syncs the service and redraws; a loaded playlist is also saved again. NOT_LOADED falls back to
   * expansion. ERROR with status ERROR_EXPANDING stops the spinner.
   */
  public class PlaylistManagerReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      boolean loaded = "com.mivorio.dev614087.app1003296.Audio562337.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
      boolean updateService = true;
      if (loaded)
      {
        // Decided before the swap: the service gets the new playlist directly only if it is bound
        // and holds no playlist or the same playlist as the old one.
        if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
          updateService = false;
        }
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loadedPlaylist = Audio562337_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null)
        {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          updateModeIcons();
          savePlaylist();
          if (updateService)
          {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
          }
          isPlaylistSynced();
          refreshPlayerUi();
          logMissingSeekBar();
          if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
            startBlinking();
          }
          updateCacheStatus();
        }
        return;
      }
      if ("com.mivorio.dev614087.app1003296.Audio562337.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        expandPlaylist();
        return;
      }
      if ("com.mivorio.dev614087.app1003296.Audio562337.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
          updateService = false;
        }
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist expandedPlaylist = Audio562337_PlaylistManager.getCurrentPlaylist();
        if (expandedPlaylist != null)
        {
          playlist = expandedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          updateModeIcons();
          if (updateService)
          {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
          }
          updateCacheStatus();
        }
        stopRefreshAnimation();
        return;
      }
      if (!"com.mivorio.dev614087.app1003296.Audio562337.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
          && "com.mivorio.dev614087.app1003296.Audio562337.PlaylistManager.broadcast.ERROR".equals(action))
      {
        String statusExtra = intent.getStringExtra("com.mivorio.dev614087.app1003296.PlaylistManager.extra.STATUS");
        if (statusExtra != null)
        {
          // valueOf throws IllegalArgumentException for a status name that is not a PlaylistStatus
          // constant.
          PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
          switch (status)
          {
          case ERROR_EXPANDING:
            stopRefreshAnimation();
            break;
          default:
            break;
          }
        }
      }
    }
  }
  
  public class AudioCacheServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      updateCacheStatus();
    }
  }
  
  /**
   * Ignores every broadcast while the service serves another playlist. STATE_CHANGED updates
   * title, buttons, blink and progress for each state and then redraws the list. POSITION_CHANGED
   * moves the bar and time. NOW_PLAYING_TEXT_CHANGED sets the title. ERROR shows its message as
   * the title.
   */
  public class AudioServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!isCurrentPlaylistPlaying()) {
        return;
      }
      if ("com.mivorio.dev614087.app1003296.broadcast.STATE_CHANGED".equals(action))
      {
        String state = intent.getStringExtra("com.mivorio.dev614087.app1003296.extra.STATE");
        intent.getIntExtra("com.mivorio.dev614087.app1003296.extra.PLAYER_TYPE", 0);
        // A missing STATE extra makes valueOf throw, as does a name that is not a PlaybackState
        // constant.
        switch (AudioService.PlaybackState.valueOf(state))
        {
        case Preparing:
          if (audioService != null) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          updatePlayPauseButtons(true);
          stopBlinking();
          if (seekBar != null) {
            seekBar.setProgress(0);
          }
          setCurrentTime("0:00");
          break;
        case Stopped:
          resetProgress();
          updatePlayPauseButtons(false);
          stopBlinking();
          // On stop the title is emptied, unless it already shows the no_track placeholder.
          if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
            setTrackTitle("");
          }
          break;
        case Playing:
          isPlaylistSynced();
          refreshPlayerUi();
          updatePlayPauseButtons(true);
          stopBlinking();
          break;
        case Paused:
          updatePlayPauseButtons(false);
          startBlinking();
          break;
        default:
          break;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      if ("com.mivorio.dev614087.app1003296.broadcast.POSITION_CHANGED".equals(action))
      {
        if (seekBar != null)
        {
          int position = intent.getIntExtra("com.mivorio.dev614087.app1003296.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTime(formatTime(position));
          return;
        }
        logMissingSeekBar();
        return;
      }
      if ("com.mivorio.dev614087.app1003296.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        acceptNowPlayingText();
        String text = intent.getStringExtra("com.mivorio.dev614087.app1003296.extra.NOW_PLAYING_TEXT");
        // Empty or missing text becomes no_track. Non-empty text is blanked while the service is
        // stopped and the title is not the placeholder, which matches the Stopped case.
        if (text != null && text.length() != 0)
        {
          if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
              && statusText != null && !statusText.equals(getString(R.string.no_track))) {
            text = "";
          }
        }
        else
        {
          text = getString(R.string.no_track);
        }
        setTrackTitle(text);
        return;
      }
      if (!"com.mivorio.dev614087.app1003296.broadcast.TRACK_CHANGED".equals(action)
          && "com.mivorio.dev614087.app1003296.broadcast.ERROR".equals(action))
      {
        String errorMessage = intent.getStringExtra("com.mivorio.dev614087.app1003296.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }
  
  // Brings the cache states of the playlist's items in line with the files on disk and the player state.
  final class CacheSyncTask
    extends AsyncTask
  {
    /**
     * Set by cacheConnection before execute; the task reads the playlist and services of the
     * activity through it.
     */
    Audio562337 owner;
    
    @Override
    protected final Object doInBackground(Object[] params)
    {
      Playlist currentPlaylist = owner.playlist;
      AudioCacheService cacheService = owner.cacheService; // the UI thread may replace or null these fields meanwhile
      AudioService audioService = owner.audioService;
      boolean changed = false;
      if (currentPlaylist != null && cacheService != null)
      {
        // Both policy flags are read once per run and apply to every item.
        boolean storageAvailable = CachePolicy.isStorageAvailable();
        boolean downloadAllowed = CachePolicy.isQueueProcessingEnabled();
        if (audioService != null)
        {
          boolean ownPlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
          // When the service plays another playlist, items are compared with AudioItem.empty()
          // instead of the service's current item.
          AudioItem currentItem = ownPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
          int size = currentPlaylist.size();
          changed = false;
          for (int i = 0; i < size && !isCancelled(); i++)
          {
            AudioItem item = currentPlaylist.getItem(i);
            if (item != null)
            {
              String uri = item.uri;
              boolean isCurrent = item.isSameAs(currentItem);
              // Items the cache service does not report as ready are skipped by this block; only
              // the current-item step below can still touch them.
              if (cacheService.isItemReady(uri))
              {
                CacheItem cacheItem = cacheService.getCacheItem(uri);
                // Brings flags in line with the disk: a cached item whose file is gone, or whose
                // storage is unavailable, is marked not downloaded. A DOWNLOADED item without the
                // cached flag is marked downloaded if its file exists and reset to NONE if not.
                if (cacheItem.cached)
                {
                  if (!(storageAvailable && owner.cachedFileExists(cacheItem.fileName)))
                  {
                    cacheService.setItemDownloaded(uri, false);
                    changed = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  if (storageAvailable && owner.cachedFileExists(cacheItem.fileName)) {
                    cacheService.setItemDownloaded(uri, true);
                  } else {
                    cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheState state = cacheItem.state;
                // QUEUED items start downloading only when queue processing is enabled, and only
                // if downloadable and not live. PLAYING or STREAMING left on an item that is not
                // the service's current one becomes STOPPED.
                if (downloadAllowed && state == CacheItem.CacheState.QUEUED)
                {
                  if (item.isDownloadable() && !item.type.isLiveStream()) {
                    cacheService.download(item.uri);
                  }
                }
                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!ownPlaylist || !isCurrent))
                {
                  cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The current item's state follows the player: STREAMING or PLAYING while playing,
              // PAUSED while paused; any other player state leaves it as it is.
              if (ownPlaylist && isCurrent)
              {
                CacheItem.CacheState newState;
                if (audioService.isPlaying())
                {
                  if (audioService.isStreaming())
                  {
                    newState = CacheItem.CacheState.STREAMING;
                  }
                  else
                  {
                    newState = CacheItem.CacheState.PLAYING;
                  }
                }
                else
                {
                  if (!audioService.isPaused()) {
                    continue;
                  }
                  newState = CacheItem.CacheState.PAUSED;
                }
                cacheService.setItemState(uri, newState);
                changed = true;
              }
            }
          }
        }
        else
        {
          // Without a bound player, only the disk reconciliation runs; play states are left
          // untouched.
          int size = currentPlaylist.size();
          changed = false;
          for (int i = 0; i < size && !isCancelled(); i++)
          {
            AudioItem item = currentPlaylist.getItem(i);
            if (item != null)
            {
              String uri = item.uri;
              if (cacheService.isItemReady(uri))
              {
                CacheItem cacheItem = cacheService.getCacheItem(uri);
                if (cacheItem.cached)
                {
                  if (storageAvailable && owner.cachedFileExists(cacheItem.fileName)) {
                    continue;
                  }
                  cacheService.setItemDownloaded(uri, false);
                }
                else
                {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (storageAvailable && owner.cachedFileExists(cacheItem.fileName)) {
                    cacheService.setItemDownloaded(uri, true);
                  } else {
                    cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      }
      // The Boolean result tells onPostExecute whether any state was written.
      return changed;
    }
    
    @Override
    protected final void onCancelled() {}
    
    /**
     * Redraws the list only if something changed, the task was not cancelled and the list exists;
     * onStop cancels the task, so a stopped activity is not redrawn.
     */
    @Override
    protected final void onPostExecute(Object result)
    {
      Boolean changed = (Boolean) result;
      if (!isCancelled() && changed && owner.recyclerView != null)
      {
        RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
