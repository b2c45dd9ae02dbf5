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

public class AudioCacheService extends Service implements AudioCacheListener {
	LocalBroadcastManager localBroadcast;

	private String loadingFile;
	private String savingFile;
	private String queuedFile = "";
	private String currentFile = "";
	private long lastChangeTime;
	private long lastSaveTime;
	// number of startForeground calls still waiting for their download to finish
	private int foregroundCount;

	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private Set<String> pendingDownloads;
	private StatusListener externalListener;

	/**
	 * Static, so maps outlive a service instance. Keys are cache file names. Created lazily on the
	 * first registration.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
		public final void onDelete(String str, String str2, boolean success) {
			if (success) {
				AudioCacheService.this.broadcastDeleted(str, str2);
			} else {
				AudioCacheService.this.broadcastErrorMessage(str, AudioCacheService.this.getString(R.string.unable_to_delete_file, new Object[]{str2}));
			}
		}
	};

	private AudioCacheMap currentCache = new AudioCacheMap(1024, this.deleteListener);

	private StatusListener statusListener = new StatusListener() {
		@Override
		public final void onStatusChanged(String str, CacheState cacheState) {
			AudioCacheService.this.markChanged();
			AudioCacheService service = AudioCacheService.this;
			Intent intent = new Intent();
			intent.setAction("com.mivorio.dev614087.app999467.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory("android.intent.category.DEFAULT");
			intent.putExtra("com.mivorio.dev614087.app999467.extra.STATUS", cacheState.name());
			intent.putExtra("com.mivorio.dev614087.app999467.extra.FILE", str);
			service.localBroadcast.sendBroadcast(intent);
			if (AudioCacheService.this.externalListener != null) {
				AudioCacheService.this.externalListener.onStatusChanged(str, cacheState);
			}
		}
	};

	/**
	 * Matches the capacity used when this class constructs its maps.
	 */
	static int getCacheCapacity() {
		return 1024;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.localBroadcast = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService("notification");
		if (Build.VERSION.SDK_INT >= 26) {
			// Channels exist from API 26 on. Importance 2 is IMPORTANCE_LOW, which plays no sound.
			// The id must match the one used in getNotificationBuilder.
			NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), 2);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}
		// The field initializer already creates a map; this also replaces AudioCacheMap.NO_CACHE,
		// so the listener below is never set on that shared static instance.
		if (this.currentCache == null || this.currentCache == AudioCacheMap.NO_CACHE) {
			this.currentCache = new AudioCacheMap(1024, this.deleteListener);
		}
		this.currentCache.statusListener = this.statusListener;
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
			android.content.IntentFilter intentFilter2 = new android.content.IntentFilter("com.mivorio.dev614087.app999467.AudioCacheSaver.broadcast.SAVED");
			intentFilter2.addAction("com.mivorio.dev614087.app999467.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter2.addAction("com.mivorio.dev614087.app999467.AudioCacheSaver.broadcast.ERROR");
			intentFilter2.addCategory("android.intent.category.DEFAULT");
			this.saverReceiver = new AudioCacheSaverReceiver();
			if (this.saverReceiver != null) {
				this.localBroadcast.registerReceiver(this.saverReceiver, intentFilter2);
				// Starts empty so no stale name blocks the first save; loadingFile below is
				// cleared the same way.
				this.savingFile = "";
			}
		}
		if (this.loaderReceiver == null) {
			android.content.IntentFilter intentFilter3 = new android.content.IntentFilter("com.mivorio.dev614087.app999467.AudioCacheLoader.broadcast.LOADED");
			intentFilter3.addAction("com.mivorio.dev614087.app999467.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter3.addAction("com.mivorio.dev614087.app999467.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter3.addAction("com.mivorio.dev614087.app999467.AudioCacheLoader.broadcast.ERROR");
			intentFilter3.addCategory("android.intent.category.DEFAULT");
			this.loaderReceiver = new AudioCacheLoaderReceiver();
			if (this.loaderReceiver != null) {
				this.localBroadcast.registerReceiver(this.loaderReceiver, intentFilter3);
				this.loadingFile = "";
			}
		}
		if (this.updaterReceiver == null) {
			android.content.IntentFilter intentFilter4 = new android.content.IntentFilter("com.mivorio.dev614087.app999467.AudioCacheUpdater.broadcast.SAVED");
			intentFilter4.addAction("com.mivorio.dev614087.app999467.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter4.addAction("com.mivorio.dev614087.app999467.AudioCacheUpdater.broadcast.ERROR");
			intentFilter4.addCategory("android.intent.category.DEFAULT");
			this.updaterReceiver = new AudioCacheUpdaterReceiver();
			if (this.updaterReceiver != null) {
				this.localBroadcast.registerReceiver(this.updaterReceiver, intentFilter4);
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
		if (this.downloaderReceiver != null) {
			this.localBroadcast.unregisterReceiver(this.downloaderReceiver);
			this.downloaderReceiver = null;
		}
		if (this.saverReceiver != null) {
			this.localBroadcast.unregisterReceiver(this.saverReceiver);
			this.saverReceiver = null;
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
		// Runs after the receivers are unregistered, so this instance never sees the result of
		// this last save.
		saveIfChanged();
		// Maps stay in the static registry after the service is gone; the listeners are detached
		// so they no longer call into this destroyed instance.
		if (this.currentCache != null) {
			this.currentCache.statusListener = null;
			this.currentCache.deleteListener = null;
		}
		this.currentCache = null;
		super.onDestroy();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind when clients bind again.
		return true;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		// Every action returns 2, START_NOT_STICKY, so the system does not restart the killed
		// service to redeliver the intent.
		if (action.equals("com.mivorio.dev614087.app999467.AudioCache.action.START")) {
			return 2;
		}
		if (action.equals("com.mivorio.dev614087.app999467.AudioCache.action.SAVE_CACHE")) {
			String stringExtra = intent.getStringExtra("com.mivorio.dev614087.app999467.extra.FILENAME");
			// A missing or empty name falls back to the current file; if both are empty, saveCache
			// does nothing.
			if ((stringExtra == null || stringExtra.length() == 0) && this.currentFile != null && this.currentFile.length() > 0) {
				stringExtra = this.currentFile;
			}
			// With ONLY_IF_CHANGED, the save is skipped unless something changed since the last
			// completed save.
			if (!intent.getBooleanExtra("com.mivorio.dev614087.app999467.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
				saveCache(stringExtra);
			}
			return 2;
		}
		if (action.equals("com.mivorio.dev614087.app999467.AudioCache.action.LOAD_CACHE")) {
			String stringExtra2 = intent.getStringExtra("com.mivorio.dev614087.app999467.extra.FILENAME");
			if ((stringExtra2 == null || stringExtra2.length() == 0) && this.currentFile != null && this.currentFile.length() > 0) {
				stringExtra2 = this.currentFile;
			}
			loadCache(stringExtra2);
			return 2;
		}
		if (action.equals("com.mivorio.dev614087.app999467.AudioCache.action.SET_ITEM")) {
			return 2;
		}
		if (action.equals("com.mivorio.dev614087.app999467.AudioCache.action.DOWNLOAD")) {
			download(intent.getStringExtra("com.mivorio.dev614087.app999467.extra.FROM_URI"), intent.getBooleanExtra("com.mivorio.dev614087.app999467.extra.OVERWRITE", false), intent.getBooleanExtra("com.mivorio.dev614087.app999467.extra.AUTOPLAY", false), (PendingIntent) intent.getParcelableExtra("com.mivorio.dev614087.app999467.extra.AUTOPLAY_INTENT"));
			return 2;
		} else if (!action.equals("com.mivorio.dev614087.app999467.AudioCache.action.DELETE")) {
			return 2;
		} else {
			deleteCachedFile(intent.getStringExtra("com.mivorio.dev614087.app999467.extra.FROM_URI"));
			return 2;
		}
	}

	/**
	 * Every call adds one hold, even when the notification is already showing; holds are released
	 * on DOWNLOADED, CANCELLED or ERROR.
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

	private boolean hasUnsavedChanges() {
		// Both times are wall-clock milliseconds; a change stamped in the same millisecond as the
		// save counts as saved.
		return this.lastChangeTime > this.lastSaveTime;
	}

	private NotificationCompat.Builder getNotificationBuilder() {
		if (this.notificationBuilder == null) {
			// Built once and reused so progress updates change one notification; setOnlyAlertOnce
			// keeps the updates from alerting again.
			this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache").setContentTitle(getString(R.string.status_downloading)).setCategory("service").setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
		}
		return this.notificationBuilder;
	}

	private void addPendingDownload(String str) {
		if (this.pendingDownloads == null) {
			this.pendingDownloads = new ArraySet<>();
		}
		this.pendingDownloads.add(str);
	}

	/**
	 * The set is dropped once empty; isPending treats null as empty.
	 */
	private void removePending(String str) {
		if (this.pendingDownloads != null) {
			this.pendingDownloads.remove(str);
			if (this.pendingDownloads.isEmpty()) {
				this.pendingDownloads = null;
			}
		}
	}

	/**
	 * Each showForeground call must be matched by one call here. The count is clamped at zero so
	 * extra calls cannot push it negative. When the last hold goes, unsaved changes are saved and
	 * the notification is removed.
	 */
	private void decrementForeground() {
		this.foregroundCount--;
		if (this.foregroundCount <= 0) {
			this.foregroundCount = 0;
			saveIfChanged();
			stopForeground(true);
		}
	}

	private void saveCurrent() {
		registerCache(this.currentFile, this.currentCache);
		saveCache(this.currentFile);
	}

	private void saveIfChanged() {
		if (hasUnsavedChanges()) {
			System.currentTimeMillis();
			startSave(this.currentFile, this.currentCache);
		}
	}

	private void saveCache(String str) {
		startSave(str, this.currentCache);
	}

	private void startSave(String str, AudioCacheMap map) {
		// Skips an empty name, a null map, or a save already running for this name. savingFile is
		// set before the start, so repeated requests are dropped until the saver reports SAVED,
		// CANCELLED or ERROR.
		if (str != null && str.length() > 0 && map != null && !str.equals(this.savingFile)) {
			Intent intent = new Intent(this, AudioCacheSaver.class);
			// The intent carries only the file name, so the map is registered under that name
			// before the saver starts.
			registerCache(str, map);
			intent.putExtra("com.mivorio.dev614087.app999467.extra.FILENAME", str);
			this.savingFile = str;
			ContextCompat.startForegroundService(this, intent);
		}
	}

	// makes the map registered for the file current; when merging, the entries of the previous map are taken over
	private void switchFile(String str, boolean merge) {
		AudioCacheMap map = getRegisteredCache(str);
		// For an unknown file an empty map is registered and made current at once, and the load
		// runs asynchronously; its result merges back through the loader receiver.
		if (map == null) {
			this.currentCache = new AudioCacheMap(1024, this.deleteListener);
			this.currentCache.statusListener = this.statusListener;
			registerCache(str, this.currentCache);
			loadCache(str);
		} else {
			// Listeners are attached again because onDestroy clears them on maps that stay
			// registered.
			map.deleteListener = this.deleteListener;
			map.statusListener = this.statusListener;
			if (merge && this.currentCache != null && map != this.currentCache) {
				map.mergeFrom(this.currentCache);
			}
			this.currentCache = map;
		}
		this.currentFile = str;
	}

	// merges a loaded cache file into the current cache, then deletes the file and flags it so it is not merged again
	private boolean mergeAndRemove(String str) {
		if (str != null && str.length() > 0 && !str.equals(this.currentFile)) {
			AudioCacheMap map = getRegisteredCache(str);
			if (map != null) {
				if (map != null) {
					map.deleteListener = this.deleteListener;
					map.statusListener = this.statusListener;
					if (map != this.currentCache && this.currentCache != null) {
						map.mergeFrom(this.currentCache);
					}
					this.currentCache = map;
					registerCache(this.currentFile, this.currentCache);
				}
				File fileStreamPath = getFileStreamPath(str);
				String absolutePath = fileStreamPath.getAbsolutePath();
				if (fileStreamPath.exists()) {
					new FileDeleteTask(new FileDeleteTask.Listener() {
						@Override
						public final void onFinished(boolean success) {
							// the result of deleting the merged file is not needed
						}
					}).execute(new String[]{absolutePath});
				}
				// The flag makes mergeCache skip this name from now on, and the registry entry is
				// dropped so the merged map is found only under the current file.
				markNotFound(this, str);
				if (str != null && str.length() > 0 && cacheMaps != null) {
					cacheMaps.remove(str);
				}
				return true;
			}
		}
		return false;
	}

	private void startUpdater(String cacheFile, String key, String path, Intent source) {
		if (cacheFile != null && !cacheFile.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty()) {
			// All three values must be non-empty. The source extras are copied first, so the
			// explicit extras below override any of the same name.
			Intent intent = new Intent("com.mivorio.dev614087.app999467.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
			if (source != null) {
				intent.putExtras(source.getExtras());
			}
			intent.putExtra("com.mivorio.dev614087.app999467.extra.AUDIO_CACHE_FILENAME", cacheFile);
			intent.putExtra("com.mivorio.dev614087.app999467.extra.KEY", key);
			intent.putExtra("com.mivorio.dev614087.app999467.extra.PATH", path);
			ContextCompat.startForegroundService(this, intent);
		}
	}

	/**
	 * Uses the last '/', or the last '\' only when there is no '/'. Example: "/a/b/c.mp3" gives
	 * "c.mp3"; a name with no separator comes back unchanged; null gives "".
	 */
	static String getFileNameFromPath(String str) {
		if (str == null) {
			return "";
		}
		int lastIndexOf = str.lastIndexOf('/');
		if (lastIndexOf < 0) {
			lastIndexOf = str.lastIndexOf('\\');
		}
		if (lastIndexOf >= 0) {
			lastIndexOf++;
			str = str.substring(lastIndexOf);
		}
		return str;
	}

	public static void registerCache(String str, AudioCacheMap map) {
		if (str != null && str.length() > 0) {
			if (cacheMaps == null) {
				cacheMaps = new ConcurrentHashMap<>();
			}
			if (cacheMaps != null) {
				// ConcurrentHashMap rejects null values, so a null map removes the name instead of
				// being stored.
				if (map != null) {
					cacheMaps.put(str, map);
					return;
				}
				cacheMaps.remove(str);
			}
		}
	}

	public static AudioCacheMap getRegisteredCache(String str) {
		return str != null && str.length() > 0 && cacheMaps != null ? cacheMaps.get(str) : null;
	}

	private static void markNotFound(Context context, String str) {
		if (str != null && str.length() > 0) {
			SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", 0);
			if (sharedPreferences != null) {
				SharedPreferences.Editor editor = sharedPreferences.edit();
				if (editor != null) {
					// Stored under "notfound_" plus the file name in the private preferences file
					// "AudioCacheService"; apply writes it asynchronously.
					editor.putBoolean("notfound_".concat(String.valueOf(str)), true);
					editor.apply();
				}
			}
		}
	}

	private static boolean isNotFound(Context context, String str) {
		boolean notFound = false;
		if (str != null && str.length() > 0) {
			SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", 0);
			if (sharedPreferences != null) {
				// Reads the key markNotFound writes; an empty name or no stored flag counts as
				// found.
				notFound = sharedPreferences.getBoolean("notfound_".concat(String.valueOf(str)), false);
			}
		}
		return notFound;
	}

	final boolean isPending(String str) {
		return this.pendingDownloads != null && str != null && this.pendingDownloads.contains(str);
	}

	final void loadCache(String str) {
		// A load already running for this name is not started again; loadingFile is cleared by the
		// loader receiver.
		if (str != null && str.length() > 0 && !str.equals(this.loadingFile)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.mivorio.dev614087.app999467.extra.FILENAME", str);
			this.loadingFile = str;
			startService(intent);
			// A directly started load clears the queue entry so the saver receiver does not load
			// the same file a second time.
			if (str.equals(this.queuedFile)) {
				this.queuedFile = "";
			}
		}
	}

	public final void setProgress(String str, int progress) {
		if (this.currentCache != null) {
			this.currentCache.setProgress(str, progress);
		}
	}

	public final void setProgress(String str, int progress, CacheState cacheState) {
		if (this.currentCache != null) {
			this.currentCache.setProgress(str, progress, cacheState);
		}
	}

	public final void setState(String str, CacheState cacheState) {
		if (this.currentCache != null) {
			this.currentCache.setState(str, cacheState);
		}
	}

	public final void setCached(String str, boolean cached) {
		if (this.currentCache != null) {
			this.currentCache.setCached(str, cached);
		}
	}

	public final boolean download(String str, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		// A URI already being downloaded is accepted without a second download or another
		// foreground hold.
		if (isPending(str)) {
			return true;
		}
		if (this.currentCache != null && str != null && str.length() > 0) {
			// Without overwrite, an entry whose file still exists is reported ready and no
			// download starts; if the file is gone it is downloaded again.
			if (!overwrite && this.currentCache.isCached(str)) {
				String path = this.currentCache.getPath(str);
				if (new File(path).exists()) {
					this.currentCache.setState(str, CacheState.READY);
					broadcastAlreadyInCache(str, path);
					return true;
				}
			}
			// Nothing is queued when storage is not writable, and the method returns false.
			if (StorageUtils.isWritable()) {
				showForeground(getNotificationBuilder().setContentText("").build());
				this.currentCache.setState(str, CacheState.QUEUED);
				new File(this.currentCache.getDirectory()).mkdirs();
				String path = this.currentCache.createPath(str);
				this.currentCache.setPath(str, path);
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.mivorio.dev614087.app999467.extra.FROM_URI", str);
				intent.putExtra("com.mivorio.dev614087.app999467.extra.TO_PATH", this.currentCache.getPath(str));
				intent.putExtra("com.mivorio.dev614087.app999467.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.mivorio.dev614087.app999467.extra.AUTOPLAY", autoplay);
				// Receivers compare this name with currentFile to see whether the result belongs
				// to the active cache.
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
				addPendingDownload(str);
				return true;
			}
		}
		return false;
	}

	public final boolean download(String str) {
		return download(str, false, false, null);
	}

	public final String getCacheDirectory() {
		if (this.currentCache != null) {
			return this.currentCache.getDirectory();
		}
		return "";
	}

	/**
	 * Files earlier flagged as not found, and the current file, are never requested. The loader
	 * result arrives in AudioCacheLoaderReceiver with MERGE_AND_DELETE set and goes to
	 * mergeAndRemove.
	 */
	public final void mergeCache(String str) {
		if (str.length() > 0 && !isNotFound(this, str) && !str.equals(this.currentFile)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.mivorio.dev614087.app999467.extra.FILENAME", str);
			intent.putExtra("com.mivorio.dev614087.app999467.extra.MERGE_AND_DELETE", true);
			startService(intent);
		}
	}

	/**
	 * Same file is a no-op. With no file set yet, the switch merges so entries collected before
	 * any file was chosen are kept. Otherwise the current map is saved under the old name first
	 * and the switch does not merge.
	 */
	public final void setCacheFile(String str) {
		if (str.length() > 0) {
			if (this.currentCache != null) {
				if (str.equals(this.currentFile)) {
					return;
				}
				if (this.currentFile == null || this.currentFile.length() <= 0) {
					switchFile(str, true);
					return;
				}
				saveCurrent();
			}
			switchFile(str, false);
		}
	}

	public final void cancelDownload(String str) {
		if (this.currentCache != null && str != null && str.length() > 0) {
			CacheState cacheState = this.currentCache.getState(str);
			// Only queued or running downloads can be cancelled; the outcome arrives as a
			// FileDownloader CANCELLED broadcast.
			if (cacheState == CacheState.QUEUED || cacheState == CacheState.DOWNLOADING) {
				Intent intent = new Intent("com.mivorio.dev614087.app999467.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.mivorio.dev614087.app999467.extra.FROM_URI", str);
				intent.putExtra("com.mivorio.dev614087.app999467.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.mivorio.dev614087.app999467.extra.AUDIO_CACHE_FILENAME", this.currentFile);
				startService(intent);
			}
		}
	}

	/**
	 * Returns true once the request is accepted; the deletion itself runs in the background and
	 * reports through DELETED or ERROR broadcasts. A file already missing only resets the entry,
	 * with no broadcast.
	 */
	public final boolean deleteCachedFile(final String str) {
		if (this.currentCache != null && str != null && str.length() > 0 && StorageUtils.isWritable() && this.currentCache.isCached(str)) {
			final String path = this.currentCache.getPath(str);
			if (path != null && path.length() > 0) {
				if (new File(path).exists()) {
					new FileDeleteTask(new FileDeleteTask.Listener() {
						@Override
						public final void onFinished(boolean success) {
							if (success) {
								AudioCacheService.this.currentCache.setCached(str, false);
								AudioCacheService.this.currentCache.setState(str, CacheState.READY);
								AudioCacheService.this.broadcastDeleted(str, path);
								return;
							}
							AudioCacheService.this.broadcastErrorMessage(str, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
						}
					}).execute(new String[]{path});
				} else {
					this.currentCache.setCached(str, false);
					this.currentCache.setState(str, CacheState.READY);
				}
			}
			return true;
		}
		return false;
	}

	public final CacheItem getItem(String str) {
		if (this.currentCache != null) {
			return this.currentCache.getItem(str);
		}
		return CacheItem.empty();
	}

	public final boolean contains(String str) {
		if (this.currentCache != null) {
			return this.currentCache.contains(str);
		}
		return false;
	}

	public final boolean isCached(String str) {
		if (this.currentCache != null) {
			return this.currentCache.isCached(str);
		}
		return false;
	}

	public final String getPath(String str) {
		if (this.currentCache != null) {
			return this.currentCache.getPath(str);
		}
		return "";
	}

	public final String getFileName(String str) {
		if (this.currentCache != null) {
			return this.currentCache.getFileName(str);
		}
		return "";
	}

	private void broadcastAlreadyInCache(String str, String str2) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev614087.app999467.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.mivorio.dev614087.app999467.extra.FROM_URI", str);
		intent.putExtra("com.mivorio.dev614087.app999467.extra.TO_PATH", str2);
		this.localBroadcast.sendBroadcast(intent);
	}

	final void broadcastDownloaded(String str, String str2) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev614087.app999467.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.mivorio.dev614087.app999467.extra.FROM_URI", str);
		intent.putExtra("com.mivorio.dev614087.app999467.extra.TO_PATH", str2);
		this.localBroadcast.sendBroadcast(intent);
	}

	final void broadcastDeleted(String str, String str2) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev614087.app999467.AudioCache.broadcast.DELETED");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.mivorio.dev614087.app999467.extra.FROM_URI", str);
		intent.putExtra("com.mivorio.dev614087.app999467.extra.TO_PATH", str2);
		this.localBroadcast.sendBroadcast(intent);
	}

	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev614087.app999467.AudioCache.broadcast.ERROR");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.mivorio.dev614087.app999467.extra.FILE", "");
		this.localBroadcast.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(String str, String message) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev614087.app999467.AudioCache.broadcast.ERROR");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.mivorio.dev614087.app999467.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.mivorio.dev614087.app999467.extra.FILE", str);
		this.localBroadcast.sendBroadcast(intent);
	}

	final void broadcastLoaded(String str) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev614087.app999467.AudioCache.broadcast.LOADED");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.mivorio.dev614087.app999467.extra.FILENAME", str);
		this.localBroadcast.sendBroadcast(intent);
	}

	final void broadcastCancelled(String str) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev614087.app999467.AudioCache.broadcast.CANCELLED");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.mivorio.dev614087.app999467.extra.FILENAME", str);
		this.localBroadcast.sendBroadcast(intent);
	}

	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String stringExtra;
			if ("com.mivorio.dev614087.app999467.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				stringExtra = intent.getStringExtra("com.mivorio.dev614087.app999467.extra.FILENAME");
				if (stringExtra != null && stringExtra.length() > 0) {
					if (intent.getBooleanExtra("com.mivorio.dev614087.app999467.extra.MERGE_AND_DELETE", false)) {
						if (AudioCacheService.this.mergeAndRemove(stringExtra)) {
							AudioCacheService.this.markChanged();
							AudioCacheService.this.broadcastLoaded(stringExtra);
							return;
						}
						return;
					} else if (stringExtra.equals(AudioCacheService.this.currentFile)) {
						// The load result for the current file is merged with the entries gathered
						// in memory while it was loading; switchFile created that empty map and
						// requested this load.
						AudioCacheService.this.switchFile(stringExtra, true);
						if (stringExtra.equals(AudioCacheService.this.queuedFile)) {
							AudioCacheService.this.queuedFile = "";
						}
						AudioCacheService.this.markChanged();
						AudioCacheService.this.broadcastLoaded(stringExtra);
						AudioCacheService.this.loadingFile = "";
						return;
					} else {
						// The file is no longer current: its map stays registered for a later
						// switch, and its load is no longer waited for.
						if (stringExtra.equals(AudioCacheService.this.loadingFile)) {
							AudioCacheService.this.loadingFile = "";
						}
						return;
					}
				}
				return;
			}
			if ("com.mivorio.dev614087.app999467.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				stringExtra = intent.getStringExtra("com.mivorio.dev614087.app999467.extra.FILENAME");
				// Cancel, not-found and error results count only for the load still in progress;
				// results for a superseded load are ignored.
				if (stringExtra != null && stringExtra.equals(AudioCacheService.this.loadingFile)) {
					AudioCacheService.this.broadcastCancelled(stringExtra);
					AudioCacheService.this.loadingFile = "";
				}
			} else if ("com.mivorio.dev614087.app999467.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				stringExtra = intent.getStringExtra("com.mivorio.dev614087.app999467.extra.FILENAME");
				// A merge source that does not exist is flagged so mergeCache stops requesting it.
				if (intent.getBooleanExtra("com.mivorio.dev614087.app999467.extra.MERGE_AND_DELETE", false)) {
					AudioCacheService.markNotFound(AudioCacheService.this, stringExtra);
					return;
				} else if (stringExtra != null && stringExtra.equals(AudioCacheService.this.loadingFile)) {
					AudioCacheService.this.broadcastError();
					AudioCacheService.this.loadingFile = "";
					return;
				} else {
					return;
				}
			} else if (!"com.mivorio.dev614087.app999467.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				return;
			} else {
				stringExtra = intent.getStringExtra("com.mivorio.dev614087.app999467.extra.FILENAME");
				if (!intent.getBooleanExtra("com.mivorio.dev614087.app999467.extra.MERGE_AND_DELETE", false)) {
					if (stringExtra != null && stringExtra.equals(AudioCacheService.this.loadingFile)) {
						AudioCacheService.this.broadcastError();
						AudioCacheService.this.loadingFile = "";
						return;
					}
					return;
				}
			}
		}
	}

	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String stringExtra;
			if ("com.mivorio.dev614087.app999467.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				stringExtra = intent.getStringExtra("com.mivorio.dev614087.app999467.extra.FILENAME");
				// A result for a name other than the save in progress is ignored.
				if (stringExtra != null && stringExtra.equals(AudioCacheService.this.savingFile)) {
					AudioCacheService.this.markSaved();
					AudioCacheService service = AudioCacheService.this;
					Intent savedIntent = new Intent();
					savedIntent.setAction("com.mivorio.dev614087.app999467.AudioCache.broadcast.SAVED");
					savedIntent.addCategory("android.intent.category.DEFAULT");
					savedIntent.putExtra("com.mivorio.dev614087.app999467.extra.FILENAME", stringExtra);
					service.localBroadcast.sendBroadcast(savedIntent);
					AudioCacheService.this.savingFile = "";
					// Once the save has finished, whatever the outcome, a queued load is started.
					if (AudioCacheService.this.queuedFile != null && AudioCacheService.this.queuedFile.length() > 0) {
						AudioCacheService.this.loadCache(AudioCacheService.this.queuedFile);
						AudioCacheService.this.queuedFile = "";
					}
					return;
				}
				return;
			}
			if ("com.mivorio.dev614087.app999467.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				stringExtra = intent.getStringExtra("com.mivorio.dev614087.app999467.extra.FILENAME");
				if (stringExtra != null && stringExtra.equals(AudioCacheService.this.savingFile)) {
					AudioCacheService.this.broadcastCancelled(stringExtra);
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
				stringExtra = intent.getStringExtra("com.mivorio.dev614087.app999467.extra.FILENAME");
				if (stringExtra != null && stringExtra.equals(AudioCacheService.this.savingFile)) {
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

	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String stringExtra;
			if ("com.mivorio.dev614087.app999467.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				stringExtra = intent.getStringExtra("com.mivorio.dev614087.app999467.extra.KEY");
				if (stringExtra != null && stringExtra.length() > 0) {
					String stringExtra2 = intent.getStringExtra("com.mivorio.dev614087.app999467.extra.PATH");
					if (intent.getBooleanExtra("com.mivorio.dev614087.app999467.extra.AUTOPLAY", false)) {
						PendingIntent pendingIntent = (PendingIntent) intent.getParcelableExtra("com.mivorio.dev614087.app999467.extra.AUTOPLAY_INTENT");
						if (pendingIntent != null) {
							// A cancelled PendingIntent is ignored and autoplay is simply skipped.
							try {
								pendingIntent.send();
							} catch (PendingIntent.CanceledException e) {
							}
						}
					}
					// Only a download this service still tracks as pending holds a foreground
					// count, so only then is one released.
					if (AudioCacheService.this.isPending(stringExtra)) {
						AudioCacheService.this.removePending(stringExtra);
						AudioCacheService.this.broadcastDownloaded(stringExtra, stringExtra2);
						AudioCacheService.this.decrementForeground();
						return;
					}
					AudioCacheService.this.broadcastDownloaded(stringExtra, stringExtra2);
					return;
				}
				return;
			}
			if ("com.mivorio.dev614087.app999467.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				stringExtra = intent.getStringExtra("com.mivorio.dev614087.app999467.extra.KEY");
				if (stringExtra != null && stringExtra.length() > 0 && AudioCacheService.this.isPending(stringExtra)) {
					AudioCacheService.this.removePending(stringExtra);
					AudioCacheService.this.decrementForeground();
				}
			} else if ("com.mivorio.dev614087.app999467.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				stringExtra = intent.getStringExtra("com.mivorio.dev614087.app999467.extra.KEY");
				if (stringExtra != null && stringExtra.length() > 0 && AudioCacheService.this.isPending(stringExtra)) {
					AudioCacheService.this.removePending(stringExtra);
					AudioCacheService.this.decrementForeground();
				}
			}
		}
	}

	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String stringExtra = intent.getStringExtra("com.mivorio.dev614087.app999467.extra.AUDIO_CACHE_FILENAME");
			// the download belongs to the cache file that is currently in use
			boolean isCurrent = stringExtra != null && stringExtra.equals(AudioCacheService.this.currentFile);
			String stringExtra2;
			long progressBytes;
			String stringExtra3;
			String stringExtra4;
			if ("com.mivorio.dev614087.app999467.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				stringExtra2 = intent.getStringExtra("com.mivorio.dev614087.app999467.extra.FROM_URI");
				if (stringExtra2 != null && stringExtra2.length() > 0 && (isCurrent || AudioCacheService.this.currentCache.contains(stringExtra2))) {
					stringExtra3 = intent.getStringExtra("com.mivorio.dev614087.app999467.extra.TO_PATH");
					AudioCacheService.this.currentCache.setState(stringExtra2, CacheState.DOWNLOADING);
					AudioCacheService.this.addPendingDownload(stringExtra2);
					AudioCacheService service = AudioCacheService.this;
					Intent downloadingIntent = new Intent();
					downloadingIntent.setAction("com.mivorio.dev614087.app999467.AudioCache.broadcast.DOWNLOADING");
					downloadingIntent.addCategory("android.intent.category.DEFAULT");
					downloadingIntent.putExtra("com.mivorio.dev614087.app999467.extra.FROM_URI", stringExtra2);
					downloadingIntent.putExtra("com.mivorio.dev614087.app999467.extra.TO_PATH", stringExtra3);
					service.localBroadcast.sendBroadcast(downloadingIntent);
				}
			}
			if ("com.mivorio.dev614087.app999467.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				stringExtra2 = intent.getStringExtra("com.mivorio.dev614087.app999467.extra.FROM_URI");
				if (stringExtra2 != null && stringExtra2.length() > 0) {
					if (isCurrent || AudioCacheService.this.currentCache.contains(stringExtra2)) {
						stringExtra3 = intent.getStringExtra("com.mivorio.dev614087.app999467.extra.TO_PATH");
						AudioCacheService.this.currentCache.setCached(stringExtra2, true);
						AudioCacheService.this.currentCache.setState(stringExtra2, CacheState.DOWNLOADED);
						if (intent.getBooleanExtra("com.mivorio.dev614087.app999467.extra.AUTOPLAY", false)) {
							PendingIntent pendingIntent = (PendingIntent) intent.getParcelableExtra("com.mivorio.dev614087.app999467.extra.AUTOPLAY_INTENT");
							if (pendingIntent != null) {
								try {
									pendingIntent.send();
								} catch (PendingIntent.CanceledException e) {
								}
							}
						}
						// Computed before removePending, which drops the entry that isPending
						// looks for; read afterwards it would always be false for this URI.
						boolean decrement = isCurrent || AudioCacheService.this.isPending(stringExtra2);
						AudioCacheService.this.removePending(stringExtra2);
						AudioCacheService.this.broadcastDownloaded(stringExtra2, stringExtra3);
						if (decrement) {
							AudioCacheService.this.decrementForeground();
						}
					}
					// A download requested under another cache file is handed to AudioCacheUpdater
					// with the original extras, including autoplay, so that file's saved cache
					// records it.
					if (!isCurrent) {
						stringExtra3 = intent.getStringExtra("com.mivorio.dev614087.app999467.extra.TO_PATH");
						AudioCacheService.this.startUpdater(stringExtra, stringExtra2, stringExtra3, intent);
						return;
					}
					return;
				}
				return;
			}
			if ("com.mivorio.dev614087.app999467.FileDownloader.broadcast.PROGRESS".equals(action)) {
				stringExtra2 = intent.getStringExtra("com.mivorio.dev614087.app999467.extra.FROM_URI");
				if (stringExtra2 != null && stringExtra2.length() > 0 && (isCurrent || AudioCacheService.this.currentCache.contains(stringExtra2))) {
					progressBytes = intent.getLongExtra("com.mivorio.dev614087.app999467.extra.PROGRESS_BYTES", 0);
					long longExtra = intent.getLongExtra("com.mivorio.dev614087.app999467.extra.TOTAL_BYTES", 0);
					stringExtra3 = intent.getStringExtra("com.mivorio.dev614087.app999467.extra.TO_PATH");
					if (stringExtra3 != null) {
						stringExtra = AudioCacheService.getFileNameFromPath(stringExtra3);
					} else {
						stringExtra = "";
					}
					// Byte counts are cast to int, so totals above Integer.MAX_VALUE (about 2 GB)
					// overflow. The text shows only the file name, e.g. "/x/y/a.mp3" gives
					// "a.mp3".
					Notification build = AudioCacheService.this.getNotificationBuilder().setContentText(stringExtra).setProgress((int) longExtra, (int) progressBytes, false).build();
					// Uses the same id as startForeground, so this updates the foreground
					// notification in place.
					AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, build);
					return;
				}
				return;
			}
			if ("com.mivorio.dev614087.app999467.FileDownloader.broadcast.CANCELLED".equals(action)) {
				stringExtra2 = intent.getStringExtra("com.mivorio.dev614087.app999467.extra.FROM_URI");
				if (stringExtra2 != null && stringExtra2.length() > 0 && (isCurrent || AudioCacheService.this.currentCache.contains(stringExtra2))) {
					AudioCacheService.this.currentCache.setState(stringExtra2, CacheState.CANCELLED);
				}
				// Releases the foreground hold for a download of the current file or one still
				// tracked as pending, also when the cache file has changed since it was requested.
				if (stringExtra2 != null && stringExtra2.length() > 0 && (isCurrent || AudioCacheService.this.isPending(stringExtra2))) {
					AudioCacheService.this.removePending(stringExtra2);
					AudioCacheService.this.decrementForeground();
				}
			} else if (!"com.mivorio.dev614087.app999467.FileDownloader.broadcast.ERROR".equals(action)) {
				return;
			} else {
				stringExtra2 = intent.getStringExtra("com.mivorio.dev614087.app999467.extra.FROM_URI");
				if (stringExtra2 != null && stringExtra2.length() > 0 && (isCurrent || AudioCacheService.this.currentCache.contains(stringExtra2))) {
					AudioCacheService.this.currentCache.setState(stringExtra2, CacheState.ERROR);
					stringExtra4 = intent.getStringExtra("com.mivorio.dev614087.app999467.extra.ERROR_MESSAGE");
					if (stringExtra4 == null || stringExtra4.length() <= 0) {
						AudioCacheService.this.broadcastError();
					} else {
						AudioCacheService service = AudioCacheService.this;
						Intent errorIntent = new Intent();
						errorIntent.setAction("com.mivorio.dev614087.app999467.AudioCache.broadcast.ERROR");
						errorIntent.addCategory("android.intent.category.DEFAULT");
						errorIntent.putExtra("com.mivorio.dev614087.app999467.extra.ERROR_MESSAGE", stringExtra4);
						errorIntent.putExtra("com.mivorio.dev614087.app999467.extra.FILE", stringExtra2);
						service.localBroadcast.sendBroadcast(errorIntent);
					}
				}
				if (stringExtra2 != null && stringExtra2.length() > 0 && (isCurrent || AudioCacheService.this.isPending(stringExtra2))) {
					AudioCacheService.this.removePending(stringExtra2);
					AudioCacheService.this.decrementForeground();
				}
			}
		}
	}
}
