/*
 * Relays a stream stats fetch to the activity: a result goes to showTrackInfo together with the
 * item bound at construction, and two error codes store the failing URI in the activity's
 * lastBadHtml.
 */
package com.mivorio.dev614087.app999467;

final class Audio556635_StatsListener
  implements ShoutcastStatsTask.Listener
{
  final Audio556635 activity;
  final AudioItem item;

  Audio556635_StatsListener(Audio556635 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onStatsResult(DownloadResult result)
  {
    // Passes the result along with the item this callback was created for.
    this.activity.showTrackInfo(this.item, result);
  }
  
  @Override
  public final void onError(String uri, int code)
  {
    // Only ERROR_NOT_STATS_PAGE and ERROR_UNREACHABLE update lastBadHtml. Every other code is ignored.
    if ((code == ShoutcastStatsTask.ERROR_NOT_STATS_PAGE) || (code == ShoutcastStatsTask.ERROR_UNREACHABLE)) {
      this.activity.lastBadHtml = uri;
    }
  }
}
