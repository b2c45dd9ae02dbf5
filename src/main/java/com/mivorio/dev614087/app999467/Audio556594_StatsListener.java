/*
 * Listener for one item's stats fetch. A result goes to the owner's showTrackInfo together with
 * that item, and two error codes record the stream URI on the owner.
 */
package com.mivorio.dev614087.app999467;

final class Audio556594_StatsListener
        implements ShoutcastStatsTask.Listener
{
    final AudioItem item;

    Audio556594_StatsListener(Audio556594 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onStatsResult(DownloadResult downloadResult)
    {
        owner.showTrackInfo(item, downloadResult);
    }

    @Override
    public final void onError(String uri, int code)
    {
        // Only a page that is not a stats page or cannot be reached keeps the stream URI as
        // lastBadHtml. All other errors are ignored.
        if (code == ShoutcastStatsTask.ERROR_NOT_STATS_PAGE || code == ShoutcastStatsTask.ERROR_UNREACHABLE)
        {
            // A later error of either kind on another stream overwrites this URI, so the earlier
            // stream is fetched again.
            owner.lastBadHtml = uri;
        }
    }

    final Audio556594 owner;
}
