/*
 * Connects a stream stats task back to its owner for one item. Results go to the owner's
 * showTrackInfo, and two kinds of error record the stream URI in lastBadHtml.
 */
package com.mivorio.dev614087.app999467;

/**
 * Listener for a live stream's statistics. A result shows them as the item's track info.
 */
final class Audio556646_StatsListener
  implements ShoutcastStatsTask.Listener
{

  Audio556646_StatsListener(Audio556646 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onError(String uri, int code)
  {
    // Only these error codes keep the stream's URI.
    if(code == ShoutcastStatsTask.ERROR_NOT_STATS_PAGE || code == ShoutcastStatsTask.ERROR_UNREACHABLE)
      owner.lastBadHtml = uri;
  }

  @Override
  public final void onStatsResult(DownloadResult result)
  {
    // The result is passed on unchanged, together with the item captured at construction.
    owner.showTrackInfo(item, result);
  }

  final Audio556646 owner;
  final AudioItem item;
}
