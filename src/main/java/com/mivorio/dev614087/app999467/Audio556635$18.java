package com.mivorio.dev614087.app999467;

final class Audio556635$18
  implements Runnable
{
  final Audio556635 activity;
  final AudioItem item;

  Audio556635$18(Audio556635 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    // Used when no track info is available. It fills the same fields as a null TrackInfo, using
    // only the item.
    this.activity.removeDialog(3);
    Audio556635.access$5300(this.activity);
    Audio556635.access$5500(this.activity);
    this.activity.trackTitle = this.item.title;
    this.activity.trackArtist = "";
    this.activity.trackAlbum = "";
    this.activity.trackGenre = "";
    this.activity.trackComment = "";
    this.activity.trackUrl = this.item.url;
    Audio556635.access$5100(this.activity);
    this.activity.showTrackInfo = true;
    // All fields are set before this call so the dialog can read them.
    this.activity.showDialog(2);
  }
}
