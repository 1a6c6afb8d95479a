/*
 * Loads, expands and saves one audio playlist on the IntentService worker thread. Progress is kept
 * as a PlaylistStatus mirrored into private shared preferences, and results go out as local
 * broadcasts. Callers start work with action intents. Cancel intents are caught in onStartCommand,
 * which sets flags and marks the active store or builder cancelled while a job is still running.
 * The loaded or expanded playlist lives in a static field that expand and save read, so a load or
 * setCurrentPlaylist must come before either of them. The static status helpers read the persisted
 * status, so other components can query progress without binding.
 */
package com.mivorio.dev614087.app1003296;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio562337_PlaylistManager extends IntentService {
    /**
     * Shared by every instance and by callers through the static accessors. A successful load or
     * expand replaces it, and it stays null until one of those or setCurrentPlaylist runs.
     */
    private static Playlist currentPlaylist;
    /**
     * In-memory copy of the status; setStatus also writes it to preferences, and the broadcasts
     * report its name in EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load and save. It is volatile because onStartCommand and onDestroy change
     * its state on the main thread while the worker may be using it.
     */
    private volatile Playlist.PlaylistStore store;
    /**
     * Kept in a field so cancel and onDestroy can stop an expansion in progress.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set by a cancel intent and never reset in the shown code, so later loads and expands in the
     * same instance report cancellation.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager localBroadcastManager;

    public Audio562337_PlaylistManager() {
        super("Audio562337_PlaylistManager");
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. Enum.valueOf throws
     * IllegalArgumentException if the stored text is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences= wrapper.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains(STATUS_KEY)) {
                String statusName = sharedPreferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(statusName);
            }
        }
        return result;
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving, because an expand request
     * may end in a save.
     */
    static boolean isLoading(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    private static final String ACTION_PREFIX = "com.mivorio.dev614087.app1003296.Audio562337.PlaylistManager.";
    private static final String BROADCAST_PREFIX = "broadcast.";

    private static final String PREFS_NAME = "com.mivorio.dev614087.app1003296.Audio562337.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_ERROR = ACTION_PREFIX + BROADCAST_PREFIX + "ERROR";

    private static final String EXTRA_PREFIX = "com.mivorio.dev614087.app1003296.PlaylistManager.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Equals 86,400,000 ms. It applies only when the load intent has no max-age extra.
     * createLoadIntent always puts 0L, and loadPlaylist skips the age check when the limit is not
     * above zero.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24; // 1 day

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Carries only the file name and a zero max age, so a playlist loaded this way is never
     * reported STALE.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio562337_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }


    @Override
    public void onDestroy() {
        // A store used for saving is left alone so an in-progress save is not marked cancelled; a
        // load store is cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (store != null) {
                if (store.isPending() || store.isRunning()) {
                    store.state = Playlist.PlaylistStore.LoadState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();

    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method uses this manager, and onCreate always runs before any intent is
        // handled.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the single worker thread, one queued intent at a time, so loads, expands and
        // saves never overlap with each other.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                // A null or empty name skips the store entirely and reports ERROR_LOADING with
                // that name.
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // The load result is checked against all three cancel sources: the service
                    // flag, the store state set by onStartCommand, and the expander.
                    if (!cancelled && (store == null || !store.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            handleActionLoadFinished(true, filename, playlist);
                        } else {
                            // A null playlist can mean STALE, NOT_FOUND, ERROR_LOADING or a failed
                            // store. The not-loaded broadcast carries the status name so receivers
                            // can tell these apart.
                            handleActionLoadFinished(false, filename, null);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Taken once so a concurrent setCurrentPlaylist cannot swap the playlist partway
                // through expansion.
                final Playlist unexpandedPlaylist = currentPlaylist;
                if (unexpandedPlaylist != null) {
                    String playlistId = unexpandedPlaylist.id;
                    Playlist playlist = null;

                    // Each extra must name a string-array resource. The four arrays go to
                    // addTracks together as files, titles, descriptions and track types.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after expansion needs both a non-empty file name and the flag;
                    // otherwise the expanded playlist is only broadcast.
                    boolean saveAfterExpanding = filename != null && !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel received before this request started ends it before any resources
                    // are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylist.id);
                        return;
                    } else if (unexpandedPlaylist != null) {
                        Resources resources=getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistBuilder(unexpandedPlaylist.id, unexpandedPlaylist.ownerClassName);
                            if (expander != null) {
                                String[] files=resources.getStringArray(filesResId);
                                String[] titles=resources.getStringArray(titlesResId);
                                String[] descriptions=resources.getStringArray(descriptionsResId);
                                String[] trackTypes=resources.getStringArray(trackTypesResId);

                                // The builder reuses the id and owner class name, and copies the
                                // folder as name and the expand, shuffle and repeat modes. As a
                                // result the expanded playlist keeps the unexpanded playlist's id.
                                Playlist.PlaylistBuilder builder = expander;
                                builder.name = unexpandedPlaylist.folder;
                                builder.expandMode = unexpandedPlaylist.expandMode;
                                builder.shuffleMode = unexpandedPlaylist.shuffleMode;
                                builder.repeatMode = unexpandedPlaylist.repeatMode;
                                playlist = builder.addTracks(files,titles,descriptions,trackTypes).build();
                            }
                        }
                    }
                    // Cancellation wins even if build already returned a playlist, so a cancelled
                    // expansion is never published.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        // Order: the status becomes EXPANDED, AudioService is told, then
                        // currentPlaylist is replaced and the broadcast goes out. Only after that
                        // does the optional save move the status through SAVING to SAVED or
                        // ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        handleActionExpandFinished(true, playlist.id, playlist);
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        handleActionExpandFinished(false, playlistId, null);
                    }
                }else{
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    handleActionExpandFinished(false,null,null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds at this moment; a null playlist or empty
                // file name becomes ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * A success call with a null playlist sends nothing. The playlist is stored before
     * broadcasting so receivers calling getCurrentPlaylist see the new one.
     */
    private void handleActionLoadFinished(boolean success, String filename, Playlist playlist) {
        if (success) {
            if (playlist != null) {
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_LOADED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);

                currentPlaylist = playlist;
                intent.putExtra(EXTRA_FILENAME, filename);
                intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                localBroadcastManager.sendBroadcast(intent);
            }
        } else {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS, status.name());
            intent.putExtra(EXTRA_FILENAME, filename);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Mirrors the load handler. On failure it sends the generic error broadcast, not a not-loaded
     * one, with only the playlist id.
     */
    private void handleActionExpandFinished(boolean success, String playlistId, Playlist playlist) {
        if (success) {
            if (playlist != null) {
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);

                currentPlaylist = playlist;
                intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                localBroadcastManager.sendBroadcast(intent);
            }
        } else {
            broadcastError(null, playlistId);
        }
    }

    /**
     * The file name and playlist id extras are added only when non-null, so receivers must check
     * for them.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so a readStatus call from another thread right after this
     * returns sees the new value.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor=sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Every status change passes through here, keeping the field and the persisted value the same.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS_KEY, status);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns a playlist only when the store loads, is not cancelled or failed, and is fresh
     * enough. Every other path returns null, with the status explaining why.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        store = new Playlist.PlaylistStore();
        if (store != null) {
            try {
                // Captured before load so the time spent reading the file is not counted in the
                // playlist's age.
                long currentTimeMillis = System.currentTimeMillis();
                store.load(this, filename);
                if (!store.isCancelled() && !store.isFailed()) {
                    long age = currentTimeMillis - store.timestamp;
                    // Example: with a limit of 86,400,000 and a store timestamp 90,000,000 ms
                    // earlier, age exceeds the limit and the result is STALE with no playlist. A
                    // timestamp in the future gives a negative age and is also STALE.
                    if (maxAgeMillisecs> 0 && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = store.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Sets SAVING before creating the store so onDestroy, which checks the status, leaves this
     * store running.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename,null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            store = new Playlist.PlaylistStore(playlist);
            if (store != null) {
                try {
                    store.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename,null);
                }
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel can reach a load or
     * expansion the worker is busy with.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (store != null) {
                    store.state = Playlist.PlaylistStore.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued, but onHandleIntent ignores that action.
        return super.onStartCommand(intent, flags, startId);
    }
}
