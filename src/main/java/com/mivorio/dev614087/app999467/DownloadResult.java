/*
 * Immutable holder of a live stream's listener counts, status, bitrate and current title. The
 * numbers are package-visible fields, and the title is read through getDescription.
 */
package com.mivorio.dev614087.app999467;

/**
 * Statistics of a live stream as its SHOUTcast-style /7.html page gives them. empty() is the
 * shared "no statistics" result.
 */
public class DownloadResult {
    /**
     * One instance is shared by every empty() call, with every number 0 and an empty description,
     * so callers may compare it by identity.
     */
    private static final DownloadResult EMPTY = new DownloadResult(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    final int status;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String description;

    DownloadResult(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners, int bitrate, String description) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.description = description;
    }

    public static DownloadResult empty() {
        return EMPTY;
    }

    /**
     * The title the stream is playing now, "" when the page gives none.
     */
    public String getDescription() {
        return description;
    }
}
