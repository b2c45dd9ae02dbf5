/*
 * Listener given to ShoutcastStatsTask for one live-stream item. Results go to the owner's
 * showTrackInfo, and only two error codes change the owner's state.
 */
package com.mivorio.dev614087.app999467;

final class Audio556602_StatsListener
        implements ShoutcastStatsTask.Listener
{
    final AudioItem item;

    Audio556602_StatsListener(Audio556602 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onStatsResult(DownloadResult result)
    {
        // showTrackInfo turns an empty result into an error toast.
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String uri, int code)
    {
        // Only an unreachable page or one that is not a statistics page keeps the stream's URI as
        // lastBadHtml. All other errors are ignored.
        if (code == ShoutcastStatsTask.ERROR_NOT_STATS_PAGE || code == ShoutcastStatsTask.ERROR_UNREACHABLE)
        {
            // For example, an unreachable stream U sets lastBadHtml to U, so the next info request
            // for U skips the fetch.
            owner.lastBadHtml = uri;
        }
    }

    final Audio556602 owner;
}
