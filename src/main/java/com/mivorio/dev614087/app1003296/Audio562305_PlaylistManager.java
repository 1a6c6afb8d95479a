/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread.
 * Cancel requests are handled earlier, in onStartCommand. Each status change is kept in a volatile
 * field and also written to private SharedPreferences, where the static getStatus helpers read it
 * from other components. A loaded or expanded playlist is kept in a static cache that later expand
 * and save requests read, so they depend on an earlier load or on setCachedPlaylist. Results go
 * out as local broadcasts, and AudioService is told about playlists that have been loaded or
 * expanded.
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

public class Audio562305_PlaylistManager extends IntentService {

	/** Messages sent to the service to load a playlist. */
    private static final String ACTION_LOAD = "com.mivorio.dev614087.app1003296.Audio562305.PlaylistManager.action.LOAD";
    /** Messages sent from the service to indicate a playlist has been loaded. */
    private static final String ACTION_NOTIFY_LOADED = "com.mivorio.dev614087.app1003296.Audio562305.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /** Messages sent from the service to indicate a playlist has NOT been loaded. */
    private static final String ACTION_NOTIFY_NOT_LOADED = "com.mivorio.dev614087.app1003296.Audio562305.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /** Messages sent to the service to expand a playlist. */
    private static final String ACTION_EXPAND = "com.mivorio.dev614087.app1003296.Audio562305.PlaylistManager.action.EXPAND";
    /** Messages sent from the service to indicate a playlist has been expanded. */
    private static final String ACTION_NOTIFY_EXPANDED = "com.mivorio.dev614087.app1003296.Audio562305.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /** Messages sent to the service to save a playlist. */
    private static final String ACTION_SAVE = "com.mivorio.dev614087.app1003296.Audio562305.PlaylistManager.action.SAVE";
    /** Messages sent from the service to indicate a playlist has been saved. */
    private static final String ACTION_NOTIFY_SAVED = "com.mivorio.dev614087.app1003296.Audio562305.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /** Messages sent from the service to indicate that a request could not be processed. */
    private static final String ACTION_NOTIFY_ERROR = "com.mivorio.dev614087.app1003296.Audio562305.PlaylistManager.broadcast.ERROR";
    /** Messages sent to the service to cancel loading and expanding. */
    private static final String ACTION_CANCEL = "com.mivorio.dev614087.app1003296.Audio562305.PlaylistManager.action.CANCEL";

    // Message parameter keys.

    /** Message parameter with filename of playlist. */
    private static final String EXTRA_FILENAME = "com.mivorio.dev614087.app1003296.PlaylistManager.extra.FILENAME";
    /** Message parameter with playlist ID of a Playlist object. */
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev614087.app1003296.PlaylistManager.extra.PLAYLIST_ID";
    /** Message parameter with status text. */
    private static final String EXTRA_STATUS = "com.mivorio.dev614087.app1003296.PlaylistManager.extra.STATUS";

    // Message parameter keys used when expanding a playlist.

    /** Message parameter with resource id of file names string array to use when expanding a playlist. */
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev614087.app1003296.PlaylistManager.extra.FILES_RES_ID";
    /** Message parameter with resource id of item titles string array to use when expanding a playlist. */
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev614087.app1003296.PlaylistManager.extra.TITLES_RES_ID";
    /** Message parameter with resource id of descriptions string array to use when expanding a playlist. */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev614087.app1003296.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /** Message parameter with resource id of track types string array to use when expanding a playlist. */
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev614087.app1003296.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /** Message parameter indicating that a fully-expanded playlist should be saved. */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev614087.app1003296.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /** Message parameter with max age (in ms) for a saved playlist file. */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev614087.app1003296.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // Playlist management.

    private volatile Playlist.PlaylistStore store;
        
    /**
     * Assigned on the worker thread during expand; it is volatile so that onStartCommand and
     * onDestroy, which run on the main thread, can see it and cancel it mid-build.
     */
    private volatile Playlist.PlaylistBuilder builder;
    
    /**
     * Set to true by a cancel request and never cleared in this service instance, so every later
     * load or expand in the same instance reports as cancelled.
     */
    private volatile boolean cancelled;
    
    /**
     * Static, so the playlist outlives this service instance, which stops once its queue is empty;
     * expand and save read whatever an earlier request left here.
     */
    private static Playlist cachedPlaylist;
    
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
 
    /**
     * Set in onCreate; every broadcast method depends on onCreate having run first.
     */
    private LocalBroadcastManager broadcastManager;
    
    public Audio562305_PlaylistManager() {
        super("Audio562305_PlaylistManager");
    }

    /** Constructs an Intent that can be used to load a playlist. */
    static Intent newLoadIntent(Context context, String filename) {
        // Builds an explicit intent for this service. A max age of 0 turns off the staleness check
        // in loadPlaylist, so a saved file of any age is accepted.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio562305_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        // EXPANDING counts as loading here and also as saving in isSaving, because an expand can
        // end with a save.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCachedPlaylist() {
        return cachedPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Reads the same preferences file and the same "STATUS" key that putStatus writes. If
        // nothing has been stored it returns UNKNOWN, and Enum.valueOf throws if the stored text
        // is not a PlaylistStatus name.
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev614087.app1003296.Audio562305.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    public static String keyPrefix() {
        return "com.mivorio.dev614087.app1003296.Audio562305.PlaylistManager.";
    }

    static void setCachedPlaylist(Playlist playlist) {
        cachedPlaylist = playlist;
    }
   
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // Ensure we are cancelling load and/or expand if in progress.
        if (status != PlaylistStatus.SAVING) {
            if (store != null) {
                if (store.isPending() || store.isRunning()) {
                    store.state = Playlist.PlaylistStore.LoadState.CANCELLED;
                }
            }
        }
        if (builder != null) {
            if(builder.isRunning() || builder.isPending()) {
                builder.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // This runs on the main thread before the intent is queued. That lets a cancel reach a
            // load or expand already running on the worker thread, instead of waiting behind it in
            // the queue.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // Flag the cancellation immediately.
                cancelled = true;
                // If loading or expanding then tell that object to stop.
                if (store != null) {
                    store.state = Playlist.PlaylistStore.LoadState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                // Stopping the service causes onDestroy to run, which repeats the cancellation of
                // the store and builder.
                stopSelf();
            }
        }
        
        // The cancel intent is still queued; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            Intent notifyIntent;
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is missing the default is one day, but newLoadIntent always
                // supplies 0.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked only after the load returns, and it takes priority
                    // over any playlist that was produced.
                    if (cancelled || (store != null && store.isCancelled()) || (builder != null && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            notifyIntent = new Intent();
                            notifyIntent.setAction(ACTION_NOTIFY_LOADED);
                            notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is cached before the broadcast so that receivers can
                            // read it at once through getCachedPlaylist.
                            Audio562305_PlaylistManager.setCachedPlaylist(playlist);
                            notifyIntent.putExtra(EXTRA_FILENAME, filename);
                            notifyIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(notifyIntent);
                        }
                    } else {
                        // The status sent here is the one loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING, or still LOADING when the store reported a failure
                        // without throwing.
                        notifyIntent = new Intent();
                        notifyIntent.setAction(ACTION_NOTIFY_NOT_LOADED);
                        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notifyIntent.putExtra(EXTRA_STATUS, status.name());
                        notifyIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(notifyIntent);
                    }
                } else {
                    // A missing or empty filename is reported as a load error and no store is
                    // created.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding works on the playlist that an earlier load left in the static cache;
                // with none cached it ends in ERROR_EXPANDING.
                Playlist unexpandedPlaylist = cachedPlaylist;
                String playlistId = null;
                if (unexpandedPlaylist != null) {
                    playlistId = unexpandedPlaylist.id;
                    Playlist playlist = null;
                    // Missing extras default to 0, which is not a valid resource id, so callers
                    // must supply all four array ids.
                    int filesArrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // The playlist is saved after expanding only when a non-empty filename is
                    // given and the flag is true.
                    boolean saveAfterExpanding = filename != null && !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylist.id);
                        return;
                    } else if (unexpandedPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The builder is stored in the field before it is used, so a cancel
                            // arriving on the main thread can reach it during addTracks or build.
                            builder = new Playlist.PlaylistBuilder(unexpandedPlaylist.id, unexpandedPlaylist.ownerClassName);
                            if (builder != null) {
                                String[] files = res.getStringArray(filesArrayResId);
                                String[] titles = res.getStringArray(titlesArrayResId);
                                String[] descriptions = res.getStringArray(descriptionsArrayResId);
                                String[] trackTypes = res.getStringArray(trackTypesArrayResId);
                                
                                builder.name = unexpandedPlaylist.folder;
                                builder.expandMode = unexpandedPlaylist.expandMode;
                                builder.shuffleMode = unexpandedPlaylist.shuffleMode;
                                builder.repeatMode = unexpandedPlaylist.repeatMode;
                                playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    
                    // A cancellation during building takes priority over any playlist the builder
                    // returned.
                    if (builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null){
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before the broadcast and before any save.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            notifyIntent = new Intent();
                            notifyIntent.setAction(ACTION_NOTIFY_EXPANDED);
                            notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the unexpanded one in the cache.
                            Audio562305_PlaylistManager.setCachedPlaylist(playlist);
                            notifyIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(notifyIntent);
                        }
                        if (saveAfterExpanding) {
                            // savePlaylist moves the status on from EXPANDED to SAVING and then to
                            // SAVED or ERROR_SAVING, and sends its own broadcast.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // This saves the cached playlist; a null cache or an empty filename ends in
                // ERROR_SAVING and an error broadcast.
                savePlaylist(cachedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand.
            }
        }
    }
    
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // A new store is created for each load and kept in the field so that cancel and onDestroy
        // can mark it cancelled.
        store = new Playlist.PlaylistStore();
        if (store != null) {
            long now, age;
            try {
                // The time is taken before loading, so the time spent reading the file does not
                // count toward the playlist's age.
                now = System.currentTimeMillis();
                store.load(this, filename);
                if (!store.isCancelled() && !store.isFailed()) {
                    age = now - store.timestamp;
                    // Example: with a one-day maximum of 86,400,000 ms, a file saved two days ago
                    // gives an age of 172,800,000, so it is STALE and null is returned. A
                    // timestamp in the future gives a negative age, which is also treated as
                    // stale.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = store.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get its own NOT_FOUND status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }   

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The save store replaces the load store in the field; because the status is SAVING,
            // onDestroy will not cancel it.
            store = new Playlist.PlaylistStore(playlist);
            if (store == null) {
                return;
            }
            try {
                store.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                // Returning here skips the shared error path below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached when the playlist is null, the filename is missing or empty, or the save threw
        // an IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent notifyIntent = new Intent();
        notifyIntent.setAction(ACTION_NOTIFY_ERROR);
        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status is sent so that receivers can tell cancellation, a missing file and
        // other errors apart.
        notifyIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            notifyIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            notifyIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(notifyIntent);
    }

    private void broadcastSaved(String filename) {
        Intent notifyIntent = new Intent();
        notifyIntent.setAction(ACTION_NOTIFY_SAVED);
        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notifyIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(notifyIntent);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // The status is stored both in memory and in preferences, so other components can read it
        // through getStatus.
        putStatus("STATUS", status);
    }

    private void putStatus(String valueName, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev614087.app1003296.Audio562305.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(valueName, status.name());
                // commit writes synchronously, so the new status is already stored before the
                // following broadcast goes out.
                editor.commit();
            }
        }
    }

}
