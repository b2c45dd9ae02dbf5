/*
 * Callback given to AssetMetadataTask and ShoutcastMetadataTask for one item. When tags arrive, it
 * ends the fetch, fills the owner's trackInfo fields and swaps progress dialog 3 for info dialog
 * 2.
 */
package com.mivorio.dev614087.app999467;

final class Audio556602_MetadataCallback
        implements MetadataCallback
{
    final AudioItem item;

    Audio556602_MetadataCallback(Audio556602 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadataResult(String title, String album, String artist, String year)
    {
        // Dialog 3 is closed first, and every track field is set before showDialog(2) so the
        // dialog reads the new values. A null result still opens it, with blank artist, album and
        // year.
        owner.removeDialog(3);
        owner.endTrackInfoFetch();
        owner.trackInfoTitle = item.title;
        // Any one non-null tag copies all three unchanged. Artist "A" with album and year null
        // shows only the artist section, because showInfoField hides null sections.
        if (artist != null || album != null || year != null)
        {
            owner.trackInfoArtist = artist;
            owner.trackInfoAlbum = album;
            owner.trackInfoYear = year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.scrollTrackInfoToTop();
        owner.showingTrackInfo = true;
        owner.holdMediaControlVisibility();
        owner.showDialog(2);
    }

    final Audio556602 owner;
}
