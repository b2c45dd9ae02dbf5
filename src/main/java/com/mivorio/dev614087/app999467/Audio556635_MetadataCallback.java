/*
 * Turns a metadata result into the activity's track info state: it removes dialog 3, ends the
 * fetch, copies the item's title and description and the tag values, resets the scroll and shows
 * dialog 2. The activity and item are bound at construction.
 */
package com.mivorio.dev614087.app999467;

final class Audio556635_MetadataCallback
  implements MetadataCallback
{
  final Audio556635 activity;
  final AudioItem item;

  Audio556635_MetadataCallback(Audio556635 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onMetadataResult(String title, String album, String artist, String year)
  {
    // Dialog 3 is removed before dialog 2 is shown with the collected fields.
    this.activity.removeDialog(3);
    this.activity.endTrackInfoFetch();
    // The title and description always come from the item, not from the tags.
    this.activity.trackInfoTitle = this.item.title;
    // If any one tag is non-null, all three are copied as given, so a null album or year can sit
    // beside a found artist.
    if (artist != null || album != null || year != null)
    {
      this.activity.trackInfoArtist = artist;
      this.activity.trackInfoAlbum = album;
      this.activity.trackInfoYear = year;
    }
    else
    {
      // With no tags read, artist, album and year are blanked so values from a previous track do
      // not show.
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    // The stream status text is cleared in both branches.
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.scrollTrackInfoToTop();
    this.activity.showingTrackInfo = true;
    this.activity.holdMediaControlVisibility();
    this.activity.showDialog(2);
  }
}
