/*
 * Marks one entry of a named cache file as downloaded and writes the file back. It works on the
 * map AudioCacheService has registered under that name when there is one, and otherwise on a copy
 * read with AudioCacheLoader.read. It runs on IntentService's worker thread in the foreground and
 * copies every extra of the request into its result broadcast.
 */
package com.mivorio.dev614087.app999467;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev614087.app999467.CacheItem.CacheState;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the service's current one: the entry KEY
 * becomes cached at PATH and DOWNLOADED, and the file is written. Broadcasts SAVED with the
 * request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT); CANCELLED when the file has no entry
 * for KEY; ERROR when reading or writing fails.
 */
public class AudioCacheUpdater extends IntentService {
	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.buildNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.mivorio.dev614087.app999467.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.mivorio.dev614087.app999467.extra.KEY");
		String result;
		try {
			AudioCacheMap map = AudioCacheService.getRegisteredCache(fileName);
			if (map == null) {
				map = AudioCacheLoader.read(this, fileName);
			}
			// contains does not count as a use, while the setters below move the entry to the most
			// recent end. setState may also notify the map's status listener.
			if (map.contains(key)) {
				map.setPath(key, intent.getStringExtra("com.mivorio.dev614087.app999467.extra.PATH"));
				map.setCached(key, true);
				map.setState(key, CacheState.DOWNLOADED);
				AudioCacheSaver.write(this, fileName, map);
				result = "SAVED";
			} else {
				result = "CANCELLED";
			}
		} catch (FileNotFoundException e) {
			result = "CANCELLED";
		} catch (IOException | JSONException e) {
			result = "ERROR";
		}
		Intent resultIntent = new Intent("com.mivorio.dev614087.app999467.AudioCacheUpdater.broadcast." + result);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// All request extras are copied, so AUTOPLAY and AUTOPLAY_INTENT reach the receiver
		// unchanged.
		resultIntent.putExtras(intent.getExtras());
		LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
	}
}
