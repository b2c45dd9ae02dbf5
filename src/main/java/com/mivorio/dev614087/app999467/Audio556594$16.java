package com.mivorio.dev614087.app999467;

final class Audio556594$16
        implements ShoutcastStatsTask.Listener
{
    final AudioItem item;

    Audio556594$16(Audio556594 audio556594, AudioItem audioitem)
    {
        owner = audio556594;
        item = audioitem;
    }

    @Override
    public final void onStatsResult(DownloadResult downloadResult)
    {
        owner.showTrackInfo(item, downloadResult);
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

    final Audio556594 owner;
}
