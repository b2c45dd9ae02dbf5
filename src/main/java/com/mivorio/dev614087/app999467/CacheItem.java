/*
 * Holds one track's cache entry as plain public fields that AudioCacheMap changes under its lock
 * and writes to and reads from JSON.
 */
package com.mivorio.dev614087.app999467;

/** One entry of an AudioCacheMap: the state of a track's offline copy. */
public class CacheItem {
	public enum CacheState {
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
	}

	public CacheState state = CacheState.NONE;
	// true while the downloaded file is taken as the track's offline copy
	public boolean completed;
	// name of the file in the cache directory
	public String completedFilename = "";
	// saved playback position
	public int progress;

	/**
	 * A new, unshared item on every call.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
