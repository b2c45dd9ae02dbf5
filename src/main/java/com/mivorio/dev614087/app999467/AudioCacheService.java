/*
 * Keeps a cache of downloaded audio files, keyed by source URI, in an AudioCacheMap that belongs
 * to a named cache file. Clients drive it through start intents or a bound binder. Downloads,
 * cache-file loads, saves and updates of non-current cache files run in separate services
 * (FileDownloader, AudioCacheLoader, AudioCacheSaver, AudioCacheUpdater), whose local broadcasts
 * come back through four inner receivers that update item states and rebroadcast AudioCache
 * events. A static registry maps cache file names to maps, so maps outlive one service instance,
 * while change and save timestamps decide when the current map is written back. A counter of
 * outstanding downloads keeps the service in the foreground with a progress notification until
 * they finish.
 */
package com.mivorio.dev614087.app999467;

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

import com.mivorio.dev614087.app999467.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Public setters and queries below forward to the current map and return an empty string, false or
 * CacheItem.empty(), or do nothing, when there is no map, as after onDestroy.
 */
public class AudioCacheService extends Service implements AudioCacheListener {
	/**
	 * Used for every broadcast this service sends and for registering its receivers; it is
	 * assigned in onCreate, so nothing may broadcast before that.
	 */
	LocalBroadcastManager localBroadcast;

	/**
	 * Name of the cache file whose load is in flight, or empty when none; loadCache refuses to
	 * start a second load of the same name.
	 */
	private String loadingFile;
	/**
	 * Name of the cache file whose save is in flight, or empty when none; startSave skips a name
	 * equal to it, and the saver receiver only acts on results for this name.
	 */
	private String savingFile;
	/**
	 * Cache file to load once the running save ends; each saver result (saved, cancelled or error)
	 * loads it and empties it, and loadCache or a LOADED result for it also empties it.
	 */
	private String queuedFile = "";
	/**
	 * Name of the cache file that currentCache belongs to; empty until setCacheFile runs, and the
	 * fallback name for SAVE_CACHE and LOAD_CACHE.
	 */
	private String currentFile = "";
	/**
	 * Change and save times in milliseconds compared by hasUnsavedChanges; both start at zero, so
	 * nothing counts as unsaved before the first change.
	 */
	private long lastChangeTime;
	private long lastSaveTime;
	// number of startForeground calls still waiting for their download to finish
	private int foregroundCount;

	private NotificationManager notificationManager;
	/**
	 * Created once by getNotificationBuilder and reused, so progress updates change the same
	 * notification's text and bar.
	 */
	private NotificationCompat.Builder notificationBuilder;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * URIs whose downloads were started or reported as running and have not yet ended; set back to
	 * null when it becomes empty, so isPending checks for null first.
	 */
	private Set<String> pendingDownloads;
	private StatusListener externalListener;

	/**
	 * Registry of cache file name to map, shared by all instances because it is static; created on
	 * the first registerCache as a ConcurrentHashMap, which allows concurrent reads and writes.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	/**
	 * Reports the outcome of a deletion done by a map: success broadcasts DELETED, failure
	 * broadcasts an error naming the path. It must stay declared before currentCache, because
	 * field initializers run in textual order and currentCache passes it to its constructor.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
		public final void onDelete(String key, String path, boolean success) {
			if (success) {
				AudioCacheService.this.broadcastDeleted(key, path);
			} else {
				AudioCacheService.this.broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	/**
	 * Starts as an empty map of capacity 1024; its status listener is attached later in onCreate,
	 * since statusListener is declared below and is still null here.
	 */
	private AudioCacheMap currentCache = new AudioCacheMap(1024, this.deleteListener);

	/**
	 * Runs on each item state change in the current map: marks the cache changed so it becomes due
	 * for saving, broadcasts STATUS_CHANGE with the state's enum name and the item key, and
	 * forwards to externalListener when one is set.
	 */
	private StatusListener statusListener = new StatusListener() {
		@Override
		public final void onStatusChanged(String key, CacheState cacheState) {
			AudioCacheService.this.markChanged();
			Intent intent = new Intent();
			intent.setAction("com.mivorio.dev614087.app999467.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory("android.intent.category.DEFAULT");
			intent.putExtra("com.mivorio.dev614087.app999467.extra.STATUS", cacheState.name());
			intent.putExtra("com.mivorio.dev614087.app999467.extra.FILE", key);
			AudioCacheService.this.localBroadcast.sendBroadcast(intent);
			if (AudioCacheService.this.externalListener != null) {
				AudioCacheService.this.externalListener.onStatusChanged(key, cacheState);
			}
		}
	};

	/**
	 * Returns the capacity used by every map this class creates; the constructions repeat the
	 * literal 1024, so both must change together.
	 */
	static int getCacheCapacity() {
		return 1024;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Hands each binding client a new ServiceBinder built around this instance.
		return new ServiceBinder<>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.localBroadcast = LocalBroadcastManager.getInstance(this);
		// Looks the manager up by the literal "notification", the value of
		// Context.NOTIFICATION_SERVICE.
		notificationManager = (NotificationManager) getSystemService("notification");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Channels exist from API 26 on. IMPORTANCE_LOW plays no sound.
			// The id must match the one used in getNotificationBuilder.
			NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}
		// Replaces a missing map or the NO_CACHE placeholder, then attaches statusListener in
		// either case so state changes are tracked from here on.
		if (this.currentCache == null || this.currentCache == AudioCacheMap.NO_CACHE) {
			this.currentCache = new AudioCacheMap(1024, this.deleteListener);
		}
		this.currentCache.statusListener = this.statusListener;
		// Each receiver is registered only while its field is null, which keeps a receiver from
		// being registered twice; onDestroy unregisters each one and nulls the field.
		if (this.downloaderReceiver == null) {
			android.content.IntentFilter intentFilter = new android.content.IntentFilter("com.mivorio.dev614087.app999467.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev614087.app999467.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.mivorio.dev614087.app999467.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.mivorio.dev614087.app999467.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev614087.app999467.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			this.downloaderReceiver = new FileDownloaderReceiver();
			if (this.downloaderReceiver != null) {
				this.localBroadcast.registerReceiver(this.downloaderReceiver, intentFilter);
			}
		}
		if (this.saverReceiver == null) {
			android.content.IntentFilter intentFilter = new android.content.IntentFilter("com.mivorio.dev614087.app999467.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.mivorio.dev614087.app999467.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev614087.app999467.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			this.saverReceiver = new AudioCacheSaverReceiver();
			if (this.saverReceiver != null) {
				this.localBroadcast.registerReceiver(this.saverReceiver, intentFilter);
				// A freshly registered saver receiver means no save result is awaited yet, so the
				// in-flight name is cleared.
				this.savingFile = "";
			}
		}
		if (this.loaderReceiver == null) {
			android.content.IntentFilter intentFilter = new android.content.IntentFilter("com.mivorio.dev614087.app999467.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.mivorio.dev614087.app999467.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction("com.mivorio.dev614087.app999467.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev614087.app999467.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			this.loaderReceiver = new AudioCacheLoaderReceiver();
			if (this.loaderReceiver != null) {
				this.localBroadcast.registerReceiver(this.loaderReceiver, intentFilter);
				// Likewise no load result is awaited yet, so loadingFile starts empty.
				this.loadingFile = "";
			}
		}
		if (this.updaterReceiver == null) {
			// Updater results carry the key and path of a download recorded into a cache file that
			// was not current when the download ended.
			android.content.IntentFilter intentFilter = new android.content.IntentFilter("com.mivorio.dev614087.app999467.AudioCacheUpdater.broadcast.SAVED");
			intentFilter.addAction("com.mivorio.dev614087.app999467.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev614087.app999467.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			this.updaterReceiver = new AudioCacheUpdaterReceiver();
			if (this.updaterReceiver != null) {
				this.localBroadcast.registerReceiver(this.updaterReceiver, intentFilter);
			}
		}
	}

	@Override
	public void onTaskRemoved(Intent intent) {
		super.onTaskRemoved(intent);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onDestroy() {
		// Receivers are unregistered before the final save, so that save's result broadcast is not
		// handled by this instance.
		if (this.downloaderReceiver != null) {
			this.localBroadcast.unregisterReceiver(this.downloaderReceiver);
			this.downloaderReceiver = null;
		}
		if (this.saverReceiver != null) {
			this.localBroadcast.unregisterReceiver(this.saverReceiver);
			this.saverReceiver = null;
			// Clearing savingFile here means the startSave guard cannot block the final save
			// below.
			this.savingFile = "";
		}
		if (this.loaderReceiver != null) {
			this.localBroadcast.unregisterReceiver(this.loaderReceiver);
			this.loaderReceiver = null;
			this.loadingFile = "";
		}
		if (this.updaterReceiver != null) {
			this.localBroadcast.unregisterReceiver(this.updaterReceiver);
			this.updaterReceiver = null;
		}
		// Writes back the current map if it changed since the last confirmed save; it must run
		// before currentCache is nulled, since startSave needs the map.
		saveIfChanged();
		if (this.currentCache != null) {
			// Detaching both listeners stops the map, which may stay in the static registry, from
			// calling back into this destroyed instance.
			this.currentCache.statusListener = null;
			this.currentCache.deleteListener = null;
		}
		this.currentCache = null;
		super.onDestroy();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind rather than onBind when a client binds
		// again.
		return true;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		// Every action returns START_NOT_STICKY, so the system does not restart the killed
		// service to redeliver the intent.
		if (action.equals("com.mivorio.dev614087.app999467.AudioCache.action.START")) {
			return START_NOT_STICKY;
		}
		// SAVE_CACHE falls back to currentFile when no name is given; with ONLY_IF_CHANGED set, it
		// saves only while hasUnsavedChanges is true. Example: no FILENAME extra and currentFile
		// "a" gives saveCache("a").
		if (action.equals("com.mivorio.dev614087.app999467.AudioCache.action.SAVE_CACHE")) {
			String fileName = intent.getStringExtra("com.mivorio.dev614087.app999467.extra.FILENAME");
			if ((fileName == null || fileName.length() == 0) && this.currentFile != null && this.currentFile.length() > 0) {
				fileName = this.currentFile;
			}
			if (!intent.getBooleanExtra("com.mivorio.dev614087.app999467.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
				saveCache(fileName);
			}
			return START_NOT_STICKY;
		}
		// LOAD_CACHE uses the same fallback; loadCache then ignores an empty name or one already
		// loading.
		if (action.equals("com.mivorio.dev614087.app999467.AudioCache.action.LOAD_CACHE")) {
			String fileName = intent.getStringExtra("com.mivorio.dev614087.app999467.extra.FILENAME");
			if ((fileName == null || fileName.length() == 0) && this.currentFile != null && this.currentFile.length() > 0) {
				fileName = this.currentFile;
			}
			loadCache(fileName);
			return START_NOT_STICKY;
		}
		// START and SET_ITEM do no work here beyond keeping the service started.
		if (action.equals("com.mivorio.dev614087.app999467.AudioCache.action.SET_ITEM")) {
			return START_NOT_STICKY;
		}
		if (action.equals("com.mivorio.dev614087.app999467.AudioCache.action.DOWNLOAD")) {
			// The result of download is dropped, so a refused download (no map, empty URI, storage
			// not writable) leaves no trace here.
			download(intent.getStringExtra("com.mivorio.dev614087.app999467.extra.FROM_URI"), intent.getBooleanExtra("com.mivorio.dev614087.app999467.extra.OVERWRITE", false), intent.getBooleanExtra("com.mivorio.dev614087.app999467.extra.AUTOPLAY", false), intent.getParcelableExtra("com.mivorio.dev614087.app999467.extra.AUTOPLAY_INTENT"));
			return START_NOT_STICKY;
		} else if (!action.equals("com.mivorio.dev614087.app999467.AudioCache.action.DELETE")) {
			return START_NOT_STICKY;
		} else {
			deleteCachedFile(intent.getStringExtra("com.mivorio.dev614087.app999467.extra.FROM_URI"));
			return START_NOT_STICKY;
		}
	}

	/**
	 * Every call raises the count, and startForeground reuses one notification id, so repeated
	 * calls replace the notification; each decrementForeground call undoes one.
	 */
	private void showForeground(Notification notification) {
		this.foregroundCount++;
		startForeground(R.id.audio_download_notification, notification);
	}

	private void markChanged() {
		this.lastChangeTime = System.currentTimeMillis();
	}

	private void markSaved() {
		this.lastSaveTime = System.currentTimeMillis();
	}

	/**
	 * True when the last change is later than the last confirmed save. Example: change at 1000 ms
	 * and save confirmed at 1500 ms gives false; a change at 1600 ms makes it true again.
	 */
	private boolean hasUnsavedChanges() {
		return this.lastChangeTime > this.lastSaveTime;
	}

	/**
	 * Builds an ongoing, alert-once builder on the audio_cache channel on first use; callers set
	 * text and progress on this shared builder before building.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (this.notificationBuilder == null) {
			this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache").setContentTitle(getString(R.string.status_downloading)).setCategory("service").setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
		}
		return this.notificationBuilder;
	}

	/**
	 * Created on first use; adding a URI twice keeps one entry, since it is a set.
	 */
	private void addPendingDownload(String uri) {
		if (this.pendingDownloads == null) {
			this.pendingDownloads = new ArraySet<>();
		}
		this.pendingDownloads.add(uri);
	}

	/**
	 * Nulls the set once its last URI is removed; removing an unknown URI, or calling with no set,
	 * does nothing.
	 */
	private void removePending(String uri) {
		if (this.pendingDownloads != null) {
			this.pendingDownloads.remove(uri);
			if (this.pendingDownloads.isEmpty()) {
				this.pendingDownloads = null;
			}
		}
	}

	/**
	 * Releases one foreground hold; at zero, clamped so extra calls never go negative, it saves a
	 * changed cache and stops the foreground state, removing the notification. Example: two
	 * downloads give a count of 2; the first to end leaves 1 and the notification stays, the
	 * second brings 0, a save and the stop.
	 */
	private void decrementForeground() {
		this.foregroundCount--;
		if (this.foregroundCount <= 0) {
			this.foregroundCount = 0;
			saveIfChanged();
			stopForeground(true);
		}
	}

	/**
	 * Registers the current map under its file, then saves it, so setCacheFile writes the old file
	 * out before switching away.
	 */
	private void saveCurrent() {
		registerCache(this.currentFile, this.currentCache);
		saveCache(this.currentFile);
	}

	/**
	 * Saves only while hasUnsavedChanges is true; the target is currentFile, so startSave skips it
	 * while no file is set.
	 */
	private void saveIfChanged() {
		if (hasUnsavedChanges()) {
			System.currentTimeMillis();
			startSave(this.currentFile, this.currentCache);
		}
	}

	private void saveCache(String fileName) {
		startSave(fileName, this.currentCache);
	}

	/**
	 * Does nothing for an empty name, a null map, or a name whose save is already running.
	 * Otherwise the map is put in the static registry under that name before the saver starts, and
	 * savingFile blocks duplicate saves until a result arrives.
	 * ContextCompat.startForegroundService uses startForegroundService from API 26 on.
	 */
	private void startSave(String fileName, AudioCacheMap map) {
		if (fileName != null && fileName.length() > 0 && map != null && !fileName.equals(this.savingFile)) {
			Intent intent = new Intent(this, AudioCacheSaver.class);
			registerCache(fileName, map);
			intent.putExtra("com.mivorio.dev614087.app999467.extra.FILENAME", fileName);
			this.savingFile = fileName;
			ContextCompat.startForegroundService(this, intent);
		}
	}

	// makes the map registered for the file current; when merging, the entries of the previous map are taken over
	private void switchFile(String fileName, boolean merge) {
		// With no registered map, a fresh empty map becomes current and a load starts; when LOADED
		// arrives for this file, the receiver calls switchFile again with merge. A registered map
		// is adopted after its listeners point here, and with merge the old current map's entries
		// are merged into it first.
		AudioCacheMap map = getRegisteredCache(fileName);
		if (map == null) {
			this.currentCache = new AudioCacheMap(1024, this.deleteListener);
			this.currentCache.statusListener = this.statusListener;
			registerCache(fileName, this.currentCache);
			loadCache(fileName);
		} else {
			map.deleteListener = this.deleteListener;
			map.statusListener = this.statusListener;
			if (merge && this.currentCache != null && map != this.currentCache) {
				map.mergeFrom(this.currentCache);
			}
			this.currentCache = map;
		}
		this.currentFile = fileName;
	}

	// merges a loaded cache file into the current cache, then deletes the file and flags it so it is not merged again
	private boolean mergeAndRemove(String fileName) {
		// Acts only on a non-empty name other than currentFile that has a registered map, and
		// returns false otherwise, so the receiver sends no LOADED.
		if (fileName != null && fileName.length() > 0 && !fileName.equals(this.currentFile)) {
			AudioCacheMap map = getRegisteredCache(fileName);
			if (map != null) {
				if (map != null) {
					map.deleteListener = this.deleteListener;
					map.statusListener = this.statusListener;
					// The current entries are merged into the loaded map, which then becomes
					// current and is registered under currentFile, not under the merged file's
					// name.
					if (map != this.currentCache && this.currentCache != null) {
						map.mergeFrom(this.currentCache);
					}
					this.currentCache = map;
					registerCache(this.currentFile, this.currentCache);
				}
				// The merged file's copy in app-private storage is deleted in the background, and
				// the result is ignored.
				File fileStreamPath = getFileStreamPath(fileName);
				String absolutePath = fileStreamPath.getAbsolutePath();
				if (fileStreamPath.exists()) {
					new FileDeleteTask(new FileDeleteTask.Listener() {
						@Override
						public final void onFinished(boolean success) {
							// the result of deleting the merged file is not needed
						}
					}).execute(absolutePath);
				}
				// Flagging the name makes mergeCache skip it from now on, and its registry entry
				// is dropped, so each file is merged once.
				markNotFound(this, fileName);
				if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
					cacheMaps.remove(fileName);
				}
				return true;
			}
		}
		return false;
	}

	private void startUpdater(String cacheFile, String key, String path, Intent source) {
		// All three values must be non-empty; otherwise nothing is started.
		if (cacheFile != null && !cacheFile.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty()) {
			Intent intent = new Intent("com.mivorio.dev614087.app999467.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
			if (source != null) {
				// The downloader's extras are copied first, so the three puts below overwrite any
				// entries with the same keys.
				intent.putExtras(source.getExtras());
			}
			intent.putExtra("com.mivorio.dev614087.app999467.extra.AUDIO_CACHE_FILENAME", cacheFile);
			intent.putExtra("com.mivorio.dev614087.app999467.extra.KEY", key);
			intent.putExtra("com.mivorio.dev614087.app999467.extra.PATH", path);
			ContextCompat.startForegroundService(this, intent);
		}
	}

	/**
	 * Returns the part after the last slash, or after the last backslash when there is no slash.
	 * Example: "/cache/x.mp3" has its last slash at index 6, so substring(7) gives "x.mp3"; a name
	 * with neither separator comes back unchanged, and null gives an empty string.
	 */
	static String getFileNameFromPath(String path) {
		if (path == null) {
			return "";
		}
		int separatorIndex = path.lastIndexOf('/');
		if (separatorIndex < 0) {
			separatorIndex = path.lastIndexOf('\\');
		}
		if (separatorIndex >= 0) {
			separatorIndex++;
			path = path.substring(separatorIndex);
		}
		return path;
	}

	/**
	 * Null or empty names are ignored; a null map removes the name's entry instead of storing it.
	 */
	public static void registerCache(String fileName, AudioCacheMap map) {
		if (fileName != null && fileName.length() > 0) {
			if (cacheMaps == null) {
				cacheMaps = new ConcurrentHashMap<>();
			}
			if (cacheMaps != null) {
				if (map != null) {
					cacheMaps.put(fileName, map);
					return;
				}
				cacheMaps.remove(fileName);
			}
		}
	}

	/**
	 * Returns null for an empty name, before any registration, or when the name is not registered.
	 */
	public static AudioCacheMap getRegisteredCache(String fileName) {
		return fileName != null && fileName.length() > 0 && cacheMaps != null ? cacheMaps.get(fileName) : null;
	}

	/**
	 * Stores a per-file boolean under "notfound_" plus the name in private preferences; apply
	 * writes it asynchronously. Nothing in this class clears the flag.
	 */
	private static void markNotFound(Context context, String fileName) {
		if (fileName != null && fileName.length() > 0) {
			SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (sharedPreferences != null) {
				SharedPreferences.Editor editor = sharedPreferences.edit();
				if (editor != null) {
					editor.putBoolean("notfound_".concat(String.valueOf(fileName)), true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Reads the flag set by markNotFound; false for an empty name or a name never flagged.
	 */
	private static boolean isNotFound(Context context, String fileName) {
		boolean notFound = false;
		if (fileName != null && fileName.length() > 0) {
			SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (sharedPreferences != null) {
				notFound = sharedPreferences.getBoolean("notfound_".concat(String.valueOf(fileName)), false);
			}
		}
		return notFound;
	}

	final boolean isPending(String uri) {
		return this.pendingDownloads != null && uri != null && this.pendingDownloads.contains(uri);
	}

	/**
	 * Starts the loader unless the name is empty or already loading, records it in loadingFile,
	 * and removes it from queuedFile, since its load is now under way.
	 */
	final void loadCache(String fileName) {
		if (fileName != null && fileName.length() > 0 && !fileName.equals(this.loadingFile)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.mivorio.dev614087.app999467.extra.FILENAME", fileName);
			this.loadingFile = fileName;
			startService(intent);
			if (fileName.equals(this.queuedFile)) {
				this.queuedFile = "";
			}
		}
	}

	public final void setProgress(String uri, int progress) {
		if (this.currentCache != null) {
			this.currentCache.setProgress(uri, progress);
		}
	}

	public final void setProgress(String uri, int progress, CacheState cacheState) {
		if (this.currentCache != null) {
			this.currentCache.setProgress(uri, progress, cacheState);
		}
	}

	public final void setState(String uri, CacheState cacheState) {
		if (this.currentCache != null) {
			this.currentCache.setState(uri, cacheState);
		}
	}

	public final void setCached(String uri, boolean cached) {
		if (this.currentCache != null) {
			this.currentCache.setCached(uri, cached);
		}
	}

	/**
	 * Returns true when the URI is already pending, already cached with an existing file (state
	 * READY plus an ALREADY_IN_CACHE broadcast), or a new download was started. Returns false when
	 * there is no map, the URI is empty, or storage is not writable. With overwrite true, the
	 * cache check is skipped and the file is fetched again.
	 */
	public final boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		if (isPending(uri)) {
			return true;
		}
		if (this.currentCache != null && uri != null && uri.length() > 0) {
			if (!overwrite && this.currentCache.isCached(uri)) {
				String path = this.currentCache.getPath(uri);
				if (new File(path).exists()) {
					this.currentCache.setState(uri, CacheState.READY);
					broadcastAlreadyInCache(uri, path);
					return true;
				}
			}
			if (StorageUtils.isWritable()) {
				// Takes one foreground hold per started download; the matching release comes from
				// a downloader or updater result.
				showForeground(getNotificationBuilder().setContentText("").build());
				this.currentCache.setState(uri, CacheState.QUEUED);
				// The cache directory is created before a path inside it is made, and the
				// downloader gets the path as stored on the item.
				new File(this.currentCache.getDirectory()).mkdirs();
				String path = this.currentCache.createPath(uri);
				this.currentCache.setPath(uri, path);
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.mivorio.dev614087.app999467.extra.FROM_URI", uri);
				intent.putExtra("com.mivorio.dev614087.app999467.extra.TO_PATH", this.currentCache.getPath(uri));
				intent.putExtra("com.mivorio.dev614087.app999467.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.mivorio.dev614087.app999467.extra.AUTOPLAY", autoplay);
				// The cache file name travels with the download, so the receiver can tell whether
				// it still belongs to currentFile when it ends.
				intent.putExtra("com.mivorio.dev614087.app999467.extra.AUDIO_CACHE_FILENAME", this.currentFile);
				intent.putExtra("com.mivorio.dev614087.app999467.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent != null) {
					intent.putExtra("com.mivorio.dev614087.app999467.extra.AUTOPLAY_INTENT", autoplayIntent);
				}
				intent.putExtra("com.mivorio.dev614087.app999467.extra.OVERWRITE", false);
				ArrayList<String> unacceptable = new ArrayList<>();
				unacceptable.add("text/html");
				intent.putStringArrayListExtra("com.mivorio.dev614087.app999467.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
				startService(intent);
				// Marked pending after the start, so a repeat call for the same URI returns early
				// at the top.
				addPendingDownload(uri);
				return true;
			}
		}
		return false;
	}

	public final boolean download(String uri) {
		return download(uri, false, false, null);
	}

	public final String getCacheDirectory() {
		if (this.currentCache != null) {
			return this.currentCache.getDirectory();
		}
		return "";
	}

	public final void mergeCache(String fileName) {
		// Skips the current file and any file flagged by an earlier merge; the loader is asked to
		// merge and delete, and loadingFile is left untouched, so normal load tracking is
		// unaffected.
		if (fileName.length() > 0 && !isNotFound(this, fileName) && !fileName.equals(this.currentFile)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.mivorio.dev614087.app999467.extra.FILENAME", fileName);
			intent.putExtra("com.mivorio.dev614087.app999467.extra.MERGE_AND_DELETE", true);
			startService(intent);
		}
	}

	public final void setCacheFile(String fileName) {
		// Same name: nothing. No file yet: the entries gathered so far are merged into the new
		// file's map. Otherwise the current file is saved first and the switch does not merge.
		// With no current map the switch runs directly.
		if (fileName.length() > 0) {
			if (this.currentCache != null) {
				if (fileName.equals(this.currentFile)) {
					return;
				}
				if (this.currentFile == null || this.currentFile.length() <= 0) {
					switchFile(fileName, true);
					return;
				}
				saveCurrent();
			}
			switchFile(fileName, false);
		}
	}

	public final void cancelDownload(String uri) {
		// Only queued or downloading items get a cancel request; the state becomes CANCELLED when
		// the downloader's CANCELLED broadcast comes back.
		if (this.currentCache != null && uri != null && uri.length() > 0) {
			CacheState cacheState = this.currentCache.getState(uri);
			if (cacheState == CacheState.QUEUED || cacheState == CacheState.DOWNLOADING) {
				Intent intent = new Intent("com.mivorio.dev614087.app999467.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.mivorio.dev614087.app999467.extra.FROM_URI", uri);
				intent.putExtra("com.mivorio.dev614087.app999467.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.mivorio.dev614087.app999467.extra.AUDIO_CACHE_FILENAME", this.currentFile);
				startService(intent);
			}
		}
	}

	public final boolean deleteCachedFile(final String uri) {
		// Returns true as soon as a cached item is found with storage writable, before the
		// background delete ends; an empty path still returns true with nothing changed. A file
		// already missing is marked uncached at once, without a broadcast.
		if (this.currentCache != null && uri != null && uri.length() > 0 && StorageUtils.isWritable() && this.currentCache.isCached(uri)) {
			final String path = this.currentCache.getPath(uri);
			if (path != null && path.length() > 0) {
				if (new File(path).exists()) {
					new FileDeleteTask(new FileDeleteTask.Listener() {
						@Override
						public final void onFinished(boolean success) {
							if (success) {
								// Runs after the background delete; marks the item uncached and
								// READY so it can be fetched again, then broadcasts DELETED.
								AudioCacheService.this.currentCache.setCached(uri, false);
								AudioCacheService.this.currentCache.setState(uri, CacheState.READY);
								AudioCacheService.this.broadcastDeleted(uri, path);
								return;
							}
							AudioCacheService.this.broadcastErrorMessage(uri, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
						}
					}).execute(path);
				} else {
					this.currentCache.setCached(uri, false);
					this.currentCache.setState(uri, CacheState.READY);
				}
			}
			return true;
		}
		return false;
	}

	public final CacheItem getItem(String uri) {
		if (this.currentCache != null) {
			return this.currentCache.getItem(uri);
		}
		return CacheItem.empty();
	}

	public final boolean contains(String uri) {
		if (this.currentCache != null) {
			return this.currentCache.contains(uri);
		}
		return false;
	}

	public final boolean isCached(String uri) {
		if (this.currentCache != null) {
			return this.currentCache.isCached(uri);
		}
		return false;
	}

	public final String getPath(String uri) {
		if (this.currentCache != null) {
			return this.currentCache.getPath(uri);
		}
		return "";
	}

	public final String getFileName(String uri) {
		if (this.currentCache != null) {
			return this.currentCache.getFileName(uri);
		}
		return "";
	}

	private void broadcastAlreadyInCache(String uri, String path) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev614087.app999467.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.mivorio.dev614087.app999467.extra.FROM_URI", uri);
		intent.putExtra("com.mivorio.dev614087.app999467.extra.TO_PATH", path);
		this.localBroadcast.sendBroadcast(intent);
	}

	final void broadcastDownloaded(String uri, String path) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev614087.app999467.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.mivorio.dev614087.app999467.extra.FROM_URI", uri);
		intent.putExtra("com.mivorio.dev614087.app999467.extra.TO_PATH", path);
		this.localBroadcast.sendBroadcast(intent);
	}

	final void broadcastDeleted(String uri, String path) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev614087.app999467.AudioCache.broadcast.DELETED");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.mivorio.dev614087.app999467.extra.FROM_URI", uri);
		intent.putExtra("com.mivorio.dev614087.app999467.extra.TO_PATH", path);
		this.localBroadcast.sendBroadcast(intent);
	}

	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev614087.app999467.AudioCache.broadcast.ERROR");
		intent.addCategory("android.intent.category.DEFAULT");
		// Sends an ERROR with no message and an empty FILE extra, for failures not tied to one
		// item.
		intent.putExtra("com.mivorio.dev614087.app999467.extra.FILE", "");
		this.localBroadcast.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(String uri, String message) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev614087.app999467.AudioCache.broadcast.ERROR");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.mivorio.dev614087.app999467.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.mivorio.dev614087.app999467.extra.FILE", uri);
		this.localBroadcast.sendBroadcast(intent);
	}

	final void broadcastLoaded(String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev614087.app999467.AudioCache.broadcast.LOADED");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.mivorio.dev614087.app999467.extra.FILENAME", fileName);
		this.localBroadcast.sendBroadcast(intent);
	}

	final void broadcastCancelled(String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev614087.app999467.AudioCache.broadcast.CANCELLED");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.mivorio.dev614087.app999467.extra.FILENAME", fileName);
		this.localBroadcast.sendBroadcast(intent);
	}

	/**
	 * Handles loader results. Plain loads count only for the current file or the name in
	 * loadingFile, while merge-and-delete loads are told apart by the flag on the intent.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String fileName;
			if ("com.mivorio.dev614087.app999467.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				fileName = intent.getStringExtra("com.mivorio.dev614087.app999467.extra.FILENAME");
				if (fileName != null && fileName.length() > 0) {
					// A merge result broadcasts LOADED only when mergeAndRemove found the map;
					// loadingFile stays as is because mergeCache never set it.
					if (intent.getBooleanExtra("com.mivorio.dev614087.app999467.extra.MERGE_AND_DELETE", false)) {
						if (AudioCacheService.this.mergeAndRemove(fileName)) {
							AudioCacheService.this.markChanged();
							AudioCacheService.this.broadcastLoaded(fileName);
							return;
						}
						return;
					} else if (fileName.equals(AudioCacheService.this.currentFile)) {
						AudioCacheService.this.switchFile(fileName, true);
						if (fileName.equals(AudioCacheService.this.queuedFile)) {
							AudioCacheService.this.queuedFile = "";
						}
						AudioCacheService.this.markChanged();
						AudioCacheService.this.broadcastLoaded(fileName);
						AudioCacheService.this.loadingFile = "";
						return;
					} else {
						// The file is no longer current: its map stays registered for a later
						// switch, and its load is no longer waited for.
						if (fileName.equals(AudioCacheService.this.loadingFile)) {
							AudioCacheService.this.loadingFile = "";
						}
						return;
					}
				}
				return;
			}
			if ("com.mivorio.dev614087.app999467.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				fileName = intent.getStringExtra("com.mivorio.dev614087.app999467.extra.FILENAME");
				// Results for a name other than loadingFile are stale and dropped.
				if (fileName != null && fileName.equals(AudioCacheService.this.loadingFile)) {
					AudioCacheService.this.broadcastCancelled(fileName);
					AudioCacheService.this.loadingFile = "";
				}
			} else if ("com.mivorio.dev614087.app999467.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				fileName = intent.getStringExtra("com.mivorio.dev614087.app999467.extra.FILENAME");
				// A merge source that does not exist is flagged, so mergeCache stops asking for
				// it.
				if (intent.getBooleanExtra("com.mivorio.dev614087.app999467.extra.MERGE_AND_DELETE", false)) {
					AudioCacheService.markNotFound(AudioCacheService.this, fileName);
					return;
				} else if (fileName != null && fileName.equals(AudioCacheService.this.loadingFile)) {
					AudioCacheService.this.broadcastError();
					AudioCacheService.this.loadingFile = "";
					return;
				} else {
					return;
				}
			} else if (!"com.mivorio.dev614087.app999467.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				return;
			} else {
				fileName = intent.getStringExtra("com.mivorio.dev614087.app999467.extra.FILENAME");
				// Errors from merge loads are ignored; for a plain load of loadingFile, a generic
				// ERROR is broadcast and the wait ends.
				if (!intent.getBooleanExtra("com.mivorio.dev614087.app999467.extra.MERGE_AND_DELETE", false)) {
					if (fileName != null && fileName.equals(AudioCacheService.this.loadingFile)) {
						AudioCacheService.this.broadcastError();
						AudioCacheService.this.loadingFile = "";
						return;
					}
					return;
				}
			}
		}
	}

	/**
	 * Handles saver results for savingFile only. Each result ends the wait and starts any queued
	 * load; only SAVED records the save time, so after a cancel or error the cache stays unsaved
	 * and a later saveIfChanged tries again.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String fileName;
			if ("com.mivorio.dev614087.app999467.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				fileName = intent.getStringExtra("com.mivorio.dev614087.app999467.extra.FILENAME");
				if (fileName != null && fileName.equals(AudioCacheService.this.savingFile)) {
					AudioCacheService.this.markSaved();
					Intent savedIntent = new Intent();
					savedIntent.setAction("com.mivorio.dev614087.app999467.AudioCache.broadcast.SAVED");
					savedIntent.addCategory("android.intent.category.DEFAULT");
					savedIntent.putExtra("com.mivorio.dev614087.app999467.extra.FILENAME", fileName);
					AudioCacheService.this.localBroadcast.sendBroadcast(savedIntent);
					AudioCacheService.this.savingFile = "";
					if (AudioCacheService.this.queuedFile != null && AudioCacheService.this.queuedFile.length() > 0) {
						AudioCacheService.this.loadCache(AudioCacheService.this.queuedFile);
						AudioCacheService.this.queuedFile = "";
					}
					return;
				}
				return;
			}
			if ("com.mivorio.dev614087.app999467.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				fileName = intent.getStringExtra("com.mivorio.dev614087.app999467.extra.FILENAME");
				if (fileName != null && fileName.equals(AudioCacheService.this.savingFile)) {
					AudioCacheService.this.broadcastCancelled(fileName);
					AudioCacheService.this.savingFile = "";
					if (AudioCacheService.this.queuedFile != null && AudioCacheService.this.queuedFile.length() > 0) {
						AudioCacheService.this.loadCache(AudioCacheService.this.queuedFile);
						AudioCacheService.this.queuedFile = "";
					}
					return;
				}
				return;
			} else if (!"com.mivorio.dev614087.app999467.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				return;
			} else {
				fileName = intent.getStringExtra("com.mivorio.dev614087.app999467.extra.FILENAME");
				if (fileName != null && fileName.equals(AudioCacheService.this.savingFile)) {
					AudioCacheService.this.broadcastError();
					AudioCacheService.this.savingFile = "";
					if (AudioCacheService.this.queuedFile != null && AudioCacheService.this.queuedFile.length() > 0) {
						AudioCacheService.this.loadCache(AudioCacheService.this.queuedFile);
						AudioCacheService.this.queuedFile = "";
					}
					return;
				}
				return;
			}
		}
	}

	/**
	 * Handles results of recording a finished download into a cache file that was not current:
	 * success sends the autoplay intent if asked, and a URI still pending here releases its
	 * foreground hold.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String key;
			if ("com.mivorio.dev614087.app999467.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				key = intent.getStringExtra("com.mivorio.dev614087.app999467.extra.KEY");
				if (key != null && key.length() > 0) {
					String path = intent.getStringExtra("com.mivorio.dev614087.app999467.extra.PATH");
					if (intent.getBooleanExtra("com.mivorio.dev614087.app999467.extra.AUTOPLAY", false)) {
						PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev614087.app999467.extra.AUTOPLAY_INTENT");
						if (pendingIntent != null) {
							try {
								// A cancelled PendingIntent is ignored, and the DOWNLOADED
								// broadcast still goes out.
								pendingIntent.send();
							} catch (PendingIntent.CanceledException e) {
							}
						}
					}
					if (AudioCacheService.this.isPending(key)) {
						AudioCacheService.this.removePending(key);
						AudioCacheService.this.broadcastDownloaded(key, path);
						AudioCacheService.this.decrementForeground();
						return;
					}
					AudioCacheService.this.broadcastDownloaded(key, path);
					return;
				}
				return;
			}
			if ("com.mivorio.dev614087.app999467.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				key = intent.getStringExtra("com.mivorio.dev614087.app999467.extra.KEY");
				if (key != null && key.length() > 0 && AudioCacheService.this.isPending(key)) {
					AudioCacheService.this.removePending(key);
					AudioCacheService.this.decrementForeground();
				}
			} else if ("com.mivorio.dev614087.app999467.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				key = intent.getStringExtra("com.mivorio.dev614087.app999467.extra.KEY");
				if (key != null && key.length() > 0 && AudioCacheService.this.isPending(key)) {
					AudioCacheService.this.removePending(key);
					AudioCacheService.this.decrementForeground();
				}
			}
		}
	}

	/**
	 * Handles downloader broadcasts. A result updates the current map when its cache file is
	 * current or the map already holds the URI.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String cacheFile = intent.getStringExtra("com.mivorio.dev614087.app999467.extra.AUDIO_CACHE_FILENAME");
			// the download belongs to the cache file that is currently in use
			boolean isCurrent = cacheFile != null && cacheFile.equals(AudioCacheService.this.currentFile);
			String fromUri;
			long progressBytes;
			String toPath;
			String errorMessage;
			if ("com.mivorio.dev614087.app999467.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				fromUri = intent.getStringExtra("com.mivorio.dev614087.app999467.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (isCurrent || AudioCacheService.this.currentCache.contains(fromUri))) {
					toPath = intent.getStringExtra("com.mivorio.dev614087.app999467.extra.TO_PATH");
					AudioCacheService.this.currentCache.setState(fromUri, CacheState.DOWNLOADING);
					// Records the URI as pending; this has no effect when download already added
					// it.
					AudioCacheService.this.addPendingDownload(fromUri);
					Intent downloadingIntent = new Intent();
					downloadingIntent.setAction("com.mivorio.dev614087.app999467.AudioCache.broadcast.DOWNLOADING");
					downloadingIntent.addCategory("android.intent.category.DEFAULT");
					downloadingIntent.putExtra("com.mivorio.dev614087.app999467.extra.FROM_URI", fromUri);
					downloadingIntent.putExtra("com.mivorio.dev614087.app999467.extra.TO_PATH", toPath);
					AudioCacheService.this.localBroadcast.sendBroadcast(downloadingIntent);
				}
			}
			if ("com.mivorio.dev614087.app999467.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				fromUri = intent.getStringExtra("com.mivorio.dev614087.app999467.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrent || AudioCacheService.this.currentCache.contains(fromUri)) {
						toPath = intent.getStringExtra("com.mivorio.dev614087.app999467.extra.TO_PATH");
						AudioCacheService.this.currentCache.setCached(fromUri, true);
						AudioCacheService.this.currentCache.setState(fromUri, CacheState.DOWNLOADED);
						if (intent.getBooleanExtra("com.mivorio.dev614087.app999467.extra.AUTOPLAY", false)) {
							PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev614087.app999467.extra.AUTOPLAY_INTENT");
							if (pendingIntent != null) {
								try {
									pendingIntent.send();
								} catch (PendingIntent.CanceledException e) {
								}
							}
						}
						// Read before removePending clears the URI, since afterwards isPending
						// would be false and no hold would be released.
						boolean decrement = isCurrent || AudioCacheService.this.isPending(fromUri);
						AudioCacheService.this.removePending(fromUri);
						AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
						if (decrement) {
							AudioCacheService.this.decrementForeground();
						}
					}
					// A download made for another cache file is also handed to the updater with
					// the downloader's extras, so that file records it too.
					if (!isCurrent) {
						toPath = intent.getStringExtra("com.mivorio.dev614087.app999467.extra.TO_PATH");
						AudioCacheService.this.startUpdater(cacheFile, fromUri, toPath, intent);
						return;
					}
					return;
				}
				return;
			}
			if ("com.mivorio.dev614087.app999467.FileDownloader.broadcast.PROGRESS".equals(action)) {
				fromUri = intent.getStringExtra("com.mivorio.dev614087.app999467.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (isCurrent || AudioCacheService.this.currentCache.contains(fromUri))) {
					// The long byte counts are cast to int for the progress bar, with
					// indeterminate off. Example: TO_PATH "/cache/x.mp3" shows "x.mp3" as the
					// text.
					progressBytes = intent.getLongExtra("com.mivorio.dev614087.app999467.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.mivorio.dev614087.app999467.extra.TOTAL_BYTES", 0);
					toPath = intent.getStringExtra("com.mivorio.dev614087.app999467.extra.TO_PATH");
					String fileName;
					if (toPath != null) {
						fileName = AudioCacheService.getFileNameFromPath(toPath);
					} else {
						fileName = "";
					}
					Notification notification = AudioCacheService.this.getNotificationBuilder().setContentText(fileName).setProgress((int) totalBytes, (int) progressBytes, false).build();
					// Notifying with the foreground notification's id updates that notification in
					// place rather than posting a second one.
					AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
					return;
				}
				return;
			}
			if ("com.mivorio.dev614087.app999467.FileDownloader.broadcast.CANCELLED".equals(action)) {
				fromUri = intent.getStringExtra("com.mivorio.dev614087.app999467.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (isCurrent || AudioCacheService.this.currentCache.contains(fromUri))) {
					AudioCacheService.this.currentCache.setState(fromUri, CacheState.CANCELLED);
				}
				// Releases the foreground hold for a download of the current file or one still
				// tracked as pending, also when the cache file has changed since it was requested.
				if (fromUri != null && fromUri.length() > 0 && (isCurrent || AudioCacheService.this.isPending(fromUri))) {
					AudioCacheService.this.removePending(fromUri);
					AudioCacheService.this.decrementForeground();
				}
			} else if (!"com.mivorio.dev614087.app999467.FileDownloader.broadcast.ERROR".equals(action)) {
				return;
			} else {
				fromUri = intent.getStringExtra("com.mivorio.dev614087.app999467.extra.FROM_URI");
				// The item becomes ERROR, and the ERROR broadcast carries the downloader's message
				// when it has one, otherwise the generic one from broadcastError.
				if (fromUri != null && fromUri.length() > 0 && (isCurrent || AudioCacheService.this.currentCache.contains(fromUri))) {
					AudioCacheService.this.currentCache.setState(fromUri, CacheState.ERROR);
					errorMessage = intent.getStringExtra("com.mivorio.dev614087.app999467.extra.ERROR_MESSAGE");
					if (errorMessage == null || errorMessage.length() <= 0) {
						AudioCacheService.this.broadcastError();
					} else {
						Intent errorIntent = new Intent();
						errorIntent.setAction("com.mivorio.dev614087.app999467.AudioCache.broadcast.ERROR");
						errorIntent.addCategory("android.intent.category.DEFAULT");
						errorIntent.putExtra("com.mivorio.dev614087.app999467.extra.ERROR_MESSAGE", errorMessage);
						errorIntent.putExtra("com.mivorio.dev614087.app999467.extra.FILE", fromUri);
						AudioCacheService.this.localBroadcast.sendBroadcast(errorIntent);
					}
				}
				if (fromUri != null && fromUri.length() > 0 && (isCurrent || AudioCacheService.this.isPending(fromUri))) {
					AudioCacheService.this.removePending(fromUri);
					AudioCacheService.this.decrementForeground();
				}
			}
		}
	}
}
