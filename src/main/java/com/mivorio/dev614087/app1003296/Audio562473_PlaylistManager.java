/*
 * Runs playlist work on a background worker thread: it loads a playlist from a JSON file in
 * internal storage, expands the current playlist from four string-array resources, and saves it
 * back to a file. Each outcome is reported by a local broadcast. The current playlist is held in a
 * static field that later intents and other components read. Each status change is written to
 * SharedPreferences so the static query helpers can read it from any context. Expanding and saving
 * work on the playlist left by an earlier load or by setCurrentPlaylist. Cancel intents are caught
 * in onStartCommand on the main thread, which flags the running store or builder that the worker
 * thread then checks.
 */
package com.mivorio.dev614087.app1003296;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev614087.app1003296.Playlist.PlaylistBuilder;
import com.mivorio.dev614087.app1003296.Playlist.PlaylistStore;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background thread to load, expand and save playlists. Delivers messages/intents via Android's
 * Local Broadcast Manager.
 */
public class Audio562473_PlaylistManager extends IntentService {
    /**
     * Preferences file shared by storeStatus and readStatus; it holds the single KEY_STATUS entry
     * as an enum name.
     */
    private static final String PREFS_NAME = "com.mivorio.dev614087.app1003296." + "Audio562473.PlaylistManager";
    /** Preference key holding the last status. */
    private static final String KEY_STATUS = "STATUS";
    // Actions on the Service Intent
    private static final String ACTION_LOAD = "com.mivorio.dev614087.app1003296." + "Audio562473.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev614087.app1003296." + "Audio562473.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev614087.app1003296." + "Audio562473.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev614087.app1003296." + "Audio562473.PlaylistManager.action.CANCEL";
    // Broadcast actions
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev614087.app1003296.Audio562473.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev614087.app1003296.Audio562473.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev614087.app1003296.Audio562473.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev614087.app1003296.Audio562473.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev614087.app1003296.Audio562473.PlaylistManager.broadcast.ERROR";
    // Extra parameters on the service Intent
    private static final String EXTRA_FILENAME = "com.mivorio.dev614087.app1003296." + "PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE = "com.mivorio.dev614087.app1003296." + "PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev614087.app1003296.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev614087.app1003296.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev614087.app1003296.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev614087.app1003296.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev614087.app1003296.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev614087.app1003296.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.mivorio.dev614087.app1003296.PlaylistManager.extra.STATUS";
    /** Which playlist is currently available for playing. */
    private static Playlist currentPlaylist;
    /**
     * Assigned in onCreate, so every broadcast helper depends on onCreate having run first.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
     * setStatus keeps it equal to the persisted value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel intent in onStartCommand and not cleared in this class, so it stays
     * true for the rest of this service instance and affects any intents still queued.
     */
    private volatile boolean cancelled;
    /**
     * The latest store created by a load or save, kept in a field so that onStartCommand and
     * onDestroy can flag it from the main thread.
     */
    private volatile PlaylistStore store;
    /**
     * The latest builder created by an expand; it stays in this field after the expand ends, so
     * the cancellation checks in later loads still see it.
     */
    private volatile PlaylistBuilder expander;

    public Audio562473_PlaylistManager() {
        // The name passed to the superclass names the worker thread that runs onHandleIntent.
        super("Audio562473_PlaylistManager");
    }

    /**
     * Return an Intent to ask the Playlist Manager service to LOAD a JSON file
     *
     * @param context  Context to generate Intent from
     * @param filename JSON file to be loaded from internal storage
     * @return the Intent
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        // An explicit component Intent, so it can reach only this service.
        final Intent ret = new Intent(ACTION_LOAD, null, context, Audio562473_PlaylistManager.class);
        ret.putExtra(EXTRA_FILENAME, filename);
        // A max age of zero turns off the staleness check; if the extra were missing,
        // onHandleIntent would use its one-day default instead.
        ret.putExtra(EXTRA_MAX_AGE, 0L);
        return ret;
    }

    /**
     * Load a Playlist configuration from a JSON file in internal Storage.
     *
     * @param filename filename of JSON file in internal Storage
     * @param maxAge   discard loaded file if older than maxAge milliseconds. Use
     *                 zero to disable this check.
     * @return Loaded JSON file as Playlist or null
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist ret = null;
        store = new PlaylistStore();
        PlaylistStatus statusToStore;
        if (store != null) {
            try {
                // The time is taken before the load, so the time spent reading the file does not
                // count toward the file's age.
                final long now = System.currentTimeMillis();
                store.load(this, filename);
                // A cancelled or failed load returns null without changing the status, so it stays
                // LOADING as set by onHandleIntent.
                if (!store.isCancelled() && !store.isFailed()) {
                    final long age = now - store.timestamp;
                    // Worked example: with maxAge 86,400,000 and a timestamp 90,000,000 ms before
                    // now, age exceeds maxAge and the file is STALE. A timestamp in the future
                    // gives a negative age and is also treated as stale.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        // Loaded file is out-of-date
                        setStatus(PlaylistStatus.STALE);
                        return ret;
                    }
                    ret = store.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the playlist here, before onHandleIntent sends
                    // the loaded broadcast.
                    AudioService.onPlaylistLoaded(ret);
                }
                return ret;
            } catch (final FileNotFoundException e) {
                statusToStore = PlaylistStatus.NOT_FOUND;
            } catch (final IOException e) {
                e.printStackTrace();
                statusToStore = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(statusToStore);
        }
        return ret;
    }

    /**
     * Reads the persisted status so other components can query it without binding to the service.
     * It returns UNKNOWN when the key is absent. PlaylistStatus.valueOf throws
     * IllegalArgumentException if the stored text is not a constant name.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences statusPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (statusPrefs != null && statusPrefs.contains(KEY_STATUS)) {
            status = PlaylistStatus.valueOf(statusPrefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Prefix shared by the action strings of this service.
     *
     * @return the action prefix
     */
    public static String getActionPrefix() {
        // Every ACTION_ and BROADCAST_ constant starts with this prefix; the EXTRA_ keys do not.
        return "com.mivorio.dev614087.app1003296.Audio562473.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        // Writes the same static field that successful loads and expands replace, so it sets the
        // source for the next expand or save.
        currentPlaylist = playlist;
    }

    /**
     * Save a Playlist configuration to a JSON file in internal Storage.
     *
     * @param playlist Playlist containing configuration
     * @param filename filename to save playlist
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist or a null or empty filename is reported as ERROR_SAVING, and the
        // broadcast may then carry no filename.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // SAVING is set before the write so that onDestroy sees it and leaves this store
            // running.
            setStatus(PlaylistStatus.SAVING);
            // Replacing the field means a cancel that arrives from now on targets the save store
            // rather than an earlier load store.
            store = new PlaylistStore(playlist);
            if (store != null) {
                try {
                    store.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (final IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    private void setStatus(final PlaylistStatus status) {
        // The in-memory field is set first because broadcastError reads it for its STATUS extra,
        // so callers must call setStatus before broadcasting.
        this.status = status;
        storeStatus(KEY_STATUS, status);
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent broadcastIntent = new Intent();
        // Intent Action: playlist was successfully saved
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        // Intent Category: delivered to default intent receiver
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Filename of saved playlist
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void storeStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences statusPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (statusPrefs != null) {
            final SharedPreferences.Editor editor = statusPrefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so readStatus sees the new
                // value as soon as setStatus returns.
                editor.commit();
            }
        }
    }

    private void broadcastError(final String filename, final String playlistId) {
        final Intent broadcastIntent = new Intent();
        // Intent Action: an operation failed or was cancelled
        broadcastIntent.setAction(BROADCAST_ERROR);
        // Intent Category: delivered to default intent receiver
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status extra comes from the field, which is why each caller sets the failure status
        // just before calling here.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper context) {
        // This compares against the persisted value, not the field, so it works from contexts
        // other than this service.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The manager is obtained once per service instance; every broadcast in this class is
        // local to the app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Interrupt any work in progress; a running save is left alone
        if (status != PlaylistStatus.SAVING && store != null && (store.isPending() || store.isRunning())) {
            // A load store is cancelled by writing its state directly, while the builder is
            // stopped through cancel().
            store.state = PlaylistStore.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // IntentService calls this on its single worker thread, one intent at a time, in the order
        // they arrived.
        Playlist playlist = null;
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Recheck after a day
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 24 * 60 * 60 * 1000L);
            // Playlist is loaded in a background thread
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else {
                playlist = loadPlaylist(filename, maxAge);
                // Check for cancelled loader
                if (cancelled || store != null && store.isCancelled()
                        || expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    // If load was successful, notify UI to store this playlist
                    if (playlist != null) {
                        // Notify UI and persist in Activity object
                        final Intent broadcastIntent = new Intent();
                        // Set Intent Action: playlist was successfully loaded
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        // Set Intent Category: delivered to default intent receiver
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static field is updated before the broadcast so that receivers
                        // calling getCurrentPlaylist get the new playlist.
                        currentPlaylist = playlist;
                        // Filename which requested this load operation
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // Playlist was not (fully) loaded
                    final Intent broadcastIntent = new Intent();
                    // Intent Action: playlist was not successfully loaded
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    // Intent Category: delivered to default intent receiver
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status extra is whatever loadPlaylist left behind, such as STALE,
                    // NOT_FOUND or ERROR_LOADING, or LOADING when the store reported failure.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    // Filename of playlist which was not loaded
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expanding needs a playlist from an earlier load or from setCurrentPlaylist; without
            // one it fails immediately.
            final Playlist source = getCurrentPlaylist();
            if (source == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            } else {
                final String playlistId = source.id;
                // A missing resource id defaults to 0, which getStringArray rejects with
                // Resources.NotFoundException, so callers need to supply all four ids.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                final boolean isFilenameSet = (filename != null && !"".equals(filename));
                // Autosave runs only when both a non-empty filename and the save flag are present.
                final boolean isAutosave = isFilenameSet
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // Check for cancelled service
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, source.id);
                    return;
                } else {
                    // Expand the loaded playlist
                    final Resources resources = getResources();
                    if (resources != null) {
                        // The new builder takes the source's id and owner class, and the next
                        // lines copy its folder as the name together with its expand, shuffle and
                        // repeat modes.
                        expander = new PlaylistBuilder(source.id, source.ownerClassName);

                        if (expander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.name = source.folder;
                            expander.expandMode = source.expandMode;
                            expander.shuffleMode = source.shuffleMode;
                            expander.repeatMode = source.repeatMode;
                            // The four resource arrays are passed in together and build() produces
                            // the expanded playlist.
                            playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel during the build overrides its result, even if build() returned a
                // playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    // Notify UI and persist in Activity object
                    final Intent broadcastIntent = new Intent();
                    // Set Intent Action: playlist was successfully expanded
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    // Set Intent Category: delivered to default intent receiver
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The expanded playlist replaces the loaded one, so a later save or expand
                    // uses the expanded version.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    // The save happens after the expanded broadcast, so the status moves from
                    // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                    if (isAutosave) {
                        savePlaylist(playlist, filename);
                    }
                }
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // The save intent carries no playlist and always saves whatever is current at the time
            // it is handled.
            final Playlist playlistToSave = getCurrentPlaylist();
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlistToSave, filename);
        } else if (ACTION_CANCEL.equals(action)) {
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // This runs on the main thread as soon as the cancel intent arrives, so the flags reach
        // the store and builder while they are still working instead of waiting behind the queued
        // intents.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (store != null) {
                store.state = PlaylistStore.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // After flagging, the service asks to stop itself, and onDestroy repeats the
            // cancellation on whatever store or builder is still active.
            stopSelf();
        }
        // The cancel intent is still passed to the superclass and queued, where onHandleIntent's
        // CANCEL branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
