package com.mivorio.dev614087.app999467;

/**
 * Hands the track info download result for one item back to the activity that asked for it.
 */
final class Audio556660$16 implements ShoutcastStatsTask.Listener {
    final Audio556660 activity;
    final AudioItem item;

    Audio556660$16(Audio556660 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onStatsResult(DownloadResult result) {
        activity.handleTrackInfoResult(item, result);
    }

    @Override
    public final void onError(String message, int code) {
        // Only these codes carry a message to show as track info
        if (code == -3 || code == -1) {
            activity.trackInfo = message;
        }
    }
}
