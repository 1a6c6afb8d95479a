/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread and reports each
 * outcome as a local broadcast. Each step's progress is stored as a status name in private
 * SharedPreferences, so other components can poll it through the static is-helpers. A load makes
 * the read playlist the process-wide current playlist. An expand rebuilds that current playlist
 * from four string-array resources and can then save it, and a save writes the current playlist.
 * Expand and save therefore depend on an earlier load or setCurrentPlaylist. Cancel requests
 * arrive through onStartCommand, which flags the running store or builder; onHandleIntent checks
 * those flags after the work returns.
 */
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

public class Audio562481_PlaylistManager extends IntentService {
    public static final String ACTION_CANCEL = "com.mivorio.dev614087.app1003296.Audio562481.PlaylistManager.action.CANCEL";
    public static final String ACTION_EXPAND = "com.mivorio.dev614087.app1003296.Audio562481.PlaylistManager.action.EXPAND";
    public static final String ACTION_LOAD = "com.mivorio.dev614087.app1003296.Audio562481.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.mivorio.dev614087.app1003296.Audio562481.PlaylistManager.action.SAVE";
    public static final String BROADCAST_ERROR = "com.mivorio.dev614087.app1003296.Audio562481.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev614087.app1003296.Audio562481.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev614087.app1003296.Audio562481.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev614087.app1003296.Audio562481.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev614087.app1003296.Audio562481.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev614087.app1003296.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME = "com.mivorio.dev614087.app1003296.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev614087.app1003296.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev614087.app1003296.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev614087.app1003296.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev614087.app1003296.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.mivorio.dev614087.app1003296.PlaylistManager.extra.STATUS";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev614087.app1003296.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev614087.app1003296.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String KEY_STATUS = "STATUS";
    /**
     * Static, so it outlives any one service instance and is the hand-off point between this
     * service and callers of getCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * nothing in this class clears it once set.
     */
    private volatile boolean cancelled;
    /**
     * Holds the in-flight builder so onStartCommand and onDestroy can cancel an expand from
     * another thread.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Holds the in-flight load or save store for the same cross-thread cancellation.
     */
    private volatile Playlist.PlaylistStore store;
    private LocalBroadcastManager broadcastManager;
    /**
     * In-memory copy of the last status written to preferences; broadcasts read it for
     * EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio562481_PlaylistManager() {
        super("Audio562481_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, because only a positive age is
     * enforced; an intent built without this extra gets one day instead.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio562481_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the store is cancelled or failed, when the playlist is stale, or when
     * loading throws, and sets FRESH, STALE, NOT_FOUND or ERROR_LOADING to match. Example: with
     * maxAgeMillis of one day and a stored timestamp two days back, age exceeds the limit, so the
     * result is STALE and null.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        this.store = new Playlist.PlaylistStore();
        Playlist playlist = null;
        if (this.store != null) {
            PlaylistStatus failureStatus;
            try {
                // The clock is read before loading, so a slow read does not add to the measured
                // age.
                long currentTimeMillis = System.currentTimeMillis();
                this.store.load(this, fileName);
                if (!this.store.isCancelled() && !this.store.isFailed()) {
                    long age = currentTimeMillis - this.store.timestamp;
                    // A positive maximum age rejects playlists that are too old or dated in the future.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = this.store.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before onHandleIntent checks for cancellation and
                    // publishes the playlist as current.
                    AudioService.onPlaylistLoaded(playlist);
                }
                return playlist;
            } catch (FileNotFoundException e) {
                failureStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                failureStatus = PlaylistStatus.ERROR_LOADING;
            }
            // Reached only from one of the catch blocks.
            setStatus(failureStatus);
        }
        return playlist;
    }

    /**
     * Reads the same preferences file that storeStatus writes. A missing key gives UNKNOWN, and
     * Enum.valueOf throws IllegalArgumentException for any stored text that is not a constant
     * name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.mivorio.dev614087.app1003296.Audio562481.PlaylistManager", Context.MODE_PRIVATE);
        return (sharedPreferences == null || !sharedPreferences.contains(KEY_STATUS)) ? PlaylistStatus.UNKNOWN : PlaylistStatus.valueOf(sharedPreferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
    }

    /**
     * Same text as the preferences file name, plus a trailing dot.
     */
    public static String getPrefix() {
        return "com.mivorio.dev614087.app1003296.Audio562481.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty file name, or an IOException all end in ERROR_SAVING and an
     * error broadcast; a null file name is then left out of that broadcast. Success sets SAVED
     * before broadcasting.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (!(playlist == null || fileName == null)) {
            if (!"".equals(fileName)) {
                setStatus(PlaylistStatus.SAVING);
                this.store = new Playlist.PlaylistStore(playlist);
                if (this.store == null) {
                    return;
                }
                try {
                    this.store.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(fileName);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Updates the field first and the preferences second, so broadcasts sent afterwards and
     * readers in other components agree on the value.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        storeStatus(KEY_STATUS, playlistStatus);
    }

    private void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously; since most callers run on the worker thread, the value is on
     * disk before the following broadcast goes out.
     */
    private void storeStatus(String key, PlaylistStatus playlistStatus) {
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev614087.app1003296.Audio562481.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, playlistStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Callers set the failure status first, because EXTRA_STATUS is how receivers tell a cancel, a
     * missing file or an error apart. A null argument is simply left out of the intent.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status rather than the field, so they work without a
     * service instance and show the last transition any instance recorded.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, since every broadcast path uses it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The store is left alone while SAVING so that a write in progress is not marked
        // cancelled; a pending or running load is cancelled.
        if (!(this.status == PlaylistStatus.SAVING || this.store == null)) {
            if (this.store.isPending() || this.store.isRunning()) {
                this.store.state = Playlist.PlaylistStore.LoadState.CANCELLED;
            }
        }
        // The expander is cancelled only if it is still running or pending.
        if (!(this.expander == null || (!this.expander.isRunning() && !this.expander.isPending()))) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            String playlistId;
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A missing max-age extra defaults to one day, unlike createLoadIntent, which
                // passes 0.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
                // Cancellation is checked before the result, so a load cancelled late reports
                // CANCELLED_LOADING and the returned playlist is not made current.
                if (this.cancelled || ((this.store != null && this.store.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                } else if (playlist == null) {
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
                    this.broadcastManager.sendBroadcast(notLoadedIntent);
                } else if (playlist != null) {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Set before the broadcast so that receivers calling getCurrentPlaylist see
                    // the new playlist.
                    currentPlaylist = playlist;
                    loadedIntent.putExtra(EXTRA_FILENAME, fileName);
                    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    this.broadcastManager.sendBroadcast(loadedIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                playlistId = playlist.id;
                // The four resource IDs default to 0, which getStringArray cannot resolve, so
                // expand callers must supply all four.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Saving after expanding needs both a non-empty file name and the flag; without
                // the file name the flag is ignored.
                boolean saveAfterExpanding = fileName != null && !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expanded = null;
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The rebuilt playlist keeps the current playlist's id and owner class,
                        // and the following lines copy over its folder as the name and its expand,
                        // shuffle and repeat modes.
                        this.expander = new Playlist.PlaylistBuilder(playlist.id, playlist.ownerClassName);
                        if (this.expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            Playlist.PlaylistBuilder builder = this.expander;
                            builder.name = playlist.folder;
                            builder.expandMode = playlist.expandMode;
                            builder.shuffleMode = playlist.shuffleMode;
                            builder.repeatMode = playlist.repeatMode;
                            // The four arrays are passed in order as files, titles, descriptions
                            // and track types.
                            expanded = builder.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel can land while addTracks or build is running, so it is checked before
                // anything is published.
                if (this.expander != null && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expanded);
                    if (expanded != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the current one before the broadcast, so
                        // the broadcast's playlist id matches getCurrentPlaylist.
                        currentPlaylist = expanded;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                        this.broadcastManager.sendBroadcast(expandedIntent);
                    }
                    // The save runs within the same intent, so the status moves from EXPANDED to
                    // SAVING and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expanded, fileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // With no current playlist, savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancellation is handled here so it reaches work already running on the worker thread.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Flags every kind of in-flight work; store and expander are null when no load, save
            // or expand has been started.
            this.cancelled = true;
            if (this.store != null) {
                this.store.state = Playlist.PlaylistStore.LoadState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // stopSelf leads to onDestroy, which cancels the store or expander again if they are
            // still active.
            stopSelf();
        }
        // The super call queues the intent for onHandleIntent, the cancel intent included, whose
        // branch there does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
