/*
 * Keeps an in-memory AudioCacheMap of audio items tied to a named cache file. It starts
 * FileDownloader, AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater as separate services and
 * learns their outcomes from local broadcasts, which the four inner receivers turn into map
 * updates and AudioCache.broadcast.* replies. Clients either send action intents through
 * onStartCommand or bind and call the public methods directly. The receivers and methods share the
 * current map, the name of its file, the in-flight load and save names, a pending-download set
 * with its foreground counter, and a change time and a save time that decide whether a save is
 * due. A static registry of maps by file name outlives each instance.
 */
package com.mivorio.dev137436.app239225;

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

public class AudioCacheService extends Service implements AudioCacheApi {
	/**
	 * Start time of the last save the saver confirmed as SAVED; hasUnsavedChanges compares
	 * lastChangeTime against it.
	 */
	private long lastSaveTime;
	/**
	 * Updated by statusListener on every status change, and by the loader receiver after a load or
	 * a merge is applied.
	 */
	private long lastChangeTime;
	/**
	 * Recorded by startSaver and copied into lastSaveTime only when the matching SAVED broadcast
	 * arrives.
	 */
	private long saveStartTime;
	/**
	 * URIs whose download this instance started or saw as DOWNLOADING. The field is null whenever
	 * no URI is pending: each terminal broadcast removes its URI and drops the set once it is
	 * empty, so isPending checks for null first.
	 */
	private Set<String> pendingDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
	/**
	 * Each receiver field is null while unregistered; onCreate registers it once and onDestroy
	 * unregisters it and sets it back to null.
	 */
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Name of the cache file whose save is in flight. startSaver refuses a second save of the same
	 * name while it is set, and the saver receiver clears it on SAVED, CANCELLED or ERROR for that
	 * name.
	 */
	private String savingFilename;
	/**
	 * Name of the cache file being loaded. startLoader refuses a repeat load of the same name
	 * while it is set, and the loader receiver clears it when that load ends.
	 */
	private String loadingFilename;

	/**
	 * Static registry of maps keyed by cache file name, shared by every instance and kept after
	 * one is destroyed; registerCache creates it on first use as a ConcurrentHashMap.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Receives the result of deleting an evicted item's file and reports it as a DELETED broadcast
     * or as an ERROR with the unable_to_delete_file message.
     */
    private AudioCacheMap.EvictionListener evictionListener = new AudioCacheMap.EvictionListener() {
        @Override
        public void onDeleteResult(String key, String filePath, boolean success) {
            if (success)
                broadcastDeleted(key, filePath);
            else
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filePath));
        }
    };
	/**
	 * Map for currentFilename. switchCache and the merge path of the loader receiver can replace
	 * it, and onDestroy sets it to null, which is why every public accessor below checks it for
	 * null.
	 */
	private AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), evictionListener);
    /**
     * Optional extra callback; statusListener forwards each status change to it when it is
     * non-null.
     */
    private AudioCacheApi.StatusListener listener;
    /**
     * Assigned in onCreate; every broadcast this service sends or receives goes through it, so
     * they stay inside the app process.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Capacity passed to each AudioCacheMap this service creates.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Counts one more active download and puts the service in the foreground under the shared
     * download notification id. The receivers decrement the count on each terminal download
     * broadcast and call stopForeground once it falls to zero.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * A live instance saves directly, and only if it has changes. Without one, a SAVE_CACHE intent
     * with ONLY_IF_CHANGED starts the service. In a newly created instance both times are zero and
     * currentFilename is empty, so hasUnsavedChanges is false and no save starts.
     */
    static void saveCache(Context context, AudioCacheService service) {
		if (service != null) {
			service.saveIfChanged();
		}
		else {
			Intent intent = new Intent("com.mivorio.dev137436.app239225.AudioCache.action.SAVE_CACHE", null, context.getApplicationContext(), AudioCacheService.class);
			intent.putExtra("com.mivorio.dev137436.app239225.extra.ONLY_IF_CHANGED", true);
			context.startService(intent);
		}
	}

	/**
	 * A null or empty name is ignored. A null map removes the entry for that name, and a non-null
	 * map replaces whatever was registered under it.
	 */
	public static void registerCache(String fileName, AudioCacheMap map) {
		if (fileName != null && fileName.length() > 0) {
			if (cacheMaps == null) {
				cacheMaps = new ConcurrentHashMap<>();
			}
			if (cacheMaps != null) {
				if (map != null) {
					cacheMaps.put(fileName, map);
				}
				else {
					cacheMaps.remove(fileName);
				}
			}
		}
	}

	/**
	 * Stores a notfound_ flag for the file name in the service's private preferences; loadAndMerge
	 * reads it and skips that file from then on. apply writes the flag asynchronously.
	 */
	private static void markNotFound(Context context, String fileName) {
		if (fileName != null && fileName.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
		}
	}

    /**
     * Cache file backing the current map; it stays empty until setCurrentFile. It is also sent
     * with each download and cancel, so downloader broadcasts can be matched to this file.
     */
    private String currentFilename = "";
	/**
	 * Load to run once the in-flight save ends; the saver receiver starts it after SAVED,
	 * CANCELLED or ERROR, and startLoader clears it when it starts that same file.
	 */
	private String pendingFilename = "";

    /**
     * Foreground starts not yet matched by a terminal broadcast; each decrement clamps it at zero
     * so extra terminal broadcasts cannot drive it negative.
     */
    private int activeDownloads;

    @Override
	public IBinder onBind(Intent intent) {
		// The binder wraps this instance, so bound clients call its public methods directly
		// instead of sending intents.
		return new LocalBinder<>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();

        // Must be assigned before the receivers below, because they register through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // From Android O a notification channel must exist before the download notification is
        // posted on the audio_cache channel. It is created here with low importance, hidden on the
        // lock screen, and with no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A fresh map replaces a missing one or the shared EMPTY sentinel, so the instance never
        // works on EMPTY.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap(getDefaultCacheSize(), evictionListener);
		}
		// Attaching statusListener makes every status change in the map update lastChangeTime and
		// go out as a broadcast.
		cache.statusListener = statusListener;

        // Listens for the five FileDownloader outcomes: DOWNLOADED, DOWNLOADING, PROGRESS,
        // CANCELLED and ERROR.
        if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app239225.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev137436.app239225.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev137436.app239225.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev137436.app239225.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev137436.app239225.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				localBroadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app239225.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.mivorio.dev137436.app239225.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev137436.app239225.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				localBroadcastManager.registerReceiver(saverReceiver, filter);
				// Starting with an empty name means no stale name can block the first startSaver
				// call.
				savingFilename = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app239225.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.mivorio.dev137436.app239225.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.mivorio.dev137436.app239225.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev137436.app239225.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				localBroadcastManager.registerReceiver(loaderReceiver, filter);
				// Likewise, an empty loadingFilename lets the first startLoader call go through.
				loadingFilename = "";
			}
		}
        // Listens for the updater's results when a download is recorded in a cache file other than
        // the current one.
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app239225.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev137436.app239225.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev137436.app239225.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Dispatches on the action. START and SET_ITEM fall through and do nothing here, and
		// unknown actions are ignored.
		String action = intent.getAction();
		if (!action.equals("com.mivorio.dev137436.app239225.AudioCache.action.START")) {
			if (action.equals("com.mivorio.dev137436.app239225.AudioCache.action.SAVE_CACHE")) {
				String fileName = intent.getStringExtra("com.mivorio.dev137436.app239225.extra.FILENAME");
				// An empty or missing FILENAME falls back to the current file. If that is empty
				// too, the name stays empty and startSaver ignores it.
				if ((fileName == null || fileName.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
					fileName = currentFilename;
				}
				// The save runs unless ONLY_IF_CHANGED is set. With the flag, a change at time
				// 1000 after a confirmed save that started at 900 saves, while a change at 800
				// does not.
				if (!intent.getBooleanExtra("com.mivorio.dev137436.app239225.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
					saveFile(fileName);
				}
			}
			else if (action.equals("com.mivorio.dev137436.app239225.AudioCache.action.LOAD_CACHE")) {
				String fileName = intent.getStringExtra("com.mivorio.dev137436.app239225.extra.FILENAME");
				if ((fileName == null || fileName.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
					fileName = currentFilename;
				}
				// startLoader ignores an empty name and a name that is already loading.
				startLoader(fileName);
			}
			else if (!action.equals("com.mivorio.dev137436.app239225.AudioCache.action.SET_ITEM")) {
				if (action.equals("com.mivorio.dev137436.app239225.AudioCache.action.DOWNLOAD")) {
					// FROM_URI carries the URI to fetch, and the other extras map one-to-one onto
					// downloadFile's parameters.
					String uriStr = intent.getStringExtra("com.mivorio.dev137436.app239225.extra.FROM_URI");
					boolean overwrite = intent.getBooleanExtra("com.mivorio.dev137436.app239225.extra.OVERWRITE", false);
					boolean autoplay = intent.getBooleanExtra("com.mivorio.dev137436.app239225.extra.AUTOPLAY", false);
					PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev137436.app239225.extra.AUTOPLAY_INTENT");
					downloadFile(uriStr, overwrite, autoplay, autoplayIntent);
				}
				else if (action.equals("com.mivorio.dev137436.app239225.AudioCache.action.DELETE")) {
					// For DELETE the cache key is carried in FROM_URI.
					String key = intent.getStringExtra("com.mivorio.dev137436.app239225.extra.FROM_URI");
					deleteCachedFile(key);
				}
			}
		}
		// With START_NOT_STICKY the system does not recreate the service with a null intent after
		// killing it.
		return START_NOT_STICKY;
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind when a client binds again after all
		// clients have unbound.
		return true;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onDestroy() {
		// Receivers are unregistered first, so no loader, saver or downloader reply reaches the
		// instance while it tears down.
		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			// Clearing savingFilename before saveIfChanged keeps an earlier in-flight save of the
			// same file from blocking this final save, whose reply is no longer received.
			savingFilename = "";
		}
		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
		// startSaver registers the current map under currentFilename before starting the saver, so
		// the map remains reachable through cacheMaps.
		saveIfChanged();
		// Listeners are detached before the map is dropped, because the map and the other
		// registered maps stay reachable through the static registry after this instance is gone.
		if (cache != null) {
			cache.statusListener = null;
			cache.evictionListener = null;
		}
		if (cacheMaps != null) {
			for (AudioCacheMap map : cacheMaps.values()) {
				map.statusListener = null;
				map.evictionListener = null;
			}
		}
		// Dropping the map makes the public accessors return their defaults after destruction.
		cache = null;
		super.onDestroy();
	}

	/**
	 * Nothing is saved while currentFilename is empty, because startSaver rejects empty names.
	 */
	private void saveIfChanged() {
		if (hasUnsavedChanges()) {
			startSaver(currentFilename, cache);
		}
	}

	/**
	 * Both are System.currentTimeMillis values. A change at 1000 followed by a save started at 1200
	 * and then confirmed reads as saved, until the next status change sets a newer time.
	 */
	private boolean hasUnsavedChanges() {
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Builds one builder lazily and reuses it for the foreground start and every progress update.
	 * setOnlyAlertOnce keeps repeated notify calls from alerting again.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
	}

	private void saveFile(String fileName) {
		startSaver(fileName, cache);
	}

	/**
	 * A name equal to the current one does nothing, and an empty name is ignored. With no current
	 * file, switchCache runs with save true so the entries already in the map are kept under the
	 * new name. Otherwise the old map is registered and saved under the old name, and the new file
	 * is switched to without merging. The name must be non-null.
	 */
	public final void setCurrentFile(String audioCacheFilename) {
		if (audioCacheFilename.length() > 0) {
			if (cache != null) {
				if (audioCacheFilename.equals(currentFilename)) {
					return;
				}
				if (currentFilename == null || currentFilename.length() <= 0) {
					switchCache(audioCacheFilename, true);
					return;
				}
				registerCache(currentFilename, cache);
				saveFile(currentFilename);
			}
			// Also reached when cache is null; switchCache then builds or adopts a map for the new
			// name.
			switchCache(audioCacheFilename, false);
		}
	}

	/**
	 * Starts a MERGE_AND_DELETE load of another cache file unless that file is the current one or
	 * was flagged not found. The loader receiver does the merge when LOADED arrives.
	 */
	public final void loadAndMerge(String audioCacheFilename) {
		if (audioCacheFilename.length() > 0) {
			boolean skip = false;
			if (audioCacheFilename.length() > 0) {
				SharedPreferences preferences = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
				if (preferences != null) {
					skip = preferences.getBoolean("notfound_" + audioCacheFilename, false);
				}
			}
			if (!skip && !audioCacheFilename.equals(currentFilename)) {
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.mivorio.dev137436.app239225.extra.FILENAME", audioCacheFilename);
				intent.putExtra("com.mivorio.dev137436.app239225.extra.MERGE_AND_DELETE", true);
				startService(intent);
			}
		}
	}

	/**
	 * Returns null for a null or empty name, before any map is registered, or for an unknown name.
	 */
	public static AudioCacheMap getCache(String audioCacheFilename) {
		return audioCacheFilename != null && audioCacheFilename.length() > 0 && cacheMaps != null ? cacheMaps.get(audioCacheFilename) : null;
	}

	/**
	 * loadingFilename is set before the loader starts so that a second request for the same file
	 * is refused until the receiver clears it. A deferred load of the same file is dropped because
	 * this call already covers it.
	 */
	final void startLoader(String audioCacheFilename) {
		if (audioCacheFilename != null && audioCacheFilename.length() > 0 && !audioCacheFilename.equals(loadingFilename)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.mivorio.dev137436.app239225.extra.FILENAME", audioCacheFilename);
			loadingFilename = audioCacheFilename;
			startService(intent);
			if (audioCacheFilename.equals(pendingFilename)) {
				pendingFilename = "";
			}
		}
	}

	/**
	 * Tells clients the named cache file is now applied to the current map.
	 */
	final void broadcastLoaded(String audioCacheFilename) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev137436.app239225.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev137436.app239225.extra.FILENAME", audioCacheFilename);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String audioCacheFilename) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev137436.app239225.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev137436.app239225.extra.FILENAME", audioCacheFilename);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Carries an empty FILE extra rather than the file name or URI.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev137436.app239225.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev137436.app239225.extra.FILE", "");
		localBroadcastManager.sendBroadcast(intent);
	}

    private void startSaver(String audioCacheFilename, AudioCacheMap map) {
		// Refuses a null or empty name, a null map, or a file already being saved.
		if (audioCacheFilename != null && audioCacheFilename.length() > 0 && map != null && !audioCacheFilename.equals(savingFilename)) {
			Intent intent = new Intent(this, AudioCacheSaver.class);
			// The map is registered under the file name before the saver starts, so getCache
			// returns it under that name.
			registerCache(audioCacheFilename, map);
			intent.putExtra("com.mivorio.dev137436.app239225.extra.FILENAME", audioCacheFilename);
			savingFilename = audioCacheFilename;
			// Recorded before the start so that any change made afterward compares as newer than
			// the save.
			saveStartTime = System.currentTimeMillis();
			ContextCompat.startForegroundService(this, intent);
		}
	}

	/**
	 * Sends the message in ERROR_MESSAGE and the cache key in FROM_URI.
	 */
	final void broadcastErrorMessage(String key, String message) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev137436.app239225.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev137436.app239225.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.mivorio.dev137436.app239225.extra.FROM_URI", key);
		localBroadcastManager.sendBroadcast(intent);
	}

    /**
     * With no map registered yet, the current map (save true) or an empty one is registered, and a
     * load is started. The LOADED reply later calls this again with save true and then finds the
     * registered map.
     */
    private void switchCache(String audioCacheFilename, boolean save) {
        AudioCacheMap newCache = getCache(audioCacheFilename);
        if (newCache == null) {
            // With save false or no map, the new file starts from an empty map. With save true,
            // the current map and its entries are carried over to the new name.
            if (!save || cache == null) cache = new AudioCacheMap(getDefaultCacheSize(), evictionListener);
            cache.statusListener = statusListener;
            registerCache(audioCacheFilename, cache);
            // The registered map is the one the later LOADED reply finds when this method runs
            // again.
            startLoader(audioCacheFilename);
        }
        else {
            // Both listeners are attached so that changes in the adopted map reach this service.
            newCache.evictionListener = evictionListener;
            newCache.statusListener = statusListener;
            // mergeFrom is given the outgoing map only when keeping entries was requested and the
            // maps differ, so a map is never merged with itself.
            if (save && cache != null && newCache != cache) {
                newCache.mergeFrom(cache);
            }
            cache = newCache;
        }
        // Set at the end of both branches, after the map it names is in place.
        currentFilename = audioCacheFilename;
    }

	/**
	 * Applies loader replies. A MERGE_AND_DELETE load folds another file's map into the current
	 * one, while a plain load is applied only when it is for the current file.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev137436.app239225.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String audioCacheFilename = intent.getStringExtra("com.mivorio.dev137436.app239225.extra.FILENAME");
				if (audioCacheFilename != null && audioCacheFilename.length() > 0) {
					if (intent.getBooleanExtra("com.mivorio.dev137436.app239225.extra.MERGE_AND_DELETE", false)) {
						boolean found = false;
						// Merging the current file into itself is skipped and reports nothing.
						if (!audioCacheFilename.equals(currentFilename)) {
							AudioCacheMap newCache = getCache(audioCacheFilename);
							if (newCache != null) {
								if (newCache != null) {
									newCache.evictionListener = evictionListener;
									newCache.statusListener = statusListener;

									if (newCache != cache && cache != null) {
										// The previous current map goes to mergeFrom, and the
										// adopted map becomes the current one.
										newCache.mergeFrom(cache);
									}
									cache = newCache;
									// Re-registered under currentFilename so the current name
									// points at the adopted map.
									registerCache(currentFilename, cache);
								}

								// Once merged, the source file is deleted in the background,
								// flagged not found and removed from the registry so it is never
								// merged twice. The delete result is ignored.
								File file = AudioCacheService.this.getFileStreamPath(audioCacheFilename);
								String path = file.getAbsolutePath();
								if (file.exists()) {
									new DeleteFileTask(new DeleteFileTask.Callback() {
										@Override
										public void onResult(boolean success) {
											// the merged file's removal needs no follow-up
										}
									}).execute(path);
								}
								markNotFound(AudioCacheService.this, audioCacheFilename);
								if (cacheMaps != null) {
									cacheMaps.remove(audioCacheFilename);
								}
								found = true;
							}
						}
						// The merge counts as a change only when a registered map was found, so
						// the next saveIfChanged writes the merged result.
						if (found) {
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(audioCacheFilename);
						}
					}
					else if (audioCacheFilename.equals(currentFilename)) {
						// With save true, switchCache finds the map registered when the load began
						// and adopts it.
						switchCache(audioCacheFilename, true);
						if (audioCacheFilename.equals(pendingFilename)) {
							pendingFilename = "";
						}
						// A completed load counts as a change; lastSaveTime is untouched, so the
						// next saveIfChanged writes it back.
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(audioCacheFilename);
						loadingFilename = "";
					}
				}
			}
			else if ("com.mivorio.dev137436.app239225.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev137436.app239225.extra.FILENAME");
				// A cancel is reported only for the file currently loading; replies for other
				// names are ignored.
				if (filename != null && filename.equals(loadingFilename)) {
					broadcastCancelled(filename);
					loadingFilename = "";
				}
			}
			else if ("com.mivorio.dev137436.app239225.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev137436.app239225.extra.FILENAME");
				// A missing merge source is only flagged, so loadAndMerge stops asking for it. A
				// missing plain load is reported as an error.
				if (intent.getBooleanExtra("com.mivorio.dev137436.app239225.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, filename);
				}
				else {
					if (filename != null && filename.equals(loadingFilename)) {
						broadcastError();
						loadingFilename = "";
					}
				}
			}
			else if ("com.mivorio.dev137436.app239225.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev137436.app239225.extra.FILENAME");
				// Errors during a merge load are not reported; only the plain load in progress
				// gets an error broadcast.
				if (!intent.getBooleanExtra("com.mivorio.dev137436.app239225.extra.MERGE_AND_DELETE", false)) {
					if (filename != null && filename.equals(loadingFilename)) {
						broadcastError();
						loadingFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Each saver reply is matched against savingFilename, so replies for any other name are
	 * ignored.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev137436.app239225.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String audioCacheFilename = intent.getStringExtra("com.mivorio.dev137436.app239225.extra.FILENAME");
				if (audioCacheFilename != null && audioCacheFilename.equals(savingFilename)) {
					// lastSaveTime is updated only on a confirmed save, so a cancelled or failed
					// save leaves the changes marked as unsaved. It is the time the save started,
					// so a change made while the save was in flight stays unsaved.
					lastSaveTime = saveStartTime;
					Intent broadcast = new Intent();
					broadcast.setAction("com.mivorio.dev137436.app239225.AudioCache.broadcast.SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.mivorio.dev137436.app239225.extra.FILENAME", audioCacheFilename);
					localBroadcastManager.sendBroadcast(broadcast);
					savingFilename = "";
					// A deferred load starts after the save ends, whether the save succeeded, was
					// cancelled or failed.
					if (pendingFilename != null && pendingFilename.length() > 0) {
						startLoader(pendingFilename);
						pendingFilename = "";
					}
				}
			}
			else if ("com.mivorio.dev137436.app239225.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev137436.app239225.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					broadcastCancelled(filename);
					savingFilename = "";
					if (pendingFilename != null && pendingFilename.length() > 0) {
						startLoader(pendingFilename);
						pendingFilename = "";
					}
				}
			}
			else if ("com.mivorio.dev137436.app239225.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev137436.app239225.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					broadcastError();
					savingFilename = "";
					if (pendingFilename != null && pendingFilename.length() > 0) {
						startLoader(pendingFilename);
						pendingFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheUpdater replies for downloads that were recorded in a cache file other
	 * than the current one; the URI arrives in KEY.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app239225.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app239225.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.dev137436.app239225.extra.PATH");
                    // Autoplay fires before the bookkeeping. A cancelled PendingIntent is skipped
                    // without a report.
                    if (intent.getBooleanExtra("com.mivorio.dev137436.app239225.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev137436.app239225.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Only a URI this instance counts as pending is removed and lowers
                    // activeDownloads; any other URI is just reported as downloaded.
                    if (AudioCacheService.this.isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(fromUri, path);
                        activeDownloads--;
                        // The last active download ending triggers a save of pending changes and
                        // ends the foreground state together with its notification.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromUri, path);
                    }
                }
            }
            else if ("com.mivorio.dev137436.app239225.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app239225.extra.KEY");
                // A cancel or error for a URI that is not pending changes nothing.
                if (fromUri != null && fromUri.length() > 0 && AudioCacheService.this.isPending(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        AudioCacheService.this.saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else if ("com.mivorio.dev137436.app239225.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app239225.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 && AudioCacheService.this.isPending(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        AudioCacheService.this.saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

	/**
	 * isCurrentFile is true when the download was started for the current cache file. Replies for
	 * another file are still applied to the current map when it holds the URI.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
            boolean isCurrentFile = false;
            String filename = intent.getStringExtra("com.mivorio.dev137436.app239225.extra.AUDIO_CACHE_FILENAME");
            if (filename != null && filename.equals(currentFilename)) {
                isCurrentFile = true;
            }
			if ("com.mivorio.dev137436.app239225.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev137436.app239225.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					// For the current file the URI is recorded even if the map lacked it, and it
					// is marked pending so the terminal reply lowers the counter.
					if (isCurrentFile || cache.contains(fromUri)) {
						String path = intent.getStringExtra("com.mivorio.dev137436.app239225.extra.TO_PATH");
						cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
						markPending(fromUri);
						Intent broadcast = new Intent();
						broadcast.setAction("com.mivorio.dev137436.app239225.AudioCache.broadcast.DOWNLOADING");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.mivorio.dev137436.app239225.extra.FROM_URI", fromUri);
						broadcast.putExtra("com.mivorio.dev137436.app239225.extra.TO_PATH", path);
						localBroadcastManager.sendBroadcast(broadcast);
					}
				}
			}
			if ("com.mivorio.dev137436.app239225.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev137436.app239225.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrentFile || cache.contains(fromUri)) {
						String path = intent.getStringExtra("com.mivorio.dev137436.app239225.extra.TO_PATH");
						// The item is pinned before its status becomes DOWNLOADED.
						cache.setPinned(fromUri, true);
						cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
						if (intent.getBooleanExtra("com.mivorio.dev137436.app239225.extra.AUTOPLAY", false)) {
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev137436.app239225.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException e) {
								}
							}
						}
                        // Captured before the URI leaves pendingDownloads, because the removal
                        // would make isPending false.
                        boolean wasPending = isCurrentFile || AudioCacheService.this.isPending(fromUri);
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						broadcastDownloaded(fromUri, path);
						// The counter falls only for downloads this instance counted, so downloads
						// it did not start leave it alone.
						if (wasPending) {
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								AudioCacheService.this.saveIfChanged();
								stopForeground(true);
							}
						}
					}

                    // a download for another cache file is recorded in that file
                    if (!isCurrentFile) {
                        String path = intent.getStringExtra("com.mivorio.dev137436.app239225.extra.TO_PATH");
                        if (filename != null && filename.length() > 0 && path != null && path.length() > 0) {
                            Intent updaterIntent = new Intent("com.mivorio.dev137436.app239225.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All downloader extras are copied, AUTOPLAY and AUTOPLAY_INTENT
                                // included, and then the cache file name, KEY and PATH are added.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.mivorio.dev137436.app239225.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("com.mivorio.dev137436.app239225.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.mivorio.dev137436.app239225.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
				}
			}
			else if ("com.mivorio.dev137436.app239225.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev137436.app239225.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrentFile || cache.contains(fromUri)) {
						long progress = intent.getLongExtra("com.mivorio.dev137436.app239225.extra.PROGRESS_BYTES", 0);
						long total = intent.getLongExtra("com.mivorio.dev137436.app239225.extra.TOTAL_BYTES", 0);
						String toPath = intent.getStringExtra("com.mivorio.dev137436.app239225.extra.TO_PATH");
                        // The notification shows only the last path segment: a TO_PATH of
                        // a/b/c.mp3 shows c.mp3. A backslash is used as the separator only when
                        // the path has no slash.
                        String shownName = "";
                        if (toPath != null) {
                            shownName = toPath;
                            int p = shownName.lastIndexOf('/');
                            if (p < 0) {
                                p = shownName.lastIndexOf('\\');
                            }
                            if (p >= 0) {
                                shownName = shownName.substring(p + 1);
                            }
                        }
						Notification notification = getNotificationBuilder()
                                .setContentText(shownName)
								.setProgress((int)total, (int)progress, false)
								.build();
						// Progress updates reuse the foreground notification id and change its
						// content in place.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}
			else if ("com.mivorio.dev137436.app239225.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev137436.app239225.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrentFile || cache.contains(fromUri)) {
						// Status becomes CANCELLED before the broadcast, so listeners see the new
						// status first.
						cache.setStatus(fromUri, CacheItem.Status.CANCELLED);
						localBroadcastManager.sendBroadcast(new Intent("com.mivorio.dev137436.app239225.AudioCache.broadcast.CANCELLED")
								.addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.mivorio.dev137436.app239225.extra.FROM_URI", fromUri));
						// Counted downloads, or any download for the current file, release their
						// pending slot and lower the counter.
						if (isCurrentFile || AudioCacheService.this.isPending(fromUri)) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(fromUri);
								if (pendingDownloads.isEmpty())
									pendingDownloads = null;
							}
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								AudioCacheService.this.saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
			else if ("com.mivorio.dev137436.app239225.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev137436.app239225.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrentFile || cache.contains(fromUri)) {
						cache.setStatus(fromUri, CacheItem.Status.ERROR);
						String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app239225.extra.ERROR_MESSAGE");
						// A non-empty message goes out with the URI; otherwise the generic error
						// broadcast is sent.
						if (errorMessage != null && errorMessage.length() > 0) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev137436.app239225.AudioCache.broadcast.ERROR");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The message is sent in ERROR_MESSAGE and the URI in FROM_URI, as
							// broadcastErrorMessage does.
							broadcast.putExtra("com.mivorio.dev137436.app239225.extra.ERROR_MESSAGE", errorMessage).putExtra("com.mivorio.dev137436.app239225.extra.FROM_URI", fromUri);
							localBroadcastManager.sendBroadcast(broadcast);
						}
						else {
							AudioCacheService.this.broadcastError();
						}
						if (isCurrentFile || AudioCacheService.this.isPending(fromUri)) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(fromUri);
								if (pendingDownloads.isEmpty())
									pendingDownloads = null;
							}
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								AudioCacheService.this.saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

    /**
     * Attached to every map this service adopts. Each change bumps lastChangeTime, is broadcast
     * with the status name in STATUS and the key in FILE, and is forwarded to listener.
     */
    private AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener() {
        @Override
        public void onStatusChanged(String audioCacheKey, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev137436.app239225.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev137436.app239225.extra.STATUS", status.name());
            intent.putExtra("com.mivorio.dev137436.app239225.extra.FILE", audioCacheKey);
            localBroadcastManager.sendBroadcast(intent);
            if (listener != null) {
                listener.onStatusChanged(audioCacheKey, status);
            }
        }
    };

	/**
	 * Downloads without forcing an overwrite and without an autoplay PendingIntent.
	 */
	public final boolean downloadAndPlay(String uriStr, boolean autoplay) {
		return downloadFile(uriStr, false, autoplay, null);
	}

	/**
	 * Returns true when the URI is already pending, a download was started, or the file is already
	 * cached. Returns false when there is no cache, the URI is empty, or the device is offline.
	 * The foreground notification starts only when the downloader is started.
	 */
	public final boolean downloadFile(String uriStr, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		// Checked before the cache, so a URI already in flight returns true without starting a
		// second download.
		if (isPending(uriStr))
			return true;
		if (cache != null) {
			if (uriStr != null && uriStr.length() > 0) {
				// A download is needed when overwrite is set, the item is not ready, or its file
				// is missing from disk. For example, a ready item whose file was deleted is
				// fetched again.
				if (overwrite || !cache.isReady(uriStr) || !new File(cache.getFilePath(uriStr)).exists()) {
					// When offline, nothing changes and the method returns false.
					if (Connectivity.isOnline()) {
						// QUEUED is set before the downloader starts, so cancelDownload can
						// already cancel it.
						cache.setStatus(uriStr, CacheItem.Status.QUEUED);
						File dir = new File(cache.getDirectory());
						dir.mkdirs();
						String tempFilePath = cache.getTempPath(uriStr);
						// The temp path is recorded in the map before the download begins.
						cache.setTempPath(uriStr, tempFilePath);
						Intent intent = new Intent(this, FileDownloader.class);
						intent.putExtra("com.mivorio.dev137436.app239225.extra.FROM_URI", uriStr);
						intent.putExtra("com.mivorio.dev137436.app239225.extra.TO_PATH", cache.getFilePath(uriStr));
						intent.putExtra("com.mivorio.dev137436.app239225.extra.ACCEPT_HEADER", "audio/*");
						intent.putExtra("com.mivorio.dev137436.app239225.extra.AUTOPLAY", autoplay);
                        // Lets the downloader's replies say which cache file the download belongs
                        // to.
                        intent.putExtra("com.mivorio.dev137436.app239225.extra.AUDIO_CACHE_FILENAME", currentFilename);
						intent.putExtra("com.mivorio.dev137436.app239225.extra.TIMESTAMP", System.currentTimeMillis());
						if (autoplayIntent != null) {
							intent.putExtra("com.mivorio.dev137436.app239225.extra.AUTOPLAY_INTENT", autoplayIntent);
						}
						// The overwrite decision is already made above, so the downloader always
						// overwrites (a partial file left by a cancel or error included).
						intent.putExtra("com.mivorio.dev137436.app239225.extra.OVERWRITE", true);
						ArrayList<String> mimeTypes = new ArrayList<>();
						mimeTypes.add("text/html");
						// A response of type text/html is rejected as unacceptable.
						intent.putStringArrayListExtra("com.mivorio.dev137436.app239225.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
						// The foreground start and counter increment come first, and the URI is
						// marked pending after the downloader is started.
						startForegroundNotification(getNotificationBuilder().setContentText("").build());
						startService(intent);
						markPending(uriStr);
						return true;
					}
				} else {
					// An already cached file is marked READY and reported as ALREADY_IN_CACHE
					// without any download.
					cache.setStatus(uriStr, CacheItem.Status.READY);
					broadcastAlreadyInCache(uriStr, cache.getFilePath(uriStr));
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * These setters forward to the current map and do nothing once the map is gone.
	 */
	public final void setProgressAndStatus(String audioCacheKey, int progress, CacheItem.Status status) {
		if (cache != null) {
			cache.setProgressAndStatus(audioCacheKey, progress, status);
		}
	}

	public final void setStatus(String audioCacheKey, CacheItem.Status status) {
		if (cache != null) {
			cache.setStatus(audioCacheKey, status);
		}
	}

	public final void setPinned(String audioCacheKey, boolean pinned) {
		if (cache != null) {
			cache.setPinned(audioCacheKey, pinned);
		}
	}

	/** Sets the item's downloaded flag, which is the map's pinned flag. */
	public final void setDownloaded(String audioCacheKey, boolean downloaded) {
		if (cache != null) {
			cache.setPinned(audioCacheKey, downloaded);
		}
	}

	@Override
	public final int getProgress(String key) {
		// Returns -1 when there is no map.
		return cache != null ? cache.getProgress(key) : -1;
	}

	public final void setProgress(String audioCacheKey, int progress) {
		if (cache != null) {
			cache.setProgress(audioCacheKey, progress);
		}
	}

	@Override
	public final CacheItem.Status getStatus(String key) {
		// Returns NONE when there is no map.
		return cache != null ? cache.getStatus(key) : CacheItem.Status.NONE;
	}

	/**
	 * Acts only while online and only on a ready item. It returns true for a ready item even when
	 * its path is empty and nothing is deleted.
	 */
	public final boolean deleteCachedFile(final String audioCacheKey) {
		if (cache != null && audioCacheKey != null && audioCacheKey.length() > 0 && Connectivity.isOnline()) {
			if (cache.isReady(audioCacheKey)) {
				final String path = cache.getFilePath(audioCacheKey);
				if (path != null && path.length() > 0) {
					// An existing file is deleted in the background; the item is unpinned and
					// reset to READY only after a successful delete.
					if (new File(path).exists()) {
						// The callback may run after onDestroy has dropped cache, so it keeps this map.
						final AudioCacheMap map = cache;
						DeleteFileTask deleteTask = new DeleteFileTask(new DeleteFileTask.Callback() {
							@Override
							public void onResult(boolean success) {
								if (success) {
									map.setPinned(audioCacheKey, false);
									map.setStatus(audioCacheKey, CacheItem.Status.READY);
									broadcastDeleted(audioCacheKey, path);
								}
                                else
									AudioCacheService.this.broadcastErrorMessage(audioCacheKey, getString(R.string.unable_to_delete_file, path));
							}
						});
						deleteTask.execute(path);
					}
					else {
						// A file already missing is treated as deleted: the item is unpinned and
						// set to READY, but no DELETED broadcast is sent.
						cache.setPinned(audioCacheKey, false);
						cache.setStatus(audioCacheKey, CacheItem.Status.READY);
					}
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Every DELETED broadcast, from a client delete or an eviction, carries the key in FROM_URI
	 * and the file path in TO_PATH.
	 */
	final void broadcastDeleted(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev137436.app239225.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev137436.app239225.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev137436.app239225.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sent for downloads applied to the current map and for those the updater recorded in another
	 * file.
	 */
	final void broadcastDownloaded(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev137436.app239225.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev137436.app239225.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev137436.app239225.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Reports a request that needed no download, with the existing file path.
	 */
	private void broadcastAlreadyInCache(String fromUri, String filePath) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev137436.app239225.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev137436.app239225.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev137436.app239225.extra.TO_PATH", filePath);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * The set is created on first use, and adding a URI that is already pending has no effect.
	 */
	private void markPending(String fromUri) {
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(fromUri);
	}

    public final CacheItem getItem(String uriStr) {
        // Without a map an empty CacheItem is returned, never null.
        return cache != null ? cache.getItem(uriStr) : CacheItem.empty();
    }

    public final boolean contains(String uriStr) {
        return cache != null && cache.contains(uriStr);
    }

    public final boolean isReady(String uriStr) {
        return cache != null && cache.isReady(uriStr);
    }

    /**
     * These path accessors return an empty string when there is no map.
     */
    public final String getFilePath(String uriStr) {
        return cache != null ? cache.getFilePath(uriStr) : "";
    }

    public final String getCacheKey(String uriStr) {
        return cache != null ? cache.getCacheKey(uriStr) : "";
    }

    public final String getCacheDirectory() {
        return cache != null ? cache.getDirectory() : "";
    }

    /** Path in the cache directory of a CacheItem's fileName. */
    public final String getCachedFilePath(String fileName) {
        // With an empty directory the result is / followed by the name.
        return getCacheDirectory() + "/" + fileName;
    }

	final boolean isPending(String fromUri) {
		// A null URI or a null set reads as not pending.
		return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
	}

	/**
	 * Asks the downloader to cancel only while the item is QUEUED or DOWNLOADING. Nothing local
	 * changes here; the later CANCELLED broadcast updates the status and the counter.
	 */
	public final void cancelDownload(String uriStr) {
		if (cache != null) {
			if (uriStr != null && uriStr.length() > 0) {
				CacheItem.Status status = cache.getStatus(uriStr);
				if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
					Intent intent = new Intent("com.mivorio.dev137436.app239225.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
					intent.putExtra("com.mivorio.dev137436.app239225.extra.FROM_URI", uriStr);
					intent.putExtra("com.mivorio.dev137436.app239225.extra.TIMESTAMP", System.currentTimeMillis());
                    intent.putExtra("com.mivorio.dev137436.app239225.extra.AUDIO_CACHE_FILENAME", currentFilename);
					startService(intent);
				}
			}
		}
	}
}
