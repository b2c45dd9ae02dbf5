package com.mivorio.dev614087.app999467;

final class Audio556602$18
        implements Runnable
{
    final AudioItem item;

    Audio556602$18(Audio556602 audio556602, AudioItem audioitem)
    {
        owner = audio556602;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Shows the track info dialog without looked-up details. Only the item's title and
        // description are filled in, and every other field is blanked.
        owner.removeDialog(3);
        owner.removeLastDialog();
        owner.holdMediaControlVisibility();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshAudioImage();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Audio556602 owner;
}
