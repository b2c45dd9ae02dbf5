package com.mivorio.dev614087.app999467;

final class Audio556635$17
  implements TrackInfoCallback
{
  final Audio556635 activity;
  final AudioItem item;

  Audio556635$17(Audio556635 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    // Dialog 3 is removed before dialog 2 is shown with the collected fields.
    this.activity.removeDialog(3);
    Audio556635.access$5300(this.activity);
    // The title and URL always come from the item, not from the track info.
    this.activity.trackTitle = this.item.title;
    if (info != null)
    {
      this.activity.trackArtist = info.artist;
      this.activity.trackAlbum = info.album;
      this.activity.trackGenre = info.genre;
    }
    else
    {
      // With no track info, artist, album and genre are blanked so values from a previous track do
      // not show.
      this.activity.trackArtist = "";
      this.activity.trackAlbum = "";
      this.activity.trackGenre = "";
    }
    // The comment is cleared in both branches.
    this.activity.trackComment = "";
    this.activity.trackUrl = this.item.url;
    Audio556635.access$5100(this.activity);
    this.activity.showTrackInfo = true;
    Audio556635.access$5500(this.activity);
    this.activity.showDialog(2);
  }
}
