/*
 * Runs playlist jobs (load from a file, expand from resource arrays, save to a file) as an
 * IntentService, so each job runs one at a time on a worker thread. Each step is recorded by
 * setStatus, both in a volatile field and in SharedPreferences, so the static readStatus and
 * isLoading helpers can poll progress from any ContextWrapper. Results go out as local broadcasts.
 * The last loaded or expanded playlist is kept in a static field, which is the input to later
 * expand and save jobs. A cancel intent is caught in onStartCommand on the main thread, so it
 * takes effect while a queued job is still running.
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

public class Audio562441_PlaylistManager
        extends IntentService {
    /**
     * Written from the main thread (onStartCommand, onDestroy) and read on the worker thread, so
     * these three fields are volatile to keep writes visible across threads.
     */
    private volatile Playlist.PlaylistStore playlistStore;
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    private volatile boolean cancelRequested;
    /**
     * The action and broadcast names all start with this prefix, and the preferences file name is
     * derived from it.
     */
    private static final String PLAYLIST_ACTION_PREFIX = "com.mivorio.dev614087.app1003296.Audio562441.PlaylistManager.";
    // Extras are keyed without the Audio562441 part
    private static final String PLAYLIST_EXTRA_PREFIX = "com.mivorio.dev614087.app1003296.PlaylistManager.";
    /**
     * Actions the service accepts. Cancel is acted on in onStartCommand, not in onHandleIntent.
     */
    private static final String ACTION_LOAD = PLAYLIST_ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = PLAYLIST_ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = PLAYLIST_ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = PLAYLIST_ACTION_PREFIX + "action.CANCEL";
    /**
     * Broadcast actions. Receivers register for these through LocalBroadcastManager, so they only
     * reach this app's process.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            PLAYLIST_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = PLAYLIST_ACTION_PREFIX + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED =
            PLAYLIST_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            PLAYLIST_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            PLAYLIST_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    /**
     * Extras shared by requests and broadcasts. EXTRA_STATUS carries a PlaylistStatus name.
     */
    private static final String EXTRA_FILENAME = PLAYLIST_EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = PLAYLIST_EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = PLAYLIST_EXTRA_PREFIX + "extra.STATUS";

    /**
     * These four extras hold resource IDs of string arrays. An expand job reads them and defaults
     * each to 0 when absent.
     */
    private static final String
    EXTRA_FILES_RES_ID =
            PLAYLIST_EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String
    EXTRA_TITLES_RES_ID =
            PLAYLIST_EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String
    EXTRA_DESCRIPTIONS_RES_ID =
            PLAYLIST_EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String
    EXTRA_TRACK_TYPES_RES_ID =
            PLAYLIST_EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /**
     * Only honoured when a non-empty EXTRA_FILENAME is also present.
     */
    private static final String
    EXTRA_SAVE_AFTER_EXPANDING =
            PLAYLIST_EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    /**
     * Zero or a negative value turns off the age check in loadPlaylist. When the extra is absent,
     * DEFAULT_MAX_AGE_MILLISECS (86,400,000) is used.
     */
    private static final String
    EXTRA_MAX_AGE_MILLISECS =
            PLAYLIST_EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    // Default maximum age of a saved playlist before it counts as stale
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;
    private LocalBroadcastManager broadcastManager; // sends the status broadcasts
    /**
     * Last status set on this instance. broadcastError and the not-loaded broadcast copy its name
     * into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The regex strips the single trailing dot, so the preferences file is named after the action
     * prefix without its final '.'.
     */
    private static final String STATUS_PREFS_NAME = PLAYLIST_ACTION_PREFIX.replaceFirst("\\.$", "");
    private static final String STATUS_PREFS_STATUS_KEY = "STATUS";
    /**
     * Static, so it outlives the service instance and can be read by activities through
     * getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public static String getActionPrefix() {
        return PLAYLIST_ACTION_PREFIX;
    }

    /**
     * Sets max age to 0L, so a load started from here skips the staleness check and accepts a
     * playlist of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio562441_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null whenever no playlist was produced. On a thrown error the cause is recorded with
     * setStatus. If the store itself reports cancelled or failed, no status is set here and
     * onHandleIntent decides what to report.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // Kept in the field so onStartCommand and onDestroy can mark the same store as cancelled
        // while load is running.
        playlistStore = new Playlist.PlaylistStore();
        if (playlistStore != null) {
            try {
                // The time is taken before loading, so the age is measured from when the request
                // began.
                long now = System.currentTimeMillis();
                playlistStore.load(this, filename);
                if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {
                    long ageMillis = now - playlistStore.timestamp;
                    // A timestamp in the future (negative age) also counts as stale. Example: with
                    // max age 86,400,000 and a file saved 100,000,000 ms ago, the age exceeds the
                    // limit, so the status is STALE and null is returned.
                    if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistStore.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before the status broadcast goes out from
                        // onHandleIntent.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status last persisted by any instance, or UNKNOWN if none was stored. Enum.valueOf
     * throws IllegalArgumentException if the stored name is not a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper activity) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                activity.getSharedPreferences(STATUS_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_PREFS_STATUS_KEY)) {
            String statusName = prefs.getString(STATUS_PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING, and no store is
     * created. Otherwise the status moves SAVING to SAVED, or to ERROR_SAVING on IOException, and
     * each outcome is broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new Playlist.PlaylistStore(playlist);
            if (playlistStore != null) {
                try {
                    playlistStore.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException ex) {
                    ex.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Receivers tell failures apart by EXTRA_STATUS, which is read from the current status.
     * Callers must therefore call setStatus before this. Filename and ID are added only when
     * non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Every transition is persisted, so the static status helpers see the same value as this
     * instance.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        saveStatusPref(STATUS_PREFS_STATUS_KEY, this.status);
    }

    private void saveStatusPref(String tag, PlaylistStatus status) {
        SharedPreferences prefs =
                this.getSharedPreferences(STATUS_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(tag, status.name());
                // commit writes synchronously on the worker thread. The status is stored before
                // the broadcast that usually follows, so a receiver that calls readStatus sees the
                // new value.
                editor.commit();
            }
        }
    }

    public Audio562441_PlaylistManager() {
        super("Audio562441_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, since every broadcast method uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running or pending store is marked cancelled unless a save is in progress. A save's
        // store is left alone here.
        if (this.status != PlaylistStatus.SAVING
                && playlistStore != null
                && (playlistStore.isRunning() || playlistStore.isPending())) {
            playlistStore.state = Playlist.PlaylistStore.LoadState.CANCELLED;
        }
        if (playlistBuilder != null && (playlistBuilder.isRunning() || playlistBuilder.isPending())) {
            playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Load path. A missing filename is an immediate ERROR_LOADING. Otherwise loadPlaylist
            // runs, and the outcome is reported as cancelled, loaded or not loaded.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long
                maxAgeMillis =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist result = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked first, so a load cancelled mid-way reports
                    // CANCELLED_LOADING even if a playlist was produced.
                    if (cancelRequested
                            || (playlistStore != null && playlistStore.isCancelled())
                            || (playlistBuilder != null && playlistBuilder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (result != null) {
                        if (result != null) {
                            final Intent resultIntent = new Intent();
                            resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is set before the broadcast, so a receiver
                            // calling getCurrentPlaylist gets this result.
                            setCurrentPlaylist(result);
                            resultIntent.putExtra(EXTRA_FILENAME, filename);
                            resultIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                            broadcastManager.sendBroadcast(resultIntent);
                        }
                    } else {
                        final Intent resultIntent = new Intent();
                        resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Here the status is whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING. It stays LOADING if the store reported failure without
                        // throwing.
                        resultIntent.putExtra(EXTRA_STATUS, status.name());
                        resultIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(resultIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist source = currentPlaylist;
                Playlist result = null;
                if (source == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    final String playlistId = source.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Without a usable filename the save step is forced off, whatever
                    // EXTRA_SAVE_AFTER_EXPANDING says.
                    final boolean saveAfterExpanding = filename == null || "".equals(filename)
                                                       ? false
                                                       : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                                               false);

                    result = null;
                    // Returns early without building if a cancel has already arrived.
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        return;
                    } else if (source != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Stored in the field before building so a cancel from onStartCommand
                            // can reach this builder.
                            playlistBuilder = new Playlist.PlaylistBuilder(source.id, source.ownerClassName);
                            if (playlistBuilder != null) {
                                String[] moreFiles = res.getStringArray(filesResId);
                                String[] moreTitles = res.getStringArray(titlesResId);
                                String[] moreDescriptions = res.getStringArray(descriptionsResId);
                                String[] moreTrackTypes = res.getStringArray(trackTypesResId);
                                // The source's folder becomes the new playlist's name, and its
                                // expand, shuffle and repeat modes are carried over.
                                playlistBuilder.name = source.folder;
                                playlistBuilder.expandMode = source.expandMode;
                                playlistBuilder.shuffleMode = source.shuffleMode;
                                playlistBuilder.repeatMode = source.repeatMode;
                                result =
                                        playlistBuilder.addTracks(moreFiles, moreTitles, moreDescriptions, moreTrackTypes)
                                                       .build();
                            }
                        }
                    }
                    if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (result == null) {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        } else {
                            // Order matters: AudioService first, then currentPlaylist is replaced
                            // and the expanded broadcast sent, then the optional save. The save
                            // resets the status to SAVING and then SAVED or ERROR_SAVING, and
                            // sends its own broadcast.
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(result);
                            if (result != null) {
                                final Intent resultIntent = new Intent();
                                resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                setCurrentPlaylist(result);
                                resultIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                                broadcastManager.sendBroadcast(resultIntent);
                            }
                            if (saveAfterExpanding) {
                                savePlaylist(result, filename);
                            }
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                Playlist toSave = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(toSave, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * EXPANDING also counts as loading.
     */
    static boolean isLoading(ContextWrapper activity) {
        PlaylistStatus status = readStatus(activity);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper activity) {
        PlaylistStatus status = readStatus(activity);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as saving here.
     */
    static boolean isSaving(ContextWrapper activity) {
        PlaylistStatus status = readStatus(activity);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The flag is checked by the worker thread during load and expand jobs.
                cancelRequested = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistStore.LoadState.CANCELLED;
                }
                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
