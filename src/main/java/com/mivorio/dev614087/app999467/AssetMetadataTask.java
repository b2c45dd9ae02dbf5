/*
 * Passes the descriptor's file descriptor, start offset and length to a MediaMetadataRetriever, so
 * the track is read in place inside the packaged file. readTags produces the result and
 * onPostExecute hands it to the callback through deliverTags.
 */
package com.mivorio.dev614087.app999467;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track from its AssetFileDescriptor, which it closes when done.
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor, String[]> {
    private final MetadataCallback callback;

    public AssetMetadataTask(MetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... params) {
        // Only the first descriptor is used. Calling with none throws here, before the try, so
        // nothing is closed.
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // Not a readable audio file
            return null;
        } finally {
            // Runs on every outcome, and the result chosen above is still returned if closing
            // fails.
            try {
                retriever.release();
                afd.close();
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
