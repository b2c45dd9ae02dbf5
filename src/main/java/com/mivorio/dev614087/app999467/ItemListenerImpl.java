package com.mivorio.dev614087.app999467;

/**
 * Passes remote info results for one item back to the outer screen.
 */
final class ItemListenerImpl
    implements ShoutcastStatsTask.Listener
{
    final Audio556617 outer;
    final AudioItem item;

    ItemListenerImpl( Audio556617 outer, AudioItem item )
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onStatsResult(DownloadResult result)
    {
        outer.updateItemInfo( item, result );
    }

    @Override
    public final void onError(String message, int responseCode)
    {
        // Only codes -3 and -1 keep the message; every other error code is ignored.
        switch( responseCode )
        {
            case -3:
            case -1:
                outer.infoErrorMessage = message;
                break;
        }
    }
}
