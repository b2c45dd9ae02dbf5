package com.mivorio.dev614087.app999467;

final class InfoCallbackImpl
    implements MetadataCallback
{
    final Audio556617 owner;
    final AudioItem item;

    InfoCallbackImpl( Audio556617 owner, AudioItem item )
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadataResult(String title, String album, String artist, String year)
    {
        // The pending fetch is ended and all info fields are filled before showDialog, so the dialog
        // shows the values for this item.
        owner.removeDialog( 3 );

        owner.endTrackInfoFetch();

        owner.trackInfoTitle = item.title;

        // Null info still opens the dialog, with empty artist, album and year instead of nulls.
        if ( artist != null || album != null || year != null )
        {
            owner.trackInfoArtist = artist;
            owner.trackInfoAlbum = album;
            owner.trackInfoYear = year;
        }
        else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.scrollTrackInfoToTop();

        owner.showingTrackInfo = true;

        owner.showAppPanel();

        owner.showDialog( 2 );
    }
}
