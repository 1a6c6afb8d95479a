/*
 * Shows a list of audio tracks with a transport bar (play, pause, previous, next, shuffle, repeat,
 * seek bar), and drives playback through a bound AudioService. A second bound service,
 * AudioCacheService, handles per-track downloads. The playlist is either built at once from
 * resource arrays or, when Playlist.isExpandable says so, loaded or expanded by the
 * Audio562340_PlaylistManager service, which answers through local broadcasts that
 * PlaylistManagerReceiver turns into a new `playlist` shared with the player service. onStart
 * binds both services and registers four receivers; onStop saves an expandable playlist and undoes
 * every binding and registration, so these calls must stay paired. Shuffle and repeat modes are
 * persisted in shared preferences and applied to both the local and the service playlist. A
 * per-row context menu offers track info dialogs loaded by background tasks, setting a track as a
 * system sound after permission checks, sharing, and cache actions.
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

public class Audio562340 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ListClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Builds the analytics event name by lowercasing the type label and adding a suffix, so
     * "Audio" yields "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * -1 means "not resolved yet"; onCreate replaces it with the theme accent color, and the share
     * actions pass it to ThemeColors.getLabel for their fallback text.
     */
    int appColor = -1;

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio562340_activity_title);
    }

    private static boolean defaultFlag = true;

    /**
     * -1 in either argument means "no color from the swatch". A real background color is kept in
     * toolbarColor and painted on the controls bar. The title color is always passed on, so a -1
     * there makes applyThemeColors derive the colors from the toolbar theme instead.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int titleColor) {
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsView != null) {
                controlsView.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(titleColor);
    }

    /**
     * Resolves two tints. activeColor is used for play, pause, previous, next and the three text
     * views; inactiveColor is used for the shuffle and repeat indicators, which updateShuffleIcon
     * and updateRepeatIcon later switch to activeColor when their mode is on. When titleColor is
     * -1 and the theme has no toolbar_theme attribute (resource id 0), activeColor keeps its
     * previous value, which starts as 0xdfffffff.
     */
    private void applyThemeColors(int titleColor) {
        if (titleColor == -1) {
            int toolbarThemeResourceId = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResourceId != 0) {
                titleColor = ThemeAttributes.getPrimaryTextColor(ThemeAttributes.getThemedContext(this, toolbarThemeResourceId));
                activeColor = titleColor;
            }
        } else {
            activeColor = titleColor;
        }

        // inactiveColor equals activeColor unless the toolbar theme supplies a secondary text
        // color derived from the active one.
        inactiveColor = activeColor;
        int toolbarThemeResourceId = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResourceId != 0) {
            inactiveColor = ThemeAttributes.getSecondaryTextColor(ThemeAttributes.getThemedContext(this, toolbarThemeResourceId), activeColor);
        }

        // Each view is looked up and null-checked because the controls come from a ViewStub
        // inflated in onCreate, and this method is also reached from onToolbarSwatchReady.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    private int toolbarColor;
    /**
     * ARGB literal: white with an alpha of 0xdf, used until a theme or swatch color replaces it.
     */
    private int activeColor = 0xdfffffff; //titleColor from applyThemeColors
    private int inactiveColor = 0xdfffffff;

    /**
     * Each receiver is non-null exactly while it is registered with broadcastManager: onStart
     * creates and registers a receiver only when its field is null, and onStop unregisters it and
     * sets the field back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private LocalBroadcastManager broadcastManager;

    /**
     * Set from the binder in playerConnection.onServiceConnected and cleared only in onDestroy, so
     * it can still point to the service after onStop has unbound it.
     */
    private AudioService audioService;
    /**
     * True between onServiceConnected and onStop or onServiceDisconnected; playTrack checks it to
     * choose between binding and redrawing the UI.
     */
    private boolean serviceBound = false;
    /**
     * True from the moment bindService is called until onStop, so onStart does not bind twice
     * while a connection is still pending, and onStop can unbind a connection that never
     * completed.
     */
    private boolean bindRequested = false;
    /**
     * Set when the framework asks for a retained instance and cleared in onPause.
     */
    private boolean retainingConfig;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. It is
     * one-shot: refreshList or onServiceConnected plays it once and then resets it to -1.
     */
    private int autoPlayTrack = -1;

    private Playlist playlist;
    /**
     * When true, refreshList and onServiceConnected start track 0 and clear the flag; onCreate
     * starts it as false.
     */
    private boolean reloadPending;
    /**
     * Whether the track list comes from the playlist manager rather than straight from resources.
     * It is saved across recreation, and onStop and onRestart use it to decide whether to save or
     * reload.
     */
    private boolean playlistExpandable;

    private TextView titleView;
    /**
     * Mirror of the title line's text. It is saved in the instance state, and the receivers
     * compare it with the no_track string to decide whether the title may be replaced.
     */
    private String statusText;
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * needRefreshAction keeps the refresh item in the options menu. startProgressWhenReady records
     * that a refresh spinner was asked for before the menu existed, so onCreateOptionsMenu can
     * show it later.
     */
    private boolean needRefreshAction;
    private boolean startProgressWhenReady;

    /**
     * Switches that decide which entries the options menu and the track context menu offer;
     * onContextItemSelected checks them again before acting.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;

    /**
     * Visibility state for the next tick of blinkTimer, which alternates the current-time text
     * while playback is paused.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, read in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Track info dialog state. These fields are written to the instance state in
     * onSaveInstanceState and read back in onCreate, so the dialog or its loading step can survive
     * recreation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    AudioItem pendingItem;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * URL whose stream info lookup is not attempted; isDifferentFromLastFailed compares against
     * it, and it is kept in the saved state under "LastBad7Html".
     */
    volatile String lastFailedUrl;
    InfoLoadTask infoLoadTask;
    /**
     * One Toast is reused by showToast, so quick repeated toggles replace the text of the toast
     * already on screen rather than queueing new ones.
     */
    private Toast toast = null;

    private AudioCacheService cacheService;
    private CacheRefreshTask cacheTask;
    private CacheServiceApi cacheServiceApi;
    private boolean cacheBound;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Shared by every instance of this activity because the field is static.
     */
    private static MivorioActivity.ThemeHelper themeHelper = new MivorioActivity.ThemeHelper();

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return themeHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be assigned before onStart, which registers all receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio562340_activity_title);

        // Swaps the stub for the music_controls layout. With the inflated id set to NO_ID, the
        // inflated root keeps the id from its own layout instead of taking the stub's.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View controlsView = controlsStub.inflate();
            if (controlsView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayPauseButtons switches their
        // visibility on every state change; the other buttons only need a click listener, so they
        // are looked up once into locals.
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
        // Every control routes its clicks to onClick, which tells the buttons apart by view id.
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

        // The layout must contain R.id.recycler: this lookup is not null-checked, and recyclerView
        // is used directly by several handlers.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The accent color is resolved only while appColor still holds its -1 sentinel.
        if (appColor == -1) {
            appColor = ThemeColors.getAccentColor(this);
        }

        // true when the track info dialog was showing or being loaded
        boolean restoringTrackInfo;
        // Restores what onSaveInstanceState wrote, using the same keys.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // An item that was being looked up counts as restoring track info even if the dialog
            // itself was not yet showing; the playlist load below then uses a max age of 0 instead
            // of one day.
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Re-applies the saved title so the transport bar does not flash empty before the
            // service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }
            // Saved flags that decide whether the recreated options menu keeps the refresh item
            // and whether it starts with the spinner.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent currentIntent = getIntent();
        if (currentIntent != null && savedInstanceState == null) { // a re-created page does not play it again
            // The autoplay index is only taken on a fresh start; the getBooleanExtra result on the
            // next line is not stored.
            autoPlayTrack = currentIntent.getIntExtra("AutoPlayTrack", -1);
            currentIntent.getBooleanExtra("fromNotification", false);
        }

        // Cleared before either playlist path runs, so only a later explicit assignment can cause
        // track 0 to auto-start.
        reloadPending = false;
        // When the manager service is idle, the playlist source is decided now. When it is already
        // loading or expanding, this page waits for that service's broadcast instead of starting a
        // second request.
        if (!Audio562340_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array
                    .Audio562340_track_types, R.array
                    .Audio562340_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Passed to the manager as MAX_AGE_MILLISECS: 0 when track info is being restored,
                // otherwise DateUtils.DAY_IN_MILLIS, which is 86,400,000 ms.
                long maxAgeMilliseconds;
                if (showingTrackInfo || restoringTrackInfo) {
                    maxAgeMilliseconds = 0L;
                } else {
                    maxAgeMilliseconds = DateUtils.DAY_IN_MILLIS;
                }
                loadPlaylist(maxAgeMilliseconds);
            } else {
                // The non-expandable path builds the playlist synchronously from four parallel
                // resource arrays under the name "Audio562340/playlist_3", using the persisted
                // shuffle and repeat modes, and fills the list at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio562340" + "/playlist_" + 3;
                Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, R.array
                                .Audio562340_track_files, R.array.Audio562340_track_titles, R.array
                                .Audio562340_track_descriptions, R.array.Audio562340_track_types);
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();
                refreshList();
            }
        } else {
            // On a restored page the saved playlistExpandable value is kept. Only a fresh start
            // recomputes it and, from it, whether the refresh item is needed.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array
                        .Audio562340_track_types, R.array
                        .Audio562340_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Shows the spinner for an expansion already running in the manager service; if the
            // menu does not exist yet, the request is deferred through startProgressWhenReady.
            if (Audio562340_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this page is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The content ad is loaded here and again from onDelayedAdLoad.
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentAdLayout);

        Display display =
                ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 lets applyThemeColors take its colors from the toolbar theme until
        // onToolbarSwatchReady supplies real ones.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Checks the radio entries of the shuffle and repeat submenus to match the modes returned by
     * getShuffleMode and getRepeatMode each time the menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null) {
            SubMenu shuffleModeSubmenu = shuffleModeMenuItem.getSubMenu();
            if (shuffleModeSubmenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem menuItem;
                // Any mode other than SEQUENTIAL marks the "on" entry.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    menuItem = shuffleModeSubmenu.findItem(R.id.shuffle_mode_off);
                } else {
                    menuItem = shuffleModeSubmenu.findItem(R.id.shuffle_mode_on);
                }
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu repeatModeSubmenu = repeatModeMenuItem.getSubMenu();
            if (repeatModeSubmenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuID;
                // The default label sits with OFF, so any unlisted repeat mode checks the "off"
                // entry.
                switch (repeatMode) {
                    default:
                    case OFF:
                        menuID = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuID = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuID = R.id.repeat_mode_all;
                        break;
                }
                MenuItem menuItem = repeatModeSubmenu.findItem(menuID);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is enabled the share entry is pinned to the action bar with its icon;
        // otherwise it is removed from the inflated menu.
        if (shareMenuVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is remembered so showRefreshAction and hideRefreshAction can swap its
        // action view for a progress indicator. A spinner requested before the menu existed is
        // shown now. Without an expandable playlist the item is removed and refreshItem stays
        // null.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The shuffle entries leave handled false, so the item is also passed on to
            // super.onOptionsItemSelected after the mode is applied.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Repeat entries act only once a playlist exists; with no playlist they fall through
            // to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // Share text priority: the service's now-playing text (skipped when empty or equal to
            // no_track), with the current item's URI appended when the item shows it; otherwise
            // the local playlist's current item through buildNowPlayingText; otherwise the
            // listening_to string with the app label.
            case R.id.share: {
                String shareText = "";
                // Service data is only used once the service reports a prepared player.
                if (audioService != null && audioService.isPrepared()) {
                        String nowPlayingText = audioService.getNowPlayingText();
                        if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
                            shareText = getString(R.string.listening_to, nowPlayingText);
                        }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.showsUri()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, ThemeColors.getLabel(this, appColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            // Saves the scroll position before the manager rebuilds the list, so refreshList can
            // scroll back to the same row afterwards.
            case R.id.refresh: {
                saveListState();
                expandPlaylist();
                logEvent();
                handled = true;
                break;
            }
            // Stopping is sent as a service intent rather than a direct call, so the service
            // handles it through the same command path as the transport buttons.
            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            }
        }
        // Entries not handled above, including the shuffle choices, go to the superclass.
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Transport-bar clicks. Playback commands are sent to AudioService as startService intents
     * built from the action names the service returns, so each command needs a bound audioService.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Hands the service this page's playlist before asking it to play; retryCount is
                // reset, the current index (0 without a playlist) is sent as TRACK_INDEX, and
                // player type 0 is sent.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev614087.app1003296.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev614087.app1003296.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    logEvent();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service plays this playlist, it moves to the previous track. Otherwise
                // only the local cursor moves, and the adapter redraws so the highlighted row
                // follows.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                // Same rule as previous: the service advances when it plays this playlist;
                // otherwise the local playlist steps forward with AdvanceReason.MANUAL.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between the two shuffle modes and shows a toast naming the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for
                // each new mode.
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Applies a shuffle mode to the local playlist and to the service's playlist, updates the
     * indicator, persists the choice, and optionally shows a toast. Turning shuffle on reorders
     * the local list at once.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // The service's list is reshuffled only when hasSameOrder reports that it differs from the
        // local list. When onServiceConnected has made both fields point to one object, the local
        // shuffle has already reordered it, so it is not shuffled a second time.
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean sharedQueue = false;
                if (playlist != null) {
                    sharedQueue = serviceList.hasSameOrder(playlist);
                }
                if (!sharedQueue) {
                    serviceList.shuffle();
                }
            }
        }
        // The persisted value under PLAYLIST_MODE is what getShuffleMode reads back, so it takes
        // precedence over the mode stored in either playlist. commit writes it synchronously.
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // Menu selections pass null, so only the indicator button produces a toast.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with activeColor; SEQUENTIAL resets the
     * drawable and uses inactiveColor; any other value resets the drawable, tints it inactive, and
     * returns at once.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int colorFilter;
            switch (shuffleMode) {
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    colorFilter = inactiveColor;
                    break;
                case SHUFFLE:
                    colorFilter = activeColor;
                    break;
            }
            shuffleIndicator.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the repeat mode on the service first, then on the local playlist, then updates the
     * indicator and persists it under REPEAT_MODE, which getRepeatMode reads back.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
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

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatModeIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatModeIcon != null) {
            int colorFilter;
            // ONE_TRACK uses the repeat-one drawable; ALL_TRACKS uses the plain repeat drawable
            // tinted active; OFF and any other value use the plain drawable tinted inactive. The
            // final setColorFilter after the switch decides the tint.
            switch (repeatMode) {
                default:
                case OFF:
                    repeatModeIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    colorFilter = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatModeIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    colorFilter = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatModeIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    colorFilter = ThemeAttributes.resolveColor(this, R.attr.colorPrimary);
                    repeatModeIcon.setColorFilter(colorFilter);
                    colorFilter = activeColor;
                    break;
            }
            repeatModeIcon.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the `which` argument. The cancel
     * listener covers Back or a tap outside, so every exit path can clear the pending permission
     * state.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Request codes 1, 2 and 3 stand for ringtone, notification sound and alarm sound, the same
     * numbers used as context-menu group ids and passed through setRingtoneWithPermission. The
     * saved track index is consumed only when the first result is PERMISSION_GRANTED.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending permission state is cleared after every result, granted or not, and also for
        // codes this class does not own.
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {

    }

    /**
     * Asks the manager service to load the saved playlist file, passing the maximum age it should
     * accept. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
            Intent loadIntent = new Intent("com.mivorio.dev614087.app1003296.Audio562340.PlaylistManager.action.LOAD", null, this, Audio562340_PlaylistManager.class);
                loadIntent.putExtra("com.mivorio.dev614087.app1003296.PlaylistManager.extra.FILENAME", "Audio562340_playlist.json");
                loadIntent.putExtra("com.mivorio.dev614087.app1003296.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
                startService(loadIntent);
    }

    /**
     * Rebuilds the playlist from the resource arrays in the manager service and saves it
     * afterwards. The spinner shown at the end is hidden by PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev614087.app1003296.Audio562340.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio562340_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio562340" + "/playlist_" + 3;
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // The empty playlist carrying name, modes and owner class is published through the
        // manager's static setter before the intent starts the expansion; the intent itself
        // carries only resource ids and the file name.
        Audio562340_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.mivorio.dev614087.app1003296.PlaylistManager.extra.FILES_RES_ID", R.array
                .Audio562340_track_files);
        expandIntent.putExtra("com.mivorio.dev614087.app1003296.PlaylistManager.extra.TITLES_RES_ID", R.array
                .Audio562340_track_titles);
        expandIntent.putExtra("com.mivorio.dev614087.app1003296.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio562340_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev614087.app1003296.PlaylistManager.extra.TRACK_TYPES_RES_ID", R
                .array
                .Audio562340_track_types);
        expandIntent.putExtra("com.mivorio.dev614087.app1003296.PlaylistManager.extra.FILENAME", "Audio562340_playlist.json");
        expandIntent.putExtra("com.mivorio.dev614087.app1003296.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshAction();
    }

    /**
     * Scrolls to the first-visible index stored by saveListState, or to the top (0) when nothing
     * was stored.
     */
    private void restoreListScroll() {
        SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
        if (sharedPrefs != null) {
            int listIndex = sharedPrefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row in this activity's own preferences file, plus the
     * playlist's player state and current index. Nothing is written when layoutManager is null.
     */
    private void saveListState() {
        int listIndex = 0;
        if (layoutManager != null) {
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // example on an empty list, so 0 is stored instead.
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
            if (sharedPrefs != null) {
                SharedPreferences.Editor editor = sharedPrefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // playerState is stored by its enum name and the current index as an int;
                        // this class reads back only "listIndex".
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Attaches `playlist` to the list and then handles a pending autoplay. The adapter is created
     * once, with this activity as click and context-menu listener; later calls only swap its
     * playlist.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout
                    .audio_list_row_audio562340));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();

        // Autoplay needs both a playlist and a connected service; without the service,
        // onServiceConnected performs the same step later.
        if (playlist != null && this.audioService != null) {
            // The requested track starts only when the service is stopped, or paused on a
            // different playlist, so playback already running is not interrupted. For example,
            // AutoPlayTrack 2 with a stopped service calls playTrack(2). The index is cleared
            // either way, so a later refresh does not retry it.
            if (autoPlayTrack >= 0) {
                boolean playThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !playThisPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                reloadPending = false;
            } else if (reloadPending) {
                // A pending reload follows the same stopped-or-paused-elsewhere rule but always
                // starts from track 0.
                boolean playThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !playThisPlaylist)) {
                    playTrack(0);
                }
                reloadPending = false;
            }
        }
    }

    /**
     * The group id of each entry encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm,
     * 4 share) and the item id carries the row position; onContextItemSelected decodes both.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The track info entry is offered only when the row has an item; otherwise the
                // header falls back to a generic title.
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone is offered only on devices with a phone radio, as reported by hasTelephony.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
            // Cache entries come from CacheMenu and only for downloadable, non-live items. The
            // last argument tells it whether this row is the track the service is currently
            // playing.
            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                CacheMenu.addItems(menu, position, item, audioService, cacheService, isPlayingThisPlaylist() && playlist.isCurrentIndex(position));
            }
        }
    }

    /**
     * False for a null URI, and false when it equals lastFailedUrl; a null lastFailedUrl lets
     * every non-null URI through.
     */
    private boolean isDifferentFromLastFailed(String uri) {
        return uri != null && !uri.equals(lastFailedUrl);
    }

    /**
     * Assumes a phone radio unless a TelephonyManager is available and reports PHONE_TYPE_NONE.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager tm =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null)
            hasTelephony = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return hasTelephony;
    }

    /**
     * The sound request waiting on a permission: a code of 1, 2 or 3 and the row index, with -1
     * meaning none. Async permission callbacks and onActivityResult read them back.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;

    /**
     * True only when the external storage state is exactly MEDIA_MOUNTED; a read-only mount does
     * not count.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        // The item id is the row position set in onCreateItemContextMenu; -1 goes straight to the
        // superclass.
        if (trackIndex != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                // The item is remembered and progress dialog 3 is shown; onPrepareDialog for that
                // id starts the background lookup.
                case 6:
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(trackIndex);
                        if (ai != null) {
                            pendingItem = ai;
                            showDialog(3);
                        }
                    }
                    break;
                // Sound entries check the system write-settings permission first; only after it is
                // granted does setRingtoneWithPermission check storage permission and start the
                // work.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, trackIndex);
                        } else {
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                    }
                    break;
                case 2:
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, trackIndex);
                        } else {
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                    }
                    break;
                case 3:
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, trackIndex);
                        } else {
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                    }
                    break;
                // Shares the row's text built by buildNowPlayingText, falling back to the app
                // label when it is empty, and shows a toast when there is no playlist or no item.
                case 4:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem itemToShare = playlist.getItem(trackIndex);
                            if (itemToShare != null) {
                                String shareText = buildNowPlayingText(itemToShare);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to,
                                            ThemeColors.getLabel(this, appColor));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // Download-then-play. A PendingIntent that plays this track (index, playlist id,
                // manager prefix, optional title, and a nested PendingIntent that reloads the
                // playlist file) is handed to the cache service, which fires it when the download
                // is done.
                case 11:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                                // Each PendingIntent gets its own request code from
                                // RequestCodes.next().
                                int pendingRequestCode = RequestCodes.next();
                                Playlist queuedPlaylist = playlist;
                                String notificationTitle = selectedItem.title;
                                Intent svcIntent =
                                        new Intent("com.mivorio.dev614087.app1003296.audio.action.PLAY", null, this, AudioService.class);
                                svcIntent.putExtra("com.mivorio.dev614087.app1003296.extra.TRACK_INDEX", trackIndex);
                                svcIntent.putExtra("com.mivorio.dev614087.app1003296.extra.PLAYER_TYPE", 0);
                                if (queuedPlaylist != null) {
                                    svcIntent.putExtra("com.mivorio.dev614087.app1003296.extra.PLAYLIST_ID", queuedPlaylist
                                            .id);
                                }
                                svcIntent.putExtra("com.mivorio.dev614087.app1003296.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio562340_PlaylistManager.prefix());
                                if (notificationTitle != null && !notificationTitle.isEmpty()) {
                                    svcIntent.putExtra("com.mivorio.dev614087.app1003296.extra.TITLE", notificationTitle);
                                }
                                Intent playlistLoadIntent =
                                        Audio562340_PlaylistManager.createLoadIntent(this, "Audio562340_playlist.json");
                                svcIntent.putExtra("com.mivorio.dev614087.app1003296.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));
                                PendingIntent pendingAudioServiceIntent =
                                        PendingIntent.getService(this, pendingRequestCode, svcIntent, 0);
                            if (pendingAudioServiceIntent != null) {
                                // A bound cache service gets the PendingIntent directly; otherwise
                                // a DOWNLOAD intent carries it with AUTOPLAY true.
                                if (this.cacheService != null) {
                                    this.cacheService.startDownload(selectedItem.uri, false, true,
                                            pendingAudioServiceIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev614087.app1003296.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev614087.app1003296.extra.FROM_URI", selectedItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev614087.app1003296.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev614087.app1003296.extra.AUTOPLAY_INTENT", pendingAudioServiceIntent);
                                    startService(downloadIntent);
                                }
                                logEvent();
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                    }
                }
                break;
            // Plain download without autoplay, through the bound service or, when unbound, a
            // DOWNLOAD intent with AUTOPLAY false.
            case 12:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        if (cacheService == null) {
                            Intent requestIntent =
                                    new Intent("com.mivorio.dev614087.app1003296.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            requestIntent.putExtra("com.mivorio.dev614087.app1003296.extra.FROM_URI", trackItem.uri);
                            requestIntent.putExtra("com.mivorio.dev614087.app1003296.extra.AUTOPLAY", false);
                            startService(requestIntent);
                        } else {
                            cacheService.download(trackItem.uri);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; with no connection the entry does nothing.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null) {
                        cacheService.cancelDownload(trackItem.uri);
                    }
                }
                break;
            // Both play entries simply start the row through playTrack.
            case 14:
            case 15:
                playTrack(trackIndex);
                logEvent();
                break;
            // Pause (16) and stop (17) act only when the service plays this playlist and the row
            // is its current track. Auto-resume is turned off first.
            case 16:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // Restart from the beginning. For the track now playing, the service seeks to 0 and
            // the cached progress resets; for any other row only the cached progress resets. The
            // list redraws when something changed.
            case 18: {
                boolean refresh = false;
                if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getTrackUri(trackIndex), 0);
                            }
                            refresh = true;
                        } else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getTrackUri(trackIndex), 0);
                            refresh = true;
                        }
                    if (refresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes the cached file through the bound service, or with a DELETE intent when not
            // bound.
            case 19:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null) {
                        if (cacheService == null) {
                            Intent requestIntent =
                                    new Intent("com.mivorio.dev614087.app1003296.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            requestIntent.putExtra("com.mivorio.dev614087.app1003296.extra.FROM_URI", trackItem.uri);
                            startService(requestIntent);
                        } else {
                            cacheService.deleteCachedFile(trackItem.uri);
                        }
                    }
                }
                break;
                    // Group ids this handler does not know are left to the superclass; every known
                    // group returns true, even when it did nothing.
                    default:
                        return super.onContextItemSelected(item);
                }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Empty or null text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    private void logEvent() {
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Stores the pending request first, because the rationale dialog and the system permission
     * prompt both report back asynchronously and read these fields. If storage permission is
     * missing, the code either shows the rationale or requests it at once; the result then arrives
     * in onRequestPermissionsResult.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        // The stored permissionRequestCode is used as the request
                                        // code, so onRequestPermissionsResult maps it back to
                                        // ringtone, notification or alarm.
                                        ActivityCompat.requestPermissions(Audio562340.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    case Dialog.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        permissionTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission already granted: the sound is set right away and the pending state is
            // cleared.
            switch (requestCode) {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * Below API level 23 there is no separate write-settings grant, so this returns true.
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
     * Asks the user to open the system screen that grants this app write-settings access. Request
     * code 50 brings the user back to onActivityResult, which continues with the stored request if
     * the grant now holds.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The data URI names this app's package so the settings screen
                                // opens on its entry.
                                intent.setData(Uri.parse("package:com.mivorio.dev614087.app1003296"));
                                startActivityForResult(intent, 50);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                });
    }

    /**
     * Guard chain before starting SetRingtoneService: storage mounted, playlist present, valid
     * index, item found, not a live stream, and, for ringtones only, a phone radio. Each failed
     * check shows its own toast; the service receives the item, the playlist folder and the sound
     * type.
     */
    private void setAsSound(int trackIndex, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem itemForSet = null;
                if (playlist.isValidIndex(trackIndex)) {
                    itemForSet = playlist.getItem(trackIndex);
                }
                if (itemForSet != null) {
                    if (itemForSet.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (type != RingtoneManager.TYPE_RINGTONE || hasTelephony()) {
                        Intent serviceIntent =
                                new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.mivorio.dev614087.app1003296.SetRingtoneService.AUDIO_ITEM",
                                itemForSet);
                        serviceIntent.putExtra("com.mivorio.dev614087.app1003296.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        serviceIntent.putExtra("com.mivorio.dev614087.app1003296.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(serviceIntent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts.
     */
    private String getSoundTypeName(int type) {
        int nameRes;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                nameRes = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameRes = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameRes = R.string.alarm_sound;
                break;
            default:
                // Callers pass only the three RingtoneManager constants, so this exception marks
                // any other type as a programming error.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(nameRes);
    }

    /**
     * Also updates statusText, which onSaveInstanceState stores and which the receivers compare
     * with no_track.
     */
    private void setTitleText(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * The view is looked up lazily and cached; stopBlinking and blinkTimer do nothing until this
     * lookup has happened.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Moves the local cursor, then asks the service to play `index` with this playlist. Without a
     * connected service, or when the adapter has no item at that index, nothing is sent, though
     * the local cursor has already moved.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // The item is checked through the adapter, so the index must be valid in the playlist the
        // list currently shows.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem itemToPlay = adapter != null ? adapter.getItem(index) : null;
        if (itemToPlay != null && this.audioService != null) {
            this.audioService.setPlaylist(playlist);
            this.audioService.retryCount = 0;
            this.audioService.setAutoResume(false);

            Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            playIntent.putExtra("com.mivorio.dev614087.app1003296.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Dropping the cached title view makes the next setTitleText look it up again.
            titleView = null;
            // When the service is not bound yet, the play intent is reused for binding;
            // onServiceConnected then redraws the UI. When it is bound, the UI is redrawn now.
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Player type is refreshed each time the page becomes visible.
        playerType = PodcastPreferences.getPlayerType(this);
        // The START intent binds with BIND_AUTO_CREATE; bindRequested blocks a second bind while
        // the first connection is still pending.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev614087.app1003296.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev614087.app1003296.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service binding's completion leads to onServiceConnected in cacheConnection,
        // which starts CacheRefreshTask.
        if (!cacheBound) {
            bindService(new Intent("com.mivorio.dev614087.app1003296.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            cacheBound = true; // onStop unbinds it even before it connects
        }
        if (cacheReceiver == null) {
            cacheReceiver = new AudioCacheServiceReceiver();
            IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app1003296.AudioCache.broadcast.STATUS_CHANGE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }

        // Player broadcasts: state, now-playing text, position, track change and error. All are
        // delivered through LocalBroadcastManager, so only senders in this process reach the
        // receiver.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app1003296.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev614087.app1003296.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev614087.app1003296.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev614087.app1003296.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev614087.app1003296.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app1003296.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev614087.app1003296.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app1003296.Audio562340.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev614087.app1003296.Audio562340.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev614087.app1003296.Audio562340.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev614087.app1003296.Audio562340.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev614087.app1003296.Audio562340.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Draws the idle state right away; onServiceConnected redraws once the service is
        // available.
        refreshPlayerUi();
    }

    /**
     * Updates the seek bar and the current time while playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Polls the service once a second while it plays. The loop ends when playback stops or
            // when onStop has set seekBar to null, because a new post is only scheduled inside the
            // seekBar check.
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    // A position of -1 from the service shows "0:00" instead of a formatted time.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        String timeText = TimeFormatter.format(currentPosition);
                        setCurrentTimeText(timeText);
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Saves the list position on every pause, so restoreListScroll can return to it after any
     * interruption.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListState();
        retainingConfig = false;
    }

    /**
     * Adopts the bound player service and aligns it with this page's playlist.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;
            // The binder exposes the service through serviceRef; get() can yield null, which the
            // later checks on audioService allow for.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            refreshPlayerUi();
            // A paused service playing this list starts the blinking time display immediately.
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    // When the service already holds a non-empty copy of this playlist, the page
                    // adopts the service's instance, so both sides share one object with the same
                    // index and order.
                    boolean playingThisPlaylist = playlist.isSamePlaylist(serviceList);
                    if (playingThisPlaylist) {
                        playlist = serviceList;
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    // A service with no playlist, or an empty one, receives this page's playlist
                    // with retries reset and auto-resume off.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }

                // Unlike refreshList, a pending autoplay or reload here starts without checking
                // whether the service is stopped.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    reloadPending = false;
                } else if (reloadPending) {
                    playTrack(0);
                    reloadPending = false;
                }
            }
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    // Continues the stored sound request once write-settings access is granted,
                    // which leads on to the storage permission check.
                    if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                        setRingtoneWithPermission(permissionRequestCode,
                                permissionTrackIndex);
                    }
                } else {
                    permissionRequestCode = -1;
                    permissionTrackIndex = -1;
                }
                break;
            default:
                break;
        }
        // Every result, including code 50, is also passed to the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Marks that the framework is retaining an instance across a configuration change; onPause
     * clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Writes the state onCreate restores, using the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll position is captured only while the info dialog is shown; otherwise
        // the last stored value is written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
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
    public void onResume() {
        super.onResume();
    }

    /**
     * Releases everything onStart set up.
     */
    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved unless the manager is already saving or expanding.
        if (playlistExpandable && !Audio562340_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // The refresh task is cancelled before the cache service is unbound, so it stops working
        // on a service this page no longer holds.
        if (cacheTask != null) {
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

        if (serviceBound || bindRequested) { // a binding still waiting for its connection is undone too
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped, so they are looked up again after the next start, and the
        // progress loop stops at its next tick.
        titleView = null;
        seekBar = null;

        // The spinner is removed and its deferred request cleared.
        hideRefreshAction();
    }

    /**
     * Cancels a pending track info lookup and drops the service reference.
     */
    @Override
    public void onDestroy() {

        if (infoLoadTask != null) {
            infoLoadTask.cancel(true);
            infoLoadTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service while keeping playback on the
     * same track. A service playing another playlist is left untouched: the method returns before
     * setPlaylist.
     */
    private void attachPlaylistToService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.ensureLoaded();
                // Matching lists need no remapping; only the player state is copied.
                if (!serviceList.matches(playlist)) {
                    if (!serviceList.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is used when it still points at the item being
                    // played. Otherwise the new list is searched first by item and then by URI.
                    // For example, if the playing item sat at index 4 and is now at 2, the new
                    // list's index becomes 2; if it is not found, the index is left unchanged.
                    int currentTrack = serviceList.getCurrentIndex();
                    if (currentTrack == -1 || !AudioItem.areSame(serviceList.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null) {
                            currentTrack = newPlaylist.indexOf(playingItem);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUri(playingItem.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // The new list takes the service's current playback state.
                newPlaylist.playerState = audioService.getState();
            }
            // A service with no playlist receives the new list directly.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Reacts to the playlist manager's results.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev614087.app1003296.Audio562340.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before `playlist` is replaced, by comparing against the list this page
                // showed until now. It is true when the service exists and either has no playlist
                // or plays this one.
                boolean playingThisPlaylist = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    playingThisPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Audio562340_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    // The loaded list takes the persisted shuffle and repeat modes, goes to the
                    // service through attachPlaylistToService, fills the list view, and is then
                    // saved back.
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylistToService(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    refreshPlayerUi();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev614087.app1003296.Audio562340.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev614087.app1003296.Audio562340.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as PLAYLIST_LOADED, without saving here, because the expand
                // request already asks the manager to save afterwards.
                boolean playingThisPlaylist = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    playingThisPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Audio562340_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylistToService(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The spinner is hidden even when no playlist came back.
                hideRefreshAction();
            } else if ("com.mivorio.dev614087.app1003296.Audio562340.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev614087.app1003296.Audio562340.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status travels by enum name; valueOf throws on a name PlaylistStatus does
                // not define. Only ERROR_EXPANDING hides the spinner.
                String statusName = intent.getStringExtra("com.mivorio.dev614087.app1003296.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * On return to the page an expandable list is refreshed according to the manager's saved
     * status: EXPANDED rebuilds it from resources, and SAVED reloads the file, accepting an age of
     * up to one day.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.onActivityRestart();
            PlaylistStatus status = Audio562340_PlaylistManager.loadSavedStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /** Shows the refresh progress, or defers it until the options menu is created. */
    private void showRefreshAction() {
        // startProgressWhenReady is also stored in the instance state, so a spinner requested
        // before the menu existed reappears after recreation.
        boolean startProgressOnStart = refreshItem == null;
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
        }
        startProgressWhenReady = startProgressOnStart;
    }

    /**
     * Clears the deferred request as well, so a menu created later does not show a stale spinner.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Dialog 2 shows the gathered track info; dialog 3 is the indeterminate "getting info"
     * progress shown while a lookup runs.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog d;
        switch (id) {
            case 2:
                // The inflated view is kept in trackInfoView, because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                d = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton
                        (android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3: {
                // Cancelling the progress dialog stops the lookup and discards the dialog, so the
                // next request builds a fresh one.
                ProgressDialog progressDialog = new ProgressDialog(this);
                d = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoLoadTask != null) {
                            infoLoadTask.cancel(true);
                            infoLoadTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
            }
                break;
            default:
                d = super.onCreateDialog(id);
                break;
        }
        return d;
    }

    /**
     * For id 2, fills the info view from the trackInfo fields; for id 3, starts the background
     * lookup for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each optional section (heading, divider line, text) is shown only when its value
                // is non-empty and hidden with GONE otherwise; artist, album, year, stream data
                // and description follow the same pattern.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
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
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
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
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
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
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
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
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a post, after the dialog has laid
                        // out its new text.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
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
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // The pending item picks one of three loaders, each reporting through a listener that
            // ends in showTrackInfo; the loader is stored in infoLoadTask so cancellation and
            // onDestroy can stop it.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // Live streams are queried for stream metadata unless their URL equals
                    // lastFailedUrl; in that case the plain info is shown straight away with an
                    // empty PlaybackItem.
                    if (isDifferentFromLastFailed(item.uri)) {
                        pendingItem = item;
                        Audio562340StreamInfoListener listener = new Audio562340StreamInfoListener(this, item);
                        ShoutcastInfoTask streamInfoTask = new ShoutcastInfoTask(listener);
                        infoLoadTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, PlaybackItem.empty());
                    }
                } else {
                    pendingItem = item;
                    Audio562340TrackInfoListener listener = new Audio562340TrackInfoListener(this, item);
                    // Asset tracks are opened from the app's assets under the playlist folder,
                    // joined with a slash when the folder is non-empty.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        infoLoadTask = assetTask;
                        try {
                            String assetName = item.uri;
                            String assetFolder = playlist != null ? playlist.folder : "Audio562340/playlist_3"; // null while a restored page loads its playlist
                            if (assetFolder != null && !assetFolder.equals("")) {
                                assetName = assetFolder + "/" + assetName;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(assetName);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException ioe) {
                            // When the asset cannot be opened, the loader state is cleared and the
                            // plain info is posted instead.
                            ioe.printStackTrace();
                            infoLoadTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio562340ShowPlainTrackInfo(this, item));
                            }
                        }
                    } else {
                        // Any other track is read from its URI by RemoteInfoTask.
                        RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                        infoLoadTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                // With no pending item, an error is posted.
                handler.post(new Audio562340ShowTrackInfoError(this));
            }
        }
    }

    /**
     * Package-level static helpers let the listener and runnable classes reach this activity's
     * private track info state.
     */
    static void showStreamTrackInfo(Audio562340 audio, AudioItem item, PlaybackItem info) {
        audio.showTrackInfo(item, info);
    }

    static void clearTrackInfoTask(Audio562340 audio) {
        audio.infoLoadTask = null;
    }

    static void clearTrackInfoItem(Audio562340 audio) {
        audio.pendingItem = null;
    }

    static void resetTrackInfoScroll(Audio562340 audio) {
        audio.trackInfoScrollY = 0;
    }

    /**
     * Clears the loader state at once, then posts the UI work to the handler, which was created
     * with the activity.
     */
    private void showTrackInfo(final AudioItem item, final PlaybackItem info)
    {
        infoLoadTask = null;
        pendingItem = null;
        if (handler != null) {
            // Removes the progress dialog before showing the info dialog, so the two never stack.
            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(3);
                    String shoutCast = "";
                    if (info == null || info == PlaybackItem.empty()) {
                        trackInfoTitle = item.title;
                    } else {
                        // With stream data, the title becomes the item title, two line separators,
                        // then the stream's title. For example, "Radio One" and "Song A" give
                        // "Radio One", a blank line, then "Song A". The stream block lists status,
                        // current and unique listeners, peak, maximum and bitrate on separate
                        // lines.
                        String nl = System.getProperty("line.separator");
                        String newTitle;
                        if (info.getTitle().length() > 0) {
                            newTitle = item.title + nl + nl + info.getTitle();
                        } else {
                            newTitle = item.title;
                        }
                        trackInfoTitle = newTitle;
                        shoutCast = getString(info.streamStatus != 0 ? R.string
                                .metadata_status_online : R.string.metadata_status_offline) + nl + getString
                                (R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                                nl + getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                nl + getString(R.string.metadata_max_listeners, info.maxListeners) + nl +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    trackInfoShoutcast = shoutCast;
                    // These results carry no artist, album or year, so those sections are hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastFailed(item.uri);
                }
            });
        }
    }

    /**
     * Reconciles the cache service's per-track records with the files on disk and with the
     * player's state. It returns whether any record changed, so onPostExecute redraws only when
     * needed.
     */
    final class CacheRefreshTask extends AsyncTask {
        Audio562340 activity;

        @Override
        protected Object doInBackground(Object[] unused) {
            Playlist playlist = activity.playlist; // the UI thread may replace or null these fields meanwhile
            AudioCacheService cacheService = activity.cacheService;
            AudioService audioService = activity.audioService;
            boolean changed = false;
            // Without a playlist or a cache service the task changes nothing and returns false.
            if (playlist != null && cacheService != null) {
                // When storage is not available, every cached file counts as missing.
                boolean allowCaching = CachePolicy.isStorageAvailable();
                boolean allowQueuing = CachePolicy.isQueueProcessingEnabled();
                if (audioService != null) {
                    AudioItem currentItem = null;
                    // When the service plays another playlist, no row counts as playing: the
                    // playing-item branch below is skipped, and leftover PLAYING or STREAMING
                    // marks are reset.
                    boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (playingThisPlaylist) {
                        currentItem = audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    // The loop checks isCancelled on each step, so cancel(true) from onStop ends
                    // it between items.
                    int i = 0;
                    int n = playlist.size();
                    while (i < n && !isCancelled()) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isPlayingItem = item.isSameAs(currentItem);
                            if (cacheService.isItemReady(uri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);
                                // A record marked cached whose file is missing is marked not
                                // downloaded. A DOWNLOADED record not yet flagged cached is
                                // confirmed when its file exists and reset to NONE otherwise.
                                if (cacheItem.cached) {
                                    boolean localFileExists = allowCaching && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!localFileExists) {
                                        cacheService.setItemDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean localFileExists = allowCaching && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (localFileExists) {
                                        cacheService.setItemDownloaded(uri, true);
                                    } else {
                                        cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState itemState = cacheItem.state;
                                // Queued downloadable, non-live items are handed back to the cache
                                // service when queue processing is enabled.
                                if (allowQueuing && itemState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cacheService.download(item.uri);
                                    }
                                } else if ((itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !isPlayingItem)) {
                                    // A PLAYING or STREAMING mark on a row the service is not
                                    // playing is turned into STOPPED.
                                    cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The row being played gets STREAMING or PLAYING while the service
                            // plays, and PAUSED while it is paused.
                            if (playingThisPlaylist && isPlayingItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                        i++;
                    }
                } else {
                    // Without the player service only the file checks run; play states are left as
                    // they are.
                    int i = 0;
                    int n = playlist.size();
                    while (i < n && !isCancelled()) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (cacheService.isItemReady(uri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    boolean localFileExists = allowCaching && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!localFileExists) {
                                        cacheService.setItemDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean localFileExists = allowCaching && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (localFileExists) {
                                        cacheService.setItemDownloaded(uri, true);
                                    } else {
                                        cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                        i++;
                    }
                }
            }
            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Redraws the list on the UI thread only when something changed and the task was not
         * cancelled.
         */
        @Override
        protected void onPostExecute(Object result) {
            boolean changed = ((Boolean) result).booleanValue();
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * On connection, the cache service is switched to its shared data file and this page's own
     * file is merged into it. This happens before the refresh task runs, so the task sees the
     * merged records.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio562340_cache.dat");
            cacheTask = new CacheRefreshTask();
            cacheTask.activity = Audio562340.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheServiceApi = null;
            cacheService = null; // the connection is gone: menu actions send intents until it is back
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }


    /**
     * Updates the transport bar from player broadcasts, ignoring all of them while the service
     * plays a different playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) return;
            String statusName;
            if ("com.mivorio.dev614087.app1003296.broadcast.STATE_CHANGED".equals(action)) {
                statusName = intent.getStringExtra("com.mivorio.dev614087.app1003296.extra.STATE");
                intent.getIntExtra("com.mivorio.dev614087.app1003296.extra.PLAYER_TYPE", 0);

                // The state travels by enum name; valueOf throws on a null or unknown name.
                switch (AudioService.PlaybackState.valueOf(statusName)) {
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Playing redraws everything, which also restarts the once-a-second progress
                    // loop.
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused switches to the play button and starts the blinking time display.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    // Stopped resets the seek bar and the time, and blanks the title unless it
                    // already shows no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list, so row indicators follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev614087.app1003296.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev614087.app1003296.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String timeText = TimeFormatter.format(seekPosition);
                    setCurrentTimeText(timeText);
                }
            } else if ("com.mivorio.dev614087.app1003296.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes no_track. While the service is stopped, any other text is
                // replaced by an empty title unless no_track is already shown.
                statusName = intent.getStringExtra("com.mivorio.dev614087.app1003296.extra.NOW_PLAYING_TEXT");

                if (statusName == null || statusName.length() == 0) {
                    statusName = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            statusName = "";
                        }
                    }
                }
                setTitleText(statusName);
            } else if ("com.mivorio.dev614087.app1003296.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev614087.app1003296.broadcast.ERROR".equals(action)) {
                // Error messages replace the title line.
                final String message = intent.getStringExtra("com.mivorio.dev614087.app1003296.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTitleText(message);
                }
            }
        }
    }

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
     * Shows either play or pause, never both. Pause shows only when `playing` is true and the
     * service plays this playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showingPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showingPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showingPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Redraws the whole transport bar from the service's state and re-attaches the seek listener.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Idle state: disabled seek bar, zero times, no_track title, blinking stopped and list
            // redrawn.
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                // Position and duration are read only from a prepared player, and -1 from the
                // service is shown as "0:00". For example, a duration of -1 leaves the total time
                // at "0:00".
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text replaces the title only when there is no
                    // title view yet or the title is missing or shows no_track.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getCurrentPosition();
                    String timeText;
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        timeText = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);
                    int totalDuration = audioService.getDuration();
                    timeText = totalDuration != -1 ? TimeFormatter.format(totalDuration) : "0:00";
                    setTotalTimeText(timeText);
                    // The progress loop is started only while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek, and only while the service plays this list; the time text
                // follows the drag in every case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            String timeText = TimeFormatter.format(progress);
                            setCurrentTimeText(timeText);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // Play or pause follows the service's current playing state.
                boolean playing = audioService.isPlaying();
                updatePlayPauseButtons(playing);
            }
        }
    }

    /**
     * True only with a connected service whose playlist isSamePlaylist reports as this page's
     * playlist; most controls check it before commanding the service.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Stops blinking and leaves the time visible; it does nothing until currentTimeView has been
     * looked up.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(TextView.VISIBLE);
        }
    }

    /**
     * Each tick flips the current-time text between visible and invisible; blinkVisible holds the
     * state for the next tick.
     */
    private Blinker blinkTimer = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(TextView.VISIBLE);
                } else {
                    currentTimeView.setVisibility(TextView.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reads REPEAT_MODE with OFF as the default; valueOf throws on a stored name the enum does not
     * have.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // A null result, which getRepeatMode handles, comes only from a null preferences
            // object.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    /**
     * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE. List scroll state goes instead
     * to the activity's own file through getPreferences.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev614087.app1003296.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The persisted mode wins; the playlist, then the service, then OFF are used only when
     * loadSavedRepeatMode returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order of precedence as getRepeatMode, ending with SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Builds the text passed to the listening_to format. With a title it adds whichever of artist,
     * album and year exist in parentheses, separated by commas, then the URI when the item shows
     * it. Without a title the URI alone is used.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String title = "";
        if (audioItem != null) {
            if (audioItem.title != null && audioItem.title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Worked example: title "Song", artist "A", no album, year "1999" gives "Song (A,
                // 1999)"; album "B" with year "2001" and no artist gives "Song (B, 2001)".
                if (hasArtist || hasAlbum || hasYear) {
                    title = audioItem.title + " (";
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasAlbum) {
                        title = title + album;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }
                    title = title + ")";
                } else {
                    title = audioItem.title;
                }
                // The URI is appended after a space.
                if (audioItem.showsUri()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + audioItem.uri;
                }
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                // A title-less item falls back to its URI; a null item yields an empty title.
                title = audioItem.uri;
            }
        }
        return getString(R.string.listening_to, title);
    }

    /**
     * Negative positions, such as a row no longer bound to the adapter, are ignored.
     */
    @Override
    public final void onListItemClick(int position) {
        if (position < 0) return;
        playTrack(position);
        logEvent();
    }

    /**
     * Asks the manager to write the current playlist to its JSON file. The intent carries only the
     * file name; the playlist itself is handed over through setCurrentPlaylist before the service
     * starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev614087.app1003296.Audio562340.PlaylistManager.action.SAVE", null, this, Audio562340_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev614087.app1003296.PlaylistManager.extra.FILENAME", "Audio562340_playlist.json");
        Audio562340_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
}
