package com.mivorio.dev614087.app999467;

/**
 * Ties a download result to the owner screen and the item it was started for.
 */
final class AudioDownloadListener implements ShoutcastStatsTask.Listener {

    final Audio556623 owner;
    final AudioItem item;

    AudioDownloadListener(final Audio556623 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onStatsResult(final DownloadResult result) {
        Audio556623.showTrackInfo(owner, item, result);
    }

    @Override
    public final void onError(final String uri, final int code) {
        // only these two error codes keep the stream's URI
        if (code == ShoutcastStatsTask.ERROR_NOT_STATS_PAGE || code == ShoutcastStatsTask.ERROR_UNREACHABLE) {
            // Other codes leave any earlier URI unchanged.
            owner.lastBadHtml = uri;
        }
    }
}
