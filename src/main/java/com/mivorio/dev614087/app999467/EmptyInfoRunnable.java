package com.mivorio.dev614087.app999467;

/**
 * Opens the info dialog when no track details exist. Only title and description come from the
 * item; the rest are cleared.
 */
final class EmptyInfoRunnable
    implements Runnable
{
    final Audio556617 outer;
    final AudioItem item;

    EmptyInfoRunnable( Audio556617 outer, AudioItem item )
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run()
    {
        outer.removeDialog( 3 );

        outer.pausePlayback();

        outer.showAppPanel();

        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoComment = "";
        outer.infoDescription = item.description;

        outer.drawActionBar();

        outer.infoDialogShown = true;

        outer.showDialog( 2 );
    }
}
