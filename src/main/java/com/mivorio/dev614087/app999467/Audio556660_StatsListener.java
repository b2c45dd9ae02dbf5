/*
 * One listener is made for each live-stream request in onPrepareDialog. Results go to
 * showTrackInfo, which treats DownloadResult.empty() as a failure. Two kinds of error set
 * lastBadHtml, and isNewBadHtml then skips that URI the next time.
 */
package com.mivorio.dev614087.app999467;

/**
 * Hands the track info download result for one item back to the activity that asked for it.
 */
final class Audio556660_StatsListener implements ShoutcastStatsTask.Listener {
    final Audio556660 owner;
    final AudioItem item;

    Audio556660_StatsListener(Audio556660 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onStatsResult(DownloadResult result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String uri, int code) {
        // Only these codes keep the stream's URI, whose statistics are then skipped
        if (code == ShoutcastStatsTask.ERROR_NOT_STATS_PAGE || code == ShoutcastStatsTask.ERROR_UNREACHABLE) {
            owner.lastBadHtml = uri;
        }
    }
}
