/*
 * Base for AsyncTasks that read a track's tags. readTags pulls the four tags in a fixed order, and
 * deliverTags spreads that array over MetadataCallback's arguments in the same order.
 */
package com.mivorio.dev614087.app999467;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Background fetch of a track's information for the track info dialog. The screen keeps the
 * running task so it can cancel it; a cancelled task reports nothing.
 */
public abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * Reads title, album, artist and year from a retriever whose data source is set. A missing tag
     * is null.
     */
    static String[] readTags(MediaMetadataRetriever retriever) {
        // The order title, album, artist, year must match deliverTags, which reads tags[0] to
        // tags[3].
        return new String[]{
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)
        };
    }

    /**
     * Hands the tags to the callback; an unreadable track (no tags) gives four nulls.
     */
    static void deliverTags(MetadataCallback callback, String[] tags) {
        // A new four-slot array holds only nulls, so the callback still gets exactly four
        // arguments.
        if (tags == null) tags = new String[4];
        callback.onMetadataResult(tags[0], tags[1], tags[2], tags[3]);
    }
}
