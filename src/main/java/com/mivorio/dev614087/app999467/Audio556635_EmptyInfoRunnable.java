/*
 * Fills the activity's track info fields from the item alone, with artist, album, year and stream
 * text left blank, then shows dialog 2 after removing dialog 3. The activity and item are fixed at
 * construction, so the track shown is always the one given to the constructor.
 */
package com.mivorio.dev614087.app999467;

final class Audio556635_EmptyInfoRunnable
  implements Runnable
{
  final Audio556635 activity;
  final AudioItem item;

  Audio556635_EmptyInfoRunnable(Audio556635 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    // Used when no track info is available. It fills the same fields as a track without tags, using
    // only the item.
    this.activity.removeDialog(3);
    this.activity.endTrackInfoFetch();
    this.activity.holdMediaControlVisibility();
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.scrollTrackInfoToTop();
    this.activity.showingTrackInfo = true;
    // All fields are set before this call so the dialog can read them.
    this.activity.showDialog(2);
  }
}
