package com.mivorio.dev614087.app999467;

/**
 * Shows dialog 2 with empty track fields. Here updatePanel runs before showingInfo is set.
 */
final class Audio556646$18
  implements Runnable
{

  Audio556646$18(Audio556646 audio556646, AudioItem audioitem1)
  {
    audio = audio556646;
    item = audioitem1;
  }

  @Override
  public final void run()
  {
    audio.removeDialog(3);
    audio.clearTimeout();
    audio.updatePanel();
    audio.infoName = item.title;
    audio.title = "";
    audio.artist = "";
    audio.album = "";
    audio.url = "";
    audio.infoDescription = item.description;
    audio.showAlbumArt();
    audio.showingInfo = true;
    audio.showDialog(2);
  }

  final Audio556646 audio;
  final AudioItem item;
}
