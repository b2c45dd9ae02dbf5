package com.mivorio.dev614087.app999467;

final class Audio556602$16
        implements ShoutcastStatsTask.Listener
{
    final AudioItem item;

    Audio556602$16(Audio556602 audio556602, AudioItem audioitem)
    {
        owner = audio556602;
        item = audioitem;
    }

    @Override
    public final void onStatsResult(DownloadResult downloadResult)
    {
        owner.handleIcyTitleResult(item, downloadResult);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only error codes -3 and -1 keep the returned text as lastBadHtml. All other errors are
        // ignored.
        if (i == -3 || i == -1)
        {
            owner.lastBadHtml = s;
        }
    }

    final Audio556602 owner;
}
