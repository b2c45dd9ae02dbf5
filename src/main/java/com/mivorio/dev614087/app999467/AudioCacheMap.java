/*
 * Keeps per-track cache entries in an access-ordered LinkedHashMap capped at capacity, so every
 * get or put moves an entry to the end, and a put past the cap drops the head and deletes its file
 * through evict. Writers go through obtain, which creates an entry on first use; the getters only
 * read and never create one. toJson and addJson turn the map into and out of the array a cache
 * file holds, keeping use order, and mergeFrom folds another map in. All item access takes the
 * map's own monitor, the same lock AudioCacheSaver.write holds while it serialises.
 */
package com.mivorio.dev614087.app999467;

import android.os.Environment;
import android.webkit.URLUtil;

import com.mivorio.dev614087.app999467.CacheItem.CacheState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The entries of one cache file: track URI to CacheItem. It holds at most capacity entries; past
 * that the least recently used one is dropped and its file deleted. Used from the service and from
 * the loader, saver and updater threads, so every access takes the map's lock.
 */
public class AudioCacheMap {
	/**
	 * Told of each file that evict deletes, with whether File.delete succeeded; it is called from
	 * inside a put, so the map's lock is held.
	 */
	public interface DeleteListener {
		void onDelete(String key, String path, boolean success);
	}

	/** Holds nothing; a placeholder for "no cache". */
	public static final AudioCacheMap NO_CACHE = new AudioCacheMap(0, null);

	StatusListener statusListener;
	DeleteListener deleteListener;
	private final int capacity;
	private final LinkedHashMap<String, CacheItem> items;

	public AudioCacheMap(int capacity, DeleteListener deleteListener) {
		this.capacity = capacity;
		this.deleteListener = deleteListener;
		// The third argument, true, makes iteration follow access order: reads through get count
		// as use, and containsKey does not.
		this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
				// Example: with capacity 2 and entries A then B, putting C makes the size 3, so A,
				// the least recently used entry, goes. With capacity 0, as in NO_CACHE, every new
				// entry is dropped at once.
				if (size() <= AudioCacheMap.this.capacity) {
					return false;
				}
				evict(eldest.getKey(), eldest.getValue());
				return true;
			}
		};
	}

	private void evict(String key, CacheItem item) {
		String path = pathOf(item);
		// An entry with no file name, or whose file is already gone, is dropped without calling
		// the listener.
		if (path.length() > 0 && new File(path).exists()) {
			boolean success = new File(path).delete();
			if (deleteListener != null) {
				deleteListener.onDelete(key, path, success);
			}
		}
	}

	private CacheItem obtain(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			// This put may evict another entry before it returns.
			items.put(key, item);
		}
		return item;
	}

	private String pathOf(CacheItem item) {
		if (item == null || item.completedFilename.length() == 0) {
			return "";
		}
		// Only the file name is stored, so the full path always follows the current
		// getDirectory().
		return new File(getDirectory(), item.completedFilename).getPath();
	}

	public String getDirectory() {
		return new File(Environment.getExternalStorageDirectory(), "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/files/audio_cache").getPath();
	}

	/** A file in getDirectory() named after the URI, the same for the same URI. */
	public String createPath(String key) {
		// The hex is unsigned, so a negative hash gives eight digits: a hashCode of -1 gives
		// ffffffff_ followed by the name guessed from the URL.
		return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null)).getPath();
	}

	public synchronized void setPath(String key, String path) {
		// Keeps only the last path segment; getPath joins it back onto getDirectory().
		obtain(key).completedFilename = new File(path).getName();
	}

	public synchronized String getPath(String key) {
		return pathOf(items.get(key));
	}

	public synchronized String getFileName(String key) {
		CacheItem item = items.get(key);
		return item == null ? "" : item.completedFilename;
	}

	public synchronized void setProgress(String key, int progress) {
		obtain(key).progress = progress;
	}

	public void setProgress(String key, int progress, CacheState state) {
		setProgress(key, progress);
		setState(key, state);
	}

	/** Tells statusListener when the state actually changes. */
	public void setState(String key, CacheState state) {
		boolean changed;
		synchronized (this) {
			CacheItem item = obtain(key);
			changed = item.state != state;
			item.state = state;
		}
		// The listener is read once and called only after the lock is released.
		StatusListener listener = statusListener;
		if (changed && listener != null) {
			listener.onStatusChanged(key, state);
		}
	}

	public synchronized CacheState getState(String key) {
		CacheItem item = items.get(key);
		return item == null ? CacheState.NONE : item.state;
	}

	public synchronized void setCached(String key, boolean cached) {
		obtain(key).completed = cached;
	}

	public synchronized boolean isCached(String key) {
		CacheItem item = items.get(key);
		return item != null && item.completed;
	}

	public synchronized boolean contains(String key) {
		return items.containsKey(key);
	}

	public synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		// The returned item is the live entry shared with the map; an unknown key gets a fresh
		// item that is not stored.
		return item == null ? CacheItem.empty() : item;
	}

	/** Takes over the other map's entries; where both hold a URI, the other map's entry wins. */
	public void mergeFrom(AudioCacheMap other) {
		List<Map.Entry<String, CacheItem>> entries;
		// The two locks are taken one after the other, so this method never holds both at once.
		// The CacheItem objects end up shared between the maps, not copied.
		synchronized (other) {
			entries = new ArrayList<>(other.items.entrySet());
		}
		synchronized (this) {
			for (Map.Entry<String, CacheItem> entry : entries) {
				// A put on an existing key also moves that key to the end, and new keys may evict
				// older ones.
				items.put(entry.getKey(), entry.getValue());
			}
		}
	}

	/** The entries as the cache file holds them, least recently used first. */
	synchronized JSONArray toJson() throws JSONException {
		JSONArray array = new JSONArray();
		// Entries come out least recently used first, so addJson, putting them in array order,
		// rebuilds the same order.
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			array.put(new JSONObject().put("uri", entry.getKey()).put("state", item.state.name()).put("completed", item.completed).put("completedFilename", item.completedFilename).put("progress", item.progress));
		}
		return array;
	}

	synchronized void addJson(JSONArray array) throws JSONException {
		for (int i = 0; i < array.length(); i++) {
			JSONObject object = array.getJSONObject(i);
			// A missing field throws JSONException and an unknown state name throws
			// IllegalArgumentException, and entries read before the failure stay in the map.
			// Loading more entries than capacity evicts the first ones and deletes their files.
			CacheItem item = obtain(object.getString("uri"));
			item.state = CacheState.valueOf(object.getString("state"));
			item.completed = object.getBoolean("completed");
			item.completedFilename = object.getString("completedFilename");
			item.progress = object.getInt("progress");
		}
	}
}
