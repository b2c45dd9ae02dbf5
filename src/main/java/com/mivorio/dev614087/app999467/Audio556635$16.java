package com.mivorio.dev614087.app999467;

final class Audio556635$16
  implements ShoutcastStatsTask.Listener
{
  final Audio556635 activity;
  final AudioItem item;

  Audio556635$16(Audio556635 activity, AudioItem item)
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
  public final void onError(String message, int code)
  {
    // Only codes -3 and -1 update lastBadHtml. Every other code is ignored.
    if ((code == -3) || (code == -1)) {
      this.activity.lastBadHtml = message;
    }
  }
}
