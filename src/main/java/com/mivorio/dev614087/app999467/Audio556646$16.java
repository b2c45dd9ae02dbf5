package com.mivorio.dev614087.app999467;

/**
 * Listener for an item load. A result selects the item together with its data.
 */
final class Audio556646$16
  implements ShoutcastStatsTask.Listener
{

  Audio556646$16(Audio556646 audio556646, AudioItem audioitem1)
  {
    audio = audio556646;
    item = audioitem1;
  }

  @Override
  public final void onError(String s, int i)
  {
    // Only these error codes keep their message.
    if(i == -3 || i == -1)
      audio.errorText = s;
  }

  @Override
  public final void onStatsResult(DownloadResult resultdata)
  {
    audio.setSelectedItem(item, resultdata);
  }

  final Audio556646 audio;
  final AudioItem item;
}
