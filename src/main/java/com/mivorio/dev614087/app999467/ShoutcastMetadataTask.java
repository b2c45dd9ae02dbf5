/*
 * Opens the path or URL given as the only parameter in a MediaMetadataRetriever and reads its tags
 * with the inherited readTags. On completion it passes them to the callback through deliverTags,
 * with null meaning no tags were read.
 */
package com.mivorio.dev614087.app999467;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track that is neither an asset nor a live stream: a remote file by its URL or
 * a local file by its path.
 */
public class ShoutcastMetadataTask extends MetadataTask<String, String[]> {
    private final MetadataCallback callback;

    public ShoutcastMetadataTask(MetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected String[] doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // Unreachable or not a readable audio file
            return null;
        } finally {
            try {
                // release runs on every path, failures included, so the retriever is always freed.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        deliverTags(callback, tags);
    }
}
