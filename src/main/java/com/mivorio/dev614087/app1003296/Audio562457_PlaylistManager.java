/*
 * Loads, expands and saves a playlist on the IntentService worker thread, and reports each outcome
 * through local broadcasts. onHandleIntent dispatches the ACTION_LOAD, ACTION_EXPAND and
 * ACTION_SAVE intents, and newLoadIntent builds the load one. loadPlaylist and savePlaylist drive
 * a Playlist.PlaylistStore, while expansion feeds string-array resources into a
 * Playlist.PlaylistBuilder. Every status change goes through setStatus, which also writes it to
 * private shared preferences so the static getStatus and is-helpers can read it from other
 * components. Expand and save act on the static current playlist, so a load or setCurrentPlaylist
 * must come first. ACTION_CANCEL is handled in onStartCommand so that it can stop work already
 * running.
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

public class Audio562457_PlaylistManager extends IntentService {

    /**
     * Action and broadcast names append to this dotted prefix, and with its trailing dot removed
     * it names the preferences file. The extras use their own prefix, so don't build extra names
     * from this one.
     */
    private static final String KEY_PREFIX =
            "com.mivorio.dev614087.app1003296.Audio562457.PlaylistManager.";

    public static final String ACTION_LOAD =
            KEY_PREFIX + "action.LOAD";
    public static final String EXTRA_FILENAME =
            "com.mivorio.dev614087.app1003296.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_STATUS =
            "com.mivorio.dev614087.app1003296.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev614087.app1003296.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev614087.app1003296.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev614087.app1003296.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev614087.app1003296.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev614087.app1003296.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev614087.app1003296.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev614087.app1003296.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String ACTION_EXPAND = KEY_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = KEY_PREFIX + "action.SAVE";

    public static final String BROADCAST_PLAYLIST_LOADED =
            KEY_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            KEY_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            KEY_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            KEY_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR =
            KEY_PREFIX + "broadcast.ERROR";

    private static final String STATUS_KEY = "STATUS";

    public static final String ACTION_CANCEL = KEY_PREFIX + "action.CANCEL";

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist (it only applies when the value
     * is above 0), so a stored playlist of any age is accepted.
     */
    static Intent newLoadIntent(Context context, String filename) {

        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio562457_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread, and the fields carry cancellation between the two.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistStore store;
    private volatile Playlist.PlaylistBuilder expandTask;
    private volatile boolean cancelled;
    /**
     * This is static so the playlist outlives each service instance. It is replaced only after a
     * successful load or expand, and read by expand and save.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;

    public Audio562457_PlaylistManager() {
        super("Audio562457_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A pending or running store is marked cancelled only when no save is in progress, so a
        // write already under way is left to finish; an active builder is cancelled in every case.
        if ((status != PlaylistStatus.SAVING) && (store != null)) {
            if (store.isPending() || store.isRunning()) {
                store.state = Playlist.PlaylistStore.LoadState.CANCELLED;
            }
        }
        if ((expandTask != null) && (expandTask.isPending() || expandTask.isRunning())) {
            expandTask.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                final String filename = intent
                        .getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is one day, so a store written 25 hours ago is
                // reported as STALE.
                final long maxAgeMillisecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                // A missing or empty filename fails at once, before any store is created.
                if ((filename == null)
                        || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                final Playlist playlist = loadPlaylist(filename,
                        maxAgeMillisecs);

                // This runs after loadPlaylist returns, because a cancel can arrive on the main
                // thread during the load. It then wins even if a playlist was produced: no load
                // broadcast goes out.
                if (cancelled
                        || ((store != null) && store.isCancelled())
                        || ((expandTask != null) && expandTask.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is set before sending, so receivers that call
                        // getCurrentPlaylist see the new one.
                        currentPlaylist = playlist;
                        i.putExtra(EXTRA_FILENAME, filename);
                        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(i);
                    }
                } else {
                    Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // This carries the status loadPlaylist left behind, such as STALE, NOT_FOUND
                    // or ERROR_LOADING, or still LOADING when the store reported failure without
                    // throwing.
                    i.putExtra(EXTRA_STATUS, status.name());
                    i.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(i);
                }
            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // Expansion always starts from the shared playlist; with none loaded it ends as
                // ERROR_EXPANDING with no playlist id.
                Playlist expandPlaylist = currentPlaylist;
                Playlist playlist = null;
                String playlistId = null;

                if (expandPlaylist != null) {
                    playlistId = expandPlaylist.id;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                // All four resource ids are needed. Each missing id defaults to 0, and
                // getStringArray then finds no resource and throws Resources.NotFoundException.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,
                        0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
                        0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent
                        .getStringExtra(EXTRA_FILENAME);
                // A save is made only when the flag is set and a non-empty filename is given.
                boolean saveAfterExpanding = filename != null && !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                        false);

                // The flag is set by an ACTION_CANCEL that onStartCommand handled earlier.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, expandPlaylist.id);
                    return;
                } else if (expandPlaylist != null) {

                    Resources resources = getResources();

                    if (resources != null) {

                        // The builder is kept in the field so a cancel can reach it mid-build. It
                        // takes the source playlist's id, owner class, folder and modes, so the
                        // result keeps its identity and playback settings.
                        expandTask = new Playlist.PlaylistBuilder(expandPlaylist.id,
                                expandPlaylist.ownerClassName);

                        if (expandTask != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expandTask.name = expandPlaylist.folder;
                            expandTask.expandMode = expandPlaylist.expandMode;
                            expandTask.shuffleMode = expandPlaylist.shuffleMode;
                            expandTask.repeatMode = expandPlaylist.repeatMode;
                            playlist = expandTask.addTracks(files, titles, descriptions, trackTypes).build();
                        }

                    }

                }

                // A builder cancelled during addTracks or build gives a cancelled result, even if
                // build returned a playlist.
                if ((expandTask != null) && expandTask.isCancelled()) { // cancelled?
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (playlist != null) { // expanded successfully?
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told before the broadcast, so the service already has the
                    // new playlist when receivers react.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(i);
                    }
                } else { // could not expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                // The save comes after the expanded broadcast, and savePlaylist sends its own
                // success or error broadcast.
                if (saveAfterExpanding) {
                    savePlaylist(playlist, filename);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here first. A null shared playlist or an empty filename then turns
                // it into ERROR_SAVING inside savePlaylist.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent
                        .getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }

        }
    }


    /**
     * This runs on the main thread before the intent is queued, so a cancel takes effect while a
     * long load or expand occupies the worker. The intent is still passed to super, and
     * onHandleIntent later ignores it.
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

                if (expandTask != null) {
                    expandTask.cancel();
                }

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(final String filename,
                                  final long maxAgeMillisecs) {

        Playlist playlist = null;
        // The store is put in the field before load so that onStartCommand or onDestroy can mark
        // it cancelled while it reads.
        store = new Playlist.PlaylistStore();

        if (store != null) {
            try {
                long t = System.currentTimeMillis();
                store.load(this, filename);
                // A cancelled or failed store returns null without changing the status.
                // onHandleIntent then decides between the cancel path and the not-loaded
                // broadcast.
                if (store.isCancelled() || store.isFailed()) {
                    return playlist; // playlist is null
                }
                // Age is measured from the time taken before the load. With a one-day limit of
                // 86,400,000 ms, a timestamp 90,000,000 ms earlier is stale. A timestamp later
                // than t gives a negative age, which also counts as stale.
                long age = t - store.timestamp;
                if ((maxAgeMillisecs > 0)
                        && ((age < 0) || (age > maxAgeMillisecs))) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist; // playlist is null
                }
                playlist = store.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told of the loaded playlist here, before onHandleIntent
                // broadcasts it.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                // This catch must stay ahead of the IOException one, because FileNotFoundException
                // is a subclass of IOException.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {

        if ((playlist == null)
                || (filename == null)
                || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);

        // Replacing the field with a store that wraps the playlist, while the status is SAVING,
        // makes onDestroy leave this write alone.
        store = new Playlist.PlaylistStore(playlist);
        if (store == null) {
            return;
        }

        try {
            store.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field feeds the broadcasts sent from this service, and the preference copy feeds the
     * static queries other components make.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS_KEY, status);
    }

    private void saveStatus(String key, PlaylistStatus status) {

        // getStatus must open the same file name (the prefix minus its trailing dot), or it will
        // always report UNKNOWN. commit writes synchronously, so the new status is readable as
        // soon as this returns.
        SharedPreferences prefs = getSharedPreferences(
                KEY_PREFIX.substring(0, KEY_PREFIX.length() - 1), MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, status.name());
                prefsEditor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * The status comes from the field, so callers set it before calling. The filename and playlist
     * id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }

    public static String getKeyPrefix() {
        return KEY_PREFIX;
    }

    /**
     * This returns UNKNOWN when no status has ever been stored. valueOf throws
     * IllegalArgumentException if the stored text names no PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(KEY_PREFIX
                .substring(0, KEY_PREFIX.length() - 1), MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(STATUS_KEY)) {
            String str = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN
                    .name());
            status = PlaylistStatus.valueOf(str);
        }
        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * EXPANDING also counts as loading here, so callers treat an expansion as busy, just like a
     * load.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * SAVING and EXPANDING are grouped here because an expand may end in a save.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING));
    }
}
