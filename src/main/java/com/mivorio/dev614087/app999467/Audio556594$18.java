package com.mivorio.dev614087.app999467;

final class Audio556594$18
        implements Runnable
{
    final AudioItem item;

    Audio556594$18(Audio556594 audio556594, AudioItem audioitem)
    {
        owner = audio556594;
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

    final Audio556594 owner;
}
