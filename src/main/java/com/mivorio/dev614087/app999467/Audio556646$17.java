package com.mivorio.dev614087.app999467;

final class Audio556646$17
  implements MetadataCallback
{

  Audio556646$17(Audio556646 audio556646, AudioItem audioitem1)
  {
    audio = audio556646;
    item = audioitem1;
  }

  @Override
  public final void onMetadataResult(String title, String album, String artist, String year)
  {
    // Dialog 3 is closed and the timeout is cleared before dialog 2 opens.
    audio.removeDialog(3);
    audio.clearTimeout();
    audio.infoName = item.title;
    if(title != null || artist != null || album != null)
    {
      audio.title = title;
      audio.artist = artist;
      audio.album = album;
    } else
    {
      audio.title = "";
      audio.artist = "";
      audio.album = "";
    }
    audio.url = "";
    audio.infoDescription = item.description;
    audio.showAlbumArt();
    audio.showingInfo = true;
    audio.updatePanel();
    audio.showDialog(2);
  }

  final Audio556646 audio;
  final AudioItem item;
}
