/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome as a local broadcast. Loading reads a stored playlist through a
 * PlaylistStore, rejects it when it is older than a given age, and publishes it as the static
 * current playlist. Expanding rebuilds that current playlist from four string-array resources and
 * can then save it, while saving writes the current playlist to a file. Each status change goes
 * through setStatus, which also writes it to private SharedPreferences so other components can
 * query progress with the static helpers. A cancel intent is caught in onStartCommand on the main
 * thread, so it can flag the store or builder that the worker is using.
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

public class Audio562340_PlaylistManager extends IntentService {

    private static final String BROADCAST_ERROR = "com.mivorio.dev614087.app1003296.Audio562340.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.mivorio.dev614087.app1003296.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.mivorio.dev614087.app1003296.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev614087.app1003296.PlaylistManager.extra.PLAYLIST_ID";
    // /Actions and broadcasts
    private static final String ACTION_LOAD = "com.mivorio.dev614087.app1003296.Audio562340.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev614087.app1003296.Audio562340.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev614087.app1003296.Audio562340.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev614087.app1003296.Audio562340.PlaylistManager.action.CANCEL";
    private static final String BROADCAST_LOADED = "com.mivorio.dev614087.app1003296.Audio562340.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_NOT_LOADED = "com.mivorio.dev614087.app1003296.Audio562340.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_EXPANDED = "com.mivorio.dev614087.app1003296.Audio562340.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_SAVED = "com.mivorio.dev614087.app1003296.Audio562340.PlaylistManager.broadcast.PLAYLIST_SAVED";
    // /Extras
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev614087.app1003296.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev614087.app1003296.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev614087.app1003296.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev614087.app1003296.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev614087.app1003296.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev614087.app1003296.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Key in the private preferences file under which setStatus stores the status name and
     * loadSavedStatus reads it back.
     */
    private static final String KEY_STATUS = "STATUS";
    /**
     * Static, so it outlives a single service instance; it is set by a successful load or expand
     * or by setCurrentPlaylist, and read by expand and save.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Written by onStartCommand on the main thread and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled = false;
    /**
     * Replaced on the worker thread and read by onStartCommand and onDestroy on the main thread to
     * cancel work in progress.
     */
    private volatile Playlist.PlaylistBuilder builder = null;
    private volatile Playlist.PlaylistStore store = null;
    /**
     * In-memory copy of the last setStatus value, used as EXTRA_STATUS in error and not-loaded
     * broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager = null;

    public Audio562340_PlaylistManager() {
        super("Audio562340_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the age check in loadPlaylist, so the stored playlist is accepted
     * however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context, Audio562340_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Matches the start of the action and broadcast names, but not the extra keys, which lack the
     * Audio562340 segment.
     */
    public static String prefix() {
        return "com.mivorio.dev614087.app1003296.Audio562340.PlaylistManager.";
    }

    /**
     * Returns null on cancel, failure, staleness, missing file or IO error. Cancel and failure
     * leave the status untouched, and the caller checks the store's cancelled state itself.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        store = new Playlist.PlaylistStore();
        Playlist list = null;
        if (store != null) {
            try {
                // Taken before loading, so the age is measured from when the load began.
                long currentTime = System.currentTimeMillis();
                store.load(this, filename);
                if (store.isCancelled() || store.isFailed()) {
                    return list;
                }
                long playlistAge = currentTime - store.timestamp;
                // With a one-day limit of 86,400,000 ms, a playlist stamped 90,000,000 ms ago is
                // stale. A timestamp in the future (negative age) is also stale, and a limit of 0
                // or less skips the check.
                if ((maxAgeMilliseconds > 0) && ((playlistAge < 0) || (playlistAge > maxAgeMilliseconds))) {
                    // stale
                    setStatus(PlaylistStatus.STALE);
                    return list;
                }
                list = store.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is notified before onHandleIntent publishes the list and broadcasts
                // it.
                AudioService.onPlaylistLoaded(list);
            } catch (FileNotFoundException fe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                // IO processing error
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return list;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty name is reported with whatever filename value was passed, which may be
        // null.
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The new store replaces any earlier one; onDestroy does not cancel it while the status is
        // SAVING.
        store = new Playlist.PlaylistStore(playlist);
        if (store == null) {
            return;
        }
        try {
            store.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Reads the persisted status rather than the instance field, so it works from any component.
     * It returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus loadSavedStatus(final ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences("com.mivorio.dev614087.app1003296.Audio562340.PlaylistManager", Context.MODE_PRIVATE);
        if ((preferences != null) && (preferences.contains(KEY_STATUS))) {
            result = PlaylistStatus.valueOf(preferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Keeps the field and the persisted value in step; broadcasts read the field, the static
     * queries read the preferences.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(KEY_STATUS, newStatus);
    }

    private void saveStatus(String key, PlaylistStatus newStatus) {
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev614087.app1003296.Audio562340.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, newStatus.name());
                // commit writes synchronously, so a status query made after this call on another
                // thread sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status name, so callers call setStatus before this. Filename and playlist
     * id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        // broadcastManager is set in onCreate, so broadcasts rely on onCreate having run; delivery
        // stays within this process.
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers use the persisted status, so they answer even when no service instance exists.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (loadSavedStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus myStatus = loadSavedStatus(context);
        return (myStatus == PlaylistStatus.LOADING) || (myStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus myStatus = loadSavedStatus(context);
        return (myStatus == PlaylistStatus.SAVING) || (myStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stop subprocesses that are allocated in worker threads
        if ((status != PlaylistStatus.SAVING) && (store != null) && (store.isPending() || store.isRunning())) {
            store.state = Playlist.PlaylistStore.LoadState.CANCELLED;
        }
        if ((builder != null) && (builder.isRunning() || builder.isPending())) {
            builder.cancel();
        }
        // Destroy
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing extra gives a one-day limit; createLoadIntent passes 0, meaning no limit.
            long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60 * 60 * 24);
            if ((filename != null) && (!"".equals(filename))) {
                Playlist list = loadPlaylist(filename, maxAgeMilliseconds);
                // Cancellation is checked before the result, so a cancelled load is reported as an
                // error even if a list came back.
                if (cancelled || ((store != null) && (store.isCancelled())) || ((builder != null) && builder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (list != null) {
                    if (list != null) {
                        Intent i = new Intent();
                        i.setAction(BROADCAST_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before the broadcast, so receivers calling getCurrentPlaylist see
                        // the new list.
                        currentPlaylist = list;
                        i.putExtra(EXTRA_FILENAME, filename);
                        i.putExtra(EXTRA_PLAYLIST_ID, list.id);
                        broadcastManager.sendBroadcast(i);
                    }
                    return;
                }
                // Carries the status that loadPlaylist left behind. For example, if the store
                // reports a failure, no status is set there, so LOADING is sent.
                Intent i = new Intent();
                i.setAction(BROADCAST_NOT_LOADED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra(EXTRA_STATUS, status.name());
                i.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(i);
                return;
            }
            // Reached only when the filename is missing or empty.
            setStatus(PlaylistStatus.ERROR_LOADING);
            broadcastError(filename, null);
            return;
        }

        if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist newList = null;
            Playlist unexpandedList = currentPlaylist;
            if (unexpandedList == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // Kept for the error broadcasts that follow.
            String listId = unexpandedList.id;
            // An absent extra leaves 0, which is not a valid resource id, so getStringArray would
            // throw Resources.NotFoundException for it.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saving happens only when the flag is set and a non-empty filename is given.
            boolean saveAfterExpanding = filename != null && !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, unexpandedList.id);
                return;
            } else if (unexpandedList != null) {
                Resources resources = getResources();
                if (resources != null) {
                    builder = new Playlist.PlaylistBuilder(unexpandedList.id, unexpandedList.ownerClassName);
                    if (builder != null) {
                        String[] fileValues = resources.getStringArray(filesResId);
                        String[] titleValues = resources.getStringArray(titlesResId);
                        String[] descriptionValues = resources.getStringArray(descriptionsResId);
                        String[] trackTypeValues = resources.getStringArray(trackTypesResId);
                        // The new list takes its name from the old folder and copies its expand,
                        // shuffle and repeat modes.
                        builder.name = unexpandedList.folder;
                        builder.expandMode = unexpandedList.expandMode;
                        builder.shuffleMode = unexpandedList.shuffleMode;
                        builder.repeatMode = unexpandedList.repeatMode;
                        newList = builder.addTracks(fileValues, titleValues, descriptionValues, trackTypeValues).build();
                    }
                }
            }
            // A cancel that arrived during build wins over any list it returned.
            if ((builder != null) && builder.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, listId);
                return;
            }
            if (newList != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService gets the expanded list before it becomes the current playlist and
                // is broadcast.
                AudioService.onPlaylistExpanded(newList);
                if (newList != null) {
                    Intent i = new Intent();
                    i.setAction(BROADCAST_EXPANDED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = newList;
                    i.putExtra(EXTRA_PLAYLIST_ID, newList.id);
                    broadcastManager.sendBroadcast(i);
                }
                // Runs after the expanded broadcast and sends its own saved or error broadcast.
                if (saveAfterExpanding) {
                    savePlaylist(newList, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, listId);
            }
            return;
        }

        if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again after validating its arguments, or ERROR_SAVING if
            // they are invalid.
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, filename);
            return;
        }
        // The real cancel work happens in onStartCommand; by the time this intent reaches the
        // worker there is nothing left to do.
        if (ACTION_CANCEL.equals(action)) {
            return;
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel can reach a load or expand
     * that the worker is still running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (store != null) {
                store.state = Playlist.PlaylistStore.LoadState.CANCELLED;
            }
            if (builder != null) {
                builder.cancel();
            }
            // Asks the service to stop, which leads to onDestroy and its own check of the store
            // and builder; the cancel intent is still passed to super afterwards.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
