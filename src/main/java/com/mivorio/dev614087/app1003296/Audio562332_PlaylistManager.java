package com.mivorio.dev614087.app1003296;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService runs onHandleIntent for one intent at a time on a worker thread, while
 * onStartCommand and onDestroy run on the main thread. This is why the fields shared between them
 * are volatile, and why cancelling is handled outside onHandleIntent.
 */
public class Audio562332_PlaylistManager
    extends IntentService {

    private static final String PREFIX =
        "com.mivorio.dev614087.app1003296.Audio562332.PlaylistManager.";
    private static final String BROADCAST_PREFIX = PREFIX + "broadcast.";
    /**
     * Extra names use a different prefix than PREFIX, so getActionPrefix does not cover them.
     */
    private static final String EXTRA_PREFIX =
        "com.mivorio.dev614087.app1003296.PlaylistManager.extra.";

    /**
     * Broadcast action sent after the current playlist was saved. The FILENAME extra holds the
     * name of the saved file.
     */
    public static final String BROADCAST_PLAYLIST_SAVED =
        BROADCAST_PREFIX + "PLAYLIST_SAVED";

    /**
     * Broadcast action sent when loading, expanding or saving failed or was cancelled. The STATUS
     * extra holds the status; FILENAME and PLAYLIST_ID are present when known.
     */
    public static final String BROADCAST_PLAYLIST_ERROR =
        BROADCAST_PREFIX + "ERROR";

    /**
     * Broadcast action sent when a playlist was loaded. It carries the
     * {@link #EXTRA_FILENAME FILENAME} and {@link #EXTRA_PLAYLIST_ID PLAYLIST_ID} extras.
     */
    static final String BROADCAST_PLAYLIST_LOADED =
        BROADCAST_PREFIX + "PLAYLIST_LOADED";

    /**
     * Broadcast action sent when no playlist was loaded. It carries the
     * {@link #EXTRA_FILENAME FILENAME} extra, and the {@link #EXTRA_STATUS STATUS} extra
     * tells why the playlist was not loaded.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
        BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    /**
     * Broadcast action sent when a playlist was expanded. It carries the
     * {@link #EXTRA_PLAYLIST_ID PLAYLIST_ID} extra of the expanded playlist.
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED =
        BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    public static final String EXTRA_FILENAME =
        EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_FILES_RES_ID =
        EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
        EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
        EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
        EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    static final String EXTRA_MAX_AGE_MILLISECS =
        EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
        EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Name of the {@link PlaylistStatus} at the time a broadcast was sent.
     */
    static final String EXTRA_STATUS =
        EXTRA_PREFIX + "STATUS";
    /**
     * ID of the playlist that a broadcast refers to.
     */
    public static final String EXTRA_PLAYLIST_ID =
        EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * Keeping the status in preferences lets readStatus report it from any context, and the value
     * outlives this service instance.
     */
    private static final String PREFS_NAME =
        "com.mivorio.dev614087.app1003296.Audio562332.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    private static final String ACTION_PREFIX = PREFIX + "action.";

    /**
     * Loads the playlist with the file name specified in the EXTRA_FILENAME extra.
     * Status will be set according to the outcome.
     */
    static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    /**
     * Expands the current playlist with the tracks from the string-array resources given in the
     * EXTRA_FILES_RES_ID, EXTRA_TITLES_RES_ID, EXTRA_DESCRIPTIONS_RES_ID and EXTRA_TRACK_TYPES_RES_ID
     * extras. If EXTRA_SAVE_AFTER_EXPANDING is set, the expanded playlist is saved under the
     * EXTRA_FILENAME extra. Status will be set according to the outcome.
     */
    static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    /**
     * Saves the current playlist under the file name specified in the EXTRA_FILENAME extra.
     * Status will be set according to the outcome.
     */
    static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    /**
     * Cancels the running load or expansion and stops the service.
     */
    static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

    /**
     * Status of the latest operation; it is also kept in the shared preferences.
     *
     * @see PlaylistStatus
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Broadcasts go through LocalBroadcastManager, so they reach only receivers registered within
     * this app's process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * The most recent Playlist reading or writing object created by us.
     */
    private volatile Playlist.PlaylistStore playlistFile;

    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Set by a cancel request; the outcome of the following work is then reported as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * The current playlist, shared with the activities.
     */
    private static Playlist currentPlaylist;

    /**
     * Creates an Intent to start PlaylistManager and load a playlist. The current playlist will
     * be set upon success in PlaylistManager.
     *
     * @param ctx the context the Intent is created for
     * @param filename the filename of the playlist to load
     * @return the loading Intent, which can be used in startService
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent load = new Intent(ACTION_LOAD, null, ctx, Audio562332_PlaylistManager.class);
        load.putExtra(EXTRA_FILENAME, filename);
        // No age limit
        load.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return load;
    }

    /**
     * Loads a playlist and returns it.
     *
     * @param filename name of the file to load
     * @param maxAgeInMillisecs allowed age of the file; set to zero for no limit
     * @return if loaded, the playlist; otherwise, null
     *
     * @see Audio562332_PlaylistManager#ACTION_LOAD
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) {
        Playlist playlist = null;
        // The store is kept in the field so that onStartCommand and onDestroy can mark it
        // cancelled while it loads.
        playlistFile = new Playlist.PlaylistStore();
        if (null != playlistFile) {
            try {
                // The time is taken before loading, so the time spent reading is not counted in
                // the file's age.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                // When the store reports cancelled or failed without throwing, no status is set
                // here and null is returned. The caller then decides between the cancelled and
                // not-loaded broadcasts.
                if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
                    long age = now - playlistFile.timestamp;
                    // A zero or negative limit disables the age check. A negative age (a timestamp
                    // later than now) counts as stale. For example, with a one-day limit of
                    // 86,400,000 ms, a file written 25 hours ago has an age of 90,000,000 ms and
                    // is reported as STALE.
                    if ((0 < maxAgeInMillisecs) && ((0 > age) || (age > maxAgeInMillisecs))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistFile.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * The status is written to the field and to the preferences, so readStatus in other components
     * sees the same value.
     */
    private void setStatus(PlaylistStatus aStatus) {
        status = aStatus;
        persistStatus(PREF_STATUS, aStatus);
    }

    private void broadcastSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is read at send time, so callers must set the failure status before calling
        // this.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (null != filename) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (null != playlistId) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    private void savePlaylist(final Playlist playlist, String filename){
        // A null playlist or a null or empty file name skips saving and ends in ERROR_SAVING, with
        // an error broadcast whose FILENAME may be absent.
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistStore(playlist);
            if (null != playlistFile) {
                try {
                    playlistFile.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void persistStatus(String prefKey, PlaylistStatus stat) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString(prefKey, stat.name());
                // commit writes synchronously on the worker thread, so the stored status is in
                // place before the following broadcast goes out.
                editor.commit();
            }
        }
    }

    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((null != prefs) && prefs.contains(PREF_STATUS)) {
            // The stored string must name a PlaylistStatus constant; Enum.valueOf throws
            // IllegalArgumentException for any other name.
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Returns the prefix shared by action and broadcast names.
     */
    public static String getActionPrefix() {
        return PREFIX;
    }

    public Audio562332_PlaylistManager() {
        super("Audio562332_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A store that is saving is left untouched, so only a load or expansion in progress is
        // marked cancelled when the service goes away.
        if ((status != PlaylistStatus.SAVING) &&
            (playlistFile != null)
            && (playlistFile.isPending() || playlistFile.isRunning())) {
            playlistFile.state = Playlist.PlaylistStore.LoadState.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (null != intent) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                long maxAgeInMillisecs = intent.getLongExtra(
                    EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // Handle a load
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeInMillisecs);
                    // Cancellation is checked first, so a cancel takes precedence even when a
                    // playlist was loaded.
                    if ((cancelled)
                        || (playlistFile != null && playlistFile.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is replaced before the broadcast is sent, so
                            // receivers calling getCurrentPlaylist see the new one.
                            setCurrentPlaylist(loadedPlaylist);
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = Audio562332_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // The resource ids default to 0, and Resources.getStringArray throws
                    // NotFoundException for an id of 0. All four extras must therefore be
                    // supplied.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after expanding needs both a non-empty file name and the flag set to
                    // true.
                    final boolean saveAfterExpanding = (filename != null && !"".equals(filename))
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Handle an expand
                    Playlist expandedPlaylist;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        expandedPlaylist = null;
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (null != resources) {
                            // The builder is stored in the field before any work starts, so a
                            // cancel arriving on the main thread can reach it.
                            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.ownerClassName);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions =
                                    resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.name = playlist.folder;
                                expander.expandMode = playlist.expandMode;
                                expander.shuffleMode = playlist.shuffleMode;
                                expander.repeatMode = playlist.repeatMode;
                                expandedPlaylist = expander
                                    .addTracks(files, titles, descriptions, trackTypes)
                                    .build();
                            } else {
                                expandedPlaylist = null;
                            }
                        } else {
                            expandedPlaylist = null;
                        }
                    } else {
                        expandedPlaylist = null;
                    }
                    // Cancellation is checked after build, so a builder cancelled during addTracks
                    // yields CANCELLED_EXPANDING even if build returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(expandedPlaylist);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // Saving runs after the expanded broadcast, and its SAVED or ERROR_SAVING
                        // status replaces EXPANDED.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Handle a save
                final Playlist playlist = Audio562332_PlaylistManager.getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * An expansion also counts as loading here.
     */
    static boolean isLoading(ContextWrapper ctx) {
        PlaylistStatus stat = readStatus(ctx);
        return (stat == PlaylistStatus.LOADING) || (stat == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return (readStatus(ctx) == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus stat = readStatus(ctx);
        return (stat == PlaylistStatus.SAVING) || (stat == PlaylistStatus.EXPANDING);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel request has to act here because queued intents wait behind the running one. The
        // flags and the store or builder state are set on the main thread so the worker sees them
        // while it is still busy. super is still called, so the cancel intent is queued too, but
        // onHandleIntent does nothing with it.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistStore.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

}
