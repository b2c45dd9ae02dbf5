/*
 * IntentService that handles each intent on its own worker thread. Each intent names a file; read
 * builds the map from it, and the outcome is sent as a local broadcast whose action ends in the
 * result word. The cancelled flag is set in onDestroy and checked after the read, so a stopped
 * service drops the map instead of registering it.
 */
package com.mivorio.dev614087.app999467;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file (JSON, in the app's files folder) into a map and registers it with
 * AudioCacheService under the file's name, then broadcasts LOADED; or FILE_NOT_FOUND, ERROR, or
 * CANCELLED when the service is stopped before the load ends.
 */
public class AudioCacheLoader extends IntentService {
	/**
	 * Volatile because onDestroy runs on the main thread while onHandleIntent runs on the worker
	 * thread.
	 */
	private volatile boolean cancelled;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.mivorio.dev614087.app999467.extra.FILENAME");
		String result;
		try {
			AudioCacheMap map = read(this, fileName);
			if (cancelled) {
				result = "CANCELLED";
			} else {
				AudioCacheService.registerCache(fileName, map);
				result = "LOADED";
			}
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException | JSONException e) {
			result = "ERROR";
		}
		// Example: a missing file gives the action ending in "broadcast.FILE_NOT_FOUND".
		Intent resultIntent = new Intent("com.mivorio.dev614087.app999467.AudioCacheLoader.broadcast." + result);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtra("com.mivorio.dev614087.app999467.extra.FILENAME", fileName);
		// The merge flag is sent back unchanged, or as false when it was absent, so receivers know
		// what the caller asked for.
		resultIntent.putExtra("com.mivorio.dev614087.app999467.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.mivorio.dev614087.app999467.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
	}

	static AudioCacheMap read(Context context, String fileName) throws IOException, JSONException {
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
		// The whole file is read as text and parsed as one JSON array; a parse failure surfaces as
		// ERROR in onHandleIntent.
		map.addJson(new JSONArray(StorageUtils.readText(context, fileName)));
		return map;
	}
}
