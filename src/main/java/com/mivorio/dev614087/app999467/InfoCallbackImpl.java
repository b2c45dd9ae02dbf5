package com.mivorio.dev614087.app999467;

final class InfoCallbackImpl
    implements MetadataCallback
{
    final Audio556617 outer;
    final AudioItem item;

    InfoCallbackImpl( Audio556617 outer, AudioItem item )
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onMetadataResult(String title, String album, String artist, String year)
    {
        // Playback is paused and all info fields are filled before showDialog, so the dialog shows
        // the values for this item.
        outer.removeDialog( 3 );

        outer.pausePlayback();

        outer.infoTitle = item.title;

        // Null info still opens the dialog, with empty artist, album and genre instead of nulls.
        if ( artist != null || album != null || year != null )
        {
            outer.infoArtist = artist;
            outer.infoAlbum = album;
            outer.infoGenre = year;
        }
        else
        {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
        }

        outer.infoComment = "";
        outer.infoDescription = item.description;

        outer.drawActionBar();

        outer.infoDialogShown = true;

        outer.showAppPanel();

        outer.showDialog( 2 );
    }
}
