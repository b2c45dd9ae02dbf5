/*
 * A single-method callback that receives the four tag strings of one track.
 */
package com.mivorio.dev614087.app999467;

/**
 * Receives the tags of a non-live track, on the main thread. A missing tag is null; a track that
 * can't be read gives four nulls.
 */
public interface MetadataCallback {
    void onMetadataResult(String title, String album, String artist, String year);
}
