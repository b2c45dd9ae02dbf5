package com.mivorio.dev614087.app999467;

/**
 * Passes remote info results for one item back to the owner screen.
 */
final class ItemListenerImpl
    implements ShoutcastStatsTask.Listener
{
    final Audio556617 owner;
    final AudioItem item;

    ItemListenerImpl( Audio556617 owner, AudioItem item )
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onStatsResult(DownloadResult result)
    {
        owner.showTrackInfo( item, result );
    }

    @Override
    public final void onError(String uri, int code)
    {
        // Only these two codes keep the stream's URI; every other error code is ignored.
        switch( code )
        {
            case ShoutcastStatsTask.ERROR_NOT_STATS_PAGE:
            case ShoutcastStatsTask.ERROR_UNREACHABLE:
                owner.lastBadHtml = uri;
                break;
        }
    }
}
