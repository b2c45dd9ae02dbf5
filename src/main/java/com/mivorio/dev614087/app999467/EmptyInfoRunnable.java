/*
 * Fills the owner's track-info fields for an item without fetched info, using its title and
 * description and clearing the other fields. It then ends the pending fetch, removes dialog 3, and
 * shows dialog 2.
 */
package com.mivorio.dev614087.app999467;

final class EmptyInfoRunnable
    implements Runnable
{
    final Audio556617 owner;
    final AudioItem item;

    EmptyInfoRunnable( Audio556617 owner, AudioItem item )
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog( 3 );

        owner.endTrackInfoFetch();

        owner.showAppPanel();

        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.scrollTrackInfoToTop();

        owner.showingTrackInfo = true;

        owner.showDialog( 2 );
    }
}
