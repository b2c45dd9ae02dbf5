package com.mivorio.dev614087.app999467;

/** Type of the cache service as the screens hold it. */
public interface AudioCacheListener {
}
