/*
 * Reads the audio player type from a private preferences file named after the class.
 */
package com.mivorio.dev614087.app999467;

import android.content.Context;

/**
 * The audio player settings kept in preferences.
 */
public final class PodcastPreferences {
    private static final String PREFS_NAME = "com.mivorio.dev614087.app999467.PodcastPreferences";

    private PodcastPreferences() {
    }

    /**
     * The saved player type; STREAM when none is saved.
     */
    public static PlayerType getPlayerType(Context context) {
        // valueOf throws IllegalArgumentException when the stored name matches no PlayerType
        // constant, so stored names must match the enum's constants.
        return PlayerType.valueOf(context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name()));
    }
}
