package com.mivorio.dev614087.app999467;

final class Audio556594$17
        implements TrackInfoCallback
{
    final AudioItem item;

    Audio556594$17(Audio556594 audio556594, AudioItem audioitem)
    {
        owner = audio556594;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is closed first, and every track field is set before showDialog(2) so the
        // dialog reads the new values. A null result still opens it, with blank artist, album and
        // year.
        owner.removeDialog(3);
        owner.removeLastDialog();
        owner.trackInfoTitle = item.title;
        if (trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshAudioImage();
        owner.showingTrackInfo = true;
        owner.holdMediaControlVisibility();
        owner.showDialog(2);
    }

    final Audio556594 owner;
}
