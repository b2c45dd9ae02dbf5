/*
 * Receives the tag results for one item and writes the owner's track info fields from the item and
 * the tags. It then opens info dialog 2 in place of progress dialog 3.
 */
package com.mivorio.dev614087.app999467;

final class Audio556646_MetadataCallback
  implements MetadataCallback
{

  Audio556646_MetadataCallback(Audio556646 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onMetadataResult(String title, String album, String artist, String year)
  {
    // Dialog 3 is closed and the timeout is cleared before dialog 2 opens.
    owner.removeDialog(3);
    owner.endTrackInfoFetch();
    owner.trackInfoTitle = item.title;
    // If any one of title, artist or album is non-null, all three are copied as given, so a single
    // null among them is stored as null. The three are blanked only when all of them are null.
    if(title != null || artist != null || album != null)
    {
      owner.trackInfoTitleTag = title;
      owner.trackInfoArtist = artist;
      owner.trackInfoAlbum = album;
    } else
    {
      owner.trackInfoTitleTag = "";
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.scrollTrackInfoToTop();
    owner.showingTrackInfo = true;
    owner.refreshOptionsMenu();
    owner.showDialog(2);
  }

  final Audio556646 owner;
  final AudioItem item;
}
