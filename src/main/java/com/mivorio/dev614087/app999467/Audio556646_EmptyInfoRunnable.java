/*
 * Posted runnable that closes progress dialog 3, ends the pending fetch and opens info dialog 2
 * with only the item's title and description, while the tag, artist, album and stream fields are
 * left blank.
 */
package com.mivorio.dev614087.app999467;

/**
 * Shows dialog 2 with empty track fields. Here refreshOptionsMenu runs before showingTrackInfo is set.
 */
final class Audio556646_EmptyInfoRunnable
  implements Runnable
{

  Audio556646_EmptyInfoRunnable(Audio556646 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run()
  {
    owner.removeDialog(3);
    owner.endTrackInfoFetch();
    owner.refreshOptionsMenu();
    owner.trackInfoTitle = item.title;
    // Empty strings are written rather than null, so values left from an earlier track are
    // overwritten.
    owner.trackInfoTitleTag = "";
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.scrollTrackInfoToTop();
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }

  final Audio556646 owner;
  final AudioItem item;
}
