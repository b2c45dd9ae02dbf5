/*
 * Saves a registered cache map to its file on IntentService's worker thread, one request at a
 * time. It reports the outcome as a local broadcast whose action ends in SAVED, CANCELLED or ERROR
 * and which carries the file name back. The static write and buildNotification are shared with
 * AudioCacheUpdater.
 */
package com.mivorio.dev614087.app999467;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map AudioCacheService registered under a file name to that file (JSON, in the app's
 * files folder) and broadcasts SAVED; CANCELLED when no map is registered, ERROR when writing
 * fails.
 */
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Goes to the foreground before the intent is queued, so the service already runs in the
		// foreground while it writes.
		startForeground(R.id.audio_cache_saver_notification, buildNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.mivorio.dev614087.app999467.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getRegisteredCache(fileName);
		String result;
		if (map == null) {
			result = "CANCELLED";
		} else {
			try {
				write(this, fileName, map);
				result = "SAVED";
			} catch (IOException | JSONException e) {
				result = "ERROR";
			}
		}
		// Receivers tell the outcome from the action suffix and which save it was from the
		// FILENAME extra.
		Intent resultIntent = new Intent("com.mivorio.dev614087.app999467.AudioCacheSaver.broadcast." + result);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtra("com.mivorio.dev614087.app999467.extra.FILENAME", fileName);
		LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
	}

	/** One writer at a time per map, so the saver and the updater never mix their output. */
	static void write(Context context, String fileName, AudioCacheMap map) throws IOException, JSONException {
		// Locking the map itself also holds off its synchronized setters until the whole array is
		// written. toJson takes the same lock again, which a Java monitor allows.
		synchronized (map) {
			// MODE_PRIVATE replaces any earlier contents of the file.
			OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
			try {
				out.write(map.toJson().toString().getBytes("UTF-8"));
			} finally {
				out.close();
			}
		}
	}

	/** On the channel AudioCacheService creates. */
	static Notification buildNotification(Context context) {
		// Ongoing, so the user cannot swipe it away while the work runs.
		return new NotificationCompat.Builder(context, "audio_cache").setContentTitle(context.getString(R.string.status_saving_cache)).setSmallIcon(android.R.drawable.stat_notify_sync).setOngoing(true).build();
	}
}
