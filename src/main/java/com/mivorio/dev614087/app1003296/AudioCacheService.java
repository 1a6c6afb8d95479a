/*
 * Runs a background Android service that keeps a map of downloaded audio items, one map per named
 * cache file, and coordinates helper services that download, save, load and update those maps.
 * Callers drive it either with start intents handled in onStartCommand or through the
 * CacheServiceApi methods on a bound instance. Helper services reply with local broadcasts, and
 * the four inner receivers turn those into map changes and broadcasts of their own. Status changes
 * stamp changedTime, and saves stamp savingTime and then savedTime; comparing these decides
 * whether a save is still owed. Downloads are tracked in activeDownloads and pendingDownloads,
 * which keep the service in the foreground until the last download ends; that last end also
 * triggers a save.
 */
package com.mivorio.dev614087.app1003296;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheServiceApi {
    /**
     * Process-wide registry from cache file name to its map, shared by every instance of the
     * service. It stays null until registerCache first creates it, and getCache reads from it.
     */
    private static Map<String, AudioCacheMap> caches;
    /**
     * Save bookkeeping in milliseconds: savingTime is stamped when a save starts and is copied
     * into savedTime only when the matching SAVED broadcast arrives. Example: a change at 1000 and
     * a save started at 1200 that completes give savedTime 1200, so nothing is owed. A further
     * change at 1300 during that save leaves 1300 > 1200, so the map stays marked unsaved.
     */
    private long savedTime;
    private long savingTime;
    /**
     * Stamped by every item status change and by each successful load or merge; hasUnsavedChanges
     * compares it with savedTime.
     */
    private long changedTime;
    /**
     * Turns a map's file-deletion outcome into a DELETED broadcast, or into an ERROR broadcast
     * with a localized message naming the path. It must be declared before the cache field,
     * because field initializers run in textual order and the cache initializer reads this field.
     */
    private AudioCacheMap.FileDeleteCallback deleteCallback = new AudioCacheMap.FileDeleteCallback() {
        @Override public final void onFileDeleted(String key, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(key, path);
                return;
            }
            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };
    /**
     * Every map built here gets deleteCallback at construction; statusListener is attached later,
     * in onCreate or switchCache.
     */
    private AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
    /**
     * Name of the cache file whose map is in cache. It is stamped into download and cancel intents
     * so replies can be matched back to this map, and it stays empty until a file is selected.
     */
    private String currentFile = "";
    /**
     * A file waiting to be loaded once the running save finishes. The saver receiver loads and
     * clears it, and loadFile clears it when that same file is loaded directly.
     */
    private String queuedFile = "";
    /**
     * File with a save in flight. saveCache refuses a second save of the same name, and the saver
     * receiver ignores replies for any other name.
     */
    private String savingFile;
    private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * File with a load in flight. loadFile will not restart it, and cancel or error replies are
	 * honoured only for this name.
	 */
	private String loadingFile;
	/**
	 * Keys with a download started or reported as DOWNLOADING. The set is created on first add and
	 * set back to null when its last key is removed, so null means no pending downloads.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Counts foreground notifications shown for downloads. Each pending download that ends
	 * decrements it, and reaching zero saves owed changes and leaves the foreground. It is clamped
	 * at zero, so extra end events cannot drive it negative.
	 */
	private int activeDownloads;
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;
	/**
	 * Attached to the current map. Each item state change stamps changedTime, which makes a later
	 * saveIfChanged write the map, and is re-broadcast with the state name and the item key.
	 */
	private CacheServiceApi.StatusListener statusListener = new CacheServiceApi.StatusListener() {
		@Override public void onStatusChanged(String file, CacheItem.CacheState newState) {
            changedTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev614087.app1003296.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev614087.app1003296.extra.STATUS", newState.name());
            intent.putExtra("com.mivorio.dev614087.app1003296.extra.FILE", file);
            broadcastManager.sendBroadcast(intent);
		}
	};
	LocalBroadcastManager broadcastManager;

	/**
	 * Capacity passed to every AudioCacheMap built here, so maps created at field initialization,
	 * in onCreate and in switchCache all agree.
	 */
	static int defaultCacheSize() { return 1024; }
	
	/**
	 * Counts one more active download, then posts the shared notification under a single fixed id.
	 * Repeated downloads therefore replace that one foreground notification instead of adding new
	 * ones.
	 */
	private void showForegroundNotification(Notification notification) {
	    ++activeDownloads;
		startForeground(R.id.audio_download_notification, notification);
	}

    /**
     * Registers a map under a file name, or removes the entry when cacheMap is null; null or empty
     * names are ignored. ConcurrentHashMap does not accept null values, which is why null is
     * turned into a removal.
     */
    public static void registerCache(String file, AudioCacheMap cacheMap) {
		if (file != null && file.length() > 0) {
			if (caches == null) {
				caches = new ConcurrentHashMap<String, AudioCacheMap>();
			}
			if (caches != null) {
				if (cacheMap != null) {
					caches.put(file, cacheMap);
				} else {
					caches.remove(file);
				}
			}
		}
	}
	
	/**
	 * Returns null for an empty name, before any registration, or for an unknown name; callers
	 * treat null as not loaded.
	 */
	public static AudioCacheMap getCache(String file) {
		if (file != null && file.length() > 0) {
			if (caches != null) {
				return caches.get(file);
			}
		}
		return null;
	}

    /**
     * Stores a not-found flag in the service's private preferences under "notfound_" plus the
     * name, so "a" is stored as "notfound_a". apply writes it asynchronously. isMarkedNotFound
     * reads the same key, and mergeAndDelete skips flagged files.
     */
    private static void markNotFound(Context context, String file) {
		if (file != null && file.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null) {
			    SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + file, true);
        			editor.apply();
				}
			}
		}
	}

    /**
     * Starts the saver for one file, and only one save of the same name runs at a time. The map is
     * registered under the name first, because the intent carries only the file name. savingTime
     * is stamped at start, so any change made during the save stays newer than the savedTime it
     * will produce.
     */
    private void saveCache(String file, AudioCacheMap cacheMap) {
		if (file != null && file.length() > 0 && cacheMap != null && ! file.equals(savingFile)) {
			Intent intent = new Intent(this, AudioCacheSaver.class);
		    registerCache(file, cacheMap);
			intent.putExtra("com.mivorio.dev614087.app1003296.extra.FILENAME", file);
			savingFile = file;
			savingTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
		}
	}
	
	/**
	 * Starts the loader for a file unless that same file is already loading;
	 * AudioCacheLoaderReceiver handles the reply. Loading a queued file removes it from the queue,
	 * so it is not loaded a second time after a save.
	 */
	final void loadFile(String file) {
		if (file != null && file.length() > 0 && ! file.equals(loadingFile)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.mivorio.dev614087.app1003296.extra.FILENAME", file);
			loadingFile = file;
            startService(intent);
			if (file.equals(queuedFile)) {
				queuedFile = "";
			}
		}
	}
	
	/**
	 * Makes file's map current. With nothing registered, a fresh map is registered and a load is
	 * started; that load's LOADED reply comes back here with merge set. With a map registered, the
	 * callbacks move to it, and if merge is set and it is a different map, the previous map is
	 * merged into it. currentFile is updated in both cases.
	 */
	private void switchCache(String file, boolean merge) {
		AudioCacheMap newCache = getCache(file);
		if (newCache == null) {
			cache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
			cache.statusListener = statusListener;
			registerCache(file, cache);
			loadFile(file);
		} else {
			newCache.deleteCallback = deleteCallback;
			newCache.statusListener = statusListener;
			if (merge && cache != null && newCache != cache) {
			    newCache.merge(cache);
			}
			cache = newCache;
		}
		currentFile = file;
	}

    /**
     * Reads the flag written by markNotFound; returns false for an empty name or when no flag
     * exists.
     */
    private static boolean isMarkedNotFound(Context context, String file) {
		boolean result = false;
		if (file != null && file.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null) {
				result = prefs.getBoolean("notfound_" + file, false);
			}
		}
		return result;
	}
	
	/**
	 * Saves the current map only when a status change is newer than the last completed save.
	 */
	private void saveIfChanged() {
		if (hasUnsavedChanges()) {
			saveCache(currentFile, cache);
		}
	}
    
	/**
	 * Creates the notification channel, makes sure a map with the status listener is in place, and
	 * registers one receiver per helper service. Each receiver is registered only if it is not
	 * already present. Registering the saver and loader receivers also resets savingFile and
	 * loadingFile, so names left over from an earlier instance cannot block new saves or loads.
	 */
	@Override public void onCreate() {
		super.onCreate();
    	broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. This one is low importance, hidden on the
        // lock screen, with no badge, lights or vibration, and its id matches the id used by
        // getNotificationBuilder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
	        NotificationChannel channel = new NotificationChannel("audio_cache",
                getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
	        channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
	        channel.setShowBadge(false);
	        channel.enableLights(false);
	        channel.enableVibration(false);
	        notificationManager.createNotificationChannel(channel);
        }
		
		// A shared EMPTY map is replaced too, so the listener set below is attached to a map this
		// service owns.
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
		}
		cache.statusListener = statusListener;

		if (downloaderReceiver == null) {
			IntentFilter filter;
			// FileDownloader broadcasts; of these, DOWNLOADED, CANCELLED and ERROR each end a
			// pending download.
			filter = new IntentFilter("com.mivorio.dev614087.app1003296.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev614087.app1003296.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev614087.app1003296.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev614087.app1003296.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev614087.app1003296.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
	    	downloaderReceiver = new FileDownloaderReceiver();
	    	if (downloaderReceiver != null) {
	    		broadcastManager.registerReceiver(downloaderReceiver, filter);
	    	}
    	}
		if (saverReceiver == null) {
			IntentFilter filter;
			filter = new IntentFilter("com.mivorio.dev614087.app1003296.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.mivorio.dev614087.app1003296.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev614087.app1003296.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
	    	saverReceiver = new AudioCacheSaverReceiver();
	    	if (saverReceiver != null) {
	    		broadcastManager.registerReceiver(saverReceiver, filter); savingFile = "";
	    	}
    	}
		if (loaderReceiver == null) {
			IntentFilter filter;
			filter = new IntentFilter("com.mivorio.dev614087.app1003296.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.mivorio.dev614087.app1003296.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.mivorio.dev614087.app1003296.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev614087.app1003296.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
	    	loaderReceiver = new AudioCacheLoaderReceiver();
	    	if (loaderReceiver != null) {
	    		broadcastManager.registerReceiver(loaderReceiver, filter); loadingFile = "";
	    	}
    	}
        if (updaterReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.mivorio.dev614087.app1003296.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev614087.app1003296.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev614087.app1003296.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Unregisters every receiver, then saves owed changes and detaches the callbacks from the map.
     * The map can stay in the static registry after this instance is gone. Without detaching,
     * later status changes would still call into a destroyed service.
     */
    @Override public void onDestroy() {
        if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver); downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver); saverReceiver = null; savingFile = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver); loaderReceiver = null; loadingFile = "";
		}
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver); updaterReceiver = null;
        }
		saveIfChanged();
	    if (cache != null) {
			cache.statusListener = null; cache.deleteCallback = null;
	    }
	    // From here on, the CacheServiceApi getters return neutral defaults and the setters do
	    // nothing.
	    cache = null;
		super.onDestroy();
	}
	
    @Override public void onLowMemory() {
		super.onLowMemory();
	}
	
    /**
     * Dispatches start intents by action; START and SET_ITEM only ensure the service is running.
     * START_NOT_STICKY tells the system not to recreate the service with a null intent after
     * killing it.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (action.equals("com.mivorio.dev614087.app1003296.AudioCache.action.START")) {
		} else if (action.equals("com.mivorio.dev614087.app1003296.AudioCache.action.SAVE_CACHE")) {
			String file = intent.getStringExtra("com.mivorio.dev614087.app1003296.extra.FILENAME");
			// Example: a SAVE_CACHE intent with no name while currentFile is "a" saves "a". If
			// both are empty, saveCache ignores the request. With ONLY_IF_CHANGED set, the save
			// runs only when hasUnsavedChanges is true.
			if ((file == null || file.length() == 0) && currentFile != null && currentFile.length() > 0) {
				file = currentFile;
			}
			boolean ifChanged = intent.getBooleanExtra("com.mivorio.dev614087.app1003296.extra.ONLY_IF_CHANGED", false);
			if (!ifChanged || hasUnsavedChanges()) {
			    saveFile(file);
			}
		} else if (action.equals("com.mivorio.dev614087.app1003296.AudioCache.action.LOAD_CACHE")) {
			String file = intent.getStringExtra("com.mivorio.dev614087.app1003296.extra.FILENAME");
			if ((file == null || file.length() == 0) && currentFile != null && currentFile.length() > 0) {
				file = currentFile;
			}
			loadFile(file);
		} else if (action.equals("com.mivorio.dev614087.app1003296.AudioCache.action.SET_ITEM")) {
		} else if (action.equals("com.mivorio.dev614087.app1003296.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.mivorio.dev614087.app1003296.extra.FROM_URI");
	        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev614087.app1003296.extra.OVERWRITE", false);
	        boolean autoplay = intent.getBooleanExtra("com.mivorio.dev614087.app1003296.extra.AUTOPLAY", false);
	        PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev614087.app1003296.extra.AUTOPLAY_INTENT");
            startDownload(fromUri, overwrite, autoplay, autoplayIntent);
		} else if (action.equals("com.mivorio.dev614087.app1003296.AudioCache.action.DELETE")) {
			String fromUri = intent.getStringExtra("com.mivorio.dev614087.app1003296.extra.FROM_URI");
	        deleteCachedFile(fromUri);
		}
		return Service.START_NOT_STICKY;
	}

    @Override public void onTaskRemoved(Intent intent) {
    	super.onTaskRemoved(intent);
	}
	
    /**
     * Each bind returns a new ServiceBinder that wraps this instance.
     */
    @Override public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}
	
    /**
     * Returning true asks the system to call onRebind when clients bind again later.
     */
    @Override public boolean onUnbind(Intent intent) {
		return true;
	}
	
	private void persistCurrent() { // Register the current cache under the current file and save it
		registerCache(currentFile, cache);
		saveFile(currentFile);
	}
	
	/**
	 * True while some status change is newer than the start time of the last save that reported
	 * SAVED.
	 */
	private boolean hasUnsavedChanges() {
		return changedTime > savedTime;
	}
	
    private void saveFile(String filename) {
	    saveCache(filename, cache);
    }

	/**
	 * Announces a finished download with its source URI and target path. It is sent for downloads
	 * in the current map and also after the updater records a download in another file.
	 */
	final void broadcastDownloaded(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev614087.app1003296.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev614087.app1003296.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev614087.app1003296.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

	/**
	 * ArraySet ignores a duplicate add, so each URI appears once, while activeDownloads separately
	 * counts notifications shown.
	 */
	private void addPendingDownload(String key) {
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(key);
	}
	
	private void broadcastDownloading(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev614087.app1003296.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev614087.app1003296.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev614087.app1003296.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
	}
    
	/**
	 * These accessors return neutral defaults when cache is null, as it is after onDestroy: an
	 * empty item, false, or an empty path.
	 */
	@Override public final CacheItem getCacheItem(String fromUri) {
	    return cache != null ? cache.getItem(fromUri) : CacheItem.empty();
	}
	
	@Override public final boolean isItemDownloaded(String fromUri) {
	    return cache != null ? cache.isDownloaded(fromUri) : false;
	}

    @Override public final boolean isItemReady(String fromUri) {
	    return cache != null ? cache.isReady(fromUri) : false;
	}

	@Override public final String getItemPath(String fromUri) {
	    return cache != null ? cache.getPath(fromUri) : "";
	}

	@Override public final String getItemPartialPath(String fromUri) {
	    return cache != null ? cache.getPartialPath(fromUri) : "";
	}
	
	/**
	 * Setters are dropped silently when there is no map.
	 */
	@Override public final void setItemDownloaded(String fromUri, boolean downloaded) {
	    if (cache != null) {
	        cache.setDownloaded(fromUri, downloaded);
	    }
	}

    @Override public final void setItemState(String fromUri, CacheItem.CacheState itemState) {
	    if (cache != null) {
	        cache.setState(fromUri, itemState);
	    }
	}

	@Override public final void setItemProgressAndState(String fromUri, int progress, CacheItem.CacheState itemState) {
	    if (cache != null) {
	        cache.setProgressAndState(fromUri, progress, itemState);
	    }
	}
	
	@Override public final void setItemProgress(String fromUri, int progress) {
	    if (cache != null) {
	        cache.setProgress(fromUri, progress);
	    }
	}

	/**
	 * True only for a non-null key present in the set; a null set means no download is pending.
	 */
	final boolean isPendingDownload(String key) {
		return pendingDownloads != null && key != null && pendingDownloads.contains(key);
	}
	
	/**
	 * Plain download with no overwrite and no autoplay; see startDownload for what the return
	 * value means.
	 */
	@Override public final boolean download(String fromUri) {
	    return startDownload(fromUri, false, false, null);
	}

    public final String getCacheDirectory() {
        if (cache != null) {
            return cache.getDirectory();
        }
        return "";
    }

    /**
     * Joins the two strings without adding a separator, so the map's directory needs its trailing
     * separator for the result to name a file inside it. With no map, the result is the bare file
     * name.
     */
    public final String getFilePath(String fileName) {
        return getCacheDirectory() + fileName;
    }

    /**
     * Returns false when there is no map, no URI, no usable storage, or the item is not marked
     * downloaded. Otherwise it returns true, even when the path is empty and nothing happens. An
     * existing file is handed to a DeleteTask, whose callback updates the item and broadcasts the
     * outcome. A file already gone from disk just has its item reset to not downloaded and READY.
     */
    public final boolean deleteCachedFile(final String fromUri) {
        if (cache == null || fromUri == null || fromUri.length() <= 0 || ! CachePolicy.isStorageAvailable()
                || ! cache.isDownloaded(fromUri)) {
            return false;
        } else {
            final String path = cache.getPath(fromUri);
            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    // The callback updates this captured map rather than the field, so the map
                    // that owned the item is still the one updated if cache is switched or cleared
                    // first.
                    final AudioCacheMap itemCache = cache; // the service may be destroyed before the task ends
                    DeleteTask task = new DeleteTask(
                        new DeleteTask.Callback() {
                            @Override public void onDeleteResult(boolean result) {
                                if (result) {
                                    itemCache.setDownloaded(fromUri, false);
                                    itemCache.setState(fromUri, CacheItem.CacheState.READY);
                					broadcastDeleted(fromUri, path);
                				} else {
					                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
            				    }
                			}}
					);
                    task.execute(path);
                } else {
                    cache.setDownloaded(fromUri, false);
                    cache.setState(fromUri, CacheItem.CacheState.READY);
                }
            }
            return true;
        }
    }

	/**
	 * Acts only on items that are QUEUED or DOWNLOADING, by asking FileDownloader to cancel. The
	 * resulting CANCELLED broadcast does the state and counter bookkeeping. Any other state, a
	 * missing map or an empty URI does nothing.
	 */
	@Override public final void cancelDownload(String fromUri) {
		if (cache != null) {
			if (fromUri != null) {
				if (fromUri.length() > 0) {
					CacheItem.CacheState state = cache.getState(fromUri);
					if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
						Intent intent = new Intent("com.mivorio.dev614087.app1003296.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
        				intent.putExtra("com.mivorio.dev614087.app1003296.extra.FROM_URI", fromUri);
        				intent.putExtra("com.mivorio.dev614087.app1003296.extra.TIMESTAMP", System.currentTimeMillis());
				        intent.putExtra("com.mivorio.dev614087.app1003296.extra.AUDIO_CACHE_FILENAME", currentFile);
                        startService(intent);
					}
				}
			}
		}
	}
	
	/**
	 * Selecting the current file again does nothing, and an empty name is ignored. When a
	 * different file was current, it is first saved under its own name, and then the new file
	 * becomes current without a merge. When no file was current yet, switchCache is asked to merge
	 * the map used so far into the new file's registered map.
	 */
	@Override public final void selectFile(String filename) {
    	if (filename.length() > 0) {
    		if (cache != null) {
        		if (filename.equals(currentFile)) {
        			return;
        		}

                if (currentFile != null && currentFile.length() > 0) {
    		        persistCurrent();
    		        switchCache(filename, false);
    			} else {
    				switchCache(filename, true);
    			}
    		} else {
        		switchCache(filename, false);
    		}
    	}
	}
	
	/**
	 * Asks the loader to load another file with MERGE_AND_DELETE set; the LOADED reply then merges
	 * it into the current map and removes that file. Files flagged by markNotFound and the current
	 * file are skipped.
	 */
	@Override public final void mergeAndDelete(String filename) {
    	if (filename.length() > 0 && ! isMarkedNotFound(this, filename)) {
    		if (! filename.equals(currentFile)) {
    			Intent intent = new Intent(this, AudioCacheLoader.class);
    			intent.putExtra("com.mivorio.dev614087.app1003296.extra.FILENAME", filename);
	    		intent.putExtra("com.mivorio.dev614087.app1003296.extra.MERGE_AND_DELETE", true);
    			this.startService(intent);
    		}
    	}
	}

    final void broadcastLoaded(String file) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev614087.app1003296.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev614087.app1003296.extra.FILENAME", file);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev614087.app1003296.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev614087.app1003296.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error that carries an empty FILE extra and no message, unlike broadcastErrorMessage.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev614087.app1003296.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev614087.app1003296.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev614087.app1003296.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev614087.app1003296.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev614087.app1003296.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String fromUri, String message) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev614087.app1003296.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev614087.app1003296.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev614087.app1003296.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyCached(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev614087.app1003296.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev614087.app1003296.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev614087.app1003296.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }
    
	/**
	 * Built once and reused for every download notification. Callers change only the content text
	 * and progress before building, so the title, icon and ongoing flag stay fixed.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading)).setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true)
                .setOngoing(true).setShowWhen(false);
		}
		return notificationBuilder;
	}
	
    /**
     * Returns true when the download is already pending, already cached, or started now. Returns
     * false when there is no map, the URI is empty, or storage is unusable. A pending check comes
     * first, so a repeated request for the same URI neither restarts it nor shows another
     * notification.
     */
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPendingDownload(fromUri)) {
            return true;
        }
        if (cache == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        } else {
            // Without overwrite, an existing downloaded file short-circuits: the item goes READY,
            // ALREADY_IN_CACHE is broadcast, and the autoplay intent fires if one was given. A
            // cancelled PendingIntent is ignored. If the item is marked downloaded but its file is
            // missing, execution falls through and the file is downloaded again.
            if (! overwrite && cache.isDownloaded(fromUri)) {
                String path = cache.getPath(fromUri);
                if (new File(path).exists()) {
                    cache.setState(fromUri, CacheItem.CacheState.READY);
                    broadcastAlreadyCached(fromUri, path);
                    if (autoplay && autoplayIntent != null) {
                        try { autoplayIntent.send(); } catch (PendingIntent.CanceledException e) { }
                    }
                    return true;
                }
            }
            if (! CachePolicy.isStorageAvailable()) {
                return false;
            } else {
                // The item goes QUEUED before the downloader starts, so cancelDownload can already
                // act on it, and the new partial path is recorded on the item.
                cache.setState(fromUri, CacheItem.CacheState.QUEUED);
                File dir = new File(cache.getDirectory());
                dir.mkdirs();
                String partialPath = cache.createPartialPath(fromUri);
                cache.setPartialPath(fromUri, partialPath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.mivorio.dev614087.app1003296.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev614087.app1003296.extra.TO_PATH", cache.getPath(fromUri));
                // The downloader receives the final path, an audio accept header, text/html as an
                // unacceptable MIME type, a timestamp, and the current file name, so that its
                // replies can be matched to this map.
                intent.putExtra("com.mivorio.dev614087.app1003296.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.mivorio.dev614087.app1003296.extra.AUTOPLAY", autoplay);
                intent.putExtra("com.mivorio.dev614087.app1003296.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("com.mivorio.dev614087.app1003296.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.mivorio.dev614087.app1003296.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.mivorio.dev614087.app1003296.extra.OVERWRITE", overwrite);
                ArrayList<String> mimetypes = new ArrayList<>();
                mimetypes.add("text/html");
                intent.putStringArrayListExtra("com.mivorio.dev614087.app1003296.extra.UNACCEPTABLE_MIME_TYPES", mimetypes);
                // Content text is cleared so an earlier file name does not linger. The foreground
                // notification goes up before the downloader starts, and the key is then marked
                // pending.
                NotificationCompat.Builder builder = getNotificationBuilder();
                builder.setContentText("");
                showForegroundNotification(builder.build());
                this.startService(intent);
                addPendingDownload(fromUri);
                return true;
            }
        }
    }

	/**
	 * Turns FileDownloader broadcasts into map updates. A broadcast updates the current map only
	 * when its AUDIO_CACHE_FILENAME matches currentFile or the current map reports the URI as
	 * ready. Each download end that counts as pending removes the key and decrements
	 * activeDownloads; the last one saves owed changes and leaves the foreground.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
	    @Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String file = intent.getStringExtra("com.mivorio.dev614087.app1003296.extra.AUDIO_CACHE_FILENAME");
			// A missing file name counts as belonging to some other file.
			boolean isCurrentFile = (file != null && file.equals(AudioCacheService.this.currentFile));
			if ("com.mivorio.dev614087.app1003296.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev614087.app1003296.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
				    if (isCurrentFile || cache.isReady(fromUri)) {
				        String toPath = intent.getStringExtra("com.mivorio.dev614087.app1003296.extra.TO_PATH");
        				cache.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
						addPendingDownload(fromUri);
		        		broadcastDownloading(fromUri, toPath);
				    }
			    }
			}			
			if ("com.mivorio.dev614087.app1003296.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
			    String fromUri = intent.getStringExtra("com.mivorio.dev614087.app1003296.extra.FROM_URI");
			    if (fromUri != null && fromUri.length() > 0) {
    			    if (isCurrentFile || cache.isReady(fromUri)) {
    			        String toPath = intent.getStringExtra("com.mivorio.dev614087.app1003296.extra.TO_PATH");
						cache.setDownloaded(fromUri, true);
						cache.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
						if (intent.getBooleanExtra("com.mivorio.dev614087.app1003296.extra.AUTOPLAY", false)) {
						    PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev614087.app1003296.extra.AUTOPLAY_INTENT");
						    if (autoplayIntent != null) {
						        try {
						            autoplayIntent.send();
						        } catch (PendingIntent.CanceledException e) {
						        }
						    }
						}
						// pending is read before the key is removed just below; reading it
						// afterwards would see false for any download that is not in the current
						// file.
						final boolean pending = isCurrentFile || isPendingDownload(fromUri);
						if (pendingDownloads != null) {
				        	pendingDownloads.remove(fromUri);
    			            if (pendingDownloads.isEmpty()) {
    			                pendingDownloads = null;
    			            }
			            }
						broadcastDownloaded(fromUri, toPath);
						if (pending) {
						    --activeDownloads;
						    if (activeDownloads <= 0) {
						        activeDownloads = 0;
						        saveIfChanged();
			            		stopForeground(true);
			        		}
						}
    			    }
		        	// A download for another file is forwarded to the updater with all of the
		        	// original extras, including the autoplay data, plus the file name, key and
		        	// path. Its reply is handled by AudioCacheUpdaterReceiver. This also happens
		        	// when the block above updated the current map because the item was ready.
		        	if (! isCurrentFile) {
    		            String toPath = intent.getStringExtra("com.mivorio.dev614087.app1003296.extra.TO_PATH");
						// The download belongs to another cache file: let the updater record it there
						if (file != null && ! file.isEmpty() && fromUri != null && ! fromUri.isEmpty() && toPath != null && ! toPath.isEmpty()) {
    			            Intent updateIntent = new Intent("com.mivorio.dev614087.app1003296.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
            				if (intent != null) {
            				    updateIntent.putExtras(intent.getExtras());
            				}
    			            updateIntent.putExtra("com.mivorio.dev614087.app1003296.extra.AUDIO_CACHE_FILENAME", file);
    			            updateIntent.putExtra("com.mivorio.dev614087.app1003296.extra.KEY", fromUri);
    			            updateIntent.putExtra("com.mivorio.dev614087.app1003296.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
    			        }
		        	}
			    }
			}
			if ("com.mivorio.dev614087.app1003296.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev614087.app1003296.extra.FROM_URI");
			    if (fromUri != null && fromUri.length() > 0) {
    			    if (isCurrentFile || cache.isReady(fromUri)) {
	    			    long progress = intent.getLongExtra("com.mivorio.dev614087.app1003296.extra.PROGRESS_BYTES", 0);
    				    long total = intent.getLongExtra("com.mivorio.dev614087.app1003296.extra.TOTAL_BYTES", 0);
    				    String toPath = intent.getStringExtra("com.mivorio.dev614087.app1003296.extra.TO_PATH");
    				    if (toPath == null) {
    				        toPath = "";
    				    } else {
                            // Keeps only the last path segment. Example: "/data/cache/track.mp3"
                            // becomes "track.mp3". A backslash is tried only when there is no
                            // forward slash, and a name with neither is shown whole.
                            int slashIndex = toPath.lastIndexOf('/');
                            if (slashIndex < 0) {
                                slashIndex =  toPath.lastIndexOf('\\');
                            }
                            if (slashIndex >= 0) {
                                toPath = toPath.substring(slashIndex + 1);
                            }
    				    }
                        NotificationCompat.Builder builder = getNotificationBuilder();
                        builder.setContentText(toPath);
        		    	builder.setProgress((int)total, (int)progress, false);
	        		    Notification notification = builder.build();
        		    	// Re-posts under the id used by startForeground, so the foreground
        		    	// notification is updated in place.
        		    	notificationManager.notify(R.id.audio_download_notification, notification);
    			    }
			    }
			}
			if ("com.mivorio.dev614087.app1003296.FileDownloader.broadcast.CANCELLED".equals(action)) {
			    String fromUri = intent.getStringExtra("com.mivorio.dev614087.app1003296.extra.FROM_URI");
			    if (fromUri != null && fromUri.length() > 0) {
    			    if (isCurrentFile || cache.isReady(fromUri)) {
						cache.setState(fromUri, CacheItem.CacheState.CANCELLED);
				    }
						// The bookkeeping runs even when the state update above was skipped, as
						// long as the file is current or the key was pending.
						if (isCurrentFile || isPendingDownload(fromUri)) {
    			        	if (pendingDownloads != null) {
					        	pendingDownloads.remove(fromUri);
    			            	if (pendingDownloads.isEmpty()) {
    			                	pendingDownloads = null;
    			            	}
			            	}
						    --activeDownloads;
						    if (activeDownloads <= 0) {
						        activeDownloads = 0;
						        saveIfChanged();
			            		stopForeground(true);
			        		}
    			    	}
				}
			}
			if ("com.mivorio.dev614087.app1003296.FileDownloader.broadcast.ERROR".equals(action)) {
			    String fromUri = intent.getStringExtra("com.mivorio.dev614087.app1003296.extra.FROM_URI");
			    if (fromUri != null && fromUri.length() > 0) {
    			    // A message from the downloader is forwarded together with the URI; without
    			    // one, the generic error is sent.
    			    if (isCurrentFile || cache.isReady(fromUri)) {
						cache.setState(fromUri, CacheItem.CacheState.ERROR);
				    	String errorMsg = intent.getStringExtra("com.mivorio.dev614087.app1003296.extra.ERROR_MESSAGE");
					    if (errorMsg != null && errorMsg.length() > 0) {
    		                Intent errorIntent = new Intent();
    		                errorIntent.setAction("com.mivorio.dev614087.app1003296.AudioCache.broadcast.ERROR");
    		                errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    		                errorIntent.putExtra("com.mivorio.dev614087.app1003296.extra.ERROR_MESSAGE", errorMsg);
    		                errorIntent.putExtra("com.mivorio.dev614087.app1003296.extra.FILE", fromUri);
    		                broadcastManager.sendBroadcast(errorIntent);
    				    } else {
    		                broadcastError();
					    }
					}
    			    	if (isCurrentFile || isPendingDownload(fromUri)) {
    			        	if (pendingDownloads != null) {
					        	pendingDownloads.remove(fromUri);
    			            	if (pendingDownloads.isEmpty()) {
    			                	pendingDownloads = null;
    			            	}
			            	}
						    --activeDownloads;
						    if (activeDownloads <= 0) {
						        activeDownloads = 0;
						        saveIfChanged();
			            		stopForeground(true);
			        		}
    			    	}
				}
			}
		}
	}
    
	/**
	 * Matches saver replies against savingFile and ignores any other name. Only SAVED copies
	 * savingTime into savedTime, so a cancelled or failed save leaves the changes owed. Every
	 * matched reply clears savingFile and then loads the queued file, if one is waiting.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
	    @Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev614087.app1003296.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String file = intent.getStringExtra("com.mivorio.dev614087.app1003296.extra.FILENAME");
			    if (file != null && file.equals(savingFile)) {
			        savedTime = savingTime;
					Intent savedIntent = new Intent();
					savedIntent.setAction("com.mivorio.dev614087.app1003296.AudioCache.broadcast.SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.mivorio.dev614087.app1003296.extra.FILENAME", file);
					broadcastManager.sendBroadcast(savedIntent);
					savingFile = "";
					// Start loading the queued file, if any
					if (queuedFile != null && queuedFile.length() > 0) {
						loadFile(queuedFile);
						queuedFile = "";
					}
			    }			
			}
			if ("com.mivorio.dev614087.app1003296.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String file = intent.getStringExtra("com.mivorio.dev614087.app1003296.extra.FILENAME");
			    if (file != null && file.equals(savingFile)) {
					broadcastCancelled(file);
					savingFile = "";
					// Start loading the queued file, if any
					if (queuedFile != null && queuedFile.length() > 0) {
						loadFile(queuedFile);
						queuedFile = "";
					}
			    }			
			}
			if ("com.mivorio.dev614087.app1003296.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String file = intent.getStringExtra("com.mivorio.dev614087.app1003296.extra.FILENAME");
			    if (file != null && file.equals(savingFile)) {
					broadcastError();
					savingFile = "";
					// Start loading the queued file, if any
					if (queuedFile != null && queuedFile.length() > 0) {
						loadFile(queuedFile);
						queuedFile = "";
					}
			    }			
			}
		}
	}

	/**
	 * Handles loader replies. For an ordinary load, LOADED applies only if the file is still
	 * current, so a load overtaken by selecting another file changes nothing. Cancel, not-found
	 * and error replies act only on the file in loadingFile.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
	    @Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev614087.app1003296.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String file = intent.getStringExtra("com.mivorio.dev614087.app1003296.extra.FILENAME");
			    if (file != null && file.length() > 0) {
			        // Merge path: the map registered for the other file absorbs the current map,
			        // becomes current, and is registered under currentFile. The other file's
			        // stored copy is deleted, flagged as not found so mergeAndDelete will not ask
			        // for it again, and removed from the registry. If no map is registered under
			        // that name, nothing changes and LOADED is not broadcast.
			        if (intent.getBooleanExtra("com.mivorio.dev614087.app1003296.extra.MERGE_AND_DELETE", false)) {
				    	boolean merged = false;
					    if (file != null && file.length() > 0) {
						    if (! file.equals(currentFile)) {
								AudioCacheMap otherCache = getCache(file);
								if (otherCache != null) {
									otherCache.deleteCallback = deleteCallback;
									otherCache.statusListener = statusListener;
				    				if (otherCache != cache && cache != null) {
										otherCache.merge(cache);
				    				}
				    				cache = otherCache;
						            registerCache(currentFile, cache);
                                    // getFileStreamPath resolves the name inside the app's private
                                    // files directory; the deletion result is ignored.
                                    File cacheFile = getFileStreamPath(file);
                			        String path = cacheFile.getAbsolutePath();
									if (cacheFile.exists()) {
			    				    	DeleteTask task = new DeleteTask(
			    				    		new DeleteTask.Callback() {
			    				    			@Override public void onDeleteResult(boolean result) {
			    				    			}
			    				    		});
						                task.execute(path);
									}
		    					    markNotFound(AudioCacheService.this, file);
		    					    if (caches != null) {
		    					        caches.remove(file);
		    					    }
								    merged = true;
								}
					    	}
				    	}
				    	if (merged) {
			                // Bumping changedTime marks the merged map as unsaved, so the next
			                // saveIfChanged writes it.
			                changedTime = System.currentTimeMillis();
					    	broadcastLoaded(file);
						}
					 } else {
			            // switchCache with merge folds the map used while loading into the loaded
			            // map. changedTime is then bumped so the merged result is saved later.
			            if (file.equals(currentFile)) {
						    switchCache(file, true);
						    if (file.equals(queuedFile)) {
							    queuedFile = "";
						    }
						    changedTime = System.currentTimeMillis();
					    	broadcastLoaded(file);
						    loadingFile = "";
					    }
					}
				}
			}
			if ("com.mivorio.dev614087.app1003296.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String file = intent.getStringExtra("com.mivorio.dev614087.app1003296.extra.FILENAME");
				if (file != null && file.equals(loadingFile)) {
					broadcastCancelled(file);
					loadingFile = "";
				}
			}
			if ("com.mivorio.dev614087.app1003296.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String file = intent.getStringExtra("com.mivorio.dev614087.app1003296.extra.FILENAME");
			    // During a merge, a missing file is only flagged, so it is not requested again.
			    // For an ordinary load, only the file currently loading produces an error
			    // broadcast.
			    if (intent.getBooleanExtra("com.mivorio.dev614087.app1003296.extra.MERGE_AND_DELETE", false)) {
				    markNotFound(AudioCacheService.this, file);
                } else if (file != null && file.equals(loadingFile)) {
		            broadcastError();
					loadingFile = "";
				}
			}
			if ("com.mivorio.dev614087.app1003296.AudioCacheLoader.broadcast.ERROR".equals(action)) {
         		String file = intent.getStringExtra("com.mivorio.dev614087.app1003296.extra.FILENAME");
			    // Errors during a merge are dropped without a broadcast; only an ordinary load of
			    // the file in loadingFile reports one.
			    if (! intent.getBooleanExtra("com.mivorio.dev614087.app1003296.extra.MERGE_AND_DELETE", false)
			            && file != null && file.equals(loadingFile)) {
		            broadcastError();
					loadingFile = "";
				}
			}
		}
	}

  /**
   * Handles replies from the updater that records downloads in another cache file. SAVED fires any
   * autoplay intent and broadcasts DOWNLOADED. When the key was pending, SAVED also removes it and
   * decrements activeDownloads, saving and leaving the foreground after the last download.
   * CANCELLED and ERROR do only that bookkeeping and broadcast nothing.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev614087.app1003296.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
        String key = intent.getStringExtra("com.mivorio.dev614087.app1003296.extra.KEY");
        if (key != null && key.length() > 0) {
          String path = intent.getStringExtra("com.mivorio.dev614087.app1003296.extra.PATH");
    		  boolean autoplay = intent.getBooleanExtra("com.mivorio.dev614087.app1003296.extra.AUTOPLAY", false);
    		  if (autoplay) {
      		  PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev614087.app1003296.extra.AUTOPLAY_INTENT");
      		  if (autoplayIntent != null) {
      		    try {
                  autoplayIntent.send();
              } catch (PendingIntent.CanceledException e) {
              }
      		  }
    		  }
    		  boolean pending = isPendingDownload(key);
    		  if (pending) {
            	  if (pendingDownloads != null) {
            			  pendingDownloads.remove(key);
            			  if (pendingDownloads.isEmpty()) {
            				  pendingDownloads = null;
            			  }
        		  }
          		broadcastDownloaded(key, path);
        		  --activeDownloads;
        		  if (activeDownloads <= 0) {
        			  activeDownloads = 0;
        			  saveIfChanged();
            			stopForeground(true);
    	    		  }
    		  } else {
    			  broadcastDownloaded(key, path);
    		  }
       	}
    	} else if ("com.mivorio.dev614087.app1003296.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
        	String key = intent.getStringExtra("com.mivorio.dev614087.app1003296.extra.KEY");
        	if (key != null && key.length() > 0) {
        		boolean pending = isPendingDownload(key);
        		if (pending) {
            		if (pendingDownloads != null) {
            			pendingDownloads.remove(key);
            			if (pendingDownloads.isEmpty()) {
            				pendingDownloads = null;
            			}
            		}
            		--activeDownloads;
            		if (activeDownloads <= 0) {
            			activeDownloads = 0;
            			saveIfChanged();
            			stopForeground(true);
    	    		}
    			}
        	}
		    } else if ("com.mivorio.dev614087.app1003296.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
        	String key = intent.getStringExtra("com.mivorio.dev614087.app1003296.extra.KEY");
        	if (key != null && key.length() > 0) {
        		boolean pending = isPendingDownload(key);
        		if (pending) {
            		if (pendingDownloads != null) {
            			pendingDownloads.remove(key);
            			if (pendingDownloads.isEmpty()) {
            				pendingDownloads = null;
            			}
            		}
            		--activeDownloads;
            		if (activeDownloads <= 0) {
            			activeDownloads = 0;
            			saveIfChanged();
            			stopForeground(true);
    	    		}
    			}
        	}
		   }
    	}
	}
}
