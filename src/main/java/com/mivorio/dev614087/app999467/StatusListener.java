/*
 * Receives a cache entry's key together with its new CacheState each time that state changes.
 */
package com.mivorio.dev614087.app999467;

/** Told by an AudioCacheMap when the state of one of its entries changes. */
public interface StatusListener {
	void onStatusChanged(String key, CacheItem.CacheState state);
}
