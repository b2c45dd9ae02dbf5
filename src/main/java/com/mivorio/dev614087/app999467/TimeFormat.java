/*
 * Turns a millisecond count into a clock-style string for playback times.
 */
package com.mivorio.dev614087.app999467;

import java.util.Locale;

/**
 * Playback times for the time labels.
 */
public final class TimeFormat {
    private TimeFormat() {
    }

    /**
     * Milliseconds as "m:ss", or "h:mm:ss" from one hour on: 0 gives "0:00", 65000 gives "1:05",
     * 3723000 gives "1:02:03".
     */
    public static String format(int millis) {
        // Partial seconds are truncated, so 59999 gives "0:59". Minutes are taken modulo 60
        // because whole hours are shown separately.
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        seconds %= 60;
        if (hours > 0) return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
